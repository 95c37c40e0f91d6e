import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Chapter 4's must-lose battle (two elders) refuses 灭 and the escape charm; the
 * wiped party shows 战斗失败, is made whole again, and the story goes on with chapter 5.
 */
public class MustLoseBattleTest {
    @Test
    public void aLostStoryBattleGoesOnWithTheStory() throws Exception {
        RoleManager rm = Play.continueOn(5, 4, 1000, 19, 1).roleManager;   // one 遁地符 in the bag
        // Step south in 200 ms holds, at most ten, until the trigger takes the screen away from
        // the free map (8).
        for (int i = 0; i < 10 && GameCanvas.currentScreen == 8; i++) {
            Play.hold(Play.DOWN, 200);    // the chapter-4 trigger south of the save spot
        }
        // Answer dialog pages (screen 49, state 10) until the battle screen 46 appears, for up to
        // 5 s.
        for (int i = 0; i < 100 && GameCanvas.currentScreen != 46; i++) {
            if (GameCanvas.currentScreen == 49 && GameCanvas.currentState == 10) {
                Play.press(Play.LEFT_SOFT);   // the dialog before the fight
            }
            Thread.sleep(50);
        }
        Play.waitFor(46, 11);
        BattleScene battle = (BattleScene) Play.get("battle");
        assertTrue(GameCanvas.mustLose);     // the must-lose flag
        assertEquals(rm.getMaxHp(0), rm.getHp(0));   // whole for the fight

        Play.press(Play.FIRE);
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);                // 灭: 当前战斗不能用灭, no purchase box
        // The refusal leaves the cursor on 灭 (6) and the game in state 11, with no purchase box.
        assertEquals(6, Play.get(battle, "menuCursor"));
        assertEquals(11, GameCanvas.currentState);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);                // 灭 → 战斗商店 → attack
        Play.press(Play.DOWN);                // 使用药品
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);                // 遁地符
        Play.press(Play.FIRE);
        assertEquals(5, Play.get(battle, "menuState"));    // 不能使用
        // The refused charm stays in the bag.
        assertEquals(1, rm.inventory.drugItems[0].count);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT_SOFT);          // back to the cross
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);                // defend, then the elders strike

        // Poll for up to 10 s until battle state 10, the defeat.
        for (int i = 0; i < 200 && (Integer) Play.get(battle, "state") != 10; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, rm.getHp(0));     // 战斗失败, no purchase box
        assertEquals(11, GameCanvas.currentState);
        Play.waitForScreen(49);               // 47, then the next chapter's cartoon
        assertEquals(5, Play.get("chapter"));
        // The flag is cleared once the story moves on.
        assertFalse(GameCanvas.mustLose);
        // The party is made whole again after the lost fight.
        assertEquals(rm.getMaxHp(0), rm.getHp(0));
    }
}
