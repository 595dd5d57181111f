/*
 * Stand-in for the host's DynamicObject: values held by property name, typed by a DynamicObjectType.
 * "x_id" reads the id of reference x; setting a reference to an id loads the referenced object from the
 * in-memory store when it is first read; dotted paths walk references and give null through a null one.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** An unloaded reference: the id of an object of another entity. */
    static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object id;

        Ref(Object id) {
            this.id = id;
        }
    }

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final DataEntityState state = new DataEntityState();

    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof DynamicCollectionProperty) {
                values.put(key(p), new DynamicObjectCollection(((DynamicCollectionProperty) dp).getItemType(), this));
            } else if (dp.getDefaultValue() != null) {
                values.put(key(p), dp.convert(dp.getDefaultValue()));
            }
        }
    }

    private static String key(IDataEntityProperty p) {
        return p.getName().toLowerCase();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = (DynamicObject) parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey());
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public Object get(IDataEntityProperty p) {
        Object v = values.get(key(p));
        if (v instanceof Ref) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            v = DataStore.loadReference(cp.getRefEntity(this), ((Ref) v).id);
            if (v != null) {
                values.put(key(p), v);
            }
        }
        return v;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                return refId(ref);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        throw new IllegalArgumentException("no property " + name + " on " + type.getName());
    }

    /** The id of a reference, read without loading it; 0 when there is none. */
    private Object refId(IDataEntityProperty ref) {
        Object v = values.get(key(ref));
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return 0L;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " on " + type.getName());
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        values.put(key(p), convert((DynamicProperty) p, value));
    }

    private Object convert(DynamicProperty p, Object value) {
        if (p instanceof DynamicComplexProperty) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            if (value instanceof Ref) {
                return value;
            }
            Object id = value instanceof String ? (Object) Long.valueOf((String) value) : value;
            if (id instanceof Number) {
                id = ((Number) id).longValue();
                if ((Long) id == 0L) {
                    return null;
                }
            }
            return new Ref(id);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            DynamicObjectCollection rows = new DynamicObjectCollection(cp.getItemType(), this);
            if (value instanceof Collection || value instanceof Object[]) {
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType().getName().equals(cp.getItemType().getName())) {
                        rows.add((DynamicObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
            }
            return rows;
        }
        return p.convert(value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString()));
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : (v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /**
     * A deep copy: entries are copied row by row, references are kept as ids and loaded again when read.
     */
    public DynamicObject copy() {
        return copy(type);
    }

    /** Part of the host stand-in: a deep copy of the values into an object of another type (a query row's). */
    public DynamicObject copy(DynamicObjectType type) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof DynamicObject && this.type.getProperty(e.getKey()) instanceof DynamicComplexProperty) {
                v = new Ref(((DynamicObject) v).getPkValue());
            }
            c.values.put(e.getKey(), v);
        }
        c.state.setFromDatabase(state.getFromDatabase());
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
