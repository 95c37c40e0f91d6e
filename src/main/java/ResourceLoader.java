import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by every screen: loading images and text resources, wrapping text, and
 * drawing frames, boxes, outlined text and bitmap numbers on the 240x320 screen.
 */
public final class ResourceLoader {
    /**
     * One generator behind randInt and rollChance, so every caller draws from the same sequence.
     */
    private static final Random random = new Random();

    /** Glyph order of the number strips: equal cells, one row. */
    private static final String DIGITS = "0123456789+-/";

    private ResourceLoader() {
    }

    /** Loads a PNG; on any error logs it and returns null. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            log("loadImage " + path + " " + e);
            return null;
        }
    }

    /** Loads a PNG and sets the alpha of every non-transparent pixel to alphaPct percent. */
    static Image loadImageAlpha(String path, int alphaPct) {
        Image img = loadImage(path);
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        // alphaPct is a percent of 255, truncated: 50 gives 127 and 100 keeps 255. Inputs from 0
        // to 100 keep alpha within 8 bits.
        int alpha = 255 * alphaPct / 100;
        for (int i = 0; i < argb.length; i++) {
            // Pixels with alpha 0 stay invisible, so the image keeps its shape. Partly transparent
            // pixels get the same alpha as opaque ones.
            if ((argb[i] & 0xFF000000) != 0) {
                argb[i] = (alpha << 24) | (argb[i] & 0xFFFFFF);
            }
        }
        // true keeps the alpha channel just computed.
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Entry #index of a UTF-8 text resource, one entry per line; the two characters "\n" inside an
     * entry become a line break. A name without a leading "/" is looked up at the root. Returns ""
     * when the file or the entry is missing.
     */
    static String loadText(String res, int index) {
        String text = readText(res.startsWith("/") ? res : "/" + res);
        if (text == null) {
            return "";
        }
        int start = 0;
        // Each pass skips one line break. indexOf gives -1 when the file has fewer lines, so start
        // becomes 0 and the entry counts as missing. For example, "a\nb" with index 1 gives start
        // 2.
        for (int i = 0; i < index; i++) {
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        // A negative index skips the loop and is caught here. A start at the end means a trailing
        // newline with nothing after it, as in "a\n" with index 1.
        if (index < 0 || start >= text.length()) {
            return "";
        }
        int end = text.indexOf('\n', start);
        if (end < 0) {
            end = text.length();
        }
        // Drops the carriage return of CRLF files, so entries match on either line ending.
        if (end > start && text.charAt(end - 1) == '\r') {
            end--;
        }
        String entry = text.substring(start, end);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entry.length(); i++) {
            char c = entry.charAt(i);
            // This is the backslash and 'n' written in the file. A real newline already ends the
            // entry.
            if (c == '\\' && i + 1 < entry.length() && entry.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The whole UTF-8 text resource at path; null when it is missing or cannot be read. */
    static String readText(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream. A return of 0 also stops the copy.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoding the whole file at once means a multi-byte UTF-8 character is never split
            // across two 1024-byte reads.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            log("readText " + path + " " + e);
            return null;
        }
    }

    /**
     * Splits text into lines that each fit widthPx in the game font, character by character. A
     * '\n' always breaks; an '@' colour marker takes no width and stays with the character after
     * it. Never null, at least one line.
     */
    static String[] wrapText(String text, int widthPx) {
        // the game font, GameCanvas.font
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        boolean marker = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                continue;
            }
            // The marker is held back, not appended yet. If a break comes before the next
            // character, the marker moves to the new line with that character.
            if (c == '@') {
                marker = true;
                continue;
            }
            int w = font.charWidth(c);
            // lineWidth > 0 lets a character wider than widthPx sit alone on its own line, instead
            // of producing endless empty lines.
            if (lineWidth > 0 && lineWidth + w > widthPx) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
            }
            if (marker) {
                line.append('@');
                marker = false;
            }
            line.append(c);
            lineWidth += w;
        }
        // A trailing '@' with no character after it stays at the end of the last line.
        if (marker) {
            line.append('@');
        }
        // The last line is always added. Empty text gives one empty line, and a trailing '\n'
        // gives an empty last line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Sets the clip to the whole screen; paints nothing. */
    static void resetClip(Graphics g) {
        // 240x320 is the screen size every helper here draws for.
        g.setClip(0, 0, 240, 320);
    }

    /** Draws the whole image with a Sprite.TRANS_* transform, top-left at (x, y). */
    static void drawTransformedImage(Graphics g, Image img, byte trans, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the source rectangle (sx, sy, sw, sh) of img at (x, y) with the anchor. The rectangle
     * is cut to the image; nothing is drawn when it is empty (a bar at 0 passes width 0).
     */
    static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int sw, int sh, int anchor) {
        // The rectangle is cut only against the right and bottom of the image.
        if (sx + sw > img.getWidth()) {
            sw = img.getWidth() - sx;
        }
        if (sy + sh > img.getHeight()) {
            sh = img.getHeight() - sy;
        }
        // A zero-width bar, or a rectangle starting past the image edge, ends here and draws
        // nothing.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, sw, sh, 0, x, y, anchor);
    }

    /** Fills the inside of the box with fillColor, then draws its border (see below). */
    static void drawFrame(Graphics g, Image[] tiles, int fillColor, int x, int y, int w, int h) {
        g.setColor(fillColor);
        // The 2-pixel inset leaves room for the border tiles. A w or h below 4 fills nothing.
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        drawFrame(g, tiles, x, y, w, h);
    }

    /**
     * Draws a box border from tiles[0] = corner, tiles[1] = horizontal edge, tiles[2] = vertical
     * edge: edges tiled between the corners (bottom flipped, right mirrored), then the corners.
     */
    static void drawFrame(Graphics g, Image[] tiles, int x, int y, int w, int h) {
        Image corner = tiles[0];
        Image edgeH = tiles[1];
        Image edgeV = tiles[2];
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        // Edges go first, so the corners drawn last cover the end of any edge tile. Each step is
        // one tile width, so the last tile may run under the far corner.
        for (int i = x + cw; i < x + w - cw; i += edgeH.getWidth()) {
            g.drawImage(edgeH, i, y, Graphics.TOP | Graphics.LEFT);
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip, so the top edge tile
            // serves as the bottom edge.
            drawTransformedImage(g, edgeH, (byte) 1, i, y + h - edgeH.getHeight());
        }
        for (int j = y + ch; j < y + h - ch; j += edgeV.getHeight()) {
            g.drawImage(edgeV, x, j, Graphics.TOP | Graphics.LEFT);
            drawTransformedImage(g, edgeV, (byte) 2, x + w - edgeV.getWidth(), j);
        }
        g.drawImage(corner, x, y, Graphics.TOP | Graphics.LEFT);
        drawTransformedImage(g, corner, (byte) 2, x + w - cw, y);
        drawTransformedImage(g, corner, (byte) 1, x, y + h - ch);
        // Transform 3 is Sprite.TRANS_ROT180, which turns the top-left corner into the
        // bottom-right one.
        drawTransformedImage(g, corner, (byte) 3, x + w - cw, y + h - ch);
    }

    /** Bevelled box: filled with fill, outlined with border, inner top/left line light, bottom/right dark. */
    static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int light, int dark) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // w - 1 and h - 1 are needed because drawRect covers one pixel more than its width and
        // height.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(light);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        g.setColor(dark);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
    }

    /** Vertical gradient from top to bottom colour, in bands of band pixels. */
    static void drawGradientRect(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {
        for (int i = 0; i < h; i += band) {
            // Each channel is taken at the band's first row. For example, top 0x000000, bottom
            // 0xFF0000, h 100 and i 50 give red 127. With h 0 the loop never runs, so there is no
            // division by zero.
            int r = ((top >> 16) & 0xFF) + (((bottom >> 16) & 0xFF) - ((top >> 16) & 0xFF)) * i / h;
            int gr = ((top >> 8) & 0xFF) + (((bottom >> 8) & 0xFF) - ((top >> 8) & 0xFF)) * i / h;
            int b = (top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * i / h;
            g.setColor(r, gr, b);
            // The last band is cut to whatever is left of h.
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
    }

    /** Draws s in outlineColor at the four one-pixel offsets, then in textColor on top, in the game font. */
    static void drawOutlinedString(Graphics g, String s, int x, int y, int textColor, int outlineColor, int anchor) {
        // This is the same font wrapText measures with, so the wrapped widths match what is drawn.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /** drawNumber with anchor TOP|LEFT. */
    static void drawNumber(Graphics g, String s, Image strip, int x, int y) {
        drawNumber(g, s, strip, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s with bitmap glyphs from a one-row strip of 13 equal cells "0123456789+-/"; other
     * characters are skipped. The anchor applies to the whole number.
     */
    static void drawNumber(Graphics g, String s, Image strip, int x, int y, int anchor) {
        // The cell width comes from the glyph count: a 130-pixel strip gives 10-pixel cells.
        int cellW = strip.getWidth() / DIGITS.length();
        int cellH = strip.getHeight();
        if (cellW <= 0 || cellH <= 0) {
            return;
        }
        // Counting first means the anchor uses only the width of glyphs actually drawn, with
        // skipped characters left out.
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (DIGITS.indexOf(s.charAt(i)) >= 0) {
                count++;
            }
        }
        int total = count * cellW;
        if ((anchor & Graphics.HCENTER) != 0) {
            // For example, 3 glyphs of 10 px centred on x 120 start at 105.
            x -= total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellH;
        }
        for (int i = 0; i < s.length(); i++) {
            int glyph = DIGITS.indexOf(s.charAt(i));
            if (glyph < 0) {
                continue;
            }
            g.drawRegion(strip, glyph * cellW, 0, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += cellW;
        }
    }

    /** Uniform random int in [min, max], both inclusive. */
    static int randInt(int min, int max) {
        // max must be at least min, because nextInt rejects a bound of zero or less. randInt(3, 3)
        // always gives 3.
        return min + random.nextInt(max - min + 1);
    }

    /** True with probability chance/outOf. */
    static boolean rollChance(int chance, int outOf) {
        // Draws from 0 to outOf - 1, so chance 25 of 100 is true for draws 0 to 24. Chance 0 is
        // never true; any chance of outOf or more is always true.
        return randInt(0, outOf - 1) < chance;
    }

    /** Debug print. */
    static void log(String msg) {
        System.out.println(msg);
    }
}
