/*
 * Stand-in for the maker's HR data object utilities.
 */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class HRDynamicObjectUtils {

    /** The object's values by property name; a reference gives its id, entries are left out; null gives an empty map. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                map.put(p.getName(), obj.get(p.getName() + "_id"));
            } else if (!(p instanceof DynamicCollectionProperty)) {
                map.put(p.getName(), obj.get(p));
            }
        }
        return map;
    }
}
