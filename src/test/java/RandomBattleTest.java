import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On map 1 the party walks into a wandering enemy; the screen flickers and the battle shows map 1's enemies. */
public class RandomBattleTest {
    @Test
    public void touchingAWanderingEnemyStartsABattle() throws Exception {
        Play.continueOn(1, 1, 1000);
        Play.canvas.keyPressed(Play.UP);          // towards the enemy pacing at tile (12,6)
        // UP stays held for at most 500 polls of 10 ms, about 5 s, so the leader keeps walking
        // until the touch sets battleStarting.
        for (int i = 0; i < 500 && !(Boolean) Play.get("battleStarting"); i++) {
            Thread.sleep(10);
        }
        Play.canvas.keyReleased(Play.UP);
        assertTrue((Boolean) Play.get("battleStarting"));   // touched: the white and black flicker runs on the map
        assertEquals(8, GameCanvas.currentScreen);
        assertTrue((Boolean) Play.get("returnToMap"));     // the battle returns to the map

        Play.waitFor(46, 11);                     // 45 loads the battle, 46 shows it
        BattleScene battle = (BattleScene) Play.get("battle");
        assertEquals(1, battle.partySize);
        // Each row holds an enemy id and its level.
        int[][] enemies = (int[][]) Play.get(battle, "enemyIdLevels");
        assertTrue(enemies.length >= 1 && enemies.length <= 2);
        for (int i = 0; i < enemies.length; i++) {
            assertTrue(enemies[i][0] <= 1);       // 小毛贼 or 强盗
            assertTrue(enemies[i][1] >= 1 && enemies[i][1] <= 3);
        }
    }
}
