/*
 * Test data written straight into the host stand-in's store.
 */
package kd.sit.hcsi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class TestData {

    private TestData() {
    }

    /** A new object of the entity with the given property values (name, value, name, value, ...). */
    public static DynamicObject obj(String entity, Object... values) {
        DynamicObject o = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    /** A new row of the object's entry with the given values. */
    public static void row(DynamicObject o, String entry, Object... values) {
        DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    public static long save(DynamicObject o) {
        DataStore.save(o);
        return (Long) o.getPkValue();
    }

    public static long save(String entity, Object... values) {
        return save(obj(entity, values));
    }
}
