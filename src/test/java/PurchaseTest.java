import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** A purchase box whose SMS is not paid (PayPanel never sends) shows the failure and unlocks nothing. */
public class PurchaseTest {
    @Test
    public void anUnpaidBoxShowsTheFailureAndUnlocksNothing() throws Exception {
        GameCanvas canvas = Play.continueOn(5, 1, 1000);
        Play.press(Play.LEFT_SOFT);       // the system menu
        Play.waitFor(8, 14);
        // Two DOWN presses move the cursor from the first option to option 2.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);            // option 2: double exp
        Play.waitFor(8, 31);
        assertEquals(2, GameCanvas.boxState);

        Play.press(Play.LEFT_SOFT);       // 确定: send
        assertEquals(2, Play.get("boxType"));     // the failure text
        assertEquals(8, GameCanvas.currentScreen);
        assertEquals(31, GameCanvas.currentState);
        // With nothing sent, bonusLevel keeps its starting 1, both on the failure text and after
        // the box is left.
        assertEquals(1, canvas.bonusLevel);

        Play.press(Play.LEFT_SOFT);       // leaves for the system menu, still locked
        Play.waitFor(8, 14);
        assertEquals(1, canvas.bonusLevel);
    }
}
