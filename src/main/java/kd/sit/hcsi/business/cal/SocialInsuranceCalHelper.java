/*
 * Helpers of the social insurance calculation pages: the forms they open (calculation details, launch
 * dialog, progress, reports), data permission filters of tasks and details, welfare types and payers
 * offered for a launch, and the display of durations.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class SocialInsuranceCalHelper {

    public static final HRBaseServiceHelper SINSURTASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    public static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    /** The task list plug-in that gets the callbacks of the forms opened from it. */
    public static final String TASK_LIST_PLUGIN = "kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList";

    /** The country China in bd_country. */
    private static final long CHINA_ID = 1000001L;

    /** True once a batch run of the operation has finished (the option's flag). */
    public static boolean isBatchOpCompleted(OperateOption option) {
        return "true".equals(option.getVariableValue("isBatchOpCompleted"));
    }

    /** The ids of the rows, as a new list (empty for none). */
    public static List<Long> getIdsBySelectedRows(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(10);
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
        }
        return ids;
    }

    /** The calculation details of a task on a new tab; null when the task is gone. */
    public static ListShowParameter getCalTableListForm(Long taskId) {
        DynamicObject task = SINSURTASK_HELPER.loadSingle(taskId);
        if (task == null) {
            return null;
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("hcsi_calpersonlist");
        p.setBillFormId("hcsi_calperson");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParam("taskId", taskId);
        p.setCustomParam("tasknumber", task.getString("number"));
        p.setCustomParam("welfarename", task.getString("welfarepayer.name"));
        p.setCustomParam("welfareid", String.valueOf(task.getLong("welfarepayer_id")));
        p.setCustomParam("periodname", task.getString("sinsurperiod.name"));
        p.setCustomParam("periodid", String.valueOf(task.getLong("sinsurperiod_id")));
        Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);
        if (displaySchId != null) {
            p.setCustomParam("displaySchId", displaySchId);
        }
        return p;
    }

    private static FormShowParameter modal(String formId, String callBackId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(TASK_LIST_PLUGIN, callBackId));
        return p;
    }

    public static FormShowParameter getLaunchCalForm() {
        return modal("hcsi_launchcal", "launchcal_callback_id");
    }

    /** The progress of the calculation whose state is in the cache region of the id. */
    public static FormShowParameter getLoadingCalProgressForm(String cacheUUID, boolean isAdd) {
        FormShowParameter p = modal("hcsi_calprogress", "cal_progress_callback_id");
        p.setCustomParam("cacheUUID", cacheUUID);
        p.setCustomParam("isAdd", isAdd);
        return p;
    }

    /** Opens the report of generated calculation records on a new tab. */
    public static void viewAllCalReport(IFormView view) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcsi_sinsurgendetail");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }

    public static QFilter getCalTaskAuthorizedDataRuleQFilter(String opKey) {
        return authorizedDataRuleQFilter("hcsi_sinsurtask", opKey);
    }

    public static QFilter getCalPersonAuthorizedDataRuleQFilter(String opKey) {
        return authorizedDataRuleQFilter("hcsi_calperson", opKey);
    }

    /** A new filter: all data rules of the user on the entity; nothing at all without a right. */
    private static QFilter authorizedDataRuleQFilter(String entity, String opKey) {
        List<QFilter> rules = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", entity, opKey);
        if (rules == null) {
            return new QFilter("1", "!=", 1);
        }
        QFilter filter = new QFilter("1", "=", 1);
        rules.forEach(filter::and);
        return filter;
    }

    /** The enabled welfare types of China. */
    public static List<Long> getAllChineseWelfareTypeIdList() {
        return getChineseWelfareTypeIdList(null);
    }

    /** The given welfare types that are enabled welfare types of China (all of them for null). */
    public static List<Long> getChineseWelfareTypeIdList(Collection<Long> welfareTypeIds) {
        QFilter filter = new QFilter("country", "=", CHINA_ID).and("enable", "=", "1");
        if (welfareTypeIds != null) {
            filter.and("id", "in", welfareTypeIds);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject type : new HRBaseServiceHelper("sitbs_welfaretype").queryOriginalArray("id", filter.toArray(), "id")) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }

    /** Limits a payer lookup to the payers the user may use for the operation. */
    public static void setWelfarePayerF7Filter(ListShowParameter param, String entityNumber, String opKey) {
        param.getListFilterParameter().setFilter(AuthorizedQFilterHelper.welfarePayerDataAuthFilter(entityNumber, opKey));
    }

    /** The time between two moments, e.g. "1小时2分3秒", "1分5秒", "0秒"; empty when one is missing. */
    public static String getTimeStr(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        StringBuilder s = new StringBuilder();
        if (seconds >= 3600L) {
            s.append(seconds / 3600L).append("小时");
        }
        if (seconds >= 60L) {
            s.append(seconds % 3600L / 60L).append("分");
        }
        return s.append(seconds % 60L).append("秒").toString();
    }
}
