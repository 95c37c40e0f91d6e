import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sheet read from a .sprite text file and its PNG. The frames, boxes, actions and image
 * are shared by every copy made with Layer(Layer); the playing action, frame and ticks belong to
 * each copy, so many Actors can play different actions of one sheet at once.
 *
 * .sprite lines (integers separated by spaces, '#' starts a comment):
 * F sx sy w h ox oy [t]  a frame: source rect, drawn with its top-left at anchor + (ox, oy), t a
 *                        Sprite.TRANS_* code; B x y w h  a box of the preceding frame, relative to
 *                        the anchor; A f:d f:d ...  an action: frame index : ticks, looping.
 */
public class Layer {
    /* package */ Image image;
    /* package */ int[][] frames;   // {sx, sy, w, h, ox, oy, t}
    /* package */ int[][][] boxes;  // per frame: {x, y, w, h}
    /* package */ int[][] actions;  // per action: frame, ticks, frame, ticks, ...
    private int action = 0;
    private int step = 0;
    private int ticks = 0;
    /* package */ boolean finished = false;

    public Layer(String spriteFile, String pngFile) {
        Vector frameList = new Vector();
        Vector boxList = new Vector();
        Vector actionList = new Vector();
        String text = ResourceLoader.readText(spriteFile);
        // A missing file gives a sheet with no frames and no actions.
        if (text == null) {
            ResourceLoader.log("Layer " + spriteFile + " missing");
            text = "";
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // This skips the newline. A trailing '\r' is dropped by split.
            start = end + 1;
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            Vector words = split(line);
            if (words.size() == 0) {
                continue;
            }
            String type = (String) words.elementAt(0);
            if (type.equals("F")) {
                // There are seven slots, so t is 0 when left out.
                int[] frame = new int[7];
                for (int i = 1; i < words.size(); ++i) {
                    frame[i - 1] = Integer.parseInt((String) words.elementAt(i));
                }
                frameList.addElement(frame);
                // Each frame gets its own box list. A B line attaches to the last F, so it must
                // follow one.
                boxList.addElement(new Vector());
            } else if (type.equals("B")) {
                int[] box = new int[4];
                for (int i = 0; i < 4; ++i) {
                    box[i] = Integer.parseInt((String) words.elementAt(i + 1));
                }
                ((Vector) boxList.lastElement()).addElement(box);
            } else if (type.equals("A")) {
                // "A 0:4 2:6" becomes {0, 4, 2, 6}.
                int[] steps = new int[(words.size() - 1) * 2];
                for (int i = 1; i < words.size(); ++i) {
                    String pair = (String) words.elementAt(i);
                    int colon = pair.indexOf(':');
                    steps[i * 2 - 2] = Integer.parseInt(pair.substring(0, colon));
                    steps[i * 2 - 1] = Integer.parseInt(pair.substring(colon + 1));
                }
                actionList.addElement(steps);
            }
        }
        this.frames = new int[frameList.size()][];
        frameList.copyInto(this.frames);
        this.boxes = new int[boxList.size()][][];
        for (int i = 0; i < this.boxes.length; ++i) {
            Vector list = (Vector) boxList.elementAt(i);
            this.boxes[i] = new int[list.size()][];
            list.copyInto(this.boxes[i]);
        }
        this.actions = new int[actionList.size()][];
        actionList.copyInto(this.actions);
        this.image = ResourceLoader.loadImage(pngFile);
    }

    /** Shares the sheet's data; the copy starts at frame 0 of action 0. */
    public Layer(Layer shared) {
        // Only the shared data is taken. action, step and ticks start at 0.
        this.image = shared.image;
        this.frames = shared.frames;
        this.boxes = shared.boxes;
        this.actions = shared.actions;
    }

    /** Starts action n from its first frame; the action already playing goes on unchanged. */
    public void setAction(int n) {
        // finished is kept too, so it still shows an earlier completion.
        if (n == this.action) {
            return;
        }
        this.action = n;
        this.step = 0;
        this.ticks = 0;
        this.finished = false;
    }

    /** One game tick. After the last frame's ticks the action sets finished and starts over. */
    public void update() {
        int[] steps = this.actions[this.action];
        // A tick count of 1 or less shows the frame for one update.
        if (++this.ticks >= steps[this.step * 2 + 1]) {
            this.ticks = 0;
            // finished stays true until a different action is set.
            if (++this.step * 2 >= steps.length) {
                this.step = 0;
                this.finished = true;
            }
        }
    }

    /** Draws the current frame for the anchor point (x, y). */
    public void draw(Graphics g, int x, int y) {
        int[] f = this.frames[frame()];
        g.drawRegion(this.image, f[0], f[1], f[2], f[3], f[6], x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    /** Height of the current frame above its anchor. */
    public int height() {
        // A frame drawn from oy -24 stands 24 above the anchor.
        return -this.frames[frame()][5];
    }

    /** The boxes of the current frame; box 0 is the body. */
    /* package */ int[][] boxes() {
        return this.boxes[frame()];
    }

    private int frame() {
        return this.actions[this.action][this.step * 2];
    }

    private static Vector split(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Every character up to the space, tabs and '\r' included, separates words.
            while (i < line.length() && line.charAt(i) <= ' ') {
                ++i;
            }
            int begin = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                ++i;
            }
            if (i > begin) {
                words.addElement(line.substring(begin, i));
            }
        }
        return words;
    }
}
