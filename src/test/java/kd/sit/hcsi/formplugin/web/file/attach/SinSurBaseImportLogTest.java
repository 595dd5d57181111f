/*
 * Tests the list and form of base import logs. log() saves each entry through HRBaseServiceHelper
 * with a creator, fixed create and modify times, a JSON data string and an importstatus. The tests
 * check that the list keeps only the current user's logs, and the duration text. They also check
 * the counts, file names and messages parsed from the data JSON, and downloads served from a
 * temporary file store.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.Screen;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.util.SITURLHelper;

class SinSurBaseImportLogTest {

    /**
     * A single helper bound to the log entity, used by log() to build and save entries.
     */
    private final HRBaseServiceHelper logs = new HRBaseServiceHelper("hcsi_surbaseimportlog");

    @BeforeEach
    void clear() {
        DataStore.clear();
        RequestContext.login(7L);
    }

    /**
     * Returns the saved primary key so a test can open that log directly.
     */
    private Object log(long creator, String data, String status) {
        DynamicObject log = logs.generateEmptyDynamicObject();
        log.set("creator", creator);
        log.set("createtime", new Date(0L));
        // 3723000 ms is 3723 seconds, or 1 hour 2 minutes 3 seconds, shown as 1小时2分3秒.
        log.set("modifytime", new Date(3723000L));
        log.set("data", data);
        log.set("importstatus", status);
        return logs.saveOne(log);
    }

    @Test
    void listShowsOnlyTheUsersLogsWithTheirDuration() {
        log(7L, null, "1");
        // Creator 8 is another user, so only the user 7 log is listed.
        log(8L, null, "1");
        List<Map<String, Object>> rows = Screen.openList("hcsi_surbaseimportlog", null).rows();
        assertEquals(1, rows.size());
        assertEquals("1小时2分3秒", rows.get(0).get("usetime"));
    }

    @Test
    void logWithFailuresShowsCountsAndDownloadsItsFiles() throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        // Points the kd.filestore property at a temp directory and writes one-byte files there.
        // The first bytes 1 and 2 tell the two downloads apart.
        System.setProperty("kd.filestore", store.getPath());
        new File(store, "imp").mkdirs();
        Files.write(new File(store, "imp/base.xlsx").toPath(), new byte[] {1});
        Files.write(new File(store, "imp/err.xlsx").toPath(), new byte[] {2});
        // total is the string "10" and failed the number 3, so the success count shown is 10 - 3 =
        // 7. importstatus "0" keeps the log panels and the suspend button visible.
        log(7L, "{\"info\":{\"total\":\"10\",\"failed\":3,\"srcFile\":\"/imp/base.xlsx\",\"errFile\":\"/imp/err.xlsx\",\"errMsg\":\"缺少列\"}}", "0");
        Screen list = Screen.openList("hcsi_surbaseimportlog", Collections.singletonMap("MainEntityId", "hcsi_surbaseimportlog"));
        Screen log = list.openRow(0).child();
        assertEquals("base.xlsx", log.text("filename"));
        assertEquals("7", log.text("succeedcount"));
        assertEquals("3", log.text("failedcount"));
        assertEquals("导出错误数据", log.text("exporterrfile"));
        assertEquals("缺少列", log.text("errmsg1"));
        assertTrue(log.visible("logsflex") && log.visible("pagepanel") && log.visible("btnsuspend"));
        assertEquals("1小时2分3秒", log.value("usetime"));

        // Clicking filename and then exporterrfile downloads the source file and then the error
        // file, in that order.
        log.click("filename").click("exporterrfile");
        assertEquals(2, log.downloads().size());
        assertEquals(1, Files.readAllBytes(new File(log.downloads().get(0).replaceAll("^file:|\\?.*$", "")).toPath())[0]);
        assertEquals(2, Files.readAllBytes(new File(log.downloads().get(1).replaceAll("^file:|\\?.*$", "")).toPath())[0]);

        // Suspend stores a flag in the hcsi AppCache under IMPT_SUSPEND_ plus the log entity
        // number.
        log.clickItem("btnsuspend");
        assertEquals("IMPT_SUSPENDhcsi_surbaseimportlog", AppCache.get("hcsi").get("IMPT_SUSPEND_hcsi_surbaseimportlog", String.class));
        assertTrue(log.close().closed());
    }

    @Test
    void finishedLogWithoutFailuresHidesErrorPartsAndBlankLogShowsNothing() {
        // failed 0 with importstatus "1" hides the error link, the log panels and suspend. The
        // link text is empty, and clicking it downloads nothing.
        Object pk = log(7L, "{\"info\":{\"total\":5,\"failed\":0,\"srcFile\":\"base.xlsx\"}}", "1");
        Screen log = Screen.openBill("hcsi_surbaseimportlog", pk, null);
        assertEquals("base.xlsx", log.text("filename"));
        assertFalse(log.visible("exporterrfile") || log.visible("logsflex") || log.visible("btnsuspend") || log.visible("pagepanel"));
        assertEquals("", log.text("exporterrfile"));
        log.click("exporterrfile");
        assertTrue(log.downloads().isEmpty());

        // Data of a single space yields no file name, and clicking filename does not download.
        Screen blank = Screen.openBill("hcsi_surbaseimportlog", log(7L, " ", "0"), null);
        assertFalse(blank.visible("exporterrfile"));
        assertEquals(null, blank.text("filename"));
        blank.click("filename");
        assertTrue(blank.downloads().isEmpty());
    }
}
