/*
 * The push of calculation results to payroll: which details may be pushed (or recalled), the push dialog
 * and the push log list.
 */
package kd.sit.hcsi.business.push;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CalResultPushHelper {

    /**
     * Puts the details that may be pushed (push type "1": audited and not pushed) or recalled ("2":
     * pushed) into the list; the result's data holds why each other one may not ("errInfo").
     */
    public static ApiResult checkPushedCalPersonDys(List<Long> ids, String pushType, List<DynamicObject> couldPush, String entity) {
        List<String> errInfo = new ArrayList<>();
        for (DynamicObject person : new HRBaseServiceHelper(entity).loadDynamicObjectArray(ids.toArray())) {
            boolean pushed = "pushed".equals(person.getString("pushstatus"));
            String reason;
            if ("1".equals(pushType)) {
                reason = !"2".equals(person.getString("calstatus")) ? "社保明细{0}未审核，不可推送。" : (pushed ? "社保明细{0}已推送，不可重复推送。" : null);
            } else {
                reason = pushed ? null : "社保明细{0}未推送，不可撤回。";
            }
            if (reason == null) {
                couldPush.add(person);
            } else {
                errInfo.add(ResManager.loadKDString(reason, "CalResultPushHelper_" + pushType, "sit-hcsi-business", person.getString("filenumberdb")));
            }
        }
        JSONObject data = new JSONObject();
        data.put("errInfo", errInfo);
        return ApiResult.success(data);
    }

    /** The push dialog for the ids (param dataIds, a JSON array). */
    public static FormShowParameter getPushStartForm(List<Long> dataIds) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hcsi_pushstart");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("dataIds", JSON.toJSONString(dataIds));
        return p;
    }

    public static ListShowParameter getPushLogListForm() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcsi_insurpushlog");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }
}
