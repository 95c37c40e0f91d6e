import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The system menu's 读取进度 asks "是否读档？"; the left soft key reloads the save, back at its spot. */
public class LoadTest {
    @Test
    public void theSystemMenuLoadsTheSaveBackAtItsSpot() throws Exception {
        // With the default bag, the spot saved in the record is where the reload must put the
        // player back.
        Play.continueOn(5, 9, 100);   // saved at (12,12)
        Play.walkTo(16, 12);
        Play.walkTo(16, 14);

        Play.press(Play.LEFT_SOFT);                       // the system menu
        Play.waitFor(8, 14);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);                            // option 1
        assertEquals(3, Play.get("menuPage"));          // 是否读档？
        Play.press(Play.LEFT_SOFT);                       // 是
        Play.waitFor(8, 11);
        Actor player = (Actor) Play.get("player");
        // Positions are in pixels at the tile centre: 12 * 16 + 8 = 200.
        assertEquals(12 * 16 + 8, player.posX);
        assertEquals(12 * 16 + 8, player.posY);
        assertEquals(5, Play.get("mapId"));
        // A timer below 50 shows the name banner was just raised by the reload.
        assertTrue((Integer) Play.get("bannerTimer") < 50);   // 华阴镇's banner
    }
}
