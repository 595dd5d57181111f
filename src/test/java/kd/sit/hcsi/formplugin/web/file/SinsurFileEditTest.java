/*
 * Drives the social insurance file card and its list through `Screen` against an in-memory
 * `DataStore`. Before each test the store is cleared, user 7 logs in as superuser, and a shared
 * organisation, country, place, payer and admin organisation are saved. The helpers build
 * employees and stored files, and leave the ids of the last person, assignment and department
 * record in fields that later assertions read. The card embeds a person page, reached through an
 * id in its page cache. The tests cover F7 filters, the confirm questions whose No or Cancel
 * restores the old value, the escrow theory payer and start-date syncing. They also cover saving,
 * history, changes after audit and the prompt shown when closing.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SinsurFileEditTest {

    /**
     * The question the card asks when the employee or the actual payer changes. Both change tests
     * assert it before answering.
     */
    private static final String RESET_PERSON = "更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？";

    private long org;

    private long country;

    private long place;

    private long payer;

    private long adminorg;

    /**
     * This field, `rel` and `depemp` are overwritten by every `employee()` call, so after two
     * calls they hold the second employee's ids.
     */
    private long person;

    private long rel;

    private long depemp;

    /**
     * Each test starts from an empty store, so id lists and row counts depend only on that test's
     * saves. The superuser grant lets user 7 see every employee and country in the F7 lists.
     */
    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.login(7L);
        save("perm_grant", "user", 7L, "permitem", "superuser");
        org = save("bos_org", "name", "深圳社保中心");
        country = save("bd_country", "name", "中国");
        place = save("bd_admindivision", "name", "深圳");
        // The payer carries the same country and organisation that the card fields are set to, so
        // the payer F7 offers it. Its place is what a saved person record takes as its place of
        // welfare.
        payer = save("sitbs_welfarepayer", "name", "金蝶", "country", country, "org", org, "placeofwelfare", place);
        adminorg = save("haos_adminorghr", "name", "研发部");
    }

    /** An employee with a person, a current primary assignment in the organisation and its department record. */
    private long employee(String name, long orgId) {
        person = save("hrpi_person", "name", name);
        long employee = save("hrpi_employee", "name", name, "person", person);
        rel = save("hrpi_empposorgrel", "employee", employee, "adminorg", orgId, "isprimary", true, "iscurrentversion", true);
        DynamicObject emp = DataStore.load("hrpi_employee", employee);
        // The assignment can only be saved once the employee id exists, so the employee is
        // reloaded and linked back to it afterwards.
        emp.set("hrpi_empposorgrel", rel);
        DataStore.save(emp);
        // A department record with data status "1" tied to the primary assignment. This is the
        // record a picked employee fills into `depemphr` and `depemp`.
        depemp = save("hrpi_depemp", "person", person, "adminorg", orgId, "datastatus", "1", "hrpi_empposorgrel", rel);
        return employee;
    }

    /**
     * Saves a file for a fresh employee with fixed number, organisation, region, payer and an
     * epoch start date. It then applies `values` as name/value pairs and saves again, so `values`
     * must have an even length.
     */
    private long storedFile(Object... values) {
        long employee = employee("张三", adminorg);
        long id = save("hcsi_sinsurfile", "number", "000900", "employee", employee, "employeehr", employee, "person", person,
            "depemp", depemp, "org", org, "manageregion", country, "welfarepayer", payer, "bsed", new Date(0L));
        DynamicObject file = DataStore.load("hcsi_sinsurfile", id);
        for (int i = 0; i < values.length; i += 2) {
            file.set((String) values[i], values[i + 1]);
        }
        DataStore.save(file);
        return id;
    }

    private static Screen personPage(Screen card) {
        // The embedded person page is found by the view id that the card stores under
        // "personPageId" in its page cache.
        return Screen.of(card.view().getView(card.view().getPageCache().get("personPageId")));
    }

    private Screen newCardWithPayer() {
        // Region and organisation are set first because the payer F7 returns nothing until both
        // are filled.
        return Screen.open("hcsi_sinsurfile").set("manageregion", country).set("org", org).pick("welfarepayer", payer);
    }

    @Test
    void aNewCardShowsTipsAndEmbedsThePersonPage() {
        save("hrcs_fieldtips", "formid", "hcsi_sinsurfile", "fieldkey", "bsed", "tips", "次月生效");
        Screen card = Screen.open("hcsi_sinsurfile");
        assertEquals("次月生效", String.valueOf(card.view().getControlState("bsed").get("tips")));
        assertEquals(Boolean.TRUE, card.view().getControlState("employeehr").get("mustinput"));
        assertFalse(card.visible("advtoolbar"));
        assertNotNull(card.view().getControlState("flexpanelap").get("cstyles"));
        assertEquals("hcsi_sinsurperson", personPage(card).view().getFormId());
        assertEquals("addtaxfileflex", personPage(card).view().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void aStoredCardCopiesTheDepartmentAndFollowsEscrow() {
        long group = save("hbss_empgroup", "name", "总部");
        save("hbss_empgroup", "name", "分部");
        // The grant names only the first group, so the group F7 offers just that one and leaves
        // out the second group saved above.
        save("perm_grant", "user", 7L, "entity", "hcsi_sinsurfile", "permitem", "4715a0df000000ac", "empgroup", group);
        Screen card = Screen.openBill("hcsi_sinsurfile", storedFile(), null);
        assertFalse(card.visible("addtaxfileflex"));
        assertEquals(Boolean.TRUE, card.view().getControlState("advconap").get("collapseable"));
        assertEquals(Collections.singletonList(group), card.f7("empgroup").pks());
        assertEquals(depemp, card.value("depemphr_id"));
        assertFalse(card.visible("welfarepayertheory"));
        assertEquals(payer, card.value("welfarepayertheory_id"));

        // With escrow on, the theory payer is shown, required and empty, and opening the file must
        // not mark the model as changed.
        Screen escrow = Screen.openBill("hcsi_sinsurfile", storedFile("isescrowstaff", true), null);
        assertTrue(escrow.visible("welfarepayertheory"));
        assertEquals(Boolean.TRUE, escrow.view().getControlState("welfarepayertheory").get("mustinput"));
        assertNull(escrow.value("welfarepayertheory"));
        assertFalse(escrow.view().getModel().getDataChanged());
    }

    @Test
    void theEmployeeF7OffersEmployeesOfPermittedOrganisations() {
        long mine = employee("张三", adminorg);
        long other = employee("李四", save("haos_adminorghr", "name", "财务部"));
        assertEquals(Arrays.asList(mine, other), Screen.open("hcsi_sinsurfile").f7("employeehr").pks());
        long stored = storedFile();
        RequestContext.login(8L);
        // User 8 is granted only the first admin organisation. The new card therefore offers only
        // the employee placed there, and a stored card offers no employee at all.
        save("perm_grant", "user", 8L, "entity", "hcsi_sinsurfile", "permitem", "47156aff000000ac", "org", adminorg);
        List<Object> offered = Screen.open("hcsi_sinsurfile").f7("employeehr").pks();
        assertTrue(offered.contains(mine) && !offered.contains(other));
        assertTrue(Screen.openBill("hcsi_sinsurfile", stored, null).f7("employeehr").pks().isEmpty());
    }

    @Test
    void changingTheEmployeeAsksAndNoRestoresEmployeeAndDepartment() {
        long first = employee("张三", adminorg);
        long firstPerson = person;
        long firstDepemp = depemp;
        long credential = save("hrpi_percre", "person", person, "number", "440300", "ismajor", true);
        long second = employee("李四", save("haos_adminorghr", "name", "财务部"));
        // The first pick fills number, person, department, admin organisation and the person
        // page's major credential, without a question, since no employee was chosen before.
        Screen card = Screen.open("hcsi_sinsurfile").pick("employeehr", first);
        Object number = card.value("number");
        assertNotNull(number);
        assertNull(card.question());
        assertEquals(firstPerson, card.value("person_id"));
        assertEquals(firstDepemp, card.value("depemphr_id"));
        assertEquals(firstDepemp, card.value("depemp_id"));
        assertEquals(adminorg, card.value("adminorg_id"));
        assertEquals(credential, personPage(card).value("percre_id"));

        card.pick("employeehr", second);
        // The department already follows the new employee before the question is answered. That is
        // why No must put back the department, the admin organisation and the person page as well
        // as the employee.
        assertEquals(depemp, card.value("depemphr_id"));
        assertEquals(RESET_PERSON, card.question());
        card.answer(MessageBoxResult.No);
        assertEquals(first, card.value("employeehr_id"));
        assertEquals(Arrays.asList(firstDepemp, adminorg), Arrays.asList(card.value("depemphr_id"), card.value("adminorg_id")));
        assertEquals(firstPerson, personPage(card).value("person_id"));

        card.pick("employeehr", second).answer(MessageBoxResult.Yes);
        assertEquals(second, card.value("employee_id"));
        // The number generated on the first pick is kept when the employee is replaced.
        assertEquals(number, card.value("number"));
        assertEquals(second, personPage(card).value("employee_id"));
    }

    @Test
    void changingThePayerAsksAndNoRestoresIt() {
        long other = save("sitbs_welfarepayer", "name", "金蝶南山", "country", country, "org", org, "placeofwelfare", place);
        Screen card = newCardWithPayer();
        assertNull(card.question());
        // Only changing an already chosen payer asks; the first pick in `newCardWithPayer` asked
        // nothing.
        card.pick("welfarepayer", other);
        assertEquals(RESET_PERSON, card.question());
        card.answer(MessageBoxResult.No);
        assertEquals(payer, card.value("welfarepayer_id"));
        card.pick("welfarepayer", other).answer(MessageBoxResult.Yes);
        assertEquals(other, card.value("welfarepayer_id"));
    }

    @Test
    void thePayerF7NeedsRegionAndOrganisationAndOffersTheirPayers() {
        Screen card = Screen.open("hcsi_sinsurfile");
        // Each missing prerequisite yields a null F7 and its own message, region first and then
        // organisation.
        assertNull(card.f7("welfarepayer"));
        assertEquals(Arrays.asList("请先选择社保管理属地。", "请先选择社保公积金管理组织。"), card.messages());
        // These two payers each differ from the card in one respect, country or organisation, so
        // only the shared payer is offered once both fields are set.
        save("sitbs_welfarepayer", "name", "新加坡金蝶", "country", save("bd_country", "name", "新加坡"), "org", org);
        save("sitbs_welfarepayer", "name", "金蝶北京", "country", country, "org", save("bos_org", "name", "北京社保中心"));
        card.set("manageregion", country);
        assertNull(card.f7("welfarepayer"));
        assertEquals("请先选择社保公积金管理组织。", card.lastMessage());
        assertEquals(Collections.singletonList(payer), card.set("org", org).f7("welfarepayer").pks());
    }

    @Test
    void theRegionF7OffersPermittedCountriesToOtherUsers() {
        long other = save("bd_country", "name", "新加坡");
        assertEquals(Arrays.asList(country, other), Screen.open("hcsi_sinsurfile").f7("manageregion").pks());
        RequestContext.login(8L);
        // The grant limits user 8 by the country rule to the second country alone, while superuser
        // 7 saw both countries.
        save("perm_grant", "user", 8L, "entity", "hcsi_sinsurfile", "permitem", "47156aff000000ac", "ruleprop", "country", "rulevalues", String.valueOf(other));
        assertEquals(Collections.singletonList(other), Screen.open("hcsi_sinsurfile").f7("manageregion").pks());
    }

    @Test
    void changingTheRegionAsksBeforeClearingThePayer() {
        long other = save("bd_country", "name", "新加坡");
        Screen card = newCardWithPayer().set("manageregion", other);
        assertEquals("切换后将清空“实际参保单位”，请确定是否切换。", card.question());
        // Cancel leaves both region and payer as they were; only OK switches the region and clears
        // the payer.
        card.answer(MessageBoxResult.Cancel);
        assertEquals(country, card.value("manageregion_id"));
        assertEquals(payer, card.value("welfarepayer_id"));
        card.set("manageregion", other).answer(MessageBoxResult.OK);
        assertEquals(other, card.value("manageregion_id"));
        assertNull(card.value("welfarepayer"));
    }

    @Test
    void theDepartmentF7NeedsAPersonAndOffersTheirDepartments() {
        Screen card = Screen.open("hcsi_sinsurfile");
        assertNull(card.f7("depemphr"));
        assertEquals("请先选择人员。", card.lastMessage());
        // The other employee's department record must not be offered, since the F7 is filtered by
        // the chosen person.
        employee("李四", adminorg);
        long employee = employee("张三", adminorg);
        long primary = depemp;
        long finance = save("haos_adminorghr", "name", "财务部");
        long second = save("hrpi_depemp", "person", person, "adminorg", finance, "datastatus", "2");
        // Records with status "1" and "2" are offered in save order, and the one with "-1" is left
        // out.
        save("hrpi_depemp", "person", person, "adminorg", finance, "datastatus", "-1");
        card.pick("employeehr", employee);
        assertEquals(Arrays.asList(primary, second), card.f7("depemphr").pks());
        card.pick("depemphr", second);
        assertEquals(second, card.value("depemp_id"));
        assertEquals(finance, card.value("adminorg_id"));
    }

    @Test
    void escrowShowsAnEmptyTheoryPayerAndEndingItTakesThePayer() {
        long other = save("sitbs_welfarepayer", "name", "金蝶南山");
        Screen card = newCardWithPayer().set("isescrowstaff", true);
        assertTrue(card.visible("welfarepayertheory"));
        assertEquals(Boolean.TRUE, card.view().getControlState("welfarepayertheory").get("mustinput"));
        assertNull(card.value("welfarepayertheory"));
        // Turning escrow off hides the theory payer and overwrites the chosen value with the
        // actual payer.
        card.pick("welfarepayertheory", other).set("isescrowstaff", false);
        assertFalse(card.visible("welfarepayertheory"));
        assertEquals(payer, card.value("welfarepayertheory_id"));
    }

    @Test
    void thePersonStartDateFollowsTheFileUntilTheUserSetsIt() {
        Screen card = Screen.open("hcsi_sinsurfile");
        Screen personPage = personPage(card);
        card.set("bsed", new Date(1000L));
        assertEquals(new Date(1000L), personPage.value("bsed"));
        card.set("bsed", new Date(2000L));
        assertEquals(new Date(2000L), personPage.value("bsed"));
        // Once the date is set on the person page itself, later changes to the card date no longer
        // reach it.
        personPage.set("bsed", new Date(5000L));
        card.set("bsed", new Date(3000L));
        assertEquals(new Date(5000L), personPage.value("bsed"));
    }

    @Test
    void savingANewFileChecksAndStoresThePersonThenOpensTheFile() {
        long employee = employee("张三", adminorg);
        Screen list = Screen.openList("hcsi_sinsurfile", null).operate("new");
        Screen card = list.child("hcsi_sinsurfile").pick("employeehr", employee);
        card.set("manageregion", country).set("org", org).operate("save");
        // Saving first reports the missing start date and actual payer, then the person page's
        // missing register type, and the card stays open until all three are filled.
        assertEquals(Arrays.asList("请填写“生效日期”。", "请填写“实际参保单位”。"), card.messages());
        card.pick("welfarepayer", payer).set("bsed", new Date(0L)).operate("save");
        assertEquals("请填写“户籍类型”。", card.lastMessage());
        assertFalse(card.closed());
        personPage(card).set("registertype", "1");
        card.operate("save");
        assertTrue(card.closed());
        assertEquals(1, list.rows().size());
        DynamicObject saved = new HRBaseServiceHelper("hcsi_sinsurperson").queryOne("", new kd.bos.orm.query.QFilter[0]);
        // The stored person record takes person and employee from the card and place from the
        // payer, and its `boid` equals its own id.
        assertEquals(Arrays.asList(person, employee, place, "1", saved.getPkValue()), Arrays.asList(saved.get("person_id"),
            saved.get("employee_id"), saved.get("placeofwelfare_id"), saved.get("registertype"), saved.get("boid")));
        Screen container = list.child("hcsi_filebase");
        // After saving, the list opens the file container with the new file's id, and the
        // container embeds the stored person record.
        assertEquals(list.pks().get(0), container.view().getFormShowParameter().getCustomParam("sinsur_file_id"));
        assertEquals(String.valueOf(saved.getPkValue()), container.child("hcsi_sinsurperson").view().getModel().getDataEntity().getString("id"));
    }

    @Test
    void aStoredPersonIsShownLockedAndNotSavedAgain() {
        long employee = employee("张三", adminorg);
        // A person record already stored for this person and the payer's place is loaded when that
        // payer is picked. It is shown locked and unchanged.
        save("hcsi_sinsurperson", "person", person, "placeofwelfare", place, "registertype", "2", "sinsuraccount", "S01", "bsed", new Date(0L));
        long nanshan = save("bd_admindivision", "name", "南山");
        long other = save("sitbs_welfarepayer", "name", "金蝶南山", "country", country, "org", org, "placeofwelfare", nanshan);
        Screen list = Screen.openList("hcsi_sinsurfile", null).operate("new");
        Screen card = list.child("hcsi_sinsurfile").pick("employeehr", employee).set("manageregion", country).set("org", org);
        Screen personPage = personPage(card);
        card.pick("welfarepayer", payer);
        assertEquals(Arrays.asList("2", "S01", new Date(0L)), Arrays.asList(personPage.value("registertype"), personPage.value("sinsuraccount"), personPage.value("bsed")));
        assertFalse(personPage.enabled("fs_baseinfo"));
        assertFalse(personPage.view().getModel().getDataChanged());

        // A payer with a different place drops the stored record: register type and account are
        // emptied, the card's new date is taken and the fields unlock.
        card.set("bsed", new Date(7000L)).pick("welfarepayer", other).answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(null, null, new Date(7000L)), Arrays.asList(personPage.value("registertype"), personPage.value("sinsuraccount"), personPage.value("bsed")));
        assertTrue(personPage.enabled("fs_baseinfo"));
        card.pick("welfarepayer", payer).answer(MessageBoxResult.Yes).operate("save");
        assertTrue(card.closed());
        // Going back to the first payer and saving reuses the stored record, so only one person
        // record exists.
        assertEquals(1, new HRBaseServiceHelper("hcsi_sinsurperson").count("hcsi_sinsurperson", null));
    }

    @Test
    void historyShowsTheVersionsOfTheFile() {
        long first = storedFile();
        // The first two files share `boid` equal to the first id, and the third file stays outside
        // that group, so history lists just the first two.
        long second = storedFile("boid", first);
        DynamicObject firstFile = DataStore.load("hcsi_sinsurfile", first);
        firstFile.set("boid", first);
        DataStore.save(firstFile);
        storedFile();
        Screen card = Screen.openBill("hcsi_sinsurfile", second, null).operate("showhisversion");
        assertEquals(Arrays.asList(first, second), card.child().pks());
    }

    @Test
    void changeAndSaveAfterAuditShowBsledAndEndAtTheLicenceNotice() {
        // Status "C" marks an audited file. The end-date field appears only after the
        // change-after-audit steps, and saving opens the notice form of type FORBIDDEN.
        long id = storedFile("status", "C");
        Screen card = Screen.openBill("hcsi_sinsurfile", id, null);
        assertFalse(card.visible("bsled"));
        card.operate("modifyafteraudit").operate("saveafteraudit");
        assertTrue(card.visible("bsled"));
        assertEquals("FORBIDDEN", card.child("hrcs_certnotice").view().getFormShowParameter().getCustomParam("noticeType"));

        DynamicObject file = DataStore.load("hcsi_sinsurfile", id);
        // Changing the stored modify time makes the card's copy stale, so the next save is refused
        // with a refresh message and opens no further form.
        file.set("modifytime", new Date());
        DataStore.save(file);
        int shown = card.view().getShownForms().size();
        card.operate("saveafteraudit");
        assertEquals("数据已被修改，请刷新后再操作。", card.lastMessage());
        assertEquals(shown, card.view().getShownForms().size());
    }

    @Test
    void closingWithChangesAsksAndExitsOnlyWhenTold() {
        long employee = employee("张三", adminorg);
        Screen list = Screen.openList("hcsi_sinsurfile", null).operate("new");
        Screen card = list.child("hcsi_sinsurfile").pick("employeehr", employee).close();
        // The prompt lists the changed fields of both the card and the person page. Cancel keeps
        // the card open.
        assertEquals("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。\n档案基本信息：档案编号，人员，任职经历，任职记录，行政组织\r\n"
            + "社保人员信息：人员，员工", card.question());
        card.answer(MessageBoxResult.Cancel);
        assertFalse(card.closed());
        // Yes closes without saving, so no container opens and the list stays empty.
        card.close().answer(MessageBoxResult.Yes);
        assertTrue(card.closed());
        assertNull(list.child("hcsi_filebase"));
        assertTrue(list.pks().isEmpty());
    }
}
