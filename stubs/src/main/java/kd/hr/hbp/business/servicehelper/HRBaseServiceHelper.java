/*
 * Stand-in for the maker's HR data service helper: reads and writes one entity in the host's in-memory
 * store. Loads give whole objects, queries the selected properties; "original" queries give flat rows named
 * by the select list.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    private static List<QFilter> list(QFilter[] filters) {
        return filters == null ? new ArrayList<>() : Arrays.asList(filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    /**
     * The select list is ignored in this stub, and the whole stored object with that key comes
     * back, whereas the host's helper loads only the selected properties.
     */
    public DynamicObject queryOne(String select, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] all = query(select, filters);
        return all.length == 0 ? null : all[0];
    }

    public DynamicObject queryOne(String select, QFilter filter) {
        return queryOne(select, new QFilter[] {filter});
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    /** Objects holding the selected properties (a path selects its first part) and the id; whole ones for "". */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> objs = DataStore.query(entityName, list(filters), orderBy);
        Set<String> keep = new HashSet<>();
        for (String item : select == null ? new String[0] : select.split(",")) {
            if (!item.trim().isEmpty()) {
                keep.add(item.trim().split("[.\\s]")[0].toLowerCase());
            }
        }
        if (objs.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObjectType full = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (IDataEntityProperty p : full.getProperties()) {
            if ("id".equals(p.getName()) || keep.contains(p.getName().toLowerCase())) {
                type.registerProperty(((DynamicProperty) p).copy());
            }
        }
        if (keep.isEmpty() || type.getProperties().size() == full.getProperties().size()) {
            return objs.toArray(new DynamicObject[0]);
        }
        DynamicObject[] rows = new DynamicObject[objs.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                rows[i].set(p.getName(), objs.get(i).get(p.getName()));
            }
            rows[i].getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[] {filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(select, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return DataStore.queryRows(entityName, select, list(filters), orderBy);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.query(entityName, list(filters), null).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(Object pk) {
        return DataStore.exists(entityName, pk);
    }

    public int count(String entity, QFilter[] filters) {
        return DataStore.query(entity, list(filters), null).size();
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DataStore.save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public Object saveOne(DynamicObject obj) {
        DataStore.save(obj);
        return obj.getPkValue();
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateOne(DynamicObject obj) {
        saveOne(obj);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject obj : DataStore.query(entityName, list(filters), null)) {
            DataStore.delete(entityName, obj.getPkValue());
        }
    }

    public void deleteOne(Object pk) {
        DataStore.delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(entityName, pk);
        }
    }
}
