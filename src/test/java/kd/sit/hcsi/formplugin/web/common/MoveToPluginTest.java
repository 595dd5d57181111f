/*
 * Tests the "hcsi_moveto" dialog through the Screen harness. OK with an in-range row number closes
 * it and returns the click status and number. An empty or out-of-range number keeps it open with a
 * range tip, and cancel closes it returning nothing.
 */
package kd.sit.hcsi.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.Screen;

class MoveToPluginTest {

    @Test
    void opensEmptyAndReturnsAValidRowNumber() {
        Screen moveTo = Screen.open("hcsi_moveto");
        assertNull(moveTo.value("rownumber"));
        moveTo.set("rownumber", 5).click("btnok");
        Map<String, Object> expected = new HashMap<>();
        expected.put("clickStatus", "ok");
        expected.put("rownumber", 5);
        assertEquals(expected, moveTo.returned());
        assertTrue(moveTo.closed());
    }

    @Test
    void emptyOrOutOfRangeRowNumberKeepsTheDialogOpenWithATip() {
        Screen moveTo = Screen.open("hcsi_moveto").click("btnok");
        assertEquals("数值范围[1,1000]", moveTo.lastMessage());
        // 1001 is one above the upper bound of [1,1000]; this second tip is added to the one from
        // the empty click, giving two messages.
        moveTo.set("rownumber", 1001).click("btnok");
        assertEquals(2, moveTo.messages().size());
        assertFalse(moveTo.closed());
        assertNull(moveTo.returned());
    }

    @Test
    void cancelClosesWithoutData() {
        // Cancel returns null even though a valid row number was entered.
        Screen moveTo = Screen.open("hcsi_moveto").set("rownumber", 3).click("btncancel");
        assertTrue(moveTo.closed());
        assertNull(moveTo.returned());
    }
}
