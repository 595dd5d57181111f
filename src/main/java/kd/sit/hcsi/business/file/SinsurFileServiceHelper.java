/*
 * Services of the social insurance file forms.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

public class SinsurFileServiceHelper {

    private static final String FILE = "hcsi_sinsurfile";

    private static final String PERSON = "hcsi_sinsurperson";

    private static final String BASE = "hcsi_sinsurfilestd";

    /**
     * Attaches to the field the tip configured for it in the HR common service (by form and field);
     * a field with no tip configured is left as it is.
     */
    public static void setTipsByHrcs(IFormView view, String fieldKey) {
        DynamicObject config = new HRBaseServiceHelper("hrcs_fieldtips").queryOne("tips", new QFilter[] {
            new QFilter("formid", "=", view.getEntityId()), new QFilter("fieldkey", "=", fieldKey)});
        if (config == null || StringUtils.isBlank(config.getString("tips"))) {
            return;
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(config.getString("tips")));
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("tips", tips);
        view.updateControlMetadata(fieldKey, metadata);
    }

    /**
     * Opens the file in the container hcsi_filebase on the view: the file's card, its social insurance
     * person, its bases (a new page when it has none) and its summary, each in its panel; the container's
     * page cache keeps the page ids of the three edit pages under "pageids".
     */
    public static void openFileBase(DynamicObject file, IFormView view, boolean adjustTmp) {
        long fileId = file.getLong("id");
        String status = file.getString("status");
        HashMap<String, String> relateFileIds = queryAllFileRelatedPkId(file);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hcsi_filebase");
        param.setCustomParam("sinsur_file_id", fileId);
        param.setCustomParam("status", status);
        param.setCustomParam("adjustTmp", String.valueOf(adjustTmp));
        param.setCustomParam("isOnlyView", String.valueOf(adjustTmp || "B".equals(status) || "E".equals(status)));
        param.setCustomParam("relateFileIds", relateFileIds);
        view.showForm(param);
        IFormView container = view.getView(param.getPageId());
        Map<String, String> pageIds = new HashMap<>(4);
        pageIds.put(FILE, showPage(container, FILE, "fileflex", fileId, relateFileIds,
            ResManager.loadKDString("档案基本信息", "SinsurFileServiceHelper_0", "sit-hcsi-business")));
        pageIds.put(PERSON, showPage(container, PERSON, "personflex", fileId, relateFileIds,
            ResManager.loadKDString("社保人员信息", "SinsurFileServiceHelper_1", "sit-hcsi-business")));
        pageIds.put(BASE, showPage(container, BASE, "baseflex", fileId, relateFileIds,
            ResManager.loadKDString("社保基数设置", "SinsurFileServiceHelper_2", "sit-hcsi-business")));
        new SITPageCache(container).put("pageids", pageIds);
        FormShowParameter summary = new FormShowParameter();
        summary.setFormId("hcsi_filesummary");
        summary.getOpenStyle().setShowType(ShowType.InContainer);
        summary.getOpenStyle().setTargetKey("summaryflex");
        summary.setCustomParam("sinsur_file_id", fileId);
        summary.setCustomParam("employeeId", file.getLong("employee.id"));
        container.showForm(summary);
    }

    /** Shows one edit page of the file in the container: its stored record for viewing, else a new one. */
    private static String showPage(IFormView container, String formId, String panel, long fileId, Map<String, String> relateFileIds, String pageName) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(panel);
        String pk = relateFileIds.get(formId);
        param.setPkId(pk);
        param.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        param.setCustomParam("sinsur_file_id", fileId);
        param.setCustomParam("pageName", Collections.singletonMap("zh_CN", pageName));
        container.showForm(param);
        return param.getPageId();
    }

    /**
     * The ids, by entity, of the records that make up the file: the file, its current social insurance
     * person (by person and place of welfare) and its bases; an entity without a record is left out.
     */
    public static HashMap<String, String> queryAllFileRelatedPkId(DynamicObject file) {
        HashMap<String, String> ids = new HashMap<>(4);
        long fileId = file.getLong("id");
        ids.put(FILE, String.valueOf(fileId));
        DynamicObject person = SinsurPersonServiceHelper.getSinsurPerson(file.getLong("person.id"), file.getLong("welfarepayer.placeofwelfare.id"));
        if (person != null) {
            ids.put(PERSON, person.getString("id"));
        }
        List<DynamicObject> bases = SinSurFileStdImportServiceHelper.querySinSurFileBasesBySinSurFileIds(Collections.singletonList(fileId)).get(fileId);
        if (bases != null) {
            ids.put(BASE, bases.get(bases.size() - 1).getString("id"));
        }
        return ids;
    }

    /** The files with their insurance status and start date. */
    public static DynamicObject[] queryFile(List<Long> fileIds) {
        return new HRBaseServiceHelper(FILE).query("id,sinsurstatus,bsed", new QFilter[] {new QFilter("id", "in", fileIds)});
    }

    /** Hands the numbers of files not yet saved back to the code rule. */
    public static void recycleNumbers(List<DynamicObject> files) {
        for (DynamicObject file : files) {
            String number = file.getString("number");
            if (!file.getDataEntityState().getFromDatabase() && StringUtils.isNotBlank(number)) {
                CodeRuleServiceHelper.recycleNumber(file.getDynamicObjectType().getName(), file, file.getString("org.id"), number);
            }
        }
    }

    /** Fills the social insurance person page with the employee, the person and the person's main credential. */
    public static void setPersonViewPerCreByEmployeeId(IFormView personView, Long employeeId) {
        Map<String, Object> employee = queryEmployeeById(employeeId);
        if (employee == null) {
            return;
        }
        DynamicObject credential = new HRBaseServiceHelper("hrpi_percre").queryOriginalOne("id", new QFilter[] {
            new QFilter("person", "=", employee.get("person_id")), new QFilter("ismajor", "=", "1")});
        IDataModel model = personView.getModel();
        model.setValue("employee", employeeId);
        model.setValue("person", employee.get("person_id"));
        model.setValue("percre", credential == null ? null : credential.get("id"));
    }

    /** Opens the versions of the page's file (same boid) in a list; the code goes along as a parameter. */
    public static void showRelatedPage(String code, IFormView view) {
        DynamicObject file = view.getModel().getDataEntity();
        long boid = file.getLong("boid");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(view.getEntityId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("code", code);
        param.getListFilterParameter().setFilter(boid != 0L ? new QFilter("boid", "=", boid) : new QFilter("id", "=", file.getLong("id")));
        view.showForm(param);
    }

    /** Cancels the operation when the stored file was modified after the page loaded it. */
    public static void checkModifyTime(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject file = view.getModel().getDataEntity();
        DynamicObject stored = new HRBaseServiceHelper(view.getEntityId()).queryOne(file.getPkValue());
        Date saved = stored == null ? null : stored.getDate("modifytime");
        Date shown = file.getDate("modifytime");
        if (saved != null && (shown == null || saved.after(shown))) {
            args.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("数据已被修改，请刷新后再操作。", "SinsurFileServiceHelper_3", "sit-hcsi-business"));
        }
    }

    /**
     * Finds, among the employments (newest first), the one whose start..end covers the row's start date
     * (bsed) and sets it as the row's employee. For a stored file (isNew false) only the employments of the
     * row's person count, and none at all fails with an empty message; for a new file every employment
     * counts and the row's person is set too. A failure gives the employments' ranges
     * ("yyyy-MM-dd~yyyy-MM-dd", joined by "、") as its message.
     */
    public static BaseResult<DynamicObject> matchEmployee(DynamicObject row, List<DynamicObject> employees, boolean isNew, String src) {
        List<String> ranges = new ArrayList<>();
        for (DynamicObject employee : employees) {
            if (!isNew && employee.getLong("person.id") != row.getLong("person.id")) {
                continue;
            }
            if (SitDateUtil.isCover(row.getDate("bsed"), employee.getDate("startdate"), employee.getDate("enddate"))) {
                row.set("employee", employee);
                if (isNew) {
                    row.set("person", employee.get("person"));
                }
                return new BaseResult<>(true, employee, null);
            }
            String end = SITDateTimeUtils.format(employee.getDate("enddate"), "yyyy-MM-dd");
            ranges.add(SITDateTimeUtils.format(employee.getDate("startdate"), "yyyy-MM-dd") + "~" + (end == null ? "" : end));
        }
        return new BaseResult<>(false, null, String.join("、", ranges));
    }

    /** True when the app's setting "isnotvalidator" turns the employment check of a file's start date off. */
    public static boolean isNotValidator() {
        return "true".equals(AppCache.get("hcsi").get("isnotvalidator", String.class));
    }

    /** "person_id" of the employee, or null when there is no such employee. */
    public static Map<String, Object> queryEmployeeById(long employeeId) {
        return row("hrpi_employee", "person.id as person_id", new QFilter("id", "=", employeeId), null);
    }

    /** "headsculpture" of the person ("" when none), or null when there is no such person. */
    public static Map<String, Object> queryPersonById(Long personId) {
        return row("hrpi_person", "headsculpture", new QFilter("id", "=", personId), "");
    }

    /** Names of the labour relation type and status of the employee's current labour relation, or null. */
    public static Map<String, Object> queryPersonEmpentrelByEmployeeId(long employeeId) {
        return row("hrpi_empentrel", "laborreltype.name as laborreltype,laborrelstatus.name as laborrelstatus",
            new QFilter("employee", "=", employeeId).and(BaseDataHisHelper.getHisCurrFilter()), "");
    }

    /** The first row as a map, an empty value given as the empty text; null when none. */
    private static Map<String, Object> row(String entity, String select, QFilter filter, String emptyText) {
        DynamicObject row = new HRBaseServiceHelper(entity).queryOriginalOne(select, new QFilter[] {filter});
        if (row == null) {
            return null;
        }
        Map<String, Object> values = new HashMap<>(4);
        for (String column : select.split(",")) {
            String name = column.substring(column.lastIndexOf(' ') + 1);
            values.put(name, row.get(name) == null ? emptyText : row.get(name));
        }
        return values;
    }
}
