import javax.microedition.lcdui.Display;

import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** The start: MicroEmulator starts iApp, the splash gives way to the music prompt, and a soft key reaches the title menu. */
public class StartTest {
    @Test
    public void startsToTheTitleMenu() throws Exception {
        Midp.init("iApp");
        waitForScreen(1);
        GameCanvas canvas = (GameCanvas) Display.getDisplay(iApp.instance).getCurrent();
        canvas.keyPressed(-7);
        waitForScreen(3);
        canvas.keyReleased(-7);
        assertEquals(0, GameCanvas.cachedY);
    }

    static void waitForScreen(int screen) throws InterruptedException {
        for (int i = 0; i < 200 && GameCanvas.cachedX != screen; i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, GameCanvas.cachedX);
    }
}
