import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 22: a party wiped in a random battle gets SMS box 11 (复活所有人); unpaid, the game goes back to the title. */
public class BattleLossTest {
    @Test
    public void aWipedPartyUnpaidReturnsToTheTitle() throws Exception {
        RoleManager rm = Play.continueOn(3, 1, 1000).engine;
        BattleScene battle = Play.meetEnemy(Play.DOWN);     // map 3's enemies hit harder
        for (int i = 0; i < 15 && Play.waitForTurn(battle) == 0; i++) {
            Play.press(Play.FIRE);
            Play.press(Play.RIGHT);       // defend, and wait for the blows
            Play.press(Play.FIRE);
        }
        Play.waitFor(46, 31);
        assertEquals(11, GameCanvas.boxState);
        assertEquals(0, rm.getAttack(0));

        Play.press(Play.LEFT_SOFT);       // 确定: PayPanel never sends
        assertEquals(2, Play.get("boxType"));
        assertFalse(GameCanvas.isTrial);
        assertEquals(46, GameCanvas.cachedX);
        Play.press(Play.LEFT_SOFT);
        Play.waitForScreen(3);            // 2 reloads the title: game over
        assertEquals(0, GameCanvas.cachedY);
    }
}
