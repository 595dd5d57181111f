/*
 * The stored bases of a file under one standard, as the bases page keeps them: the standard, the start
 * date and the bases by welfare type.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileSinSurStdVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sinSurStdId;

    private Date bsed;

    private Map<Long, FileSinSurBaseVo> fileSinSurBaseVos = new HashMap<>();

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Map<Long, FileSinSurBaseVo> getFileSinSurBaseVos() {
        return fileSinSurBaseVos;
    }

    public void setFileSinSurBaseVos(Map<Long, FileSinSurBaseVo> fileSinSurBaseVos) {
        this.fileSinSurBaseVos = fileSinSurBaseVos;
    }
}
