/*
 * Stand-in for the host's entity type: a DynamicObjectType of a form or entry, with its fields by key.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The fields by key, without the primary key (and the row number of an entry). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!"id".equals(p.getName()) && !(this instanceof EntryType && "seq".equals(p.getName()))) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    @Override
    public EntityType clone() throws CloneNotSupportedException {
        return (EntityType) super.clone();
    }
}
