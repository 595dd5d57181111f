/*
 * The stored bases of one welfare type of a file, as the bases page keeps them: insured, description,
 * the stored row's key and its base values.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileSinSurBaseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean insured;

    private String description;

    private Long pkValue;

    private List<SinSurBaseVo> sinSurBases = new ArrayList<>();

    public boolean getInsured() {
        return insured;
    }

    public void setInsured(boolean insured) {
        this.insured = insured;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public List<SinSurBaseVo> getSinSurBases() {
        return sinSurBases;
    }

    public void setSinSurBases(List<SinSurBaseVo> sinSurBases) {
        this.sinSurBases = sinSurBases;
    }
}
