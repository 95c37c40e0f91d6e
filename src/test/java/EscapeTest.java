import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A 遁地符 (全部逃跑) used in a random battle shows 逃跑成功 and goes back to the map, with no reward. */
public class EscapeTest {
    @Test
    public void theEscapeCharmLeavesTheBattleForTheMap() throws Exception {
        // The pair after the money (19, 1) replaces the default bag, so drug 19 is the only thing
        // the party carries.
        RoleManager rm = Play.continueOn(1, 1, 1000, 19, 1).roleManager;   // one 遁地符 in the bag
        BattleScene battle = Play.meetEnemy(Play.UP);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);            // 使用药品
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 遁地符
        Play.press(Play.FIRE);
        assertEquals(4, Play.get(battle, "menuState"));   // 逃跑成功
        assertNull(rm.inventory.drugItems);  // the charm is used up
        // The success message still shows on the battle screen, 46, until 5 dismisses it.
        assertEquals(46, GameCanvas.currentScreen);

        Play.press(Play.FIRE);
        Play.waitFor(8, 11);
        assertEquals(1, Play.get("mapId"));
        // Gold, level and the saved 10 HP are unchanged, so escaping pays nothing and heals
        // nothing.
        assertEquals(1000, rm.gold);
        assertEquals(0, rm.getLevel(0));
        assertEquals(10, rm.getHp(0));
    }
}
