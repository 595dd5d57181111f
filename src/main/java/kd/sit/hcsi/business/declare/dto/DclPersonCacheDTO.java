/*
 * What the declaration person page keeps of its record: the record, its display scheme version and
 * whether it is open ("A") or locked or abandoned ("D").
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;

public class DclPersonCacheDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long dclRecordId;

    private final Long dclDisplayScmVId;

    private final String dclStatus;

    public DclPersonCacheDTO(Long dclRecordId, Long dclDisplayScmVId, String dclStatus) {
        this.dclRecordId = dclRecordId;
        this.dclDisplayScmVId = dclDisplayScmVId;
        this.dclStatus = dclStatus;
    }

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public Long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public String getDclStatus() {
        return dclStatus;
    }
}
