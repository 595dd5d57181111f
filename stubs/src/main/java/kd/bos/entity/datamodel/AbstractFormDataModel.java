/*
 * Stand-in for the host's form data model: holds the page's data entity, converts what is set by the
 * field's type (a reference set by id is loaded from the store) and tells the page's plug-ins of each
 * change outside beginInit/endInit.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

public class AbstractFormDataModel implements IDataModel {

    /** Who hears of changes: the page. */
    public interface ChangeListener {
        void propertyChanged(PropertyChangedArgs args);

        /** Before a change made outside beginInit/endInit is written. */
        default void beforePropertyChanged(PropertyChangedArgs args) {
        }
    }

    private MainEntityType type;

    private DynamicObject dataEntity;

    private final ChangeListener listener;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private final Set<String> changedKeys = new LinkedHashSet<>();

    private int initDepth;

    private boolean dataChanged;

    private boolean loaded;

    public AbstractFormDataModel(MainEntityType type, ChangeListener listener) {
        this.type = type;
        this.listener = listener;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    /** Part of the host stand-in: the page puts the loaded or new data entity here. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.loaded = true;
        this.dataChanged = false;
        this.changedKeys.clear();
        this.currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub, and the same object comes back either way, while
        // the host's model, asked with true, makes sure every entry row is loaded.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        String entry = entryOf(key);
        return entry == null ? null : ((DynamicCollectionProperty) type.getProperty(entry)).getItemType().getProperty(key);
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType
                && ((DynamicCollectionProperty) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty p = getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        String entry = entryOf(key);
        int row = entry == null ? -1 : (rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(p);
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.loadReference(((DynamicComplexProperty) p).getRefEntity(owner), value instanceof String ? Long.valueOf((String) value) : value);
        }
        if (initDepth == 0 && listener != null && !sameValue(old, value)) {
            listener.beforePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(owner, row < 0 ? 0 : row, old, value)}));
        }
        owner.set(p, value);
        Object now = owner.get(p);
        if (sameValue(old, now)) {
            return;
        }
        dataChanged = true;
        changedKeys.add(key);
        if (initDepth == 0 && listener != null) {
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(owner, row < 0 ? 0 : row, old, now)}));
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        return createNewEntryRow(entryKey, getEntryEntity(entryKey).size(), rowData);
    }

    /** A new row at the index from the detached row's values (the row itself when of the entry's type). */
    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType itemType = rows.getDynamicObjectType();
        DynamicObject row = rowData.getDynamicObjectType() == itemType ? rowData : new DynamicObject(itemType);
        if (row != rowData) {
            for (IDataEntityProperty p : itemType.getProperties()) {
                if (rowData.containsProperty(p.getName())) {
                    row.set(p, rowData.get(p.getName()));
                }
            }
        }
        rows.add(rowIndex, row);
        return rowIndex;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Rows made from the setter's values, converted by each field's type. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        // No event reaches the listener here when a row is removed, whereas the host's model
        // raises delete-row events to the page's plug-ins.
        getEntryEntity(entryKey).remove(rowIndex);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    /** "单据头：" and the names of the changed fields, in the order of the form's fields. */
    @Override
    public String getChangeDesc() {
        java.util.List<String> names = new ArrayList<>();
        java.util.List<String> keys = new ArrayList<>(changedKeys);
        keys.sort(java.util.Comparator.comparingInt(k -> {
            int index = type.getProperties().indexOf(type.getProperty(k));
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        for (String key : keys) {
            IDataEntityProperty p = getProperty(key);
            names.add(p.getDisplayName().toString());
        }
        return names.isEmpty() ? "" : "单据头：" + String.join("，", names);
    }

    /**
     * Does nothing in this stub, while the host's model writes itself to the page cache so its
     * state survives to the next request.
     */
    @Override
    public void updateCache() {
    }

    /** The base-data service: an organisation uses the base data it holds. */
    @Override
    public <T> T getService(Class<T> serviceType) {
        // The base-data service is the only one given here, and its filter is a fixed org.id
        // match, while the host's model serves other service types too and builds base-data
        // filters from each entity's control settings.
        if (serviceType == IBaseDataService.class) {
            return serviceType.cast((IBaseDataService) (entity, org) -> new QFilter("org.id", "=", org));
        }
        return null;
    }
}
