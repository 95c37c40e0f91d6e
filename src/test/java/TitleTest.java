import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** Once the title's logo has dropped in and "press any key" shows, any key (5 too) opens the menu bar at its first item. */
public class TitleTest {
    @Test
    public void anyKeyOpensTheMenu() throws Exception {
        Play.start();
        // Polls up to 200 times at 50 ms, about 10 s, for wobbleStep 5, when "press any key"
        // shows.
        for (int i = 0; i < 200 && !Integer.valueOf(5).equals(Play.get("wobbleStep")); i++) {
            Thread.sleep(50);                       // the backdrop pans, the logo drops and wobbles
        }
        assertEquals(5, Play.get("wobbleStep"));
        assertEquals(0, GameCanvas.currentState);

        Play.press(Play.FIRE);                      // opens the menu without choosing 新游戏
        // Gives the menu bar time to open before its state is read.
        Thread.sleep(300);
        assertEquals(3, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.currentState);
        assertEquals(0, Play.get("menuIndex"));
    }
}
