import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The arrows move the leader on map 5, the camera follows, the path history shifts, and a merchant's name panel shows next to him. */
public class WalkMapTest {
    @Test
    public void walksScrollsAndShowsTheMerchantsPanel() throws Exception {
        Play.continueOn(5, 9, 100);
        Actor player = (Actor) Play.get("player");
        int cameraX = (Integer) Play.get("scrollX");
        Play.walkTo(16, 12);                              // along the road, right
        // Tile 16 is pixel 16 * 16 + 8 = 264.
        assertEquals(16 * 16 + 8, player.posX);
        // Slot 3, for example, lies 12 px behind the leader.
        for (int step = 1; step < 12; step++) {           // the path the followers trail: a step (4 px) a slot
            assertEquals(player.posX - 4 * step, player.historyX[step]);
        }
        assertEquals(cameraX - 64, Play.get("scrollX")); // the map scrolled under the leader

        Play.walkTo(12, 12);
        Actor merchant = ((Actor[]) Play.get("sprites"))[3];    // the 武器商 at tile (12,8)
        // There is no panel before the leader reaches him.
        assertFalse(merchant.hasAction);
        Play.walkTo(12, 9);                               // up to him: his stall stops the leader
        // 32 is the same link code the shop test waits for at this merchant.
        assertEquals(32, player.actionCode);
        assertEquals(4, player.actionTarget);             // the panel reads 武器商
        assertTrue(merchant.hasAction);                   // renderScene draws the panel for him

        Play.walkTo(12, 11);                              // stepping away takes the panel down
        assertFalse(merchant.hasAction);
        assertEquals(8, GameCanvas.currentScreen);
        assertEquals(11, GameCanvas.currentState);
    }
}
