/*
 * Exercises the declaration-record list through the Screen harness. Before each test the store is
 * emptied and a period, two welfare payers and a standard are seeded. Each test then opens the
 * hcsi_dclrecord list and clicks toolbar items, hyperlinks and dialog buttons. It checks the shown
 * messages, the stored rows, the bos_log entries and the mutex locks. The helpers build data: save
 * fills any entity from key/value pairs, file adds a file with an optional base, record stores a
 * record directly, and generate runs the generate dialog. The static ids are rewritten by clear,
 * so tests read them only after it has run.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class DclRecordListTest {

    /**
     * Ids saved by clear and read by the helpers and tests. Being static, they are overwritten
     * before every test, so a test must not keep them from an earlier run.
     */
    public static Object period;

    /**
     * Payer C1 under org 11. It is the only company that user 8 is granted in the permission test.
     */
    public static Object company1;

    /**
     * Payer C2 under org 12. Outside the permission grants, it must stay hidden from user 8.
     */
    public static Object company2;

    /**
     * Standard named 标准一. File bases point at it, and the search test filters records by this
     * name.
     */
    public static Object std;

    @BeforeEach
    public void clear() {
        // Empties the store so that rows and bos_log entries from an earlier test do not leak into
        // the next one.
        DataStore.clear();
        RequestContext.login(7L);
        // User 7 gets the superuser permission item. The permission test later logs in as user 8,
        // who starts with no grants at all.
        save("perm_grant", "user", 7L, "permitem", "superuser");
        period = save("sitbs_sinsurperiod", "number", "202401", "name", "2024年1月", "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        company1 = save("sitbs_welfarepayer", "number", "C1", "name", "一公司", "org", 11L);
        company2 = save("sitbs_welfarepayer", "number", "C2", "name", "二公司", "org", 12L);
        std = save("sitbs_sinsurstd", "number", "S1", "name", "标准一");
    }

    /**
     * Creates an empty object of the entity and sets the arguments pairwise, property name first
     * and then value. It returns what saveOne returns, which the tests use as the id. An odd
     * number of arguments fails with ArrayIndexOutOfBoundsException on the last key.
     */
    public static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(obj);
    }

    /**
     * Expects yyyy-MM-dd. A malformed text throws IllegalArgumentException, and the java.sql.Date
     * result is still a java.util.Date for the set calls.
     */
    public static java.util.Date date(String text) {
        return java.sql.Date.valueOf(text);
    }

    /** An audited file of the company, with a base of the standard when withBase. */
    public static Object file(String number, Object company, boolean withBase) {
        // The employee is saved inline with empnumber "E" plus the file number, so file F1 gets
        // EF1, which the export test reads back in the 工号 column.
        Object file = save("hcsi_sinsurfile", "number", number, "name", "人员" + number, "status", "C", "iscurrentversion", true,
                "sinsurstatus", "normal", "bsed", date("2023-01-01"), "welfarepayer", company, "employee", save("hrpi_employee", "empnumber", "E" + number));
        if (withBase) {
            // The base takes effect on 2023-06-01, before the 2024-01 period. A file without a
            // base is expected to get an exception row saying it has no base in the period.
            save("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", std, "bsed", date("2023-06-01"));
        }
        return file;
    }

    /** Generates through the dialog for the companies; the list is returned. */
    public static Screen generate(Screen list, Object... companies) {
        // Clicks tblgenerate, fills the shared period and the given companies, then confirms. When
        // records already exist for them, the caller takes the hcsi_dcrecordconfirm child from the
        // returned list.
        list.clickItem("tblgenerate").child("hcsi_generatedclrecord").set("period", period).set("insuredcompany", Arrays.asList(companies)).click("btnok");
        return list;
    }

    public static Object record(String name, String status) {
        // Stores a record directly, without generation, under company1 and the shared period,
        // using the name as its number. With fileexp "0" the list shows an empty flag cell, as the
        // exception test expects for R9.
        return save("hcsi_dclrecord", "number", name, "name", name, "period", period, "insuredcompany", company1, "dclstatus", status, "fileexp", "0");
    }

    public static List<DynamicObject> rows(String entity, QFilter... filters) {
        // Returns the stored rows of the entity that match all the given filters. With no filters
        // it returns every row.
        return DataStore.query(entity, Arrays.asList(filters), "id");
    }

    public static List<String> logs() {
        List<String> out = new ArrayList<>();
        // Gathers the message of each bos_log row. Tests compare the count and the last entries to
        // see whether an operation logged success or failure.
        rows("bos_log").forEach(log -> out.add(log.getString("message")));
        return out;
    }

    public static Sheet sheet(String url) throws Exception {
        // The regex strips a leading "file:" and everything from the first "?", so the download
        // url becomes a path that can be opened. Only the first sheet is returned.
        try (FileInputStream in = new FileInputStream(url.replaceAll("^file:|\\?.*$", ""))) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    @Test
    void generatesRecordsAndAsksWhatToDoWithExistingOnes() {
        // F1 has a base and F2 has none, so generation is expected to add one person for company1
        // and one exception row for F2.
        file("F1", company1, true);
        file("F2", company1, false);
        Screen list = Screen.openList("hcsi_dclrecord", null);
        Screen dialog = list.clickItem("tblgenerate").child();
        // Confirming with nothing filled keeps the dialog open and prompts for period and company.
        dialog.click("btnok");
        assertEquals("请选择社保期间和参保单位。", dialog.lastMessage());
        // company2 has no files. The closing message reports one added, zero updated and one
        // skipped.
        dialog.set("period", period).set("insuredcompany", Arrays.asList(company1, company2)).click("btnok");
        assertTrue(dialog.closed());
        assertEquals("生成申报记录完成：新增1条，更新0条，跳过1条。", list.lastMessage());
        // The number is the period number joined to the payer number with a dash (202401 and C1
        // give 202401-C1). The name is the payer name followed by the period name.
        assertEquals("202401-C1", list.rows().get(0).get("number"));
        assertEquals("一公司2024年1月", list.rows().get(0).get("name"));
        // Flag "1" marks that the record has exception files, here F2 with no base.
        assertEquals("1", list.rows().get(0).get("fileexp"));
        assertEquals(1, rows("hcsi_dclperson").size());
        assertEquals("档案在社保期间内没有参保基数。", rows("hcsi_dclfileexp").get(0).getString("expdesc"));

        // F3 is new for company1. The confirm dialog appears because company1 already has a
        // record, and its default choice ignores the existing record, so dclperson stays at 1.
        file("F3", company1, true);
        generate(list, company1).child("hcsi_dcrecordconfirm").click("btnok");
        assertEquals("没有需要生成或更新的申报数据。", list.lastMessage());
        assertEquals(1, rows("hcsi_dclperson").size());
        Screen confirm = generate(list, company1).child("hcsi_dcrecordconfirm");
        assertEquals("ignore", confirm.value("radiogroupfield"));
        // Choosing update regenerates company1 and adds F3's person, giving two dclperson rows and
        // one updated record.
        confirm.set("radiogroupfield", "update").click("btnok");
        assertEquals("生成申报记录完成：新增0条，更新1条，跳过0条。", list.lastMessage());
        assertEquals(2, rows("hcsi_dclperson").size());
        // Three generate runs happened before this point, and each of them wrote a success entry.
        assertEquals(Arrays.asList("生成申报记录成功。", "生成申报记录成功。", "生成申报记录成功。"), logs());

        // Cancelling either the confirm dialog or the generate dialog must add no record and no
        // log, leaving one row and three logs.
        generate(list, company1).child("hcsi_dcrecordconfirm").click("btncancel");
        list.clickItem("tblgenerate").child().click("btncancel");
        assertEquals(1, list.rows().size());
        assertEquals(3, logs().size());
    }

    @Test
    void lockUnlockAndAbandonSkipRecordsLockedByOtherOperations() {
        Object r1 = record("R1", "A");
        Object r2 = record("R2", "A");
        Object r3 = record("R3", "A");
        // Before the list opens, R1 is held by the export-person operation and R3 by save. The
        // lock toolbar must decide per record whether that mutex blocks it.
        MutexServiceHelper.require("hcsi_dclrecord", r1.toString(), "donothing_export_person");
        MutexServiceHelper.require("hcsi_dclrecord", r3.toString(), "save");
        Screen list = Screen.openList("hcsi_dclrecord", null);
        // Locking R1 and R2 reports two in total, one locked and one failed. R1's message names
        // the export operation that holds it.
        Screen result = list.selectRows(0, 1).clickItem("tbllock").child("bos_operationresult");
        assertEquals("共2条数据，锁定成功1条，失败1条。", result.view().getFormShowParameter().getCaption());
        assertEquals(Collections.singletonList("申报记录R1正在执行“导出申报人员”操作，无法执行“锁定”操作。"), result.view().getFormShowParameter().getCustomParam("messages"));
        // Lock moves status A to B, here only for R2.
        assertEquals(Arrays.asList("A", "B", "A"), Arrays.asList(list.rows().get(0).get("dclstatus"), list.rows().get(1).get("dclstatus"), list.rows().get(2).get("dclstatus")));
        // The lock operation is expected to leave no mutex of its own on R2 once it finishes.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", r2.toString(), "").isSuccess());
        // A save mutex does not block lock: R3 moves to B, and its save mutex is still there
        // afterwards.
        list.selectRows(2).clickItem("tbllock");
        assertEquals("B", list.rows().get(2).get("dclstatus"));
        assertEquals("save", MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", r3.toString(), "").getData().getOpKey());

        // With R2 now held by abandonment, unlocking R1 and R2 fails for both: R1 is still held by
        // export.
        MutexServiceHelper.require("hcsi_dclrecord", r2.toString(), "donothing_abandonment");
        list.selectRows(0, 1).clickItem("tblunlock");
        assertEquals("共2条数据，解锁成功0条，失败2条。", list.child("bos_operationresult").view().getFormShowParameter().getCaption());
        MutexServiceHelper.release("hcsi_dclrecord", r2.toString(), "donothing_abandonment");
        // Once R2 is released it unlocks back to A. Abandon then asks for confirmation before
        // changing anything.
        list.selectRows(1).clickItem("tblunlock").selectRows(1).clickItem("tblabandon");
        assertEquals("废弃后申报记录将不能再使用，是否继续？", list.question());
        // No mutex is held on R2 while the question is waiting for an answer.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", r2.toString(), "").isSuccess());
        // Cancel keeps status A, while Yes on a second click moves the record to C.
        list.answer(MessageBoxResult.Cancel);
        assertEquals("A", list.rows().get(1).get("dclstatus"));
        list.clickItem("tblabandon").answer(MessageBoxResult.Yes);
        assertEquals("C", list.rows().get(1).get("dclstatus"));

        // Lock with no rows selected changes nothing, so R1 stays in A.
        list.selectRows().clickItem("tbllock");
        assertEquals("A", list.rows().get(0).get("dclstatus"));
    }

    @Test
    void exportsThePersonsOfTheSelectedRecords() throws Exception {
        file("F1", company1, true);
        file("F2", company1, true);
        // Generation yields one record whose persons are F1 and F2. R9 is stored directly and has
        // no persons.
        generate(Screen.openList("hcsi_dclrecord", null), company1);
        Object empty = record("R9", "A");
        Screen list = Screen.openList("hcsi_dclrecord", null);
        // Both selected records go into one workbook. The sheet is named after the generated
        // record, and its last row index is 2: one header row plus the F1 and F2 rows. R9 adds
        // nothing.
        list.selectRows(0, 1).clickItem("tblexport");
        Sheet sheet = sheet(list.downloads().get(0));
        assertEquals("一公司2024年1月", sheet.getSheetName());
        assertEquals("档案编号|姓名|工号|参保标准|申报状态", String.join("|", cells(sheet, 0)));
        // Newly generated persons show declaration status 0.
        assertEquals("F1|人员F1|EF1|标准一|0", String.join("|", cells(sheet, 1)));
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("导出申报人员成功。", logs().get(logs().size() - 1));
        // After the export, no record is left holding a mutex.
        for (DynamicObject record : rows("hcsi_dclrecord")) {
            assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", record.getString("id"), "").isSuccess());
        }

        // Exporting only the empty record gives the no-data message and a failure log, and still
        // leaves its lock released.
        list.selectRows(1).clickItem("tblexport");
        assertEquals("没有可导出的数据。", list.lastMessage());
        assertEquals("导出申报人员失败。", logs().get(logs().size() - 1));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", empty.toString(), "").isSuccess());

        // Pointing kd.filestore at a regular file instead of a folder is meant to make storing the
        // export fail. The property is cleared in finally so that later code sees the default
        // store.
        File notAFolder = Files.createTempFile("store", ".txt").toFile();
        System.setProperty("kd.filestore", notAFolder.getPath());
        try {
            list.selectRows(0).clickItem("tblexport");
        } finally {
            System.clearProperty("kd.filestore");
        }
        // No second download appears. The shown message equals the second-to-last log entry, so
        // the error text is logged just before the failure entry.
        assertEquals(1, list.downloads().size());
        assertEquals(logs().get(logs().size() - 2), list.lastMessage());
        assertEquals("导出申报人员失败。", logs().get(logs().size() - 1));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", rows("hcsi_dclrecord").get(0).getString("id"), "").isSuccess());
    }

    /**
     * Reads the row's cells as text in column order. Row iteration skips cells that were never
     * created, and a non-text cell makes POI throw.
     */
    public static List<String> cells(Sheet sheet, int row) {
        List<String> out = new ArrayList<>();
        sheet.getRow(row).forEach(cell -> out.add(cell.getStringCellValue()));
        return out;
    }

    @Test
    void exceptionFlagOpensTheWarningAndClearsOrShowsTheExceptions() {
        // F2 has no base, so the generated company1 record is flagged with one exception, for F2.
        Object f2 = file("F2", company1, false);
        file("F1", company1, true);
        Screen list = generate(Screen.openList("hcsi_dclrecord", null), company1);
        // R8 is forced to flag "1" with no exception rows behind it, and R9 keeps "0". After
        // refresh the flag column reads 1, 1 and empty for the generated record, R8 and R9.
        Object stale = record("R8", "A");
        DynamicObject staleRecord = new HRBaseServiceHelper("hcsi_dclrecord").loadSingle(stale);
        staleRecord.set("fileexp", "1");
        DataStore.save(staleRecord);
        record("R9", "A");
        list.operate("refresh");
        assertEquals(Arrays.asList("1", "1", ""), Arrays.asList(list.rows().get(0).get("fileexp"), list.rows().get(1).get("fileexp"), list.rows().get(2).get("fileexp")));

        // Closing the warning changes nothing. View opens the exception list with only F2, and
        // clear deletes the exceptions and empties the flag.
        list.clickHyperLink(0, "fileexp").child("hcsi_dclrecordstdwarn").close();
        list.clickHyperLink(0, "fileexp").child("hcsi_dclrecordstdwarn").click("btnview");
        Screen exceptions = list.child("hcsi_dclfileexp");
        assertEquals("F2", exceptions.rows().get(0).get("billno"));
        assertEquals(1, exceptions.rows().size());
        list.clickHyperLink(0, "fileexp").child("hcsi_dclrecordstdwarn").click("btnclear");
        assertTrue(rows("hcsi_dclfileexp").isEmpty());
        assertEquals("", list.rows().get(0).get("fileexp"));

        // A flagged record with no exception rows has its flag cleared at once, with a message,
        // instead of opening the warning.
        list.clickHyperLink(1, "fileexp");
        assertEquals("", list.rows().get(1).get("fileexp"));
        assertEquals("异常标记已清除。", list.lastMessage());
        // The link on an unflagged row adds no message, so the count stays at three.
        list.clickHyperLink(2, "fileexp");
        assertEquals(3, list.messages().size());

        // An exception saved for R8 makes the next click open the warning. Deleting every
        // exception row before view makes view fall back to clearing the flag with the same
        // message.
        save("hcsi_dclfileexp", "dclrecord", stale, "sinsurfile", f2, "billno", "F2");
        Screen warn = list.clickHyperLink(1, "fileexp").child("hcsi_dclrecordstdwarn");
        new HRBaseServiceHelper("hcsi_dclfileexp").deleteByFilter(null);
        warn.click("btnview");
        assertEquals(4, list.messages().size());
        assertEquals("异常标记已清除。", list.lastMessage());
    }

    @Test
    void nameLinkOpensThePersonsOfTheRecordUnlessLookingUp() {
        Object r1 = record("R1", "B");
        Screen list = Screen.openList("hcsi_dclrecord", null);
        // The persons page id is the list page id, then the text "null", then the record id. A
        // record in status B is expected to pass dclStatus D.
        Screen persons = list.clickHyperLink(0, "name").child("hcsi_dclperson");
        assertEquals(list.view().getPageId() + "null" + r1, persons.view().getPageId());
        assertEquals("D", persons.view().getFormShowParameter().getCustomParam("dclStatus"));
        // A second click on the same record must open no new form, and the list's child is still
        // the same persons view.
        list.clickHyperLink(0, "name");
        assertEquals(2, list.view().getShownForms().size());
        assertEquals(persons.view(), list.child().view());

        // A list opened for lookup must not open the persons page from the name link. Its child
        // there is an hcsi_dclrecord form.
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setBillFormId("hcsi_dclrecord");
        lookUp.setLookUp(true);
        Screen picker = Screen.of(kd.bos.mvc.SessionManager.createView(lookUp));
        kd.bos.mvc.SessionManager.act(picker.view(), picker.view()::open);
        picker.clickHyperLink(0, "name");
        assertEquals("hcsi_dclrecord", picker.child().view().getFormId());
    }

    @Test
    void permissionsLimitRecordsFiltersAndTheExceptionList() throws Exception {
        file("F1", company1, true);
        Object f2 = file("F2", company1, false);
        file("F3", company2, false);
        // As user 7, generation creates records for both companies. The test then switches to user
        // 8.
        generate(Screen.openList("hcsi_dclrecord", null), company1, company2);
        RequestContext.login(8L);
        // User 8 gets one permission item on hcsi_dclrecord for org 11. The returned id is kept so
        // the grant can be deleted later.
        Object view = save("perm_grant", "user", 8L, "entity", "hcsi_dclrecord", "permitem", "47150e89000000ac", "org", 11L);
        Screen list = Screen.openList("hcsi_dclrecord", null);
        // Only company1's record shows, and company1 is the only choice in both the column filter
        // and the F7 filter.
        assertEquals(1, list.rows().size());
        assertEquals(Collections.singletonList(company1), list.columnFilter("insuredcompany.name").pks());
        assertEquals(Collections.singletonList(company1), list.filterF7("insuredcompany").pks());
        // The multi-select standard field can be searched by name: 标准一 matches through F1's base,
        // and 标准二 matches nothing.
        list.search(new QFilter("mulsinsurstd.fbasedataid.name", "=", "标准一"));
        assertEquals(1, list.rows().size());
        list.search(new QFilter("mulsinsurstd.fbasedataid.name", "=", "标准二"));
        assertTrue(list.rows().isEmpty());
        // Searching with no filter brings back the full visible list.
        list.search();

        // The exception list opened from the warning stays empty until user 8 gets a rule on
        // sinsurfile with F2's id.
        Screen exceptions = list.clickHyperLink(0, "fileexp").child("hcsi_dclrecordstdwarn").click("btnview").parent().child("hcsi_dclfileexp");
        assertTrue(exceptions.rows().isEmpty());
        save("perm_grant", "user", 8L, "entity", "hcsi_dclfileexp", "permitem", "47150e89000000ac", "ruleprop", "sinsurfile", "rulevalues", f2.toString());
        exceptions.operate("refresh");
        assertEquals(1, exceptions.rows().size());
        // Export without the export item shows a message, and the bos_log entry records
        // hcsi_dclfileexpf7 as its entity. After a second item on hcsi_dclrecord for org 11,
        // export works, and its first data cell is F2.
        exceptions.click("btnexport");
        assertEquals("无“异常档案”的“导出”权限，请联系管理员。", exceptions.lastMessage());
        assertEquals("hcsi_dclfileexpf7", rows("bos_log").get(rows("bos_log").size() - 1).getString("entity"));
        save("perm_grant", "user", 8L, "entity", "hcsi_dclrecord", "permitem", "4730fc9f000004ae", "org", 11L);
        exceptions.click("btnexport");
        assertEquals("F2", cells(sheet(exceptions.downloads().get(0)), 1).get(0));

        // The view grant is deleted while the confirm dialog is open. Confirming then reports no
        // permission and logs a failure.
        Screen confirm = generate(list, company1).child("hcsi_dcrecordconfirm");
        DataStore.delete("perm_grant", view);
        confirm.click("btnok");
        assertEquals("生成申报记录失败。", logs().get(logs().size() - 1));
        assertEquals("无“申报记录”的权限，请联系管理员。", list.lastMessage());
    }
}
