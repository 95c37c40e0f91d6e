import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** The chapter 0 choice menu, UP/DOWN and the left soft key → the "暴击+1" popup and the stat rises; the story goes on. */
public class StoryChoiceTest {
    @Test
    public void choosingTheFirstOptionRaisesCritical() throws Exception {
        GameCanvas canvas = Play.start();
        Play.chooseMenuItem(0);
        Play.waitForScreen(44);
        canvas.keyPressed(Play.DOWN);     // speeds the poem
        Play.playUntil(49, 30);
        assertEquals(0, Play.get("menuType"));
        // Taken before choosing, so the +1 can be checked against it.
        int hit = canvas.roleManager.getMaxDamage(0);

        Play.press(Play.DOWN);
        Play.press(Play.DOWN);            // the cursor stops at the last option
        assertEquals(1, Play.get("cursor"));
        Play.press(Play.UP);
        assertEquals(0, Play.get("cursor"));
        Play.press(Play.LEFT_SOFT);       // 英勇从戎
        Play.waitFor(49, 27);
        assertEquals("暴击+1", ((String[]) Play.get("hintLines"))[0]);
        // Only critical rises, and the armor bonus of the other option stays 0.
        assertEquals(1, canvas.roleManager.bonusCritical);
        assertEquals(0, canvas.roleManager.bonusArmor);
        // Each point of critical adds straight to the maximum damage.
        assertEquals(hit + 1, canvas.roleManager.getMaxDamage(0));

        Play.press(Play.FIRE);            // the popup closes and the script runs its next row, the shake
        Play.waitFor(49, 11);
        assertEquals(7, Play.get("scriptStep"));
    }
}
