import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoleManagerTest {
    @Test
    public void levelUpThresholdFollowsTheLevelNotTheGatheredExp() {
        RoleManager rm = new RoleManager();
        assertEquals(4, rm.getExpToLevel(0));
        // BattleScene.gainExp keeps the gathered exp through setSpeed and compares it with
        // getExpToLevel; the threshold must not move with it.
        rm.setSpeed(0, 30);
        assertEquals(4, rm.getExpToLevel(0));
        rm.setLevel(0, 2);
        assertEquals(36, rm.getExpToLevel(0));
        assertEquals(30, rm.getSpeed(0));
    }

    @Test
    public void roleWearsOnlyItsWeaponClassAndDodgeComesFromItsRow() {
        RoleManager rm = new RoleManager();
        rm.addRole(3);
        assertEquals(1, rm.getBaseLimit(3));
        assertEquals(10, rm.getDodgeChance(3));
        rm.battle.addEquipStack(26, 0, 1);
        rm.battle.addEquipStack(37, 0, 1);
        rm.refreshEffects(0, 3);
        assertEquals(1, rm.activeEffects.length);
        assertEquals(37, rm.activeEffects[0].baseId);
        int low = rm.getTotalDamage(3);
        rm.equipItem(3, 0, 37, 0);
        assertEquals(low + 4, rm.getTotalDamage(3));
        assertEquals(1, rm.battle.equipItems.length);
    }
}
