/*
 * Checks RoleManager's exp threshold and its equipment rules.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoleManagerTest {
    @Test
    public void levelUpThresholdFollowsTheLevelNotTheGatheredExp() {
        RoleManager rm = new RoleManager();
        assertEquals(4, rm.getExpToLevel(0));
        // BattleScene.gainExp keeps the gathered exp through setExp and compares it with
        // getExpToLevel; the threshold must not move with it.
        rm.setExp(0, 30);
        assertEquals(4, rm.getExpToLevel(0));
        // Raising the level moves the threshold from 4 to 36, while the gathered 30 exp stays.
        rm.setLevel(0, 2);
        assertEquals(36, rm.getExpToLevel(0));
        assertEquals(30, rm.getExp(0));
    }

    @Test
    public void roleWearsOnlyItsWeaponClassAndDodgeComesFromItsRow() {
        RoleManager rm = new RoleManager();
        rm.addRole(3);
        assertEquals(1, rm.getWeaponClass(3));
        assertEquals(10, rm.getDodgeChance(3));
        rm.inventory.addEquipStack(26, 0, 1);
        rm.inventory.addEquipStack(37, 0, 1);
        // Of the two stacks added, only 37 fits role 3's weapon class.
        rm.collectEquipChoices(0, 3);
        assertEquals(1, rm.equipChoices.length);
        assertEquals(37, rm.equipChoices[0].baseId);
        int low = rm.getMinDamage(3);
        // Equipping 37 adds 4 to minimum damage and takes its stack out of the bag, leaving only
        // 26.
        rm.equipItem(3, 0, 37, 0);
        assertEquals(low + 4, rm.getMinDamage(3));
        assertEquals(1, rm.inventory.equipItems.length);
    }
}
