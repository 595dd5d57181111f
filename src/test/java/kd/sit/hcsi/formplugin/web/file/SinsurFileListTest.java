/*
 * Tests the social insurance file list through the in-memory Screen harness. Each test starts from
 * an empty DataStore with user 7 logged in and seeds file rows with the file helper. It then opens
 * the list or a lookup from another form and checks rows, visible controls, child forms, messages
 * and stored fields. The tests name files with status A saved, B submitted and C audited. The
 * delete and status-change cases check those statuses against what each operation accepts.
 */
package kd.sit.hcsi.formplugin.web.file;

import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class SinsurFileListTest {

    /**
     * Runs before every test so rows and ids from earlier tests never reach the next one. The
     * login sets user 7, the user that the perm_grant rows in the group test refer to.
     */
    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.login(7L);
    }

    /**
     * Saves a file with its number and status, then reloads it and applies the extra values as
     * alternating property name and value. An odd count of extras would fail at values[i + 1]. For
     * example, file("05", "C", "datastatus", "-1") stores a status-C file whose datastatus is
     * "-1".
     */
    private static long file(String number, String status, Object... values) {
        long id = save("hcsi_sinsurfile", "number", number, "status", status);
        DynamicObject file = DataStore.load("hcsi_sinsurfile", id);
        for (int i = 0; i < values.length; i += 2) {
            file.set((String) values[i], values[i + 1]);
        }
        // A second save is needed because the extra properties are set on the reloaded object
        // after the first save.
        DataStore.save(file);
        return id;
    }

    private static String status(long fileId) {
        return DataStore.load("hcsi_sinsurfile", fileId).getString("status");
    }

    /**
     * Collects one column from the visible rows in row order, so a test can compare it with an
     * ordered list of numbers.
     */
    private static List<Object> column(Screen list, String key) {
        return Arrays.asList(list.rows().stream().map(r -> r.get(key)).toArray());
    }

    @Test
    void openingSetsTheHrParamsAndHidesHistoryItems() {
        Screen list = Screen.openList("hcsi_sinsurfile", null);
        FormShowParameter p = list.view().getFormShowParameter();
        assertEquals("hcsi_sinsurfile", p.getCustomParam("customHREntityNumber"));
        assertEquals("47150e89000000ac", p.getCustomParam("customHRPermItemId"));
        // The OR fails if any one of the three controls is visible, so all three must be hidden.
        assertFalse(list.visible("deletehisbtn") || list.visible("confirmchange") || list.visible("listoperatecol"));
    }

    @Test
    void aPickerOfAnotherFormOffersFilesByItsType() {
        file("01", "A");
        file("02", "B");
        file("03", "C");
        file("04", "E");
        // The plain list still shows all five files. The type "1" lookup offers only 01 (A) and 03
        // (C), and type "2" offers only 03. So 05, though status C, is dropped by its datastatus
        // of "-1", and B and E files are never offered.
        file("05", "C", "datastatus", "-1");
        assertEquals(5, Screen.openList("hcsi_sinsurfile", null).rows().size());
        assertEquals(Arrays.asList("01", "03"), column(Screen.lookup("hcsi_sinsurfile", "hcsi_sinsurbaseexport", Collections.singletonMap("f7type", "1")), "number"));
        assertEquals(Collections.singletonList("03"), column(Screen.lookup("hcsi_sinsurfile", "hcsi_genbasepre", Collections.singletonMap("f7type", "2")), "number"));
    }

    @Test
    void hasBaseColumnTellsWhichFilesHaveBases() {
        // A base row pointing at file 01 makes its column read 是 while 02, with no base row, reads
        // 否.
        save("hcsi_sinsurfilestd", "sinsurfile", file("01", "A"));
        file("02", "A");
        assertEquals(Arrays.asList("是", "否"), column(Screen.openList("hcsi_sinsurfile", null), "issetsinsurbase"));
    }

    @Test
    void aFileOpensFromItsNumberInTheContainerButPicksInALookup() {
        long id = file("01", "A");
        // In a plain list the number link opens the file inside the hcsi_filebase container, which
        // gets the id as sinsur_file_id. In a lookup the same click opens the file form directly,
        // with no container.
        Screen list = Screen.openList("hcsi_sinsurfile", null).clickHyperLink(0, "number");
        Screen container = list.child("hcsi_filebase");
        assertEquals(id, (long) container.view().getFormShowParameter().getCustomParam("sinsur_file_id"));
        assertEquals(id, container.child("hcsi_sinsurfile").view().getModel().getDataEntity().getPkValue());

        Screen lookup = Screen.lookup("hcsi_sinsurfile", "hcsi_genbasepre", null).clickHyperLink(0, "number");
        assertNull(lookup.child("hcsi_filebase"));
        assertNotNull(lookup.child("hcsi_sinsurfile"));
    }

    @Test
    void auditEndsAtTheLicenceNotice() {
        long id = file("01", "B");
        // With nothing selected, audit opens no child form. With a row selected, it stops at the
        // licence notice with type FORBIDDEN, and the file keeps status B.
        Screen list = Screen.openList("hcsi_sinsurfile", null).operate("audit");
        assertNull(list.child());
        list.selectRows(0).operate("audit");
        assertEquals("FORBIDDEN", list.child("hrcs_certnotice").view().getFormShowParameter().getCustomParam("noticeType"));
        assertEquals("B", status(id));
    }

    @Test
    void deleteRemovesSavedFilesOnlyAndReloadsTheList() {
        file("01", "A");
        long audited = file("02", "C");
        file("03", "A");
        // Rows 0 and 1 are 01 (A) and 02 (C). Only 01 is deleted, 02 is reported by number, and
        // the reloaded list has 2 rows. Deleting the new row 1, file 03, leaves only the audited
        // file.
        Screen list = Screen.openList("hcsi_sinsurfile", null).selectRows(0, 1).operate("donothing_delete");
        assertEquals(Collections.singletonList("02：数据状态不符，不能删除。"), list.messages());
        assertEquals(2, list.rows().size());
        list.selectRows(1).operate("donothing_delete");
        assertEquals("删除成功。", list.lastMessage());
        assertEquals(Collections.singletonList(audited), list.pks());
    }

    @Test
    void statusChangeWritesTheChoiceOntoSavedAndAuditedFiles() {
        long saved = file("01", "A", "sinsurstatus", "normal", "bsed", new Date(0L));
        long submitted = file("02", "B", "sinsurstatus", "stop");
        long audited = file("03", "C");
        Screen list = Screen.openList("hcsi_sinsurfile", null);
        // Row 1 is the status-B file, so the operation is refused with a message and no dialog
        // opens.
        list.selectRows(1).operate("do_changesinsurstatus");
        assertEquals("请选择已保存或已审核的档案。", list.lastMessage());
        assertNull(list.child());

        // For a single saved file, the dialog is prefilled with that file's current sinsurstatus
        // and bsed.
        list.selectRows(0).operate("do_changesinsurstatus");
        Screen dialog = list.child("hcsi_filechangestatus");
        assertEquals("normal", dialog.value("sinsurstatus"));
        assertEquals("1970-01-01", HRDateTimeUtils.format((Date) dialog.value("bsed")));
        dialog.set("sinsurstatus", "stop").set("bsed", "2026-03-01").set("comment", "离职").click("btnok");
        DynamicObject file = DataStore.load("hcsi_sinsurfile", saved);
        assertEquals("stop", file.getString("sinsurstatus"));
        assertEquals("2026-03-01", HRDateTimeUtils.format(file.getDate("bsed")));
        assertEquals("离职", file.getString("comment"));
        assertEquals("stop", list.rows().get(0).get("sinsurstatus"));

        // With all three selected, the ids parameter holds only the A and C files. bsed starts
        // empty. After OK the B file is reported by number and left unchanged, while the saved
        // file keeps its earlier bsed because no date was entered.
        list.selectRows(0, 1, 2).operate("do_changesinsurstatus");
        dialog = list.child("hcsi_filechangestatus");
        assertEquals("[" + saved + "," + audited + "]", dialog.view().getFormShowParameter().getCustomParam("ids"));
        assertNull(dialog.value("bsed"));
        dialog.set("sinsurstatus", "normal").click("btnok");
        assertEquals("02：请选择已保存或已审核的档案。", list.lastMessage());
        assertEquals("normal", DataStore.load("hcsi_sinsurfile", audited).getString("sinsurstatus"));
        assertEquals("2026-03-01", HRDateTimeUtils.format(DataStore.load("hcsi_sinsurfile", saved).getDate("bsed")));
        assertEquals("stop", DataStore.load("hcsi_sinsurfile", submitted).getString("sinsurstatus"));
        assertEquals("B", status(submitted));
    }

    @Test
    void groupPickersOfferOnlyTheUsersGroups() {
        long mine = save("hbss_empgroup", "name", "总部");
        save("hbss_empgroup", "name", "分部");
        // Grants user 7 the group 总部 for this entity and permission item, so every group picker
        // and the column filter return only that group.
        save("perm_grant", "user", 7L, "entity", "hcsi_sinsurfile", "permitem", "47150e89000000ac", "empgroup", mine);
        Screen list = Screen.openList("hcsi_sinsurfile", null);
        assertEquals(Collections.singletonList(mine), list.filterF7("empgroup.id").pks());
        assertEquals(Collections.singletonList(mine), list.filterF7("empgroup.name").pks());
        assertEquals(Collections.singletonList(mine), list.columnFilter("empgroup.name").pks());
    }

    @Test
    void aLookupOfBaseFormsTakesAtMost5000Files() {
        // 5001 audited files. A lookup from hcsi_surbaseimport accepts 5000 rows silently and
        // refuses 5001 with a message. The same 5001-row pick from another parent form must only
        // complete without throwing.
        IntStream.range(0, 5001).forEach(i -> file(String.valueOf(i), "C"));
        Screen lookup = Screen.lookup("hcsi_sinsurfile", "hcsi_surbaseimport", null);
        lookup.selectRows(IntStream.range(0, 5000).toArray()).click("btnok");
        assertNull(lookup.lastMessage());
        lookup.selectRows(IntStream.range(0, 5001).toArray()).click("btnok");
        assertEquals("最多选择5000条数据。", lookup.lastMessage());
        Screen.lookup("hcsi_sinsurfile", "hcsi_otherform", null).selectRows(IntStream.range(0, 5001).toArray()).click("btnok");
    }

    @Test
    void licenceTopUpStoresNothingAndSalaryHistoryPassesThrough() {
        // Clicking addcertto3 must leave sitbs_certdetail empty, and the salaryfilehis operation
        // must raise no messages.
        Screen list = Screen.openList("hcsi_sinsurfile", null).clickItem("addcertto3");
        assertEquals(0, new HRBaseServiceHelper("sitbs_certdetail").count("sitbs_certdetail", null));
        list.operate("donothing_salaryfilehis");
        assertTrue(list.messages().isEmpty());
    }
}
