import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** The left soft key on the map opens the system menu; 音乐 switches the music on and off, either soft key closes, 返回标题 leaves for the title. */
public class SystemMenuTest {
    @Test
    public void togglesTheMusicClosesAndReturnsToTheTitle() throws Exception {
        Play.continueOn(5, 1, 1000);                     // the music prompt was answered no
        assertEquals(false, Play.get("musicOn"));
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8, 14);
        for (int i = 0; i < 5; i++) {
            Play.press(Play.DOWN);                       // to option 5, 音乐
        }
        Play.press(Play.FIRE);                           // 音乐开启
        assertEquals(true, Play.get("musicOn"));
        // Page 1 is the popup that confirms the switch; FIRE closes it back to page 0.
        assertEquals(1, Play.get("menuPage"));
        Play.press(Play.FIRE);                           // the popup closes
        Play.press(Play.FIRE);                           // 音乐关闭
        assertEquals(false, Play.get("musicOn"));
        // The left soft key on the popup returns to page 0 and keeps the menu open, in state 14.
        Play.press(Play.LEFT_SOFT);
        assertEquals(0, Play.get("menuPage"));
        assertEquals(14, GameCanvas.currentState);

        Play.press(Play.RIGHT_SOFT);                     // closes the menu
        Play.waitFor(8, 11);
        // The menu is reopened to check that the left soft key closes it as well.
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8, 14);
        Play.press(Play.LEFT_SOFT);                      // closes it too
        Play.waitFor(8, 11);

        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8, 14);
        Play.press(Play.UP);                             // from the first option round to 返回标题
        Play.press(Play.FIRE);
        // Screen 3 is the title.
        Play.waitForScreen(3);
    }
}
