import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** LEFT and RIGHT step through the title menu's seven items and wrap at both ends. */
public class MainMenuTest {
    @Test
    public void leftAndRightWrapThroughTheItems() throws Exception {
        Play.start();
        Play.press(Play.FIRE);                      // any key: the menu bar at 新游戏
        Play.waitFor(3, 4);
        // Seven items, 0 to 6: LEFT from 0 wraps to 6, and RIGHT from 6 wraps to 0.
        Play.press(Play.LEFT);
        assertEquals(6, Play.get("menuIndex"));   // wrapped back to 更多游戏
        Play.press(Play.RIGHT);
        assertEquals(0, Play.get("menuIndex"));   // and forward to 新游戏
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        assertEquals(2, Play.get("menuIndex"));   // 声音
        // Stepping keeps screen 3 in state 4, the open list.
        assertEquals(3, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.currentState);
    }
}
