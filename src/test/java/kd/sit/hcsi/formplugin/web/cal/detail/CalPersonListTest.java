/*
 * Exercises the details list of a calculated social insurance task: its columns, values and
 * totals, display schemes, header links, export, delete, audit, push and recall, and the adjust,
 * import and recalculation entry points, together with the task lock each one leaves behind. setUp
 * calculates one period for payer P1 with pension rates of 8 and 16 percent on two files and keeps
 * the task id. persons() reads the task's details ordered by file number, details() reaches the
 * list through the task number link, and locked() waits for a release before reporting whether the
 * lock is held.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Screen;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.hcsi.business.cal.SocialInsuranceCalPersonCheckThread;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class CalPersonListTest {

    private long period;

    private long payer;

    private long pension;

    /**
     * Pension personal and company items; their list columns are keyed i followed by the item id.
     */
    private long personal;

    private long company;

    /**
     * The first task prepared and calculated in setUp.
     */
    private long task;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext.login(1L);
        period = save(obj("sitbs_sinsurperiod", "number", "202401", "name", "2024年1月", "startdate", Date.valueOf("2024-01-01"),
            "enddate", Date.valueOf("2024-01-31")));
        payer = save(obj("sitbs_welfarepayer", "number", "P1", "name", "甲公司", "org", 11L));
        pension = save(obj("sitbs_welfaretype", "number", "T1", "name", "养老保险", "country", 1000001L, "enable", "1"));
        personal = save(obj("sitbs_insuranceitem", "number", "I1", "name", "养老个人", "org", 11L));
        company = save(obj("sitbs_insuranceitem", "number", "I2", "name", "养老单位", "org", 11L));
        DynamicObject std = obj("sitbs_sinsurstd", "number", "S1", "name", "标准A");
        // 8 and 16 percent of the bases give F001 400.00 and 960.00, and F002 266.67 and 640.00.
        // The personal column therefore totals 666.67 and the company column 1600.00.
        row(std, "stdentryentity", "insurtype", pension, "personalrate", new BigDecimal("8"), "companyrate", new BigDecimal("16"),
            "personalitem", personal, "companyitem", company);
        long stdId = save(std);
        // F002 is saved before F001, yet the details list still shows F001 at row 0.
        file("F002", "李四", stdId, "3333.33", "4000");
        file("F001", "张三", stdId, "5000", "6000");
        // The superuser grant; the rights tests delete it and store narrower grants.
        grant(1L, null, "superuser");
        String uuid = UUID.randomUUID().toString();
        // Seeds the cache entry named after the thread's uuid before the check thread is built.
        HRAppCache.get("socialCalParam_" + uuid).put("totalCount", 1);
        SocialInsuranceCalCheckThread thread = new SocialInsuranceCalCheckThread(uuid, period, Collections.singleton(payer),
            Collections.singleton(pension), RequestContext.get());
        List<Long> taskIds = thread.prepareTasks();
        thread.calculate(taskIds);
        task = taskIds.get(0);
    }

    /**
     * Stores a grant on organisation 0; setUp passes a null entity together with the superuser
     * item.
     */
    static void grant(long user, String entity, String permItem) {
        save(obj("perm_grant", "user", user, "entity", entity, "permitem", permItem, "org", 0L));
    }

    private void file(String number, String name, long std, String personalBase, String companyBase) {
        // Files carry no employee, so the exported employee-number cell is empty.
        long file = save(obj("hcsi_sinsurfile", "number", number, "name", name, "status", "C", "iscurrentversion", true,
            "welfarepayer", payer, "bsed", Date.valueOf("2023-01-01")));
        DynamicObject base = obj("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", std, "bsed", Date.valueOf("2023-01-01"));
        row(base, "entryentity", "welfaretypeid", pension, "insured", true, "personalcontribution", new BigDecimal(personalBase),
            "companycontribution", new BigDecimal(companyBase));
        save(base);
    }

    /** The details list of the task, as its number link on the task list opens it. */
    private static Screen details() {
        return Screen.openList("hcsi_sinsurtask", null).clickHyperLink(0, "number").child("hcsi_calperson");
    }

    private DynamicObject[] persons() {
        // Ordered by filenumberdb, so index 0 is F001 and index 1 is F002.
        return new HRBaseServiceHelper("hcsi_calperson").query("", new QFilter("sinsurtask", "=", task).toArray(), "filenumberdb");
    }

    private static Object param(Screen screen, String key) {
        return screen.view().getFormShowParameter().getCustomParam(key);
    }

    private boolean locked() {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, while the lock is held, so
        // a release that follows the screen call is still seen. true means the lock outlived the
        // wait.
        for (int i = 0; i < 500 && MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess(); i++) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess();
    }

    private static List<String> columns(Screen list, boolean fixedOnly) {
        List<String> keys = new ArrayList<>();
        for (IListColumn column : list.columns()) {
            // With fixedOnly set, only frozen columns are kept; each entry reads key=caption.
            if (!fixedOnly || column.isFixed()) {
                keys.add(column.getListFieldKey() + "=" + column.getCaption());
            }
        }
        return keys;
    }

    /** A scheme of the payer: name (frozen, sorted descending), the sum item as "合计", the company item, file number as "档案号". */
    private long scheme() {
        // The sum item adds the personal and company items, so its column shows 266.67+640=906.67
        // for F002 and 400+960=1360.00 for F001.
        DynamicObject sumItem = obj("sitbs_sumitem", "number", "H1", "name", "养老合计", "org", 11L);
        row(sumItem, "entryentity", "insuranceitem", personal);
        row(sumItem, "entryentity", "insuranceitem", company);
        long sum = save(sumItem);
        // The scheme is enabled, in status C and bound to the payer; its highlight colour is what
        // adjusted cells get.
        DynamicObject scheme = obj("hcsi_displayscheme", "number", "D1", "name", "方案一", "status", "C", "enable", "1",
            "welfarepayer", Collections.singletonList(payer), "highlightcolor", "#FF0000");
        // Rows run in seq order: the name (frozen, sorted descending), the sum captioned 合计, the
        // company item under its own name, the file number renamed 档案号, and the period name.
        row(scheme, "entryentity", "seq", 1, "itemclasstype", "hcsi_displayfield", "itemclass", field("namedb", "姓名"), "isfreeze", true,
            "sorttype", "desc", "sortseq", 1);
        row(scheme, "entryentity", "seq", 2, "itemclasstype", "sitbs_sumitem", "itemclass", sum, "showname", "合计");
        row(scheme, "entryentity", "seq", 3, "itemclasstype", "sitbs_insuranceitem", "itemclass", company);
        row(scheme, "entryentity", "seq", 4, "itemclasstype", "hcsi_displayfield", "itemclass", field("filenumberdb", "档案编号"),
            "showname", "档案号");
        row(scheme, "entryentity", "seq", 5, "itemclasstype", "hcsi_displayfield", "itemclass", field("sinsurperiod.name", "社保期间"));
        return save(scheme);
    }

    private static long field(String key, String name) {
        // Stores a display field whose number is the list field key it shows.
        return save(obj("hcsi_displayfield", "number", key, "name", name, "usage", "1020_S"));
    }

    @Test
    void theTaskNumberOpensOneColumnPerItemWithValuesTotalsFrozenColumnsAndTheHeader() {
        Screen list = details();
        String i = "i" + personal;
        String c = "i" + company;
        // Without a scheme, the list has the sequence, six fixed fields and one column per item of
        // the task, named after the item.
        assertEquals(Arrays.asList("fseq=序号", "filenumberdb=档案编号", "namedb=姓名", "empnumberdb=工号", "sinsurperiod.name=社保期间",
            "calstatus=计算状态", "pushstatus=推送状态", i + "=养老个人", c + "=养老单位"), columns(list, false));
        assertEquals(Arrays.asList("filenumberdb=档案编号", "namedb=姓名", "empnumberdb=工号", "sinsurperiod.name=社保期间"), columns(list, true));
        // Row 0 is F001: 5000 at 8 percent is 400.00 and 6000 at 16 percent is 960.00. F002's
        // 3333.33 at 8 percent is 266.6664, shown as 266.67.
        assertEquals(Arrays.asList("F001", new BigDecimal("400.00"), new BigDecimal("960.00")),
            Arrays.asList(list.rows().get(0).get("filenumberdb"), list.rows().get(0).get(i), list.rows().get(0).get(c)));
        assertEquals(new BigDecimal("266.67"), list.rows().get(1).get(i));
        Map<String, Object> totals = new HashMap<>();
        totals.put(i, new BigDecimal("666.67"));
        totals.put(c, new BigDecimal("1600.00"));
        // Totals cover just the two item columns: 400+266.67 and 960+640.
        assertEquals(totals, list.totals());
        // The task number joins the period number and the payer number with a dash, and the
        // caption ends with it.
        assertEquals(Arrays.asList("甲公司", "2024年1月", "202401-P1", "社保明细 - 202401-P1"), Arrays.asList(list.text("welfarename"),
            list.text("periodname"), list.text("tasknumber"), list.view().getFormShowParameter().getCaption()));
        assertEquals(2, ((AbstractListView) list.view()).getQueryBuilder().getSumFields().size());

        // Opened as the adjust dialog's lookup with the task id, the list still shows values but
        // sums nothing; without these parameters it shows no rows.
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", task);
        params.put("pageFrom", "adjustPage");
        params.put("donothing_adjustdetail", "donothing_adjustdetail");
        Screen picker = Screen.lookup("hcsi_calperson", "hcsi_sinsurresultadjtmp", params);
        assertEquals(new BigDecimal("400.00"), picker.rows().get(0).get(i));
        assertTrue(((AbstractListView) picker.view()).getQueryBuilder().getSumFields().isEmpty());
        assertTrue(Screen.lookup("hcsi_calperson", "hcsi_sinsurresultadjtmp", null).rows().isEmpty());
    }

    @Test
    void aSchemeGivesColumnsCaptionsOrderFrozenColumnsAndHighlightsAdjustedCells() throws Exception {
        scheme();
        // A record with a personal-item line on F001's detail marks that item as adjusted.
        DynamicObject record = obj("hcsi_sinsuradjrec", "sinsurtask", task, "calperson", persons()[0].getPkValue());
        row(record, "entryentity", "insuranceitem", personal);
        save(record);
        // A stored column setting of the list; after the list opens with the scheme, no user
        // setting is left.
        save(obj("bos_usersetting", "user", 1L, "key", "hcsi_calperson_columns", "value", "x"));
        Screen list = details();
        // The sum column's key is not fixed, so it is read from the third column.
        String sum = list.columns().get(2).getListFieldKey();
        // Columns follow the scheme's seq, and the personal item has no column of its own.
        assertEquals(Arrays.asList("fseq=序号", "namedb=姓名", sum + "=合计", "i" + company + "=养老单位", "filenumberdb=档案号",
            "sinsurperiod.name=社保期间"), columns(list, false));
        assertEquals(Collections.singletonList("namedb=姓名"), columns(list, true));
        // Descending name order puts 李四 (F002, 906.67) before 张三 (F001, 1360.00), and the total is
        // 2266.67.
        assertEquals(Arrays.asList("李四", new BigDecimal("906.67"), "张三", new BigDecimal("1360.00")), Arrays.asList(list.rows().get(0).get("namedb"),
            list.rows().get(0).get(sum), list.rows().get(1).get("namedb"), list.rows().get(1).get(sum)));
        assertEquals(new BigDecimal("2266.67"), list.totals().get(sum));
        // One style, on row 1 (F001), in the sum column and the scheme's colour. The adjusted
        // personal item has no column here, and the mark falls on the sum that includes it.
        List<?> styles = (List<?>) list.state("billlistap", "cellstyles");
        CellStyle style = (CellStyle) styles.get(0);
        assertEquals(Arrays.asList(1, 1, sum, "#FF0000"), Arrays.asList(styles.size(), style.getRow(), style.getFieldKey(), style.getForeColor()));
        // The encoded style state is compared by its prefix only.
        assertTrue(String.valueOf(list.state("billlistap", "cstyles")).startsWith("eyJ0eXBl"));
        assertEquals(0, new HRBaseServiceHelper("bos_usersetting").query("", null).length);
        assertEquals("2024年1月", list.rows().get(0).get("sinsurperiod.name"));
        // Column 5 of the export holds the period name, with its caption in the header row.
        String url = list.selectRows(0).clickItem("exportdetail").downloads().get(0);
        assertEquals(Arrays.asList("社保期间", "2024年1月"), Arrays.asList(sheetRow(url, 0, 5, 5).get(0), sheetRow(url, 1, 5, 5).get(0)));
    }

    @Test
    void headerLinksOpenPeriodAndPayerWithTheRightAndFilterF7sKeepToPermittedOrganisations() {
        // Two admin organisations, under organisations 11 and 12.
        long mine = save(obj("haos_adminorghr", "name", "一部", "org", 11L));
        save(obj("haos_adminorghr", "name", "二部", "org", 12L));
        Screen list = details();
        // The header links open the task's own period and payer.
        assertEquals(period, list.click("periodname").child("sitbs_sinsurperiod").view().getModel().getDataEntity().getPkValue());
        assertEquals(payer, list.click("welfarename").child("sitbs_welfarepayer").view().getModel().getDataEntity().getPkValue());
        // A search on the standard name matches both details for 标准A and none for 标准B.
        assertEquals(2, list.search(new QFilter("sinsurstdv.name", "=", "标准A")).rows().size());
        assertTrue(list.search(new QFilter("sinsurstdv.name", "=", "标准B")).rows().isEmpty());
        // With superuser rights, the admin organisation filter offers both. A details view grant
        // on organisation 11 leaves only 一部, and that grant does not cover opening the period.
        assertEquals(2, list.filterF7("adminorg").pks().size());
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        save(obj("perm_grant", "user", 1L, "entity", "hcsi_calperson", "permitem", "47150e89000000ac", "org", 11L));
        assertEquals(Collections.singletonList(mine), list.filterF7("adminorg").pks());
        assertEquals("无“社保期间查询”的权限，请联系管理员。", list.click("periodname").lastMessage());
    }

    @Test
    void adjustNeedsCalculatedSelectedDetailsAndKeepsTheLockWhileItsDialogIsOpen() {
        Screen list = details();
        // With no selection, adjust is refused.
        assertEquals("请先选择要调整的数据。", list.clickItem("adjustdetail").lastMessage());
        DynamicObject audited = persons()[1];
        audited.set("calstatus", "2");
        save(audited);
        // The audited F002 alone is refused after a refresh, and no lock is left.
        assertEquals("只有计算状态为“已计算”的人员可以调整数据。", list.operate("refresh").selectRows(1).clickItem("adjustdetail").lastMessage());
        assertFalse(locked());
        // Picked together with F001, the audited detail still goes into the dialog's id list.
        Screen dialog = list.selectRows(0, 1).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        assertEquals(Arrays.asList(persons()[0].getPkValue(), audited.getPkValue()), param(dialog, "personIdList"));
        assertTrue(param(dialog, "hcsi_sinsurresultadj" + list.view().getPageId()) instanceof String);
        // The open dialog holds the task lock, so audit on the list is refused, naming 调整数据, until
        // the dialog closes.
        assertTrue(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess());
        assertEquals("任务正在执行“调整数据”操作，无法执行“审核”操作。", list.clickItem("audit").lastMessage());
        dialog.close();
        assertFalse(locked());
        // Opening and closing the dialog again logs the adjust success.
        list.clickItem("adjustdetail").close();
        assertEquals("调整数据成功。", new HRBaseServiceHelper("bos_log").query("", null, "id desc")[0].getString("message"));

        // 1000 more details bring the task to 1002. Selecting all of them exceeds the 1000 limit
        // and is refused without taking the lock.
        for (int n = 0; n < 1000; n++) {
            save(obj("hcsi_calperson", "sinsurtask", task, "filenumberdb", "X" + n, "calstatus", "0"));
        }
        int[] all = new int[1002];
        for (int n = 0; n < all.length; n++) {
            all[n] = n;
        }
        list = details();
        assertEquals("所选人员超过1000人，请分批调整。", list.selectRows(all).clickItem("adjustdetail").lastMessage());
        assertFalse(locked());
    }

    @Test
    void adjustmentRecordsAndAdjustedDataOpenOnNewTabsAndAdjustmentsImportAndExportWhenThereAreAny() {
        Screen list = details();
        // The records list is filtered on sinsurtask.id and receives the task id.
        ListShowParameter records = (ListShowParameter) list.clickItem("viewadjust").child("hcsi_sinsuradjrec").view().getFormShowParameter();
        assertEquals(Arrays.asList(task, "sinsurtask.id"), Arrays.asList((Object) records.getCustomParam("taskId"),
            records.getListFilterParameter().getQFilters().get(0).getProperty()));
        Screen data = list.clickItem("viewadjustdata").child("hcsi_viewadjustdata");
        // The page's own id joins viewadjustdata, the list's page id and the task id.
        assertEquals(Arrays.asList(list.view().getPageId(), task), Arrays.asList(param(data, "personPageId"), param(data, "taskId")));
        assertEquals("viewadjustdata" + list.view().getPageId() + task, data.view().getPageId());
        // Opening that page caches the task's item map under hcsi_adj_ with the task and page id.
        assertNotNullItemMap(list);

        // With no record, nothing is exported. After one record is saved, the selected export
        // downloads one file and keeps the count 1 in the page cache.
        assertEquals("没有可导出的数据。", list.clickItem("exportadjustdata").lastMessage());
        DynamicObject record = obj("hcsi_sinsuradjrec", "sinsurtask", task, "calperson", persons()[0].getPkValue());
        save(record);
        assertEquals(1, list.selectRows(0).clickItem("exportadjustdata").downloads().size());
        assertEquals("1", list.view().getPageCache().get("export_adjustdatabillNum"));

        // Import starts while a calculated detail exists and does not hold the lock. It is refused
        // once all details are audited, and again once the task has no details.
        assertEquals(Boolean.TRUE, list.clickItem("importadjustdata").state("import_adjustdata", "started"));
        assertFalse(locked());
        for (DynamicObject person : persons()) {
            person.set("calstatus", "2");
            save(person);
        }
        assertEquals("当前任务内没有已计算的人员，无法导入调整数据。", list.clickItem("importadjustdata").lastMessage());
        new HRBaseServiceHelper("hcsi_calperson").deleteByFilter(null);
        assertEquals("社保明细为空，无法调整数据。", list.operate("refresh").clickItem("importadjustdata").lastMessage());
        assertFalse(locked());
    }

    private void assertNotNullItemMap(Screen list) {
        Map<?, ?> items = HRAppCache.get("hcsi_adj_" + task + "_" + list.view().getPageId()).get("itemMap", Map.class);
        // Keys keep the items' order, personal then company.
        assertEquals(Arrays.asList(personal, company), new ArrayList<>(items.keySet()));
    }

    @Test
    void exportWritesTheSelectedOrAfterAQuestionAllDetailsOfTheList() throws Exception {
        Screen list = details();
        List<String> downloads = list.selectRows(1).clickItem("exportdetail").downloads();
        // Row 1 of the sheet is F002: file number, name, empty employee number and the personal
        // item value.
        assertEquals(Arrays.asList("F002", "李四", "", "266.67"), sheetRow(downloads.get(0), 1, 0, 3));
        assertEquals(Arrays.asList("档案编号", "姓名", "工号", "养老个人"), sheetRow(downloads.get(0), 0, 0, 3));
        // With nothing selected, export first asks, counting both details. No writes nothing new,
        // and Yes writes both in file number order.
        list.selectRows().clickItem("exportdetail");
        assertEquals("当前未选择数据，将导出全部2条社保明细数据，是否继续？", list.question());
        assertFalse(locked());
        assertEquals(1, list.answer(MessageBoxResult.No).downloads().size());
        List<String> both = list.clickItem("exportdetail").answer(MessageBoxResult.Yes).downloads();
        assertEquals(Arrays.asList("F001", "F002"), Arrays.asList(sheetRow(both.get(1), 1, 0, 0).get(0), sheetRow(both.get(1), 2, 0, 0).get(0)));
        assertFalse(locked());

        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        // A data rule on id with the value 1 leaves nothing the user may export.
        save(obj("perm_grant", "user", 1L, "entity", "hcsi_calperson", "permitem", "47150e89000000ac", "org", 0L, "ruleprop", "id",
            "rulevalues", "1"));
        assertEquals("权限范围内暂无数据可以导出。", list.selectRows(0).clickItem("exportdetail").lastMessage());
    }

    private static List<String> sheetRow(String url, int row, int from, int to) throws Exception {
        // Returns the cells from..to, both inclusive, of one row of the first sheet. The url is
        // cut after its first five characters and at the query string.
        try (XSSFWorkbook book = new XSSFWorkbook(new File(url.substring(5, url.indexOf('?'))))) {
            Sheet sheet = book.getSheetAt(0);
            List<String> cells = new ArrayList<>();
            for (int c = from; c <= to; c++) {
                cells.add(sheet.getRow(row).getCell(c).toString());
            }
            return cells;
        }
    }

    @Test
    void deleteAsksForTheSelectedDetailsAuditAndUnauditChangeThemAndTheTask() {
        Screen list = details();
        // Delete asks with the selected count. No keeps both rows, and Yes removes F001 alone.
        list.selectRows(0).clickItem("delete");
        assertEquals("确定要删除所选的1条社保明细吗？", list.question());
        assertFalse(locked());
        assertEquals(2, list.answer(MessageBoxResult.No).rows().size());
        list.clickItem("delete").answer(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("F002"), Arrays.asList(list.rows().get(0).get("filenumberdb")));
        assertEquals(1, persons().length);
        assertFalse(locked());

        // Auditing the only remaining detail also sets the task's calstatus to 2. A second audit
        // fails in the result form, and unaudit puts the task back to 0.
        assertEquals("审核成功。", list.selectRows(0).clickItem("audit").lastMessage());
        assertEquals(Arrays.asList("2", "2"), Arrays.asList(list.rows().get(0).get("calstatus"),
            new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(task).getString("calstatus")));
        assertEquals("共1条数据，审核成功0条，失败1条", list.clickItem("audit").child("bos_operationresult").view().getFormShowParameter().getCaption());
        assertEquals("反审核成功。", list.clickItem("unaudit").lastMessage());
        assertEquals("0", new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(task).getString("calstatus"));
        // A task with taskstatus 2 refuses the audit and leaves the detail calculated.
        DynamicObject closed = new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(task);
        closed.set("taskstatus", "2");
        save(closed);
        assertEquals("社保计算任务已关闭或已删除，不能审核。", list.clickItem("audit").lastMessage());
        assertEquals("0", persons()[0].getString("calstatus"));
        assertFalse(locked());
    }

    @Test
    void pushTakesAuditedDetailsThroughItsDialogAndRecallTakesPushedOnesBack() {
        Screen list = details();
        // Push refuses an unaudited detail by its file number.
        assertEquals("社保明细F001未审核，不可推送。", list.selectRows(0).clickItem("push").lastMessage());
        assertFalse(locked());
        for (DynamicObject person : persons()) {
            person.set("calstatus", "2");
            save(person);
        }
        long group = save(obj("hsas_payrollgrp", "number", "G1", "name", "核算组"));
        // The push dialog receives the task ids as the text [id]; once confirmed, the detail is
        // marked pushed and no lock remains.
        Screen dialog = list.selectRows(0).clickItem("push").child("hcsi_pushstart");
        assertEquals("[" + task + "]", param(dialog, "taskIds"));
        dialog.set("withholddate", Date.valueOf("2024-02-01")).set("withholdtype", "1").set("payrollgroup", group).click("btnok");
        assertEquals("推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。", list.lastMessage());
        assertFalse(locked());
        assertEquals("pushed", persons()[0].getString("pushstatus"));

        // Recalling both details recalls the pushed F001 and refuses F002, which was never pushed;
        // F001 goes back to notpush.
        Screen result = list.selectRows(0, 1).clickItem("unpush").child("bos_operationresult");
        assertEquals("共2条明细，已发起撤回1条，不可撤回1条", result.view().getFormShowParameter().getCaption());
        assertFalse(locked());
        assertEquals("notpush", persons()[0].getString("pushstatus"));
        assertEquals("社保明细F001未推送，不可撤回。", list.selectRows(0).clickItem("unpush").lastMessage());

        // With only a details view grant, push is refused, while the report and push-log buttons
        // still open their lists.
        new HRBaseServiceHelper("perm_grant").deleteByFilter(null);
        grant(1L, "hcsi_calperson", "47150e89000000ac");
        assertEquals("无“社保计算”的“推送至算薪”权限，请联系管理员。", list.clickItem("push").lastMessage());
        assertFalse(locked());
        assertEquals("hcsi_sinsurgendetail", ((ListShowParameter) list.clickItem("viewcalreport").child().view().getFormShowParameter()).getBillFormId());
        assertEquals("hcsi_insurpushlog", ((ListShowParameter) list.clickItem("viewpushlog").child().view().getFormShowParameter()).getBillFormId());
    }

    @Test
    void changingTheSchemeReopensTheListWithThePickedSchemeOfThePayer() {
        Screen list = details();
        // Without a scheme for the payer, the change is refused; later, the disabled D2 is not
        // offered.
        assertEquals("当前参保单位未配置显示方案，请配置完成后重新操作。", list.clickItem("changedisplaysch").lastMessage());
        long scheme = scheme();
        save(obj("hcsi_displayscheme", "number", "D2", "name", "停用", "status", "C", "enable", "0", "welfarepayer",
            Collections.singletonList(payer)));
        Screen lookup = list.clickItem("changedisplaysch").child("hcsi_displayscheme");
        assertEquals(Collections.singletonList(scheme), lookup.pks());
        // Picking the scheme reopens the list with the scheme, task and task number, and name
        // becomes the first column after the sequence.
        lookup.selectRows(0).click("btnok");
        Screen reopened = list.child("hcsi_calperson");
        assertEquals(Arrays.asList(scheme, task, "202401-P1"), Arrays.asList(param(reopened, "displaySchId"), param(reopened, "taskId"),
            param(reopened, "tasknumber")));
        assertEquals("namedb", reopened.columns().get(1).getListFieldKey());
        // The lookup opened from the reopened list preselects the current scheme.
        Screen again = reopened.clickItem("changedisplaysch").child("hcsi_displayscheme");
        assertEquals(1, ((kd.bos.list.IListView) again.view()).getSelectedRows().size());
        // Once the task is deleted, the change is refused.
        DataStore.delete("hcsi_sinsurtask", task);
        assertEquals("当前社保计算任务已被删除。", reopened.clickItem("changedisplaysch").lastMessage());
    }

    @Test
    void recalculationOfSelectedDetailsEndsAtTheLicenceNotice() {
        // Recalculation shows a waiting form whose progress bar runs to completion within 5000 ms,
        // then the licence notice; the lock is released afterwards.
        Screen list = details().selectRows(0).clickItem("calpersonrecal");
        Screen notice = list.child("hcsi_calcheckwait").tickUntilDone("progressbarap", 5000L).parent().child("hrcs_certnotice");
        assertEquals("许可占用数量超出上限", param(notice, "title"));
        assertFalse(locked());
        // While the recalculation operation holds the lock, delete is refused with a message
        // naming it.
        assertEquals("任务正在执行“重新计算”操作，无法执行“删除明细”操作。", lockedBy("donothing_calpersonrecal", list));
    }

    private String lockedBy(String op, Screen list) {
        // Takes the lock for op, tries delete on row 0 and releases the lock before returning, so
        // later steps do not see it.
        MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(task), op);
        String message = list.selectRows(0).clickItem("delete").lastMessage();
        MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(task), op);
        return message;
    }

    @Test
    void recalculationBehindTheLicenceCheckRecalculatesFitDetailsOnly() {
        DynamicObject[] before = persons();
        // F002 is audited, so only F001 is fit to recalculate.
        before[1].set("calstatus", "2");
        save(before[1]);
        String uuid = UUID.randomUUID().toString();
        // An empty id list covers every detail of the task, which is why F002 is reported as a
        // failure.
        SocialInsuranceCalPersonCheckThread thread = new SocialInsuranceCalPersonCheckThread(uuid, task, new ArrayList<>(), RequestContext.get());
        thread.recalculate(thread.details());
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + uuid);
        // The cache holds the type 5, the task, one success, one failure and the reason F002 was
        // refused.
        assertEquals(Arrays.asList("5", Collections.singletonList(task), 1, 1, Collections.singletonList("社保明细F002已审核或已推送，不能重新计算。")),
            Arrays.asList(cache.get("calType", String.class), cache.get("calTaskIdList", List.class), cache.get("successCount", Integer.class),
                cache.get("failCount", Integer.class), cache.get("errInfoList", List.class)));
        DynamicObject[] after = persons();
        // Recalculation replaces F001's detail with a new one that again holds 400.00, and leaves
        // the audited F002 as it was.
        assertFalse(before[0].getPkValue().equals(after[0].getPkValue()));
        assertEquals(before[1].getPkValue(), after[1].getPkValue());
        assertEquals(new BigDecimal("400.00"), after[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue"));

        // Asking for F002 alone recalculates nothing, so the task list in the cache is empty.
        SocialInsuranceCalPersonCheckThread none = new SocialInsuranceCalPersonCheckThread(uuid, task,
            Collections.singletonList((Long) before[1].getPkValue()), RequestContext.get());
        none.recalculate(none.details());
        assertTrue(cache.get("calTaskIdList", List.class).isEmpty());
    }
}
