/*
 * Renders text as blocky pixel glyphs with legacy OpenGL immediate-mode quads, and measures how
 * wide such text will be. A static table maps each character to seven rows of '0'/'1' strings;
 * width() and draw() both walk it through glyph(), so measured and drawn advances always agree.
 * The table is filled once during class initialisation, with put() checking each pattern and
 * alias() reusing another character's rows. drawWithShadowAlpha() layers a darkened, offset copy
 * under the coloured text, while draw() uses whatever GL colour is current.
 */
package cytato;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;

/**
 * Static-only helper with no instances; all glyph data lives in the static map.
 */
final class PixelFont {
    /**
     * Multiplier from the caller's pixelSize to the edge of one drawn glyph pixel; with pixelSize
     * 14 each lit cell becomes a 10 by 10 quad.
     */
    static final float PIXEL_SCALE = 10F / 14F;

    // Each glyph is 7 rows separated by '/', where '1' marks a lit pixel.
    private static final Map<Character, String[]> GLYPHS = new HashMap<>();

    static {
        // The space glyph is three blank columns wide, so it advances the cursor by four cells
        // including the gap column.
        put(' ', "000/000/000/000/000/000/000");
        put('A', "01110/11011/10001/10001/11111/10001/10001");
        put('B', "11110/10001/10001/11110/10001/10001/11110");
        put('C', "01111/10000/10000/10000/10000/10000/01111");
        put('D', "11100/10010/10001/10001/10001/10010/11100");
        put('E', "11111/10000/10000/11110/10000/10000/11111");
        put('F', "11111/10000/10000/11110/10000/10000/10000");
        put('G', "01111/10000/10000/10111/10001/10001/01110");
        put('H', "10001/10001/10001/11111/10001/10001/10001");
        put('I', "111/010/010/010/010/010/111");
        put('J', "00111/00010/00010/00010/00010/10010/01100");
        put('K', "10001/10010/10100/11000/10100/10010/10001");
        put('L', "10000/10000/10000/10000/10000/10000/11111");
        put('M', "10001/11011/10101/10101/10001/10001/10001");
        put('N', "10001/11001/11001/10101/10011/10011/10001");
        put('O', "01110/10001/10001/10001/10001/10001/01110");
        put('P', "11110/10001/10001/11110/10000/10000/10000");
        put('Q', "01110/10001/10001/10001/10101/10010/01101");
        put('R', "11110/10001/10001/11110/10100/10010/10001");
        put('S', "01111/10000/10000/01110/00001/00001/11110");
        put('T', "11111/00100/00100/00100/00100/00100/00100");
        put('U', "10001/10001/10001/10001/10001/10001/01110");
        put('V', "10001/10001/10001/10001/10001/01010/00100");
        put('W', "10001/10001/10001/10101/10101/11011/10001");
        put('X', "10001/10001/01010/00100/01010/10001/10001");
        put('Y', "10001/10001/01010/00100/00100/00100/00100");
        put('Z', "11111/00001/00010/00100/01000/10000/11111");

        put('a', "00000/00000/01110/00001/01111/10001/01111");
        put('b', "10000/10000/10110/11001/10001/10001/11110");
        put('c', "00000/00000/01111/10000/10000/10000/01111");
        put('d', "00001/00001/01101/10011/10001/10001/01111");
        put('e', "00000/00000/01110/10001/11111/10000/01111");
        put('f', "00110/01001/01000/11100/01000/01000/01000");
        put('g', "00000/01111/10001/10001/01111/00001/01110");
        put('h', "10000/10000/10110/11001/10001/10001/10001");
        // Glyphs vary in width; this one is a single column, so it advances the cursor by only two
        // cells.
        put('i', "1/0/1/1/1/1/1");
        put('j', "001/000/001/001/001/101/010");
        put('k', "10000/10000/10010/10100/11000/10100/10010");
        put('l', "10/10/10/10/10/10/01");
        put('m', "00000/00000/11010/10101/10101/10101/10101");
        put('n', "00000/00000/11110/10001/10001/10001/10001");
        put('o', "00000/00000/01110/10001/10001/10001/01110");
        put('p', "00000/11110/10001/10001/11110/10000/10000");
        put('q', "00000/01111/10001/10001/01111/00001/00001");
        put('r', "0000/0000/1011/1100/1000/1000/1000");
        put('s', "00000/00000/01111/10000/01110/00001/11110");
        put('t', "0100/0100/1110/0100/0100/0101/0010");
        put('u', "00000/00000/10001/10001/10001/10001/01111");
        put('v', "00000/00000/10001/10001/10001/01010/00100");
        put('w', "00000/00000/10001/10001/10101/10101/01010");
        put('x', "00000/00000/10001/01010/00100/01010/10001");
        put('y', "00000/10001/10001/10001/01111/00001/01110");
        put('z', "00000/00000/11111/00010/00100/01000/11111");

        // Cyrillic letters that look like Latin ones reuse the Latin glyphs.
        String cyrUpper = "\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0425";
        // The source and target strings are paired by index, so each pair must have equal lengths
        // (11 and 8 here) or charAt would throw while the class loads.
        String cyrLower = "\u0430\u0435\u043a\u043e\u0440\u0441\u0443\u0445";
        String latUpper = "ABEKMHOPCTX";
        String latLower = "aekopcyx";

        // These loops must run after the Latin glyphs are put, because alias() copies whatever the
        // source key holds at that moment.
        for (int i = 0; i < cyrUpper.length(); i++) {
            alias(cyrUpper.charAt(i), latUpper.charAt(i));
        }
        for (int i = 0; i < cyrLower.length(); i++) {
            alias(cyrLower.charAt(i), latLower.charAt(i));
        }

        // Letters with no Latin look-alike get their own patterns, some six or seven columns wide;
        // put() only requires that the rows within one glyph match each other.
        put('Б', "11111/10000/10000/11110/10001/10001/11110");
        put('Г', "11111/10000/10000/10000/10000/10000/10000");
        put('Д', "001110/001010/001010/010010/010010/111111/100001");
        put('Ж', "1001001/1001001/0101010/0011100/0101010/1001001/1001001");
        put('З', "11110/00001/00001/01110/00001/00001/11110");
        put('И', "10001/10001/10011/10101/11001/10001/10001");
        put('Й', "01010/00100/10001/10011/10101/11001/10001");
        put('Л', "00111/01001/01001/01001/01001/10001/10001");
        put('П', "11111/10001/10001/10001/10001/10001/10001");
        put('У', "10001/10001/10001/01111/00001/00001/11110");
        put('Ф', "00100/01110/10101/10101/01110/00100/00100");
        put('Ц', "100010/100010/100010/100010/100010/111110/000010");
        put('Ч', "10001/10001/10001/01111/00001/00001/00001");
        put('Ш', "10101/10101/10101/10101/10101/10101/11111");
        put('Щ', "101010/101010/101010/101010/101010/111110/000010");
        put('Ъ', "110000/010000/010000/011110/010001/010001/011110");
        put('Ы', "100001/100001/100001/111101/100101/100101/111101");
        put('Ь', "10000/10000/10000/11110/10001/10001/11110");
        put('Э', "11110/00001/00001/01111/00001/00001/11110");
        put('Ю', "1001110/1010001/1010001/1110001/1010001/1010001/1001110");
        put('Я', "01111/10001/10001/01111/00101/01001/10001");
        put('\u0401', "01010/00000/11111/10000/11110/10000/11111");

        put('б', "00011/01100/10000/11110/10001/10001/01110");
        put('в', "00000/00000/11110/10001/11110/10001/11110");
        put('г', "0000/0000/1111/1000/1000/1000/1000");
        put('д', "000000/000000/001110/001010/010010/111111/100001");
        put('ж', "0000000/0000000/1001001/0101010/0011100/0101010/1001001");
        put('з', "00000/00000/11110/00001/01110/00001/11110");
        put('и', "00000/00000/10001/10011/10101/11001/10001");
        put('й', "01010/00100/10001/10011/10101/11001/10001");
        put('л', "00000/00000/00111/01001/01001/10001/10001");
        put('м', "00000/00000/10001/11011/10101/10001/10001");
        put('н', "00000/00000/10001/10001/11111/10001/10001");
        put('п', "00000/00000/11111/10001/10001/10001/10001");
        put('т', "00000/00000/11111/00100/00100/00100/00100");
        put('ф', "00100/00100/01110/10101/10101/01110/00100");
        put('ц', "000000/000000/100010/100010/100010/111110/000010");
        put('ч', "00000/00000/10001/10001/01111/00001/00001");
        put('ш', "00000/00000/10101/10101/10101/10101/11111");
        put('щ', "000000/000000/101010/101010/101010/111110/000010");
        put('ъ', "000000/000000/110000/010000/011110/010001/011110");
        put('ы', "000000/000000/100001/100001/111101/100101/111101");
        put('ь', "00000/00000/10000/10000/11110/10001/11110");
        put('э', "00000/00000/11110/00001/01111/00001/11110");
        put('ю', "0000000/0000000/1001110/1010001/1110001/1010001/1001110");
        put('я', "00000/00000/01111/10001/01111/01001/10001");
        put('\u0451', "01010/00000/01110/10001/11111/10000/01111");

        put('0', "01110/10001/10011/10101/11001/10001/01110");
        put('1', "010/110/010/010/010/010/111");
        put('2', "01110/10001/00001/00010/00100/01000/11111");
        put('3', "11110/00001/00001/01110/00001/00001/11110");
        put('4', "00010/00110/01010/10010/11111/00010/00010");
        put('5', "11111/10000/10000/11110/00001/00001/11110");
        put('6', "01110/10000/10000/11110/10001/10001/01110");
        put('7', "11111/00001/00010/00100/01000/01000/01000");
        put('8', "01110/10001/10001/01110/10001/10001/01110");
        put('9', "01110/10001/10001/01111/00001/00001/01110");

        // '?' doubles as the fallback for every unmapped character, so glyph() depends on this
        // entry existing.
        put('?', "01110/10001/00001/00010/00100/00000/00100");
        put('!', "1/1/1/1/1/0/1");
        put('.', "0/0/0/0/0/0/1");
        put(',', "00/00/00/00/00/01/10");
        put(':', "0/0/1/0/0/1/0");
        put(';', "00/00/01/00/00/01/10");
        put('-', "000/000/000/111/000/000/000");
        put('_', "00000/00000/00000/00000/00000/00000/11111");
        put('/', "00001/00001/00010/00100/01000/10000/10000");
        put('\\', "10000/10000/01000/00100/00010/00001/00001");
        put('+', "00000/00100/00100/11111/00100/00100/00000");
        put('=', "00000/00000/11111/00000/11111/00000/00000");
        put('(', "001/010/100/100/100/010/001");
        put(')', "100/010/001/001/001/010/100");
        put('[', "111/100/100/100/100/100/111");
        put(']', "111/001/001/001/001/001/111");
        put('<', "0001/0010/0100/1000/0100/0010/0001");
        put('>', "1000/0100/0010/0001/0010/0100/1000");
        put('^', "00100/01010/10001/00000/00000/00000/00000");
        put('%', "11001/11010/00010/00100/01000/01011/10011");
        put('*', "00000/10101/01110/11111/01110/10101/00000");
        put('"', "101/101/000/000/000/000/000");
        put('\'', "1/1/0/0/0/0/0");
        put('@', "01110/10001/10111/10101/10111/10000/01111");
        put('#', "01010/01010/11111/01010/11111/01010/01010");
        put('|', "1/1/1/1/1/1/1");

        // Typographic punctuation and arrows reuse existing glyph arrays rather than defining new
        // shapes.
        alias('—', '-');
        alias('–', '-');
        alias('·', '.');
        alias('•', '*');
        alias('×', 'x');
        alias('«', '<');
        alias('»', '>');
        alias('↑', '^');
        alias('→', '>');
        alias('←', '<');

        // The down arrow is drawn directly because no existing glyph serves as its source.
        put('↓', "00100/00100/00100/00100/10101/01110/00100");
    }

    /**
     * Rejects any pattern that does not split into exactly seven rows of equal length; an
     * exception thrown here surfaces as an ExceptionInInitializerError when the class first loads.
     * Putting the same character twice replaces the earlier rows.
     */
    private static void put(char ch, String pattern) {
        String[] rows = pattern.split("/");
        if (rows.length != 7) {
            throw new IllegalArgumentException("Font height: " + ch);
        }
        // The first row's length becomes the glyph width that width() and draw() use for
        // advancing.
        int width = rows[0].length();
        for (String row : rows) {
            if (row.length() != width) {
                throw new IllegalArgumentException("Font width: " + ch);
            }
        }
        GLYPHS.put(ch, rows);
    }

    /**
     * The target shares the same String[] instance as the source. If the source has not been
     * registered yet, null is stored under the target, and glyph() would then return null for it,
     * because the fallback applies only to absent keys.
     */
    private static void alias(char target, char source) {
        GLYPHS.put(target, GLYPHS.get(source));
    }

    /**
     * Characters missing from the map render and measure as '?'. Text is read one UTF-16 unit at a
     * time, so a character outside the basic plane becomes two '?' glyphs.
     */
    private static String[] glyph(char ch) {
        return GLYPHS.getOrDefault(ch, GLYPHS.get('?'));
    }

    /**
     * Adds each glyph's column count plus one gap column, drops the trailing gap, then scales by
     * the drawn tile size. For example, "Hi" gives (5+1)+(1+1) = 8, minus 1 = 7 columns; at
     * pixelSize 14 that is 70 units. Null or empty text measures 0.
     */
    static float width(String text, float pixelSize) {
        if (text == null || text.isEmpty()) {
            return 0F;
        }
        int columns = 0;
        for (int i = 0; i < text.length(); i++) {
            String[] glyph = glyph(text.charAt(i));
            columns += glyph[0].length() + 1;
        }
        return (columns - 1) * pixelSize * PIXEL_SCALE;
    }

    /**
     * Fully opaque shorthand for the alpha variant.
     */
    static void drawWithShadow(String text, float x, float y, float pixelSize, float r, float g, float b) {
        drawWithShadowAlpha(text, x, y, pixelSize, r, g, b, 1F);
    }

    /**
     * Draws the shadow first so the main text covers it. The shadow uses 22% of each colour
     * channel at the same alpha and is shifted right and down by a whole number of units. For
     * example, pixelSize 7 gives 7 × 10/14 × 0.55 = 2.75, which rounds to 3; a result that rounds
     * to 0 is raised to 1. The colour is reset to opaque white afterwards so later drawing is not
     * tinted.
     */
    static void drawWithShadowAlpha(String text, float x, float y, float pixelSize,
                                    float r, float g, float b, float alpha) {
        GL11.glColor4f(r * 0.22F, g * 0.22F, b * 0.22F, alpha);
        float pixel = Math.max(1, Math.round(pixelSize * PIXEL_SCALE * 0.55F));
        draw(text, x + pixel, y + pixel, pixelSize);
        GL11.glColor4f(r, g, b, alpha);
        draw(text, x, y, pixelSize);
        GL11.glColor4f(1F, 1F, 1F, 1F);
    }

    /**
     * Emits one quad per lit cell in the current GL colour, with row 0 at y and rows growing
     * toward larger y. Null text returns before touching GL state, whereas empty text still runs
     * an empty glBegin/glEnd. Texturing is left disabled on return, so callers that draw textured
     * geometry next must enable it again.
     */
    static void draw(String text, float x, float y, float pixelSize) {
        if (text == null) {
            return;
        }
        float cursor = x;
        float tile = pixelSize * PIXEL_SCALE;
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // Every character is batched into a single GL_QUADS block, so no other GL state can be
        // changed until glEnd.
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < text.length(); i++) {
            String[] glyph = glyph(text.charAt(i));
            for (int row = 0; row < 7; row++) {
                String line = glyph[row];
                for (int col = 0; col < line.length(); col++) {
                    // Only '1' lights a cell; any other character in a row is treated as empty.
                    if (line.charAt(col) != '1') {
                        continue;
                    }
                    float pixelX = cursor + col * tile;
                    float pixelY = y + row * tile;
                    // The four corners are given in order around the cell's edge, as a quad
                    // requires, starting at its top-left corner in a layout where y increases
                    // downward.
                    GL11.glVertex2f(pixelX, pixelY);
                    GL11.glVertex2f(pixelX, pixelY + tile);
                    GL11.glVertex2f(pixelX + tile, pixelY + tile);
                    GL11.glVertex2f(pixelX + tile, pixelY);
                }
            }
            // This advance uses the same width plus one gap column as width(), so measured and
            // drawn text line up.
            cursor += (glyph[0].length() + 1) * tile;
        }
        GL11.glEnd();
    }
}
