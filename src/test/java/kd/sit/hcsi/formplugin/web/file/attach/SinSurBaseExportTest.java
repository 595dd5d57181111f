/*
 * Tests the dialog that exports file bases as an import-template workbook, along with its progress
 * dialog and background task. world() builds one org and one payer, a pension type and a standard
 * with its payer link (through the SinSurFileStdEditTest builders). It also adds three files under
 * the payer: F001 audited, F002 saved and F003 submitted. The tests drive the dialog through
 * Screen: payer lookup under permission grants, the linked-standard and file pickers, and an
 * export whose workbook is read back with Apache POI. Progress is fed through an ISITAppCache
 * entry named by the appCacheKey parameter.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static kd.sit.hcsi.TestData.obj;
import static kd.sit.hcsi.TestData.save;
import static kd.sit.hcsi.formplugin.web.file.attach.SinSurFileStdEditTest.d;
import static kd.sit.hcsi.formplugin.web.file.attach.SinSurFileStdEditTest.file;
import static kd.sit.hcsi.formplugin.web.file.attach.SinSurFileStdEditTest.std;
import static kd.sit.hcsi.formplugin.web.file.attach.SinSurFileStdEditTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

class SinSurBaseExportTest {

    /**
     * These ids are reassigned by world() before each test.
     */
    long org;
    long payer;
    long pension;
    long std;

    @BeforeEach
    void world() {
        DataStore.clear();
        RequestContext.login(7L);
        org = save("bos_org", "name", "总部");
        payer = save("sitbs_welfarepayer", "name", "深圳单位", "org", org);
        pension = type("养老保险", false, 1010, 1020);
        // The single pension row has no truncation or limits. std() also saves the payer link
        // named 深圳标准关联, which the export tests pick.
        std = std("深圳标准", org, payer, "2020-01-01", new Object[] {pension, null, null, null});
        file("F001", payer, org);
        save("hcsi_sinsurfile", "number", "F002", "name", "李四", "welfarepayer", payer, "org", org, "status", "A");
        save("hcsi_sinsurfile", "number", "F003", "name", "王五", "welfarepayer", payer, "org", org, "status", "B");
    }

    /**
     * Saves a grant for user 7. An org of 0 with null rule fields leaves the grant unrestricted,
     * while ruleProp with comma-joined ruleValues limits it to those values of that property.
     */
    static void grant(String entity, String item, long org, String ruleProp, String ruleValues) {
        save("perm_grant", "user", 7L, "entity", entity, "permitem", item, "org", org, "ruleprop", ruleProp, "rulevalues", ruleValues);
    }

    /**
     * Turns an F7 value into its id, with 0 when the field is empty.
     */
    static long id(Object value) {
        return value == null ? 0L : ((DynamicObject) value).getLong("id");
    }

    /**
     * Polls up to 100 times at 50 ms (about five seconds), then asserts once more, so a timeout
     * fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50L);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the export form as a child of the given parent. Downloads from the export are checked
     * on that parent.
     */
    Screen dialog(Screen parent) {
        return parent.showForm("hcsi_sinsurbaseexport", null);
    }

    /**
     * Each call opens a fresh list and dialog, so grants saved between calls are read again.
     */
    int units() {
        return dialog(Screen.openList("hcsi_sinsurfile", null)).f7("welfarepayer").rows().size();
    }

    @Test
    void unitLookupFollowsPermissions() {
        long second = save("sitbs_welfarepayer", "name", "第二单位", "org", org);
        long outside = save("sitbs_welfarepayer", "name", "外部单位", "org", save("bos_org", "name", "分部"));
        // With no grants the lookup is empty. The file grant plus a base grant on org gives the
        // two payers of org, but not the payer of 分部. Restricting the file grant to second and
        // outside leaves only second. A superuser grant shows all three.
        assertEquals(0, units());
        grant("hcsi_sinsurfile", "47150e89000000ac", 0L, null, null);
        grant("hcsi_sinsurbase", "4730fc9f000003ae", org, null, null);
        assertEquals(2, units());
        grant("hcsi_sinsurfile", "47150e89000000ac", 0L, "welfarepayer", second + "," + outside);
        assertEquals(1, units());
        save("perm_grant", "user", 7L, "permitem", "superuser");
        assertEquals(3, units());
    }

    @Test
    void pickUnitLinkedStandardAndFiles() {
        grant("hcsi_sinsurfile", "47150e89000000ac", 0L, null, null);
        grant("hcsi_sinsurbase", "4730fc9f000004ae", org, null, null);
        Screen dialog = dialog(Screen.openList("hcsi_sinsurfile", null));
        // Both pickers refuse before a payer is set. The link picker gives one message, and the
        // file picker brings the count to 2 without opening a form.
        dialog.f7("coanddimref");
        assertEquals("请先选择参保单位。", dialog.lastMessage());
        dialog.f7("mulfile");
        assertEquals(2, dialog.messages().size());
        assertNull(dialog.child());

        dialog.set("welfarepayer", payer).f7("coanddimref");
        dialog.child("hcsi_selectcoanddimfef").click("btncancel");
        assertNull(dialog.value("coanddimref"));
        // A second standard for the same payer becomes entry row 1 in the link picker. Choosing it
        // fills both the link and sinsurstd.
        long second = std("深圳标准二", org, payer, "2021-01-01", new Object[] {pension, null, null, null});
        dialog.f7("coanddimref");
        dialog.child("hcsi_selectcoanddimfef").selectEntryRows("entryentity", 1).click("btnok");
        assertEquals(second, id(dialog.value("sinsurstd")));
        assertEquals("深圳标准二关联", ((DynamicObject) dialog.value("coanddimref")).getString("name"));

        // The file picker is the file list lookup with f7type "1". That type offers A and C files,
        // here F001 and F002 but not F003.
        Screen files = dialog.f7("mulfile");
        assertEquals("1", files.view().getFormShowParameter().getCustomParam("f7type"));
        assertEquals(2, files.rows().size());
        files.selectRows(0, 1).click("btnok");
        assertEquals(2, ((List<?>) dialog.value("mulfile")).size());

        // Changing the payer clears the link, the standard and the chosen files.
        dialog.set("welfarepayer", save("sitbs_welfarepayer", "name", "第二单位", "org", org));
        assertNull(dialog.value("coanddimref"));
        assertNull(dialog.value("sinsurstd"));
        assertTrue(((List<?>) dialog.value("mulfile")).isEmpty());
    }

    @Test
    void exportWritesTheWorkbookDownloadedOnTheParent() throws Exception {
        // Stores bases for F001 only, with one pension row, so F002 exports with blank base
        // columns.
        DynamicObject bases = obj("hcsi_sinsurfilestd", "sinsurfile", DataStore.query("hcsi_sinsurfile", Collections.singletonList(
            new QFilter("number", "=", "F001")), null).get(0).getPkValue(), "sinsurstd", std, "bsed", d("2024-01-01"));
        DynamicObject row = bases.getDynamicObjectCollection("entryentity").addNew();
        row.set("welfaretypeid", pension);
        row.set("insured", true);
        row.set("personalcontribution", 5000);
        row.set("companycontribution", 6000);
        row.set("entrydescription", "说明");
        save(bases);
        // The only payer link is the one std() created in world().
        long ref = DataStore.query("sitbs_coanddimref", null, null).get(0).getLong("id");
        Screen list = Screen.openList("hcsi_sinsurfile", null);
        // OK checks the payer, then the link, then whether there is data. 空单位 has no files, so
        // nothing can be exported.
        Screen dialog = dialog(list).click("btnok");
        assertEquals("请先选择参保单位。", dialog.lastMessage());
        dialog.set("welfarepayer", payer).click("btnok");
        assertEquals("请先选择关联参保标准。", dialog.lastMessage());
        dialog.set("welfarepayer", save("sitbs_welfarepayer", "name", "空单位")).set("coanddimref", ref).click("btnok");
        assertEquals("暂无数据可导出。", dialog.lastMessage());

        dialog.set("welfarepayer", payer).set("coanddimref", ref).set("sinsurstd", std).click("btnok");
        // The count of 2 is F001 and F002, since the submitted F003 is left out.
        assertEquals("当前操作将导出2份档案社保基数设置，确定是否导出？", dialog.question());
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.closed());
        Screen progress = list.child("hcsi_surbaseexportprocess");
        // Whether the progress dialog is still open depends on timing. If it is, it is ticked
        // until done, for at most 10000 ms.
        if (progress != null) {
            progress.tickUntilDone("progressbarap", 10000L);
        }
        assertEquals(1, list.downloads().size());
        List<List<String>> sheet = new ArrayList<>();
        // The download URL becomes a local path by dropping a leading "file:" and any query
        // string.
        try (Workbook book = WorkbookFactory.create(new File(list.downloads().get(0).replaceAll("^file:|\\?.*$", "")))) {
            for (Row r : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                r.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
                sheet.add(cells);
            }
            // Row 1 is hidden at zero height and holds field keys such as 养老保险.companycontribution
            // under the headers of row 0.
            assertTrue(book.getSheetAt(0).getRow(1).getZeroHeight());
        }
        assertEquals("[档案编号, 姓名, 工号, 实际参保单位, 关联参保标准, 参保标准, 生效日期, 养老保险是否参保, 养老保险个人缴费基数, 养老保险单位缴费基数, 养老保险说明]",
            sheet.get(0).toString());
        assertEquals("养老保险.companycontribution", sheet.get(1).get(9));
        assertEquals("[F001, 张三, , 深圳单位, 深圳标准关联, 深圳标准, 2024-01-01, 是, 5000, 6000, 说明]", sheet.get(2).toString());
        assertEquals("[F002, 李四, , 深圳单位, 深圳标准关联, 深圳标准, , , , , ]", sheet.get(3).toString());
        // Four rows: the header, the hidden key row, F001 and F002.
        assertEquals(4, sheet.size());

        // The background task indicator must end with the finished text and progress 100.
        waitFor(() -> "社保基数导出（按导入模板）已完成。".equals(list.state(Screen.TASK_INDICATOR, "text")));
        assertEquals(100, list.state(Screen.TASK_INDICATOR, "progress"));
    }

    @Test
    void progressDialogAndBackgroundTaskOfARunningExport() throws Exception {
        Screen root = Screen.openList("hcsi_sinsurfile", null);
        // A nanoTime suffix gives each run its own cache key, so no cached progress from another
        // run is read.
        String key = "EXPT_SUSPEND_test" + System.nanoTime();
        ISITAppCache cache = SITAppCache.get(key);
        Map<String, Object> params = Collections.singletonMap("appCacheKey", key);
        // With an empty cache the dialog shows no total, and its bar is not running.
        Screen idle = root.showForm("hcsi_surbaseexportprocess", params);
        assertNull(idle.text("total"));
        assertFalse(idle.view().<ProgressBar>getControl("progressbarap").isRunning());

        cache.put("total", 2);
        cache.put("complete", 1);
        String rootId = root.view().getPageId();
        // The task is created with the same params, and the indicator text then reflects the
        // cached 1 of 2.
        cache.put("exportFloatingTaskId", HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_sinsurbase_export",
            "社保基数导出（按导入模板）", true, rootId, rootId, params));
        waitFor(() -> "已处理1/2张单据".equals(root.state(Screen.TASK_INDICATOR, "text")));
        // One tick reads the cache: complete 1 of total 2 gives 50 percent and shows the counts.
        Screen progress = root.showForm("hcsi_surbaseexportprocess", params).tick("progressbarap");
        assertEquals("2", progress.text("total"));
        assertEquals("1", progress.text("complete"));
        assertFalse(progress.visible("inittips"));
        assertEquals(1, progress.state("progressdatas", "gr"));
        assertEquals(50, progress.state("progressbarap", "progress"));
        // Moving to the background asks first. Yes closes the dialog and puts the task in the
        // indicator's list.
        progress.click("tobackgroud");
        assertEquals("确认要将导出转为后台执行吗？", progress.question());
        assertTrue(progress.answer(MessageBoxResult.Yes).closed());
        assertEquals(true, root.state(Screen.TASK_INDICATOR, "inlist"));

        // Clicking the task opens the progress dialog as a child. Opening the task again must not
        // add another shown form.
        progress = root.clickTask().child();
        int shown = root.view().getShownForms().size();
        root.clickTask().openTask();
        assertEquals(shown, root.view().getShownForms().size());
        cache.put("complete", 2);
        // complete now equals total, but without a success status the bar is held at 99.
        assertEquals(99, progress.tick("progressbarap").state("progressbarap", "progress"));
        cache.put("status", "success");
        // A success status stops the bar but leaves the dialog open until cancel.
        progress.tick("progressbarap");
        assertFalse(progress.closed() || progress.view().<ProgressBar>getControl("progressbarap").isRunning());
        // Cancel asks first. Yes closes the dialog, the root shows the termination message, and
        // the task state becomes COMPLETED.
        progress.click("btncancel");
        assertEquals("确认要终止导出任务吗？", progress.question());
        assertTrue(progress.answer(MessageBoxResult.Yes).closed());
        assertEquals("导出数据已被终止。", root.lastMessage());
        assertEquals("COMPLETED", root.state(Screen.TASK_INDICATOR, "state"));

        // Once exportUrl is cached with status success, the progress form opens nothing. With
        // status running it opens, and a later success makes the next tick close it.
        cache.put("exportUrl", "file:/tmp/base.xlsx");
        assertNull(root.showForm("hcsi_surbaseexportprocess", params));
        cache.put("status", "running");
        progress = root.showForm("hcsi_surbaseexportprocess", params);
        cache.put("status", "success");
        assertTrue(progress.tick("progressbarap").closed());
        root.clickTask().openTask();
        // By now the root has collected four downloads, all of the cached URL.
        assertEquals(Collections.nCopies(4, "file:/tmp/base.xlsx"), root.downloads());
    }
}
