/*
 * Stand-in for the host's ORM: ids come from the in-memory store.
 */
package kd.bos.orm;

import kd.bos.orm.impl.DataStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
