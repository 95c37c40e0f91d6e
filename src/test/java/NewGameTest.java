import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Title item 0 → the intro poem (DOWN speeds it) → the first cartoon, whose story text gives way to a dialog. */
public class NewGameTest {
    @Test
    public void newGameShowsThePoemThenTheFirstCartoonDialog() throws Exception {
        GameCanvas canvas = Play.start();
        Play.chooseMenuItem(0);
        Play.waitForScreen(44);
        // Scrolling is measured for 300 ms before DOWN is held and again while it is held.
        int[] slow = scroll(300);
        canvas.keyPressed(Play.DOWN);     // held: the poem scrolls faster
        int[] fast = scroll(300);
        // Unheld, the poem moves at most one pixel per frame. Held, it moves at least two.
        assertTrue(slow[1] <= slow[0] + 1);
        assertTrue(fast[1] >= 2 * fast[0]);

        Play.waitFor(49, 29);             // chapter 0 opens with its story text
        assertEquals(0, Play.get("chapter"));
        assertEquals(0, canvas.roleManager.gold);
        assertTrue(((String[]) Play.get("creditLines"))[0].startsWith("华山之上"));
        // Holding DOWN hurries the story text on to the dialog (state 10), and the key is released
        // only after that.
        canvas.keyPressed(Play.DOWN);
        Play.waitFor(49, 10);
        canvas.keyReleased(Play.DOWN);
        assertEquals(1, Play.get("speakerId"));           // 风清扬 speaks, with his portrait
        assertNotNull(Play.get("portrait"));
        assertTrue(((String[]) Play.get("dialogLines"))[0].startsWith("师妹"));
        assertEquals(5, Play.get("mapId"));
    }

    /** Frames and pixels the poem scrolled over the given time. */
    private static int[] scroll(int millis) throws Exception {
        // Both counters are read before and after the sleep, and the differences are what happened
        // in between.
        int frames = (Integer) Play.get("frameCounter");
        int pixels = (Integer) Play.get("creditsScroll");
        Thread.sleep(millis);
        return new int[] {(Integer) Play.get("frameCounter") - frames, (Integer) Play.get("creditsScroll") - pixels};
    }
}
