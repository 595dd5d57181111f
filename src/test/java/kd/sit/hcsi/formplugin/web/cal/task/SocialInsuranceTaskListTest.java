/*
 * Tests the social insurance task list and its launch, close, delete, audit, export, push and
 * report operations against an in-memory DataStore as user 1. setUp saves a January 2024 period,
 * payer P1 in org 11, a pension type, a standard paying 8% personal and 16% company on two items,
 * and files F001 and F002 with bases, then grants user 1 superuser. calculatedTask calls
 * prepareTasks then calculate on SocialInsuranceCalCheckThread and returns the task id, which most
 * tests start from before driving the list through Screen. Task locks are checked with
 * MutexServiceHelper, and awaitLocked polls until background work frees a task.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import static kd.sit.hcsi.TestData.obj;
import static kd.sit.hcsi.TestData.row;
import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListView;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class SocialInsuranceTaskListTest {

    private long period;

    private long payer;

    private long pension;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext.login(1L);
        period = save(obj("sitbs_sinsurperiod", "number", "202401", "name", "2024年1月", "periodtype", 1010L,
            "startdate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31")));
        payer = save(obj("sitbs_welfarepayer", "number", "P1", "name", "甲公司", "org", 11L));
        pension = save(obj("sitbs_welfaretype", "number", "T1", "name", "养老保险", "country", 1000001L, "enable", "1"));
        long personal = save(obj("sitbs_insuranceitem", "number", "I1", "name", "养老个人"));
        long company = save(obj("sitbs_insuranceitem", "number", "I2", "name", "养老单位"));
        DynamicObject std = obj("sitbs_sinsurstd", "number", "S1", "name", "标准A");
        row(std, "stdentryentity", "insurtype", pension, "personalrate", new BigDecimal("8"), "companyrate", new BigDecimal("16"),
            "personalitem", personal, "companyitem", company);
        long stdId = save(std);
        file("F001", "张三", stdId, "5000", "6000");
        file("F002", "李四", stdId, "3333.33", "4000");
        // Superuser in org 0; tests needing narrower rights delete all perm_grant rows and grant
        // specific items instead.
        grant(1L, null, "superuser", 0L);
    }

    static void grant(long user, String entity, String permItem, long org) {
        save(obj("perm_grant", "user", user, "entity", entity, "permitem", permItem, "org", org));
    }

    /** An audited file of the payer with a base of the standard. */
    private long file(String number, String name, long std, String personalBase, String companyBase) {
        long file = save(obj("hcsi_sinsurfile", "number", number, "name", name, "status", "C", "iscurrentversion", true,
            "welfarepayer", payer, "bsed", Date.valueOf("2023-01-01")));
        // With a null personal base no hcsi_sinsurfilestd record is saved, giving a file without
        // any base.
        if (personalBase != null) {
            DynamicObject base = obj("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", std, "bsed", Date.valueOf("2023-01-01"));
            row(base, "entryentity", "welfaretypeid", pension, "insured", true, "personalcontribution", new BigDecimal(personalBase),
                "companycontribution", new BigDecimal(companyBase));
            save(base);
        }
        return file;
    }

    /** The task of the payer in the period, calculated as a launch behind the licence check does it. */
    private long calculatedTask() {
        String uuid = UUID.randomUUID().toString();
        // Progress lives in the HRAppCache entry keyed by this uuid: totalCount is put there
        // before calculating, and failCount and errInfoList are read back from it later.
        HRAppCache.get("socialCalParam_" + uuid).put("totalCount", 1);
        SocialInsuranceCalCheckThread thread = new SocialInsuranceCalCheckThread(uuid, period, Collections.singleton(payer),
            Collections.singleton(pension), RequestContext.get());
        List<Long> taskIds = thread.prepareTasks();
        thread.calculate(taskIds);
        return taskIds.get(0);
    }

    private static DynamicObject[] persons(long task) {
        // Ordered by file number, so index 0 is F001, 1 is F002 and 2 is F003 when present.
        return new HRBaseServiceHelper("hcsi_calperson").query("", new QFilter("sinsurtask", "=", task).toArray(), "filenumberdb");
    }

    private static List<Object> ids(Screen screen, String key) {
        List<Object> ids = new ArrayList<>();
        ((DynamicObjectCollection) screen.value(key)).forEach(row -> ids.add(row.get("fbasedataid_id")));
        return ids;
    }

    private static Object param(Screen screen, String key) {
        return screen.view().getFormShowParameter().getCustomParam(key);
    }

    @Test
    void calculationBehindTheLicenceCheckComputesTheDetailsFromFilesBasesAndStandard() {
        // F003 has no base record, so its calculation is expected to fail with a message.
        file("F003", "王五", 0L, null, null);
        long task = calculatedTask();
        DynamicObject[] persons = persons(task);
        assertEquals(3, persons.length);
        assertEquals("0", persons[0].getString("calstatus"));
        // Values are base times rate: F001 gives 5000 × 8% = 400.00 and 6000 × 16% = 960.00;
        // F002's 3333.33 × 8% = 266.6664 rounds to 266.67.
        assertEquals(new BigDecimal("400.00"), persons[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue"));
        assertEquals(new BigDecimal("960.00"), persons[0].getDynamicObjectCollection("entryentity").get(1).getBigDecimal("itemvalue"));
        assertEquals(new BigDecimal("266.67"), persons[1].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue"));
        assertEquals("1", persons[2].getString("calstatus"));
        assertEquals("档案在社保期间内没有有效的社保基数或参保标准。", persons[2].getString("calmsg"));
        // One generated-detail record per person, the failed one included.
        assertEquals(3, new HRBaseServiceHelper("hcsi_sinsurgendetail").query("", null).length);
        DynamicObject stored = new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(task);
        // The task number joins the period number and the payer number.
        assertEquals("202401-P1", stored.getString("number"));
        assertEquals(1, stored.getDynamicObjectCollection("mulsinsurstd").size());

        // Recalculating reuses the task, keeps the detail whose calstatus is 2 under the same key
        // and replaces the others with new records.
        persons[0].set("calstatus", "2");
        save(persons[0]);
        assertEquals(task, calculatedTask());
        assertEquals(3, persons(task).length);
        assertEquals(persons[0].getPkValue(), persons(task)[0].getPkValue());
        assertFalse(persons[1].getPkValue().equals(persons(task)[1].getPkValue()));

        // The closed task (status 2) and unknown payer 999 each count as one failure, matching
        // totalCount 2.
        stored.set("taskstatus", "2");
        save(stored);
        String uuid = UUID.randomUUID().toString();
        SocialInsuranceCalCheckThread thread = new SocialInsuranceCalCheckThread(uuid, period, new HashSet<>(Arrays.asList(payer, 999L)),
            Collections.singleton(pension), RequestContext.get());
        HRAppCache.get("socialCalParam_" + uuid).put("totalCount", 2);
        thread.calculate(thread.prepareTasks());
        assertEquals(2, (int) HRAppCache.get("socialCalParam_" + uuid).get("failCount", Integer.class));
        assertEquals(new HashSet<>(Arrays.asList("社保计算任务202401-P1已关闭，不能发起计算。", "999：无该参保单位的发起计算权限。")),
            new HashSet<>(HRAppCache.get("socialCalParam_" + uuid).get("errInfoList", List.class)));
    }
    @Test
    void launchOffersTheLastSelectionChecksItsInputsAndEndsAtTheLicenceNotice() {
        // A welfare type of another country and a period of type 1020 let the test show that
        // pension comes first and that period is not offered.
        save(obj("sitbs_welfaretype", "number", "T9", "name", "外国保险", "country", 5L, "enable", "1"));
        long month = save(obj("sitbs_sinsurperiod", "number", "M1", "periodtype", 1020L));
        Screen list = Screen.openList("hcsi_sinsurtask", null).clickItem("launchcal");
        Screen launch = list.child("hcsi_launchcal");
        assertEquals(Collections.singletonList(pension), launch.f7("welfaretype").pks().subList(0, 1));
        assertEquals(Collections.singletonList(pension), ids(launch, "welfaretype"));
        assertFalse(launch.f7("sinsurperiod").pks().contains(month));
        launch.click("btnok");
        // OK reports only the missing period; the payer requirement is reported by the
        // donothing_startcal operation.
        assertEquals(Collections.singletonList("请按要求填写“社保期间”。"), launch.messages());
        launch.operate("donothing_startcal");
        assertEquals("请按要求填写“实际参保单位”。", launch.lastMessage());

        launch.set("sinsurperiod", period).set("welfarepayer", Collections.singletonList(payer)).click("btnok");
        assertTrue(launch.closed());
        // OK closes the launch form and opens a progress form; once its bar finishes, the licence
        // notice opens from the list.
        Screen notice = list.child("hcsi_calcheckwait").tickUntilDone("progressbarap", 5000L).parent().child("hrcs_certnotice");
        assertEquals("许可占用数量超出上限", param(notice, "title"));
        assertEquals("许可占用数量超出上限", param(notice, "message"));

        // Reopening fills in the last launch's period and payer, so an unchanged cancel closes
        // directly while a changed period first asks to discard, naming the header field.
        launch = list.clickItem("launchcal").child("hcsi_launchcal");
        assertEquals(period, ((DynamicObject) launch.value("sinsurperiod")).getPkValue());
        assertEquals(Collections.singletonList(payer), ids(launch, "welfarepayer"));
        assertTrue(launch.click("btncancel").closed());
        launch = list.clickItem("launchcal").child("hcsi_launchcal").set("sinsurperiod", month).click("btncancel");
        assertEquals("检测到您有更改内容，是否不保存直接退出？\n单据头：社保期间", launch.question());
        assertTrue(launch.answer(MessageBoxResult.Yes).closed());
    }

    @Test
    void launchNeedsItsRightAndUpdateCalculationEndsAtTheLicenceNotice() {
        long task = calculatedTask();
        // Deleting all grants removes superuser; the 47150e89000000ac item alone does not allow
        // launching.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        grant(1L, "hcsi_sinsurtask", "47150e89000000ac", 0L);
        Screen list = Screen.openList("hcsi_sinsurtask", null).clickItem("launchcal");
        assertEquals("无“社保计算”的“发起计算”权限，请联系管理员。", list.lastMessage());
        assertNull(list.child("hcsi_launchcal"));
        grant(1L, "hcsi_sinsurtask", "2M770AGHBQTT", 0L);
        Screen launch = list.clickItem("launchcal").child("hcsi_launchcal").set("sinsurperiod", period)
            .set("welfarepayer", Collections.singletonList(payer));
        // Revoking the launch item while the form is open makes OK refuse with a changed-rights
        // message and keep the form open.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(new QFilter("permitem", "=", "2M770AGHBQTT").toArray());
        assertEquals("对不起，您的“社保计算”发起计算权限已发生变更，无法继续操作，请重新打开页面。", launch.click("btnok").lastMessage());
        assertFalse(launch.closed());

        // updatecal on the selected task ends at the same licence notice and must free the task's
        // lock within the wait.
        list.operate("refresh").selectRows(0).clickItem("updatecal");
        Screen notice = list.child("hcsi_calcheckwait").tickUntilDone("progressbarap", 5000L).parent().child("hrcs_certnotice");
        assertEquals("许可占用数量超出上限", param(notice, "title"));
        assertFalse(awaitLocked(task));
    }

    private long task(String number, long welfarePayer, long org, String status) {
        return save(obj("hcsi_sinsurtask", "number", number, "welfarepayer", welfarePayer, "org", org, "sinsurperiod", period,
            "taskstatus", status));
    }

    private static String status(long task) {
        return new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(task).getString("taskstatus");
    }

    @Test
    void closeSkipsTasksLockedByAnotherOperationAndReportsThem() {
        long t1 = task("T01", payer, 11L, "1");
        long t2 = task("T02", payer, 11L, "1");
        long t3 = task("T03", payer, 11L, "1");
        // Holding the push lock on T02 makes close refuse that task.
        MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(t2), "donothing_push");
        // With only the locked task selected, close reports the lock and asks no question.
        Screen list = Screen.openList("hcsi_sinsurtask", null).selectRows(1).clickItem("close");
        assertEquals("任务T02正在执行“推送至算薪”操作，无法执行“关闭”操作。", list.lastMessage());
        assertNull(list.question());

        list.selectRows(0, 1, 2).clickItem("close");
        // The question counts only the two unlocked tasks, while the result caption counts all
        // three: 2 closed, 1 failed.
        assertEquals("选中的2条社保任务关闭后将不能再进行计算或重新计算操作，确定要关闭吗？", list.question());
        Screen result = list.answer(MessageBoxResult.Yes).child("bos_operationresult");
        assertEquals("共3条数据，关闭成功2条，失败1条", result.view().getFormShowParameter().getCaption());
        assertEquals(Collections.singletonList("任务T02正在执行“推送至算薪”操作，无法执行“关闭”操作。"), param(result, "messages"));
        // Status 1 is open and 2 closed, so only T02 stays open; list order is unchanged.
        assertEquals(Arrays.asList("2", "1", "2"), Arrays.asList(status(t1), status(t2), status(t3)));
        assertEquals("关闭成功。", new HRBaseServiceHelper("bos_log").query("", null)[0].getString("message"));
        assertEquals(Arrays.asList("T01", "T02", "T03"), Arrays.asList(list.rows().get(0).get("number"), list.rows().get(1).get("number"),
            list.rows().get(2).get("number")));

        // Cancel and answering No both leave T01 open; close with nothing selected asks for a
        // selection.
        list.selectRows(0).clickItem("cancel");
        assertEquals("1", status(t1));
        list.clickItem("close").answer(MessageBoxResult.No);
        assertEquals("1", status(t1));
        assertEquals("请选择要执行的数据。", list.selectRows().clickItem("close").lastMessage());
    }

    @Test
    void deleteTakesTheDetailsAlongAndTheNumberLinkOpensTheDetails() {
        long task = calculatedTask();
        Screen list = Screen.openList("hcsi_sinsurtask", null).clickHyperLink(0, "number");
        Screen details = list.child("hcsi_calperson");
        assertEquals(task, param(details, "taskId"));
        assertEquals("202401-P1", param(details, "tasknumber"));
        // Only F001 and F002 exist in this test, so the detail list shows two rows.
        assertEquals(2, details.rows().size());

        list.selectRows(0).clickItem("deletetask");
        assertEquals("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", list.question());
        list.answer(MessageBoxResult.Yes);
        assertNull(new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(task));
        assertEquals(0, persons(task).length);
        assertTrue(list.rows().isEmpty());
        // A task deleted from the store after the list loaded makes its number link report the
        // deletion.
        long gone = task("T02", payer, 11L, "1");
        list = Screen.openList("hcsi_sinsurtask", null);
        DataStore.delete("hcsi_sinsurtask", gone);
        assertEquals("数据已被删除，请刷新页面。", list.clickHyperLink(0, "number").lastMessage());
    }

    @Test
    void filtersOfferOnlyPermittedOrganisationsAndStandardsFilterByName() {
        // Payer P2 is in org 12; T02 carries standard 标准B so the standard-name search finds only
        // it.
        long other = save(obj("sitbs_welfarepayer", "number", "P2", "name", "乙公司", "org", 12L));
        task("T01", payer, 11L, "1");
        long t2 = task("T02", other, 12L, "1");
        DynamicObject task2 = new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(t2);
        task2.set("mulsinsurstd", Collections.singletonList(save(obj("sitbs_sinsurstd", "name", "标准B"))));
        save(task2);
        Screen list = Screen.openList("hcsi_sinsurtask", null);
        assertEquals(2, list.rows().size());
        assertEquals(new HashSet<>(Arrays.asList(payer, other)), new HashSet<>(list.columnFilter("welfarepayer.name").pks()));
        assertEquals("T02", list.search(new QFilter("mulsinsurstd.fbasedataid.name", "=", "标准B")).rows().get(0).get("number"));
        assertEquals(1, list.rows().size());

        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        // Granting the item only in org 11 narrows the payer column filter and both filter pickers
        // to org 11's data.
        grant(1L, "hcsi_sinsurtask", "47150e89000000ac", 11L);
        list = Screen.openList("hcsi_sinsurtask", null);
        assertEquals(Collections.singletonList(payer), list.columnFilter("welfarepayer.name").pks());
        assertEquals(Collections.singletonList(payer), list.filterF7("welfarepayer.id").pks());
        assertEquals(Collections.singletonList(period), list.filterF7("sinsurperiod.id").pks());
    }

    @Test
    void auditAndUnauditShowTheirResultAndFreeTheLocks() {
        long task = calculatedTask();
        Screen list = Screen.openList("hcsi_sinsurtask", null).selectRows(0).clickItem("audit");
        assertEquals("审核成功。", list.lastMessage());
        // Audit sets F002's calstatus to 2 and leaves the task unlocked.
        assertEquals("2", persons(task)[1].getString("calstatus"));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess());

        DynamicObject pushed = persons(task)[1];
        // Marking F002 pushed makes its unaudit fail; the caption counts the two details, and only
        // F001 returns to status 0.
        pushed.set("pushstatus", "pushed");
        save(pushed);
        Screen result = list.clickItem("unaudit").child("bos_operationresult");
        assertEquals("共2条数据，反审核成功1条，失败1条", result.view().getFormShowParameter().getCaption());
        assertEquals(Collections.singletonList("明细已推送至算薪：F002"), param(result, "messages"));
        assertEquals(Arrays.asList("0", "2"), Arrays.asList(persons(task)[0].getString("calstatus"), persons(task)[1].getString("calstatus")));
    }

    @Test
    void exportDownloadsTheDetailsOfTheChosenTasks() throws Exception {
        long task = calculatedTask();
        // T09 has no details, so exporting it alone reports nothing to export and still frees its
        // lock.
        long empty = save(obj("hcsi_sinsurtask", "number", "T09", "welfarepayer", payer, "sinsurperiod", period));
        Screen list = Screen.openList("hcsi_sinsurtask", null).selectRows(0).clickItem("exportdetail");
        assertEquals(1, list.downloads().size());
        // The regex strips the file: prefix and any query string. Each sheet is named after its
        // task; row 0 is the header with the first item in column 3, and F002 sits in row 2 after
        // F001.
        try (XSSFWorkbook book = new XSSFWorkbook(new File(list.downloads().get(0).replaceAll("^file:|\\?.*$", "")))) {
            Sheet sheet = book.getSheet("202401-P1");
            assertEquals("档案编号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("养老个人", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals("F002", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(266.67, sheet.getRow(2).getCell(3).getNumericCellValue());
        }
        assertEquals("所选任务内，不存在可导出的社保明细数据。", list.selectRows(1).clickItem("exportdetail").lastMessage());
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(empty), "").isSuccess());

        // With nothing selected, export opens a chooser requiring period and payer; P2 alone has
        // no details, so only with P1 included does it close and add a second download.
        Screen chooser = list.selectRows().clickItem("exportdetail").child("hcsi_sintaskconfirm");
        assertEquals("导出社保明细", chooser.view().getFormShowParameter().getCaption());
        assertEquals(Arrays.asList("请按要求填写“社保期间”。", "请按要求填写“实际参保单位”。"), chooser.click("btnok").messages());
        long other = save(obj("sitbs_welfarepayer", "number", "P2", "name", "乙公司", "org", 11L));
        chooser.set("sinsurperiod", period).set("welfarepayer", Collections.singletonList(other)).click("btnok");
        assertEquals("所选社保期间和参保单位没有对应的社保明细，请重新选择参数。", chooser.lastMessage());
        assertTrue(chooser.set("welfarepayer", Arrays.asList(payer, other)).click("btnok").closed());
        assertEquals(2, list.downloads().size());
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess());
    }

    private static DynamicObject log(String pushType) {
        return new HRBaseServiceHelper("hcsi_insurpushlog").query("", new QFilter("pushtype", "=", pushType).toArray())[0];
    }

    @Test
    void pushSendsAuditedDetailsToPayrollAndRecallTakesThemBack() {
        long task = calculatedTask();
        // Push needs audited details, so it is refused before audit.
        Screen list = Screen.openList("hcsi_sinsurtask", null).selectRows(0).clickItem("push");
        assertEquals("所选任务内，不存在可推送至算薪的社保明细数据。", list.lastMessage());
        list.clickItem("audit");
        Screen dialog = list.clickItem("push").child("hcsi_pushstart");
        // Opening the push dialog locks the task and closing it frees the lock.
        assertTrue(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess());
        dialog.close();
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess());

        long group = save(obj("hsas_payrollgrp", "number", "G1", "name", "核算组"));
        list.clickItem("push").child("hcsi_pushstart").set("withholddate", Date.valueOf("2024-02-01")).set("withholdtype", "1")
            .set("payrollgroup", group).click("btnok");
        // The push runs in the background, so the test waits for the lock to clear before reading
        // results.
        assertEquals("推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。", list.lastMessage());
        assertFalse(awaitLocked(task));
        DynamicObject log = log("1");
        assertEquals("pushed", persons(task)[0].getString("pushstatus"));
        assertEquals(log.getString("number"), persons(task)[0].getString("batchid"));
        DynamicObject received = new HRBaseServiceHelper("hsas_insurancedata").query("", null, "id")[0];
        // The withhold date 2024-02-01 arrives as month 2024-02; the first received record by id
        // carries F001's 400.00.
        assertEquals("2024-02", received.getString("withholddate"));
        assertEquals(group, received.getLong("payrollgroup"));
        assertEquals(new BigDecimal("400.00"), received.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue"));
        assertEquals("所选任务内，不存在可推送至算薪的社保明细数据。", list.clickItem("push").lastMessage());

        // Marking F001's received record used makes its recall fail, while F002 is recalled and
        // returns to notpush.
        received.set("used", true);
        save(received);
        list.clickItem("unpush");
        assertEquals("撤回已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。", list.lastMessage());
        assertFalse(awaitLocked(task));
        log = log("2");
        assertEquals("该社保明细已被算薪使用，不能撤回。", log.getDynamicObjectCollection("recallfailentry").get(0).getString("reason"));
        assertEquals("F002", log.getDynamicObjectCollection("recallsuccessentry").get(0).getString("filenumber"));
        assertEquals(Arrays.asList("pushed", "notpush"), Arrays.asList(persons(task)[0].getString("pushstatus"), persons(task)[1].getString("pushstatus")));
    }

    @Test
    void pushNeedsItsRights() {
        long task = calculatedTask();
        Screen list = Screen.openList("hcsi_sinsurtask", null).selectRows(0).clickItem("audit");
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        grant(1L, "hcsi_sinsurtask", "47150e89000000ac", 0L);
        // Without the push item the refusal comes before any dialog and no lock is left.
        assertEquals("无“社保计算”的“推送至算薪”权限，请联系管理员。", list.clickItem("push").lastMessage());
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess());
        grant(1L, "hcsi_pushstart", "47150e89000000ac", 0L);
        grant(1L, "hcsi_calperson", "47150e89000000ac", 0L);
        Screen dialog = list.clickItem("push").child("hcsi_pushstart");
        assertEquals("[" + task + "]", param(dialog, "dataIds"));
        assertEquals("无“社保计算”的“推送算薪”权限，请联系管理员。", dialog.click("btnok").lastMessage());
        grant(1L, "hcsi_sinsurtask", "2/C59RK5DHE3", 0L);
        // Granting the push item and revoking the one the dialog opened under makes OK report
        // changed rights and keep the dialog open.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(new QFilter("permitem", "=", "47150e89000000ac").toArray());
        assertEquals("您在“社保计算”的权限已发生变更，请重新打开页面。", dialog.click("btnok").lastMessage());
        assertFalse(dialog.closed());
    }

    @Test
    void reportListsTheGeneratedRecordsAndPushLogOpens() {
        calculatedTask();
        Screen list = Screen.openList("hcsi_sinsurtask", null).clickItem("viewcalreport");
        Screen report = list.child("hcsi_sinsurgendetail");
        assertEquals(2, report.rows().size());
        // A file-number search keeps one row; adding a standard name no record uses leaves none.
        report.search(new QFilter("sinsurfilev.number", "=", "F002"));
        assertEquals(Collections.singletonList("F002"), Collections.singletonList(report.rows().get(0).get("sinsurfilev.number")));
        assertEquals(1, report.rows().size());
        report.search(new QFilter("sinsurfilev.number", "=", "F002"), new QFilter("sinsurstd.name", "=", "标准B"));
        assertTrue(report.rows().isEmpty());
        // Clicking a row while two are selected keeps both selected and opens no form.
        report = list.clickItem("viewcalreport").child("hcsi_sinsurgendetail").selectRows(0, 1).clickRow(1);
        assertEquals(Arrays.asList("F001", "F002"), Arrays.asList(((IListView) report.view()).getSelectedRows().get(0).getBillNo(),
            ((IListView) report.view()).getSelectedRows().get(1).getBillNo()));
        assertTrue(report.view().getShownForms().isEmpty());
        assertTrue(list.clickItem("viewpushlog").child("hcsi_insurpushlog").rows().isEmpty());
    }

    /** Whether the task is still locked after waiting up to 5 s for its lock to be released. */
    private static boolean awaitLocked(long task) {
        // Polls every 10 ms, at most 500 times (about 5 s), while the lock is held; an interrupt
        // is re-flagged and polling continues.
        for (int i = 0; i < 500 && MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess(); i++) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reads the lock once more so a release during the last sleep counts.
        return MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess();
    }
}
