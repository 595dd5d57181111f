/*
 * Stand-in for the host's complex property: a reference to one object of another entity, loaded by id.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private String refEntity;

    public String getRefEntity() {
        return refEntity;
    }

    /** The entity of the object the owner refers to. */
    public String getRefEntity(DynamicObject owner) {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }
}
