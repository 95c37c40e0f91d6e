import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** 5 next to the townsman opens his line of business.say; key 7 shows the chapter's task from task.say. */
public class TalkTest {
    @Test
    public void theTownsmanTalksAndKeySevenShowsTheTask() throws Exception {
        Play.tileX = 22;
        Play.tileY = 20;
        Play.continueOn(5, 1, 100);                       // above the townsman at (22,22)
        Actor player = (Actor) Play.get("player");
        Play.canvas.keyPressed(Play.DOWN);                // down to him: his tile stops the leader
        // actionCode 34 links the leader to the townsman; DOWN is held until then, for at most 100
        // polls of 20 ms.
        for (int i = 0; i < 100 && player.actionCode != 34; i++) {
            Thread.sleep(20);
        }
        Play.canvas.keyReleased(Play.DOWN);
        assertEquals(7, player.actionTarget);

        Play.press(Play.FIRE);
        Play.waitFor(8, 10);
        assertEquals("今天的天气真不错。", ((String[]) Play.get("dialogLines"))[0]);   // business.say[7]
        closeDialog();

        Play.canvas.keyPressed(Canvas.KEY_NUM7);
        Play.waitFor(8, 10);
        Play.canvas.keyReleased(Canvas.KEY_NUM7);
        assertEquals("去镇子东北边，那位老人好像有话要说。", ((String[]) Play.get("dialogLines"))[0]);   // task.say[1]
        closeDialog();
    }

    /** The first 5 shows the whole page at once, the next one closes it. */
    private static void closeDialog() throws Exception {
        // Three presses at most: the first shows the whole page and the next one closes it, and
        // the bound keeps a stuck dialog from hanging the test.
        for (int i = 0; i < 3 && GameCanvas.currentState == 10; i++) {
            Play.press(Play.FIRE);
        }
        Play.waitFor(8, 11);
    }
}
