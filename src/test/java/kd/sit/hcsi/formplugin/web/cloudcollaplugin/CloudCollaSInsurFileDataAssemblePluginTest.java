/*
 * Tests the social-insurance file collaboration plug-in by making the same two calls the engine
 * makes. afterAssembleData hands the assembled "hcsi_sinsurfile" list over to the save-data map,
 * then execute persists it into the in-memory store. Setup seeds an org, a welfare payer with a
 * place of welfare, a person and an employee, fills the shared rule context's converted API data,
 * and builds an unsaved file for that employee. One test traces a first save, a repeat save and a
 * versioned save after audit; the other covers a submitted conflict, empty input and a missing
 * context.
 */
package kd.sit.hcsi.formplugin.web.cloudcollaplugin;

import static kd.sit.hcsi.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.cloudcolla.CloudCollaLogHelper;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

class CloudCollaSInsurFileDataAssemblePluginTest {

    /**
     * Shared by every run call in a test, so result lists accumulate and are read by index in run
     * order: 0 for the first run, 1 for the second, 2 for the third.
     */
    private final CollaRuleExecuteContext context = new CollaRuleExecuteContext();

    /**
     * Filled by afterAssembleData and read back for execute; repeated runs overwrite the same
     * "hcsi_sinsurfile" key.
     */
    private final Map<String, List<DynamicObject>> saveData = new HashMap<>();

    private long employee;

    private DynamicObject file;

    /**
     * Clearing the store before each test keeps files saved by one test from matching the employee
     * in the other.
     */
    @BeforeEach
    void clear() throws Exception {
        DataStore.clear();
        RequestContext.login(7L);
        long org = save("bos_org", "name", "深圳社保中心");
        long payer = save("sitbs_welfarepayer", "name", "金蝶", "org", org, "placeofwelfare", save("bd_admindivision", "name", "深圳"));
        long person = save("hrpi_person", "name", "张三");
        employee = save("hrpi_employee", "empnumber", "E01", "person", person);
        // The "p" list holds a loaded person followed by a plain string, not only entity rows.
        context.getConvertedApiDatas().put("p", Arrays.asList(DataStore.load("hrpi_person", person), "text"));
        context.getConvertedApiDatas().put("e", Collections.singletonList(DataStore.load("hrpi_employee", employee)));
        file = new HRBaseServiceHelper("hcsi_sinsurfile").generateEmptyDynamicObject();
        file.set("employee", employee);
        file.set("welfarepayer", payer);
        file.set("org", org);
        // Parsing a fixed date can throw a checked ParseException, which is why the method
        // declares throws Exception.
        file.set("bsed", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        file.set("sinsurstatus", "normal");
    }

    /** The engine's two calls on one plug-in instance. */
    private List<String> run() {
        CloudCollaSInsurFileDataAssemblePlugin plugin = new CloudCollaSInsurFileDataAssemblePlugin();
        // Maps the entity name to the single file; the plug-in must return an empty list and store
        // that very list instance (assertSame, not just equal) in saveData under the same key.
        Map<String, Object> fieldRule = Collections.singletonMap("hcsi_sinsurfile", Collections.singletonList(file));
        assertEquals(Collections.emptyList(), plugin.afterAssembleData(new HashMap<>(), fieldRule, saveData,
            Collections.singletonMap("executeInfo", context), new HashMap<>(), "hrpi_employee"));
        assertSame(fieldRule.get("hcsi_sinsurfile"), saveData.get("hcsi_sinsurfile"));
        return plugin.execute(saveData.get("hcsi_sinsurfile"), new HashMap<>());
    }

    @Test
    void collaborationCreatesUpdatesAndVersionsTheFileOfTheEmployee() {
        // First run: no file exists yet, so it is stored with status "A", the employee id and the
        // employee's person id, and the result records opType "save" with one hcsi_sinsurperson
        // entry.
        assertEquals(Collections.emptyList(), run());
        assertTrue(CloudCollaLogHelper.getLog().contains("TYPE_SINSURFILE_ASSEMBLEDATA: [colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.afterAssembleData begin"));
        assertTrue(CloudCollaLogHelper.getLog().contains("TYPE_SINSURFILE_EXECUTESTART: [colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.execute start"));
        // An empty filter array is enough here because only one file is stored at this point.
        DynamicObject stored = new HRBaseServiceHelper("hcsi_sinsurfile").loadDynamicObject(new kd.bos.orm.query.QFilter[0]);
        assertEquals(Arrays.asList("A", employee, DataStore.load("hrpi_employee", employee).get("person_id")),
            Arrays.asList(stored.get("status"), stored.get("employee_id"), stored.get("person_id")));
        Map<String, Object> fileResult = context.getResult().get("hcsi_sinsurfile").get(0);
        assertEquals(Arrays.asList(stored.getPkValue(), stored.get("number"), "save"), Arrays.asList(fileResult.get("id"), fileResult.get("number"), fileResult.get("opType")));
        assertEquals(1, context.getResult().get("hcsi_sinsurperson").size());

        // Second run while the file is still in status A: result entry 1 carries the stored id, so
        // the existing file is updated rather than a new one created.
        run();
        assertEquals(Arrays.asList(stored.getPkValue(), "save"), Arrays.asList(context.getResult().get("hcsi_sinsurfile").get(1).get("id"),
            context.getResult().get("hcsi_sinsurfile").get(1).get("opType")));
        // After the stored file moves to status "C", the next run yields opType "saveafteraudit",
        // and iscurrentversion moves from the old row to the newly saved id.
        stored.set("status", "C");
        DataStore.save(stored);
        run();
        assertEquals("saveafteraudit", context.getResult().get("hcsi_sinsurfile").get(2).get("opType"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(DataStore.load("hcsi_sinsurfile", stored.getPkValue()).get("iscurrentversion"),
            DataStore.load("hcsi_sinsurfile", context.getResult().get("hcsi_sinsurfile").get(2).get("id")).get("iscurrentversion")));
        // The hcsi_sinsurperson result still holds one entry after three runs.
        assertEquals(1, context.getResult().get("hcsi_sinsurperson").size());
    }

    @Test
    void aSubmittedFileOrAMissingContextFailsAndNoDataDoesNothing() {
        // A stored file F01 for the same employee and payer in status "B" makes run throw, with
        // F01 named in the message.
        save("hcsi_sinsurfile", "number", "F01", "employee", employee, "welfarepayer", file.get("welfarepayer"), "status", "B");
        assertEquals("社保档案F01的数据状态为已提交，不能同步。", assertThrows(KDBizException.class, this::run).getMessage());
        // An empty list returns an empty result even with a null second argument, while a
        // non-empty list with null fails with error code "_execute_2".
        assertEquals(Collections.emptyList(), new CloudCollaSInsurFileDataAssemblePlugin().execute(Collections.emptyList(), null));
        KDBizException noContext = assertThrows(KDBizException.class, () -> new CloudCollaSInsurFileDataAssemblePlugin().execute(Collections.singletonList(file), null));
        assertEquals("CloudCollaSInsurFileDataAssemblePlugin_execute_2", noContext.getErrorCode().getCode());
    }
}
