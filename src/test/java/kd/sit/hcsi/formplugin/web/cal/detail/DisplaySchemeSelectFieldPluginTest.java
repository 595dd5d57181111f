/*
 * Exercises the picker that chooses display items for a display scheme, driving it through the
 * Screen harness against an in-memory DataStore. setUp stores two display fields, three insurance
 * items (two in org 11, one in org 12) and one sum item, and keeps the ids the assertions compare
 * against. picker() saves a scheme whose single entry row holds the company item and opens the
 * picker for org 11. The grid, checked and tree helpers flatten the entry grid, the tree's checked
 * ids and the tree nodes into string lists for the assertions.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class DisplaySchemeSelectFieldPluginTest {

    /**
     * Record ids returned by save; the tests compare tree node ids and checked ids against their
     * String.valueOf forms.
     */
    private long name;

    private long personal;

    private long company;

    private long sum;

    @BeforeEach
    void setUp() {
        // Clearing first leaves no rows from earlier tests.
        DataStore.clear();
        name = save("hcsi_displayfield", "number", "namedb", "name", "姓名", "usage", "1020_S");
        // A display field with another usage value; the expected tree lists only 姓名 under the
        // preset group, so this one must stay out.
        save("hcsi_displayfield", "number", "dclname", "name", "申报姓名", "usage", "1010_S");
        personal = save("sitbs_insuranceitem", "number", "I1", "name", "养老个人", "org", 11L);
        company = save("sitbs_insuranceitem", "number", "I2", "name", "养老单位", "org", 11L);
        // Belongs to org 12, so the tree opened with orgId 11 must not show it.
        save("sitbs_insuranceitem", "number", "I3", "name", "他司项目", "org", 12L);
        sum = save("sitbs_sumitem", "number", "H1", "name", "养老合计", "org", 11L);
    }

    /** The item picker opened from a scheme holding the company item. */
    private Screen picker() {
        DynamicObject scheme = new HRBaseServiceHelper("hcsi_displayscheme").generateEmptyDynamicObject();
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("itemclasstype", "sitbs_insuranceitem");
        row.set("itemclass", company);
        // The scheme is stored before openBill, which opens it by primary key; the orgId parameter
        // selects whose items fill the tree.
        DataStore.save(scheme);
        return Screen.openBill("hcsi_displayscheme", scheme.getPkValue(), null).showForm("hcsi_dispschselfield",
            Collections.singletonMap("orgId", 11L));
    }

    private static List<String> grid(Screen picker) {
        List<String> names = new ArrayList<>();
        picker.view().getModel().getEntryEntity("fieldselectentry").forEach(row -> names.add(row.getString("itemclass.name")));
        return names;
    }

    private static List<String> checked(Screen picker) {
        return picker.view().<TreeView>getControl("treeviewap").getTreeState().getCheckedNodeIds();
    }

    @SuppressWarnings("unchecked")
    private static List<String> tree(Screen picker) {
        List<String> texts = new ArrayList<>();
        // Each top-level node is a group and its children follow it with a dash, so the preset
        // group yields 预置字段 then -姓名.
        for (TreeNode group : (List<TreeNode>) picker.state("treeviewap", "nodes")) {
            texts.add(group.getText());
            group.getChildren().forEach(node -> texts.add("-" + node.getText()));
        }
        return texts;
    }

    @Test
    void theTreeOffersPresetFieldsAndTheOrganisationsItemsAndTheSchemesItemsAreChosen() {
        Screen picker = picker();
        assertEquals(Arrays.asList("预置字段", "-姓名", "社保项目", "-养老个人", "-养老单位", "合计项目", "-养老合计"), tree(picker));
        assertEquals(Collections.singletonList(String.valueOf(company)), checked(picker));
        assertEquals(Collections.singletonList("养老单位"), grid(picker));
        assertEquals("sitbs_insuranceitem", picker.value("itemclasstype", 0));

        // Two display fields sharing number xx make opening the picker throw; after clearing,
        // opening without a scheme or orgId throws NumberFormatException.
        save("hcsi_displayfield", "number", "xx", "name", "重复", "usage", "1020_S");
        save("hcsi_displayfield", "number", "xx", "name", "重复", "usage", "1020_S");
        assertThrows(IllegalArgumentException.class, this::picker);
        DataStore.clear();
        assertThrows(NumberFormatException.class, () -> Screen.open("hcsi_displayscheme").showForm("hcsi_dispschselfield", null));
    }

    @Test
    void checkedItemsAreAddedOnceRemovedRowsUncheckMoveToPlacesARowAndOkReturnsTheRows() {
        Screen picker = picker();
        // Checking the group node id adds nothing by itself, and company is already a row, so only
        // 养老合计 and 姓名 are appended, after the existing row.
        picker.checkNodes("treeviewap", "sitbs_insuranceitem", String.valueOf(sum), String.valueOf(name), String.valueOf(company)).click("addfield");
        assertEquals(Arrays.asList("养老单位", "养老合计", "姓名"), grid(picker));

        assertEquals("只能选择一条记录。", picker.selectEntryRows("fieldselectentry", 0, 1).click("moveto").lastMessage());
        assertEquals("请选择要执行的数据。", picker.selectEntryRows("fieldselectentry").click("moveto").lastMessage());
        // Move-to needs exactly one selected row; row 2 (姓名) moved to row number 1 becomes first,
        // and a target of 9, beyond the grid size, puts row 0 last.
        picker.selectEntryRows("fieldselectentry", 2).click("moveto").child("hcsi_moveto").set("rownumber", 1).click("btnok");
        assertEquals(Arrays.asList("姓名", "养老单位", "养老合计"), grid(picker));
        picker.selectEntryRows("fieldselectentry", 0).click("moveto").child("hcsi_moveto").set("rownumber", 9).click("btnok");
        assertEquals(Arrays.asList("养老单位", "养老合计", "姓名"), grid(picker));

        assertEquals("请选中一行再进行操作。", picker.selectEntryRows("fieldselectentry").click("removefield").lastMessage());
        // Removing rows 0 and 2 also unchecks their tree nodes, leaving only the sum item checked.
        picker.selectEntryRows("fieldselectentry", 0, 2).click("removefield");
        assertEquals(Collections.singletonList("养老合计"), grid(picker));
        assertEquals(Collections.singletonList(String.valueOf(sum)), checked(picker));

        picker.click("btnsave");
        assertTrue(picker.closed());
        // Saving closes the picker and returns the remaining rows as a DynamicObjectCollection.
        assertEquals(sum, ((DynamicObjectCollection) picker.returned()).get(0).getLong("itemclass.id"));
    }

    @Test
    void searchesShowMatchingTreeNodesUnderTheirGroupsAndSelectMatchingRows() {
        Screen picker = picker().checkNodes("treeviewap", String.valueOf(personal)).click("addfield");
        // Filtering on 单位 keeps only the matching child under its group; checked ids survive for
        // nodes the filter hides.
        picker.enter("treesearchap", "单位");
        assertEquals(Arrays.asList("社保项目", "-养老单位"), tree(picker));
        assertEquals(Arrays.asList(String.valueOf(company), String.valueOf(personal)), checked(picker));
        picker.enter("treesearchap", "");
        // An empty search restores all seven entries: three groups and four items.
        assertEquals(7, tree(picker).size());
        picker.enter("columnsearchap", "个人");
        // The column search selects the matching row; 养老个人 was added after the company row, so it
        // is row 1.
        assertEquals(1, picker.view().<EntryGrid>getControl("fieldselectentry").getSelectRows()[0]);

        picker.selectEntryRows("fieldselectentry", 0, 1).click("removefield");
        // With both rows removed nothing is checked, so adding and saving each show a message and
        // the picker stays open.
        assertEquals("请先选择数据。", picker.click("addfield").lastMessage());
        assertEquals("请添加项目再确定。", picker.click("btnsave").lastMessage());
        assertFalse(picker.closed());
    }
}
