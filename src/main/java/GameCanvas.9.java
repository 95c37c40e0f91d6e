import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: collision checks for the player and sprites, the scroll and walk helpers,
 * map file loading and the key handlers.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean inputBlocked = false;
    private String[] textLines = null;
    private int textIndex = 0;
    private int textCount = 0;
    private int textTop = 0;
    private int textTimer = 0;
    private int[] lineSpacing = {12};
    private boolean textActive = false;
    private int selectIndex = 0;
    private int selectTop = 0;
    private String[] selectItems = null;
    private int currentMapId = 0;
    private int selectCount = 0;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private String[] boxLines;
    static int previousScreen = -1;
    static int currentScreen = -1;
    private int boxHeight;
    private int boxTimer;
    static boolean actionKey = false;
    static boolean altHeld = false;
    static boolean archiveCancelled = false;
    static boolean dirDown = false;
    static boolean dirLeft = false;
    static boolean battleActive = false;
    static boolean exitRequested = false;
    private static boolean attackQueued = false;
    private static boolean paused = false;
    private static boolean anyKeyDown = false;
    private static boolean shopQueued = false;
    private static boolean chatQueued = false;
    private static boolean recallQueued = false;
    private static boolean escapeQueued = false;
    private static boolean itemQueued = false;
    private int spriteCount;
    private Sprite player;
    private Sprite[] sprites;
    public static Font font;
    private boolean isMoving;
    private int autoMoveSteps;
    private boolean gateMessageShown;
    private int[] indexTable;
    private int cameraX;
    private int cameraY;
    private Image tileImage;
    private int tileSetCount;
    private Image mapBuffer;
    private Image rowBuffer;
    private Graphics mapBufferGraphics;
    private Graphics rowBufferGraphics;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int layerCount;
    private byte[][][] groundLayers;
    private byte[][][] upperLayers;
    private int[][] walkMap;
    private boolean mapDirty;
    private int visibleCols;
    private int visibleRows;
    private static final int[] specialIds;
    private int[][] movePath;
    private int carriedItemId;
    private boolean eventActive;
    private int storyProgress;
    private boolean triggerLocked;
    private int triggerDelay;

    /**
     * Checks only the map edges for the player's next step: the box is centred on (dx, dy) and
     * shifted one step in the facing direction, 0 up, 1 down, 2 left, 3 right. The top edge is 16
     * rather than 0, so the player never enters the top 16 pixels.
     */
    private boolean InBounds()
    {
        int ix = player.dx - (player.fW >> 1), iy = player.dy - (player.fH >> 1);

        switch (player.fUp) {
            case 0:
                iy -= player.rY;
                break;
            case 1:
                iy += player.rY;
                break;
            case 2:
                ix -= player.rX;
                break;
            case 3:
                ix += player.rX;
                break;
        }
        // The right and bottom tests use >=, so a box touching the last pixel column or row is
        // refused. With 20 columns of 16 pixels, ix + fW must stay below 320.
        if (ix < 0 || iy < 16 || ix + player.fW >= mapCols * tileWidth || iy + player.fH >= mapRows * tileHeight)
            return false;

        return true;
    }

    /**
     * Full walk test for the player's next step: the same shifted box as InBounds, then nine
     * walk-map probes, then collisions with nearby sprites. Any failure returns false.
     */
    private boolean CheckMove()
    {
        int ix = player.dx - (player.fW >> 1), iy = player.dy - (player.fH >> 1);

        switch (player.fUp) {
            case 0:
                iy -= player.rY;
                break;
            case 1:
                iy += player.rY;
                break;
            case 2:
                ix -= player.rX;
                break;
            case 3:
                ix += player.rX;
                break;
        }
        if (ix < 0 || iy < 16 || ix + player.fW >= mapCols * tileWidth || iy + player.fH >= mapRows * tileHeight)
            return false;

        // The nine probes are the four edge midpoints, the four corners and the centre. Each is
        // divided down to a tile cell, so a box smaller than a tile cannot slip past a blocked
        // cell between probes.
        if (!InRegion((ix + (player.fW >> 1)) / tileWidth, iy / tileHeight))
            return false;
        if (!InRegion((ix + (player.fW >> 1)) / tileWidth, (iy + player.fH) / tileHeight))
            return false;
        if (!InRegion(ix / tileWidth, (iy + (player.fH >> 1)) / tileHeight))
            return false;
        if (!InRegion((ix + player.fW) / tileWidth, (iy + (player.fH >> 1)) / tileHeight))
            return false;
        if (!InRegion(ix / tileWidth, iy / tileHeight))
            return false;
        if (!InRegion((ix + player.fW) / tileWidth, iy / tileHeight))
            return false;
        if (!InRegion((ix + player.fW) / tileWidth, (iy + player.fH) / tileHeight))
            return false;
        if (!InRegion(ix / tileWidth, (iy + player.fH) / tileHeight))
            return false;
        if (!InRegion((ix + (player.fW >> 1)) / tileWidth, (iy + (player.fH >> 1)) / tileHeight))
            return false;

        // i is set once and never reset, so after the first sprite that blocks, the remaining
        // sprites are not tested. The decision below is taken on that first hit.
        int i = 1;
        // Sprites with bTargetSelf 2 to 5 never block the player here. Only selected, on-screen
        // sprites are tested.
        for (int j = 0; j < spriteCount; ++j)
            if (sprites[j].bSelect && IsInScreen(sprites[j]) && sprites[j].bTargetSelf != 2 && 
                sprites[j].bTargetSelf != 3 && sprites[j].bTargetSelf != 4 && 
                sprites[j].bTargetSelf != 5) {
                int nx = Math.abs(sprites[j].dx - player.dx) / tileWidth, ny = Math.abs(sprites[j].dy - player.dy) / tileHeight;

                // Sprites on the player's own state are skipped, as are sprites 20 or more tiles
                // away on either axis. Layer 1 of a sprite's frame is never used as a collision
                // layer.
                if (sprites[j].state != player.state && nx < 20 && ny < 20) {
                    for (int k = 0; k < sprites[j].frameLayer(); ++k)
                        if (k != 1 && sprites[j].IsAttack(ix, iy, player, k)) {
                            i = 0;
                            break;
                        }
                    if (i == 0) {
                        // A hit on a sprite with bTargetSelf above 5 still lets the player move.
                        // Such sprites are trigger zones, which checkSpecialTriggers handles.
                        if (sprites[j].bTargetSelf > 5)
                            return true;
                        return false;
                    }
                }
            }
        return true;
    }

    /**
     * Runs the same shifted-box hit test against every selected, on-screen sprite, with no
     * bTargetSelf exclusion. Code 64 is a scene gate, code 38 switches to screen 48, and any other
     * positive code only reports a hit. Returns false only for a hit on a sprite with bTargetSelf
     * 0 or below.
     */
    private boolean CheckEvent()
    {
        int ix = player.dx - (player.fW >> 1), iy = player.dy - (player.fH >> 1);

        switch (player.fUp) {
            case 0:
                iy -= player.rY;
                break;
            case 1:
                iy += player.rY;
                break;
            case 2:
                ix -= player.rX;
                break;
            case 3:
                ix += player.rX;
                break;
        }

        int i = 1;
        for (int j = 0; j < spriteCount; ++j)
            if (sprites[j].bSelect && IsInScreen(sprites[j])) {
                int nx = Math.abs(sprites[j].dx - player.dx) / tileWidth, ny = Math.abs(sprites[j].dy - player.dy) / tileHeight;

                if (sprites[j].state != player.state && nx < 20 && ny < 20) {
                    for (int k = 0; k < sprites[j].frameLayer(); ++k)
                        if (k != 1 && sprites[j].IsAttack(ix, iy, player, k)) {
                            i = 0;
                            break;
                        }
                    if (i == 0) {
                        if (sprites[j].bTargetSelf > 0) {
                            if (sprites[j].bTargetSelf == 64) {
                                // The gate opens only once storyProgress has passed the sprite's
                                // action value. Otherwise a message is chosen by target scene, and
                                // scenes with no message stay silent.
                                if (sprites[j].action < storyProgress) {
                                    // With triggerDelay at 0, triggerLocked is set before it is
                                    // tested, so the gate cannot fire on that call. Something
                                    // outside this method must clear the lock and raise the delay
                                    // first.
                                    if (triggerDelay == 0)
                                        triggerLocked = true;
                                    if (!triggerLocked) {
                                        enterScene(sprites[j].targetScene, sprites[j].targetEntry, sprites[j].mapGraphicId);
                                        triggerDelay = 0;
                                        eventActive = false;
                                    }
                                } else {
                                    // movePath is cleared for code 64 whether or not the gate
                                    // opened, so any automatic walk stops at a gate.
                                    gateMessageShown = true;
                                    if (sprites[j].targetScene == 4)
                                        showDialog("\u524d\u9762\u662f\u534e\u5c71\u7981\u5730\u4e0d\u5f97\u64c5\u5165!");
                                    else if (sprites[j].targetScene == 8)
                                        showDialog("\u524d\u65b9\u592a\u5371\u9669!");
                                    else if (sprites[j].targetScene == 50)
                                        showDialog("\u73b0\u5728\u4e0d\u662f\u51fa\u53bb\u7684\u65f6\u5019!");
                                    else if (sprites[j].targetScene == 17)
                                        showDialog("\u524d\u65b9\u592a\u5371\u9669!");
                                }
                                movePath = null;
                            }
                            else if (sprites[j].bTargetSelf == 38) {
                                if (triggerDelay == 0)
                                    triggerLocked = true;
                                if (!triggerLocked) {
                                    // Screen 48 starts an automatic move from step 0. While
                                    // isMoving is set, keyPressed only takes several keys on
                                    // screens 29 or 30.
                                    isMoving = true;
                                    autoMoveSteps = 0;
                                    changeScreen(48);
                                    triggerDelay = 0;
                                    eventActive = false;
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                }
            }
        return true;
    }

    /**
     * Links the player to a trigger sprite with bTargetSelf above 5 that overlaps the shifted box.
     * Returns false when a link is made and true otherwise.
     */
    private boolean checkSpecialTriggers()
    {
        int ix = player.dx - (player.fW >> 1), iy = player.dy - (player.fH >> 1);

        switch (player.fUp) {
            case 0:
                iy -= player.rY;
                break;
            case 1:
                iy += player.rY;
                break;
            case 2:
                ix -= player.rX;
                break;
            case 3:
                ix += player.rX;
                break;
        }

        int i = 1;
        for (int j = 0; j < spriteCount; ++j)
            if (sprites[j].bSelect && IsInScreen(sprites[j])) {
                int nx = Math.abs(sprites[j].dx - player.dx) / tileWidth, ny = Math.abs(sprites[j].dy - player.dy) / tileHeight;

                if (sprites[j].state != player.state && nx < 20 && ny < 20) {
                    // Unlike CheckMove, there is no lower bound, so only codes above 5 are
                    // examined. The unlink below also runs only for those sprites.
                    if (sprites[j].bTargetSelf > 5) {
                        for (int k = 0; k < sprites[j].frameLayer(); ++k)
                            if (k != 1 && sprites[j].IsAttack(ix, iy, player, k)) {
                                i = 0;
                                break;
                            }
                        if (i == 0) {
                            if (sprites[j].bTargetSelf == 65) {
                                player.engaged = true;
                                // For code 65, attachedIndex is the sprite's own index, and its
                                // itemId is kept as carriedItemId. Codes 32, 34 and 39 store
                                // linkedId instead, and code 33 leaves attachedIndex unchanged.
                                player.bAttached = sprites[j].bTargetSelf;
                                player.attachedIndex = j;
                                carriedItemId = sprites[j].itemId;
                                sprites[j].engaged = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].bTargetSelf == 32) {
                                player.engaged = true;
                                player.bAttached = sprites[j].bTargetSelf;
                                player.attachedIndex = sprites[j].linkedId;
                                sprites[j].engaged = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].bTargetSelf == 33) {
                                player.engaged = true;
                                player.bAttached = sprites[j].bTargetSelf;
                                sprites[j].engaged = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].bTargetSelf == 34) {
                                player.engaged = true;
                                player.bAttached = sprites[j].bTargetSelf;
                                player.attachedIndex = sprites[j].linkedId;
                                sprites[j].engaged = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].bTargetSelf == 39) {
                                player.engaged = true;
                                player.bAttached = sprites[j].bTargetSelf;
                                player.attachedIndex = sprites[j].linkedId;
                                sprites[j].engaged = true;
                                sprites[j].setAction(0);
                            }
                            // Any hit returns false, even for a code above 5 that none of the
                            // branches handle, so the first overlapping trigger ends the scan.
                            return false;
                        }
                        // A trigger sprite on the player's path that is no longer touched clears
                        // the link on both sides. This runs for each such sprite the loop reaches
                        // before a hit, so a later hit sets the link again.
                        player.engaged = false;
                        sprites[j].engaged = false;
                        player.attachedIndex = 0;
                        player.bAttached = 0;
                    }
                }
            }
        return true;
    }

    private void scanNearby(Sprite a)
    {
        for (int i = 0; i < spriteCount; ++i)
            if (sprites[i].bSelect && IsInScreen(sprites[i])) {
                int ix = Math.abs(sprites[i].dx - a.dx), iy = Math.abs(sprites[i].dy - a.dy);
            }
    }

    private void scanNearbyNonZero(Sprite a)
    {
        for (int i = 0; i < spriteCount; ++i)
            if (sprites[i].bSelect && IsInScreen(sprites[i]) && sprites[i].bTargetSelf != 0) {
                int ix = Math.abs(sprites[i].dx - a.dx), iy = Math.abs(sprites[i].dy - a.dy);
            }
    }

    /**
     * Same test as CheckMove's tile probes, for any sprite, with no sprite collision. Its top edge
     * is 0 where the player's is 16.
     */
    private boolean isFree(Sprite a)
    {
        int ix = a.dx - (a.fW >> 1), iy = a.dy - (a.fH >> 1);
        int iw = a.fW, ih = a.fH;

        switch (a.fUp) {
            case 0:
                iy -= a.rY;
                break;
            case 1:
                iy += a.rY;
                break;
            case 2:
                ix -= a.rX;
                break;
            case 3:
                ix += a.rX;
                break;
        }
        if (ix < 0 || iy < 0 || ix + iw >= mapCols * tileWidth || iy + ih >= mapRows * tileHeight)
            return false;

        if (!InRegion((ix + (iw >> 1)) / tileWidth, iy / tileHeight))
            return false;
        if (!InRegion((ix + (iw >> 1)) / tileWidth, (iy + ih) / tileHeight))
            return false;
        if (!InRegion(ix / tileWidth, (iy + (ih >> 1)) / tileHeight))
            return false;
        if (!InRegion((ix + iw) / tileWidth, (iy + (ih >> 1)) / tileHeight))
            return false;
        if (!InRegion(ix / tileWidth, iy / tileHeight))
            return false;
        if (!InRegion((ix + iw) / tileWidth, iy / tileHeight))
            return false;
        if (!InRegion((ix + iw) / tileWidth, (iy + ih) / tileHeight))
            return false;
        if (!InRegion(ix / tileWidth, (iy + ih) / tileHeight))
            return false;
        if (!InRegion((ix + (iw >> 1)) / tileWidth, (iy + (ih >> 1)) / tileHeight))
            return false;

        return true;
    }

    /**
     * Uses w for horizontal extent but fH for vertical, and extends the lower bound by
     * extraHeight. Map 50 treats every sprite as on screen, so trigger and collision scans there
     * cover the whole sprite list.
     */
    private boolean IsInScreen(Sprite a)
    {
        // cameraX and cameraY are zero or negative offsets, so -cameraX is the left edge of the
        // 240 by 320 view in map pixels.
        if (a.dx + a.w / 2 > -cameraX && a.dy + a.fH / 2 > -cameraY && a.dx - a.w / 2 < -cameraX + 240 && a.dy - a.fH / 2 < -cameraY + 320 + a.extraHeight || currentMapId == 50)
            return true;
        return false;
    }

    /**
     * Out-of-map cells are blocked, and so are cells whose walk value is 0.
     */
    private boolean InRegion(int ix, int iy)
    {
        if (ix >= 0 && ix < mapCols && iy >= 0 && iy < mapRows && walkMap[ix][iy] != 0 && walkMap[ix][iy] != 0)
            return true;
        return false;
    }

    /**
     * Resets the camera and player to the origin and marks the map for redraw before walkTo. The
     * new position is then worked out from a clean state. The player ends facing down, and during
     * an automatic move the step counter advances.
     */
    private void BackToStart(int x, int y)
    {
        cameraY = 0;
        cameraX = 0;
        player.dx = 0;
        player.dy = 0;
        player.screenX = 0;
        player.screenY = 0;
        mapDirty = true;
        walkTo(x, y);
        inputBlocked = false;
        player.fUp = 1;
        if (isMoving)
            autoMoveSteps++;
    }

    private void PlayerMove(int dir)
    {
        // screenY is offset by 30, so the vertical centre test at 160 falls 30 pixels lower on
        // screen than the map centre.
        int dX = player.screenX, dY = player.screenY - 30;
        // scroll the map instead of the player while the player is past the screen centre
        int scroll;
        scroll = dir == 3 ? dX < 120 ? 0 : 1 : dir == 2 ? dX > 120 ? 0 : 1 : dir == 1 ? dY < 160 ? 0 : 1 : dir == 0 ? dY > 160 ? 0 : 1 : 1;
        if (scroll != 0) {
            // When the camera is already clamped at a map edge, ScreenMove returns false and the
            // player sprite moves instead. This lets the player walk into the last half screen.
            if (ScreenMove(dir, player.rX, player.rY))
                player.SetDirection(dir);
            else
                player.Move(dir, 0, 0, 240, 320);
        } else
            player.Move(dir, 0, 0, 240, 320);
    }

    /**
     * Scrolls the camera by one step and clamps it to the range 0 down to 240 - mapCols*tileWidth
     * (or 320 - mapRows*tileHeight). With 30 tiles of 16, cameraX stays in -240..0. Returns false
     * when no scroll is possible, and true for any unknown direction.
     */
    private boolean ScreenMove(int dir, int rX, int rY)
    {
        switch (dir) {
            case 0:
                if (cameraY < 0) {
                    cameraY += rY;
                    if (cameraY > 0)
                        cameraY = 0;
                    return true;
                }
                return false;
            case 1:
                // Adding -rY to both sides reduces this to cameraY > 320 - mapRows*tileHeight,
                // meaning the camera has room left to scroll down.
                if (cameraY - rY > 320 - (mapRows * tileHeight) - rY) {
                    cameraY -= rY;
                    if (cameraY < 320 - (mapRows * tileHeight))
                        cameraY = 320 - (mapRows * tileHeight);
                    return true;
                }
                return false;
            case 2:
                if (cameraX < 0) {
                    cameraX += rX;
                    if (cameraX > 0)
                        cameraX = 0;
                    return true;
                }
                return false;
            case 3:
                if (cameraX - rX > 240 - mapCols * tileWidth - rX) {
                    cameraX -= rX;
                    if (cameraX < 240 - mapCols * tileWidth)
                        cameraX = 240 - mapCols * tileWidth;
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * Resets the map state, then reads a '$'-name-'#' header ended by '^', and four single-byte
     * sizes. Next come layerCount row-major ground planes and layerCount-1 upper planes. Any
     * failure is printed and the map left partly loaded.
     */
    private void loadMapFile(String f)
    {
        mapDirty = true;
        layerCount = 0;
        try {
            StringBuffer sb = new StringBuffer();
            byte[] data2 = new byte[1];
            String[] s = new String[6];
            int j = 0;
            InputStream is = getClass().getResourceAsStream(f);

            // The header loop is capped at half the available bytes, so a missing '^' cannot run
            // past the grid data.
            int len = is.available() / 2;
            layerCount = 0;

            // header: tile set names between '$' and '#', terminated by '^'
            for (int i = 0; i < len; i++) {
                is.read(data2);
                if ((new String(data2)).equals("^"))
                    break;
                // '#' is tested before '$' and before appending, so neither marker character
                // enters a name. At most six names fit in s.
                if ((new String(data2)).equals("#")) {
                    j = 0;
                    s[layerCount++] = sb.toString();
                    sb = new StringBuffer();
                }
                if (j != 0) {
                    sb.append(new String(data2));
                }
                if ((new String(data2)).equals("$")) {
                    j = 1;
                    sb = new StringBuffer();
                }
            }

            // The last name belongs to the walk layer, so only layerCount-1 names are tile sets. A
            // header with no names makes this size negative and sends control to the catch block.
            String[] s1 = new String[layerCount - 1];
            for (int i = 0; i < s1.length; i++)
                s1[i] = s[i];

            byte[][] f_b;
            byte[][] rc;
            // Each size is one unsigned byte, so maps are at most 255 by 255 tiles.
            mapCols = is.read();
            mapRows = is.read();
            tileWidth = is.read();
            tileHeight = is.read();
            f_b = new byte[layerCount][mapCols * mapRows];
            int k = 0;
            for (int k1 = 0; k1 < f_b.length; k1++)
                is.read(f_b[k1]);
            rc = new byte[layerCount - 1][mapCols * mapRows];
            for (int k1 = 0; k1 < rc.length; k1++)
                is.read(rc[k1]);
            is.close();
            groundLayers = new byte[layerCount - 1][mapCols][mapRows];
            upperLayers = new byte[layerCount - 1][mapCols][mapRows];
            walkMap = new int[mapCols][mapRows];
            int i2;
            for (int i3 = 0; i3 < groundLayers.length; i3++) {
                i2 = 0;
                for (int i4 = 0; i4 < mapRows; i4++) {
                    for (int i5 = 0; i5 < mapCols; i5++) {
                        // The file stores each plane row by row, and the arrays are indexed
                        // [column][row]. For a 3-column map, byte 4 goes to column 1 of row 1.
                        groundLayers[i3][i5][i4] = f_b[i3][i2++];
                    }
                }
            }
            for (int i6 = 0; i6 < upperLayers.length; i6++) {
                k = 0;
                for (int i7 = 0; i7 < mapRows; i7++) {
                    for (int i8 = 0; i8 < mapCols; i8++)
                        upperLayers[i6][i8][i7] = rc[i6][k++];
                }
            }
            // the last layer holds the walkable tiles
            int l = 0;
            for (int j8 = 0; j8 < mapRows; j8++) {
                for (int k8 = 0; k8 < mapCols; k8++)
                    walkMap[k8][j8] = f_b[layerCount - 1][l++];
            }

            cameraX = 0;
            cameraY = 0;
            // 240 / tileWidth is 0 only when the tile is wider than the screen. In every other
            // case one spare column covers partial tiles, for example 240/16 + 1 = 16.
            if (240 / tileWidth == 0)
                visibleCols = 240 / tileWidth;
            else
                visibleCols = 240 / tileWidth + 1;
            if (320 / tileHeight == 0)
                visibleRows = 320 / tileHeight;
            else
                visibleRows = 320 / tileHeight + 1;
            if (mapBuffer == null)
                mapBuffer = Image.createImage(visibleCols + 1 << 4, visibleRows + 1 << 4);
            if (rowBuffer == null)
                rowBuffer = Image.createImage(visibleCols + 1 << 4, tileHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
            rowBufferGraphics = rowBuffer.getGraphics();
            final String[] maps = s1;

            // The old tile image is dropped before the new one loads, so both are never held at
            // once.
            releaseMapImages();

            tileSetCount = maps.length;

            try {
                // Only the first tile set name is loaded, although tileSetCount records all of
                // them.
                tileImage = ResourceLoader.loadImage("/map/" + maps[0] + ".png");
            } catch (Exception e) {
                ResourceLoader.log("地图碎片加载错误" + e);
            }
            System.gc();
            return;
        } catch (Exception ev) {
            ev.printStackTrace();
            return;
        }
    }

    private void releaseMapImages()
    {
        tileImage = null;
        tileSetCount = 0;
        System.gc();
    }

    /**
     * Keys are ignored while input is blocked, or during an event on screen 11. Each key sets a
     * flag that the game loop reads, and keyReleased clears it.
     */
    public final void keyPressed(int keyCode) {
        if (inputBlocked || (eventActive && currentScreen == 11))
            return;
        anyKeyDown = true;
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                archiveCancelled = true;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // During an automatic move the direction keys work only on screen 30, with screen
                // 29 also allowed for the down key. Otherwise they fall through and set no flag.
                if (isMoving == false || currentScreen == 30) {
                    exitRequested = true;
                    return;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (isMoving == false || currentScreen == 30) {
                    battleActive = true;
                    return;
                }
                break;
            case -22:
            case -11:
            case 22:
            case -7:
                altHeld = true;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (isMoving == false || currentScreen == 30 ||
                    currentScreen == 29) {
                    dirLeft = true;
                    return;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (isMoving == false || currentScreen == 30) {
                    dirDown = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM1:
                chatQueued = true;
                return;
            case Canvas.KEY_NUM7:
                escapeQueued = true;
                return;
            case Canvas.KEY_STAR:
                attackQueued = true;
                return;
            case Canvas.KEY_NUM0:
                shopQueued = true;
                return;
            case Canvas.KEY_POUND:
                paused = true;
                return;
            case Canvas.KEY_NUM3:
                recallQueued = true;
                return;
            case -21:
            case -6:
            case 21:
                actionKey = true;
                return;
            case Canvas.KEY_NUM9:
                itemQueued = true;
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // This clears anyKeyDown on any release, even while other keys are still held.
        anyKeyDown = false;
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                archiveCancelled = false;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                exitRequested = false;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                battleActive = false;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                dirLeft = false;
                return;
            case -1:
            case Canvas.KEY_NUM2:
                dirDown = false;
                return;
            case -22:
            case -11:
            case 22:
            case -7:
                altHeld = false;
                return;
            case Canvas.KEY_NUM1:
                chatQueued = false;
                return;
            case Canvas.KEY_NUM7:
                escapeQueued = false;
                return;
            case Canvas.KEY_STAR:
                attackQueued = false;
                return;
            case Canvas.KEY_NUM0:
                shopQueued = false;
                return;
            case Canvas.KEY_POUND:
                paused = false;
                return;
            case Canvas.KEY_NUM3:
                recallQueued = false;
                return;
            case -21:
            case -6:
            case 21:
                actionKey = false;
                return;
            case Canvas.KEY_NUM9:
                itemQueued = false;
                return;
            default:
                break;
        }
    }

    /**
     * Clears every key flag at once, so keys held across a screen change do not keep firing after
     * it.
     */
    public static void clearKeys() {
        actionKey = altHeld = archiveCancelled = dirDown = dirLeft = battleActive = exitRequested = attackQueued = itemQueued = anyKeyDown = shopQueued = chatQueued = paused = escapeQueued = recallQueued = false;
    }

    private static boolean containsSpecialId(int id) {
        for (int i = 0; i < specialIds.length; ++i)
            if (specialIds[i] == id)
                return true;
        return false;
    }
}
