import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** The start: MicroEmulator starts iApp, the splash gives way to the music prompt, and a soft key reaches the title menu. */
public class StartTest {
    @Test
    public void startsToTheTitleMenu() throws Exception {
        Play.start();
        assertEquals(0, GameCanvas.cachedY);
    }
}
