import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** Job 17: 5 on 华阴镇's chest lists "得到…" lines; each 5 hands over one reward, and the chest stays open. */
public class TreasureChestTest {
    @Test
    public void theChestGivesMoneyAndDrugsOnceAndStaysOpen() throws Exception {
        Play.tileX = 27;
        Play.tileY = 24;
        GameCanvas canvas = Play.continueOn(5, 9, 100);   // below the chest at (27,23)
        Actor player = (Actor) Play.get("player");
        canvas.keyPressed(Play.UP);
        for (int i = 0; i < 100 && player.actionCode != 65; i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(Play.UP);
        Actor chest = ((Actor[]) Play.get("sprites"))[player.actionTarget];
        assertEquals(0, chest.state);                     // closed

        Play.press(Play.FIRE);
        Play.waitFor(8, 28);
        RewardBox box = (RewardBox) Play.get("diceRoll");
        assertEquals("得到金钱：100", box.descriptions[0]);
        assertEquals("得到物品：金创药X2", box.descriptions[1]);
        assertEquals(1, chest.state);                     // open
        Inventory bag = canvas.engine.battle;
        Play.press(Play.FIRE);
        assertEquals(200, canvas.engine.reserveBonus);
        assertEquals(2, bag.drugItems[0].count);
        Play.press(Play.FIRE);
        assertEquals(4, bag.drugItems[0].count);
        Play.waitFor(8, 11);

        Play.press(Play.FIRE);                            // an open chest gives nothing more
        assertEquals(11, GameCanvas.cachedY);
        assertEquals(200, canvas.engine.reserveBonus);
        assertEquals(1, chest.state);
    }
}
