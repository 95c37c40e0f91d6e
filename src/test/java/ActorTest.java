/*
 * Tests Actor playback on one Layer sheet loaded from test resources: each update advances the
 * current action by one frame, an action reports done after its last frame and shows its first
 * again, actors sharing the sheet keep their own frame state, drawing puts the current frame at
 * the actor's offset, and hit tests use box k of the current frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Actions of a .sprite sheet, per-Actor state on a shared sheet, drawing and box hit tests. */
public class ActorTest {
    private Layer sheet;

    @Before
    public void setUp() {
        Midp.init(null);
        sheet = new Layer("/test/actor.sprite", "/test/actor.png");
    }

    @Test
    public void actionAdvancesLoopsAndFinishes() {
        Actor a = new Actor(sheet, 0, 0, 0);
        // Action 0 shows height 16, then 12 with width 8, then is done and back at height 16 with
        // width 16.
        a.update();
        assertEquals(16, a.animation.height());
        assertFalse(a.isDone());
        a.update();
        assertEquals(12, a.animation.height());
        assertEquals(8, a.width);
        a.update();
        assertTrue(a.isDone());
        assertEquals(16, a.animation.height());
        assertEquals(16, a.width);

        // choosing the action already playing keeps its frame and ticks
        a.setAction(1);
        assertFalse(a.isDone());
        // Three updates in all finish action 1, so the second setAction(1) did not restart it.
        a.update();
        a.setAction(1);
        a.update();
        a.update();
        assertTrue(a.isDone());
        assertEquals(1, a.currentAction);
    }

    @Test
    public void actorsOnOneSheetKeepTheirOwnState() {
        Actor a = new Actor(sheet, 0, 0, 0);
        Actor b = new Actor(sheet, 0, 0, 0);
        a.setAction(1);
        b.update();
        b.update();
        // setAction alone already shows action 1's first frame; b's updates leave a at height 12
        // and not done.
        assertEquals(12, a.animation.height());
        assertEquals(12, b.animation.height());
        b.update();
        assertEquals(16, b.animation.height());
        assertEquals(12, a.animation.height());
        assertFalse(a.isDone());
        assertTrue(b.isDone());
    }

    @Test
    public void drawsTheCurrentFrameAtItsOffset() {
        Actor a = new Actor(sheet, 0, 8, 16);
        Image img = Image.createImage(16, 16);
        int[] rgb = new int[1];
        a.draw(img.getGraphics(), 0, 0);
        img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Pixel (0,0) samples the frame drawn there: red for action 0, green for action 1 drawn 4
        // pixels higher.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        a.setAction(1);
        a.draw(img.getGraphics(), 0, -4);
        img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void hitTestUsesBoxKOfTheCurrentFrame() {
        Actor npc = new Actor(sheet, 0, 100, 100);
        Actor player = new Actor(0);
        assertEquals(2, npc.boxCount());
        assertTrue(npc.hitTest(80, 70, player, 0));   // box 0: 92..108 x 84..100
        assertFalse(npc.hitTest(70, 70, player, 0));
        assertTrue(npc.hitTest(90, 90, player, 1));   // box 1: 100..104 x 100..104
        assertFalse(npc.hitTest(80, 70, player, 1));
        // Box index 2 is past the two boxes of this frame, so the test fails.
        assertFalse(npc.hitTest(90, 90, player, 2));
        npc.setAction(1);                             // frame 1 has one box: 96..104 x 92..100
        assertEquals(1, npc.boxCount());
        assertFalse(npc.hitTest(80, 70, player, 0));
        assertTrue(npc.hitTest(90, 80, player, 0));
    }
}
