import org.junit.Test;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The chapter 2 cartoon, started by the old man on map 5: 刘文焕 walks up (a scripted walk),
 * dialogs with portraits, a stage effect, hints that pay out and add him to the party, then the town again.
 */
public class StoryCartoonTest {
    @Test
    public void chapterTwoWalksTalksAndAddsAMember() throws Exception {
        GameCanvas canvas = Play.continueOn(5, 2, 1000);
        Play.walkTo(8, 14);               // the old man's story trigger
        Play.waitForScreen(49);
        Play.waitFor(49, 10);             // the walk is done: 刘文焕 speaks, with his portrait
        // Sprite 1 is the scripted walker, kind 2.
        Actor liu = ((Actor[]) Play.get("sprites"))[1];
        assertEquals(2, liu.kind);
        // The walk ends on tile column 9: 9 * 16 + 8 = 152.
        assertEquals(9 * 16 + 8, liu.posX);
        assertEquals(2, Play.get("speakerId"));
        assertNotNull(Play.get("portrait"));

        Play.playUntil(49, 27);           // after the second dialog and the effect, the first hint
        assertEquals(4, Play.get("scriptStep"));
        assertFalse((Boolean) Play.get("animRunning"));
        Play.playUntil(8, 11);
        assertEquals(3, Play.get("chapter"));
        // The continued 1000 gold plus the 40 the hints pay out.
        assertEquals(1040, canvas.roleManager.gold);
        assertEquals(2, canvas.roleManager.crystals);
        // A drugStacks row keeps its count at index 1.
        assertEquals(4, canvas.roleManager.inventory.drugStacks[canvas.roleManager.inventory.findDrugIndex(0)][1]);
        // Member 1 joins behind the leader 0.
        assertArrayEquals(new int[] {0, 1}, canvas.roleManager.teamMembers);
    }
}
