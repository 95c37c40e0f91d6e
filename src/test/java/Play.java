import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;

/** Plays the game as a person would: MicroEmulator starts iApp, keys are pressed on its canvas. */
final class Play {
    /**
     * Raw key codes passed straight to the canvas's keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Set by start. Every press and field read goes through it.
     */
    static GameCanvas canvas;

    /** 强化晶石 the next save holds (roleManager.crystals once continued). */
    static int crystals;

    /** The tile role 0 stands on in the next save. */
    static int tileX = 12, tileY = 12;

    /** Role 0's life in the next save (of 150 at level 0). */
    static int life = 10;

    /** Whether the next save also has role 1 in the team and the second battle slot, down (0 HP). */
    static boolean partner;

    /** Starts the game, answers the music prompt with no, and waits for the title menu. */
    static GameCanvas start() throws InterruptedException {
        return start(RIGHT_SOFT);
    }

    /** Starts the game, answers the music prompt with the soft key (LEFT_SOFT: music on), and waits for the title menu. */
    static GameCanvas start(int promptKey) throws InterruptedException {
        // Only the first call starts iApp, so later tests share the same running MIDlet.
        Midp.init("iApp");
        waitForScreen(1);
        // The MIDlet's current Displayable is the game canvas.
        canvas = (GameCanvas) Display.getDisplay(iApp.instance).getCurrent();
        press(promptKey);
        waitForScreen(3);
        return canvas;
    }

    /** Starts the game with a save (see saveOn) and continues it from the title, up to the free map. */
    static GameCanvas continueOn(int mapId, int chapter, int money, int... drugs) throws Exception {
        Midp.init("iApp");
        waitForScreen(1);
        saveOn(mapId, chapter, money, drugs);   // the title looks for a save as it opens
        start();
        chooseMenuItem(1);
        // Continuing ends on the free map, screen 8 in state 11.
        waitFor(8, 11);
        return canvas;
    }

    /** From the title: any key, then the menu's item `item` (RIGHT steps), chosen with 5. */
    static void chooseMenuItem(int item) throws InterruptedException {
        canvas.keyPressed(Canvas.KEY_NUM7);   // any key: held until the menu list opens
        waitFor(3, 4);
        canvas.keyReleased(Canvas.KEY_NUM7);
        for (int i = 0; i < item; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * A save in the layout loadProgress reads: role 0 (alone, or see partner) at tile (tileX, tileY) of the map, level 0,
     * `life` HP (10) and 50 MP, a 木剑 (26) and two 金创药 (drug 0) in the bag, or the drugs given as
     * (id, count) pairs instead.
     */
    static void saveOn(int mapId, int chapter, int money, int... drugs) throws Exception {
        // With no pairs given, the bag gets the default two 金创药.
        if (drugs.length == 0) {
            drugs = new int[] {0, 2};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The team has 2 members with the partner and 1 without.
        int team = partner ? 2 : 1;
        ints(out, team, 0);
        if (partner) {
            ints(out, 1);
        }
        // Battle slot 1 holds role 1 only with the partner. Positions are pixels, tile times 16.
        ints(out, 3, 0, partner ? 1 : -1, -1, tileX * 16, tileY * 16, 0, 5);   // team, battle slots, position, skill rows
        // For each of the 5 roles: the row length as RoleManager declares it, then a level per
        // skill. The first skill is 0 and the rest are -1.
        for (int r = 0; r < 5; r++) {
            out.writeInt(RoleManager.skillIds[r].length);
            for (int j = 0; j < RoleManager.skillIds[r].length; j++) {
                out.writeInt(j == 0 ? 0 : -1);
            }
        }
        ints(out, team, 14, 0, 0, life, 50, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1);  // role 0: level 0, HP life, MP 50
        if (partner) {
            ints(out, 14, 1, 0, 0, 50, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1);   // role 1: level 0, down
        }
        out.writeBoolean(false);                                  // both item tables follow
        out.writeBoolean(false);
        // The drug row count written is the number of pairs, drugs.length / 2.
        ints(out, 1, 3, 26, 0, 1, drugs.length / 2);            // the 木剑, then the drug rows
        for (int i = 0; i < drugs.length; i += 2) {
            ints(out, 2, drugs[i], drugs[i + 1]);
        }
        // 46 * 6 = 276 event flags, all cleared.
        for (int i = 0; i < 46 * 6; i++) {
            out.writeBoolean(false);                              // event flags
        }
        ints(out, mapId, 0, 0, 0, 0, money, crystals, chapter);   // map, bonuses, money, crystals, chapter
        out.writeBoolean(false);
        // The in-memory store is shared by every test, so record 1 is overwritten when present and
        // each save replaces the last.
        RecordStore store = RecordStore.openRecordStore("wwtw", true);
        byte[] record = bytes.toByteArray();
        if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
        } else {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }

    private static void ints(DataOutputStream out, int... values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /** Presses a key, waits until the game has consumed it (or 4 s), then releases it. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        // A key flag still set means the game has not yet handled the press. Wait up to 200 * 20
        // ms.
        for (int i = 0; i < 200 && (GameCanvas.leftSoftKey || GameCanvas.rightSoftKey || GameCanvas.fireKey
                || GameCanvas.upKey || GameCanvas.downKey || GameCanvas.leftKey || GameCanvas.rightKey); i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(key);
        // Pause so the release is seen before the next press.
        Thread.sleep(100);
    }

    /** Holds a key for the given time (walking), then releases it. */
    static void hold(int key, int millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** Reads a field of the running game that no other class sees (static or of the canvas). */
    static Object get(String name) throws Exception {
        // Works for static and instance fields alike; for a static one the canvas argument is
        // ignored.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** Walks from the save spot in the key's direction until a wandering enemy is touched; returns the battle shown. */
    static BattleScene meetEnemy(int key) throws Exception {
        // At most 30 steps of 200 ms, stopping once the screen leaves the free map.
        for (int i = 0; i < 30 && GameCanvas.currentScreen == 8; i++) {
            hold(key, 200);
        }
        waitFor(46, 11);
        return (BattleScene) get("battle");
    }

    /** Waits until the battle asks again (state 0 a hero's turn, 9 the rewards) or gives up the screen; returns its state. */
    static int waitForTurn(BattleScene battle) throws Exception {
        int state = -1;
        // Stops early if the battle screen or its state 11 goes away. It then returns the last
        // state read, or -1 if none was read.
        for (int i = 0; i < 300 && GameCanvas.currentScreen == 46 && GameCanvas.currentState == 11; i++) {
            state = (Integer) get(battle, "state");
            if (state == 0 || state == 9) {
                break;
            }
            Thread.sleep(50);
        }
        return state;
    }

    /** Reads a field of another game object that no other class sees (e.g. the battle's state). */
    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so inherited fields are not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a field of another game object that no other class sees. */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Waits for the enemy turn and has the enemy about to act cast its first skill, as its
     * one-in-five roll would; returns once the skill has struck (or after 3 s).
     */
    static void enemySkill(BattleScene battle) throws Exception {
        // Poll for up to 3 s until battle state 8, the enemy turn.
        for (int i = 0; i < 300 && (Integer) get(battle, "state") != 8; i++) {
            Thread.sleep(10);
        }
        // After that pause, skillStep 0 with enemyTurnStep 4 sends the chosen enemy down the skill
        // path the roll would pick.
        Thread.sleep(150);                // the enemy turn picks the enemy to act
        set(battle, "skillStep", 0);
        set(battle, "enemyTurnStep", 4);
        // A skillStep of 3 or more means the skill has struck.
        for (int i = 0; i < 300 && (Integer) get(battle, "skillStep") < 3; i++) {
            Thread.sleep(10);
        }
    }

    /** Walks the leader on the free map to tile (tx, ty), along x first, then y; stops once the screen changes (a trigger). */
    static void walkTo(int tx, int ty) throws Exception {
        Actor leader = (Actor) get("player");
        for (int axis = 0; axis < 2; axis++) {
            // The target is the tile's centre pixel: tile times 16, plus 8.
            int target = (axis == 0 ? tx : ty) * 16 + 8;
            int at = axis == 0 ? leader.posX : leader.posY;
            int key = axis == 0 ? (target > at ? RIGHT : LEFT) : (target > at ? DOWN : UP);
            canvas.keyPressed(key);
            // Within 2 pixels counts as arrived. Each axis gets at most 600 * 10 ms.
            for (int i = 0; i < 600 && GameCanvas.currentScreen == 8 && Math.abs(target - (axis == 0 ? leader.posX : leader.posY)) > 2; i++) {
                Thread.sleep(10);
            }
            canvas.keyReleased(key);
        }
    }

    /** Plays a cartoon on (5 closes each dialog page and hint, DOWN speeds the story text) until the screen and sub-state show. */
    static void playUntil(int screen, int subState) throws InterruptedException {
        for (int i = 0; i < 300 && (GameCanvas.currentScreen != screen || GameCanvas.currentState != subState); i++) {
            // States 10 and 27 are dialog pages and hints, closed with 5. State 29 is story text,
            // sped with DOWN.
            if (GameCanvas.currentScreen == 49 && (GameCanvas.currentState == 10 || GameCanvas.currentState == 27)) {
                press(FIRE);
            } else if (GameCanvas.currentScreen == 49 && GameCanvas.currentState == 29) {
                hold(DOWN, 400);
            } else {
                Thread.sleep(50);
            }
        }
        // The loop can time out, so the target screen and state are still asserted.
        waitFor(screen, subState);
    }

    /**
     * Poll for up to 300 * 50 ms, then assert the screen.
     */
    static void waitForScreen(int screen) throws InterruptedException {
        for (int i = 0; i < 300 && GameCanvas.currentScreen != screen; i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, GameCanvas.currentScreen);
    }

    /**
     * Poll for up to 300 * 50 ms until the screen and sub-state both match, then assert both.
     */
    static void waitFor(int screen, int subState) throws InterruptedException {
        for (int i = 0; i < 300 && (GameCanvas.currentScreen != screen || GameCanvas.currentState != subState); i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, GameCanvas.currentScreen);
        assertEquals(subState, GameCanvas.currentState);
    }
}
