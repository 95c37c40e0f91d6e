import javax.microedition.lcdui.Graphics;

/**
 * A map sprite, party member, battle fighter or battle effect. It plays its own copy of a shared
 * Layer at (posX, posY); the rest is data its callers keep on it.
 */
public class Actor {
    // Action ids: walk = direction, stand = 4 + direction, fly = 8 + direction.
    static final int WALK_UP = 0;
    static final int WALK_DOWN = 1;
    static final int WALK_LEFT = 2;
    static final int WALK_RIGHT = 3;
    static final int STAND_UP = 4;
    static final int STAND_DOWN = 5;
    static final int STAND_LEFT = 6;
    static final int STAND_RIGHT = 7;

    /** A scripted task (startTask); done once its ticks have run out. */
    static class Task {
        boolean done;
        int left;
    }

    /* package */ Layer animation;
    /* package */ int currentAction;
    /* package */ int posX;
    /* package */ int posY;
    /* package */ int speedX = 4;
    /* package */ int speedY = 4;
    /* package */ int screenX;
    /* package */ int screenY;
    /** 0 up (y-), 1 down (y+), 2 left (x-), 3 right (x+). */
    /* package */ int direction;
    /* package */ int width = 16;
    /* package */ int height = 16;
    /* package */ int extraHeight;
    /* package */ int kind;
    /* package */ int index;
    /* package */ boolean visible = true;
    /** Battle: a damage number is showing. */
    /* package */ boolean active;
    /* package */ boolean hasAction;
    /* package */ int actionCode;
    /* package */ int actionTarget;
    /* package */ int value;
    /* package */ int chestId;
    /* package */ int gateChapter;
    /* package */ int destMap;
    /* package */ int destTileX;
    /* package */ int destTileY;
    /* package */ int behavior;
    /* package */ int respawnTimer;
    /* package */ int[] historyX = new int[12];
    /* package */ int[] historyY = new int[12];
    /* package */ int homeX;
    /* package */ int homeY;
    /* package */ Task task;
    /* package */ int tick;
    /* package */ int floatTick;
    /* package */ int poisonTurns;
    /* package */ int poisonDamage;
    /* package */ int freezeTurns;
    /* package */ int confuseTurns;
    /* package */ int atkPercent;
    /* package */ int atkPercentTurns;
    /* package */ int armorBonus;
    /* package */ int armorBonusTurns;
    /* package */ int expGain;
    /* package */ int pendingExp;
    /* package */ int level;
    /* package */ boolean heroSide;

    /** A sheet may be null: the actor then draws nothing and is 16x16. */
    public Actor(Layer sheet) {
        // A null sheet leaves animation null, so width and height keep their 16x16 defaults and
        // draw does nothing.
        if (sheet != null) {
            // A copy of its own, so this actor's action, frame and ticks never move another actor
            // playing the same sheet.
            this.animation = new Layer(sheet);
            fit();
        }
    }

    public Actor(Layer sheet, int kind, int x, int y) {
        this(sheet);
        this.kind = kind;
        this.posX = x;
        this.posY = y;
    }

    public Actor(Layer sheet, int index, int kind, int x, int y) {
        this(sheet, kind, x, y);
        this.index = index;
    }

    /**
     * No animation: isDone, hitTest and boxCount use it unchecked, so they need an actor built
     * with a sheet.
     */
    public Actor(int kind) {
        this.kind = kind;
    }

    public Actor(int kind, Layer sheet) {
        this(sheet);
        this.kind = kind;
    }

    public void setAction(int action) {
        this.currentAction = action;
        // Layer.setAction ignores the action already playing, so calling this again does not
        // restart it. fit follows because box 0 may change with the frame.
        if (this.animation != null) {
            this.animation.setAction(action);
            fit();
        }
    }

    /** One game tick: the animation advances and the task counts down. */
    public void update() {
        if (this.animation != null) {
            this.animation.update();
            fit();
        }
        // With no animation startTask leaves left at 0, so the task is done on the first update.
        if (this.task != null && --this.task.left <= 0) {
            this.task.done = true;
        }
    }

    public boolean isDone() {
        return this.animation.finished;
    }

    /** Draws at (posX + offX, posY + offY); offsets are the camera. */
    public void draw(Graphics g, int offX, int offY) {
        if (this.animation != null) {
            this.animation.draw(g, this.posX + offX, this.posY + offY);
        }
    }

    /** The interact sign: a small yellow triangle pointing down at (x, y). */
    public void drawMarker(Graphics g, int x, int y) {
        g.setColor(0xFFFF00);
        // The apex is at (x, y), and the base is 8 pixels above it and 10 wide.
        g.fillTriangle(x - 5, y - 8, x + 5, y - 8, x, y);
    }

    /** Turns only. */
    public void setDirection(byte dir) {
        this.direction = dir;
    }

    /** Turns and moves the map position by stepX (left/right) or stepY (up/down). */
    public void setDirection(int dir, int stepX, int stepY) {
        this.direction = dir;
        // dx is non-zero only for 2 and 3, and dy only for 0 and 1, so a left/right turn ignores
        // stepY. Direction 2 with stepX 4 takes 4 off posX.
        this.posX += dx(dir, stepX);
        this.posY += dy(dir, stepY);
    }

    /** Turns and moves the map position by the speed; the camera has scrolled instead of the screen position. */
    public void step(int dir) {
        setDirection(dir, this.speedX, this.speedY);
    }

    /** Turns and moves map and screen position by the speed, unless the screen position would leave the rect. */
    public void stepOnScreen(int dir, int minX, int minY, int maxX, int maxY) {
        // The direction changes even when the step is refused.
        this.direction = dir;
        int x = this.screenX + dx(dir, this.speedX);
        int y = this.screenY + dy(dir, this.speedY);
        // The bounds are inclusive.
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            // The map position moves by the same delta as the screen position.
            this.posX += x - this.screenX;
            this.posY += y - this.screenY;
            this.screenX = x;
            this.screenY = y;
        }
    }

    /** Does box k of the current frame overlap the rect (x, y, other.width, other.height)? */
    public boolean hitTest(int x, int y, Actor other, int k) {
        int[][] boxes = this.animation.boxes();
        if (k >= boxes.length) {
            return false;
        }
        int bx = this.posX + boxes[k][0];
        int by = this.posY + boxes[k][1];
        // The comparisons are strict, so rects that only share an edge do not overlap. A box at
        // (0, 0, 16, 16) and a rect at x 16 do not hit.
        return bx < x + other.width && x < bx + boxes[k][2] && by < y + other.height && y < by + boxes[k][3];
    }

    /** Number of boxes in the current frame. */
    public int boxCount() {
        return this.animation.boxes().length;
    }

    /** Turns toward t along the axis with the larger distance. */
    public void faceTarget(Actor t) {
        int dx = t.posX - this.posX;
        int dy = t.posY - this.posY;
        // A tie goes to the horizontal axis: dx 5 and dy -5 face right.
        if (Math.abs(dx) >= Math.abs(dy)) {
            this.direction = dx < 0 ? 2 : 3;
        } else {
            this.direction = dy < 0 ? 0 : 1;
        }
    }

    /** Turns around: 0 and 1, 2 and 3 swap. */
    public void turnAround() {
        this.direction ^= 1;
    }

    /** Plays action n; the task is done after the ticks of one run of it. */
    public void startTask(int n) {
        setAction(n);
        this.task = new Task();
        if (this.animation != null) {
            // Odd entries are tick counts. "A 0:3 1:5" gives left 8, so the task is done on the
            // eighth update.
            int[] steps = this.animation.actions[n];
            for (int i = 1; i < steps.length; i += 2) {
                this.task.left += steps[i];
            }
        }
    }

    /** Width and height follow box 0 of the current frame. */
    private void fit() {
        int[][] boxes = this.animation.boxes();
        // A frame with no boxes keeps the previous width and height.
        if (boxes.length > 0) {
            this.width = boxes[0][2];
            this.height = boxes[0][3];
        }
    }

    private static int dx(int dir, int step) {
        return dir == 2 ? -step : dir == 3 ? step : 0;
    }

    private static int dy(int dir, int step) {
        return dir == 0 ? -step : dir == 1 ? step : 0;
    }
}
