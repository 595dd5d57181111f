/*
 * Stand-in for the host's operation service: runs an operation of the objects' entity on the objects,
 * with no page, by the type its metadata gives: "validate" checks the must-input fields; "save" checks
 * them, then stores the object (an empty number from the code rule and unique among the other objects of
 * the entity, an empty status A, preset ids kept, a new history object its own boid); "hissave" saves an
 * audited version (status C) that becomes the current one of its boid. The option "onlyvalidate" = "true"
 * checks without storing.
 */
package kd.bos.service.operation;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.form.OperationRunner;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities[0].getDynamicObjectType().getName();
        JSONObject meta = FormMeta.get(entity).getOperations().getJSONObject(operationKey);
        String type = meta == null ? null : meta.getString("type");
        if (!"validate".equals(type) && !"save".equals(type) && !"hissave".equals(type)) {
            throw new IllegalArgumentException("unsupported operation " + operationKey + " of " + entity);
        }
        boolean store = !"validate".equals(type) && !"true".equals(option.getVariableValue("onlyvalidate"));
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            int errors = result.getAllErrorOrValidateInfo().size();
            OperationRunner.mustInput(obj, result);
            if (store && result.getAllErrorOrValidateInfo().size() == errors) {
                store(obj, "hissave".equals(type), result);
            }
            if (result.getAllErrorOrValidateInfo().size() == errors) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        result.setBillCount(dataEntities.length);
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void store(DynamicObject obj, boolean audited, OperationResult result) {
        String entity = obj.getDynamicObjectType().getName();
        if (obj.getLong("id") == 0L) {
            obj.set("id", DataStore.newId());
        }
        if (obj.containsProperty("boid") && obj.getLong("boid") == 0L) {
            obj.set("boid", obj.getPkValue());
        }
        if (obj.containsProperty("number")) {
            if (obj.getString("number") == null || obj.getString("number").trim().isEmpty()) {
                obj.set("number", CodeRuleServiceHelper.readNumber(entity, obj, null));
            }
            for (DynamicObject other : DataStore.query(entity, Arrays.asList(new QFilter("number", "=", obj.getString("number"))), null)) {
                boolean sameObject = other.getLong("id") == obj.getLong("id")
                    || obj.containsProperty("boid") && other.getLong("boid") == obj.getLong("boid");
                if (!sameObject) {
                    result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), obj.getString("number") + "：编码已存在。"));
                    return;
                }
            }
        }
        if (obj.containsProperty("status") && (audited || obj.getString("status") == null)) {
            obj.set("status", audited ? "C" : "A");
        }
        DataStore.save(obj);
        if (audited) {
            makeCurrent(obj);
        }
    }

    /** The other versions of the object's boid stop being current. */
    public static void makeCurrent(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        for (DynamicObject other : DataStore.query(entity, Arrays.asList(new QFilter("boid", "=", obj.getLong("boid")),
            new QFilter("id", "!=", obj.getPkValue()), new QFilter("iscurrentversion", "=", true)), null)) {
            other.set("iscurrentversion", false);
            DataStore.save(other);
        }
    }
}
