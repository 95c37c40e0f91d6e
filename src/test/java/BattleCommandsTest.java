import org.junit.Test;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The command cross of a random battle: the battle shop, a drug, defence and skills, each
 * with its effect, beside a second hero who is down; then every enemy blocked.
 */
public class BattleCommandsTest {
    /**
     * One long fight through every arm of the cross. Each waitForTurn expects hero 0, because the
     * down partner never gets a turn.
     */
    @Test
    public void shopDrugDefenceAndSkillTakeEffect() throws Exception {
        Play.partner = true;              // a second hero, down: never on turn
        RoleManager rm = Play.continueOn(1, 1, 1000).roleManager;
        rm.skillLevels[0][3] = 0;         // 凝神诀 and 剑阵 learned too
        rm.skillLevels[0][4] = 0;
        // The refresh makes the two levels set above appear in the skill list.
        rm.refreshSkillList(0);
        BattleScene battle = Play.meetEnemy(Play.UP);
        Enemy[] enemies = (Enemy[]) Play.get(battle, "enemyData");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hp = 400;          // a fight long enough for every command below
        }
        Play.press(Play.FIRE);            // the hero, then the cross
        Play.press(Play.UP);              // top: 战斗商店
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 大还丹 at 400, one of them
        Play.press(Play.FIRE);
        // 1000 - 400.
        assertEquals(600, rm.gold);
        // The bought 大还丹 (id 3) fills the second drug slot.
        assertEquals(3, rm.inventory.drugItems[1].id);
        Play.press(Play.FIRE);            // 购买成功 closes
        Play.press(Play.RIGHT_SOFT);      // back to the cross: buying took no turn

        Play.press(Play.DOWN);            // bottom: 使用药品
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 金创药
        Play.press(Play.FIRE);            // on the hero: 30% of 150 + 20
        // HP starts at 10: 10 + 45 + 20 = 75.
        assertEquals(75, rm.getHp(0));

        assertEquals(0, Play.waitForTurn(battle));
        // One 金创药 was spent.
        assertEquals(1, rm.inventory.drugItems[0].count);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);           // right: defend, half the armour off each hit
        Play.press(Play.FIRE);
        Actor hero = ((Actor[]) Play.get(battle, "heroActors"))[0];
        // Defending stores half the hero's armour in armorBonus for this turn.
        assertEquals(rm.getArmor(0) / 2, hero.armorBonus);

        assertEquals(0, Play.waitForTurn(battle));
        int enemyHp = 0;
        for (int i = 0; i < enemies.length; i++) {
            enemyHp += enemies[i].hp;
        }
        Play.press(Play.FIRE);
        Play.press(Play.LEFT);            // left: 技能
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 剑气 on the first enemy
        Play.press(Play.FIRE);
        assertEquals(50 - 6, rm.getMp(0));   // its 真气 cost
        int after = enemyHp;
        // Damage lands after the skill animation, so this polls for up to 5 s (100 x 50 ms).
        for (int t = 0; t < 100 && after == enemyHp; t++) {
            Thread.sleep(50);
            after = 0;
            for (int i = 0; i < enemies.length; i++) {
                after += enemies[i].hp;
            }
        }
        assertTrue(after < enemyHp);      // a skill never misses

        assertEquals(0, Play.waitForTurn(battle));
        Actor[] heroes = (Actor[]) Play.get(battle, "heroActors");
        Play.press(Play.FIRE);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);            // 凝神诀
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);            // moved onto the second hero
        Play.press(Play.FIRE);
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].skillIds[0] = 7;   // 横扫, three targets
        }
        Play.enemySkill(battle);
        // 凝神诀 went to the second hero, who gains 30, while the first hero stays at 0.
        assertEquals(0, heroes[0].atkPercent);
        assertEquals(30, heroes[1].atkPercent);
        assertArrayEquals(new int[] {0}, (int[]) Play.get(battle, "skillTargets"));   // the hero standing, hit once

        assertEquals(0, Play.waitForTurn(battle));
        Actor[] foes = (Actor[]) Play.get(battle, "enemyActors");
        for (int i = 0; i < foes.length; i++) {
            foes[i].freezeTurns = 3;       // every enemy blocked, as 震剑 leaves them
        }
        int life = rm.getHp(0);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(0, Play.waitForTurn(battle));
        assertEquals(life, rm.getHp(0));   // no enemy acted
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // attack: a blocked enemy is still a target
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, Play.get(battle, "state"));   // back at the cross
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);            // 剑阵: five targets, each enemy held once
        Play.press(Play.FIRE);
        int[] all = new int[enemies.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        // Every enemy index appears exactly once, even though 剑阵 allows five targets.
        assertArrayEquals(all, (int[]) Play.get(battle, "skillTargets"));
    }
}
