import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that drives map loading, scene spawning, the title menu and scripted walking; most mode
 * state is kept in static flags shared with the key handler.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int viewHeight = 160;
    private int viewWidth = 128;
    private static boolean cgSkipped = false;
    private String[] menuItems = null;
    private String[] aboutLines = null;
    private int pageIndex2 = 0;
    private int cursorTick = 0;
    private int[] spacingTable = {12};
    private boolean loading = false;
    private int selectedIndex = 0;
    private String[] labels = null;
    private int mapId = 0;
    private int dialogCount = 0;
    private boolean dirty;
    private int offsetA;
    private int storedX;
    private int storedY;
    private int storedMode;
    private String[] textLines;
    static int lastState = -1;
    static int cachedY = -1;
    private int frameCount;
    private int tickCount;
    private iApp app;
    static boolean actionKey = false;
    static boolean altHeld = false;
    static boolean archiveCancelled = false;
    static boolean sideKey = false;
    static boolean battleActive = false;
    static boolean exitRequested = false;
    private static boolean escapeQueued = false;
    private static boolean introShown = false;
    private static boolean pauseShown = false;
    private static boolean endShown = false;
    private int spriteCount;
    private static int objectCount;
    private static int cacheCount = 0;
    private static String[] cachePaths = new String[100];
    private static Image[] cacheImages = new Image[100];
    private Actor player;
    private Actor[] sprites;
    private Effect[] objects;
    public static Font font;
    private static Image[] buttonImages = null;
    private static Image[] tileImages = null;
    private static int mapState = 0;
    private boolean advancing;
    private int counterValue;
    private String dialogText;
    private String[] creditLines;
    private int direction;
    private boolean dead;
    private int hp;
    private int mp;
    private int exp;
    private int gold;
    private int historyCount;
    private boolean finished;
    private int[] bonusSlots;
    private String mapName;
    private Vector messageQueue;
    private Vector eventQueue;
    private int itemsPerPage;
    private boolean hasNextHelpPage;
    private boolean hasNextAboutPage;
    private int aboutPage;
    private int helpPage;
    private int tileWidth;
    private int tileHeight;
    private static Player bgmPlayer;
    private int volume;
    private boolean hasSave;
    RoleManager engine;
    public static boolean screenLocked;
    public static boolean overlayVisible;
    private int[][] npcSpawnLinks;
    private boolean[][] eventFlags;
    private int chapter;
    private String[] choices;
    private int introCounter;
    public static int lastKeyCode;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;

    /**
     * Moves the actor 4 pixels per call in direction gold (0 and 1 change y, 2 and 3 change x)
     * until it has travelled exp tiles from the start point held in mp (y) or hp (x); it then
     * resets the walk state and turns to stand.
     */
    private void walkSprite(Actor actor) {
        if (this.gold == 0) {
            // The distance is checked before moving, so the last step can pass the target by up to
            // 3 pixels when tileWidth is not a multiple of 4.
            if (Math.abs(actor.y - this.mp) >= this.exp * this.tileWidth) {
                this.dead = false;
                cgSkipped = false;
                this.hp = 0;
                this.mp = 0;
                this.exp = 0;
                actor.setAction(Actor.STAND_LEFT);
                if (this.advancing) {
                    this.counterValue++;
                }
            } else {
                actor.y -= 4;
                actor.setAction(0);
                turnSprite(this.player, 0);
            }
        }
        if (this.gold == 1) {
            if (Math.abs(actor.y - this.mp) >= this.exp * this.tileWidth) {
                this.dead = false;
                cgSkipped = false;
                this.hp = 0;
                this.mp = 0;
                this.exp = 0;
                actor.setAction(Actor.STAND_RIGHT);
                if (this.advancing) {
                    this.counterValue++;
                }
            } else {
                actor.y += 4;
                actor.setAction(Actor.WALK_RIGHT);
                turnSprite(this.player, 1);
            }
        }
        if (this.gold == 2) {
            if (Math.abs(actor.x - this.hp) >= this.exp * this.tileWidth) {
                this.dead = false;
                cgSkipped = false;
                this.hp = 0;
                this.mp = 0;
                this.exp = 0;
                actor.setAction(Actor.STAND_UP);
                if (this.advancing) {
                    this.counterValue++;
                }
            } else {
                actor.x -= 4;
                actor.setAction(Actor.WALK_UP);
                turnSprite(this.player, 2);
            }
        }
        if (this.gold == 3) {
            if (Math.abs(actor.x - this.hp) >= this.exp * this.tileWidth) {
                this.dead = false;
                cgSkipped = false;
                this.hp = 0;
                this.mp = 0;
                this.exp = 0;
                actor.setAction(Actor.STAND_DOWN);
                if (this.advancing) {
                    this.counterValue++;
                    // Only direction 3 returns here; the other branches fall through, but gold is
                    // not changed so no later branch matches.
                    return;
                }
            } else {
                actor.x += 4;
                actor.setAction(Actor.WALK_DOWN);
                turnSprite(this.player, 3);
            }
        }
    }

    /**
     * Moves an actor toward history point step of the player; x is corrected before y, so the path
     * always has an L shape.
     */
    private void steerSprite(Actor actor, int step) {
        if (actor.x > this.player.historyX[step]) {
            actor.setDirection(2, this.player.stepX, this.player.stepY);
            actor.setAction(Actor.WALK_UP);
            // Clamps to the target once the step moves past it; the step itself is applied by
            // setDirection.
            if (actor.x <= this.player.historyX[step]) {
                actor.x = this.player.historyX[step];
            }
        } else if (actor.x < this.player.historyX[step]) {
            actor.setDirection(3, this.player.stepX, this.player.stepY);
            actor.setAction(Actor.WALK_DOWN);
            if (actor.x >= this.player.historyX[step]) {
                actor.x = this.player.historyX[step];
            }
        } else if (actor.y > this.player.historyY[step]) {
            actor.setDirection(0, this.player.stepX, this.player.stepY);
            actor.setAction(0);
            if (actor.y <= this.player.historyY[step]) {
                actor.y = this.player.historyY[step];
            }
        } else if (actor.y < this.player.historyY[step]) {
            actor.setDirection(1, this.player.stepX, this.player.stepY);
            actor.setAction(Actor.WALK_RIGHT);
            if (actor.y >= this.player.historyY[step]) {
                actor.y = this.player.historyY[step];
            }
        } else {
            // Reached the target point: switch the walking pose to the matching standing pose
            if (actor.state == Actor.WALK_RIGHT) {
                actor.setAction(Actor.STAND_RIGHT);
            }
            if (actor.state == 0) {
                actor.setAction(Actor.STAND_LEFT);
            }
            if (actor.state == Actor.WALK_UP) {
                actor.setAction(Actor.STAND_UP);
            }
            if (actor.state == Actor.WALK_DOWN) {
                actor.setAction(Actor.STAND_DOWN);
            }
        }
    }

    /**
     * Copies are made from low to high index, so each slot gets the value just written below it
     * and all filled slots end up equal to slot 0, not shifted.
     */
    private void shiftHistory() {
        if (this.historyCount > 0) {
            this.player.historyX[1] = this.player.historyX[0];
            this.player.historyY[1] = this.player.historyY[0];
        }
        if (this.historyCount >= 2) {
            this.player.historyX[2] = this.player.historyX[1];
            this.player.historyY[2] = this.player.historyY[1];
        }
        if (this.historyCount >= 3) {
            this.player.historyX[3] = this.player.historyX[2];
            this.player.historyY[3] = this.player.historyY[2];
        }
        if (this.historyCount >= 4) {
            this.player.historyX[4] = this.player.historyX[3];
            this.player.historyY[4] = this.player.historyY[3];
        }
        if (this.historyCount >= 5) {
            this.player.historyX[5] = this.player.historyX[4];
            this.player.historyY[5] = this.player.historyY[4];
        }
        if (this.historyCount >= 6) {
            this.player.historyX[6] = this.player.historyX[5];
            this.player.historyY[6] = this.player.historyY[5];
        }
        if (this.historyCount >= 7) {
            this.player.historyX[7] = this.player.historyX[6];
            this.player.historyY[7] = this.player.historyY[6];
        }
        if (this.historyCount >= 8) {
            this.player.historyX[8] = this.player.historyX[7];
            this.player.historyY[8] = this.player.historyY[7];
        }
        if (this.historyCount >= 9) {
            this.player.historyX[9] = this.player.historyX[8];
            this.player.historyY[9] = this.player.historyY[8];
        }
        if (this.historyCount >= 10) {
            this.player.historyX[10] = this.player.historyX[9];
            this.player.historyY[10] = this.player.historyY[9];
        }
        if (this.historyCount >= 11) {
            this.player.historyX[11] = this.player.historyX[10];
            this.player.historyY[11] = this.player.historyY[10];
            // After eleven filled slots the count resets, so the chain restarts from slot 1 on the
            // next call.
            this.historyCount = 0;
        }
    }

    private void showDialog(String text) {
        this.choices = null;
        loadTeamImages();
        this.dialogText = text;
        // choices is cleared first so state 27 shows plain text instead of choices left from an
        // earlier dialog.
        setState(27);
    }

    private void loadScene(boolean restoring) {
        if (restoring) {
            boolean spawnPoint = false;
            for (int j = 0; j < this.messageQueue.size(); j++) {
                String sceneName = (String) this.messageQueue.elementAt(j);
                int[] sceneEvent;
                if ((sceneEvent = (int[]) this.eventQueue.elementAt(j))[0] == 4 && sceneEvent[6] == 1) {
                    spawnPoint = true;
                    // The spawn entry is placed at its stored point; its pixel position divided by
                    // 16 gives the tile start, e.g. bytes 1 and 32 give (1 << 7) + 32 = 160
                    // pixels, tile 10.
                    addFlaggedNpc(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], sceneEvent[5], sceneEvent[6], sceneEvent[7]);
                    this.pageIndex2 = ((sceneEvent[1] << 7) + sceneEvent[2]) / 16;
                    this.cursorTick = ((sceneEvent[3] << 7) + sceneEvent[4]) / 16;
                }
            }
            if (!spawnPoint) {
                // With no kind-4 entry whose byte 6 is 1, the player sprite is spawned at the
                // origin so that sprites[0] always exists for initPlayerAt.
                addFlaggedNpc("fengqy", 0, 0, 0, 0, 1);
            }
        } else {
            // A fresh entry spawns the leader first so it takes slot 0, which initPlayerAt later
            // moves to the player's position.
            spawnCharacter(1, RoleManager.defaultState[2], RoleManager.defaultState[0], RoleManager.defaultState[1]);
            for (int i = 1; i < this.engine.teamMembers.length; i++) {
                if (this.engine.teamMembers[i] != 0) {
                    // When finished is set, followers spawn in state 0 instead of the saved
                    // facing.
                    if (this.finished) {
                        spawnCharacter(this.engine.teamMembers[i] + 1, 0, RoleManager.defaultState[0], RoleManager.defaultState[1]);
                    } else {
                        spawnCharacter(this.engine.teamMembers[i] + 1, RoleManager.defaultState[2], RoleManager.defaultState[0], RoleManager.defaultState[1]);
                    }
                }
            }
            // defaultState holds pixel coordinates (tile << 4, see enterScene), so dividing by 16
            // gives back the tile.
            this.pageIndex2 = RoleManager.defaultState[0] / 16;
            this.cursorTick = RoleManager.defaultState[1] / 16;
        }
        int npcIndex = 0;
        // Coordinates are stored as two 7-bit bytes: (high << 7) + low
        for (int i = 0; i < this.messageQueue.size(); i++) {
            String sceneName = (String) this.messageQueue.elementAt(i);
            int[] sceneEvent = (int[]) this.eventQueue.elementAt(i);
            // Each entry repaints first so the screen keeps updating during a long load.
            refresh();
            if (sceneEvent[0] == 0) {
                Layer layer = new Layer(new StringBuffer("/scene/").append(sceneName).append(".sprite").toString(), new StringBuffer("/scene/").append(sceneName).append(".png").toString());
                Actor actor;
                (actor = new Actor(layer)).x = (sceneEvent[1] << 7) + sceneEvent[2];
                actor.y = (sceneEvent[3] << 7) + sceneEvent[4];
                actor.setAction(sceneEvent[5]);
                actor.free = true;
                actor.index = this.spriteCount;
                this.sprites[this.spriteCount++] = actor;
            }
            if (sceneEvent[0] == 1) {
                Layer layer = new Layer(new StringBuffer("/scene/").append(sceneName).append(".sprite").toString(), new StringBuffer("/scene/").append(sceneName).append(".png").toString());
                Effect effect;
                (effect = new Effect(layer, sceneEvent[5])).x = (sceneEvent[1] << 7) + sceneEvent[2];
                effect.y = (sceneEvent[3] << 7) + sceneEvent[4];
                effect.setFrame(sceneEvent[5]);
                effect.visible = true;
                // objects and sprites are fixed arrays with no bound check; more entries than
                // slots throws and ends loadMap.
                this.objects[objectCount++] = effect;
            }
            if (sceneEvent[0] == 2) {
                // One flag per kind-2 entry in file order; npcIndex counts only kind-2 entries, so
                // reordering the scene file shifts which flag applies.
                if (this.eventFlags[this.mapId][npcIndex]) {
                    addSceneSprite(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], 1, sceneEvent[6]);
                } else {
                    addSceneSprite(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], 0, sceneEvent[6]);
                }
                npcIndex++;
            }
            if (sceneEvent[0] == 3) {
                Layer layer = new Layer(new StringBuffer("/scene/").append(sceneName).append(".sprite").toString(), new StringBuffer("/scene/").append(sceneName).append(".png").toString());
                Actor actor;
                (actor = new Actor(layer)).kind = 64;
                actor.x = (sceneEvent[1] << 7) + sceneEvent[2];
                actor.y = (sceneEvent[3] << 7) + sceneEvent[4];
                actor.extraA = sceneEvent[7];
                actor.extraB = (sceneEvent[8] << 7) + sceneEvent[9];
                actor.extraC = (sceneEvent[10] << 7) + sceneEvent[11];
                actor.setAction(sceneEvent[5]);
                actor.free = true;
                actor.groupId = sceneEvent[6];
                actor.index = this.spriteCount;
                this.sprites[this.spriteCount++] = actor;
            }
            if (sceneEvent[0] == 4) {
                if (sceneEvent[6] == 63) {
                    addNpc(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], sceneEvent[5], sceneEvent[6], sceneEvent[7]);
                } else if (sceneEvent[6] != 1) {
                    addFlaggedNpc(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], sceneEvent[5], sceneEvent[6], sceneEvent[7]);
                }
            }
        }
    }

    /**
     * The order matters: the arrays are cleared, parseSceneFile sets mapName, which parseMapFile
     * needs, loadScene fills the sprites, and only then can initPlayerAt copy into sprites[0].
     */
    private void loadMap() {
        try {
            refresh();
            mapState = 0;
            this.frameCount = 0;
            clearMoveState();
            refresh();
            clearSkillState();
            refresh();
            initEffects();
            refresh();
            refresh();
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i] = null;
            }
            this.spriteCount = 0;
            for (int i = 0; i < this.objects.length; i++) {
                this.objects[i] = null;
            }
            objectCount = 0;
            refresh();
            // The array is new, so every null check below is true and all three buttons reload
            // each time.
            buttonImages = new Image[3];
            if (buttonImages[0] == null) {
                buttonImages[0] = ResourceLoader.loadImage("/ui/b0.png");
            }
            if (buttonImages[1] == null) {
                buttonImages[1] = ResourceLoader.loadImage("/ui/b1.png");
            }
            if (buttonImages[2] == null) {
                buttonImages[2] = ResourceLoader.loadImage("/ui/bn.png");
            }
            refresh();
            loadTeamImages2();
            refresh();
            String mapDir = "/map/";
            refresh();
            this.mapName = null;
            refresh();
            this.messageQueue = null;
            this.eventQueue = null;
            this.eventQueue = new Vector();
            this.messageQueue = new Vector();
            // Map 50 uses fixed world files and ignores the name read from the scene file.
            if (this.mapId == 50) {
                parseSceneFile(new StringBuffer(String.valueOf(mapDir)).append("world.scene").toString());
            } else {
                parseSceneFile(new StringBuffer(String.valueOf(mapDir)).append("map").append(this.mapId).append(".scene").toString());
            }
            refresh();
            if (this.mapId == 50) {
                parseMapFile(new StringBuffer(String.valueOf(mapDir)).append("world.map").toString());
            } else {
                parseMapFile(new StringBuffer(String.valueOf(mapDir)).append(this.mapName).append(".map").toString());
            }
            refresh();
            refresh();
            loadScene(false);
            refresh();
            initPlayerAt(this.pageIndex2, this.cursorTick);
            this.introCounter = 0;
            // Every history slot starts at the player's position so followers begin on top of the
            // leader and do not walk in from stale points.
            for (int i = 0; i < this.player.historyX.length; i++) {
                this.player.historyX[i] = this.player.x;
                this.player.historyY[i] = this.player.y;
            }
            refresh();
            // mapName is cleared once the map file has been read; it is only valid between
            // parseSceneFile and parseMapFile.
            this.mapName = null;
            refresh();
            initScene();
            refresh();
            cgSkipped = false;
            changeScreen(8);
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
        }
    }

    // Text before the first '<' is the map name ('*' restarts it); each '<' is followed
    // by a 6-byte entry name and 12 bytes of entry data.
    private void parseSceneFile(String path) {
        // The loop relies on available() giving the full length of the resource; pos is moved past
        // the 18 bytes of each entry by hand.
        StringBuffer buffer = new StringBuffer();
        byte[] marker = new byte[1];
        byte[] nameBytes = new byte[6];
        byte[] dataBytes = new byte[12];
        int[] values = new int[12];
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            boolean collecting = true;
            int available = resourceAsStream.available();
            buffer = new StringBuffer();
            for (int pos = 0; pos < available; pos++) {
                resourceAsStream.read(marker);
                if (new String(marker).equals("<")) {
                    if (collecting) {
                        this.mapName = buffer.toString();
                    }
                    resourceAsStream.read(nameBytes);
                    pos += 6;
                    String name = new String(nameBytes);
                    this.messageQueue.addElement(name);
                    collecting = false;
                    buffer = new StringBuffer();
                    resourceAsStream.read(dataBytes);
                    for (int k = 0; k < dataBytes.length; k++) {
                        // Bytes are signed, so a data byte above 127 becomes negative; coordinates
                        // built as (high << 7) + low assume 7-bit values.
                        values[k] = dataBytes[k];
                    }
                    pos += 12;
                    // A new values array is made after each add because the Vector keeps the
                    // reference.
                    this.eventQueue.addElement(values);
                    nameBytes = new byte[6];
                    dataBytes = new byte[12];
                    values = new int[12];
                }
                // The '<' marker is handled above, so collecting is already false here and the
                // marker is not added to the name.
                if (collecting) {
                    if (new String(marker).equals("*")) {
                        buffer = new StringBuffer();
                    } else {
                        buffer.append(new String(marker));
                    }
                }
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
        }
    }

    private void enterScene(int map, int tileX, int tileY) {
        changeScreen(7);
        this.mapId = map;
        // Tiles are stored as pixels at 16 per tile, e.g. tile 5 gives 80.
        RoleManager.defaultState[0] = tileX << 4;
        RoleManager.defaultState[1] = tileY << 4;
        RoleManager.defaultState[2] = this.direction;
    }

    private void updateMenu() {
        updateMusic(0);
        // Menu modes in cachedY: 0 waits, 4 main list, 1 help, 2 about, 3 sound settings.
        if (cachedY == 0 && !this.dirty && escapeQueued) {
            playClick();
            this.dirty = true;
            this.dialogCount = 0;
            cachedY = 4;
        }
        if (cachedY == 4) {
            if (battleActive) {
                playClick();
                this.dialogCount--;
                if (this.dialogCount < 0) {
                    // Up and down wrap over the MenuText.menuItems list.
                    this.dialogCount = MenuText.menuItems.length - 1;
                }
            }
            if (exitRequested) {
                playClick();
                this.dialogCount++;
                if (this.dialogCount > MenuText.menuItems.length - 1) {
                    this.dialogCount = 0;
                }
            }
            if (altHeld) {
                playClick();
            }
            if (archiveCancelled || actionKey) {
                playClick();
                switch (this.dialogCount) {
                    case 0:
                        changeScreen(43);
                        break;
                    // Continuing clears the menu text and image caches before reloading so that
                    // the loaded game starts with an empty cache.
                    case 1:
                        if (this.hasSave) {
                            initGame();
                            loadProgress();
                            loadTables();
                            this.menuItems = null;
                            this.aboutLines = null;
                            this.creditLines = null;
                            this.player = null;
                            this.spriteCount = 0;
                            objectCount = 0;
                            releaseImages();
                            clearImageCache();
                            this.frameCount = 0;
                            changeScreen(7);
                        } else {
                            changeScreen(43);
                        }
                        break;
                    case 2:
                        cachedY = 3;
                        break;
                    case 3:
                        this.hasNextHelpPage = false;
                        this.helpPage = 0;
                        // Page count is (lines - 1) / itemsPerPage + 1; e.g. 10 lines at 4 per
                        // page give pages 0 to 2.
                        if ((this.menuItems.length - 1) / this.itemsPerPage > 0) {
                            this.hasNextHelpPage = true;
                        } else {
                            this.hasNextHelpPage = false;
                        }
                        cachedY = 1;
                        break;
                    case 4:
                        this.hasNextAboutPage = false;
                        if ((this.aboutLines.length - 1) / this.itemsPerPage > 0) {
                            this.hasNextAboutPage = true;
                            this.aboutPage = 0;
                        } else {
                            this.hasNextAboutPage = false;
                            this.aboutPage = 0;
                        }
                        cachedY = 2;
                        break;
                    case 5:
                        try {
                            // loading doubles as the music-on flag toggled in mode 3, so the
                            // player is only stopped when music was turned on.
                            if (this.loading) {
                                bgmPlayer.stop();
                                bgmPlayer.deallocate();
                                bgmPlayer.close();
                            }
                            this.app.destroyApp(false);
                        } catch (Exception ex) {
                        }
                        break;
                    case 6:
                        try {
                            ((MIDlet) this.app).platformRequest("http://portal.example");
                        } catch (ConnectionNotFoundException ex) {
                            ConnectionNotFoundException error = ex;
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        }
        if (cachedY == 1 && this.hasNextHelpPage && actionKey) {
            playClick();
            this.helpPage++;
            if (this.helpPage > (this.menuItems.length - 1) / this.itemsPerPage) {
                this.helpPage = 0;
            }
        }
        if (cachedY == 1 && altHeld) {
            playClick();
            cachedY = 4;
        }
        if (cachedY == 2 && this.hasNextAboutPage && actionKey) {
            playClick();
            this.aboutPage++;
            if (this.aboutPage > (this.aboutLines.length - 1) / this.itemsPerPage) {
                this.aboutPage = 0;
            }
        }
        if (cachedY == 2 && altHeld) {
            playClick();
            cachedY = 4;
        }
        if (cachedY == 3) {
            updateMusic(0);
            if (altHeld) {
                playClick();
                cachedY = 4;
            }
            if (actionKey || archiveCancelled) {
                playClick();
                if (this.loading) {
                    this.loading = false;
                } else {
                    this.loading = true;
                }
            }
            if (exitRequested) {
                playClick();
                // Volume moves in steps of 5 and stays within 0 to 100.
                if (this.volume < 100) {
                    this.volume += 5;
                } else {
                    this.volume = 100;
                }
            }
            if (battleActive) {
                playClick();
                // Below 10 the value is set to 0 rather than reduced, so it never goes negative.
                if (this.volume >= 10) {
                    this.volume -= 5;
                } else {
                    this.volume = 0;
                }
            }
        }
    }

    /**
     * Repaints right away and blocks until the paint is done; offsetA counts calls so that paint
     * can show progress during loading.
     */
    private int refresh() {
        this.offsetA++;
        repaint();
        serviceRepaints();
        return this.offsetA;
    }

    private static void loadTeamImages2() {
        tileImages = new Image[3];
        for (int i = 0; i < tileImages.length; i++) {
            if (tileImages[i] == null) {
                tileImages[i] = ResourceLoader.loadImage(new StringBuffer("/ui/team2/k").append(i).append(".png").toString());
            }
        }
    }

    /**
     * Clears the cache by replacing both arrays; images are only freed once nothing else refers to
     * them.
     */
    private static void clearImageCache() {
        cachePaths = null;
        cacheImages = null;
        cachePaths = new String[100];
        cacheImages = new Image[100];
        cacheCount = 0;
    }

    /**
     * Linear search by path; a miss loads the image and adds it. The cache holds 100 entries and
     * has no bound check, so the 101st distinct path throws.
     */
    public static Image cachedImage(String path) {
        int found = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (path.compareTo(cachePaths[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            cachePaths[cacheCount] = path;
            cacheImages[cacheCount] = ResourceLoader.loadImage(path);
            cacheCount++;
            return cacheImages[cacheCount - 1];
        }
        return cacheImages[found];
    }

    private void addSceneSprite(String name, int x, int y, int state, int paramValue) {
        Layer layer = new Layer(new StringBuffer("/scene/").append(name).append(".sprite").toString(), new StringBuffer("/scene/").append(name).append(".png").toString());
        Actor actor;
        (actor = new Actor(layer)).kind = 65;
        actor.x = x;
        actor.y = y;
        actor.param = paramValue;
        actor.setAction(state);
        actor.free = true;
        actor.index = this.spriteCount;
        this.sprites[this.spriteCount++] = actor;
    }

    /**
     * The player is placed by replaying steps from the origin; the extra 8 pixels puts it in the
     * middle of a 16-pixel tile.
     */
    private void initPlayerAt(int tilesX, int tilesY) {
        this.player = new Actor(0);
        for (int i = 0; i < tilesX * this.tileWidth + 8; i += this.player.stepX) {
            stepDirection(3);
        }
        for (int i = 0; i < tilesY * this.tileHeight + 8; i += this.player.stepY) {
            stepDirection(1);
        }
        this.sprites[0].x = this.player.x;
        this.sprites[0].y = this.player.y;
        this.player.direction = this.direction % 4;
    }

    private void addNpc(String name, int x, int y, int state, int kind, int flagValue) {
        Layer layer = new Layer(new StringBuffer("/npc/").append(name).append(".sprite").toString(), new StringBuffer("/npc/").append(name).append(".png").toString());
        Actor actor;
        (actor = new Actor(layer)).kind = kind;
        actor.x = x;
        actor.y = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.flag = flagValue;
        actor.setAction(state);
        actor.index = this.spriteCount;
        this.sprites[this.spriteCount++] = actor;
        actor.free = true;
        actor.linkValue = 0;
        // An NPC whose slot index is listed in npcSpawnLinks starts hidden and keeps the linked
        // value; only the first matching row is used.
        if (this.npcSpawnLinks != null) {
            for (int i = 0; i < this.npcSpawnLinks.length; i++) {
                if (this.npcSpawnLinks[i][0] == actor.index) {
                    actor.free = false;
                    actor.linkValue = this.npcSpawnLinks[i][1];
                    return;
                }
            }
        }
    }

    private void addFlaggedNpc(String name, int x, int y, int state, int kind, int value) {
        Layer layer = new Layer(new StringBuffer("/npc/").append(name).append(".sprite").toString(), new StringBuffer("/npc/").append(name).append(".png").toString());
        Actor actor;
        (actor = new Actor(layer)).kind = kind;
        actor.x = x;
        actor.y = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.setAction(state);
        // Kinds 32 and 34 are always shown and keep value; kind 38 is shown only in the chapter
        // equal to value; other kinds are shown only when value is 0.
        if (kind == 32 || kind == 34 || kind == 38) {
            if (kind == 38) {
                if (value == this.chapter) {
                    actor.free = true;
                } else {
                    actor.free = false;
                }
            } else {
                actor.free = true;
                actor.value = value;
            }
        } else if (value == 0) {
            actor.free = true;
        } else {
            actor.free = false;
        }
        actor.index = this.spriteCount;
        this.sprites[this.spriteCount++] = actor;
    }

    private void spawnCharacter(int type, int state, int x, int y) {
        boolean replaced = false;
        Layer layer = null;
        // Type 31 and types outside 1 to 5 get no layer.
        if (type == 31) {
            layer = null;
        } else if (type == 1) {
            layer = new Layer("/npc/fengqy.sprite", "/npc/fengqy.png");
        } else if (type == 2) {
            layer = new Layer("/npc/liuweh.sprite", "/npc/liuweh.png");
        } else if (type == 3) {
            layer = new Layer("/npc/chnv01.sprite", "/npc/chnv01.png");
        } else if (type == 4) {
            layer = new Layer("/npc/hanv02.sprite", "/npc/hanv02.png");
        } else if (type == 5) {
            layer = new Layer("/npc/yunv03.sprite", "/npc/yunv03.png");
        }
        Actor actor;
        (actor = new Actor(type, layer)).x = x;
        actor.y = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.setAction(state);
        actor.free = true;
        // Reuse the slot of a hidden sprite of the same type, if any
        for (int i = 0; i < this.spriteCount; i++) {
            // Reused slots keep their position in the array, but index is set to spriteCount, so
            // index then differs from the slot number.
            if (this.sprites[i].kind == type && !this.sprites[i].free) {
                this.sprites[i] = actor;
                this.sprites[i].index = this.spriteCount;
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            actor.index = this.spriteCount;
            this.sprites[this.spriteCount++] = actor;
        }
    }

    /**
     * Moves the player by x and y pixels using stepDirection in fixed directions, so only
     * non-negative distances have any effect.
     */
    private void walkTo(int x, int y) {
        for (int i = 0; i < x; i += this.player.stepX) {
            stepDirection(3);
        }
        for (int i = 0; i < y; i += this.player.stepY) {
            stepDirection(1);
        }
    }
}
