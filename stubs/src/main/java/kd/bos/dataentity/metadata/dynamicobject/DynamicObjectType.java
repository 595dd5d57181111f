/*
 * Stand-in for the host's dynamic object type: a named list of properties, with "id" as primary key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;

    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private transient Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        index().put(property.getName().toLowerCase(), property);
    }

    public void addProperty(IDataEntityProperty property) {
        registerProperty((DynamicProperty) property);
    }

    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : index().get(name.toLowerCase());
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    private Map<String, IDataEntityProperty> index() {
        if (byName == null || byName.size() != properties.size()) {
            byName = new LinkedHashMap<>();
            for (IDataEntityProperty p : properties) {
                byName.put(p.getName().toLowerCase(), p);
            }
        }
        return byName;
    }

    /** A deep copy: own properties are copied, collection item types are cloned too. */
    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            copy.byName = null;
            for (IDataEntityProperty p : properties) {
                DynamicProperty cp = ((DynamicProperty) p).copy();
                if (cp instanceof DynamicCollectionProperty) {
                    DynamicCollectionProperty coll = (DynamicCollectionProperty) cp;
                    if (coll.getItemType() != null) {
                        DynamicObjectType item = coll.getItemType().clone();
                        item.setParent(copy);
                        coll.setItemType(item);
                    }
                }
                copy.registerProperty(cp);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
