/*
 * Stand-in for the host's main entity type: the header type of a form, with its app and its entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String appId;

    private String extendName;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getExtendName() {
        return extendName == null ? getName() : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    /** The header and every entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        // Only entries held directly by the header are listed in this stub, while the host's type
        // also lists entries nested inside entries.
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                all.put(p.getName(), (EntityType) ((DynamicCollectionProperty) p).getItemType());
            }
        }
        return all;
    }

    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return (MainEntityType) super.clone();
    }
}
