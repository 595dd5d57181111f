/*
 * Stand-in for the maker's parameters of a grid column: key, caption, width, lock (the states it is locked
 * in), fixed, visibility ("" hides it), features and the entity's metadata; a column of the grid's design
 * and a property of the entry come from it.
 */
package kd.sit.sitbp.business.dynamic.grid;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class EntryParamContainer {

    private String key;

    private String name;

    private String width;

    private String lock;

    private boolean fixed;

    private String visible;

    private Features features;

    private EntityMetadata entityMetadata;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The column of the grid's design: id, caption, field type and design attributes. */
    public Map<String, Object> createColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("id", key);
        column.put("caption", name);
        column.put("type", getFieldType());
        column.put("width", width);
        column.put("lock", lock);
        column.put("fixed", fixed);
        column.put("visible", !"".equals(visible));
        column.put("copyable", features != null && features.isCopyable());
        column.put("exportable", features != null && features.isExportable());
        column.put("entity", entityMetadata == null ? null : entityMetadata.getKey());
        addAttributes(column);
        return column;
    }

    /** The property of the column's field, named by its key and captioned. */
    public DynamicProperty createProperty() {
        DynamicProperty property = newProperty();
        property.setName(key);
        property.setDisplayName(new LocaleString(name));
        return property;
    }

    protected abstract String getFieldType();

    protected abstract void addAttributes(Map<String, Object> column);

    protected abstract DynamicProperty newProperty();
}
