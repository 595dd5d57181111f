/*
 * Stand-in for the maker's operation log service: each entry is stored as a bos_log row (app, entity,
 * operation, message, user, time).
 */
package kd.sit.sitbp.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.DataStore;

public class SITLogServiceHelper {

    public static void addLog(String appId, String entityNumber, String opName, String message) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_log"));
        log.set("app", appId);
        log.set("entity", entityNumber);
        log.set("opname", opName);
        log.set("message", message);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        DataStore.save(log);
    }

    public static void addLog(IFormView view, String opName, String message) {
        addLog(view.getFormShowParameter().getCheckRightAppId(), view.getEntityId(), opName, message);
    }
}
