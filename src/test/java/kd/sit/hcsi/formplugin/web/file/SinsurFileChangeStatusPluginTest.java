/*
 * Drives the status-change dialog through `Screen` and checks what it shows and what it hands
 * back. The first test stores a field tip, opens the dialog with a status and a date, changes the
 * status, adds a comment and confirms. The returned map must then hold all three values and the
 * dialog must close. The second test opens the dialog without parameters: confirming is refused
 * until a status is chosen, and the date then comes back as a null entry. The third test shows
 * that closing without confirming returns nothing.
 */
package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Screen;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class SinsurFileChangeStatusPluginTest {

    @Test
    void oneFileFillsTheFieldsAndTheTipAndOkReturnsTheChoice() {
        HRBaseServiceHelper tips = new HRBaseServiceHelper("hrcs_fieldtips");
        DynamicObject tip = tips.generateEmptyDynamicObject();
        tip.set("formid", "hcsi_filechangestatus");
        tip.set("fieldkey", "bsed");
        tip.set("tips", "生效日期之后按新状态参保");
        // The tip row must exist before the dialog opens, because its text is asserted right after
        // opening.
        tips.saveOne(tip);
        Map<String, Object> params = new HashMap<>();
        params.put("sinsurstatus", "normal");
        params.put("bsed", "2026-03-01");
        Screen dialog = Screen.open("hcsi_filechangestatus", params);
        assertEquals("normal", dialog.value("sinsurstatus"));
        // The date goes in as text but the field holds a Date, so it is formatted back to compare
        // with the same text.
        assertEquals("2026-03-01", HRDateTimeUtils.format((java.util.Date) dialog.value("bsed")));
        assertEquals("生效日期之后按新状态参保", String.valueOf(dialog.view().getControlState("bsed").get("tips")));

        dialog.set("sinsurstatus", "stop").set("comment", "离职").click("btnok");
        Map<String, Object> expected = new HashMap<>();
        expected.put("sinsurstatus", "stop");
        expected.put("bsed", "2026-03-01");
        expected.put("comment", "离职");
        // Map equality checks the date as the text "2026-03-01", so the date comes back in the
        // form it was passed in, not as a Date.
        assertEquals(expected, dialog.returned());
        assertTrue(dialog.closed());
    }

    @Test
    void severalFilesKeepDefaultsNeedAStatusAndAnEmptyDateReturnsNull() {
        Screen dialog = Screen.open("hcsi_filechangestatus");
        assertNull(dialog.value("bsed"));
        dialog.click("btnok");
        assertEquals("请填写“参保状态”。", dialog.lastMessage());
        assertFalse(dialog.closed());
        assertNull(dialog.returned());
        dialog.set("sinsurstatus", "stop").click("btnok");
        // Both checks are needed: the key must be present with a null value, not missing from the
        // map.
        assertTrue(((Map<?, ?>) dialog.returned()).containsKey("bsed"));
        assertNull(((Map<?, ?>) dialog.returned()).get("bsed"));
    }

    @Test
    void closingWithoutOkReturnsNothing() {
        Screen dialog = Screen.open("hcsi_filechangestatus").set("comment", "x").close();
        assertTrue(dialog.closed());
        assertNull(dialog.returned());
    }
}
