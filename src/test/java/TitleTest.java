import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** Job 3: once the title's logo has dropped in and "press any key" shows, any key (5 too) opens the menu bar at its first item. */
public class TitleTest {
    @Test
    public void anyKeyOpensTheMenu() throws Exception {
        Play.start();
        for (int i = 0; i < 200 && !Integer.valueOf(5).equals(Play.get("offsetC")); i++) {
            Thread.sleep(50);                       // the backdrop pans, the logo drops and wobbles
        }
        assertEquals(5, Play.get("offsetC"));
        assertEquals(0, GameCanvas.cachedY);

        Play.press(Play.FIRE);                      // opens the menu without choosing 新游戏
        Thread.sleep(300);
        assertEquals(3, GameCanvas.cachedX);
        assertEquals(4, GameCanvas.cachedY);
        assertEquals(0, Play.get("dialogCount"));
    }
}
