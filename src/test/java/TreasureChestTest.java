import org.junit.Test;
import static org.junit.Assert.assertEquals;

/**
 * 5 on 华阴镇's chest lists "得到…" lines; each 5 hands over one reward, and the chest stays
 * open. The locked chest beside it asks for 妙手空空 (SMS box 1) and, unpaid, stays shut.
 */
public class TreasureChestTest {
    @Test
    public void theChestPaysOutOnceAndTheLockedOneWantsPaying() throws Exception {
        Play.tileX = 27;
        Play.tileY = 22;
        GameCanvas canvas = Play.continueOn(5, 9, 100);   // above the chest at (27,23)
        Actor chest = faceChest(Play.DOWN);
        assertEquals(0, chest.currentAction);                     // closed

        Play.press(Play.FIRE);
        Play.waitFor(8, 28);
        RewardBox box = (RewardBox) Play.get("rewardBox");
        assertEquals("得到金钱：100", box.descriptions[0]);
        assertEquals("得到物品：金创药X2", box.descriptions[1]);
        // The chest opens as soon as the list shows, before any reward is handed over.
        assertEquals(1, chest.currentAction);                     // open
        Inventory bag = canvas.roleManager.inventory;
        Play.press(Play.FIRE);
        // The continued 100 gold plus the chest's 100.
        assertEquals(200, canvas.roleManager.gold);
        // drugItems[0] already counts 2 before its X2 arrives, and the next 5 makes it 4.
        assertEquals(2, bag.drugItems[0].count);
        Play.press(Play.FIRE);
        assertEquals(4, bag.drugItems[0].count);
        Play.waitFor(8, 11);

        Play.press(Play.FIRE);                            // an open chest gives nothing more
        assertEquals(11, GameCanvas.currentState);
        assertEquals(200, canvas.roleManager.gold);
        assertEquals(1, chest.currentAction);

        Play.walkTo(27, 21);
        Play.walkTo(29, 21);
        Actor locked = faceChest(Play.DOWN);              // the locked chest at (29,23)
        Play.press(Play.FIRE);
        Play.waitFor(8, 31);
        assertEquals(1, GameCanvas.boxState);             // 开启妙手空空
        Play.press(Play.LEFT_SOFT);                       // 确定: PayPanel does not send
        // Closes the failure text.
        Play.press(Play.LEFT_SOFT);
        Play.waitFor(8, 11);
        // Unpaid, the chest stays on frame 0 and pays no gold.
        assertEquals(0, locked.currentAction);
        assertEquals(200, canvas.roleManager.gold);
    }

    /** Holds the key toward a chest until the leader is linked to it. */
    private static Actor faceChest(int key) throws Exception {
        Actor player = (Actor) Play.get("player");
        Play.canvas.keyPressed(key);
        // actionCode 65 links the leader to a chest, and actionTarget then indexes sprites.
        for (int i = 0; i < 100 && player.actionCode != 65; i++) {
            Thread.sleep(20);
        }
        Play.canvas.keyReleased(key);
        return ((Actor[]) Play.get("sprites"))[player.actionTarget];
    }
}
