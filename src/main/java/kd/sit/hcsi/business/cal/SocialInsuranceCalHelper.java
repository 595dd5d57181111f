/*
 * Helpers of the social insurance calculation pages: the forms they open (calculation details, launch
 * dialog, progress, reports), data permission filters of tasks and details, the items shown with a task's
 * results, the calculation status of tasks, welfare types and payers offered for a launch, and the
 * display of durations.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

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

    /** The data rules of the user on the details for the operation, as one filter. */
    public static QFilter getDataRuleQFilter(String opKey) {
        return getCalPersonAuthorizedDataRuleQFilter(opKey);
    }

    /** The column of an item on the details list: "i" + the id of an insurance item, "s" + the id of a sum item. */
    public static String getColumnKey(InsuredStandard item) {
        return ("2".equals(item.getType()) ? "s" : "i") + item.getInsuredItemId();
    }

    /**
     * The insurance items of the task (of its standards and its details), by number, then, when asked, the
     * sum items that total any of them.
     */
    public static List<InsuredStandard> getInsuranceItemAndCombinedItemInfoGroupByTask(Long taskId, boolean withSumItems) {
        Set<Long> itemIds = new LinkedHashSet<>();
        DynamicObject task = taskId == null ? null : SINSURTASK_HELPER.loadSingle(taskId);
        if (task != null) {
            for (DynamicObject std : task.getDynamicObjectCollection("mulsinsurstd")) {
                for (DynamicObject row : std.getDynamicObject("fbasedataid").getDynamicObjectCollection("stdentryentity")) {
                    itemIds.add(row.getLong("personalitem_id"));
                    itemIds.add(row.getLong("companyitem_id"));
                }
            }
        }
        for (DynamicObject row : CAL_PERSON_HELPER.queryOriginalCollection("entryentity.insuranceitem.id", new QFilter("sinsurtask", "=", taskId).toArray())) {
            itemIds.add(row.getLong("entryentity.insuranceitem.id"));
        }
        List<InsuredStandard> items = new ArrayList<>();
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").query("", new QFilter("id", "in", itemIds).toArray(), "number")) {
            items.add(toInsuredStandard(item, "1"));
        }
        if (withSumItems) {
            QFilter ofItems = new QFilter("entryentity.insuranceitem", "in", itemIds);
            for (DynamicObject sumItem : new HRBaseServiceHelper("sitbs_sumitem").query("", ofItems.toArray(), "number")) {
                items.add(toInsuredStandard(sumItem, "2"));
            }
        }
        return items;
    }

    /** An insurance item ("1") or a sum item ("2", always an amount) as shown with the results. */
    public static InsuredStandard toInsuredStandard(DynamicObject item, String type) {
        InsuredStandard standard = new InsuredStandard();
        standard.setInsuredItemId(item.getLong("id"));
        standard.setInsuredItemName(item.getString("name"));
        standard.setType(type);
        standard.setDataTypeId("2".equals(type) ? SitDataTypeEnum.AMOUNT.getId() : Long.valueOf(item.getLong("datatype")));
        standard.setDataLength("2".equals(type) ? 0 : item.getInt("datalength"));
        standard.setScale("2".equals(type) ? 2 : item.getInt("scale"));
        return standard;
    }

    /**
     * The calculation status of each task from its details: "2" when all are audited, "1" when some are,
     * else "0".
     */
    public static void updateSinsurTaskCalStatus(List<Long> taskIds) {
        for (DynamicObject task : SINSURTASK_HELPER.loadDynamicObjectArray(taskIds.toArray())) {
            QFilter ofTask = new QFilter("sinsurtask", "=", task.getLong("id"));
            int all = CAL_PERSON_HELPER.count("hcsi_calperson", ofTask.toArray());
            int audited = CAL_PERSON_HELPER.count("hcsi_calperson", new QFilter("sinsurtask", "=", task.getLong("id")).and("calstatus", "=", "2").toArray());
            task.set("calstatus", audited == 0 ? "0" : (audited == all ? "2" : "1"));
            SINSURTASK_HELPER.saveOne(task);
        }
    }

    /** Opens the report of the generated calculation records of the page's task (param taskId) on a new tab. */
    public static void viewCalReport(IFormView view) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcsi_sinsurgendetail");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.getListFilterParameter().setFilter(new QFilter("sinsurtask", "=", view.getFormShowParameter().getCustomParam("taskId")));
        view.showForm(p);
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
