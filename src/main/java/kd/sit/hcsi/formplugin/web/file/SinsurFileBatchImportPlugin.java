/*
 * Imports social insurance file rows in batches. Each spreadsheet row becomes a file record and,
 * for the combined import entity, also a person record for one place of welfare, and these are
 * validated and saved together. save empties the per-batch queues and maps, swaps in a fresh log
 * cache, and routes on the main entity name to either the file-plus-person path or the person-only
 * path. Each path converts rows to ImportRowEntity objects, drops rows already logged as failed,
 * and sorts surviving records into new, modify and audit queues, with ids mapped back to their
 * rows. It then runs the operations in validate-only mode, strips records from rows that failed,
 * and saves everything in one transaction. Every error is recorded per row in the logger's cache,
 * and the cache's keys are what each later filtering step reads to decide which rows are still
 * importable.
 */
package kd.sit.hcsi.formplugin.web.file;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.sit.hcsi.business.file.ImportDataConvert2DyObjHelper;
import kd.sit.hcsi.business.file.ImportRowEntity;
import kd.sit.hcsi.business.file.SinSurFileDepEmpHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The instance fields below hold state for a single batch and are cleared at the start of every
 * save call, so records queued for one batch never reach the operations of the next.
 */
public class SinsurFileBatchImportPlugin extends HisBatchImportPlugin implements SinsurFileConstants {
    private static final Log LOG = LogFactory.getLog(SinsurFileBatchImportPlugin.class);

    /**
     * fileHelper serves both the file lookup queries and the creation of empty file objects in
     * getFileDy; personHelper does the same for person records.
     */
    private final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
    private final HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");

    /**
     * Person records to create, to update in place (stored status A) or to submit as a new version
     * through saveafteraudit (stored status C). dealPerson fills them and
     * filterDataAfterOPValidate prunes them.
     */
    private final List<DynamicObject> personWaitSave = new ArrayList<>(10);
    private final List<DynamicObject> personWaitModify = new ArrayList<>(10);
    private final List<DynamicObject> personWaitAudit = new ArrayList<>(10);


    /**
     * File records split the same way as the person queues: new files, stored status A files
     * updated in place, and status C files re-submitted as new versions by dealModify.
     */
    private final List<DynamicObject> fileWaitSave = new ArrayList<>(10);
    private final List<DynamicObject> fileWaitModify = new ArrayList<>(10);
    private final List<DynamicObject> fileWaitAudit = new ArrayList<>(10);

    // 需要记录每行数据对应的档案dy和人员dy，后面要用。
    private final Map<Long, ImportRowEntity> fileMap = new HashMap<>(16);
    /**
     * Operation results report only primary keys. This map, like fileMap above it, turns each
     * queued object's id back into its source row so that messages and deleted-row ranges land on
     * the right spreadsheet row.
     */
    private final Map<Long, ImportRowEntity> personMap = new HashMap<>(16);

    /**
     * Keys skipped by the generic field-copy loops in copyFileData, copyPersonData and
     * getPersonDyFromImpDy. These fields are copied explicitly, belong to identity or version
     * bookkeeping that must keep stored values, or only exist on the person entry. The set is
     * static, filled once below and shared by every instance.
     */
    private static Set<String> areadydealProps = new HashSet<>(16);

    // 行政区划缓存，按访问顺序淘汰，最多保留1000条
    private final Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75F, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            // Returning true after the insert that makes the size 1001 removes the eldest entry,
            // so the map settles back at 1000 entries.
            return size() > 1000;
        }

        @Override
        public boolean containsKey(Object key) {
            // Only delegates to LinkedHashMap. Unlike get, containsKey does not count as an
            // access, so it does not change eviction order.
            return super.containsKey(key);
        }
    };

    static {
        // Person fields that getPersonDyFromImpDy and copyPersonData set explicitly, including the
        // entry-only names commentp and bsedp, which map onto comment and bsed.
        areadydealProps.add("registertype");
        areadydealProps.add("category");
        areadydealProps.add("sinsuraccount");
        areadydealProps.add("housingfundac");
        areadydealProps.add("commentp");
        areadydealProps.add("bsedp");

        // Employee and person links come from the stored record or from employee matching, never
        // from a generic copy.
        areadydealProps.add("employee");
        areadydealProps.add("person");
        // The card derives these from the employee and its department record; a workbook cannot
        // carry them, so a stored file keeps its own and validateSinSurFileDemEmp fills empty ones.
        areadydealProps.add("employeehr");
        areadydealProps.add("personindexid");
        areadydealProps.add("depemphr");
        areadydealProps.add("adminorg");

        areadydealProps.add("name");
        areadydealProps.add("number");

        // Audit and system fields keep their stored values; modifier and modifytime are stamped
        // explicitly after the copy loops.
        areadydealProps.add("status");
        areadydealProps.add("creator");
        areadydealProps.add("modifier");
        areadydealProps.add("enable");
        areadydealProps.add("createtime");
        areadydealProps.add("modifytime");

        areadydealProps.add("masterid");
        areadydealProps.add("index");
        areadydealProps.add("issyspreset");
        areadydealProps.add("disabler");
        areadydealProps.add("disabledate");

        // History version fields. Copying them from an import row would overwrite the stored
        // record's version links, so new versions get boid explicitly in dealModify and dealPerson
        // instead.
        areadydealProps.add("boid");
        areadydealProps.add("iscurrentversion");
        areadydealProps.add("datastatus");

        areadydealProps.add("sourcevid");
        areadydealProps.add("firstbsed");
        areadydealProps.add("changebsed");
        areadydealProps.add("bred");
        areadydealProps.add("brled");
        areadydealProps.add("brfd");
        areadydealProps.add("ismodify");
        areadydealProps.add("bsled");
        areadydealProps.add("bsed");

        // depemp is skipped here because copyFileData and dealModify only replace it when the row
        // actually supplies a value.
        areadydealProps.add("changedescription");
        areadydealProps.add("hisversion");
        areadydealProps.add("depemp");
    }

    @Override
    public String getDefaultKeyFields() {
        // Rows are matched to existing files by file number unless the user picks another key from
        // getOverrideFieldsConfig.
        return "number";
    }

    @Override
    public String getDefaultImportType() {
        return "new";
    }

    @Override
    protected int getBatchImportSize() {
        // At most 500 rows reach one save call, so dealFile and dealPerson each allocate at most
        // that many ids per batch.
        return 500;
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Two match keys are offered in the import dialog: the file number, or person plus place
        // of welfare.
        List<ComboItem> items = new ArrayList<>();


        LocaleString number = ResManager.getLocaleString("档案编号", "SinsurFileImportStartPlugin_0", "sit-hcsi-formplugin");
        items.add(new ComboItem(number, "number"));
        LocaleString placeofwelfare = ResManager.getLocaleString("人员+参保地", "SinsurFileImportStartPlugin_1", "sit-hcsi-formplugin");
        items.add(new ComboItem(placeofwelfare, "placeofwelfare"));
        return items;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // The division cache is passed in on every batch, so region values already resolved in
        // earlier batches of this instance are kept.
        ImportHelper.invalidBill(billDatas, logger, this.cachedAdminDivision);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Without this, records queued in the previous batch would be validated and saved a second
        // time.
        clearData();
        Map<Integer, List<ImportLogger.ImportLog>> oldCache = logger.getLogCache();
        // A fresh cache means getLogCache().keySet(), read by filterImportableData and
        // filterDataAfterOPValidate, contains only this batch's failed rows. Errors from earlier
        // batches cannot remove rows that happen to share an index.
        Map<Integer, List<ImportLogger.ImportLog>> newCache = new HashMap<>(10000);

        logger.setLogCache(newCache);

        String mainEntityName = this.mainEntityType.getName();
        LOG.info("Trace by Rowan: save by person {}", mainEntityName);
        // hcsi_sinsurfile_imp creates or updates files and persons. hcsi_sinsurfile only updates
        // existing files and never creates any. hcsi_sinsurperson only updates person records. Any
        // other entity name processes nothing but still counts its rows.
        switch (mainEntityName) {
            case "hcsi_sinsurfile_imp":
                doSaveFileAndPerson(rowdatas, logger, true);
                break;
            case "hcsi_sinsurfile":
                doSaveFileAndPerson(rowdatas, logger, false);
                break;
            case "hcsi_sinsurperson":
                doSavePerson(rowdatas, logger);
                break;
            default:
                break;
        }


        // Merges this batch's errors back into the original cache; putAll replaces the list of any
        // row index already present there.
        oldCache.putAll(newCache);
        logger.setLogCache(oldCache);
        logger.signTotalRow(rowdatas.size());
        return null;
    }

    private void clearData() {
        // Resets all six queues and both id-to-row maps.
        fileWaitSave.clear();
        fileWaitModify.clear();
        fileWaitAudit.clear();

        fileMap.clear();

        personWaitSave.clear();
        personWaitModify.clear();
        personWaitAudit.clear();

        personMap.clear();
    }

    /**
     * Person-only path. It resolves each row's person from its employee number, then lets
     * dealPerson with isSelf true queue updates of existing person records only; it never creates
     * new ones. After that it validates, prunes and saves. The returned empty ApiResult is ignored
     * by save.
     */
    private ApiResult doSavePerson(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportRowEntity> rowInfoList = transferToImportRowEntity(rowdatas, logger);

        // Rows without an employee object contribute no number here and are rejected in the second
        // loop below.
        List<String> empNumbers = new ArrayList<>(rowInfoList.size());
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            JSONObject employee = data.getJSONObject("employee");
            if (employee == null) {
                continue;
            }
            String empNumber = employee.getString("empnumber");
            empNumbers.add(empNumber);
        }
        // One query for the whole batch, limited to current history versions and sorted by start
        // date, newest first.
        QFilter empNumberFilter = new QFilter("empnumber", QCP.in, empNumbers);
        BaseDataHisHelper.addHisCurrFilter(empNumberFilter);
        HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");

        DynamicObject[] employees = empHelper.query("id,name,number,empnumber,status,enable, startdate,enddate,person.name",
                empNumberFilter.toArray(), "startdate desc");
        // groupingBy keeps encounter order inside each list, so the first element of every list is
        // the employment with the latest start date.
        Map<String, List<DynamicObject>> empMap = Arrays.stream(employees)
                .collect(Collectors.groupingBy(ele -> ele.getString("empnumber")));


        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        // The person property is used only to build the no-match message.
        DynamicProperty property = mainEntityType.getProperty("person");

        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            JSONObject employee = data.getJSONObject("employee");
            String empNumber = null;
            if (employee != null) {
                empNumber = employee.getString("empnumber");
            }
            DynamicObject entityDyObj = importRowEntity.getEntityDyobj(entityId);
            List<DynamicObject> empObjs = empMap.get(empNumber);
            // A row with no employee number, or whose number matched nothing, is logged and left
            // unchanged.
            if (SITStringUtils.isEmpty(empNumber) || CollectionUtils.isEmpty(empObjs)) {
                String errorMsg = ImportDataConvert2DyObjHelper.getBasedNoMatchMsg(importRowEntity.getRowIndex(), property, "number", entityDyObj, "person");
                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), errorMsg, logger);
                continue;
            }
            // Only fills person when the row carries none (id 0). It starts with the latest
            // employment's person, then switches to the first employment whose start-to-end range
            // covers the row's bsed. Example: starts 2023-01-01 and 2020-01-01 with bsed
            // 2021-06-01 give the list [2023, 2020]. The 2023 range does not cover bsed, but the
            // 2020 range (if its end date lies after bsed) does, so its person wins.
            if (entityDyObj.getLong("person.id") == 0) {
                entityDyObj.set("person", empObjs.get(0).getDynamicObject("person"));
                Date bsed = entityDyObj.getDate("bsed");
                for (DynamicObject empObj : empObjs) {
                    Date startDate = empObj.getDate("startdate");
                    Date endDate = empObj.getDate("enddate");
                    if (startDate != null && SitDateUtil.isCover(bsed, startDate, endDate)) {
                        entityDyObj.set("person", empObj.getDynamicObject("person"));
                        break;
                    }
                }
            }
        }

        // Rows with any error logged so far are dropped before records are built. The order that
        // follows matters: queue, validate, strip failed rows, then save.
        rowInfoList = filterImportableData(rowInfoList, logger);
        dealPerson(rowInfoList, logger, true);
        doValidateAll(rowInfoList, logger, false);
        filterDataAfterOPValidate(rowInfoList, logger);
        doSaveAll(rowInfoList, logger, true);


        return new ApiResult();
    }

    /**
     * Shared by both file entities. isDealPerson true (the import entity) allows new files, runs
     * the duplicate and entry checks and builds person records. With false, only existing files
     * are updated. Each phase is timed and logged.
     */
    private ApiResult doSaveFileAndPerson(List<ImportBillData> rowdatas, ImportLogger logger, boolean isDealPerson) {
        long t1 = System.currentTimeMillis();
        List<ImportRowEntity> rowInfoList = transferToImportRowEntity(rowdatas, logger);
        // Loads the current version of every file whose number appears in the batch, before any
        // permission check.
        DynamicObject[] fileDyObjs = queryFileByNumber(rowInfoList);//加载所有符合的数据
        // Keeps only the files the user's data rules allow; rows whose number exists but is hidden
        // get a permission error.
        DynamicObject[] fileDyObjsFilterPerm = queryFileByPerm(rowInfoList, logger, fileDyObjs);
        rowInfoList = filterImportableData(rowInfoList, logger);// 继续处理能导入的数据
        // Fills person and employee from the permitted files and the employee records; mismatches
        // are logged against the row.
        setEmployeeAndPerson(logger, rowInfoList, fileDyObjsFilterPerm);

        // Duplicate file numbers are rejected in both modes. Person-plus-payer duplicates and
        // multi-line person entries only matter when person records are built.
        checkFileNumberData(rowInfoList, logger);
        if (isDealPerson) {
            checkRepeatData(rowInfoList, logger);
            checkMultiEntryData(rowInfoList, logger);
        }

        // A second filter removes rows flagged by the checks above, so dealFile receives only rows
        // without errors.
        rowInfoList = filterImportableData(rowInfoList, logger);
        long t2 = System.currentTimeMillis();
        LOG.info("transferData:{}ms", t2 - t1);

        t1 = System.currentTimeMillis();
        dealFile(rowInfoList, logger, isDealPerson, fileDyObjsFilterPerm);
        t2 = System.currentTimeMillis();
        LOG.info("dealFile:{}ms", t2 - t1);

        if (isDealPerson) {
            t1 = System.currentTimeMillis();
            dealPerson(rowInfoList, logger, false);
            t2 = System.currentTimeMillis();
            LOG.info("dealPerson:{}ms", t2 - t1);
        }

        t1 = System.currentTimeMillis();
        // The dependent-employee check receives every queue with the IMPORT source marker before
        // the operation validators run.
        SinSurFileDepEmpHelper.validateSinSurFileDemEmp(fileWaitSave, "IMPORT");
        SinSurFileDepEmpHelper.validateSinSurFileDemEmp(fileWaitModify, "IMPORT");
        SinSurFileDepEmpHelper.validateSinSurFileDemEmp(fileWaitAudit, "IMPORT");
        t2 = System.currentTimeMillis();
        LOG.info("validateSinSurFileDemEmp:{}ms", t2 - t1);

        t1 = System.currentTimeMillis();
        doValidateAll(rowInfoList, logger, false);
        t2 = System.currentTimeMillis();
        LOG.info("doValidateAll:{}ms", t2 - t1);

        t1 = System.currentTimeMillis();
        filterDataAfterOPValidate(rowInfoList, logger);
        t2 = System.currentTimeMillis();
        LOG.info("filterDataAfterOPValidate:{}ms", t2 - t1);

        t1 = System.currentTimeMillis();
        // With isOnlyPerson false, the person save gets a null logger, so successful person saves
        // do not add deleted-row ranges; the file save already covers those rows.
        doSaveAll(rowInfoList, logger, false);
        t2 = System.currentTimeMillis();
        LOG.info("doSaveAll:{}ms", t2 - t1);
        return new ApiResult();
    }

    /**
     * 核心步骤，数据权限过滤
     */
    private DynamicObject[] queryFileByPerm(List<ImportRowEntity> rowInfoList, ImportLogger logger, DynamicObject[] fileDyObjs) {
        // The data rule filters for the file entity and the given permission item are ANDed onto
        // an id filter, so only the already loaded files the user may see come back.
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("hcsi",
                "hcsi_sinsurfile", "4730fc9f000003ae");
        List<Long> fileIds = new ArrayList<>(fileDyObjs.length);
        for (DynamicObject fileDyObj : fileDyObjs) {
            fileIds.add(fileDyObj.getLong("id"));
        }
        QFilter fileIdsQFilter = new QFilter("id", QCP.in, fileIds);
        authorizedDataRuleQFilter.forEach(fileIdsQFilter::and);

        DynamicObject[] permittedFiles = fileHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), new QFilter[]{fileIdsQFilter});
        List<String> fileNumbers = new ArrayList<>(fileDyObjs.length);
        for (DynamicObject fileDyObj : permittedFiles) {
            fileNumbers.add(fileDyObj.getString("number"));
        }
        // 不在有权限档案中、且在库中已存在的档案编号，视为无数据规则权限
        Set<String> newFileNumbers = rowInfoList.stream().map(ImportRowEntity::getData)
                .map(data -> data.getString("number"))
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        // Removing the permitted numbers leaves numbers that are either brand new or stored but
        // hidden. Example: batch numbers {F1, F2, F3}, permitted F1, stored F1 and F2. {F2, F3}
        // remains, the next query finds F2, and removeAll leaves {F3} as new. F2 is neither new
        // nor permitted, so its rows get the permission error.
        fileNumbers.forEach(newFileNumbers::remove);
        DynamicObjectCollection existedFileDyColl = fileHelper.queryOriginalCollection("number", new QFilter("number", QCP.in, newFileNumbers).toArray());
        Set<String> existedFileNumbers = existedFileDyColl.stream().map(fileDy -> fileDy.getString("number")).collect(Collectors.toSet());
        newFileNumbers.removeAll(existedFileNumbers);
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityName = mainEntityType.getDisplayName().getLocaleValue();
        String msgTpl = ResManager.loadKDString("导入失败，您没有【{0}】【导入】的数据规则权限。",
                "SinsurFileBatchImportPlugin_17", "sit-hcsi-formplugin", new Object[0]);

        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            String fileNumber = data.getString("number");
            if (HRStringUtils.isNotEmpty(fileNumber) && !newFileNumbers.contains(fileNumber) && !fileNumbers.contains(fileNumber)) {
                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
                        MessageFormat.format(msgTpl, entityName), logger);
            }
        }


        // Only permitted files are returned; rows that failed the check stay in the list until the
        // caller's filterImportableData drops them.
        return permittedFiles;
    }

    /**
     * 主要查找employee和person。主要用于后续逻辑判断
     */
    private void setEmployeeAndPerson(ImportLogger logger, List<ImportRowEntity> rowInfoList, DynamicObject[] fileDyObjs) {
        // Employee numbers are collected only from rows that have an employee object. When none
        // exist the query is skipped and an empty array is used instead.
        List<String> empNumbers = new ArrayList<>(rowInfoList.size());
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            JSONObject employee = data.getJSONObject("employee");
            if (employee != null) {
                String empNumber = employee.getString("empnumber");
                empNumbers.add(empNumber);
            }
        }

        DynamicObject[] employees;
        if (CollectionUtils.isEmpty(empNumbers)) {
            employees = new DynamicObject[]{};
        } else {
            QFilter empNumberFilter = new QFilter("empnumber", QCP.in, empNumbers);
            BaseDataHisHelper.addHisCurrFilter(empNumberFilter);
            HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");

            employees = empHelper.query("id,name,number,empnumber,status,enable, startdate,enddate,person.name",
                    empNumberFilter.toArray(), "startdate desc");

        }
        // Lists are newest-first because of the start date sort in the query.
        Map<String, List<DynamicObject>> empMap = Arrays.stream(employees)
                .collect(Collectors.groupingBy(ele -> ele.getString("empnumber")));

        // Built from permitted files only; rows lacking permission were already removed by the
        // caller.
        Map<String, List<DynamicObject>> numberFileMap = Arrays.stream(fileDyObjs)
                .collect(Collectors.groupingBy(ele -> ele.getString("number")));
        String normalStatusMsgTpl = ResManager.loadKDString("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_22", "sit-hcsi-opplugin", new Object[0]);
        String newFileMsgTpl = ResManager.loadKDString("档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_25", "sit-hcsi-opplugin", new Object[0]);
        String mismatchMsg = ResManager.loadKDString("档案编号与工号无法匹配，请检查该人员的社保档案",
                "SinsurFileBsedValidator_26", "sit-hcsi-opplugin", new Object[0]);

        MainEntityType mainEntityType = super.buildMainEntityType(null);
        mainEntityType.getExtendName();
        String entityId = mainEntityType.getName();


        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            DynamicObject entityDyObj = importRowEntity.getEntityDyobj(entityId);
            String fileNumber = data.getString("number");
            JSONObject employee = data.getJSONObject("employee");
            String empNumber = employee == null ? null : employee.getString("empnumber");
            List<DynamicObject> empObjs = empMap.get(empNumber);
            // A row whose employee number matches no current employee is rejected with the
            // number/employee mismatch message, whether or not its file exists.
            if (CollectionUtils.isEmpty(empObjs)) {
                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
                        mismatchMsg, logger);
                continue;
            }
            List<DynamicObject> files = numberFileMap.get(fileNumber);
            // 已有档案：人员取档案上的人员，正常缴纳时校验生效日期
            if (files != null) {
                // For an existing file the person always comes from the stored file, replacing
                // whatever the row resolved.
                entityDyObj.set("person", files.get(0).getDynamicObject("person"));
                // Only rows with status normal have their effective date checked against
                // employment. All other statuses take the employee from the stored file instead.
                if (HRStringUtils.equals("normal", entityDyObj.getString("sinsurstatus"))) {
                    BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(entityDyObj, empObjs, false,
                            "IMPORT");
                    if (!result.isSuccess()) {
                        // In this mode a failed match is narrowed to one rule: bsed earlier than
                        // the earliest employment start is an error, and anything else passes
                        // silently. Example: starts 2019-03-01 and 2021-07-01 with bsed 2018-12-31
                        // give an earliest start of 2019-03-01, so dayBefore is true and the row
                        // is logged.
                        if (SinsurFileServiceHelper.isNotValidator()) {
                            Date firstStartDate = null;
                            for (DynamicObject emp : empObjs) {
                                Date startdate = emp.getDate("startdate");
                                if (firstStartDate == null || startdate.before(firstStartDate)) {
                                    firstStartDate = startdate;
                                }
                            }
                            Date bsed = entityDyObj.getDate("bsed");
                            if (firstStartDate != null &&
                                    SITDateTimeUtils.dayBefore(bsed, firstStartDate)) {

                                ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
                                        ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。",
                                                "SinsurFileSaveValidator_0",
                                                "sit-hcsi-opplugin", new Object[]{SITDateTimeUtils.format(firstStartDate, "yyyy-MM-dd")}), logger);
                            }
                            continue;
                        }
                        // The failure message carries the allowed date range. An empty message
                        // means no range fitted and is reported as a file number/employee
                        // mismatch.
                        String dateRange = result.getMessage();
                        if (StringUtils.isEmpty(dateRange)) {
                            ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
                                    mismatchMsg, logger);
                            continue;
                        }
                        ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
                                MessageFormat.format(normalStatusMsgTpl, dateRange), logger);
                    }
                    // Normal-status rows leave the loop here whether or not matching succeeded, so
                    // they never reach the employee copy below.
                    continue;
                }
                entityDyObj.set("employee", files.get(0).getDynamicObject("employee"));
            } else {
                // New file: matching runs with true, and a failure message is shown as the allowed
                // date range in newFileMsgTpl.
                BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(entityDyObj, empObjs, true,
                        "IMPORT");
                if (!result.isSuccess()) {
                    ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
                            MessageFormat.format(newFileMsgTpl, result.getMessage()), logger);
                }

            }
        }
    }

    /**
     * 核心步骤，根据number加载所有file
     */
    private DynamicObject[] queryFileByNumber(List<ImportRowEntity> rowInfoList) {
        // Every row's number goes into the in-list, including null or empty ones. The result holds
        // current versions only and is later narrowed by queryFileByPerm.
        List<String> numbers = new ArrayList<>(rowInfoList.size());
        for (ImportRowEntity importRowEntity : rowInfoList) {
            JSONObject data = importRowEntity.getData();
            String fileNumber = data.getString("number");
            numbers.add(fileNumber);
        }
        QFilter numberFilter = new QFilter("number", QCP.in, numbers);
        BaseDataHisHelper.addHisCurrFilter(numberFilter);

        return fileHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
                new QFilter[]{numberFilter});
    }

    ///--------校验部分--------------------

    /**
     * 同批次重复校验
     */
    private void checkRepeatData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {

        String errorMsg = ResManager.loadKDString("同批次下人员+参保单位编号重复，仅处理第一条数据。",
                "SinsurFileBatchImportPlugin_10", "sit-hcsi-formplugin", new Object[0]);
        // Two separate passes, each with its own seen set. The first row with a key is kept and
        // later duplicates are logged, so one row can receive both messages.
        checkMultiDataCore(rowInfoList, logger, errorMsg, "employee.id", "welfarepayer.id");

        errorMsg = ResManager.loadKDString("同批次下人员+参保地编号重复，仅处理第一条数据。",
                "SinsurFileBatchImportPlugin_11", "sit-hcsi-formplugin", new Object[0]);
        checkMultiDataCore(rowInfoList, logger, errorMsg, "employee.id", "welfarepayer.placeofwelfare.id");
    }

    /**
     * 同批次档案编号重复校验
     */
    private void checkFileNumberData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {

        String errorMsg = ResManager.loadKDString("同批次下档案编号重复，仅处理第一条数据。",
                "SinsurFileBatchImportPlugin_9", "sit-hcsi-formplugin", new Object[0]);
        checkMultiDataCore(rowInfoList, logger, errorMsg, "number", null);
    }

    /**
     * Builds each key by joining the two values with no separator, for example employee id 100 and
     * payer id 200 give "100200". A value already seen logs the row, and empty keys are skipped
     * entirely.
     */
    private void checkMultiDataCore(List<ImportRowEntity> rowInfoList,
                                    ImportLogger logger,
                                    String errorMsg, String key1, String key2) {
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();

        Set<String> set = new HashSet<>(16);
        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            String value = obj.getString(key1);
            if (key2 != null) {
                value = obj.getString(key1) + obj.getString(key2);
            }
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            if (set.contains(value)) {
                ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            } else {
                set.add(value);
            }

        }
    }

    /**
     * Rejects rows whose person entry has two or more lines, since getPersonDyFromImpDy only ever
     * reads the first line.
     */
    private void checkMultiEntryData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {

        String errorMsg = ResManager.loadKDString("数据填写错误，请检查数据是否重复。",
                "SinsurFileBatchImportPlugin_12", "sit-hcsi-formplugin", new Object[0]);
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            DynamicObjectCollection personEntry = obj.getDynamicObjectCollection("hcsi_sinsurperson");
            if (CollectionUtils.isEmpty(personEntry)) {
                continue;
            }

            if (personEntry.size() >= 2) {
                ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            }

        }
    }


///-----op校验部分---------------


    /**
     * 经过opvalidator之后，经常会出现一行多个档案或者人员被报错。此函数需要清除这些数据对象
     */
    private void filterDataAfterOPValidate(List<ImportRowEntity> rowInfos, ImportLogger logger) {
        // keySet is a live view of the cache, so it also includes errors the validators just
        // logged. A row's file and person share its row index, so an error from either validator
        // removes both records of that row.
        Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
        Set<Long> errorFileIds = new HashSet<>(16);
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dy = rowInfo.getFileDy();
            if (dy == null) {
                continue;
            }
            if (errorRowIndexs.contains(rowInfo.getRowIndex())) {
                errorFileIds.add(dy.getLong("id"));
            }
        }

        Set<Long> errorPersonIds = new HashSet<>(16);
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dy = rowInfo.getPersonDy();
            if (dy == null) {
                continue;
            }
            if (errorRowIndexs.contains(rowInfo.getRowIndex())) {
                errorPersonIds.add(dy.getLong("id"));
            }
        }

        clearWaitList(errorFileIds, fileMap, fileWaitSave);
        clearWaitList(errorFileIds, fileMap, fileWaitModify);
        clearWaitList(errorFileIds, fileMap, fileWaitAudit);

        clearWaitList(errorPersonIds, personMap, personWaitSave);
        clearWaitList(errorPersonIds, personMap, personWaitModify);
        clearWaitList(errorPersonIds, personMap, personWaitAudit);
    }

    /**
     * The iterator allows removal during the scan. The id is also dropped from the row map, so no
     * later operation result can be matched back to it.
     */
    private void clearWaitList(Set<Long> errorIds, Map<Long, ImportRowEntity> dataMap, List<DynamicObject> waitList) {
        Iterator<DynamicObject> it = waitList.iterator();
        while (it.hasNext()) {
            Long id = it.next().getLong("id");
            if (errorIds.contains(id)) {
                it.remove();
                dataMap.remove(id);
            }

        }
    }

    /**
     * opvalidate
     */
    private void doValidateAll(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isOnlyPerson) {

        // Validate-only runs on the file queues, then the person queues. Because the operation
        // names contain "validator", dealOperationResult logs errors per row without throwing.
        doValidate(fileWaitSave, fileWaitModify, fileWaitAudit, fileMap, logger);
        doValidate(personWaitSave, personWaitModify, personWaitAudit, personMap, logger);
    }

    private void doSaveAll(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isOnlyPerson) {
        // Files and persons share one required transaction. Any exception, including the
        // KDBizException raised when an operation partly fails, rolls back both.
        TXHandle txHandle = TX.required();
        try {
            doSave(fileWaitSave, fileWaitModify, fileWaitAudit, fileMap, logger);
            doSave(personWaitSave, personWaitModify, personWaitAudit, personMap, isOnlyPerson ? logger : null);
            txHandle.commit();
        } catch (Exception e) {
            LOG.error("executeOp error, msg: ", e);
            txHandle.markRollback();
            // Every row passed in gets the message, even rows whose records were never queued,
            // matching the all-or-nothing outcome. Example: a 450-character message is logged as
            // its first 200 characters followed by "...".
            for (ImportRowEntity rowInfo : rowInfoList) {
                String msg = e.getMessage();
                if (msg != null && msg.length() >= 200) {
                    msg = msg.substring(0, 200) + "...";
                }
                ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), msg, logger);
            }
            // The finally block still closes the handle after this return.
            return;
        } finally {
            txHandle.close();
        }
    }


////----------构造列表数据------------------

    /**
     * 需要处理档案数据
     */
    private void dealFile(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isDealPerson, DynamicObject[] fileDyObjs) {
        // Index i ties each pre-generated id to its row. The id is used only when the row becomes
        // a new file or a new audit version.
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();
        Map<String, DynamicObject> fileDyMap = new HashMap<>(16);
        for (DynamicObject dy : fileDyObjs) {
            String key = dy.getString("number");
            fileDyMap.put(key, dy);
        }

        ORM orm = ORM.create();
        // One id is generated per row, even for rows that end up updating in place or failing.
        long[] ids = orm.genLongIds("hcsi_sinsurfile", rowInfoList.size());


        for (int i = 0; i < rowInfoList.size(); i++) {
            ImportRowEntity rowInfo = rowInfoList.get(i);
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            DynamicObject fileExcelDy = getFileDy(obj);
            String fileKey = fileExcelDy.getString("number");
            DynamicObject fileDB = fileDyMap.get(fileKey);
            // No permitted stored file has this number. The import entity treats the row as a new
            // file; the update-only file entity reports it as missing.
            if (fileDB == null) {
                if (isDealPerson) {
                    fileExcelDy.set("id", ids[i]);
                    fileWaitSave.add(fileExcelDy);
                    fileMap.put(fileExcelDy.getLong("id"), rowInfo);
                    rowInfo.setFileDy(fileExcelDy);
                } else {
                    // 只更新档案，待更新的档案不存在
                    String errorMsg = ResManager.loadKDString("待更新数据不存在",
                            "SinsurFileBatchImportPlugin_6", "sit-hcsi-formplugin", new Object[0]);
                    ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
            } else {
                String status = fileDB.getString("status");
                // Status A: the stored object itself receives the row's values and is saved
                // through save.
                if ("A".equals(status)) {
                    //固定字段不能变化
                    boolean isModify = verifyFixedFieldIsModified(fileExcelDy, fileDB, rowInfo, logger);
                    if (!isModify) {
                        copyFileData(fileExcelDy, fileDB);
                        fileWaitModify.add(fileDB);
                        fileMap.put(fileDB.getLong("id"), rowInfo);
                        rowInfo.setFileDy(fileDB);
                    }
                } else if ("C".equals(status)) {
                    //固定字段不能变化

                    boolean isModify = verifyFixedFieldIsModified(fileExcelDy, fileDB, rowInfo, logger);
                    if (!isModify) {
                        dealModify(ids[i], rowInfo, fileExcelDy, fileDB);
                    }

                } else {
                    // getStatusName only has labels for B and E; any other status gets a null
                    // name.
                    String statusName = getStatusName(status);
                    String errorMsg = ImportDataConvert2DyObjHelper.getFieldCanNotModifiedErrorMsg(statusName);
                    ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
            }

        }
    }

    /**
     * Turns the row's file object into a new version of the stored one. It gets a fresh id and the
     * stored boid, keeps the stored employee, person and personindexid, and restarts creator and
     * createtime as the current user and now. status is forced to C, and depemp falls back to the
     * stored value when the row leaves it empty.
     */
    private void dealModify(long id, ImportRowEntity rowInfo, DynamicObject fileExcelDy, DynamicObject fileDB) {
        fileExcelDy.set("id", id);
        fileExcelDy.set("boid", fileDB.get("boid"));
        fileExcelDy.set("employee", fileDB.get("employee"));
        fileExcelDy.set("person", fileDB.get("person"));
        fileExcelDy.set("creator", RequestContext.get().getCurrUserId());
        fileExcelDy.set("createtime", new Date());
        fileExcelDy.set("status", "C");
        fileExcelDy.set("personindexid", fileDB.get("personindexid"));
        if (fileExcelDy.get("depemp") == null) {
            fileExcelDy.set("depemp", fileDB.get("depemp"));
        }
        fileWaitAudit.add(fileExcelDy);
        fileMap.put(fileExcelDy.getLong("id"), rowInfo);
        rowInfo.setFileDy(fileExcelDy);
    }

    private String getStatusName(String status) {

        // Returns the localized label for B or E, and null for any other code; the map is rebuilt
        // on every call.
        Map<String, String> nameMap = new HashMap<>(16);
        String submit = ResManager.loadKDString("已提交", "SinsurFileBatchImportPlugin_7", "sit-hcsi-formplugin", new Object[0]);
        String abandon = ResManager.loadKDString("已废弃", "SinsurFileBatchImportPlugin_8", "sit-hcsi-formplugin", new Object[0]);

        nameMap.put("B", submit);
        nameMap.put("E", abandon);

        return nameMap.get(status);
    }

    /**
     * 固定字段不能被修改
     */
    private boolean verifyFixedFieldIsModified(DynamicObject fileExcelDy, DynamicObject fileDB,
                                               ImportRowEntity rowInfo, ImportLogger logger) {
        // Compares primitive ids, so a row with no person counts as 0.
        boolean isModified = fileExcelDy.getLong("person.id") != fileDB.getLong("person.id");
        if (isModified) {
            String propName = getPropName("person");
            String value = fileExcelDy.getString("person.name");
            String errorMsg = ImportDataConvert2DyObjHelper.getFixedFieldModifiedErrorMsg(propName, value);
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
        }

        // The core call is the left operand of ||, so it always runs. Every changed field gets its
        // own message instead of stopping at the first.
        isModified = verifyFixedFieldIsModifiedCore("welfarepayer", fileExcelDy, fileDB, rowInfo, logger) || isModified;
        isModified = verifyFixedFieldIsModifiedCore("org", fileExcelDy, fileDB, rowInfo, logger) || isModified;


        return isModified;
    }

    private boolean verifyFixedFieldIsModifiedCore(String propkey, DynamicObject fileExcelDy, DynamicObject fileDB,
                                                   ImportRowEntity rowInfo, ImportLogger logger) {
        // When the stored value is a reference, ids are compared and the message shows the row's
        // name. Otherwise the plain string values are compared. Example: stored welfarepayer id
        // 101 against row id 102 logs the fixed-field error with the row's welfarepayer name.
        Object obj = fileDB.get(propkey);
        String getStringKey = propkey;
        String getValueKey = propkey;
        if (obj instanceof DynamicObject) {
            getStringKey += ".id";
            getValueKey += ".name";
        }
        if (!fileDB.getString(getStringKey).equals(fileExcelDy.getString(getStringKey))) {
            String propName = getPropName(propkey);
            String value = fileExcelDy.getString(getValueKey);
            String errorMsg = ImportDataConvert2DyObjHelper.getFixedFieldModifiedErrorMsg(propName, value);
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            return true;
        }
        return false;
    }

    private String getPropName(String key) {
        // Only six keys have labels; bsed maps to the person information effective-date label, and
        // any other key returns null.
        Map<String, String> nameMap = new HashMap<>(16);
        String number = ResManager.loadKDString("编码", "SinsurFileBatchImportPlugin_1", "sit-hcsi-formplugin", new Object[0]);
        String org = ResManager.loadKDString("社保公积金管理组织", "SinsurFileBatchImportPlugin_2", "sit-hcsi-formplugin", new Object[0]);
        String manageregion = ResManager.loadKDString("社保管理属地", "SinsurFileBatchImportPlugin_3", "sit-hcsi-formplugin", new Object[0]);
        String welfarepayer = ResManager.loadKDString("实际参保单位", "SinsurFileBatchImportPlugin_4", "sit-hcsi-formplugin", new Object[0]);
        String bsedp = ResManager.loadKDString("社保人员信息生效日期", "SinsurFileBatchImportPlugin_5", "sit-hcsi-formplugin", new Object[0]);
        String person = ResManager.loadKDString("人员", "SinsurFileBatchImportPlugin_13", "sit-hcsi-formplugin", new Object[0]);

        nameMap.put("number", number);
        nameMap.put("org", org);
        nameMap.put("manageregion", manageregion);
        nameMap.put("welfarepayer", welfarepayer);
        nameMap.put("bsed", bsedp);
        nameMap.put("person", person);

        return nameMap.get(key);
    }

    /**
     * 处理人员信息
     */
    private void dealPerson(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isSelf) {
        // isSelf true means the row itself is a person record (person entity). false means the
        // person is built from the import entity's entry. Only the import entity can create new
        // person records.
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        String entityId = mainEntityType.getName();

        Map<String, DynamicObject> personDyMap = packagePersonDyMap(rowInfoList, isSelf, entityId);
        ORM orm = ORM.create();
        // One id per row, shared by new records and new audit versions through index i.
        long[] ids = orm.genLongIds("hcsi_sinsurperson", rowInfoList.size());

        for (int i = 0; i < rowInfoList.size(); i++) {
            ImportRowEntity rowInfo = rowInfoList.get(i);
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            DynamicObject personExcelDy = obj;
            if (!isSelf) {
                personExcelDy = getPersonDyFromImpDy(obj);
            }
            // Must match the key built in packagePersonDyMap. Example: person id 100 and place id
            // 7 give "1007".
            String personKey = personExcelDy.getString("person.id") + personExcelDy.getString("placeofwelfare.id");
            DynamicObject personDB = personDyMap.get(personKey);
            if (personDB == null) {
                // 新增列表数据;
                if (!isSelf) {
                    boolean isOK = verifyPersonMustField(personExcelDy, rowInfo, logger);
                    if (isOK) {
                        personExcelDy.set("employee", obj.get("employee"));
                        personExcelDy.set("id", ids[i]);
                        personWaitSave.add(personExcelDy);
                        personMap.put(personExcelDy.getLong("id"), rowInfo);
                        rowInfo.setPersonDy(personExcelDy);
                    }
                } else {
                    String errorMsg = ResManager.loadKDString("该人员在填入的参保地无社保人员信息",
                            "SinsurFileBatchImportPlugin_15", "sit-hcsi-formplugin", new Object[0]);
                    ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
            } else {
                // An existing person keeps its stored employee, which overrides whatever the row
                // carries.
                personExcelDy.set("employee", personDB.get("employee"));
            }

            if (personDB != null) {
                boolean isUpdate = true;

                if (!isSelf) {
                    // If the entry is entirely blank, the existing person record is left untouched
                    // and no error is logged. Otherwise bsed becomes required.
                    boolean isHasOne = verifyPersonIsHasOneValue(personExcelDy);// 有一个传值就校验
                    if (isHasOne) {
                        isUpdate = verifyPersonMustField(personExcelDy, rowInfo, logger);
                    } else {
                        isUpdate = false;
                    }

                }
                // 校验不过的不更新
                if (isUpdate) {
                    String status = personDB.getString("status");
                    // Status A updates the stored object in place. Status C queues a new version
                    // with a fresh id and the stored boid. Any other status queues nothing and
                    // logs nothing.
                    if ("A".equals(status)) {
                        copyPersonData(personExcelDy, personDB);
                        personWaitModify.add(personDB);
                        personMap.put(personDB.getLong("id"), rowInfo);
                        rowInfo.setPersonDy(personDB);
                    } else if ("C".equals(status)) {
                        personExcelDy.set("id", ids[i]);
                        personExcelDy.set("boid", personDB.get("boid"));
                        personExcelDy.set("creator", RequestContext.get().getCurrUserId());
                        personExcelDy.set("createtime", new Date());
                        personWaitAudit.add(personExcelDy);
                        personMap.put(personExcelDy.getLong("id"), rowInfo);
                        rowInfo.setPersonDy(personExcelDy);
                    }
                }
            }

        }


    }

    /**
     * 根据personId 以及 参保地号，找到唯一的人员
     *
     * @param isSelf       是否是个人导入
     */
    private Map<String, DynamicObject> packagePersonDyMap(List<ImportRowEntity> rowInfoList, boolean isSelf, String entityId) {
        // The person and place filters are independent in-lists, so the query can return a person
        // paired with another row's place. Keying the map on person plus place keeps lookups
        // exact. When two records share a key, the last one loaded wins.
        Map<String, DynamicObject> personDyMap = new HashMap<>(16);

        List<Long> personIds = new ArrayList<>(10);
        List<Long> placeOfWelfareIds = new ArrayList<>(10);

        for (ImportRowEntity rowInfo : rowInfoList) {
            DynamicObject obj = rowInfo.getEntityDyobj(entityId);
            personIds.add(obj.getLong("person.id"));
            // The person entity holds placeofwelfare directly; the import entity reaches it
            // through its welfare payer.
            if (isSelf) {
                placeOfWelfareIds.add(obj.getLong("placeofwelfare.id"));
            } else {
                placeOfWelfareIds.add(obj.getLong("welfarepayer.placeofwelfare.id"));
            }
        }
        LOG.info("Trace by Rowan: packagePersonDyMap by person");
        QFilter personFilter = new QFilter("person", QCP.in, personIds);
        QFilter placeOfWelfareFilter = new QFilter("placeofwelfare", QCP.in, placeOfWelfareIds);

        // Abandoned records (status E) are never matched, so a row pointing at one is handled as
        // having no stored record.
        QFilter statusFilter = new QFilter("status", "!=", "E");

        BaseDataHisHelper.addHisCurrFilter(personFilter);

        DynamicObject[] personDyObjs = personHelper.loadDynamicObjectArray(
                new QFilter[]{personFilter, placeOfWelfareFilter, statusFilter});

        for (DynamicObject dy : personDyObjs) {
            String key = dy.getString("person.id") + dy.getString("placeofwelfare.id");
            personDyMap.put(key, dy);
        }
        return personDyMap;
    }

    private boolean verifyPersonIsHasOneValue(DynamicObject personExcelDy) {
        // True when any of six fields has a value. comment and bsed are read under the names
        // getPersonDyFromImpDy gave them, copied from commentp and bsedp.
        boolean isHasOne = false;
        if (personExcelDy.get("registertype") != null) {
            isHasOne = true;
        }
        if (personExcelDy.get("category") != null) {
            isHasOne = true;
        }
        if (!StringUtils.isEmpty(personExcelDy.getString("sinsuraccount"))) {
            isHasOne = true;
        }
        if (!StringUtils.isEmpty(personExcelDy.getString("housingfundac"))) {
            isHasOne = true;
        }
        if (!StringUtils.isEmpty(personExcelDy.getString("comment"))) {
            isHasOne = true;
        }
        if (personExcelDy.get("bsed") != null) {
            isHasOne = true;
        }
        return isHasOne;
    }

    /**
     * 校验必填信息
     */
    private boolean verifyPersonMustField(DynamicObject personExcelDy, ImportRowEntity rowInfo, ImportLogger logger) {

        // bsed is the only required person field; its label comes from getPropName.
        String propkey = "bsed";
        if (personExcelDy.get(propkey) == null) {
            String propName = getPropName(propkey);
            String errorMsg = ImportDataConvert2DyObjHelper.getMustFieldEmptyErrorMsg(propName);
            ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
            return false;
        }

        return true;
    }

    private void doValidate(List<DynamicObject> waitSave,
                            List<DynamicObject> waitModify,
                            List<DynamicObject> waitAudit,
                            Map<Long, ImportRowEntity> importRowMap,
                            ImportLogger logger) {
        // Used for files and persons alike. New and modify queues run
        // donothing_savevalidator and the audit queue runs donothing_saveafterauditvalidator, all
        // in validate-only mode. Null or empty queues are skipped.
        if (waitSave != null && waitSave.size() >= 1) {
            executeOp("donothing_savevalidator", "doValidate",
                    waitSave.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (waitModify != null && waitModify.size() >= 1) {
            executeOp("donothing_savevalidator", "doValidate",
                    waitModify.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (waitAudit != null && waitAudit.size() >= 1) {
            executeOp("donothing_saveafterauditvalidator", "doValidate",
                    waitAudit.toArray(new DynamicObject[0]), importRowMap, logger);
        }
    }


    private void doSave(List<DynamicObject> waitSave, List<DynamicObject> waitModify, List<DynamicObject> waitAudit,
                        Map<Long, ImportRowEntity> importRowMap, ImportLogger logger) {
        // Runs in the order new, modify, audit. A failing operation throws, so later ones are not
        // attempted and doSaveAll rolls back.
        if (waitSave != null && waitSave.size() >= 1) {
            executeOp("save", null, waitSave.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (waitModify != null && waitModify.size() >= 1) {
            executeOp("save", null, waitModify.toArray(new DynamicObject[0]), importRowMap, logger);
        }
        if (waitAudit != null && waitAudit.size() >= 1) {
            executeOp("saveafteraudit", null, waitAudit.toArray(new DynamicObject[0]), importRowMap, logger);
        }
    }

    /**
     * 过滤失败的数据，返回所有能进入操作执行的对象
     */
    private static List<ImportRowEntity> filterImportableData(List<ImportRowEntity> rowInfos, ImportLogger logger) {
        // Returns a new list of rows with no entry in the current log cache; the input list is not
        // changed.
        Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
        List<ImportRowEntity> importableRowInfos = new ArrayList<>();
        for (ImportRowEntity rowInfo : rowInfos) {
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                importableRowInfos.add(rowInfo);
            }
        }
        return importableRowInfos;
    }


    // 核心方法
    public static void executeOp(String opName,
                                 String doValidate,
                                 DynamicObject[] dys,
                                 Map<Long, ImportRowEntity> importRowMap,
                                 ImportLogger logger) {
        // An empty array returns before any operation is created.
        if (dys == null || dys.length == 0) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isimport", "1");
        operateOption.setVariableValue("dataSrc", "IMPORT");
        // Of the operation names this class passes, none equals this one, so ishasright is always
        // set for its own calls.
        if (!"donothing_imoprtvalidator".equals(opName)) {
            // 导入执行数据权限校验
            operateOption.setVariableValue("ishasright", "true");
        }
        // Only the exact marker "doValidate" switches on validate-only mode; null runs the
        // operation for real.
        if (HRStringUtils.equals("doValidate", doValidate)) {
            operateOption.setVariableValue("onlyvalidate", "true");
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The operation runs locally in the current thread, so it joins any transaction opened by
        // doSaveAll.
        OperationResult operationResult = opImpl.localInvokeOperation(opName, dys, operateOption);
        dealOperationResult(opName, dys, operationResult, importRowMap, logger);
    }

    /**
     * 处理执行结果
     */
    private static void dealOperationResult(String opName,
                                            DynamicObject[] dys,
                                            OperationResult operationResult,
                                            Map<Long, ImportRowEntity> importRowMap,
                                            ImportLogger logger) {
        Set<String> errorMsgs = new HashSet<>();
        boolean isValidator = false;
        // Any operation name containing "validator" counts as validation. Validation results only
        // log errors and never throw.
        if (opName.contains("validator")) {
            isValidator = true;
        }

        if (operationResult.isSuccess()) {
            // A real operation that succeeded adds each saved row's range, from start to end
            // index, to the logger's deleted rows. A null logger skips this step.
            if (!isValidator && logger != null) {
                // 成功了的数据也要删除
                List<int[]> delRows = logger.getDelRows();
                for (Object pkId : operationResult.getSuccessPkIds()) {
                    // Converting through String.valueOf accepts primary keys returned as either
                    // Long or String.
                    ImportRowEntity rowEntity = importRowMap.get(Long.parseLong(String.valueOf(pkId)));
                    delRows.add(new int[]{rowEntity.getRowIndex(), rowEntity.getEndRowIndex()});
                }
                logger.setDelRows(delRows);
            }
        } else {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                // 根据主键找到对应的行，把错误信息记到该行
                ImportRowEntity importRow = importRowMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                ImportDataConvert2DyObjHelper.log(importRow.getRowIndex(), operateInfo.getMessage(), logger);
                errorMsgs.add(operateInfo.getMessage());
            }
            String msg = operationResult.getMessage();
            // When there are no per-record infos but a general message exists, every object passed
            // in has that message logged against its row.
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                for (DynamicObject dy : dys) {
                    ImportRowEntity rowEntity = importRowMap.get(dy.getLong("id"));
                    ImportDataConvert2DyObjHelper.log(rowEntity.getRowIndex(), operationResult.getMessage(), logger);
                }
                errorMsgs.add(msg);
            }
            if (!isValidator) {
                String withErrorMsg = ResManager.loadKDString("同批次数据存在处理失败的数据，则整批次皆失败。",
                        "SinsurFileBatchImportPlugin_0", "sit-hcsi-formplugin", new Object[0]);

                // For a real operation, records that did succeed are marked with the
                // whole-batch-failed message. The exception then carries the distinct messages
                // joined by ";" up to doSaveAll, which rolls back.
                if (operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() >= 1) {
                    for (Object pkId : operationResult.getSuccessPkIds()) {
                        ImportRowEntity rowEntity = importRowMap.get(Long.parseLong(String.valueOf(pkId)));
                        ImportDataConvert2DyObjHelper.log(rowEntity.getRowIndex(), withErrorMsg, logger);
                    }
                }
                throw new KDBizException(StringUtils.join(errorMsgs.toArray(), ";"));
            }
        }

    }


    //---------------dyObj copy----------------------------
    private void copyFileData(DynamicObject fileExcelDy, DynamicObject fileDB) {

        // Every field of the file type not listed in areadydealProps is copied from the row onto
        // the stored object. The explicit sets below then apply, so those fields end with the
        // row's values even when the row leaves them null.
        Map<String, IDataEntityProperty> fields = ((BasedataEntityType) fileExcelDy.getDynamicObjectType()).getFields();
        for (String key : fields.keySet()) {
            if (areadydealProps.contains(key)) {
                continue;
            }
            fileDB.set(key, fileExcelDy.get(key));
        }
        // depemp is replaced only when the row supplies one, so an empty cell keeps the stored
        // value.
        if (fileExcelDy.get("depemp") != null) {
            fileDB.set("depemp", fileExcelDy.get("depemp"));
        }
        fileDB.set("empgroup", fileExcelDy.get("empgroup"));
        fileDB.set("isescrowstaff", fileExcelDy.get("isescrowstaff"));
        fileDB.set("welfarepayertheory", fileExcelDy.get("welfarepayertheory"));
        fileDB.set("sinsurstatus", fileExcelDy.get("sinsurstatus"));
        fileDB.set("bsed", fileExcelDy.get("bsed"));
        fileDB.set("comment", fileExcelDy.get("comment"));
        fileDB.set("modifier", RequestContext.get().getCurrUserId());
        fileDB.set("modifytime", new Date());

    }

    private void copyPersonData(DynamicObject personExcelDy, DynamicObject personDB) {

        // The explicit fields are set first. The generic loop below skips keys in areadydealProps,
        // which includes registertype, category, sinsuraccount, housingfundac and bsed, so it
        // cannot overwrite them.
        personDB.set("registertype", personExcelDy.get("registertype"));
        personDB.set("category", personExcelDy.get("category"));
        personDB.set("sinsuraccount", personExcelDy.get("sinsuraccount"));
        personDB.set("housingfundac", personExcelDy.get("housingfundac"));
        personDB.set("bsed", personExcelDy.get("bsed"));
        personDB.set("comment", personExcelDy.get("comment"));

        Map<String, IDataEntityProperty> fields = ((BasedataEntityType) personExcelDy.getDynamicObjectType()).getFields();
        for (String key : fields.keySet()) {
            if (areadydealProps.contains(key)) {
                continue;
            }
            personDB.set(key, personExcelDy.get(key));
        }
        personDB.set("modifier", RequestContext.get().getCurrUserId());
        personDB.set("modifytime", new Date());
    }

    ////---从billData映射到ImportRowEntity--------------------
    private List<ImportRowEntity> transferToImportRowEntity(List<ImportBillData> rowdatas, ImportLogger logger) {


        // Each bill keeps its start and end row index, since one bill may span several spreadsheet
        // rows, together with its raw JSON. assembleImportData then builds the entity objects and
        // logs conversion errors.
        List<ImportRowEntity> rowInfoList = new ArrayList<>(rowdatas.size());
        for (ImportBillData billData : rowdatas) {
            rowInfoList.add(new ImportRowEntity(billData.getStartIndex(), billData.getEndIndex(), billData.getData()));
        }
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        ImportDataConvert2DyObjHelper.assembleImportData(mainEntityType, rowInfoList, logger);

        return rowInfoList;
    }

    /**
     * 导入实体上字段更多，只把档案上的字段转过来
     */
    private DynamicObject getFileDy(DynamicObject obj) {

        // The import entity has more fields than the file, so only matching fields are transferred
        // into an empty file object.
        DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
        SITBaseDataHelper.transferDynamicObject(obj, fileDy, null, null);
        //管理属地固定为中国
        DynamicObject region = new HRBaseServiceHelper("bd_country").generateEmptyDynamicObject();
        region.set("id", MANAGEREGION_CHN);
        fileDy.set("manageregion", region);
        return fileDy;
    }

    private DynamicObject getPersonDyFromImpDy(DynamicObject obj) {

        // The person record starts with the row's person and the place of welfare of its welfare
        // payer.
        DynamicObject personDy = personHelper.generateEmptyDynamicObject();
        personDy.set("person", obj.get("person"));
        personDy.set("placeofwelfare", obj.get("welfarepayer.placeofwelfare"));

        DynamicObjectCollection personEntry = obj.getDynamicObjectCollection("hcsi_sinsurperson");
        // With no entry lines only person and place are set. dealPerson then finds no value for an
        // existing record and a missing bsed for a new one.
        if (personEntry == null || personEntry.isEmpty()) {
            //要生成一条人员信息
            return personDy;
        }
        Map<String, IDataEntityProperty> fields = ((EntryType) personEntry.getDynamicObjectType()).getFields();

        // Only the first entry line is read; checkMultiEntryData rejects rows with more.
        DynamicObject personExcelEntryDy = personEntry.get(0);
        personDy.set("registertype", personExcelEntryDy.get("registertype"));
        personDy.set("category", personExcelEntryDy.get("category"));
        personDy.set("sinsuraccount", personExcelEntryDy.get("sinsuraccount"));
        personDy.set("housingfundac", personExcelEntryDy.get("housingfundac"));
        // The entry stores these fields as commentp and bsedp; they are renamed to the person
        // entity's comment and bsed here.
        personDy.set("comment", personExcelEntryDy.get("commentp"));
        personDy.set("bsed", personExcelEntryDy.get("bsedp"));


        // Remaining entry fields are copied under the same key, skipping areadydealProps so the
        // explicit values above are kept.
        for (String key : fields.keySet()) {
            if (areadydealProps.contains(key)) {
                continue;
            }
            personDy.set(key, personExcelEntryDy.get(key));
        }

        return personDy;
    }
}
