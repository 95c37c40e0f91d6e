/**
 * A map object (scene object): an Actor that plays one sheet's action at (posX, posY), culled by
 * size.
 */
public class Effect extends Actor {
    /** Culling extent around (posX, posY): twice the farthest reach of any frame from its anchor. */
    /* package */ int size;

    public Effect(Layer sheet, int action) {
        super(sheet);
        setAction(action);
        // This needs a non-null sheet, because animation is used unchecked.
        int[][] frames = this.animation.frames;
        for (int i = 0; i < frames.length; ++i) {
            // A frame with ox -8 and w 24 reaches max(8, 16) = 16 from the anchor, which gives
            // size 32.
            int reach = Math.max(Math.max(Math.abs(frames[i][4]), Math.abs(frames[i][4] + frames[i][2])),
                    Math.max(Math.abs(frames[i][5]), Math.abs(frames[i][5] + frames[i][3])));
            this.size = Math.max(this.size, reach * 2);
        }
    }
}
