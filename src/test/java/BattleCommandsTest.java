import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 19: the command cross of a random battle: the battle shop, a drug, defence and a skill, each with its effect. */
public class BattleCommandsTest {
    @Test
    public void shopDrugDefenceAndSkillTakeEffect() throws Exception {
        RoleManager rm = Play.continueOn(1, 1, 1000).engine;
        BattleScene battle = Play.meetEnemy(Play.UP);
        Play.press(Play.FIRE);            // the hero, then the cross
        Play.press(Play.UP);              // top: 战斗商店
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 大还丹 at 400, one of them
        Play.press(Play.FIRE);
        assertEquals(600, rm.reserveBonus);
        assertEquals(3, rm.battle.drugItems[1].id);
        Play.press(Play.FIRE);            // 购买成功 closes
        Play.press(Play.RIGHT_SOFT);      // back to the cross: buying took no turn

        Play.press(Play.DOWN);            // bottom: 使用药品
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 金创药
        Play.press(Play.FIRE);            // on the hero: 30% of 150 + 20
        assertEquals(75, rm.getAttack(0));

        assertEquals(0, Play.waitForTurn(battle));
        assertEquals(1, rm.battle.drugItems[0].count);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);           // right: defend, half the armour off each hit
        Play.press(Play.FIRE);
        Actor hero = ((Actor[]) Play.get(battle, "battleAct"))[0];
        assertEquals(rm.getTotalSpeed(0) / 2, hero.attackBonus);

        assertEquals(0, Play.waitForTurn(battle));
        int enemyHp = 0;
        Enemy[] enemies = (Enemy[]) Play.get(battle, "enemyData");
        for (int i = 0; i < enemies.length; i++) {
            enemyHp += enemies[i].hp;
        }
        Play.press(Play.FIRE);
        Play.press(Play.LEFT);            // left: 技能
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 剑气 on the first enemy
        Play.press(Play.FIRE);
        assertEquals(50 - 6, rm.getDefense(0));   // its 真气 cost
        int after = enemyHp;
        for (int t = 0; t < 100 && after == enemyHp; t++) {
            Thread.sleep(50);
            after = 0;
            for (int i = 0; i < enemies.length; i++) {
                after += enemies[i].hp;
            }
        }
        assertTrue(after < enemyHp);      // a skill never misses
    }
}
