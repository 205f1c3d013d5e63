/*
 * Works out which crafting recipe a 3x3 inventory grid holds. Only the top-left 2x2 cells count
 * unless large is set, and bench recipes are offered only then. match first rejects any item
 * outside the active area. It then trims each recipe's pattern to its non-empty bounding box and
 * slides that box over the active area, both plain and mirrored. A placement matches only when
 * every active cell equals the expected item, or zero where the pattern does not reach.
 */
package cytato;

import java.util.ArrayList;
import java.util.Arrays;

final class OresCrafting {
    /**
     * Keeps the order of Recipes.ALL, so match returns the first recipe in that order that fits.
     */
    static Recipes.Recipe[] visible(boolean large) {
        ArrayList<Recipes.Recipe> out = new ArrayList<>();
        for (Recipes.Recipe recipe : Recipes.ALL) if (large || !recipe.bench()) out.add(recipe);
        return out.toArray(new Recipes.Recipe[0]);
    }

    /**
     * Scans ids 1 to 63 in ascending order; the byte counter stops at 63, so it never wraps, and
     * copyOf trims the buffer to the valid count.
     */
    static byte[] palette() {
        byte[] out = new byte[64];
        int count = 0;
        for (byte item = 1; item < 64; item++) if (Items.valid(item)) out[count++] = item;
        return Arrays.copyOf(out, count);
    }

    static Recipes.Recipe match(Inventory inventory, boolean large) {
        int side = large ? 3 : 2;
        // Cells are row-major as y * 3 + x; with side 2, any item in cells 2, 5, 6, 7 or 8 means
        // no match.
        for (int i = 0; i < 9; i++) if (i % 3 >= side || i / 3 >= side) if (inventory.amounts[i] > 0) return null;
        for (Recipes.Recipe recipe : visible(large)) {
            int w = recipe.width(), h = recipe.pattern().length / w;
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (recipe.pattern()[y * w + x] != 0) {
                minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
            }
            // A pattern with no non-zero cell has no bounding box and can never match, so it is
            // skipped.
            if (maxX < 0) continue;
            // Example: a width-3 pattern with items only in columns 1 to 2 of rows 0 to 1 gives pw
            // = ph = 2, so on a 2x2 grid only offset (0, 0) is tried.
            int pw = maxX - minX + 1, ph = maxY - minY + 1;
            // try every offset of the trimmed pattern, both as-is and mirrored horizontally
            for (int oy = 0; oy <= side - ph; oy++) for (int ox = 0; ox <= side - pw; ox++) for (int mirrored = 0; mirrored < 2; mirrored++) {
                boolean ok = true;
                for (int y = 0; y < side && ok; y++) for (int x = 0; x < side; x++) {
                    int sx = x - ox, sy = y - oy;
                    byte expected = 0;
                    if (sx >= 0 && sx < pw && sy >= 0 && sy < ph) {
                        int tx = mirrored == 0 ? sx : pw - 1 - sx;
                        expected = recipe.pattern()[(sy + minY) * w + minX + tx];
                    }
                    // The whole active area is compared, so a stray extra item anywhere rejects
                    // this placement.
                    if (inventory.item(y * 3 + x) != expected) { ok = false; break; }
                }
                if (ok) return recipe;
            }
        }
        return null;
    }
}
