import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Story purchase boxes refused (PayPanel never sends). Box 9 in chapter 1: the story goes on
 * without 万剑归心; box 7: 韩雪依 leaves the team; box 8: back to the title.
 */
public class StoryPaywallTest {
    @Test
    public void refusedStoryBoxesCostTheSkillTheMemberOrTheGame() throws Exception {
        GameCanvas canvas = Play.continueOn(5, 1, 1000);
        Play.walkTo(20, 14);              // the old man's story trigger
        Play.playUntil(49, 31);
        assertEquals(9, GameCanvas.boxState);
        Play.press(Play.RIGHT_SOFT);      // 取消
        Play.playUntil(8, 11);            // the hint, then the town again in chapter 2
        assertEquals(2, Play.get("chapter"));
        assertFalse(GameCanvas.cutsceneDone);
        // Slot 5 of the leader's skills stays -1, because 万剑归心 was not given.
        assertEquals(-1, canvas.roleManager.skillLevels[0][5]);

        canvas.roleManager.addRole(3);         // box 7 (cartoon event 14, a = 7) with 韩雪依 in the team
        // The box and the state are set by hand, so the cartoon event does not have to be reached.
        GameCanvas.boxState = 7;
        canvas.setState(31);
        Play.press(Play.LEFT_SOFT);       // 确定: the send fails
        assertEquals(2, Play.get("boxType"));
        // The failure text shows first; the member only leaves once it is closed.
        assertEquals(2, canvas.roleManager.teamMembers.length);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8, 11);
        assertEquals(1, canvas.roleManager.teamMembers.length);
        assertEquals(0, canvas.roleManager.teamMembers[0]);

        GameCanvas.boxState = 8;          // box 8: refusing ends the game
        canvas.setState(31);
        Play.press(Play.RIGHT_SOFT);
        // Screen 3, state 0 is the title.
        Play.waitFor(3, 0);
    }
}
