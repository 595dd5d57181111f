/*
 * Part of the host stand-in: the in-memory store, one table of objects per entity. Loads give copies,
 * saves keep copies (of an object loaded with some properties only those) and give out ids that are
 * unique across entities. Writes made inside a transaction (kd.bos.db.tx.TX) are journaled so that a
 * rollback can undo them.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** Undo steps of the open transactions of each thread: {entity, id, previous copy or null}. */
    private static final ThreadLocal<List<List<Object[]>>> JOURNALS = ThreadLocal.withInitial(ArrayList::new);

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Inserts or replaces the object; gives ids to it and its rows when they have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        Object pk = obj.getPkValue();
        DynamicObject current = table(entity).get(pk);
        DynamicObject row = stored(obj);
        if (current != null && current.getDynamicObjectType().getProperties().size() > obj.getDynamicObjectType().getProperties().size()) {
            // an object loaded with some properties only updates those
            row = current.copy();
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                row.set(p.getName(), obj.get(p));
            }
        }
        DynamicObject old = table(entity).put(pk, row);
        journal(entity, pk, old);
        obj.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        DynamicObject old = table(entity).remove(normalize(pk));
        if (old != null) {
            journal(entity, normalize(pk), old);
        }
        return old != null;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject obj = pk == null ? null : table(entity).get(normalize(pk));
        return obj == null ? null : loaded(obj);
    }

    public static DynamicObject loadReference(String entity, Object pk) {
        return load(entity, pk);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(normalize(pk));
    }

    /** Copies of the stored objects that pass all filters, sorted by "field [desc], ...". */
    public static List<DynamicObject> query(String entity, Collection<QFilter> filters, String orderBy) {
        List<DynamicObject> all;
        synchronized (DataStore.class) {
            all = new ArrayList<>(table(entity).values());
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : all) {
            DynamicObject copy = loaded(obj);
            if (QFilter.testAll(copy, filters)) {
                out.add(copy);
            }
        }
        sort(out, orderBy);
        return out;
    }

    /**
     * Flat rows named by the select list ("a, b.c, d as e"); a path into an entry gives one row per entry
     * row.
     */
    public static DynamicObjectCollection queryRows(String entity, String select, Collection<QFilter> filters, String orderBy) {
        List<DynamicObject> objs = query(entity, filters, null);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[] {parts[0].trim(), alias});
            rowType.registerProperty(new DynamicSimpleProperty(alias, Object.class, null));
        }
        boolean byRows = true;
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            byRows &= item.trim().isEmpty() || rowType.getProperty(item.trim().split("\\s+")[0]) != null;
        }
        if (!byRows) {
            // ordered by fields not selected: the objects are sorted before they become rows
            sort(objs, orderBy);
        }
        String entry = entryOf(objs.isEmpty() ? null : objs.get(0).getDynamicObjectType(), columns);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : objs) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] col : columns) {
                    String path = col[0];
                    Object v;
                    if (entry != null && path.startsWith(entry + ".")) {
                        v = value(entryRow, path.substring(entry.length() + 1));
                    } else {
                        v = value(obj, path);
                    }
                    row.set(col[1], v);
                }
                rows.add(row);
            }
        }
        sort(rows, byRows ? orderBy : null);
        return rows;
    }

    private static String entryOf(DynamicObjectType type, List<String[]> columns) {
        if (type == null) {
            return null;
        }
        for (String[] col : columns) {
            int dot = col[0].indexOf('.');
            if (dot > 0) {
                IDataEntityProperty p = type.getProperty(col[0].substring(0, dot));
                if (p instanceof DynamicCollectionProperty) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** A value at a path; a reference gives its id, as a flat query row does. */
    private static Object value(DynamicObject obj, String path) {
        if (!path.contains(".") && obj.getDynamicObjectType().getProperty(path) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
            return obj.get(path + "_id");
        }
        Object v = obj.get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> one = (a, b) -> compareValues(a.get(parts[0]), b.get(parts[0]));
            one = desc ? one.reversed() : one;
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        list.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
            b = ((DynamicObject) b).getPkValue();
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    assignIds(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    private static DynamicObject stored(DynamicObject obj) {
        DynamicObject copy = obj.copy();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static DynamicObject loaded(DynamicObject obj) {
        DynamicObject copy = obj.copy();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static Object normalize(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static void journal(String entity, Object pk, DynamicObject old) {
        List<List<Object[]>> open = JOURNALS.get();
        if (!open.isEmpty()) {
            open.get(open.size() - 1).add(new Object[] {entity, pk, old});
        }
    }

    /** Starts journaling the writes of this thread. */
    public static void beginJournal() {
        JOURNALS.get().add(new ArrayList<>());
    }

    /** Ends the innermost journal: undoes its writes on rollback, else hands them to the outer one. */
    public static synchronized void endJournal(boolean rollback) {
        List<List<Object[]>> open = JOURNALS.get();
        List<Object[]> steps = open.remove(open.size() - 1);
        if (rollback) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                Object[] step = steps.get(i);
                if (step[2] == null) {
                    table((String) step[0]).remove(step[1]);
                } else {
                    table((String) step[0]).put(step[1], (DynamicObject) step[2]);
                }
            }
        } else if (!open.isEmpty()) {
            open.get(open.size() - 1).addAll(steps);
        }
    }
}
