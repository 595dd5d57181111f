/*
 * Stand-in for the host's base-data property: a reference to an object of another entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
