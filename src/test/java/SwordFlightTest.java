import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Key 9 on the map offers 开启御剑飞行 while it is unpaid; unpaid, the leader keeps walking at speed 4. */
public class SwordFlightTest {
    @Test
    public void keyNineOffersTheUnlockAndFlightStaysOff() throws Exception {
        Play.continueOn(5, 9, 100);
        Play.canvas.keyPressed(Canvas.KEY_NUM9);
        Play.waitFor(8, 31);
        Play.canvas.keyReleased(Canvas.KEY_NUM9);
        assertEquals(0, GameCanvas.boxState);             // 开启御剑飞行

        Play.press(Play.LEFT_SOFT);                       // 确定: PayPanel does not send
        assertEquals(2, Play.get("boxType"));
        // Closes the failure text and goes back to the map.
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8, 11);
        assertFalse((Boolean) Play.get("flying"));

        Actor player = (Actor) Play.get("player");
        Play.canvas.keyPressed(Play.RIGHT);
        // Gives the leader time to start walking before the speed is read.
        Thread.sleep(300);
        assertEquals(4, player.speedX);                   // on foot, not the flying 8
        assertEquals(Actor.WALK_RIGHT, ((Actor[]) Play.get("sprites"))[0].currentAction);
        Play.canvas.keyReleased(Play.RIGHT);
    }
}
