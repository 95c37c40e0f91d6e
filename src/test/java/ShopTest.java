import org.junit.Test;
import static org.junit.Assert.assertEquals;

/** 5 on the 武器商 opens the shop after its dialog; a 木剑 is bought, then money runs short and the SMS box offers more. */
public class ShopTest {
    @Test
    public void buysASwordUntilTheMoneyRunsShort() throws Exception {
        GameCanvas canvas = Play.continueOn(5, 1, 100);
        Actor player = (Actor) Play.get("player");
        canvas.keyPressed(Play.UP);                      // up to the 武器商 above the start
        // actionCode 32 links the leader to the 武器商; polls at most 100 times at 50 ms.
        for (int i = 0; i < 100 && player.actionCode != 32; i++) {
            Thread.sleep(50);
        }
        canvas.keyReleased(Play.UP);
        // Five presses at most are enough to talk and page to state 40, the shop, and the bound
        // keeps a stuck dialog from hanging the test.
        for (int i = 0; i < 5 && GameCanvas.currentState != 40; i++) {
            Play.press(Play.FIRE);                       // talk, then page through business.say
        }
        Play.waitFor(8, 40);

        Play.press(Play.FIRE);                           // 欢迎光临: 购买商品
        Play.press(Play.FIRE);                           // the 木剑 (60) row: quantity 1
        Play.press(Play.FIRE);                           // 确定: 购买成功
        Inventory bag = canvas.roleManager.inventory;
        // The continued 100 gold less the 木剑's 60 leaves 40.
        assertEquals(40, canvas.roleManager.gold);
        // Base id 26, variant 0 is the stack the 木剑 joins.
        assertEquals(2, bag.equipItems[bag.findEquipIndex(26, 0)].count);

        Play.press(Play.FIRE);                           // the popup closes to the list
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);                           // 金钱不足
        Play.press(Play.FIRE);                           // the SMS box for money
        Play.waitFor(8, 31);
        assertEquals(5, GameCanvas.boxState);
        // 40 is below the price of 60, so neither the gold nor the stack moves.
        assertEquals(40, canvas.roleManager.gold);
        assertEquals(2, bag.equipItems[bag.findEquipIndex(26, 0)].count);

        Play.press(Play.RIGHT_SOFT);                     // 取消: back to the shop
        Play.waitFor(8, 40);
        Play.press(Play.RIGHT_SOFT);                     // leave the shop
        Play.waitFor(8, 11);
    }
}
