/*
 * Widens an atlas strip by one shaded wool tile per row, and uploads it with a width taken from
 * the buffer size, so the upload works whether or not the tile was added.
 */
package cytato;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class WoolAtlas {

    /**
     * Only a buffer of exactly TILE_COUNT tiles side by side, TILE rows high, at 4 bytes per pixel
     * is expanded; any other size is returned as it is.
     */
    static ByteBuffer expand(final ByteBuffer source) {
        if (source.remaining() != Textures.TILE_COUNT * Textures.TILE * Textures.TILE * 4) {
            return source;
        }
        final ByteBuffer destination = BufferUtils.createByteBuffer((Textures.TILE_COUNT + 1) * Textures.TILE * Textures.TILE * 4);
        for (int y = 0; y < Textures.TILE; y++) {
            for (int i = 0; i < Textures.TILE_COUNT * Textures.TILE * 4; i++) {
                destination.put(source.get(y * Textures.TILE_COUNT * Textures.TILE * 4 + i));
            }
            // Append one extra 16-pixel tile per row: a shaded wool texture.
            for (int x = 0; x < Textures.TILE; x++) {
                // wave is -6 to 6 from the modular hash, plus 13 darker on some pixels of every
                // third row; at x 0, y 0 it is -6 - 13 = -19.
                final int wave = Math.floorMod(x * 7 + y * 11 + x * y * 3, 13) - 6
                        + (((x + y / 2 % 2) % 4 == 0 && y % 3 == 0) ? -13 : 0);
                final int color = ItemIcons.shade(0xE7E4DB, wave);
                // Bytes go out as red, green, blue, then opaque alpha.
                destination.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) 0xFF);
            }
        }
        return destination.flip();
    }

    static void upload(final int target, final int level, final int internalFormat, final int unused, final int height,
                       final int border, final int format, final int type, final ByteBuffer data) {
        // The width argument is ignored: width is the remaining bytes divided by height times 4,
        // so an expanded strip uploads TILE pixels wider.
        GL11.glTexImage2D(target, level, internalFormat, data.remaining() / (height * 4), height, border, format, type, data);
    }
}
