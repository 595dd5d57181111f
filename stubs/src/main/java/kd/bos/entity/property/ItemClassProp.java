/*
 * Stand-in for the host's multi-type reference: a reference whose entity is the value of another field of
 * the same object (its type field), e.g. an insurance item or a sum item.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    private String typePropName;

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getRefEntity(DynamicObject owner) {
        return owner.getString(typePropName);
    }
}
