/*
 * Exercises the file container hcsi_filebase, opened from the hcsi_sinsurfile list by the number
 * link, and the hcsi_filesummary page inside it. Setup stores one file in status A with its
 * employee, a primary position relation, a payer, and a current hcsi_sinsurperson at the payer's
 * place. Tests change the status or related rows with update and then reopen or refresh the
 * container, because the pages read only what is stored. afterOperation calls a plugin's
 * afterDoOperation directly, reaching code that clicking validatemap does not reach because the
 * licence notice stops it.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.util.SITURLHelper;

class SinsurFileBasePluginTest {

    /**
     * Warning the container shows when the employee has no primary position relation in effect.
     */
    private static final String NO_PRIMARY = "档案对应人员无主任职，请及时修改。";

    /**
     * Ids saved by clear. Tests edit rel to trigger the warning, and read file's status back
     * through status().
     */
    private long employee;

    private long rel;

    private long file;

    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.login(7L);
        long place = save("bd_admindivision", "name", "深圳");
        long org = save("bos_org", "name", "深圳社保中心");
        long payer = save("sitbs_welfarepayer", "name", "金蝶", "org", org, "placeofwelfare", place);
        long person = save("hrpi_person", "name", "张三", "headsculpture", "/img/zs.png");
        employee = save("hrpi_employee", "name", "张三", "empnumber", "E01", "person", person);
        // A primary, current relation with businessstatus 1 gives no warning on open.
        rel = save("hrpi_empposorgrel", "employee", employee, "isprimary", true, "iscurrentversion", true, "datastatus", "1", "businessstatus", "1");
        // The file starts saved (A) with no hcsi_sinsurfilestd, which is why the base page opens
        // in ADDNEW while the other two pages open in VIEW.
        file = save("hcsi_sinsurfile", "number", "000900", "name", "张三", "status", "A", "employee", employee, "person", person,
            "org", org, "welfarepayer", payer);
        // This current person at the payer's place counts as a saved person page when submitting.
        save("hcsi_sinsurperson", "person", person, "placeofwelfare", place, "iscurrentversion", true);
    }

    /**
     * Loads the object, sets one property and saves it straight to the store. Open pages see the
     * change only after they are reopened or refreshed.
     */
    private static void update(String entity, long id, String key, Object value) {
        DynamicObject obj = DataStore.load(entity, id);
        obj.set(key, value);
        DataStore.save(obj);
    }

    private static Screen container() {
        // Follows the number link of the first list row. With one file stored, that row is the
        // setup file.
        return Screen.openList("hcsi_sinsurfile", null).clickHyperLink(0, "number").child("hcsi_filebase");
    }

    private String status() {
        // Reads the status from the store, not from the page, so assertions see what was actually
        // saved.
        return DataStore.load("hcsi_sinsurfile", file).getString("status");
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractFormPlugin> T plugin(Screen screen, Class<T> type) {
        // Takes the first plugin of the view that is an instance of the type. get throws
        // NoSuchElementException when none is registered.
        return (T) screen.view().getPlugins().stream().filter(type::isInstance).findFirst().get();
    }

    private static void afterOperation(Screen screen, Class<? extends AbstractFormPlugin> type, String key) {
        // Wraps the key in a FormOperate of type donothing and passes an empty OperationResult.
        plugin(screen, type).afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(screen.view(), key, "donothing", null), key, new OperationResult()));
    }

    @Test
    void openingShowsTheButtonsOfTheStatusAndWarnsWithoutAPrimaryAssignment() {
        Screen saved = container();
        // Status A shows only submit and no messages.
        assertTrue(saved.visible("bar_submit"));
        assertFalse(saved.visible("bar_unsubmit") || saved.visible("validatemap"));
        assertTrue(saved.messages().isEmpty());
        assertEquals(Arrays.asList(OperationStatus.VIEW, OperationStatus.VIEW, OperationStatus.ADDNEW), Arrays.asList(
            saved.child("hcsi_sinsurfile").view().getStatus(), saved.child("hcsi_sinsurperson").view().getStatus(), saved.child("hcsi_sinsurfilestd").view().getStatus()));

        // Status B with a relation whose businessstatus is 2 shows unsubmit and validate, and
        // gives the warning once.
        update("hcsi_sinsurfile", file, "status", "B");
        update("hrpi_empposorgrel", rel, "businessstatus", "2");
        Screen submitted = container();
        assertFalse(submitted.visible("bar_submit"));
        assertTrue(submitted.visible("bar_unsubmit") && submitted.visible("validatemap"));
        assertEquals(Collections.singletonList(NO_PRIMARY), submitted.messages());

        // Status C hides all three buttons. With islatestrecord set, no warning is shown.
        update("hcsi_sinsurfile", file, "status", "C");
        update("hrpi_empposorgrel", rel, "islatestrecord", true);
        Screen audited = container();
        assertFalse(audited.visible("bar_submit") || audited.visible("bar_unsubmit") || audited.visible("validatemap"));
        assertTrue(audited.messages().isEmpty());
    }

    @Test
    void submitNeedsAllPagesSavedAndThenSubmitsTheFile() {
        // Deleting the person leaves both the person page and the base page unsaved, so submit
        // names both.
        DataStore.delete("hcsi_sinsurperson", new HRBaseServiceHelper("hcsi_sinsurperson").query("", null)[0].getPkValue());
        Screen container = container().clickItem("bar_submit");
        assertEquals("社保人员信息、社保基数设置页面没有保存，不能进行提交操作。", container.lastMessage());
        // Saving a base leaves only the person page missing.
        save("hcsi_sinsurfilestd", "sinsurfile", file);
        assertEquals("社保人员信息页面没有保存，不能进行提交操作。", container().clickItem("bar_submit").lastMessage());
        // A new current person at the file's place of welfare lets submit pass: the stored status
        // becomes B, unsubmit shows, and the file page reloads with B.
        save("hcsi_sinsurperson", "person", DataStore.load("hcsi_sinsurfile", file).get("person_id"), "placeofwelfare",
            DataStore.load("hcsi_sinsurfile", file).get("welfarepayer.placeofwelfare.id"), "iscurrentversion", true);
        container = container().clickItem("bar_submit");
        assertEquals("B", status());
        assertTrue(container.visible("bar_unsubmit"));
        assertEquals("B", container.child("hcsi_sinsurfile").value("status"));
        // Submitting again from B is rejected with the file number as the prefix, and the status
        // stays B.
        container.operate("donothing_submit");
        assertEquals("000900：数据状态不符，不能提交。", container.lastMessage());
        assertEquals("B", status());
    }

    @Test
    void unsubmitDoesNotWaitForUnsavedPages() {
        update("hcsi_sinsurfile", file, "status", "B");
        Screen container = container();
        // The file page is put into edit mode, yet unsubmit still runs at once and sets the status
        // back to A.
        container.child("hcsi_sinsurfile").operate("edit");
        container.clickItem("bar_unsubmit");
        assertEquals("A", status());
        assertTrue(container.visible("bar_submit"));
    }

    @Test
    void validateEndsAtTheLicenceNotice() {
        update("hcsi_sinsurfile", file, "status", "B");
        save("hcsi_sinsurfilestd", "sinsurfile", file);
        // Validate opens the licence notice with noticeType FORBIDDEN and leaves the status at B.
        Screen container = container().clickItem("validatemap");
        assertEquals("FORBIDDEN", container.child("hrcs_certnotice").view().getFormShowParameter().getCustomParam("noticeType"));
        assertEquals("B", status());
    }

    @Test
    void behindTheLicenceChecksAuditAndSaveShowTheLicenceTip() {
        update("hcsi_sinsurfile", file, "status", "B");
        Screen list = Screen.openList("hcsi_sinsurfile", null).clickHyperLink(0, "number");
        Screen container = list.child("hcsi_filebase");
        // Running the container plugin's after-operation step for donothing_validate moves the
        // file to C, shows the OVER_LIMIT tip and hides validate.
        afterOperation(container, SinsurFileBasePlugin.class, "donothing_validate");
        assertEquals("C", status());
        assertEquals(SITCertCommonHelper.OVER_LIMIT, container.lastMessage());
        assertFalse(container.visible("validatemap"));
        // The edit plugin's saveafteraudit adds a second message. The list plugin's audit shows
        // the same tip on the list.
        afterOperation(container.child("hcsi_sinsurfile"), SinsurFileEdit.class, "saveafteraudit");
        assertEquals(2, container.messages().size());
        afterOperation(list, SinsurFileList.class, "audit");
        assertEquals(SITCertCommonHelper.OVER_LIMIT, list.lastMessage());
    }

    @Test
    void refreshReadsTheFileAndItsRecordsAgainAndCloseCloses() {
        long base = save("hcsi_sinsurfilestd", "sinsurfile", file);
        Screen container = container();
        // relateFileIds maps each related entity to the related record id as text; for example,
        // the saved base id becomes the value under hcsi_sinsurfilestd.
        Map<?, ?> related = container.view().getFormShowParameter().getCustomParam("relateFileIds");
        assertEquals(String.valueOf(base), related.get("hcsi_sinsurfilestd"));
        DataStore.delete("hcsi_sinsurfilestd", base);
        update("hcsi_sinsurfile", file, "status", "B");
        // After the base is deleted and the status set to B, refresh drops that entry, sets
        // isOnlyView to "true", shows unsubmit and reloads the file page.
        container.clickItem("bar_refresh");
        related = container.view().getFormShowParameter().getCustomParam("relateFileIds");
        assertFalse(related.containsKey("hcsi_sinsurfilestd"));
        assertEquals("true", container.view().getFormShowParameter().getCustomParam("isOnlyView"));
        assertTrue(container.visible("bar_unsubmit"));
        assertEquals("B", container.child("hcsi_sinsurfile").value("status"));
        assertTrue(container.clickItem("bar_close").closed());
    }

    @Test
    void theSummaryShowsTheFileItsPersonAndJob() {
        // A current labour relation and a job relation at level P5 feed the summary labels.
        save("hrpi_empentrel", "employee", employee, "laborreltype", save("hbss_laborreltype", "name", "全职"),
            "laborrelstatus", save("hbss_laborrelstatus", "name", "在职"), "iscurrentversion", true);
        save("hrpi_empjobrel", "employee", employee, "joblevel", save("hbjm_joblevelhr", "name", "P5"), "jobgrade",
            save("hbjm_jobgradehr"), "businessstatus", "1", "iscurrentversion", true);
        Screen summary = container().child("hcsi_filesummary");
        assertEquals(Arrays.asList("张三", "E01", "深圳社保中心", "金蝶", "深圳", "全职", "在职", "P5"), Arrays.asList(summary.text("name"),
            summary.text("empnumber"), summary.text("adminorg"), summary.text("company"), summary.text("workplacelabelap"),
            summary.text("laborreltype"), summary.text("laborrelstatus"), summary.text("joblevel")));
        // Workplace, labour status and save labels are shown, while job grade and audit labels
        // stay hidden.
        assertTrue(summary.visible("vectorapworkplace") && summary.visible("laborrelstatus") && summary.visible("savelabelap"));
        assertFalse(summary.visible("jobgradevec") || summary.visible("auditlabelap"));
        // The head picture url is "file:" plus the file store path plus the path stored on the
        // person.
        assertEquals("file:" + SITURLHelper.fileStore().getPath() + "/img/zs.png", summary.view().getControlState("headsculpture").get("url"));
        assertEquals("社保公积金管理组织", String.valueOf(summary.view().getControlState("vectorapadminorg").get("tips")));
        // Opening the summary directly with sinsur_file_id gives the same job level.
        assertEquals("P5", Screen.open("hcsi_filesummary", Collections.singletonMap("sinsur_file_id", file)).text("joblevel"));
    }

    @Test
    void anEmployeeSummaryShowsOnlyTheEmployeePart() {
        // With no head picture and only employeeId passed, the name is empty, the file-only labels
        // are hidden, and the default picture is used.
        update("hrpi_person", DataStore.load("hrpi_employee", employee).getLong("person_id"), "headsculpture", null);
        Screen summary = Screen.open("hcsi_filesummary", Collections.singletonMap("employeeId", employee));
        assertNull(summary.text("name"));
        assertFalse(summary.visible("company") || summary.visible("laborreltype") || summary.visible("joblevel") || summary.visible("joblevelvec"));
        assertEquals("/images/pc/emotion/default_person_82_82.png", summary.view().getControlState("headsculpture").get("url"));
    }
}
