/*
 * Overwrites every pixel of a one-row tile atlas with procedural per-tile patterns, but only when
 * the buffer has exactly the expected RGBA size; any other buffer is returned untouched. For each
 * tile, x and y, a noise offset p is applied through ItemIcons.shade to the tile's BASE color.
 * Later tile-specific rules may overwrite that color, and the result is written back in place.
 */
package cytato;

import java.nio.ByteBuffer;

/**
 * Additional micro-relief on top of the base atlas. Adds low-amplitude
 * per-tile detail without new art assets.
 */
final class PostTextures {
    /**
     * One entry per tile index, packed as 0xRRGGBB; apply reads BASE[tile] for every tile below
     * Textures.TILE_COUNT.
     */
    private static final int[] BASE = {
        0x6F8B50,0x7A8861,0x79604B,0x695541,0x7A818A,0xA78256,
        0xB59060,0x775C43,0x6B503C,0xA5835C,0x4E714C,0xC7B58B,
        0x747B86,0x7B818B,0x777A8A,0x69717C,0x7E8890,0x494D55,
        0xBA9160,0x383B43,0x515963,0x352D46
    };
    static ByteBuffer apply(ByteBuffer pixels) {
        if (pixels.limit() != Textures.TILE_COUNT * Textures.TILE * Textures.TILE * 4) { return pixels; }
        for (int tile = 0; tile < Textures.TILE_COUNT; tile++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            // floorMod by 21 minus 10 keeps p within -10..10; for tile 0 at x = 1, y = 0 the sum
            // is 37, 37 mod 21 = 16, so p = 6.
            int p = Math.floorMod(x * 37 + y * 71 + tile * 113 + x * y * 17, 21) - 10;
            int c = ItemIcons.shade(BASE[tile], p);
            if (tile == 0 && Math.floorMod(x * 3 + y * 5, 17) < 3) { c = ItemIcons.shade(0xA1AE6A, p); }
            if (tile == 1) { c = y < 3 + x * 7 % 4 ? ItemIcons.shade(0x698752, p) : ItemIcons.shade(0x79604B, p); }
            if (tile == 4 || tile == 12 || tile == 13 || tile == 14) {
                if ((x + y * 3) % 13 == 0) { c = ItemIcons.shade(c, -20); }
                // Tiles 12 to 14 also get two discs: one centered at (4,5) with squared radius
                // below 7, the other at (11,11) with squared radius below 6.
                if (tile >= 12 && ((x - 4) * (x - 4) + (y - 5) * (y - 5) < 7 || (x - 11) * (x - 11) + (y - 11) * (y - 11) < 6)) {
                    c = ItemIcons.shade(tile == 12 ? 0x333B47 : tile == 13 ? 0xC28C66 : 0xAA86D2, p);
                }
            }
            if (tile == 5 || tile == 6 || tile == 7) {
                if (y % 5 == 0) { c = 0x705437; } // длинные доски, а не одинаковые квадраты
                // The seam between neighbouring boards alternates by five-row band: rows 0 to 4
                // darken x = 4, rows 5 to 9 (band 1) darken x = 11.
                if (((y / 5) % 2 == 0 && x == 4) || ((y / 5) % 2 == 1 && x == 11)) { c = ItemIcons.shade(c, -25); }
                if (tile == 6 && (x % 5 == 0 || y % 5 == 0)) { c = 0x675040; }
            }
            if (tile == 8) { c = ItemIcons.shade(BASE[tile], p + (x % 5 == 0 ? -25 : 8)); }
            // Marks pixels whose square distance max(|x-7|, |y-7|) is a multiple of 4, which gives
            // nested square rings at distances 0, 4 and 8.
            if (tile == 9 && Math.abs(Math.max(Math.abs(x - 7), Math.abs(y - 7)) % 4) < 1) { c = 0x705337; }
            if (tile == 10 && Math.floorMod(x * 11 + y * 13, 9) < 3) { c = ItemIcons.shade(0x77915A, p); }
            if (tile == 15 && x > 3 && x < 12 && y > 6 && y < 13) { c = 0x282E38; }
            if (tile == 21 && Math.floorMod(x * 2 - y * 3, 11) < 2) { c = ItemIcons.shade(0x6C538C, p); }
            // Tiles sit side by side in one row, so a pixel row spans TILE_COUNT * TILE pixels and
            // each tile starts TILE pixels further along; each pixel takes four bytes.
            int o = (y * Textures.TILE_COUNT * Textures.TILE + tile * Textures.TILE + x) * 4;
            pixels.put(o, (byte) (c >> 16)); pixels.put(o + 1, (byte) (c >> 8)); pixels.put(o + 2, (byte) c); pixels.put(o + 3, (byte) 255);
        }
        return pixels;
    }
}
