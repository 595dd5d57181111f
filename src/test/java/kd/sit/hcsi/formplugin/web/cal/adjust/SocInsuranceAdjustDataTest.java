/*
 * Drives the adjust-data dialog, the adjusted-data page and the adjustment records of a calculated
 * social insurance task through screens, and checks stored results, records, lock state and
 * permission messages. setUp builds a pension and a medical type, five items, one standard and two
 * insured files, calculates them through the check thread, and adds an extra item value to F002's
 * result. The helpers read back result lines (result), record lines (record) and whether the
 * task's mutex is held (locked). adjusted() returns a list where F001 already has a saved
 * adjustment, and several tests start from it.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust;

import static kd.sit.hcsi.TestData.obj;
import static kd.sit.hcsi.TestData.row;
import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class SocInsuranceAdjustDataTest {

    /**
     * Id of the task the check thread prepared; lock checks and cache keys are built from it.
     */
    private long task;

    /** Items: I1 (personal, truncated to 角) and I2 of the pension the files insure, I3 of no standard, I4 of the medical they do not. */
    private String i1;

    private String i2;

    private String i3;

    private String i4;

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store with user 1 logged in, so ids and the first task
        // are fresh.
        DataStore.clear();
        RequestContext.login(1L);
        long period = save(obj("sitbs_sinsurperiod", "number", "202401", "startdate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31")));
        long payer = save(obj("sitbs_welfarepayer", "number", "P1", "name", "甲公司", "org", 11L));
        long pension = save(obj("sitbs_welfaretype", "number", "T1", "name", "养老保险", "country", 1000001L, "enable", "1"));
        long medical = save(obj("sitbs_welfaretype", "number", "T2", "name", "医疗保险", "country", 1000001L, "enable", "1"));
        // I1 and I2 become the pension's personal and company items, I4 and I5 the medical's, and
        // I3 belongs to no standard row.
        long[] items = new long[5];
        for (int i = 0; i < items.length; i++) {
            items[i] = save(obj("sitbs_insuranceitem", "number", "I" + (i + 1), "name", "项目" + (i + 1), "org", 11L));
        }
        DynamicObject std = obj("sitbs_sinsurstd", "number", "S1", "name", "标准A");
        // Rates of 8 and 16 on the bases give F001 (5000) 400.00 personal and 800.00 company, and
        // F002 (3333.33) 266.67 personal, which are the values later assertions expect.
        row(std, "stdentryentity", "insurtype", pension, "personalrate", new BigDecimal("8"), "companyrate", new BigDecimal("16"),
            "personalitem", items[0], "companyitem", items[1], "personaltruncation", "2");
        // The medical row has no rates and the files do not insure it, so I4 has no calculated
        // value and shows empty in the dialog.
        row(std, "stdentryentity", "insurtype", medical, "personalitem", items[3], "companyitem", items[4]);
        long stdId = save(std);
        for (String[] f : new String[][] {{"F001", "张三", "5000"}, {"F002", "李四", "3333.33"}}) {
            long file = save(obj("hcsi_sinsurfile", "number", f[0], "name", f[1], "status", "C", "iscurrentversion", true, "welfarepayer", payer,
                "bsed", Date.valueOf("2023-01-01"), "employee", save(obj("hrpi_employee", "empnumber", "E" + f[0]))));
            DynamicObject base = obj("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", stdId, "bsed", Date.valueOf("2023-01-01"));
            row(base, "entryentity", "welfaretypeid", pension, "insured", true, "personalcontribution", new BigDecimal(f[2]),
                "companycontribution", new BigDecimal(f[2]));
            save(base);
        }
        // The superuser grant lets every screen open; the rights tests delete it and store
        // narrower grants instead.
        save(obj("perm_grant", "user", 1L, "permitem", "superuser", "org", 0L));
        String uuid = UUID.randomUUID().toString();
        // Seeds the cache entry named after the thread's uuid before the thread is built and run.
        HRAppCache.get("socialCalParam_" + uuid).put("totalCount", 1);
        SocialInsuranceCalCheckThread thread = new SocialInsuranceCalCheckThread(uuid, period, Collections.singleton(payer),
            Collections.singleton(pension), RequestContext.get());
        // prepareTasks followed by calculate fills hcsi_calperson with one result per file; the
        // first task id is kept.
        List<Long> taskIds = thread.prepareTasks();
        thread.calculate(taskIds);
        task = taskIds.get(0);
        // F002's stored result gets an I3 line of 50 written directly. The export later shows it,
        // while the dialog keeps I3 empty and disabled.
        DynamicObject li = person("F002");
        row(li, "entryentity", "insuranceitem", items[2], "itemvalue", new BigDecimal("50"));
        save(li);
        // Item ids are kept as text because the dialog uses them as column keys, and result() and
        // record() compare against them.
        i1 = String.valueOf(items[0]);
        i2 = String.valueOf(items[1]);
        i3 = String.valueOf(items[2]);
        i4 = String.valueOf(items[3]);
    }

    private DynamicObject person(String file) {
        return new HRBaseServiceHelper("hcsi_calperson").queryOne("", new QFilter("filenumberdb", "=", file).toArray());
    }

    /** The item's value in the person's result, "-" when the result has no such item. */
    private String result(String file, String item) {
        // Lines are matched on the item id as text; a line whose value was cleared gives the text
        // null, and a missing line gives "-".
        for (DynamicObject line : person(file).getDynamicObjectCollection("entryentity")) {
            if (String.valueOf(line.getLong("insuranceitem_id")).equals(item)) {
                return String.valueOf(line.getBigDecimal("itemvalue"));
            }
        }
        return "-";
    }

    /** The adjustments of the file's record: item=srcvalue>adjvalue(issrc), or null without a record. */
    private List<String> record(String file) {
        // The record is found through the file number on its sinsurfile reference. No record gives
        // null, and a record with no lines gives an empty list.
        DynamicObject record = new HRBaseServiceHelper("hcsi_sinsuradjrec").queryOne("", new QFilter("sinsurfile.number", "=", file).toArray());
        if (record == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (DynamicObject line : record.getDynamicObjectCollection("entryentity")) {
            // F001's I1 after adjusted() reads as id=400.00>123.5(true): the source value, the
            // adjusted value, and true for an item the result already had (the added I4 gives
            // false).
            out.add(line.getLong("insuranceitem_id") + "=" + line.getBigDecimal("srcvalue") + ">" + line.getBigDecimal("adjvalue") + "(" + line.getBoolean("issrc") + ")");
        }
        return out;
    }

    private static Screen details() {
        // Follows the first task's number link on the task list to reach that task's details list.
        return Screen.openList("hcsi_sinsurtask", null).clickHyperLink(0, "number").child("hcsi_calperson");
    }

    private static Screen tmp(Screen data) {
        return data.child("hcsi_sinsurresultadjtmp");
    }

    private static List<Object> column(Screen page, String key) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : page.view().getModel().getEntryEntity("entryentity")) {
            Object v = row.get(key);
            // Reference fields are reduced to their number so rows compare against file numbers
            // such as F001.
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v);
        }
        return out;
    }

    private boolean locked() {
        // With an empty operation argument this reports success while another operation holds the
        // task's mutex, as the open dialog or a pending question does in the tests.
        return MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess();
    }

    /** A user with view on the task list, and view and modify on the details, and nothing else. */
    private void grantTheDetailsRights() {
        // A null filter clears every grant, including setUp's superuser grant, before the three
        // narrower grants are stored.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        String[][] grants = {{"hcsi_sinsurtask", "47150e89000000ac"}, {"hcsi_calperson", "47150e89000000ac"}, {"hcsi_calperson", "4715a0df000000ac"}};
        for (String[] grant : grants) {
            save(obj("perm_grant", "user", 1L, "entity", grant[0], "permitem", grant[1], "org", 0L));
        }
    }

    private static String lastLog() {
        return new HRBaseServiceHelper("bos_log").query("", null, "id desc")[0].getString("message");
    }

    /** F001 adjusted in the dialog of the details list: I1 to 123.5, I4 added as 30, memo "备注". */
    private Screen adjusted() {
        // Row 0 of the details list is F001.
        Screen list = details();
        Screen data = list.selectRows(0).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        // I1 keeps one decimal, so 123.456 is stored as 123.5, while 30 for I4 appears as 30.00 in
        // the record.
        tmp(data).set(i1, 0, new BigDecimal("123.456")).set(i4, 0, new BigDecimal("30")).set("memo", 0, "备注");
        // Closing after the save releases the task lock the dialog took.
        data.clickItem("save").clickItem("close");
        return list;
    }

    @Test
    void theDialogShowsTheSelectedDetailsItemsRoundsEditsAndSavesThemIntoTheResultsTheListShows() {
        Screen list = details();
        Screen data = list.selectRows(0).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        Screen tmp = tmp(data);
        List<Object> captions = new ArrayList<>();
        ((List<?>) tmp.state("entryentity", "columns")).forEach(c -> captions.add(((Map<?, ?>) c).get("caption")));
        assertEquals(Arrays.asList("社保档案", "姓名", "工号", "参保标准", "备注", "项目1", "项目2", "项目3", "项目4", "项目5"), captions);
        assertEquals(Arrays.asList("F001", "张三", new BigDecimal("400.00"), null), Arrays.asList(column(tmp, "hcsi_sinsurfile").get(0),
            tmp.value("name", 0), tmp.value(i1, 0), tmp.value(i4, 0)));
        // I3 is not in F001's standard, so its cell is disabled and a write to it is rejected with
        // an exception.
        assertFalse(tmp.enabled(i3, 0));
        assertThrows(IllegalStateException.class, () -> tmp.set(i3, 0, BigDecimal.ONE));
        // Values are rounded as they are set: 123.456 becomes 123.5 on I1, and 10.005 becomes
        // 10.01 on I2, rounding up at two decimals.
        tmp.set(i1, 0, new BigDecimal("123.456")).set(i2, 0, new BigDecimal("10.005")).set("memo", 0, "备注");
        assertEquals(Arrays.asList(new BigDecimal("123.5"), new BigDecimal("10.01")), Arrays.asList(tmp.value(i1, 0), tmp.value(i2, 0)));
        data.clickItem("save");
        assertEquals("保存成功。", list.lastMessage());
        // Only the two edited items are recorded, each with its calculated value as the source.
        assertEquals(Arrays.asList(i1 + "=400.00>123.5(true)", i2 + "=800.00>10.01(true)"), record("F001"));
        assertEquals(Arrays.asList("123.5", "10.01"), Arrays.asList(result("F001", i1), result("F001", i2)));
        assertTrue(data.clickItem("close").closed());
        assertFalse(locked());
        // The list shows the saved value at two decimals, 123.50.
        assertEquals(new BigDecimal("123.50"), list.rows().get(0).get("i" + i1));
    }

    @Test
    void clearingAnAddedItemOrClearingRowsGoesBackToTheCalculatedResult() {
        Screen view = adjusted().clickItem("viewadjustdata").child("hcsi_viewadjustdata");
        // I4 had no calculated value, so its line has no source value and is marked as not taken
        // from the result.
        assertEquals(Arrays.asList(i1 + "=400.00>123.5(true)", i4 + "=null>30.00(false)"), record("F001"));
        Screen data = view.selectEntryRows("entryentity", 0).clickItem("modify").child("hcsi_sinsurresultadj");
        assertEquals("备注", tmp(data).value("memo", 0));
        // Clearing and then resetting I4 keeps the new 5, which survives an empty search as 5.00.
        tmp(data).set(i4, 0, null).set(i4, 0, new BigDecimal("5"));
        assertEquals(new BigDecimal("5.00"), tmp(data.enter("searchap", "")).value(i4, 0));
        // Clearing I4 before the save drops both its record line and its result line, and I1 is
        // left alone.
        tmp(data).set(i4, 0, null);
        data.clickItem("save");
        assertEquals(Collections.singletonList(i1 + "=400.00>123.5(true)"), record("F001"));
        assertEquals("-", result("F001", i4));

        // With no rows selected, clear is refused with a message and changes nothing.
        tmp(data).selectEntryRows("entryentity");
        assertEquals("请先选择要调整的数据。", data.clickItem("clear").lastMessage());
        // With row 0 selected and the question confirmed, clear restores the calculated 400.00 and
        // empties the unsaved 7 on I4.
        tmp(data).set(i4, 0, new BigDecimal("7")).selectEntryRows("entryentity", 0);
        data.clickItem("clear");
        assertEquals("清除后所选人员的调整数据将被清空，是否继续？", data.question());
        data.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(new BigDecimal("400.00"), null), Arrays.asList(tmp(data).value(i1, 0), tmp(data).value(i4, 0)));
        data.clickItem("save");
        // The record remains but has no lines, and the result goes back to its calculated values.
        assertEquals(Collections.emptyList(), record("F001"));
        assertEquals(Arrays.asList("400.00", "-"), Arrays.asList(result("F001", i1), result("F001", i4)));
    }

    @Test
    void personsAreAddedThroughTheDetailsLookupSearchedDeletedAndTheirFilesOpenFromTheGrid() {
        Screen data = details().selectRows(0).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        Screen lookup = tmp(data.clickItem("add")).child("hcsi_calperson");
        assertEquals("添加人员", lookup.view().getFormShowParameter().getCaption());
        // F001 is already in the dialog, so the lookup offers only F002's detail.
        assertEquals(Collections.singletonList(person("F002").getPkValue()), lookup.pks());
        lookup.selectRows(0).click("btnok");
        assertEquals(Arrays.asList("F001", "F002"), column(tmp(data), "hcsi_sinsurfile"));
        // F002 joins as row 1 with its calculated 266.67; its I3 cell stays empty even though its
        // stored result holds 50.
        assertEquals(Arrays.asList(new BigDecimal("266.67"), null), Arrays.asList(tmp(data).value(i1, 1), tmp(data).value(i3, 1)));
        assertEquals(Collections.singletonList("F002"), column(tmp(data.enter("searchap", "李")), "hcsi_sinsurfile"));
        assertEquals(Arrays.asList("F001", "F002"), column(tmp(data.enter("searchap", "")), "hcsi_sinsurfile"));
        tmp(data).selectEntryRows("entryentity", 1);
        // Deleting row 1 removes F002 from the dialog only, so the next lookup offers it again.
        assertEquals(Collections.singletonList("F001"), column(tmp(data.clickItem("deleteentry")), "hcsi_sinsurfile"));
        assertEquals(1, tmp(data.clickItem("add")).child("hcsi_calperson").pks().size());

        // The file cell opens the file form read-only, with the file id taken from the person's
        // sinsurfile.
        Screen file = tmp(data).viewDetail("hcsi_sinsurfile", 0).child("hcsi_filebase");
        assertEquals(Arrays.asList(person("F001").getLong("sinsurfile_id"), "true"), Arrays.asList(
            file.view().getFormShowParameter().getCustomParam("sinsur_file_id"), file.view().getFormShowParameter().getCustomParam("isOnlyView")));
    }

    @Test
    void theRecordsOfTheTaskListPermittedFilesAndOpenTheFocusedOnesDetail() {
        Screen records = adjusted().clickItem("viewadjust").child("hcsi_sinsuradjrec");
        assertEquals(Collections.singletonList("F001"), Collections.singletonList(records.rows().get(0).get("sinsurfile.number")));
        // When no row is focused, viewdetail opens nothing.
        assertNull(records.clickItem("viewdetail").child());
        Screen detail = records.clickRow(0).clickItem("viewdetail").child("hcsi_sinsuradjdetailf7");
        assertEquals(Arrays.asList("备注", new BigDecimal("123.5"), new BigDecimal("30.00")), Arrays.asList(detail.value("memo"),
            detail.value("adjvalue", 0), detail.value("adjvalue", 1)));
        // A grant that limits the details view to F002's file hides F001's record once the list
        // refreshes.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        save(obj("perm_grant", "user", 1L, "entity", "hcsi_calperson", "permitem", "47150e89000000ac", "org", 0L, "ruleprop", "sinsurfile",
            "rulevalues", String.valueOf(person("F002").getLong("sinsurfile_id"))));
        assertTrue(records.operate("refresh").rows().isEmpty());
    }

    /**
     * Reads the first sheet of a download as one comma-joined line per row. The url is cut after
     * its first five characters and at the query string to get the file path.
     */
    private static List<String> sheet(String url) throws Exception {
        List<String> lines = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new File(url.substring(5, url.indexOf('?'))))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.toString()));
                lines.add(String.join(",", cells));
            }
        }
        return lines;
    }

    @Test
    void theAdjustedDataPageShowsPagesSearchesExportsAndRefreshes() throws Exception {
        Screen list = adjusted();
        Screen data = list.selectRows(1).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        tmp(data).set(i2, 0, new BigDecimal("600"));
        data.clickItem("save").clickItem("close");
        // A setting of one row per page puts F001 on page 1 and F002 on page 2.
        save(obj("bos_usersetting", "user", 1L, "key", "entrygridrowconfig_hcsi_viewadjustdata_entryentity", "value", "{\"PageRows\":1}"));
        Screen view = list.clickItem("viewadjustdata").child("hcsi_viewadjustdata");
        List<Object> captions = new ArrayList<>();
        ((List<?>) view.state("entryentity", "columns")).forEach(c -> captions.add(((Map<?, ?>) c).get("caption")));
        assertEquals(Arrays.asList("idstr", "personid", "档案编号", "姓名", "工号", "参保标准", "状态", "备注", "项目1", "项目2", "项目3", "项目4", "项目5"), captions);
        assertEquals(Arrays.asList("F001", "已计算", "备注", new BigDecimal("123.5"), new BigDecimal("30.00")), Arrays.asList(view.value("filenumber", 0),
            view.value("status", 0), view.value("memo", 0), view.value("key_" + i1, 0), view.value("key_" + i4, 0)));
        assertEquals(Arrays.asList("F002", new BigDecimal("600.00")), Arrays.asList(view.page("entryentity", 2).value("filenumber", 0),
            view.value("key_" + i2, 0)));
        // Exporting the selected rows of page 2 writes a header without idstr and personid, then
        // F002's line, where I2 is 600 and I3 is the 50 set in setUp.
        List<String> selected = sheet(view.selectEntryRows("entryentity", 0, 1).clickItem("export").downloads().get(0));
        assertEquals(Arrays.asList("档案编号,姓名,工号,参保标准,状态,备注,项目1,项目2,项目3,项目4,项目5", "F002,李四,EF002,标准A,已计算,,266.67,600.0,50.0,,"), selected);
        assertEquals("导出成功。", lastLog());

        // The search leaves only F002. An export with nothing selected then asks, counting that
        // one file, and does not hold the lock while it asks.
        assertEquals(Collections.singletonList("F002"), column(view.enter("searchap", "李"), "filenumber"));
        view.selectEntryRows("entryentity").clickItem("export");
        assertEquals("当前操作将导出1张调整数据，确定是否导出？", view.question());
        assertFalse(locked());
        // The confirmed export holds one header line and one data line.
        assertEquals(2, sheet(view.answer(MessageBoxResult.Yes).downloads().get(1)).size());

        // Refresh opens a new page and closes the old one; with one row per page, the first page
        // shows F001.
        Screen refreshed = view.clickItem("refresh").child("hcsi_viewadjustdata");
        assertTrue(view.closed());
        assertEquals(Collections.singletonList("F001"), column(refreshed, "filenumber"));
        Screen again = list.clickItem("viewadjustdata").child("hcsi_viewadjustdata");
        assertFalse(again.closed());
        assertEquals(Collections.singletonList("F001"), column(again, "filenumber"));
        refreshed.close();
        // Closing the page removes the item map cached for the task and that page id.
        assertNull(HRAppCache.get("hcsi_adj_" + task + "_" + view.view().getPageId()).get("itemMap", Map.class));
    }

    @Test
    void modifyOpensTheDialogForTheSelectedFileAndDeleteTakesItsAdjustmentsBack() {
        // Only the details rights are granted, and every step below still succeeds with them.
        grantTheDetailsRights();
        // Modify opens the dialog for the selected file with its saved 123.50 and holds the lock
        // while the dialog is open.
        Screen view = adjusted().clickItem("viewadjustdata").child("hcsi_viewadjustdata").clickItem("refresh").child("hcsi_viewadjustdata");
        Screen data = view.selectEntryRows("entryentity", 0).clickItem("modify").child("hcsi_sinsurresultadj");
        assertEquals(Arrays.asList("F001", new BigDecimal("123.50")), Arrays.asList(column(tmp(data), "hcsi_sinsurfile").get(0), tmp(data).value(i1, 0)));
        assertTrue(locked());
        // 99 is stored as 99.0 at I1's one decimal, and closing releases the lock.
        tmp(data).set(i1, 0, new BigDecimal("99"));
        data.clickItem("save").clickItem("close");
        assertFalse(locked());
        view = view.child("hcsi_viewadjustdata");
        assertEquals(new BigDecimal("99.0"), view.value("key_" + i1, 0));

        // Delete asks first and holds the lock until it is answered.
        view.selectEntryRows("entryentity", 0).clickItem("delete");
        assertEquals("删除调整数据后，对应的险种项目结果将置为空，确定要删除调整数据吗？", view.question());
        assertTrue(locked());
        // Yes removes the record. The adjusted I1 result becomes null, the added I4 line is
        // dropped, and the unadjusted I2 keeps 800.00.
        assertEquals("删除成功。", view.answer(MessageBoxResult.Yes).lastMessage());
        assertFalse(locked());
        assertNull(record("F001"));
        assertEquals(Arrays.asList("null", "-", "800.00"), Arrays.asList(result("F001", i1), result("F001", i4), result("F001", i2)));
        assertTrue(view.child("hcsi_viewadjustdata").view().getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void theAdjustedDataPageRefusesWithoutRightsSelectionFitOrStoredDataAndWhileTheTaskIsAdjusted() {
        Screen view = adjusted().clickItem("viewadjustdata").child("hcsi_viewadjustdata");
        // Delete with no rows selected is refused before any lock is taken.
        assertEquals("请选择要执行的数据。", view.clickItem("delete").lastMessage());
        assertFalse(locked());
        // While another holder has the task lock, modify is refused. By then the page holds two
        // messages, this one and the earlier delete refusal, and the lock stays with its holder.
        MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(task), "donothing_adjustdetail");
        view.selectEntryRows("entryentity").clickItem("modify");
        assertEquals("当前社保计算正在调整数据中，无法进行调整数据操作。", view.lastMessage());
        assertEquals(2, view.messages().size());
        assertTrue(locked());
        MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(task), "donothing_adjustdetail");

        // Once F001 is audited (calstatus 2), it can be neither modified nor deleted, and the
        // delete refusal is also logged.
        DynamicObject audited = person("F001");
        audited.set("calstatus", "2");
        save(audited);
        assertEquals("只能修改状态为已计算的社保档案，请重新选择数据。", view.selectEntryRows("entryentity", 0).clickItem("modify").lastMessage());
        assertEquals("不存在可删除的数据，请重新选择数据。", view.clickItem("delete").lastMessage());
        assertEquals("不存在可删除的数据，请重新选择数据。", lastLog());
        // With the records gone, delete reports stale data and export has nothing to write, and
        // neither leaves the lock held.
        new HRBaseServiceHelper("hcsi_sinsuradjrec").deleteByFilter(null);
        assertEquals("数据已不存在，请刷新页面。", view.clickItem("delete").lastMessage());
        assertEquals("暂无数据可以导出。", view.selectEntryRows("entryentity").clickItem("export").lastMessage());
        assertFalse(locked());

        // A user with only the task list's view grant is refused the export, and the refusal is
        // logged.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        save(obj("perm_grant", "user", 1L, "entity", "hcsi_sinsurtask", "permitem", "47150e89000000ac", "org", 0L));
        assertEquals("无“社保明细”的“调整数据”权限，请联系管理员。", view.clickItem("export").lastMessage());
        assertEquals("无“社保明细”的“调整数据”权限，请联系管理员。", lastLog());
    }

    @Test
    void savingNeedsTheViewAndModifyRightsOfTheDetailsAndTheDialogClosesWhenTheyChanged() {
        grantTheDetailsRights();
        Screen data = details().selectRows(0).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        tmp(data).set(i1, 0, BigDecimal.ONE);
        data.clickItem("save");
        // A save under the details rights writes 1 into the result as 1.0.
        assertEquals("1.0", result("F001", i1));
        tmp(data).set(i1, 0, BigDecimal.TEN);
        // With every grant removed, save is refused outright and the result keeps 1.0.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        assertEquals("无“社保明细”的“调整数据”权限，请联系管理员。", data.clickItem("save").lastMessage());
        // When one details grant is restored, the dialog reports changed rights, and OK closes it
        // without saving the 10; the lock ends up released.
        save(obj("perm_grant", "user", 1L, "entity", "hcsi_calperson", "permitem", "4715a0df000000ac", "org", 0L));
        assertEquals("您的权限已发生变更，请重新打开页面。", data.clickItem("save").question());
        assertTrue(data.answer(MessageBoxResult.OK).closed());
        assertEquals("1.0", result("F001", i1));
        assertFalse(locked());
    }
}
