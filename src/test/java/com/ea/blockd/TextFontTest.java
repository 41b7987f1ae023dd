/*
 * Tests TextFont and ResourceLoader.wrapText against one shared 8x8 font strip loaded once, so a
 * test that changes the font must restore it. Line wrapping, text width, right-anchored drawing
 * and colour swapping at load are each checked with worked pixel counts. Phone.device() is called
 * before any font is built.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: wrapping, widths, the right anchor and the colour swap. */
public class TextFontTest {
    private static TextFont font;

    @BeforeClass
    public static void loadFont() throws Exception {
        Phone.device();
        font = new TextFont();
        font.load("font8x8_w", 0, null, null);
        // the characters initResources gives this strip
        font.setCharacters(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df\u0410\u042f"
                + "\u0104\u0104\u010c\u010c\u0106\u0106\u010e\u010e\u011a\u011a\u0118\u0118\u011e\u011e"
                + "\u0141\u0141\u0147\u0147\u0143\u0143\u0158\u0158\u0160\u0160\u015a\u015a\u015e\u015e"
                + "\u0164\u0164\u016e\u016e\u0179\u0179\u017d\u017d\u017b\u017b\u0130\u0130");
    }

    @Test
    public void wrapsAtSpacesWithinTheWidthAndPages() {
        // "AB CD" is 40 pixels wide: it just fits 40, not 39
        String[][] pages = ResourceLoader.wrapText("AB CD EF GH IJ", 40, 2, font);
        // Five words in lines of at most 40 pixels give three lines, and two lines a page leaves
        // "IJ" alone on a second page.
        assertEquals(2, pages.length);
        assertArrayEquals(new String[] {"AB CD", "EF GH"}, pages[0]);
        assertArrayEquals(new String[] {"IJ"}, pages[1]);
        // One pixel short of 40, so the pair must break at its space.
        assertArrayEquals(new String[] {"AB", "CD"}, ResourceLoader.wrapText("AB CD", 39, 100, font)[0]);
    }

    @Test
    public void widthCountsSpacingAndMissingCharacters() {
        // Three 8-pixel cells make 24, so the character missing from the strip still takes a full
        // cell.
        assertEquals(24, font.textWidth("A\u00e9B"));
        font.spacing = -1;
        try {
            // Each of the three characters adds 8 plus the spacing: 3 × (8 − 1) = 21.
            assertEquals(21, font.textWidth("ABC"));
        } finally {
            // Restored because the font is shared with tests that expect zero spacing.
            font.spacing = 0;
        }
    }

    @Test
    public void anchorTwoEndsTheTextAtX() {
        Image image = Image.createImage(64, 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 64, 8);
        font.drawTextAnchored(g, "WW", 40, 0, 2);
        int[] rgb = new int[64 * 8];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 8);
        int first = 64;
        int last = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                first = Math.min(first, i % 64);
                last = Math.max(last, i % 64);
            }
        }
        // "WW" is 16 pixels wide, so ending at x 40 starts it at 24; last >= 32 proves the second
        // glyph was drawn.
        assertTrue("drawn from " + first + " to " + last, first >= 24 && last < 40 && last >= 32);
    }

    @Test
    public void loadSwapsTheGivenColoursOnly() {
        TextFont swapped = new TextFont();
        swapped.load("font8x8_w", 0, new int[] {0x500050, 0xF1AAFA}, new int[] {0, 0xFFFFFF});
        int w = font.image.getWidth();
        int h = font.image.getHeight();
        int[] before = new int[w * h];
        int[] after = new int[w * h];
        font.image.getRGB(before, 0, w, 0, 0, w, h);
        swapped.image.getRGB(after, 0, w, 0, 0, w, h);
        int fills = 0;
        for (int i = 0; i < before.length; i++) {
            int rgb = before[i] & 0xFFFFFF;
            int expected = rgb == 0x500050 ? 0 : rgb == 0xF1AAFA ? 0xFFFFFF : rgb;
            // Only opaque pixels must carry the swapped colour; alpha must match everywhere.
            if ((before[i] >>> 24) != 0) {
                assertEquals(expected, after[i] & 0xFFFFFF);
                fills += rgb == 0xF1AAFA ? 1 : 0;
            }
            assertEquals(before[i] >>> 24, after[i] >>> 24);
        }
        // Proves the swapped colour occurred at least once, so the check was not vacuous.
        assertTrue(fills > 0);
    }
}
