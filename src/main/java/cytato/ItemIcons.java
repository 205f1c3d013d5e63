/*
 * Generates 16×16 item icons procedurally: pixel returns an RGB colour or -1 for transparent at
 * each cell, picking a shape and palette by item kind and handing Tetris and sword items to their
 * own code. shade shifts a colour's brightness with clamping and gives most shapes a fixed
 * per-pixel texture. draw asks pixel for every cell and emits one coloured quad per opaque cell,
 * scaled and centred in a target rectangle and dimmed by a brightness factor.
 */
package cytato;

import org.lwjgl.opengl.GL11;

final class ItemIcons {
    /**
     * Head colours indexed by tool tier minus one, so tiers 1 to 4 are covered.
     */
    private static final int[] MATERIAL = {0xB98851, 0x8A9CAB, 0xD2C7AD, 0xB695EF};

    static int pixel(byte id, int x, int y) {
        if (id == TetrisToy.ITEM) return TetrisToy.pixel(x, y);
        if (CombatItems.sword(id)) return CombatItems.pixel(id, x, y);
        // Fixed per-pixel grain from -8 to 8; x 1, y 1 gives 49 mod 17 = 15, minus 8 = 7.
        int noise = Math.floorMod(x * 17 + y * 31 + x * y, 17) - 8;
        if (Items.tool(id)) {
            // The handle is a three-pixel-wide diagonal along x = 14 - y for rows 6 to 14, lighter
            // on every fourth row.
            boolean handle = Math.abs(x - (14 - y)) <= 1 && y >= 6 && y <= 14;
            if (handle) return shade(y % 4 == 0 ? 0xD6B47C : 0x80633D, noise);
            // Picks get a top bar with two prongs; other tools get a block clipped by two
            // diagonals. Row 2 and column 6 get a +22 highlight.
            boolean head = Items.pick(id)
                    ? (y >= 2 && y <= 4 && x >= 5 && x <= 13) || (x >= 3 && x <= 5 && y >= 4 && y <= 7)
                            || (x >= 12 && x <= 14 && y >= 4 && y <= 6)
                    : x >= 6 && x <= 12 && y >= 2 && y <= 7 && x + y >= 10 && x - y < 10;
            if (head) return shade(MATERIAL[Items.toolTier(id) - 1], y == 2 || x == 6 ? 22 : noise - 10);
            return -1;
        }
        if (id == World.STICK) return y >= 2 && y <= 14 && Math.abs(x - (13 - y / 2)) <= 1
                ? shade(0xA17A43, noise) : -1;
        if (Items.bucket(id)) {
            boolean rim = y == 4 && x >= 3 && x <= 12;
            // The bucket body narrows by one pixel per side every five rows below the rim.
            boolean metal = y >= 5 && y <= 13 && x >= 3 + (y - 5) / 5 && x <= 12 - (y - 5) / 5;
            if (!rim && !metal) return -1;
            // The inner area shows the contents: water, lava, or a dark colour for any other
            // bucket.
            if (!rim && x > 4 && x < 11 && y < 12) return shade(id == Items.WATER_BUCKET ? 0x398EC8 : id == Items.LAVA_BUCKET ? 0xE57C38 : 0x39434D, noise);
            return shade(0xA2B9C6, noise);
        }
        if (id == 44) {
            // A band over rows 5–10 with a pale left end, two-tone halves and two short legs at
            // columns 3 and 12.
            if (y >= 5 && y <= 10 && x >= 2 && x <= 13)
                return x < 5 ? 0xE6DFEE : y < 8 ? shade(0x8261B0, noise) : 0x604B83;
            if (y >= 11 && y <= 13 && (x == 3 || x == 12)) return 0x7B563D;
            return -1;
        }
        if (id == Items.WOOL) return x >= 3 && x <= 12 && y >= 3 && y <= 12
                ? shade(0xDEDBC9, ((x / 3 + y / 3) % 2 == 0 ? 12 : -8)) : -1;
        if (Items.food(id)) {
            // Food is an ellipse with a lighter spot near its upper left, plus a small pale patch
            // at the bottom right outside it.
            boolean crust = Math.pow((x - 7.2) / 5.8, 2) + Math.pow((y - 7.4) / 4.4, 2) < 1;
            if (!crust) return x >= 11 && x <= 14 && y >= 10 && y <= 12 ? 0xE3D4B2 : -1;
            if ((x - 6) * (x - 6) + (y - 6) * (y - 6) < 5)
                return Items.cooked(id) ? 0xE3B070 : 0xF0BA9D;
            return shade(id == Items.ROTTEN_FLESH ? 0x82724A : Items.cooked(id) ? 0x9E643B
                    : id == Items.RAW_PORK ? 0xD8918D : id == 46 ? 0xB97676 : 0xB86E66, noise);
        }
        // A trapezoid two pixels narrower on its top rows, lit on top and darkened on the bottom
        // rows.
        if (id == Items.IRON) return y >= 5 && y <= 11 && x >= 2 + (y < 7 ? 2 : 0)
                && x <= 13 - (y < 7 ? 2 : 0) ? shade(0xC8C4B5, y < 7 ? 28 : y > 9 ? -40 : noise) : -1;
        if (id == Items.DIAMOND) {
            // A diamond squashed by the 0.7 weight on y, light on the left half, dark on the
            // right, with a bright centre column.
            if (Math.abs(x - 7) + Math.abs(y - 7) * 0.7 < 6 && y >= 1 && y <= 14)
                return shade(x < 7 ? 0xCEB8F5 : 0x8967C4, x == 7 ? 40 : noise);
            return -1;
        }
        if (id == Items.RAW_IRON || id == Items.COAL) {
            if (Math.pow((x - 7.5) / 6.0, 2) + Math.pow((y - 8) / 4.5, 2) < 1)
                return shade(id == Items.RAW_IRON ? (x * 3 + y) % 7 < 3 ? 0xC88F68 : 0x747D87 : 0x3B4651, noise);
            return -1;
        }
        return x >= 3 && x <= 12 && y >= 3 && y <= 12 ? shade(0x9B8A74, noise) : -1;
    }

    /**
     * Adds delta to each channel and clamps to 0–255; 0xB98851 with -10 becomes 175, 126, 71.
     */
    static int shade(int rgb, int delta) {
        return Math.max(0, Math.min(255, ((rgb >> 16) & 0xFF) + delta)) << 16
                | Math.max(0, Math.min(255, ((rgb >> 8) & 0xFF) + delta)) << 8
                | Math.max(0, Math.min(255, (rgb & 0xFF) + delta));
    }

    /**
     * The scale fits a 16-cell square into the smaller side and centres it: a 32×20 box gives
     * scale 1.25, left offset 6 and top 0.
     */
    static void draw(byte id, float x0, float y0, float x1, float y1, float b) {
        float scale = Math.min(x1 - x0, y1 - y0) / 16, left = (x0 + x1 - scale * 16) / 2,
                top = (y0 + y1 - scale * 16) / 2;
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_QUADS);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int rgb = pixel(id, x, y);
            if (rgb < 0) continue;
            color(rgb, b);
            float px = left + x * scale, py = top + y * scale;
            GL11.glVertex2f(px, py);
            GL11.glVertex2f(px, py + scale);
            GL11.glVertex2f(px + scale, py + scale);
            GL11.glVertex2f(px + scale, py);
        }
        GL11.glEnd();
    }

    static void toolModel(byte id, float b) { ItemModels.toolModel(id, b); }

    /**
     * Multiplies each channel by b, so b = 1 shows the colour unchanged.
     */
    private static void color(int rgb, float b) {
        GL11.glColor3f(((rgb >> 16) & 255) / 255f * b, ((rgb >> 8) & 255) / 255f * b,
                (rgb & 255) / 255f * b);
    }
}
