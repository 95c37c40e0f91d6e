import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable
{

    public static int boxState = 0;
    public static boolean cutsceneDone = false;
    public static boolean isTrial=false;

    static boolean actionKey = false;
    static boolean altKey=false;

    // prompt text for each purchase item, indexed by boxState
    private static final String[] promptMessages;

    private String[] lines;

    private PayPanel messenger;

    public int count;
    static int cachedX = -1;
    public int bonusLevel;
    public int bonusStage;
    private int lineCount;
    private int lineIndex;
    private int counterValue;
    private static boolean cgSkipped = false;

    // 0 = not yet handled, 1 = already bought, 2 = sending failed
    private static int boxType;

    private String[] choiceLabels;

    RoleManager engine;
    public static boolean debugMode = false;
    private String serviceCode;
    private String portNumber;
    private boolean advancing;
    private String confirmText;
    static boolean archiveCancelled = false;

    // times each item has been bought
    private static int[] prices;

    // purchases needed before each item counts as unlocked
    private static int[] heroLevels;

    public static Font font;

    // sends the purchase message for the current item and updates its counters
    private void handleSmsStage()
    {
        // Every branch below has the same shape. Only the reward applied when prices reaches
        // heroLevels differs, so a new item needs a matching promptMessages, prices and heroLevels
        // entry at its index.
        if(boxState == 0 && !PayPanel.sent)
        {
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            // A failed send leaves prices untouched, so the item gets no credit. updateStage then
            // treats boxType 2 like a finished box and leaves on the next confirm.
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
		prices[boxState]++;
		// With heroLevels[0] = 3, the third successful send brings prices[0] to 3 and switches the
		// box to boxType 1, the already-bought state.
		if (prices[boxState] >= heroLevels[boxState]) {
            boxType = 1;
		}
            lines = null;
            // The shown count is read after the increment, so it includes this send. The text is
            // wrapped to a width of 210 and handed to refreshLines before the messenger is closed.
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 1 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
		prices[boxState]++;
		if (prices[boxState] >= heroLevels[boxState]) {
            boxType = 1;
		}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 2 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    // The item at index 2 sets bonusLevel to 2 and the item at index 4 sets it to
                    // 4. Whichever unlocks last decides the value.
                    bonusLevel = 2;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 3 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    bonusStage = 2;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 4 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    bonusLevel = 4;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 5 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                // This item can be bought again. Its counter goes back to 0 after each grant, so
                // every full round of purchases adds another 5000 reserveBonus and 10
                // spareCounter.
                engine.reserveBonus += 5000;
                engine.spareCounter += 10;
                // The reset runs before the text is built, so after an unlock the confirmation
                // shows 0 rather than the threshold.
                prices[boxState] = 0;
                boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 6 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 7 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 8 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 9 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 10 && !PayPanel.sent)
	{
	messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
			// Items 10 and 11 also reset their counter. The flag they set stays true, and a later
			// round only sets it again.
			prices[boxState] = 0;
			debugMode = true;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
    if(boxState == 11 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
			prices[boxState] = 0;
			isTrial = true;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            refreshLines();
            messenger.close();
	  }
	}
}

    // handles the confirm / back keys on the purchase box of the current item
    private void updateStage()
    {
        if(boxState == 0)
	{
		// Marks an item that has already reached its threshold as bought before any key is
		// handled. Confirm then leaves the box instead of sending again.
		if(prices[boxState] >= heroLevels[boxState]) {
            boxType = 1;
		}
            if(altKey || archiveCancelled){
                clearKeys();
		// The boxType checks run in order, with boxType 0 last. If handleSmsStage changes boxType
		// during this press, the leave-the-box branches do not run until the next confirm.
		if(boxType == 2){
                    clearKeys();
			counterValue++;
                    setState(11);
		}
		if(boxType == 1){
			counterValue++;
                    setState(11);
		}
		if(boxType == 0){
	// Sends again only while the item is still below its threshold.
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                // Back only leaves while nothing has been sent. After a send succeeds or fails,
                // only confirm moves on.
                if (boxType == 0) {
                        counterValue++;
                        setState(11);
                }
            }
	}

    if(boxState == 1)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		// Unlike state 0, states 1, 10 and 11 move to state 11 without raising counterValue.
		if(altKey || archiveCancelled){
                clearKeys();
                if (boxType == 2) {
                    setState(11);
                }
                if (boxType == 1) {
                    setState(11);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(11);
                }
            }
	}
		
    if(boxState == 2)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
                if (boxType == 2) {
                    // Items 2, 3, 4 and 6 all return to state 14 on every exit path.
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType ==0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 3)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
                if (boxType == 2) {
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 4)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
                if (boxType == 2) {
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 5)
	{
            // State 5 has no threshold check before the keys. Its counter goes back to 0 after
            // each unlock, so the box stays open for repeat purchases.
            if(altKey || archiveCancelled){
                clearKeys();
                if (boxType == 2) {
                    // Goes back to the state held in count, not to a fixed state.
                    setState(count);
                }
                if (boxType == 1) {
                    setState(count);
                }
		if(boxType == 0){
            if (!(prices[boxState] >= heroLevels[boxState]))
                handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(count);
                }
            }
	}
		
    if(boxState == 6)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
                if (boxType == 2) {
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 7)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
		if(boxType == 2){
			// A failed send and a back press both remove team member 3. Only a completed purchase
			// keeps that member.
			engine.removeTeamMember(3);
			counterValue++;
                    setState(11);
		}
		if(boxType == 1){
			counterValue++;
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
			engine.removeTeamMember(3);
			counterValue++;
                        setState(11);
		}
		}
	}
		
    if(boxState == 8)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
		if(boxType == 2){
			// A failed send or a back press here resets advancing, cgSkipped and counterValue,
			// then switches to screen 2 instead of changing state.
			advancing = false;
                cgSkipped = false;
			counterValue = 0;
                    changeScreen(2);
		}
		if(boxType == 1){
			counterValue++;
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
			advancing = false;
                cgSkipped = false;
			counterValue = 0;
                        changeScreen(2);
		}
		}
	}
		
    if(boxState == 9)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
    		if(altKey || archiveCancelled){
                    clearKeys();
		if(boxType == 2){
			counterValue++;
                    setState(11);
		}
		if(boxType == 1){
			// This runs on every confirm while the item counts as unlocked, so upgradeSkills(0) is
			// called again each time the box is confirmed.
			cutsceneDone = true;
			engine.upgradeSkills(0);
			counterValue++;
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
				counterValue++;
                        setState(11);
			}
		}
	}
		
    if(boxState == 10)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(altKey || archiveCancelled){
                clearKeys();
		if(boxType == 2){
                    setState(11);
		}
		if(boxType == 1){
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
			setState(11);
		}
		}
	}
		
    if(boxState == 11)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
        		if(altKey || archiveCancelled){
                    clearKeys();
		// For item 11, a failed send and a back press both switch to screen 2. Only an unlocked
		// item stays in state 11.
		if(boxType == 2){
                    changeScreen(2);
		}
		if(boxType == 1){
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (actionKey) {
                clearKeys();
                if (boxType == 0) {
			changeScreen(2);
		}
		}
	}
		
  }

}
