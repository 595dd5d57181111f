/*
 * Stand-in for the host's business data service: loads stored objects of an entity from the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;

public class BusinessDataServiceHelper {

    /** The stored objects of the type's entity with these primary keys; keys of no object are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject obj = DataStore.load(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }
}
