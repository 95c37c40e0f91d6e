import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Title item 3 shows the key help on one page (no 翻页, the left soft key stays put); the right soft key returns. */
public class HelpTest {
    @Test
    public void showsTheKeyHelpAndReturns() throws Exception {
        Play.start();
        Play.chooseMenuItem(3);
        Play.waitFor(3, 1);
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) Play.get("helpLines");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        assertEquals("5键对话，左软件系统菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。", text.toString());
        assertFalse((Boolean) Play.get("hasNextHelpPage"));   // two lines, twelve to a page

        // A 300 ms hold of the left soft key must not turn the page, because a single page has no
        // next one.
        Play.canvas.keyPressed(Play.LEFT_SOFT);
        Thread.sleep(300);
        Play.canvas.keyReleased(Play.LEFT_SOFT);
        assertEquals(0, Play.get("helpPage"));
        assertEquals(1, GameCanvas.currentState);

        // Returning lands on the open title menu with item 3 still selected.
        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(3, 4);
        assertEquals(3, Play.get("menuIndex"));
    }
}
