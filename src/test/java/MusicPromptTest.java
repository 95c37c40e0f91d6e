import javax.microedition.media.Player;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The music prompt's left soft key (是) turns the music on, and the title plays /music/menu.mid. */
public class MusicPromptTest {
    @Test
    public void yesPlaysTheMenuMusic() throws Exception {
        // LEFT_SOFT answers 是 to the music prompt.
        Play.start(Play.LEFT_SOFT);
        // Poll for up to 10 s until currentBgm becomes 0.
        for (int i = 0; i < 200 && !Integer.valueOf(0).equals(Play.get("currentBgm")); i++) {
            Thread.sleep(50);                                // the player is made on the menu's first frame
        }
        assertTrue((Boolean) Play.get("musicOn"));
        assertEquals(0, Play.get("currentBgm"));             // 0: menu.mid
        assertEquals(Player.STARTED, ((Player) Play.get("bgmPlayer")).getState());
    }
}
