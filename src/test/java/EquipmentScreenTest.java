import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 26: on the map the right soft key opens the team screen; a sword is worn, a drug drunk, and back. */
public class EquipmentScreenTest {
    @Test
    public void equipsAndHealsOnTheTeamScreenThenReturnsToTheMap() throws Exception {
        Midp.init("iApp");
        StartTest.waitForScreen(1);
        writeSave();
        GameCanvas canvas = (GameCanvas) Display.getDisplay(iApp.instance).getCurrent();
        press(canvas, -7);                // no music: the title
        StartTest.waitForScreen(3);
        canvas.keyPressed(Canvas.KEY_NUM7);   // any key opens the menu list
        waitFor(3, 4);
        canvas.keyReleased(Canvas.KEY_NUM7);
        press(canvas, -4);                // RIGHT: item 1, continue
        canvas.keyPressed(-5);
        for (int i = 0; i < 200 && GameCanvas.cachedX == 3; i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(-5);
        waitFor(8, 11);
        press(canvas, -7);                // right soft key on the map
        waitFor(8, 12);

        RoleManager rm = canvas.engine;
        int low = rm.getTotalDamage(0);
        press(canvas, -5);                // slot 0: the swords that fit
        press(canvas, -5);                // wear the 木剑 (攻击+4-7)
        assertEquals(low + 4, rm.getTotalDamage(0));
        assertNull(rm.battle.equipItems);

        for (int i = 0; i < 4; i++) {
            press(canvas, -2);            // DOWN to the drug row
        }
        press(canvas, -5);
        press(canvas, -5);                // 金创药 on member 0: +30% of 150 + 20
        assertEquals(10 + 65, rm.getAttack(0));
        assertEquals(1, rm.battle.drugItems[0].count);

        press(canvas, -7);                // back to the slots
        press(canvas, -7);                // back to the map
        waitFor(8, 11);
    }

    /** A save on map 5 in the layout loadProgress reads: role 0 at 10 HP, a 木剑 (26) and two 金创药 (0). */
    private static void writeSave() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ints(out, 1, 0, 3, 0, -1, -1, 192, 192, 0, 5);          // team, battle slots, position, skill rows
        for (int r = 0; r < 5; r++) {
            out.writeInt(RoleManager.skillIds[r].length);
            for (int j = 0; j < RoleManager.skillIds[r].length; j++) {
                out.writeInt(j == 0 ? 0 : -1);
            }
        }
        ints(out, 1, 14, 0, 0, 10, 50, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1);  // role 0: level 0, HP 10, MP 50
        out.writeBoolean(false);                                  // both item tables follow
        out.writeBoolean(false);
        ints(out, 1, 3, 26, 0, 1, 1, 2, 0, 2);
        for (int i = 0; i < 46 * 6; i++) {
            out.writeBoolean(false);                              // event flags
        }
        ints(out, 5, 0, 0, 0, 0, 1000, 0, 1);                     // map 5, bonuses, money, crystals, chapter 1
        out.writeBoolean(false);
        RecordStore store = RecordStore.openRecordStore("wwtw", true);
        byte[] record = bytes.toByteArray();
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    private static void ints(DataOutputStream out, int... values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /** Presses a key, waits until the game has consumed it, then releases it. */
    private static void press(GameCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        for (int i = 0; i < 200 && (GameCanvas.actionKey || GameCanvas.altHeld || GameCanvas.archiveCancelled
                || GameCanvas.dirLeft || GameCanvas.exitRequested); i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    private static void waitFor(int screen, int subState) throws InterruptedException {
        for (int i = 0; i < 300 && (GameCanvas.cachedX != screen || GameCanvas.cachedY != subState); i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, GameCanvas.cachedX);
        assertEquals(subState, GameCanvas.cachedY);
    }
}
