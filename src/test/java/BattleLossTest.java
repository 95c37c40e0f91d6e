import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A party wiped in a random battle gets SMS box 11 (复活所有人); unpaid, the game goes back to
 * the title. The first blow is an enemy's 毒鞭 on the hero while blocked.
 */
public class BattleLossTest {
    /**
     * The whole loss path: poison, defend turns until the party is down, the SMS box, then the
     * title.
     */
    @Test
    public void aWipedPartyUnpaidReturnsToTheTitle() throws Exception {
        RoleManager rm = Play.continueOn(3, 1, 1000).roleManager;
        BattleScene battle = Play.meetEnemy(Play.DOWN);     // map 3's enemies hit harder
        assertEquals(0, Play.waitForTurn(battle));
        ((int[][]) Play.get(rm, "baseStats"))[0][10] = 0;   // the hero never shakes off poison
        Enemy[] enemies = (Enemy[]) Play.get(battle, "enemyData");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].skillIds[0] = 18;  // 毒鞭
            enemies[i].critChance = 0;         // no critical hits
        }
        Actor hero = ((Actor[]) Play.get(battle, "heroActors"))[0];
        hero.freezeTurns = 2;              // still blocked in the enemy turn
        hero.value = 100;                 // an earlier blow
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.enemySkill(battle);
        assertTrue(hero.poisonTurns > 0);
        // The check is against value after the blow, so it holds whatever the hit was.
        assertEquals(hero.value * 30 / 100, hero.poisonDamage);   // 30% of this blow
        // Up to 15 defend turns. The loop ends once waitForTurn no longer returns hero 0.
        for (int i = 0; i < 15 && Play.waitForTurn(battle) == 0; i++) {
            Play.press(Play.FIRE);
            Play.press(Play.RIGHT);       // defend, and wait for the blows
            Play.press(Play.FIRE);
        }
        // Screen 46 in state 31 shows the SMS box.
        Play.waitFor(46, 31);
        assertEquals(11, GameCanvas.boxState);
        assertEquals(0, rm.getHp(0));

        Play.press(Play.LEFT_SOFT);       // 确定: PayPanel never sends
        // An unpaid box 11 is followed by box type 2.
        assertEquals(2, Play.get("boxType"));
        assertFalse(GameCanvas.isTrial);
        assertEquals(46, GameCanvas.currentScreen);
        Play.press(Play.LEFT_SOFT);
        Play.waitForScreen(3);            // 2 reloads the title: game over
        assertEquals(0, GameCanvas.currentState);
    }
}
