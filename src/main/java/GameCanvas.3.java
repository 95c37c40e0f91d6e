import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private int[] frameCounts = { 12 };
  private int animTimer = 0;
  private String[] labels = null;
  private int mapId = 0;
  private int dropY;
  static int cachedX = -1;
  static int cachedY = -1;
  private int frameCount;
  private Thread gameThread;
  static boolean actionKey = false;
  static boolean altHeld = false;
  static boolean archiveCancelled = false;
  private static boolean speedUp = false;
  private int spriteCount;
  private static int objectCount;
  private Actor player;
  private Actor[] sprites;
  private Effect[] objects;
  public static Font font;
  private boolean attackPending;
  private int attackSourceId;
  private String lastMessage;
  private String inputText;
  private int inputLength;
  private String[] hintLines;
  private boolean finished;
  private int cameraX2;
  private int cameraY;
  private Image rewardImage;
  private int layerCount;
  private Image background;
  private Image backgroundTile;
  private Graphics bufferGraphics;
  private Graphics screenGraphics;
  private int mapWidth;
  private int mapHeight;
  private int tileWidth;
  private int tileHeight;
  private byte[][][] tileIds;
  private byte[][][] collisionMap;
  private int tileSize;
  // when set, the whole visible map is redrawn into the buffer on the next frame
  private boolean cameraLocked;
  private int viewCols;
  private int viewRows;
  private int lastCameraTileX;
  private int lastCameraTileY;
  RoleManager engine;
  public static boolean fadeOut;
  private Image[] dialogFrame;
  public static int boxState;

  /**
   * animTimer selects the dialog: 0 asks whether to save, 1 shows the success text and 2 shows the
   * failure text.
   */
  private void drawArchivePrompt(Graphics g)
  {
    ResourceLoader.resetClip(g);

    if (this.animTimer == 0) {
      ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 20, 110, 200, 100);
      g.setColor(0);
      g.drawString("是否存档？", 120, 121, 17);
      g.drawString("是", 25, 205, 36);
      g.drawString("否", 215, 205, 40);
    } else if (this.animTimer == 1) {
      ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 20, 143, 200, 35);
      g.setColor(0);
      g.drawString("存档成功", 120, 154, 17);
    } else if (this.animTimer == 2) {
      ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 20, 143, 200, 35);
      g.setColor(0);
      g.drawString("存档失败", 120, 154, 17);
    }
  }

  /**
   * This is the save prompt's state machine. The action key saves and shows success, and the
   * alternate key declines and shows the failure text. From either result, a key press returns to
   * state 11 and resets animTimer to 0, so the next prompt asks again.
   */
  private void updateArchivePrompt() {
    if (this.animTimer == 0) {
      if (actionKey) {
        // Keys are cleared before the state changes, so the same press cannot also close the
        // result dialog on the next frame.
        clearKeys();
        saveProgress();
        this.animTimer = 1;
      } else if (altHeld) {
        clearKeys();
        this.animTimer = 2;
      }
    } else if (this.animTimer == 1) {
      if ((actionKey) || (archiveCancelled)) {
        clearKeys();
        this.animTimer = 0;
        setState(11);
      }
    } else if ((this.animTimer == 2) && (
      (actionKey) || (archiveCancelled))) {
      clearKeys();
      this.animTimer = 0;
      setState(11);
    }
  }

  private void drawMessageLines(Graphics g, int x, int y, int width)
  {
    ResourceLoader.drawFrame(g, this.dialogFrame, 3176074, 5, 133, 230, 54);

    // Characters marked '@' take no width, so only the other characters are counted when centring.
    // With 5 counted characters 12 pixels wide, the line starts at (240 - 60) / 2 = 90.
    if (this.hintLines.length == 1) {
      int plen = 0;
      for (int i = 0; i < this.hintLines[0].length(); i++) {
        if (this.hintLines[0].charAt(i) != '@') plen++;
      }
      int len = font.charWidth('笑') * plen;
      drawColoredText(g, this.hintLines[0], (240 - len) / 2, 148, 0, 16711680, this.hintLines[0].length());
    } else {
      // Multi-line hints are stacked 22 pixels apart, starting at y = 137 instead of the
      // single-line y of 148.
      for (int i = 0; i < this.hintLines.length; i++) {
        int plen = 0;
        for (int j = 0; j < this.hintLines[i].length(); j++) {
          if (this.hintLines[i].charAt(j) != '@') plen++;
        }
        int len = font.charWidth('笑') * plen;
        drawColoredText(g, this.hintLines[i], (240 - len) / 2, 137 + i * 22, 0, 16711680, this.hintLines[i].length());
      }
    }
  }

  private void drawOptionBar(Graphics g, int x, int y)
  {
    drawPanel(g, 0, 256, 240, 64, 14134382);

    g.setColor(0);
    g.drawString(this.lastMessage, 60, 266, 0);
    g.drawString(this.inputText, 60, 288, 0);

    // Both lines are first drawn in black, and then the line picked by inputLength (0 or 1) is
    // drawn again in red over it to highlight it.
    if (this.inputLength == 0) {
      g.setColor(16711680);
      g.drawString(this.lastMessage, 60, 266, 0);
    }
    if (this.inputLength == 1) {
      g.setColor(16711680);
      g.drawString(this.inputText, 60, 288, 0);
    }
  }

  /**
   * Draws the map from an off-screen buffer that holds one extra tile in each direction, then the
   * effects, the depth-sorted sprites, their markers and a name panel. When cameraLocked is set
   * the buffer is rebuilt in full; otherwise only one edge is patched per call.
   */
  private void drawMap(Graphics g)
  {
    if (this.cameraLocked)
    {
      for (int i = 0; i < this.layerCount; i++) {
        // Each cell takes its source tile from this one sheet. Its id is a row-major index into
        // the sheet, so with 8 columns and 16-pixel tiles, id 13 comes from (80, 16).
        Image tiles = this.rewardImage;
        // The camera offsets are negative as the view scrolls right or down, so negating them and
        // dividing by tileSize gives the first visible tile. For example, cameraX2 = -37 with
        // tileSize 16 gives tile 2.
        int startX = -this.cameraX2 / this.tileSize;
        int startY = -this.cameraY / this.tileSize;
        // One extra column and one extra row are drawn so the partly visible tiles at the far
        // edges are covered when the buffer is drawn at a sub-tile offset.
        int xEnd = startX + this.viewCols + 1;
        int yEnd = startY + this.viewRows + 1;
        int cols = this.rewardImage.getWidth() / this.tileSize;
        for (int y = startY; y < yEnd; y++) {
          int yDraw = (y - startY) * this.tileSize;
          if ((y >= 0) && (y < this.mapHeight))
            for (int x = startX; x < xEnd; x++)
              if ((x >= 0) && (x < this.mapWidth))
              {
                int sx = (x - startX) * this.tileSize;
                // A negative id marks an empty cell and nothing is drawn for it. The matching
                // collisionMap byte chooses the transform: 1, 2 or 3 mirrors the tile, and any
                // other value draws it as stored.
                byte id = this.tileIds[i][x][y];
                byte sy = this.collisionMap[i][x][y];
                if (id >= 0)
                {
                  // The clip limits drawing to this one cell, because the whole sheet is drawn
                  // shifted so the wanted tile lands under the clip.
                  this.bufferGraphics.setClip(sx, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (sy == 1) {
                    // For a transformed draw the sheet is mirrored, so the source offset is
                    // measured from the opposite edge of the sheet. Otherwise the wrong tile would
                    // land in the clip.
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, tiles, (byte) 1, sx - xSrc, yDraw - (tiles.getHeight() - ySrc - this.tileSize));
                  }
                  else if (sy == 2) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, tiles, (byte) 2, sx - (tiles.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (sy == 3) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, tiles, (byte) 3, sx - (tiles.getWidth() - xSrc - this.tileSize), yDraw - (tiles.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.bufferGraphics.drawImage(tiles, sx - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        // Remembering the tile origin lets the incremental path below detect a one-tile scroll on
        // later frames.
        this.lastCameraTileX = startX;
        this.lastCameraTileY = startY;
        // The buffer clip is reset to the full screen, because later draws would otherwise stay
        // limited to the last tile cell.
        this.bufferGraphics.setClip(0, 0, 240, 320);
      }
      this.cameraLocked = false;
    } else {
      // shift the buffered map by one tile and draw only the newly exposed column or row
      int startX = -this.cameraX2 / this.tileSize;
      int startY = -this.cameraY / this.tileSize;
      int colCount = this.viewCols + 1;
      int rowCount = this.viewRows + 1;
      int yEnd = startY + rowCount - 1;
      int xEnd = startX + colCount - 1;
      int cols = this.rewardImage.getWidth() / this.tileSize;
      this.bufferGraphics.setClip(0, 0, this.background.getWidth(), this.background.getHeight());
      // Only one of these four branches runs per call, and horizontal moves are checked first.
      // After a diagonal tile change, the row is patched on a following frame, because
      // lastCameraTileY is only updated in the vertical branches.
      if (this.lastCameraTileX < startX)
      {
        // Each row strip of the buffer is copied through backgroundTile and redrawn one tile to
        // the left. This frees the rightmost column, which is then filled from map column xEnd.
        for (int i = this.viewRows; i >= 0; i--) {
          int yOff = i * this.tileWidth;
          this.screenGraphics.fillRect(0, 0, this.backgroundTile.getWidth(), this.backgroundTile.getHeight());
          this.screenGraphics.drawImage(this.background, -this.tileWidth, -yOff, 0);
          this.bufferGraphics.drawImage(this.backgroundTile, 0, yOff, 0);
        }
        for (int i = 0; i < this.layerCount; i++) {
          if ((xEnd >= 0) && (xEnd < this.mapWidth))
            for (int y = startY; y < startY + rowCount; y++)
              if ((y >= 0) && (y < this.mapHeight))
              {
                int yDraw = (y - startY) * this.tileSize;
                int sx = (xEnd - startX) * this.tileSize;
                byte id = this.tileIds[i][xEnd][y];
                byte sy = this.collisionMap[i][xEnd][y];
                if (id >= 0)
                {
                  this.bufferGraphics.setClip(sx, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (sy == 1) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 1, sx - xSrc, yDraw - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (sy == 2) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 2, sx - (this.rewardImage.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (sy == 3) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 3, sx - (this.rewardImage.getWidth() - xSrc - this.tileSize), yDraw - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.bufferGraphics.drawImage(this.rewardImage, sx - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileX = startX;
      } else if (this.lastCameraTileX > startX) {
        // This mirrors the branch above: strips are moved one tile right and column startX is
        // redrawn at buffer x = 0.
        for (int i = this.viewRows; i >= 0; i--) {
          this.screenGraphics.drawImage(this.background, 0, -(i * this.tileSize), 0);
          this.bufferGraphics.drawImage(this.backgroundTile, this.tileWidth, i * this.tileSize, 0);
        }
        for (int i = 0; i < this.layerCount; i++) {
          if ((startX >= 0) && (startX < this.mapWidth))
            for (int y = startY; y < startY + rowCount; y++)
              if ((y >= 0) && (y < this.mapHeight))
              {
                int yDraw = (y - startY) * this.tileSize;
                byte id = this.tileIds[i][startX][y];
                byte sy = this.collisionMap[i][startX][y];
                if (id >= 0)
                {
                  // Here the new column always sits at buffer x = 0, so the clip and draw
                  // positions use 0 instead of sx.
                  this.bufferGraphics.setClip(0, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (sy == 1) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 1, 0 - xSrc, yDraw - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (sy == 2) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 2, 0 - (this.rewardImage.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (sy == 3) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 3, 0 - (this.rewardImage.getWidth() - xSrc - this.tileSize), yDraw - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.bufferGraphics.drawImage(this.rewardImage, 0 - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileX = startX;
      } else if (this.lastCameraTileY < startY) {
        // Strips are moved up one row, starting from row 1, so that row yEnd can be drawn into the
        // freed bottom row.
        for (int i = 1; i <= this.viewRows; i++) {
          this.screenGraphics.fillRect(0, 0, this.backgroundTile.getWidth(), this.backgroundTile.getHeight());
          this.screenGraphics.drawImage(this.background, 0, -i * this.tileHeight, 0);
          this.bufferGraphics.drawImage(this.backgroundTile, 0, (i - 1) * this.tileHeight, 0);
        }
        for (int i = 0; i < this.layerCount; i++) {
          if ((yEnd >= 0) && (yEnd < this.mapHeight))
            for (int x = startX; x < startX + colCount; x++)
              if ((x >= 0) && (x < this.mapWidth))
              {
                int yDraw = (yEnd - startY) * this.tileSize;
                int sx = (x - startX) * this.tileSize;
                byte id = this.tileIds[i][x][yEnd];
                byte sy = this.collisionMap[i][x][yEnd];
                if (id >= 0)
                {
                  this.bufferGraphics.setClip(sx, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (sy == 1) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 1, sx - xSrc, yDraw - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (sy == 2) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 2, sx - (this.rewardImage.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (sy == 3) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 3, sx - (this.rewardImage.getWidth() - xSrc - this.tileSize), yDraw - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.bufferGraphics.drawImage(this.rewardImage, sx - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileY = startY;
      } else if (this.lastCameraTileY > startY) {
        // Strips are moved down one row, and the freed top row at buffer y = 0 is filled from map
        // row startY.
        for (int i = this.viewRows; i >= 0; i--) {
          this.screenGraphics.fillRect(0, 0, this.backgroundTile.getWidth(), this.backgroundTile.getHeight());
          this.screenGraphics.drawImage(this.background, 0, -(i * this.tileSize), 0);
          this.bufferGraphics.drawImage(this.backgroundTile, 0, (i + 1) * this.tileSize, 0);
        }
        for (int i = 0; i < this.layerCount; i++) {
          if ((startY >= 0) && (startY < this.mapHeight))
            for (int x = startX; x < startX + colCount; x++)
              if ((x >= 0) && (x < this.mapWidth))
              {
                int sx = (x - startX) * this.tileSize;
                byte id = this.tileIds[i][x][startY];
                byte sy = this.collisionMap[i][x][startY];
                if (id >= 0)
                {
                  this.bufferGraphics.setClip(sx, 0, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (sy == 1) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 1, sx - xSrc, 0 - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (sy == 2) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 2, sx - (this.rewardImage.getWidth() - xSrc - this.tileSize), 0 - ySrc);
                  }
                  else if (sy == 3) {
                    ResourceLoader.drawTransformedImage(this.bufferGraphics, this.rewardImage, (byte) 3, sx - (this.rewardImage.getWidth() - xSrc - this.tileSize), 0 - (this.rewardImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.bufferGraphics.drawImage(this.rewardImage, sx - xSrc, 0 - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileY = startY;
      }
    }
    // This is the sub-tile remainder of the camera offset, never positive, used to place the
    // buffer. For example, cameraX2 = -37 and tileSize 16 give -37 + 32 = -5.
    int cacheX = this.cameraX2 + -this.cameraX2 / this.tileSize * this.tileSize;
    int cacheY = this.cameraY + -this.cameraY / this.tileSize * this.tileSize;
    g.setClip(0, 0, 240, 320);
    g.drawImage(this.background, cacheX, cacheY, 0);

    ResourceLoader.resetClip(g);

    for (int i = 0; i < objectCount; i++) {
      if (this.objects[i] != null) {
        Effect effect = this.objects[i];
        // Effects are culled by their centre plus half their size against the 240x320 view. On map
        // 50 every visible effect is drawn, whatever its position.
        if (((effect.x + effect.size / 2 > -this.cameraX2) && (effect.y + effect.size / 2 > -this.cameraY) && (effect.x - effect.size / 2 < -this.cameraX2 + 240) && (effect.y - effect.size / 2 < -this.cameraY + 320) || (this.mapId == 50)) && effect.visible)
        {
          effect.animation.draw(g, effect.x + this.cameraX2, effect.y + this.cameraY);
        }
      }
    }
    int spritesCount = 0;
    // Only sprites that pass isInView are collected, together with their y, so the sort below
    // works on the visible subset.
    int[] spritesSortedIndex = new int[this.spriteCount];
    int[] spritesBaseY = new int[this.spriteCount];
    for (int i = 0; i < spritesBaseY.length; i++) {
      if (isInView(this.sprites[i])) {
        spritesBaseY[spritesCount] = this.sprites[i].y;
        spritesSortedIndex[spritesCount] = i;
        spritesCount++;
      }
    }

    // The sort orders sprites by ascending y, so sprites lower on screen are drawn later and
    // overlap those above them.
    for (int i = 0; i < spritesCount; i++) {
      for (int n = i + 1; n < spritesCount; n++) {
        if (spritesBaseY[i] > spritesBaseY[n]) {
          int tmp = spritesBaseY[i];
          spritesBaseY[i] = spritesBaseY[n];
          spritesBaseY[n] = tmp;
          tmp = spritesSortedIndex[i];
          spritesSortedIndex[i] = spritesSortedIndex[n];
          spritesSortedIndex[n] = tmp;
        }
      }
    }

    for (int i = 0; i < spritesCount; i++) {
      if ((this.sprites[spritesSortedIndex[i]] != null) && (this.sprites[spritesSortedIndex[i]].visible))
      {
        // Sprite 0 is drawn here only while not finished. Other sprites are drawn if their index
        // lies outside teamMembers, or if their teamMembers entry is nonzero and the game is not
        // finished.
        if (spritesSortedIndex[i] == 0 ? !this.finished
            : (spritesSortedIndex[i] == 0) || (spritesSortedIndex[i] > this.engine.teamMembers.length - 1) || ((this.engine.teamMembers[spritesSortedIndex[i]] != 0) && (!this.finished)))
        {
          this.sprites[spritesSortedIndex[i]].draw(g, this.cameraX2, this.cameraY);
        }
        // Kind 65 shows its marker 10 pixels above its position, and every other kind except 1
        // shows it 35 pixels above.
        if ((this.sprites[spritesSortedIndex[i]].kind != 1) && (this.sprites[spritesSortedIndex[i]].markerShown))
          if (this.sprites[spritesSortedIndex[i]].kind == 65)
            this.sprites[spritesSortedIndex[i]].drawMarker(g, this.sprites[spritesSortedIndex[i]].x + this.cameraX2, this.sprites[spritesSortedIndex[i]].y + this.cameraY - 10);
          else {
            this.sprites[spritesSortedIndex[i]].drawMarker(g, this.sprites[spritesSortedIndex[i]].x + this.cameraX2, this.sprites[spritesSortedIndex[i]].y + this.cameraY - 35);
          }
        if ((this.attackPending) && (this.attackSourceId == this.sprites[spritesSortedIndex[i]].kind))
          this.sprites[spritesSortedIndex[i]].drawMarker(g, this.sprites[spritesSortedIndex[i]].x + this.cameraX2, this.sprites[spritesSortedIndex[i]].y + this.cameraY - 35);
      }
    }
    // For each marked sprite of a kind other than 1 or 65, a title panel is drawn at the top of
    // the screen. For kinds 32 and 34, the label is chosen by the player's npcId, not by the
    // sprite.
    for (int i = 0; i < this.sprites.length; i++)
      if ((this.sprites[i] != null) && (this.sprites[i].visible) && (this.sprites[i].kind != 1) && (this.sprites[i].markerShown) && (this.sprites[i].kind != 65)) {
        ResourceLoader.resetClip(g);
        loadTeamImages();
        ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 80, 0, 80, 40);
        ResourceLoader.resetClip(g);
        if (this.sprites[i].kind == 32) {
          if (this.player.npcId == 4) ResourceLoader.drawOutlinedString(g, "武器商", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 1) ResourceLoader.drawOutlinedString(g, "装备商", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 0) ResourceLoader.drawOutlinedString(g, "药品商", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 2) ResourceLoader.drawOutlinedString(g, "鞋商", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 3) ResourceLoader.drawOutlinedString(g, "饰品商", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 5) ResourceLoader.drawOutlinedString(g, "神秘商人", 118, 9, 0, 16777215, 17);
        }
        else if (this.sprites[i].kind == 34) {
          if (this.player.npcId == 7) ResourceLoader.drawOutlinedString(g, "男子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 8) ResourceLoader.drawOutlinedString(g, "江湖游侠", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 9) ResourceLoader.drawOutlinedString(g, "老人", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 10) ResourceLoader.drawOutlinedString(g, "中年人", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 11) ResourceLoader.drawOutlinedString(g, "男子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 12) ResourceLoader.drawOutlinedString(g, "青年", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 13) ResourceLoader.drawOutlinedString(g, "男子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 14) ResourceLoader.drawOutlinedString(g, "中年人", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 15) ResourceLoader.drawOutlinedString(g, "中年人", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 16) ResourceLoader.drawOutlinedString(g, "老汉", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 17) ResourceLoader.drawOutlinedString(g, "书生", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 18) ResourceLoader.drawOutlinedString(g, "酒鬼", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 19) ResourceLoader.drawOutlinedString(g, "书生", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 20) ResourceLoader.drawOutlinedString(g, "武者", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 21) ResourceLoader.drawOutlinedString(g, "剑宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 22) ResourceLoader.drawOutlinedString(g, "剑宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 23) ResourceLoader.drawOutlinedString(g, "气宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 24) ResourceLoader.drawOutlinedString(g, "剑宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.npcId == 25) ResourceLoader.drawOutlinedString(g, "曹掌柜", 118, 9, 0, 16777215, 17);
        }
        else if (this.sprites[i].kind == 33) {
          ResourceLoader.drawOutlinedString(g, "强化商", 118, 9, 0, 16777215, 17);
        }
        else if (this.sprites[i].kind == 39) {
          ResourceLoader.drawOutlinedString(g, "存档点", 118, 9, 0, 16777215, 17);
        }
      }
    // When finished, sprite 0 is drawn last so it appears above everything else in the scene.
    if (this.finished) {
      this.sprites[0].draw(g, this.cameraX2, this.cameraY);
    }
  }
}
