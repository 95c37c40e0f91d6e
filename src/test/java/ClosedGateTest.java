import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Before chapter 1 华阴镇's south exit says "现在不是出去的时候!" and the leader steps back. */
public class ClosedGateTest {
    @Test
    public void aClosedExitTurnsTheLeaderBack() throws Exception {
        // The leader starts one tile north of the south exit.
        Play.tileX = 15;
        Play.tileY = 31;
        Play.continueOn(5, 0, 100);
        Actor player = (Actor) Play.get("player");
        Play.canvas.keyPressed(Play.DOWN);                // into the south exit
        Play.waitFor(8, 27);
        Play.canvas.keyReleased(Play.DOWN);
        assertEquals("现在不是出去的时候!", ((String[]) Play.get("hintLines"))[0]);
        int stoppedAt = player.posY;

        Play.waitFor(8, 11);                              // the popup closes by itself
        // This waits up to 1 s for the step back to begin.
        for (int i = 0; i < 20 && player.posY == stoppedAt; i++) {
            Thread.sleep(50);
        }
        // Moving 4 pixels up while facing direction 0 counts as one step back.
        assertEquals(stoppedAt - 4, player.posY);         // one step back up
        assertEquals(0, player.direction);
        assertEquals(5, Play.get("mapId"));
    }
}
