/*
 * Stand-in for the host's code rules: numbers of an entity are a six-digit sequence; a number handed
 * back is given out again first, and a number a stored object of the entity holds is skipped.
 */
package kd.bos.servicehelper.coderule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> LAST = new HashMap<>();

    private static final Map<String, TreeSet<String>> RECYCLED = new HashMap<>();

    /** The next number of the entity for the object. */
    public static synchronized String readNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        TreeSet<String> recycled = RECYCLED.get(entityNumber);
        String number;
        do {
            if (recycled != null && !recycled.isEmpty()) {
                number = recycled.pollFirst();
            } else {
                int next = LAST.getOrDefault(entityNumber, 0) + 1;
                LAST.put(entityNumber, next);
                number = String.format("%06d", next);
            }
        } while (!DataStore.query(entityNumber, Collections.singletonList(new QFilter("number", "=", number)), null).isEmpty());
        return number;
    }

    /** Hands a number the object no longer uses back to the rule. */
    public static synchronized void recycleNumber(String entityNumber, DynamicObject dataObject, String orgId, String number) {
        RECYCLED.computeIfAbsent(entityNumber, k -> new TreeSet<>()).add(number);
    }
}
