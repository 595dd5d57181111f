/*
 * SDK event in which extensions may replace the base values of files before they are shown or saved:
 * the files' bases, where the event comes from (e.g. "page") and the operation.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.List;

import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;

public class SinSurFileBaseReplaceNumValueEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SinSurFileBaseDto> sinSurFileBaseDtos;

    private final String source;

    private final String operationType;

    public SinSurFileBaseReplaceNumValueEvent(List<SinSurFileBaseDto> sinSurFileBaseDtos, String source, String operationType) {
        this.sinSurFileBaseDtos = sinSurFileBaseDtos;
        this.source = source;
        this.operationType = operationType;
    }

    public List<SinSurFileBaseDto> getSinSurFileBaseDtos() {
        return sinSurFileBaseDtos;
    }

    public String getSource() {
        return source;
    }

    public String getOperationType() {
        return operationType;
    }
}
