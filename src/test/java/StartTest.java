import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MicroEmulator starts iApp, the splash shows /l0.png and then /l1.png, after
 * about 2 s the music prompt follows, and its right soft key reaches the title with the music off.
 */
public class StartTest {
    @Test
    public void startsToTheTitleMenu() throws Exception {
        // Starts iApp; the display stays empty until startApp sets the canvas.
        Midp.init("iApp");
        long started = System.currentTimeMillis();
        while (Display.getDisplay(iApp.instance).getCurrent() == null) {
            Thread.sleep(10);                      // startApp shows the canvas
        }
        Play.canvas = (GameCanvas) Display.getDisplay(iApp.instance).getCurrent();
        assertEquals(0, GameCanvas.currentScreen);
        Image first = (Image) Play.get("backgroundImage");
        assertNotNull(first);
        Image shown = first;
        // Leaving screen 0 also ends this loop, so the next assert catches a splash that skipped
        // the second logo.
        while (GameCanvas.currentScreen == 0 && shown == first) {
            Thread.sleep(20);
            shown = (Image) Play.get("backgroundImage");
        }
        assertEquals(0, GameCanvas.currentScreen);       // the second logo, still on the splash
        assertNotNull(shown);
        // The same reference would mean the logo never changed.
        assertNotSame(first, shown);

        Play.start();                              // the prompt after about 2 s, answered with no
        // The prompt comes about 2 s in, and 1500 ms leaves slack for timing.
        assertTrue(System.currentTimeMillis() - started >= 1500);
        assertEquals(0, GameCanvas.currentState);
        assertFalse((Boolean) Play.get("musicOn"));
        assertEquals(-1, Play.get("currentBgm"));
        // With the music off, no player is held at all.
        assertNull(Play.get("bgmPlayer"));
    }
}
