/*
 * Drives Inventory directly, with no emulator: equipment stacks are keyed by item id and grade,
 * and drug stacks by drug id. Adding a drug that is already held merges the counts, and emptying
 * the last stack sets drugItems to null. Rows of equipStacks line up with equipItems, with the
 * count in the third column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest {
    @Test
    public void equipmentStackIsAddedEnhancedAndListedBySlot() {
        Inventory inv = new Inventory();
        inv.addEquipStack(26, 0, 2);
        inv.addEquipStack(0, 0, 1);
        // The (0, 0, 1) add is a different item, so the 木剑 stack at index 0 keeps its count of 2.
        assertEquals(2, inv.equipItems[0].count);
        assertEquals("木剑", inv.equipItems[0].name);
        // Enhancing moves one sword from grade 0 to grade 1.
        inv.enhanceItem(26, 0);
        assertEquals(1, inv.equipStacks[0][2]);
        int up = inv.findEquipIndex(26, 1);
        // The grade-1 sword becomes a new stack after the two existing ones; its max damage is the
        // base plus one per-tier step, 9.
        assertEquals(2, up);
        assertEquals(1, inv.equipItems[up].grade);
        assertEquals(9, inv.equipItems[up].baseMaxDamage + inv.equipItems[up].grade * inv.equipItems[up].maxDamagePerTier);
        // One row per stack of the given type: two stacks match type 0 and one matches type 4.
        inv.collectEquipsByType(0);
        assertEquals(2, inv.matchingEquips.length);
        inv.collectEquipsByType(4);
        assertEquals(1, inv.matchingEquips.length);
        assertEquals(0, inv.matchingEquips[0][0]);
    }

    @Test
    public void enhancingAPairNotHeldTakesNothingFromAnotherStack() {
        Inventory inv = new Inventory();
        inv.addEquipStack(0, 0, 2);
        // No (26, 0) stack is held, so enhancing it must leave stack 0's count of 2 untouched.
        assertEquals(-1, inv.findEquipIndex(26, 0));
        inv.enhanceItem(26, 0);
        assertEquals(2, inv.equipStacks[0][2]);
    }

    @Test
    public void drugStackIsAddedAndUsedUp() {
        Inventory inv = new Inventory();
        inv.addDrugStack(5, 2);
        inv.addDrugStack(5, 1);
        assertEquals(0, inv.findDrugIndex(5));
        assertEquals(3, inv.drugItems[0].count);
        // Returns false while units remain and true once the stack is emptied; after that
        // drugItems is null and the lookup gives -1.
        assertFalse(inv.removeDrugStack(0, 1));
        assertEquals(2, inv.drugStacks[0][1]);
        assertTrue(inv.removeDrugStack(0, 2));
        assertNull(inv.drugItems);
        assertEquals(-1, inv.findDrugIndex(5));
    }
}
