/*
 * Defines the handheld Tetris toy item: its item id, the description shown on the overlay, a
 * crafting recipe added to the recipe list, and a per-pixel icon function.
 */
package cytato;

import java.util.Arrays;

/// The handheld Tetris toy item: its recipe and icon pixels.
final class TetrisToy {
    static final byte ITEM = 54;
    static final String DESCRIPTION =
        "Tetris популярная игра в 90-е, эта игра подарила счастия, но и сейчас она здесь!";

    /**
     * Returns a new array one longer with the toy recipe last; the input array is not modified.
     */
    static Recipes.Recipe[] recipes(Recipes.Recipe[] recipes) {
        Recipes.Recipe[] extended = Arrays.copyOf(recipes, recipes.length + 1);
        extended[recipes.length] = new Recipes.Recipe("Tetris", ITEM, 1, 3, new byte[] {
            0, 43, 0,
            43, 23, 43,
            0, 43, 0
        }, true);
        return extended;
    }

    /**
     * Returns an 0xRRGGBB colour, or -1 for transparent. The body spans x 3 to 12 and y 1 to 14,
     * with a dark outline, a band in the top rows and at row 10, a framed screen in rows 3 to 9,
     * and controls below.
     */
    static int pixel(int x, int y) {
        if (x < 3 || x > 12 || y < 1 || y > 14) return -1;
        if (x == 3 || x == 12 || y == 1 || y == 14) return 0x282035;
        if (y <= 2 || y == 10) return 0x746187;
        if (y <= 9) {
            if (x == 4 || x == 11 || y == 3 || y == 9) return 0x38492D;
            boolean screen = (x >= 8 && y >= 6) || (x >= 5 && x <= 6 && y >= 7);
            return screen ? 0x65834E : 0xA9BD7A;
        }
        if ((x == 5 && y == 11) || (x >= 4 && x <= 6 && y == 12) || (x == 5 && y == 13))
            return 0x25232A;
        if (x >= 9 && y >= 11 && y <= 12) return 0x805AA8;
        return 0x9A879F;
    }
}
