import org.junit.Test;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Title item 4 shows 关于 with the publisher line; the right soft key returns to the menu. */
public class AboutTest {
    @Test
    public void showsThePublisherAndReturns() throws Exception {
        Play.start();
        Play.chooseMenuItem(4);
        Play.waitFor(3, 2);
        // The about screen holds exactly one line here.
        assertArrayEquals(new String[] {"发行：示例发行商"}, (String[]) Play.get("aboutLines"));

        Play.press(Play.RIGHT_SOFT);
        // Leaving the about screen keeps the title cursor on item 4.
        Play.waitFor(3, 4);
        assertEquals(4, Play.get("menuIndex"));
    }
}
