import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 灭 on the command cross opens SMS box 10; unpaid, nothing dies and the battle goes on. */
public class MieTest {
    @Test
    public void anUnpaidMieKillsNothing() throws Exception {
        // Set before continueOn, because saveOn writes this HP into the save.
        Play.life = 150;                  // whole, so the party outlasts the rounds after the box
        Play.continueOn(1, 1, 1000);
        BattleScene battle = Play.meetEnemy(Play.UP);
        // Total enemy HP before 灭, compared afterwards to show nothing was hurt.
        Enemy[] enemies = (Enemy[]) Play.get(battle, "enemyData");
        int hp = 0;
        for (int i = 0; i < enemies.length; i++) {
            hp += enemies[i].hp;
        }
        Play.press(Play.FIRE);
        Play.press(Play.UP);
        Play.press(Play.UP);              // 灭, above the shop
        Play.press(Play.FIRE);
        Play.waitFor(46, 31);
        assertEquals(10, GameCanvas.boxState);

        Play.press(Play.LEFT_SOFT);       // 确定: PayPanel never sends
        assertEquals(2, Play.get("boxType"));   // 使用灭失败
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(46, 11);             // the battle again, at the cross
        // Let the battle run a little before checking that the HP total is unchanged.
        Thread.sleep(500);
        assertFalse(GameCanvas.debugMode);
        assertEquals(1, Play.get(battle, "state"));
        int after = 0;
        for (int i = 0; i < enemies.length; i++) {
            after += enemies[i].hp;
        }
        assertEquals(hp, after);

        Play.press(Play.RIGHT_SOFT);      // back from the cross to the hero
        // At most four rounds. Stop once any enemy has lost HP or the battle stops offering a
        // hero's turn.
        for (int i = 0; i < 4 && after == hp && Play.waitForTurn(battle) == 0; i++) {
            Play.press(Play.FIRE);        // the battle goes on: attack the first enemy standing
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.waitForTurn(battle);
            after = 0;
            for (int j = 0; j < enemies.length; j++) {
                after += enemies[j].hp;
            }
        }
        assertTrue(after < hp);
    }
}
