/*
 * Tests the declaration-person page opened from a declaration record, reusing the record-list
 * test's reset and helpers. Each test starts from files F1 and F2 for company1, a record generated
 * on the record list, and that record's id for mutex checks. The tests cover marking persons
 * declared and undeclaring them, exporting persons to a sheet subject to the record's mutex and
 * data permissions, and updating persons, which only succeeds before the record is locked.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.cells;
import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.file;
import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.generate;
import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.logs;
import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.record;
import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.save;
import static kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest.sheet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.Screen;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordListTest;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class DclPersonOpListTest {

    private Screen list;

    private String recordId;

    @BeforeEach
    void clear() {
        // Runs the record-list reset on a fresh instance, then adds two files before generating,
        // so the record starts with persons for F1 and F2.
        new DclRecordListTest().clear();
        file("F1", DclRecordListTest.company1, true);
        file("F2", DclRecordListTest.company1, true);
        list = generate(Screen.openList("hcsi_dclrecord", null), DclRecordListTest.company1);
        // Row 0 holds the generated record; its id is used for the mutex queries below.
        recordId = ((AbstractListView) list.view()).getRows().get(0).getString("id");
    }

    /**
     * Clicks the record row's name hyperlink and takes the "hcsi_dclperson" page it opens.
     */
    private Screen persons(int recordRow) {
        return list.clickHyperLink(recordRow, "name").child("hcsi_dclperson");
    }

    /**
     * Joins each row's declarestatus in row order; for example "01" means row 0 (F1) undeclared
     * and row 1 (F2) declared.
     */
    private static String statuses(Screen persons) {
        StringBuilder out = new StringBuilder();
        persons.rows().forEach(row -> out.append(row.get("declarestatus")));
        return out.toString();
    }

    /**
     * Queries the record's mutex info with an empty operation key; the tests expect false after
     * each operation.
     */
    private boolean locked() {
        return MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", recordId, "").isSuccess();
    }

    @Test
    void marksSelectedOrAllPersonsDeclaredAndUndeclares() {
        Screen persons = persons(0);
        // With row 1 selected, marking asks no question and changes only that row.
        persons.selectRows(1).clickItem("tblmarkdeclare");
        assertNull(persons.question());
        assertEquals("01", statuses(persons));
        // Undeclaring both rows resets row 1, while F1, never declared, is reported as having the
        // wrong status.
        persons.selectRows(0, 1).clickItem("tblundeclare");
        assertEquals("00", statuses(persons));
        assertEquals("F1：数据状态不符，不能取消申报。", persons.lastMessage());
        assertFalse(locked());

        // With nothing selected, marking first asks to mark all undeclared persons of the record:
        // No leaves "00", Yes gives "11".
        persons.selectRows().clickItem("tblmarkdeclare");
        assertEquals("未选择人员，将把当前申报记录的全部未申报人员标记为已申报，是否继续？", persons.question());
        assertFalse(locked());
        persons.answer(MessageBoxResult.No);
        assertEquals("00", statuses(persons));
        persons.clickItem("tblmarkdeclare").answer(MessageBoxResult.Yes);
        assertEquals("11", statuses(persons));
        assertFalse(locked());

        // Record R9 in status A becomes list row 1; marking all on its person page reports nothing
        // to mark and still leaves no mutex on that record.
        record("R9", "A");
        list.operate("refresh");
        Screen empty = persons(1);
        empty.clickItem("tblmarkdeclare").answer(MessageBoxResult.Yes);
        assertEquals("没有需要标记为已申报的人员。", empty.lastMessage());
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", ((AbstractListView) list.view()).getRows().get(1).getString("id"), "").isSuccess());
    }

    @Test
    void exportsSelectedOrFilteredPersonsUnlessTheRecordIsBusy() throws Exception {
        Screen persons = persons(0);
        // While the "donothing_lock" mutex is held, export refuses with a busy message and no
        // download; it is released so the later exports can run.
        MutexServiceHelper.require("hcsi_dclrecord", recordId, "donothing_lock");
        persons.clickItem("tblexport");
        assertEquals("申报记录正在执行“锁定”操作，无法执行“导出申报人员”操作。", persons.lastMessage());
        assertTrue(persons.downloads().isEmpty());
        MutexServiceHelper.release("hcsi_dclrecord", recordId, "donothing_lock");

        persons.selectRows(1).clickItem("tblexport");
        // Exporting selected row 1 gives a sheet whose last row index is 1, a header plus one data
        // row, starting with F2.
        Sheet sheet = sheet(persons.downloads().get(0));
        assertEquals("F2", cells(sheet, 1).get(0));
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("导出申报人员成功。", logs().get(logs().size() - 1));
        assertFalse(locked());
        // With nothing selected, export follows the current search filter, so only F1 is written.
        persons.search(new QFilter("name", "=", "人员F1")).selectRows().clickItem("tblexport");
        assertEquals("F1", cells(sheet(persons.downloads().get(1)), 1).get(0));

        // User 8's export grant is limited to F2's file id, so exporting row 0 (F1) after clearing
        // the search finds nothing and logs a failure.
        RequestContext.login(8L);
        List<DynamicObject> files = DataStore.query("hcsi_sinsurfile", Arrays.asList(new QFilter("number", "=", "F2")), null);
        save("perm_grant", "user", 8L, "entity", "hcsi_dclperson", "permitem", "donothing_export_person", "ruleprop", "sinsurfile", "rulevalues", files.get(0).getString("id"));
        persons.search().selectRows(0).clickItem("tblexport");
        assertEquals("没有可导出的数据。", persons.lastMessage());
        assertEquals("导出申报人员失败。", logs().get(logs().size() - 1));
        assertFalse(locked());
    }

    @Test
    void updatesThePersonsOfAnOpenRecordOnly() {
        Screen persons = persons(0);
        // F3 added after generation is picked up by update, giving three rows; a second update
        // finds nothing new.
        file("F3", DclRecordListTest.company1, true);
        persons.clickItem("tblupdate");
        assertEquals("申报人员已更新。", persons.lastMessage());
        assertEquals(3, persons.rows().size());
        persons.clickItem("tblupdate");
        assertEquals("没有需要生成或更新的申报数据。", persons.lastMessage());

        // Once the record is locked from the list, update is refused and F4 is never added.
        list.selectRows(0).clickItem("tbllock");
        file("F4", DclRecordListTest.company1, true);
        persons.clickItem("tblupdate");
        assertEquals("申报记录已锁定或已废弃，不能更新人员。", persons.lastMessage());
        // Opening the persons again while the page is open yields the same view. After closing, a
        // new page still refuses update with only that message, keeps three rows, and carries
        // dclStatus "D" in its custom parameters.
        Screen lockedPage = persons(0);
        assertEquals(persons.view(), lockedPage.view());
        persons.close();
        Screen reopened = persons(0);
        reopened.clickItem("tblupdate");
        assertEquals(Arrays.asList("申报记录已锁定或已废弃，不能更新人员。"), reopened.messages());
        assertEquals(3, reopened.rows().size());
        Map<String, Object> params = reopened.view().getFormShowParameter().getCustomParams();
        assertEquals("D", params.get("dclStatus"));
    }
}
