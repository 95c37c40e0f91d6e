import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** On the map the right soft key opens the team screen; a sword is worn, a drug drunk, and back. */
public class EquipmentScreenTest {
    @Test
    public void equipsAndHealsOnTheTeamScreenThenReturnsToTheMap() throws Exception {
        GameCanvas canvas = Play.continueOn(5, 1, 1000);
        Play.press(Play.RIGHT_SOFT);      // right soft key on the map
        Play.waitFor(8, 12);

        RoleManager rm = canvas.roleManager;
        int low = rm.getMinDamage(0);
        Play.press(Play.FIRE);            // slot 0: the swords that fit
        Play.press(Play.FIRE);            // wear the 木剑 (攻击+4-7)
        // The 木剑's low end of 4 adds to the minimum damage.
        assertEquals(low + 4, rm.getMinDamage(0));
        // The only loose piece is now worn, so the list is null rather than empty.
        assertNull(rm.inventory.equipItems);

        // Four rows down from slot 0.
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);        // to the drug row
        }
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);            // 金创药 on member 0: +30% of 150 + 20
        // HP starts at 10; 30% of 150 is 45, plus 20 gives 65.
        assertEquals(10 + 65, rm.getHp(0));
        assertEquals(1, rm.inventory.drugItems[0].count);

        Play.press(Play.RIGHT_SOFT);      // back to the slots
        Play.press(Play.RIGHT_SOFT);      // back to the map
        Play.waitFor(8, 11);
    }
}
