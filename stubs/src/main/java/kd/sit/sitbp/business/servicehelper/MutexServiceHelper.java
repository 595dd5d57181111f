/*
 * Stand-in for the maker's data lock service: real locks in memory, one per entity and data id, held by
 * an operation; the operations under lock control are those whose metadata says "mutex": true.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.metadata.form.FormMeta;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public class MutexServiceHelper {

    private static final Map<String, MutexLockInfo> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entityNumber, String dataId) {
        return entityNumber + "#" + dataId;
    }

    /** Takes the lock of the data for the operation; false when the data is locked already. */
    public static boolean require(String entityNumber, String dataId, String opKey) {
        MutexLockInfo lock = new MutexLockInfo(entityNumber, dataId, opKey, RequestContext.get().getCurrUserId());
        return LOCKS.putIfAbsent(key(entityNumber, dataId), lock) == null;
    }

    /** Succeeds with the holder when the data is locked. */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityNumber, String dataId, String opKey) {
        MutexLockInfo lock = LOCKS.get(key(entityNumber, dataId));
        return new BaseResult<>(lock != null, lock, null);
    }

    /** Frees the lock when the operation holds it. */
    public static BaseResult<MutexLockInfo> release(String entityNumber, String dataId, String opKey) {
        MutexLockInfo lock = LOCKS.get(key(entityNumber, dataId));
        boolean released = lock != null && lock.getOpKey().equals(opKey) && LOCKS.remove(key(entityNumber, dataId), lock);
        return new BaseResult<>(released, lock, null);
    }

    /** The operations of the entity under lock control. */
    public static Set<String> getDataEntityNetCtrlOperate(String entityNumber) {
        Set<String> keys = new LinkedHashSet<>();
        for (JSONObject ops : new JSONObject[] {FormMeta.get(entityNumber).getOperations(), FormMeta.obj(FormMeta.get(entityNumber).getList(), "operations")}) {
            for (String op : ops.keySet()) {
                if (ops.getJSONObject(op).getBooleanValue("mutex")) {
                    keys.add(op);
                }
            }
        }
        return keys;
    }

    /** The name of the entity's operation, as its metadata gives it. */
    public static String getOperateName(String entityNumber, String opKey) {
        FormMeta meta = FormMeta.get(entityNumber);
        JSONObject op = meta.getOperations().getJSONObject(opKey);
        if (op == null) {
            op = FormMeta.obj(meta.getList(), "operations").getJSONObject(opKey);
        }
        return op == null || op.getString("name") == null ? opKey : op.getString("name");
    }
}
