/*
 * Tests the social insurance push log list and bill as user 5, whose rights come only from
 * perm_grant rows the tests save. log() stores a log of a given push type with a 65-second run and
 * one failed file F001 and returns its key; grant() gives user 5 one permission item on an entity.
 * Each test checks the refusal message shown without the right, then grants the item and checks
 * the opened bill or exported workbook.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Screen;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InsurancePushLogTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext.login(5L);
    }

    private static Object log(String number, String pushType) {
        HRBaseServiceHelper logs = new HRBaseServiceHelper("hcsi_insurpushlog");
        DynamicObject log = logs.generateEmptyDynamicObject();
        log.set("number", number);
        log.set("pushtype", pushType);
        // Start at 0 ms and end at 65000 ms give 65 s, which the list shows as 1分5秒.
        log.set("starttime", new Date(0L));
        log.set("endtime", new Date(65000L));
        log.getDynamicObjectCollection("pushfailentry").addNew().set("filenumber", "F001");
        return logs.saveOne(log);
    }

    private static void grant(String entity, String permItem) {
        DynamicObject grant = new HRBaseServiceHelper("perm_grant").generateEmptyDynamicObject();
        grant.set("user", 5L);
        grant.set("entity", entity);
        grant.set("permitem", permItem);
        DataStore.save(grant);
    }

    @Test
    void listShowsDurationsAndOpensALogOnlyWithTheViewRight() {
        log("PL1", "1");
        Screen list = Screen.openList("hcsi_insurpushlog", null);
        assertEquals("1分5秒", list.rows().get(0).get("costtime"));
        assertEquals("无“社保计算”的“查看推送日志”权限，请联系管理员。", list.clickHyperLink(0, "number").lastMessage());
        assertNull(list.child("hcsi_insurpushlog"));
        // With the isHsas parameter the refusal names the other application.
        Screen hsas = Screen.openList("hcsi_insurpushlog", Collections.singletonMap("isHsas", true));
        assertEquals("无“社保业务数据”的“查看推送日志”权限，请联系管理员。", hsas.clickHyperLink(0, "number").lastMessage());

        grant("hcsi_sinsurtask", "2NCDK0ZD9WEQ");
        Screen bill = list.clickHyperLink(0, "number").child("hcsi_insurpushlog");
        assertEquals("社保推送日志 - PL1", bill.view().getFormShowParameter().getCaption());
        assertEquals(BillOperationStatus.VIEW, ((BillView) bill.view()).getBillStatus());
        // Push type 1 shows the push-failure entry and withhold date and hides both recall
        // entries.
        assertTrue(bill.visible("pushfailap") && bill.visible("withholddate") && bill.enabled("advconbaritemap"));
        assertFalse(bill.visible("recallsuccessap") || bill.visible("recallfailap"));
    }

    @Test
    void entriesExportOnlyWithTheExportRight() throws Exception {
        Screen bill = Screen.openBill("hcsi_insurpushlog", log("PL1", "1"), null);
        assertEquals("无“社保计算”的“导出推送日志”权限，请联系管理员。", bill.clickItem("advconbaritemap").lastMessage());
        // The refused export still writes a bos_log record carrying the export operation name.
        assertEquals("导出", new HRBaseServiceHelper("bos_log").query("", null)[0].getString("opname"));
        assertTrue(bill.downloads().isEmpty());
        grant("hcsi_sinsurtask", "3=739I1MVNDI");
        bill.clickItem("advconbaritemap");
        // The download URL starts with file:, so stripping that prefix gives the workbook path;
        // row 1 is the first data row under the header.
        try (XSSFWorkbook book = new XSSFWorkbook(new File(bill.downloads().get(0).substring("file:".length())))) {
            assertTrue((book.getSheetAt(0).getRow(1).getCell(0) + "|" + book.getSheetAt(0).getRow(1).getCell(1)).contains("F001"));
        }

        Screen recall = Screen.openBill("hcsi_insurpushlog", log("PL2", "2"), null);
        // Push type 2 hides the push-only parts; setting the app id to hsas switches the refusal
        // to the other application's name.
        assertFalse(recall.visible("pushfailap") || recall.visible("withholddate") || recall.visible("payrollgroup"));
        recall.view().getFormShowParameter().setAppId("hsas");
        assertEquals("无“社保业务数据”的“导出推送日志”权限，请联系管理员。", recall.clickItem("advconbaritemap2").lastMessage());
    }
}
