import org.junit.Test;
import static org.junit.Assert.assertEquals;

/**
 * Title item 2; LEFT and RIGHT move the volume by 5 within 0..100, the left soft key and 5
 * turn the music on and off (the menu tune starts and stops), the right soft key returns.
 */
public class SoundSettingsTest {
    @Test
    public void volumeStepsAndMusicToggles() throws Exception {
        Play.start();                               // music off at the prompt
        Play.chooseMenuItem(2);
        Play.waitFor(3, 3);
        Play.press(Play.RIGHT);
        assertEquals(100, Play.get("volume"));      // already full
        // Twenty LEFT steps of 5 take the volume from 95 down to 0.
        for (int volume = 95; volume >= 0; volume -= 5) {
            Play.press(Play.LEFT);
            assertEquals(volume, Play.get("volume"));
        }
        // 0 is the floor, and RIGHT steps back up by 5.
        Play.press(Play.LEFT);
        assertEquals(0, Play.get("volume"));
        Play.press(Play.RIGHT);
        assertEquals(5, Play.get("volume"));

        Play.press(Play.LEFT_SOFT);
        assertEquals(true, Play.get("musicOn"));
        // currentBgm may change only after press returns, so it is polled.
        assertEquals(0, waitForBgm(0));             // menu.mid
        Play.press(Play.FIRE);
        assertEquals(false, Play.get("musicOn"));
        assertEquals(-1, waitForBgm(-1));

        Play.press(Play.RIGHT_SOFT);
        Play.waitFor(3, 4);
    }

    private static Object waitForBgm(int id) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, then returns the current id so that a
        // timeout fails the caller's assertEquals with the actual value.
        for (int i = 0; i < 200 && !Integer.valueOf(id).equals(Play.get("currentBgm")); i++) {
            Thread.sleep(50);
        }
        return Play.get("currentBgm");
    }
}
