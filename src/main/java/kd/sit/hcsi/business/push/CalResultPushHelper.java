/*
 * Forms of the push of calculation results to payroll: the push dialog and the push log list.
 */
package kd.sit.hcsi.business.push;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class CalResultPushHelper {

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
