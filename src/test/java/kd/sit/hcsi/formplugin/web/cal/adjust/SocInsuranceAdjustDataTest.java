package kd.sit.hcsi.formplugin.web.cal.adjust;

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

    private long task;

    /** Items: I1 (personal, truncated to 角) and I2 of the pension the files insure, I3 of no standard, I4 of the medical they do not. */
    private String i1;

    private String i2;

    private String i3;

    private String i4;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext.login(1L);
        long period = save(obj("sitbs_sinsurperiod", "number", "202401", "startdate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31")));
        long payer = save(obj("sitbs_welfarepayer", "number", "P1", "name", "甲公司", "org", 11L));
        long pension = save(obj("sitbs_welfaretype", "number", "T1", "name", "养老保险", "country", 1000001L, "enable", "1"));
        long medical = save(obj("sitbs_welfaretype", "number", "T2", "name", "医疗保险", "country", 1000001L, "enable", "1"));
        long[] items = new long[5];
        for (int i = 0; i < items.length; i++) {
            items[i] = save(obj("sitbs_insuranceitem", "number", "I" + (i + 1), "name", "项目" + (i + 1), "org", 11L));
        }
        DynamicObject std = obj("sitbs_sinsurstd", "number", "S1", "name", "标准A");
        row(std, "stdentryentity", "insurtype", pension, "personalrate", new BigDecimal("8"), "companyrate", new BigDecimal("16"),
            "personalitem", items[0], "companyitem", items[1], "personaltruncation", "2");
        row(std, "stdentryentity", "insurtype", medical, "personalitem", items[3], "companyitem", items[4]);
        long stdId = save(std);
        for (String[] f : new String[][] {{"F001", "张三", "5000"}, {"F002", "李四", "3333.33"}}) {
            long file = save(obj("hcsi_sinsurfile", "number", f[0], "name", f[1], "status", "C", "iscurrentversion", true, "welfarepayer", payer,
                "bsed", Date.valueOf("2023-01-01")));
            DynamicObject base = obj("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", stdId, "bsed", Date.valueOf("2023-01-01"));
            row(base, "entryentity", "welfaretypeid", pension, "insured", true, "personalcontribution", new BigDecimal(f[2]),
                "companycontribution", new BigDecimal(f[2]));
            save(base);
        }
        save(obj("perm_grant", "user", 1L, "permitem", "superuser", "org", 0L));
        String uuid = UUID.randomUUID().toString();
        HRAppCache.get("socialCalParam_" + uuid).put("totalCount", 1);
        SocialInsuranceCalCheckThread thread = new SocialInsuranceCalCheckThread(uuid, period, Collections.singleton(payer),
            Collections.singleton(pension), RequestContext.get());
        List<Long> taskIds = thread.prepareTasks();
        thread.calculate(taskIds);
        task = taskIds.get(0);
        DynamicObject li = person("F002");
        row(li, "entryentity", "insuranceitem", items[2], "itemvalue", new BigDecimal("50"));
        save(li);
        i1 = String.valueOf(items[0]);
        i2 = String.valueOf(items[1]);
        i3 = String.valueOf(items[2]);
        i4 = String.valueOf(items[3]);
    }

    static DynamicObject obj(String entity, Object... values) {
        DynamicObject o = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    static void row(DynamicObject o, String entry, Object... values) {
        DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    static long save(DynamicObject o) {
        DataStore.save(o);
        return (Long) o.getPkValue();
    }

    private DynamicObject person(String file) {
        return new HRBaseServiceHelper("hcsi_calperson").queryOne("", new QFilter("filenumberdb", "=", file).toArray());
    }

    /** The item's value in the person's result, "-" when the result has no such item. */
    private String result(String file, String item) {
        for (DynamicObject line : person(file).getDynamicObjectCollection("entryentity")) {
            if (String.valueOf(line.getLong("insuranceitem_id")).equals(item)) {
                return String.valueOf(line.getBigDecimal("itemvalue"));
            }
        }
        return "-";
    }

    /** The adjustments of the file's record: item=srcvalue>adjvalue(issrc), or null without a record. */
    private List<String> record(String file) {
        DynamicObject record = new HRBaseServiceHelper("hcsi_sinsuradjrec").queryOne("", new QFilter("sinsurfile.number", "=", file).toArray());
        if (record == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (DynamicObject line : record.getDynamicObjectCollection("entryentity")) {
            out.add(line.getLong("insuranceitem_id") + "=" + line.getBigDecimal("srcvalue") + ">" + line.getBigDecimal("adjvalue") + "(" + line.getBoolean("issrc") + ")");
        }
        return out;
    }

    private static Screen details() {
        return Screen.openList("hcsi_sinsurtask", null).clickHyperLink(0, "number").child("hcsi_calperson");
    }

    private static Screen tmp(Screen data) {
        return data.child("hcsi_sinsurresultadjtmp");
    }

    private static List<Object> column(Screen page, String key) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : page.view().getModel().getEntryEntity("entryentity")) {
            Object v = row.get(key);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v);
        }
        return out;
    }

    private boolean locked() {
        return MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(task), "").isSuccess();
    }

    private static String lastLog() {
        return new HRBaseServiceHelper("bos_log").query("", null, "id desc")[0].getString("message");
    }

    /** F001 adjusted in the dialog of the details list: I1 to 123.5, I4 added as 30, memo "备注". */
    private Screen adjusted() {
        Screen list = details();
        Screen data = list.selectRows(0).clickItem("adjustdetail").child("hcsi_sinsurresultadj");
        tmp(data).set(i1, 0, new BigDecimal("123.456")).set(i4, 0, new BigDecimal("30")).set("memo", 0, "备注");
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
        assertFalse(tmp.enabled(i3, 0));
        assertThrows(IllegalStateException.class, () -> tmp.set(i3, 0, BigDecimal.ONE));
        tmp.set(i1, 0, new BigDecimal("123.456")).set(i2, 0, new BigDecimal("10.005")).set("memo", 0, "备注");
        assertEquals(Arrays.asList(new BigDecimal("123.5"), new BigDecimal("10.01")), Arrays.asList(tmp.value(i1, 0), tmp.value(i2, 0)));
        data.clickItem("save");
        assertEquals("保存成功。", list.lastMessage());
        assertEquals(Arrays.asList(i1 + "=400.00>123.5(true)", i2 + "=800.00>10.01(true)"), record("F001"));
        assertEquals(Arrays.asList("123.5", "10.01"), Arrays.asList(result("F001", i1), result("F001", i2)));
        assertTrue(data.clickItem("close").closed());
        assertFalse(locked());
        assertEquals(new BigDecimal("123.50"), list.rows().get(0).get("i" + i1));
    }

    @Test
    void clearingAnAddedItemOrClearingRowsGoesBackToTheCalculatedResult() {
        Screen view = adjusted().clickItem("viewadjustdata").child("hcsi_viewadjustdata");
        assertEquals(Arrays.asList(i1 + "=400.00>123.5(true)", i4 + "=null>30.00(false)"), record("F001"));
        Screen data = view.selectEntryRows("entryentity", 0).clickItem("modify").child("hcsi_sinsurresultadj");
        tmp(data).set(i4, 0, null);
        data.clickItem("save");
        assertEquals(Collections.singletonList(i1 + "=400.00>123.5(true)"), record("F001"));
        assertEquals("-", result("F001", i4));

        tmp(data).selectEntryRows("entryentity");
        assertEquals("请先选择要调整的数据。", data.clickItem("clear").lastMessage());
        tmp(data).set(i4, 0, new BigDecimal("7")).selectEntryRows("entryentity", 0);
        data.clickItem("clear");
        assertEquals("清除后所选人员的调整数据将被清空，是否继续？", data.question());
        data.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(new BigDecimal("400.00"), null), Arrays.asList(tmp(data).value(i1, 0), tmp(data).value(i4, 0)));
        data.clickItem("save");
        assertEquals(Collections.emptyList(), record("F001"));
        assertEquals(Arrays.asList("400.00", "-"), Arrays.asList(result("F001", i1), result("F001", i4)));
    }
}
