/*
 * Tests the form that edits a file's insurance bases. It also provides static builders (d, type,
 * std, file, insured) that SinSurBaseExportTest reuses. world() creates an org, a payer, a pension
 * type and a multi-area injury type. It also adds a standard with a pension row (truncation "1",
 * limits 30000 and 3000) and an injury row without limits, plus the audited file F001. Each test
 * opens the page with sinsur_file_id, the way the file container does. It then steps through the
 * start date, the standard choice, the insured switches, saving and the base calculation lock.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static kd.sit.hcsi.TestData.obj;
import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class SinSurFileStdEditTest {

    static final MessageBoxResult YES = MessageBoxResult.Yes;
    static final MessageBoxResult NO = MessageBoxResult.No;

    long org;
    long payer;
    long pension;
    long injury;
    long std;
    long file;

    /**
     * Converts a day string with DateProp, so expected dates come from the same conversion as
     * values set by text.
     */
    static Date d(String day) {
        return (Date) new DateProp().convert(day);
    }

    /**
     * Adds one attrentry row per insurance property id.
     */
    static long type(String name, boolean multiArea, long... props) {
        DynamicObject type = obj("sitbs_welfaretype", "name", name, "number", name, "multiarea", multiArea);
        for (long p : props) {
            type.getDynamicObjectCollection("attrentry").addNew().set("insuranceprop", p);
        }
        return save(type);
    }

    /** A standard linked to the payer; a type row: type id, personal truncation, upper and lower limits. */
    static long std(String name, long org, long payer, String bsed, Object[]... rows) {
        // Each row's upper and lower limits are copied into both the personal and company columns.
        // Passing no rows gives a standard with no types.
        DynamicObject std = obj("sitbs_sinsurstd", "number", name, "name", name, "org", org, "bsed", d(bsed));
        for (Object[] r : rows) {
            DynamicObject row = std.getDynamicObjectCollection("stdentryentity").addNew();
            row.set("insurtype", r[0]);
            row.set("personaltruncation", r[1]);
            row.set("personalupperlimit", r[2]);
            row.set("personallowerlimit", r[3]);
            row.set("companyupperlimit", r[2]);
            row.set("companylowerlimit", r[3]);
        }
        long id = save(std);
        // The payer link is what lets the file's page and the export dialog find the standard
        // through the payer.
        save("sitbs_coanddimref", "number", name, "name", name + "关联", "welfarepayer", payer, "sinsurstd", id);
        return id;
    }

    static long file(String number, long payer, long org) {
        // Every file made here shares person index 9, so F001 and F002 belong to one person. The
        // duplicate-insurance tests rely on this.
        return save("hcsi_sinsurfile", "number", number, "name", "张三", "personindexid", 9L, "welfarepayer", payer, "org", org, "status", "C");
    }

    /** Stored bases of a file that insure the welfare type from the date on. */
    static long insured(long file, long std, long type, String from) {
        // One entry row marks the type insured from the given date.
        DynamicObject bases = obj("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", std, "bsed", d(from));
        DynamicObject row = bases.getDynamicObjectCollection("entryentity").addNew();
        row.set("welfaretypeid", type);
        row.set("insured", true);
        row.set("entrybsed", d(from));
        return save(bases);
    }

    @BeforeEach
    void world() {
        DataStore.clear();
        org = save("bos_org", "name", "总部");
        payer = save("sitbs_welfarepayer", "name", "深圳单位", "org", org);
        pension = type("养老保险", false, 1010, 1020, 1030, 1040, 1050, 1060);
        injury = type("工伤保险", true, 1020, 1050);
        std = std("深圳标准", org, payer, "2020-01-01", new Object[] {pension, "1", 30000, 3000}, new Object[] {injury, null, null, null});
        file = file("F001", payer, org);
    }

    Screen page() {
        return Screen.open("hcsi_sinsurfilestd", Collections.singletonMap("sinsur_file_id", (Object) file));
    }

    @Test
    void openTakesTheFileFromTheContainer() {
        Screen page = page();
        assertEquals(file, ((DynamicObject) page.value("sinsurfile")).getLong("id"));
        // Opening a new page sets this page cache flag to "false".
        assertEquals("false", page.view().getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
    }

    @Test
    void pickStandardForTheStartDate() {
        long other = save("bos_org", "name", "分部");
        // 外部标准 belongs to another org, so it is never offered. The later standard carries only the
        // injury type.
        std("外部标准", other, payer, "2020-01-01");
        long later = std("新标准", org, payer, "2025-01-01", new Object[] {injury, null, null, null});
        Screen page = page();
        // Without a start date the picker refuses and opens nothing. Before every standard's start
        // it reports that none is available.
        page.f7("sinsurstd");
        assertEquals("请先维护生效日期。", page.lastMessage());
        assertNull(page.child());

        page.set("bsed", "2019-06-01").f7("sinsurstd");
        assertEquals("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。", page.lastMessage());

        // On a date after both standards of org, two are listed with the newer first. Picking it
        // builds one row, for injury only.
        page.set("bsed", "2025-06-01").f7("sinsurstd");
        Screen list = page.child("sitbs_sinsurstd");
        assertEquals(2, list.rows().size());
        assertEquals("新标准", list.rows().get(0).get("name"));
        list.selectRows(0).click("btnok");
        assertTrue(list.closed());
        assertEquals(later, ((DynamicObject) page.value("sinsurstd")).getLong("id"));
        assertEquals(1, page.view().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void startDateBuildsRowsAndChangesAskFirst() {
        // Setting the date picks the only standard valid then. It builds pension row 0 and injury
        // row 1, insured, dated from bsed to the open end date, with the standard's limits. The
        // pension row allows a personal base, while the injury row allows only the company base,
        // and entry start dates are locked.
        Screen page = page().set("bsed", "2024-01-01");
        assertEquals(std, ((DynamicObject) page.value("sinsurstd")).getLong("id"));
        assertEquals("养老保险", page.value("welfaretype", 0));
        assertEquals(true, page.value("insured", 0));
        assertEquals(d("2024-01-01"), page.value("entrybsed", 1));
        assertEquals(d("2999-12-31"), page.value("entrybsled", 1));
        assertEquals("30000", page.value("personalupperlimit", 0));
        assertTrue(page.enabled("personalcontribution", 0) && page.enabled("companycontribution", 1));
        assertFalse(page.enabled("personalcontribution", 1) || page.enabled("entrybsed", 0));

        // Clearing the start date is refused, and the old value stays.
        page.set("bsed", "");
        assertEquals(d("2024-01-01"), page.value("bsed"));
        page.set("bsed", "2024-02-01");
        // Changing the date asks first, and while the question is open the standard picker opens
        // nothing. No restores the old date; Yes clears the standard and all rows.
        assertEquals("变更生效日期，需重新选择参保标准，是否继续？", page.question());
        page.f7("sinsurstd");
        assertNull(page.child());
        page.answer(NO);
        assertEquals(d("2024-01-01"), page.value("bsed"));
        page.set("bsed", "2024-02-01").answer(YES);
        assertNull(page.value("sinsurstd"));
        assertEquals(0, page.view().getModel().getEntryRowCount("entryentity"));

        long second = std("第二标准", org, payer, "2020-01-01", new Object[] {injury, null, null, null});
        // Switching standards asks first. No keeps the old one; Yes rebuilds rows from the new
        // one, leaving only injury.
        page.set("sinsurstd", std).set("sinsurstd", second);
        assertEquals("切换参保标准，会刷新险种结构，是否继续？", page.question());
        page.answer(NO);
        assertEquals(std, ((DynamicObject) page.value("sinsurstd")).getLong("id"));
        page.set("sinsurstd", second).answer(YES);
        assertEquals(1, page.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("工伤保险", page.value("welfaretype", 0));

        // Clearing the standard asks first, and Yes empties the rows.
        page.set("sinsurstd", null);
        assertEquals("删除参保标准，会清空险种基数，是否继续？", page.question());
        page.answer(NO);
        assertEquals(second, ((DynamicObject) page.value("sinsurstd")).getLong("id"));
        page.set("sinsurstd", null).answer(YES);
        assertNull(page.value("sinsurstd"));
        assertEquals(0, page.view().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void insuredOnlyWhereNoOtherFileOfThePersonInsures() {
        // F002 of the same person already insures pension from an earlier date. So pension row 0
        // starts not insured, with its personal base disabled.
        insured(file("F002", payer, org), std, pension, "2023-01-01");
        Screen page = page().set("bsed", "2024-01-01");
        assertEquals(false, page.value("insured", 0));
        assertFalse(page.enabled("personalcontribution", 0));

        // Turning pension back on is refused with a message naming F002, and the switch stays off.
        page.set("companycontribution", 1, "8000").set("insured", 0, true);
        assertEquals("同时间段内，该险种在人员社保档案：F002中已参保，不可重复参保。", page.lastMessage());
        assertEquals(false, page.value("insured", 0));

        // Turning injury off clears its company base and disables it. Turning it on enables only
        // the company base, since injury has no personal base.
        page.set("insured", 1, false);
        assertNull(page.value("companycontribution", 1));
        assertFalse(page.enabled("companycontribution", 1));
        page.set("insured", 1, true);
        assertTrue(page.enabled("companycontribution", 1));
        assertFalse(page.enabled("personalcontribution", 1));
    }

    /**
     * Reads the first stored bases row; these tests store at most one.
     */
    static DynamicObject stored() {
        return DataStore.query("hcsi_sinsurfilestd", Collections.emptyList(), null).get(0);
    }

    @Test
    void saveChecksBasesAsksAtLimitsAndRounds() {
        // An end date before the start date is refused. Then every missing base is listed: pension
        // personal and company, and injury company.
        Screen page = page().set("bsed", "2024-01-01").set("bsled", "2023-01-01").operate("save");
        assertEquals("生效时间不能大于失效时间。", page.lastMessage());
        page.set("bsled", null).operate("save");
        FormShowParameter result = page.child("bos_operationresult").view().getFormShowParameter();
        assertEquals("操作失败，失败原因：", result.getCaption());
        assertEquals(Arrays.asList("养老保险的个人缴费基数未填写。", "养老保险的单位缴费基数未填写。", "工伤保险的单位缴费基数未填写。"), result.getCustomParam("messages"));
        // Personal 40000.6 is above the 30000 upper limit, and company 2000 is below the 3000
        // lower limit. The injury base is still missing.
        page.set("personalcontribution", 0, "40000.6").set("companycontribution", 0, "2000").operate("save");
        assertEquals("工伤保险的单位缴费基数未填写。", page.lastMessage());

        page.set("companycontribution", 1, "800").operate("save");
        // Both limit breaches are listed in one question. No stores nothing, and a second save
        // answered Yes stores the bases.
        assertEquals("“养老保险个人缴费基数”超出个人缴费基数上限。\n“养老保险单位缴费基数”低于单位缴费基数下限。\n是否继续？", page.question());
        page.answer(NO);
        assertTrue(DataStore.query("hcsi_sinsurfilestd", Collections.emptyList(), null).isEmpty());
        page.operate("save").answer(YES);
        // Under the pension row's truncation setting, 40000.6 is stored as 40001.
        assertEquals(new BigDecimal("40001"), stored().getDynamicObjectCollection("entryentity").get(0).getBigDecimal("personalcontribution"));
        assertTrue(page.lastMessage().startsWith("工伤保险：无法匹配到唯一的参保标准数据"));
        assertTrue(page.lastMessage().endsWith("\r\n已根据参保标准中设置的舍位方式处理各险种基数。"));
    }

    @Test
    void saveRefusesTypesInsuredElsewhereAndTooLongBases() {
        Screen page = page().set("bsed", "2024-01-01").set("personalcontribution", 0, "5000")
            .set("companycontribution", 0, "5000").set("companycontribution", 1, "5000");
        // The other file's insurance is created after the page is filled, so the check at save
        // time finds it and refuses.
        long elsewhere = insured(file("F002", payer, org), std, pension, "2023-01-01");
        page.operate("save");
        assertEquals("同时间段内，养老保险在人员社保档案：F002中已参保，请将参保开关关闭。", page.lastMessage());
        DataStore.delete("hcsi_sinsurfilestd", elsewhere);
        // 123456789012.4 has 12 integer digits, beyond the 11-digit limit. After Yes to the limit
        // question, the save is still refused and nothing is stored.
        page.set("personalcontribution", 0, "123456789012.4").operate("save").answer(YES);
        assertEquals("养老保险的个人缴费基数超出系统限制最大长度11位，输入失败。", page.lastMessage());
        assertTrue(DataStore.query("hcsi_sinsurfilestd", Collections.emptyList(), null).isEmpty());
    }

    @Test
    void editRefillsLimitsFromTheStandard() {
        page().set("bsed", "2024-01-01").set("personalcontribution", 0, "5000").set("companycontribution", 0, "5000")
            .set("companycontribution", 1, "5000").operate("save");
        // After saving, the standard's personal upper limit is raised to 40000. Reopening shows
        // the stored 30000 until edit refreshes it from the standard.
        DynamicObject standard = DataStore.load("sitbs_sinsurstd", std);
        standard.getDynamicObjectCollection("stdentryentity").get(0).set("personalupperlimit", 40000);
        save(standard);
        Screen page = Screen.openBill("hcsi_sinsurfilestd", stored().getPkValue(), Collections.singletonMap("sinsur_file_id", (Object) file));
        assertEquals("30000", page.value("personalupperlimit", 0));
        assertEquals("40000", page.operate("edit").value("personalupperlimit", 0));
    }

    @Test
    void closingANewPageFreesTheBaseCalculationLock() {
        String fileId = String.valueOf(file);
        // Takes the basecal lock on the file. After closing a new page, the lock-info query must
        // no longer report success.
        MutexServiceHelper.require("hcsi_sinsurfile", fileId, "basecal");
        page().close();
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurfile", fileId, "basecal").isSuccess());
    }
}
