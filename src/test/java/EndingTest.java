import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The last cartoon (chapter 3): its picture waits for the right soft key, story text #7 scrolls, then the title. */
public class EndingTest {
    @Test
    public void theEndingScrollsStorySevenAndReturnsToTheTitle() throws Exception {
        Play.tileX = 24;                  // the save spot: two tiles above the old man's story trigger
        Play.tileY = 26;
        Play.continueOn(5, 3, 1000);
        Play.walkTo(24, 28);
        Play.waitForScreen(49);
        // FIRE is pressed only while a dialog (state 10) is up; other frames just wait.
        for (int i = 0; i < 100 && (Integer) Play.get("scriptStep") < 3; i++) {
            if (GameCanvas.currentState == 10) {
                Play.press(Play.FIRE);    // the three dialogs
            } else {
                Thread.sleep(50);
            }
        }
        Thread.sleep(500);                // the picture stays until it is skipped
        assertEquals(3, Play.get("scriptStep"));
        // Parameter 9 with animRunning true means the picture is up and waiting.
        assertEquals(9, ((int[]) Play.get("cutsceneParams"))[0]);
        assertTrue((Boolean) Play.get("animRunning"));
        Play.press(Play.RIGHT_SOFT);

        Play.waitFor(49, 29);
        assertEquals(6, Play.get("cutsceneTarget"));
        String[] lines = (String[]) Play.get("creditLines");
        // The last wrapped line of story text #7 is （完）.
        assertEquals("（完）", lines[lines.length - 1]);
        Play.playUntil(3, 0);             // the text ends: the title
    }
}
