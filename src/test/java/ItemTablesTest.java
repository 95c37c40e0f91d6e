/*
 * Builds each record from a table row id plus a count, level or grade, then checks the fields it
 * decodes and the text it composes. Derived stats are a base plus the level or grade times a
 * per-step growth. Row id -1 gives an empty record with blank names and zero values rather than
 * failing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each record class reads its row of the shipped table and derives its values from it. */
public class ItemTablesTest {
    @Test
    public void drugDecodesItsRowAndBuildsTheEffectText() {
        Drug heal = new Drug(0, 3);
        assertEquals("金创药", heal.displayName);
        assertEquals(0, heal.effectType);
        assertEquals(20, heal.price);
        assertEquals(30, heal.hpPercent);
        assertEquals(20, heal.hpFlat);
        assertEquals(3, heal.count);
        // The text joins the percent and the flat value: +30% and +20 give 单回+30%+20生命.
        assertEquals("单回+30%+20生命", heal.effectText);
        Drug escape = new Drug(19, 1);
        assertEquals(3, escape.effectType);
        assertEquals("全部逃跑", escape.effectText);
        Drug free = new Drug(16, 1);
        assertEquals(1, free.freeAction);
        assertEquals("特:解除全体所有不良状态", free.effectText);
        // Id -1 is the empty drug, with a blank name and a zero price.
        Drug none = new Drug(-1, 0);
        assertEquals("", none.displayName);
        assertEquals(0, none.price);
    }

    @Test
    public void enemyStatsAreBasePlusLevelTimesGrowth() {
        Enemy e = new Enemy(15, 5);
        assertEquals("华山弟子", e.displayName);
        // Enemy 15 at level 5 has maxHp 45 and starts at full hp; attack, defense and both rewards
        // are level-scaled values as well.
        assertEquals(45, e.maxHp);
        assertEquals(45, e.hp);
        assertEquals(19, e.attack);
        assertEquals(5, e.defense);
        assertEquals(13, e.expReward);
        assertEquals(13, e.moneyReward);
        assertEquals(-1, e.skillIds[0]);
        assertEquals(25, e.resistances[0]);
    }

    @Test
    public void skillLevelRaisesPercentAndCost() {
        SkillInfo s = new SkillInfo(6, 2);
        assertEquals("快剑", s.displayName);
        assertEquals(0, s.kind);
        assertEquals(1, s.targetCount);
        assertEquals(130, s.percent);
        // (level + 1) steps of 6 * 120 / 100 = 7.
        assertEquals(21, s.totalCost);
        // costText and summary are composed from the derived numbers, so changing the cost or
        // percent rule changes both strings.
        assertEquals("消耗21真气", s.costText);
        assertEquals(3, s.levelStep);
        assertEquals("二重单体130%伤害", s.summary);
    }

    @Test
    public void equipmentStatsAreBasePlusGradeTimesPerGrade() {
        EquipStats sword = new EquipStats(26, 2, 1);
        assertEquals("木剑", sword.name);
        assertEquals(0, sword.slotType);
        assertEquals(0, sword.classType);
        assertEquals(60, sword.price);
        // Grade 2 of the 木剑 gives max 11 and min 6, and the description shows them as min-max:
        // 攻击+6-11.
        assertEquals(11, sword.baseMaxDamage + sword.grade * sword.maxDamagePerTier);
        assertEquals(6, sword.baseMinDamage + sword.grade * sword.minDamagePerTier);
        assertEquals("攻击+6-11", sword.description);
        EquipStats necklace = new EquipStats(18, 1, 0);
        assertEquals(3, necklace.slotType);
        assertEquals(25, necklace.getMaxHp());
        assertEquals(7, necklace.getMaxMp());
        assertEquals("生命+25 真气+7 抗冰冻+40 抗毒+40 抗混乱+40", necklace.description);
        // Ids of -1 give an empty name and description, and the summed HP, armor, price and slot
        // come to 0.
        EquipStats empty = new EquipStats(-1, -1, 0);
        assertEquals("", empty.name);
        assertEquals(0, empty.getMaxHp() + empty.getArmor() + empty.price + empty.slotType);
        assertEquals("", empty.description);
        // Row 51 is checked only for a negative status.
        assertTrue(new EquipStats(51, 0, 0).status < 0);
    }
}
