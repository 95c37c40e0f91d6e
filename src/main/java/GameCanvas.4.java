import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private int screenW = 160;
    private int screenH = 128;

    private static boolean cgSkipped = false;

    private String[] menuItems = null;

    private String[] aboutLines = null;

    private int scrollOffset = 0;

    private int[] frameDelays = {12};

    private int[] frameCounts = {12};

    private boolean loading = false;

    private int loopCount = 0;

    private int animTimer = 0;

    private String[] textLines = null;

    private int langIndex = 0;
    private int langOption = 0;

    private boolean dirty;

    private int posX;

    private int posY;

    private String[] infoLines;

    static int cachedX = -1;
    static int cachedY = -1;

    private int frameCount;

    private static int frameCounter = 0;

    static boolean actionKey = false;

    static boolean altHeld = false;

    static boolean archiveCancelled = false;

    static boolean dirDown = false;

    static boolean dirLeft = false;

    static boolean battleActive = false;

    static boolean exitRequested = false;

    private int spriteCount;

    private static int objectCount;

    private Actor player;

    private Actor[] sprites;

    private Effect[] objects;

    public static Font font;

    private int backgroundColor;

    private Image backgroundImage;

    private static Image[] backgroundFrames = null;

    private Image borderImage;

    private Image bottomRightImage;

    private Image uiImageA;

    private Image uiImageB;

    private Image frameImage;

    private Image[] effectImages;

    private Layer mapLayer;

    private int shakeTimer;

    private boolean moveLocked;

    private int fadeTimer;

    private boolean advancing;

    private int counterValue;

    private boolean confirmPending;

    private int confirmIndex;

    private int cameraX;

    private String[] creditLines;

    private int scrollOffset2;

    private int tileWidth;

    private int tileSize;

    RoleManager engine;

    private BattleScene battle;

    public static boolean endingFlag;

    public int count;

    private ShopPanel mainMenu;

    public static int battleCount;

    private EnhanceMenu aboutPanel;

    private EquipmentScreen helpPanel;

    private RewardBox diceRoll;

    private int selectedItem;

    private boolean shopOpen;

    private boolean battleOver;

    private boolean fadeActive;

    public static int boxState;

    public int bonusLevel;

    public static boolean isTrial;

    private static int[] prices;

    private static int[] heroLevels;

    /**
     * Main loop of the canvas thread. It runs forever, yields on every pass, and keeps two timers:
     * a 100 ms tick that drives shakeTimer and a 50 ms frame tick that runs game logic and
     * repaints. Any exception from a frame is caught inside the loop, so that frame is dropped and
     * the thread keeps running.
     */
    public final void run() {
        long t0 = 0, t1 = 0;
        while (true) {
            Thread.yield();

            try {
                // 100 ms tick counter
                if (System.currentTimeMillis() - t1 >= (1000 / 10)) {
                    t1 = System.currentTimeMillis();
                    // shakeTimer counts 100 ms ticks and wraps from 1000 back to 0, so it spans
                    // about 100 seconds. finishMove compares it with fadeTimer, so a fadeTimer
                    // above 999 is never reached.
                    shakeTimer++;
                    if (shakeTimer > 999) {
                        shakeTimer = 0;
                    }
                }

                // 1000 / 20 is 50 ms, so logic and repaint run at most 20 times a second. Frame
                // counts below convert at 20 frames per second.
                if (System.currentTimeMillis() - t0 >= (1000 / 20)) {
                    t0 = System.currentTimeMillis();

                    // soft-key images for the current screen
                    switch (cachedX) {
                        // Each cachedY value from 0 to 4 is tested on its own. Any other cachedY
                        // on screen 3 leaves the soft-key images as they were on the previous
                        // frame.
                        case 3:
                            if (cachedY == 4) {
                                borderImage = null;
                                bottomRightImage = null;
                            }
                            if (cachedY == 0) {
                                borderImage = null;
                                bottomRightImage = null;
                            }
                            if (cachedY == 1) {
                                borderImage = null;
                                bottomRightImage = uiImageB;
                            }
                            if (cachedY == 2) {
                                borderImage = null;
                                bottomRightImage = uiImageB;
                            }
                            if (cachedY == 3) {
                                borderImage = uiImageA;
                                bottomRightImage = uiImageB;
                            }
                            break;
                        case 8:
                            // A sub-state not listed here, such as 10, keeps whatever soft-key
                            // images were set before rather than clearing them.
                            switch (cachedY) {
                                case 11:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 12:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 13:
                                    borderImage = null;
                                    bottomRightImage = uiImageB;
                                    break;
                                case 14:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 17:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 27:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 28:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 29:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 30:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                case 32:
                                    borderImage = null;
                                    bottomRightImage = null;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Every screen other than 3 and 8 shows no soft-key images.
                            borderImage = null;
                            bottomRightImage = null;
                            break;
                    }

                    switch (cachedX) {
                        case 0:
                            // At 20 frames per second, frameCounter 20 is about 1 second into the
                            // run and anything above 40 is about 2 seconds. The background image
                            // is loaded once, on the exact frame 20.
                            if (frameCounter == 20) {
                                backgroundColor = 0x00000000;
                                backgroundImage = ResourceLoader.loadImage("/l1.png");
                            }
                            if (frameCounter > 40) {
                                changeScreen(1);
                            }
                            break;
                        case 1:
                             {
                                // The action key starts with loading set to true and the alternate
                                // key with loading set to false. Both paths go to screen 2.
                                if (actionKey) {
                                    clearKeys();
                                    loading = true;
                                    changeScreen(2);
                                }
                                if (altHeld) {
                                    clearKeys();
                                    loading = false;
                                    changeScreen(2);
                                }
                            }
                            break;
                        case 2:
                             {
                                // Screen 2 empties the object and sprite slots and reloads the
                                // menu assets in one frame, then moves to screen 3. Option 6 of
                                // the system menu returns here to rebuild the same state.
                                dirty = false;

                                flush();
                                for (int i = 0; i < objects.length; i++) {
                                    objects[i] = null;
                                }

                                flush();
                                for (int i = 0; i < sprites.length; i++) {
                                    sprites[i] = null;
                                }
                                spriteCount = 0;

                                flush();
                                // The array is created new just above, so every slot is null and
                                // all 21 frames m0 to m20 are loaded on each visit.
                                backgroundFrames = new Image[21];
                                flush();
                                for (int i = 0; i < backgroundFrames.length; i++) {
                                    if (backgroundFrames[i] == null) {
                                        backgroundFrames[i] = ResourceLoader.loadImage("/menu/m" + i + ".png");
                                    }
                                }

                                flush();
                                loadTeamImages2();

                                flush();
                                flush();
                                menuItems = ResourceLoader.wrapText("5键对话，左软件系统菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。", 220);

                                flush();
                                aboutLines = ResourceLoader.wrapText("发行：示例发行商", 220);

                                flush();

                                changeScreen(3);
                            }
                            break;
                        case 3:
                            updateMenu();
                            break;
                        case 7:
                            updateStageScreen();
                            break;
                        case 8:
                             {
                                updateMusic(1);

                                // While a battle is over or a fade is active, no sub-state logic
                                // runs. frameCounter is also held still below.
                                if (battleOver || fadeActive) {
                                    break;
                                }

                                switch (cachedY) {
                                    case 10:
                                         {
                                            if (cgSkipped == true) {
                                            } else {
                                                advanceDialog();
                                            }
                                        }
                                        break;
                                    case 11:
                                         {
                                            updateWorld();
                                        }
                                        break;
                                    case 12:
                                         {
                                            helpPanel.update();
                                        }
                                        break;
                                    case 13:
                                         {
                                            if ((((Object[]) null).length - 1) * 22 > screenH - 20) {
                                                scrollOffset -= 3;
                                                if (scrollOffset < -((((Object[]) null).length - 2) * 22)) {
                                                    scrollOffset = -((((Object[]) null).length - 2) * 22);
                                                }
                                            }
                                        }
                                        break;
                                    case 14:
                                         {

                                            // frameCount selects the page of the system menu. 0 is
                                            // the option list, 1 follows a toggle, 2 is the save
                                            // prompt and 3 is the load prompt.
                                            if (frameCount == 0) {
                                                if (dirDown == true) {
                                                    clearKeys();
                                                    // loopCount wraps within 0 to menuOptions.length -
                                                    // 1. With 7 options, stepping back from 0 gives 6,
                                                    // and stepping forward from 6 gives 0.
                                                    loopCount -= 1;
                                                    if (loopCount < 0) {
                                                        loopCount = MenuText.options.length - 1;
                                                    }
                                                }

                                                if (dirLeft == true) {
                                                    clearKeys();
                                                    loopCount += 1;
                                                    if (loopCount > MenuText.options.length - 1) {
                                                        loopCount = 0;
                                                    }
                                                }

                                                // Either the action key or the alternate key closes
                                                // the menu. The team images are released before
                                                // returning to sub-state 11.
                                                if ((altHeld == true) || (actionKey == true)) {
                                                    clearKeys();
                                                    releaseTeamImages();
                                                    setState(11);
                                                }

                                                if (archiveCancelled == true) {
                                                    clearKeys();
                                                    // Confirming an option dispatches on loopCount.
                                                    // Options 0, 2, 3 and 4 open state 31 with a
                                                    // boxState chosen here, and option 0 falls back to
                                                    // the save page when prices[6] is not below
                                                    // heroLevels[6].
                                                    if (loopCount == 0) {
                                                        if (prices[6] < heroLevels[6]) {
                                                            boxState = 6;
                                                            setState(31);
                                                        } else {
                                                            frameCount = 2;
                                                        }
                                                    } else if (loopCount == 1) {
                                                        frameCount = 3;
                                                    } else if (loopCount == 2) {
                                                        if (prices[2] >= heroLevels[2]) {
                                                            boxState = 4;
                                                            setState(31);
                                                        } else {
                                                            boxState = 2;
                                                            setState(31);
                                                        }
                                                    } else if (loopCount == 3) {
                                                        boxState = 3;
                                                        setState(31);
                                                    } else if (loopCount == 4) {
                                                        count = 14;
                                                        boxState = 5;
                                                        setState(31);
                                                    } else if (loopCount == 5) {
                                                        // Option 5 flips the loading flag and shows page 1
                                                        // until a key is pressed.
                                                        if (loading) {
                                                            loading = false;
                                                        } else {
                                                            loading = true;
                                                        }
                                                        frameCount = 1;
                                                    } else if (loopCount == 6) {
                                                        // Option 6 drops text, the player, and the sprite
                                                        // and object counts, then releases the images before
                                                        // screen 2 reloads everything.
                                                        menuItems = null;
                                                        aboutLines = null;
                                                        creditLines = null;
                                                        player = null;
                                                        spriteCount = 0;
                                                        objectCount = 0;

                                                        releaseImages();
                                                        clearImageCache();
                                                        changeScreen(2);
                                                    }
                                                }
                                            } else if (frameCount == 1) {
                                                if ((archiveCancelled == true) | (actionKey == true)) {
                                                    clearKeys();
                                                    frameCount = 0;
                                                }
                                            } else if (frameCount == 2) {
                                                // animTimer tracks the save page. 0 waits for a
                                                // choice, 1 follows a save and 2 follows a cancel.
                                                // From 1 or 2, the action key or archiveCancelled
                                                // returns to the option list.
                                                if (animTimer == 0) {
                                                    if (actionKey == true) {
                                                        clearKeys();
                                                        saveProgress();
                                                        animTimer = 1;
                                                    } else if (altHeld == true) {
                                                        clearKeys();

                                                        animTimer = 2;
                                                    }
                                                } else if (animTimer == 1) {
                                                    if ((actionKey == true) || (archiveCancelled == true)) {
                                                        clearKeys();
                                                        animTimer = 0;
                                                        frameCount = 0;
                                                    }
                                                } else if (animTimer == 2) {
                                                    if ((actionKey == true) || (archiveCancelled == true)) {
                                                        clearKeys();
                                                        animTimer = 0;
                                                        frameCount = 0;
                                                    }
                                                }
                                            } else if (frameCount == 3) {
                                                if (actionKey == true) {
                                                    clearKeys();
                                                    // The game is initialised first, then saved progress
                                                    // is loaded over it, and the tables are loaded last,
                                                    // before the menu assets are released and screen 7
                                                    // starts.
                                                    initGame();
                                                    loadProgress();
                                                    loadTables();

                                                    menuItems = null;
                                                    aboutLines = null;
                                                    creditLines = null;
                                                    player = null;
                                                    spriteCount = 0;
                                                    objectCount = 0;

                                                    releaseImages();
                                                    clearImageCache();
                                                    frameCount = 0;
                                                    changeScreen(7);
                                                } else if (altHeld == true) {
                                                    clearKeys();
                                                    frameCount = 0;
                                                }
                                            }

                                        }
                                        break;

                                    case 15:
                                         {
                                            if ((((Object[]) null).length - 1) * 22 > screenH - 20) {
                                                scrollOffset -= 10;
                                                if (scrollOffset < -((((Object[]) null).length - 2) * 22)) {
                                                    scrollOffset = -((((Object[]) null).length - 2) * 22);
                                                }
                                            }

                                            if (altHeld == true) {
                                                clearKeys();
                                            }
                                        }
                                        break;

                                    case 17:
                                         {
                                            handleInput();
                                        }
                                        break;

                                    case 27:
                                         {
                                            updateStyle();
                                        }
                                        break;

                                    case 28:
                                         {
                                            if (archiveCancelled == true) {
                                                clearKeys();
                                                // The first column of skillCodes for the reward id
                                                // selects the effect: 0 adds to reserveBonus, 1 and
                                                // 2 adjust battle values by skill code and 3 adds to
                                                // spareCounter. Any other type applies nothing but
                                                // still advances to the next reward.
                                                if (RoleManager.skillCodes[diceRoll.rewards[selectedItem][0]][0] == 0) {
                                                    engine.reserveBonus += diceRoll.rewards[selectedItem][1];
                                                } else if (RoleManager.skillCodes[diceRoll.rewards[selectedItem][0]][0] == 1) {
                                                    this.engine.battle.subClamp(RoleManager.skillCodes[diceRoll.rewards[selectedItem][0]][1], diceRoll.rewards[selectedItem][1]);
                                                } else if (RoleManager.skillCodes[diceRoll.rewards[selectedItem][0]][0] == 2) {
                                                    this.engine.battle.clampAdd(RoleManager.skillCodes[diceRoll.rewards[selectedItem][0]][1], 0, diceRoll.rewards[selectedItem][1]);
                                                } else if (RoleManager.skillCodes[diceRoll.rewards[selectedItem][0]][0] == 3) {
                                                    engine.spareCounter += diceRoll.rewards[selectedItem][1];
                                                }
                                                // Each confirmation applies one reward. After the
                                                // last index of descriptions, control returns to
                                                // sub-state 11. selectedItem is not reset here.
                                                selectedItem++;
                                                if (selectedItem > diceRoll.descriptions.length - 1) {
                                                    setState(11);
                                                }

                                            }
                                        }
                                        break;

                                    case 29:
                                         {
                                            updateCredits();
                                        }
                                        break;

                                    case 30:
                                         {
                                            handleChoice();
                                        }
                                        break;

                                    case 31:
                                         {
                                            updateStage();
                                        }
                                        break;

                                    case 32:
                                         {
                                            updateArchivePrompt();
                                        }
                                        break;
                                    case 40:
                                         {
                                            // battleCount works as a close signal for the panel.
                                            // At 0 the panel updates; at 1 it is released and
                                            // dropped, the signal is reset to 0 and sub-state 11
                                            // resumes.
                                            if (battleCount == 0) {
                                                mainMenu.update();
                                            } else if (battleCount == 1) {
                                                battleCount = 0;
                                                mainMenu.release();
                                                mainMenu = null;
                                                setState(11);
                                            }

                                        }
                                        break;
                                    case 42:
                                         {
                                            if (battleCount == 0) {
                                                aboutPanel.update();
                                            } else if (battleCount == 1) {
                                                battleCount = 0;
                                                aboutPanel.release();
                                                aboutPanel = null;
                                                setState(11);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;

                        case 41: {
                            flush();
                            if (frameImage == null) {
                                frameImage = ResourceLoader.loadImage("/other/mmm.png");
                            }
                            flush();
                            changeScreen(42);
                        }
                        break;
                        case 42: {
                            if (dirDown == true) {
                                clearKeys();
                            }

                            if (dirLeft == true) {
                                clearKeys();
                            }

                            if ((actionKey == true) || (archiveCancelled == true)) {
                                clearKeys();
                            }
                        }
                        break;

                        case 43: {
                            flush();
                            // A new RoleManager is created here before the credit text is split
                            // into 220-pixel lines.
                            engine = new RoleManager();

                            flush();
                            creditLines = ResourceLoader.wrapText("微波总待风雨起，暗流涌，弥天际。人生难定，踌躇问周易。日出东方终归西，一抹红、两情迷。      江湖百味终一事，权财情，谁第一。情为何物，古贤未解疑。自古皆笑他人痴，花非花、残雾里。", 220);

                            flush();
                            flush();

                            flush();

                            flush();

                            flush();

                            flush();

                            flush();

                            flush();

                            flush();

                            changeScreen(44);
                        }
                        break;
                        case 44: {
                            updateMusic(1);

                            // Credits scroll 1 pixel per frame, or 3 while dirLeft is held. With
                            // 10 lines the limit is 10 * 22 + 50 = 270, which is about 13.5
                            // seconds at normal speed, after which the game resets.
                            scrollOffset2++;
                            if (scrollOffset2 > (creditLines.length * 22) + 50) {
                                scrollOffset2 = 0;
                                resetGame();
                            }

                            if (dirLeft == true) {
                                scrollOffset2 += 2;
                            }

                        }
                        break;
                        case 45: {
                            updateBattlePlay();
                        }
                        break;
                        case 46:
                             {
                                updateMusic(2);
                                // On screen 46, only sub-states 11 and 31 have per-frame logic.
                                if (cachedY == 11) {
                                    battle.update();
                                } else if (cachedY == 31) {
                                    updateStage();
                                }

                            }
                            break;
                        case 47: {
                            onBattleEnd();
                        }
                        break;

                        case 48: {
                            loadScene();
                        }
                        break;
                        case 49: {
                            updateGame();
                        }
                        break;
                        default:
                            break;

                    }

                    repaint();
                    // frameCounter pauses while a battle is over or a fade is active, and it wraps
                    // to 0 after 999. Timings based on it, such as those on screen 0, stretch
                    // across those pauses.
                    if (battleOver || fadeActive) {
                    } else {
                        frameCounter++;
                    }
                    if (frameCounter > 999) {
                        frameCounter = 0;
                    }
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ends a locked move only once more 100 ms ticks have passed than fadeTimer holds. It counts
     * one step when advancing, and it resets shakeTimer, which also restarts the 100 ms tick count
     * in run.
     */
    private void finishMove() {
        if (moveLocked && shakeTimer > fadeTimer) {
            if (advancing) {
                counterValue++;
            }
            shakeTimer = 0;
            moveLocked = false;
            fadeTimer = 0;
        }
    }

    private void resetAdvance() {
        advancing = false;
        counterValue = 0;
    }

    /**
     * Clears the pending target and shrinks the player's box back to 4 by 4, from the 16 by 16 set
     * by focusSprite. player must be non-null here.
     */
    private void resetConfirm() {
        confirmPending = false;
        confirmIndex = 0;
        cameraX = 0;
        player.boxWidth = 4;
        player.boxHeight = 4;
    }

    /**
     * Targets the tile of the first sprite whose spriteId matches. If none matches, the previous
     * confirmIndex and cameraX are reused. Tile coordinates are pixel positions divided by
     * tileSize, so a tileSize of 0 throws.
     */
    private void focusSprite(int id) {
        for (int idx = 0; idx < spriteCount; idx++) {
            if (sprites[idx].spriteId == id) {
                confirmIndex = sprites[idx].pixelX / tileSize;
                cameraX = sprites[idx].pixelY / tileSize;
                break;
            }
        }
        player.boxWidth = 16;
        player.boxHeight = 16;
        // shopOpen marks that this walk came from focusSprite. trackCamera consumes it on arrival.
        cgSkipped = true;
        shopOpen = true;
        trackCamera(confirmIndex, cameraX);
    }

    /**
     * Re-issues the step toward the stored target each time it is called while a confirmation is
     * pending.
     */
    private void refreshConfirm() {
        if (confirmPending) {
            trackCamera(confirmIndex, cameraX);
        }
    }

    // Presses the direction flag that moves the player toward the given tile.
    private void trackCamera(int tileX, int tileY) {
        if (player == null) return;

        // The column is resolved before the row, and only one direction flag is raised per call. A
        // larger target x sets exitRequested and a smaller one sets battleActive.
        if (tileX > player.pixelX / tileWidth) {
            exitRequested = true;
            return;
        } else if (tileX < player.pixelX / tileWidth) {
            battleActive = true;
            return;
        } else {
            exitRequested = false;
            battleActive = false;
        }

        // The row is checked only once the column matches. A larger target y sets dirLeft and a
        // smaller one sets dirDown.
        if (tileY > player.pixelY / tileWidth) {
            dirLeft = true;
            return;
        } else if (tileY < player.pixelY / tileWidth) {
            dirDown = true;
            return;
        }

        // Reached only when the player stands on the target tile. Keys are cleared and the target
        // is reset before the arrival is handled.
        clearKeys();

        resetConfirm();


        // An arrival that came from focusSprite only clears shopOpen. Any other arrival adds one
        // to counterValue when advancing is set.
        if (!shopOpen) {
            if (advancing) {
                counterValue++;
                return;
            }
        } else {
            shopOpen = false;

        }
    }

    private void releaseEffects() {
        effectImages = null;
        mapLayer = null;
    }

}
