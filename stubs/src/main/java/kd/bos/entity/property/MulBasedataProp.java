/*
 * Stand-in for the host's multi-base-data property: rows holding "fbasedataid" references.
 */
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
