import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean dirty;

    private boolean[][] eventFlags;

    private int pageIndex2 = 0;
    private int cursorTick = 0;
    private int[] frameDelays = new int[]{12};
    private int[] frameCounts = new int[]{12};
    private int pageIndex = 0;
    private String[] labels = null;
    private int scrollOffset2;

    static boolean archiveCancelled = false;
    static boolean actionKey = false;
    static boolean cancelKey = false;
    static boolean dirDown = false;
    static boolean dirLeft = false;

    private int mapId = 0;
    private int facing;

    public static boolean endingFlag;
    public int mode;
    private int chapter;
    private int cutsceneTarget;

    private Actor player;
    private Effect[] objects;

    public static Font font;
    private static Image[] tileImages = null;
    private Image[] effectImages;
    private int[][] eventTable;
    private boolean moving;
    private boolean advancing;
    private int counterValue;

    public static boolean fadeOut;

    public static int boxState;

    private int inputLength;

    private String[] creditLines;

    private int menuSelection;

    private static int frameCounter = 0;

    private static int objectCount;

    static int cachedX = -1;
    static int cachedY = -1;

    RoleManager engine;

    private void loadTables() {
        for (int i = 0; i < engine.roleInfo.length; i++) {
            engine.loadRoleData("/role_data", engine.roleInfo[i][0]);
            engine.refreshSkillList(engine.roleInfo[i][0]);
        }
        engine.resetEquips();
        engine.battle.equipItems = null;
        if (engine.battle.equipStacks != null) {
            // The item arrays are rebuilt from the stack tables on every load. When a stack table
            // is null, the matching item array stays null rather than empty.
            engine.battle.equipItems = new EquipStats[engine.battle.equipStacks.length];
            for (int i = 0; i < engine.battle.equipItems.length; i++) {
                engine.battle.equipItems[i] = new EquipStats(engine.battle.equipStacks[i][0], engine.battle.equipStacks[i][1], engine.battle.equipStacks[i][2]);
            }
        }
        engine.battle.drugItems = null;
        if (engine.battle.drugStacks != null) {
            engine.battle.drugItems = new Drug[engine.battle.drugStacks.length];
            for (int i = 0; i < engine.battle.drugItems.length; i++) {
                engine.battle.drugItems[i] = new Drug(engine.battle.drugStacks[i][0], engine.battle.drugStacks[i][1]);
            }
        }
    }

    private void resetGame() {
        resetInputState();
        pageIndex = 0;
        facing = 1;
        chapter = 0;
        cutsceneTarget = 0;
        mapId = 0;
        // A fresh 46 by 6 flag grid on every reset, so no event flag from an earlier game carries
        // over.
        eventFlags = new boolean[46][6];
        for (int i = 0; i < eventFlags.length; i++) {
            for (int j = 0; j < eventFlags[i].length; j++) {
                eventFlags[i][j] = false;
            }
        }
        resetEffects();
        // Both start coordinates come from the first entry of their arrays and must be set before
        // they are copied into the default state below.
        pageIndex2 = frameDelays[0];
        cursorTick = frameCounts[0];
        // Stored shifted left by 4, so the state holds the start position in sixteenths:
        // frameDelays[0] of 12 becomes 192.
        RoleManager.defaultState[0] = pageIndex2 << 4;
        RoleManager.defaultState[1] = cursorTick << 4;
        RoleManager.defaultState[2] = 0;
        System.gc();
        // The screen change comes last, once every field and the default state have been reset.
        changeScreen(48);
    }

    private void drawHelpScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        drawStage(g, 4);

        // The clip keeps the scrolling lines out of the bottom 60 pixels, where the hint is drawn.
        g.setClip(0, 0, 240, 260);
        g.setColor(0xffffff);
        for (int i = 0; i < creditLines.length; i++) {
            // Each line sits 22 pixels below the last and starts at y 260, just under the clip, so
            // it scrolls into view as scrollOffset2 grows.
            g.drawString(creditLines[i], 5, 260 + i * 22 - scrollOffset2, 0);
        }
        ResourceLoader.resetClip(g);

        g.setColor(0xff0000);

        // blinking hint
        if ((frameCounter / 4) % 2 == 0) {
            g.drawString("按下键加速", 120, 298, 17);
        }
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h, int param) {

        g.setColor(14134382);
        g.fillRect(x, y + 3, 240, 58);

        // With no panel images loaded, only the filled band is drawn.
        if (effectImages == null) {
            return;
        }
        ResourceLoader.resetClip(g);
        int repeats;
        int i;
        // Whole tiles only: an 82 pixel strip with a 16 pixel wide image gives 5 copies, and any
        // remainder is left to the two end caps drawn after.
        repeats = 82 / effectImages[4].getWidth();
        if (menuSelection != 127) {
            for (i = 0; i < repeats; i++) {
                g.drawImage(effectImages[4], 0 + effectImages[4].getWidth() * i, y - effectImages[4].getHeight(), 0);
            }
            g.drawImage(effectImages[3], 0, y - effectImages[4].getHeight(), 0);
            // The mirrored end cap is placed so that its right edge sits at x 82.
            ResourceLoader.drawTransformedImage(g, effectImages[3], (byte) 2, 82 - effectImages[3].getWidth(), y - effectImages[4].getHeight());
        }
        ResourceLoader.resetClip(g);
        // Fifteen 16 pixel tiles span the 240 pixel width; the flipped copy on row y + 48 closes
        // the 64 pixel tall frame.
        for (i = 0; i < 15; i++) {
            g.drawImage(effectImages[1], x + i * 16, y, 0);
            ResourceLoader.drawTransformedImage(g, effectImages[1], (byte) 1, x + i * 16, y + 64 - 16);
        }
        for (i = 0; i < 4; i++) {
            g.drawImage(effectImages[2], x, y + (i << 4), 20);
            ResourceLoader.drawTransformedImage(g, effectImages[2], (byte) 2, x + 240 - 16, y + (i << 4));
        }
        // Corners are drawn last so that they cover the ends of the edge strips.
        g.drawImage(effectImages[0], x, y, 0);
        ResourceLoader.drawTransformedImage(g, effectImages[0], (byte) 2, x + 240 - 16, y);
        ResourceLoader.drawTransformedImage(g, effectImages[0], (byte) 1, x, y + 64 - 16);
        ResourceLoader.drawTransformedImage(g, effectImages[0], (byte) 3, x + 240 - 16, y + 64 - 16);
    }

    private static void drawBackground(Graphics g, int x, int y, int w, int h, int anchor) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 15; i++) {
            g.drawImage(tileImages[1], 0 + i * 16, 0, 0);
            ResourceLoader.drawTransformedImage(g, tileImages[1], (byte) 1, 0 + i * 16, 320 - 3);
        }
        for (int i = 0; i < 20; i++) {
            g.drawImage(tileImages[2], 0 + 1, 0 + (i << 4), 20);
            ResourceLoader.drawTransformedImage(g, tileImages[2], (byte) 2, 240 - 2, 0 + (i << 4));
        }
        g.drawImage(tileImages[0], 0, 0, 0);
        ResourceLoader.drawTransformedImage(g, tileImages[0], (byte) 2, 240 - 16, 0);
        ResourceLoader.drawTransformedImage(g, tileImages[0], (byte) 1, 0, 320 - 16);
        ResourceLoader.drawTransformedImage(g, tileImages[0], (byte) 3, 240 - 16, 320 - 16);
    }

    private void updateTransition() {
        // Past 30 frames the transition always ends. Frames 6 to 29 end early only on the archive
        // cancel key; at exactly 30 neither branch runs.
        if (frameCounter > 30) {
            if (!moving) {
                handleEvent();
                releaseTeamImages();
                if (advancing) {
                    // The event index only moves on when advancing is set, and it moves after
                    // handleEvent has read the current row.
                    counterValue++;
                }
                setState(11);
            } else {
                // frameCounter is set back to 0 before the move starts, so the next transition
                // counts from the beginning again.
                moving = false;
                frameCounter = 0;
                setState(11);
                // step back away from the direction the player is facing
                if (player.direction == 2) {
                    startMove(3, 1);
                } else if (player.direction == 3) {
                    startMove(2, 1);
                } else if (player.direction == 0) {
                    startMove(1, 1);
                } else if (player.direction == 1) {
                    startMove(0, 1);
                }
            }
        } else if (frameCounter > 5 && frameCounter < 30) {
            if (archiveCancelled) {
                // Input is cleared first so the same key press is not read again once the state
                // has changed.
                resetInputState();
                handleEvent();
                releaseTeamImages();
                if (advancing) {
                    counterValue++;
                }
                setState(11);
            }
        }
    }

    // applies the party changes tied to story events of certain chapters
    private void handleEvent() {
        // Only column 1 of the current eventTable row is checked, and counterValue has to be a
        // valid row index for that table.
        if (chapter == 2) {
            if (eventTable[counterValue][1] == 130) {
                engine.reserveBonus += 40;
                engine.battle.addDrugStack(0, 2);
                engine.spareCounter += 2;
            } else if (eventTable[counterValue][1] == 119) {
                engine.addRole(1);
            }
        } else if (chapter == 12) {
            if (eventTable[counterValue][1] == 123) {
                engine.addRole(2);
                engine.changeLevel(2, 10);
            }
        } else if (chapter == 15) {
            if (eventTable[counterValue][1] == 136) {
                engine.removeTeamMember(2);
            }
        } else if (chapter == 19) {
            if (eventTable[counterValue][1] == 137) {
                engine.addTeamMember(2);
            }
        } else if (chapter == 23) {
            if (eventTable[counterValue][1] == 124) {
                engine.addRole(3);
                engine.changeLevel(3, 20);
            }
        } else if (chapter == 44) {
            if (eventTable[counterValue][1] == 135) {
                engine.removeTeamMember(1);
            }
        } else if (chapter == 45) {
            if (eventTable[counterValue][1] == 127) {
                engine.addRole(4);
                engine.changeLevel(4, 55);
            } else if (eventTable[counterValue][1] == 139) {
                // The member in slot 3's role is swapped for role 4. If role 3 is found, its slot
                // is freed first, so role 4 takes the first free slot, which may be that one. If
                // nothing is free, nothing changes.
                if (engine.findSlot(3) != -1) {
                    engine.slotRoles[engine.findSlot(3)] = -1;
                }
                for (int i = 0; i < engine.slotRoles.length; i++) {
                    if (engine.slotRoles[i] == -1) {
                        engine.slotRoles[i] = 4;
                        break;
                    }
                }
            }
        }
    }

    private void handleInput()
    {
        // inputLength is kept at 0 or 1. Either direction toggles it, wrapping below 0 to 1 and
        // above 1 to 0.
        if (dirDown) {
            resetInputState();
            inputLength--;
            if (inputLength < 0) inputLength = 1;
        }
        if (dirLeft) {
            resetInputState();
            inputLength++;
            if (inputLength > 1) inputLength = 0;
        }
        if (archiveCancelled || actionKey) {
            resetInputState();
            // A confirm key only turns the page when option 1 is selected; on option 0 the press
            // is still used up.
            if (inputLength == 1) {
                pageIndex++;
                setState(11);
            }
        }
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    private void updateSprites() {
        for (int i = 0; i < objectCount; i++) {
            // The null check has to come before active is read, because not every slot below
            // objectCount holds an effect.
            if (objects[i] != null && objects[i].active) {
                Effect effect = objects[i];
                if (effect.active) {
                    effect.sprite.update();
                }
            }
        }
    }
}
