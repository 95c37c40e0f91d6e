import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** 5 on the 强化商 opens 强化 after its dialog; the 木剑 goes +0 to +1 for money and a crystal, then crystals run out. */
public class EnhanceTest {
    @Test
    public void raisesTheSwordUntilTheCrystalsRunOut() throws Exception {
        // One crystal allows exactly one successful raise.
        Play.crystals = 1;
        GameCanvas canvas = Play.continueOn(5, 1, 1000);
        walk(Play.DOWN, 26);                             // below the save point's row
        walk(Play.LEFT, 5);
        walk(Play.UP, 24);                               // up to the 强化商 standing at (5,24)
        // Up to five FIRE presses through the merchant's dialog, until state 42 opens.
        for (int i = 0; i < 5 && GameCanvas.currentState != 42; i++) {
            Play.press(Play.FIRE);
        }
        Play.waitFor(8, 42);

        Play.press(Play.FIRE);                           // 武器强化: the 木剑+0
        Play.press(Play.FIRE);                           // its detail: levels 0-4 succeed at 100%
        Play.press(Play.FIRE);                           // 强化成功
        Inventory bag = canvas.roleManager.inventory;
        // Raising from +0 to +1 cost 10 gold and the only crystal.
        assertEquals(1000 - 10, canvas.roleManager.gold);
        assertEquals(0, canvas.roleManager.crystals);
        // Still one item: the sword was raised in place, not added alongside.
        assertEquals(1, bag.equipItems.length);          // the 木剑+0 became the 木剑+1
        assertEquals(26, bag.equipItems[0].baseId);
        assertEquals(1, bag.equipItems[0].grade);

        Play.press(Play.FIRE);                           // back to the list: the 木剑+1
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);                           // 强化晶石不够: nothing is spent
        // Lacking crystals, the attempt leaves both gold and grade unchanged.
        assertEquals(1000 - 10, canvas.roleManager.gold);
        assertEquals(1, bag.equipItems[0].grade);

        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);                     // the list back to the menu
        Play.press(Play.RIGHT_SOFT);                     // leave
        Play.waitFor(8, 11);
    }

    /** Holds a direction until the player is on the tile row/column or stands at someone to talk to. */
    private static void walk(int key, int tile) throws Exception {
        Actor player = (Actor) Play.get("player");
        Play.canvas.keyPressed(key);
        for (int i = 0; i < 200; i++) {
            // Tiles are 16 pixels, so posY / 16 is the tile row.
            int at = key == Play.UP || key == Play.DOWN ? player.posY / 16 : player.posX / 16;
            // A non-zero actionCode means the player stands at someone, so the key is released
            // early.
            if (at == tile || player.actionCode != 0) {
                break;
            }
            Thread.sleep(20);
        }
        Play.canvas.keyReleased(key);
        // Gives the last step time to settle after the release.
        Thread.sleep(100);
    }
}
