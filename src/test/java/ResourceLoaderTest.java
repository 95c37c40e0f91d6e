/*
 * Checks ResourceLoader's static helpers in a MIDP environment that setUp prepares once before any
 * test: wrapping text to a pixel width, reading lines from a resource file, drawing image regions
 * and digit strips onto an offscreen image, and the random helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {
    @BeforeClass
    public static void setUp() {
        Midp.init(null);
    }

    @Test
    public void wrapTextBreaksAtNewlineAndWidthAndMarkersTakeNoWidth() {
        // cw is the width of one wide glyph in the small system font, so a limit of 3 * cw fits
        // three of them per line.
        int cw = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('一');
        assertArrayEquals(new String[] {"一二三", "四五"}, ResourceLoader.wrapText("一二三四五", 3 * cw));
        // The '@' markers take no width, so "一@二三" still fits and the break falls before "@四".
        assertArrayEquals(new String[] {"一@二三", "@四"}, ResourceLoader.wrapText("一@二三@四", 3 * cw));
        assertArrayEquals(new String[] {"一", "二"}, ResourceLoader.wrapText("一\n二", 3 * cw));
        // Empty input gives one empty line, not an empty array.
        assertArrayEquals(new String[] {""}, ResourceLoader.wrapText("", 3 * cw));
    }

    @Test
    public void loadTextReadsLinesTurnsEscapesIntoBreaksAndGivesEmptyWhenMissing() {
        assertEquals("第一行", ResourceLoader.loadText("test/text.say", 0));
        assertEquals("甲\n乙", ResourceLoader.loadText("/test/text.say", 1));
        assertEquals("", ResourceLoader.loadText("/test/text.say", 2));
        // A missing file gives an empty string.
        assertEquals("", ResourceLoader.loadText("/test/none.say", 0));
    }

    @Test
    public void drawingTakesEmptyWidthsAndNumbersUseTheGlyphOrder() {
        // Each cell is opaque and has its own colour, so a pixel read back shows which cell was
        // drawn.
        int[] cells = new int[13];
        for (int i = 0; i < 13; i++) {
            cells[i] = 0xFF000000 | (i + 1) * 0x10;
        }
        Image strip = Image.createRGBImage(cells, 13, 1, true);
        Image screen = Image.createImage(2, 1);
        Graphics g = screen.getGraphics();
        // A zero width here and a zero height next draw nothing, so only the number draws can
        // colour the screen.
        ResourceLoader.drawRegion(g, strip, 0, 0, 0, 0, 0, 1, 20);
        ResourceLoader.drawRegion(g, strip, 0, 0, 0, 0, 13, 0, 20);
        ResourceLoader.drawNumber(g, "12", Image.createRGBImage(cells, 12, 1, true), 0, 0);
        // Right-anchored at x = 2, '/' lands on x = 1 over the earlier '2', and px[1] matching
        // cells[12] shows '/' is the thirteenth glyph, after the digits.
        ResourceLoader.drawNumber(g, "1/", strip, 2, 0, Graphics.TOP | Graphics.RIGHT);
        int[] px = new int[2];
        screen.getRGB(px, 0, 2, 0, 0, 2, 1);
        assertEquals(cells[1] & 0xFFFFFF, px[0] & 0xFFFFFF);
        assertEquals(cells[12] & 0xFFFFFF, px[1] & 0xFFFFFF);
    }

    @Test
    public void randIntIsInclusiveAndRollChanceFollowsTheOdds() {
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 1000; i++) {
            int r = ResourceLoader.randInt(3, 5);
            assertTrue(r >= 3 && r <= 5);
            low |= r == 3;
            high |= r == 5;
            assertTrue(!ResourceLoader.rollChance(0, 100) && ResourceLoader.rollChance(100, 100));
        }
        // Seeing both 3 and 5 across 1000 draws shows both bounds are inclusive.
        assertTrue(low && high);
    }
}
