/*
 * Stand-in for the host's user settings service: settings per user and key, kept in the store (entity
 * bos_usersetting).
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {

    private static List<DynamicObject> find(long userId, String cp, String key) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        filters.add(new QFilter("key", cp, key));
        return DataStore.query("bos_usersetting", filters, null);
    }

    public static String getSetting(long userId, String key) {
        List<DynamicObject> rows = find(userId, "=", key);
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    public static void setSetting(long userId, String key, String value) {
        List<DynamicObject> rows = find(userId, "=", key);
        DynamicObject row = rows.isEmpty() ? new DynamicObject(EntityMetadataCache.getDataEntityType("bos_usersetting")) : rows.get(0);
        row.set("user", userId);
        row.set("key", key);
        row.set("value", value);
        DataStore.save(row);
    }

    /** Removes the user's settings of a form (keys that are the form id or start with it). */
    public static void clearSetting(long userId, String formId) {
        for (DynamicObject row : find(userId, "like", formId + "%")) {
            DataStore.delete("bos_usersetting", row.getPkValue());
        }
    }
}
