import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every enemy down: 战斗胜利, the reward, exp and level pages, then the map; money and exp go up. */
public class BattleWinTest {
    @Test
    public void aWonBattlePaysMoneyAndExp() throws Exception {
        Play.life = 150;                  // whole, so the fight is won whatever map 1 sends
        RoleManager rm = Play.continueOn(1, 1, 1000).roleManager;
        BattleScene battle = Play.meetEnemy(Play.UP);
        // The gold from continueOn plus every enemy's reward.
        int money = 1000;
        Enemy[] enemies = (Enemy[]) Play.get(battle, "enemyData");
        for (int i = 0; i < enemies.length; i++) {
            money += enemies[i].moneyReward;
        }
        // At most 8 rounds; waitForTurn stops returning 0 once the fight is over.
        for (int i = 0; i < 8 && Play.waitForTurn(battle) == 0; i++) {
            Play.press(Play.FIRE);        // the hero, then 剑气 on the first enemy standing
            Play.press(Play.LEFT);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
        }
        // State 9 shows the reward pages, and menuCursor is the page shown.
        assertEquals(9, Play.get(battle, "state"));
        assertEquals(0, Play.get(battle, "menuCursor"));   // 战斗奖励: 获得金钱
        assertEquals(money, rm.gold);
        assertTrue(rm.getLevel(0) > 0);   // 4 exp make level 1

        Play.press(Play.FIRE);            // 战斗获得经验
        assertEquals(1, Play.get(battle, "menuCursor"));
        Play.press(Play.FIRE);            // 风清扬升级 0级->n级
        assertEquals(2, Play.get(battle, "menuCursor"));
        Play.press(Play.FIRE);
        Play.waitFor(8, 11);
        assertEquals(1, Play.get("mapId"));
        // Money is paid once, on the first page, and leaving adds nothing more.
        assertEquals(money, rm.gold);
    }
}
