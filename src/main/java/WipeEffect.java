import javax.microedition.lcdui.Graphics;

/**
 * Screen-transition wipe: count blinds of one colour across a rectangle, growing (closing wipe) or
 * shrinking (reveal) by speed pixels per frame.
 */
public final class WipeEffect {
    /** Frames drawn of the running wipe; back to 0 when it ends. */
    private static int frame = 0;

    private WipeEffect() {
    }

    /**
     * Draws one frame of the wipe over (x, y, w, h): type 6 vertical blinds, any other type
     * horizontal blinds. Returns true while it runs and false on the frame it ends.
     */
    static boolean draw(Graphics g, boolean a, boolean reveal, int type, int x, int y, int w, int h, int color, int speed, int count) {
        // Integer division leaves the pixels past count full blinds uncovered. For example, h 320
        // with count 6 gives blinds of 53.
        int blind = (type == 6 ? w : h) / count;
        // frame is one static counter, so only one wipe can run at a time.
        int covered = Math.min(frame * speed, blind);
        // done is read before reveal inverts covered, so both directions end after the same number
        // of frames.
        boolean done = covered >= blind;
        if (reveal) {
            covered = blind - covered;
        }
        g.setColor(color);
        for (int i = 0; i < count; i++) {
            if (type == 6) {
                g.fillRect(x + i * blind, y, covered, h);
            } else {
                g.fillRect(x, y + i * blind, w, covered);
            }
        }
        if (done) {
            frame = 0;
            return false;
        }
        frame++;
        return true;
    }
}
