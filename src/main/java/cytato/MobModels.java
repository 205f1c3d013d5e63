/*
 * Draws mobs as textured boxes in immediate-mode OpenGL. A 256x16 RGBA atlas of sixteen 16x16
 * procedural tiles is built lazily on the first render call and reused until close deletes it.
 * Render then reads the mob's kind, walk phase and attack timers and emits body, head, legs and
 * arms through box, with leg adding a hip pivot. Render stores brightness and the hurt tint in
 * static fields that box reads for every face, so box must only run inside render after those are
 * set. All calls need a current GL context.
 */
package cytato;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class MobModels {
    /**
     * Texture name of the atlas; 0 means not yet created, which init and close both rely on.
     */
    private static int atlas;
    /**
     * Light level for the mob being drawn, floored at 0.25 by render.
     */
    private static float brightness;
    /**
     * 1 while the mob being drawn is hurt, else 0; box then scales green and blue down to tint
     * each face red.
     */
    private static float red;
    /**
     * Per-face multipliers in FACES order: z0 side, z1 side, x0 side, x1 side, top, bottom; the
     * top is full bright and the bottom darkest.
     */
    private static final float[] SHADES = {0.82f, 0.78f, 0.72f, 0.88f, 1f, 0.6f};
    /**
     * Four corner indices per face. A corner index p selects x1 when p is 1, 2, 5 or 6, y1 when p
     * is 2, 3, 6 or 7, and z1 when p is 4 or more, so corner 6 is (x1, y1, z1).
     */
    private static final int[][] FACES =
            {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};

    /**
     * Returns the packed 0xRRGGBB colour of texel (x, y), both 0..15, of a tile: a base colour per
     * tile, overridden where the tile's pattern rule matches, then shifted on all three channels
     * by the same noise value. Tiles with no case keep grey 160, 150, 140.
     */
    private static int color(int tile, int x, int y) {
        // Position hash in -6..6; for x = 1, y = 1 it is floorMod(17 + 29 + 13, 13) - 6 = 7 - 6 =
        // 1.
        int noise = Math.floorMod(x * 17 + y * 29 + x * y * 13, 13) - 6;
        int r = 160;
        int g = 150;
        int b = 140;
        switch (tile) {
            case 0 -> {
                r = 222;
                g = 221;
                b = 216;
                if ((x / 3 + y / 3) % 7 == 0) {
                    r = g = b = 182;
                }
            }
            case 1 -> {
                r = 99;
                g = 84;
                b = 65;
                if (y > 9 && x > 4 && x < 11) {
                    r = 195;
                    g = 139;
                    b = 142;
                }
                if (y > 4 && y < 8 && (x < 5 || x > 10))
                    r = g = b = x == 3 || x == 12 ? 22 : 238;
            }
            case 4 -> {
                r = 232;
                g = 169;
                b = 170;
                if (y > 3 && y < 8 && (x < 5 || x > 10))
                    r = g = b = x == 3 || x == 12 ? 15 : 244;
            }
            case 7 -> {
                r = 67;
                g = 65;
                b = 60;
                if (y > 3 && y < 8 && (x < 5 || x > 10))
                    r = g = b = x == 3 || x == 12 ? 12 : 230;
            }
            case 2 -> {
                r = 112;
                g = 91;
                b = 70;
            }
            case 3 -> {
                r = 224;
                g = 157;
                b = 159;
                if ((x / 4 + y / 3) % 4 == 0) {
                    r = 201;
                    g = 131;
                    b = 137;
                }
            }
            case 5 -> {
                r = 213;
                g = 134;
                b = 145;
                if ((y > 5 && y < 11) && ((x > 2 && x < 6) || (x > 9 && x < 13))) {
                    r = 111;
                    g = 64;
                    b = 73;
                }
            }
            case 6 -> {
                // Two-tone blocky pattern: cells 3 texels wide and 4 tall are light when the hash
                // falls below 4 of 9.
                boolean light = Math.floorMod(x / 3 * 11 + y / 4 * 7 + x / 6, 9) < 4;
                r = g = b = light ? 210 : 42;
                if (!light) b = 40;
            }
            case 8 -> {
                r = 113;
                g = 111;
                b = 106;
                if (y > 6 && y < 10 && ((x > 1 && x < 5) || (x > 10 && x < 14)))
                    r = g = b = 40;
            }
            case 9 -> {
                r = 110;
                g = 132;
                b = 86;
                if ((x * 3 + y) % 11 == 0) {
                    r = 77;
                    g = 96;
                    b = 62;
                }
            }
            case 10 -> {
                r = 79;
                g = 70;
                b = 113;
                if (y > 11 && (x + y) % 5 < 2) {
                    r = 110;
                    g = 132;
                    b = 86;
                }
                if (x == 7) {
                    r = 151;
                    g = 139;
                    b = 177;
                }
            }
            case 11 -> {
                r = 112;
                g = 135;
                b = 88;
                if (y < 3) {
                    r = 45;
                    g = 57;
                    b = 39;
                }
                if (y >= 5 && y <= 7 && ((x >= 3 && x <= 5) || (x >= 10 && x <= 12))) {
                    r = 31;
                    g = 34;
                    b = 24;
                    if (y == 6) {
                        r = 217;
                        g = 177;
                        b = 83;
                    }
                }
                if (y >= 11 && y <= 12 && x > 4 && x < 12) {
                    r = 41;
                    g = 51;
                    b = 32;
                }
            }
            case 12 -> {
                r = 43;
                g = 49;
                b = 61;
                if (y > 11) {
                    r = 33;
                    g = 30;
                    b = 38;
                }
            }
            case 13 -> {
                r = 158;
                g = 151;
                b = 136;
            }
            case 14 -> {
                r = 212;
                g = 144;
                b = 157;
            }
            default -> {
            }
        }
        // Clamping after the noise keeps a channel such as 244 + 6 within 0..255.
        r = Math.max(0, Math.min(255, r + noise));
        g = Math.max(0, Math.min(255, g + noise));
        b = Math.max(0, Math.min(255, b + noise));
        return r << 16 | g << 8 | b;
    }

    /**
     * Builds the atlas once; later calls return at once while atlas is non-zero.
     */
    private static void init() {
        if (atlas != 0) return;
        ByteBuffer data = BufferUtils.createByteBuffer(16 * 256 * 4);
        // 256x16 atlas, rows written top to bottom: each row spans all 16 tiles
        for (int y = 0; y < 16; y++)
            for (int i = 0; i < 256; i++) {
                // Column i belongs to tile i / 16 at x = i % 16, so tile t owns columns
                // 16t..16t+15; column 37 is tile 2, x 5.
                int rgb = color(i / 16, i % 16, y);
                data.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 255);
            }
        // Flip so the upload reads from the buffer start up to the bytes written.
        data.flip();
        atlas = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlas);
        // Nearest filtering keeps each texel a hard square and stops neighbouring tiles from
        // blending at tile edges.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 256, 16, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Draws one mob at the current model origin with its feet at y 0. Kind 0 gets a two-legged
     * body with arms; every other kind gets a four-legged one sized by the cow and sheep flags.
     * Returns with culling enabled and texturing disabled.
     */
    static void render(Mobs.Mob m, float light) {
        init();
        brightness = Math.max(0.25f, light);
        red = m.hurt > 0 ? 1 : 0;
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlas);
        // Leg swing in degrees: a walk-phase sine of amplitude 25 while alive, otherwise a limb
        // angle from OresRagdolls.
        float swing = m.alive() ? (float) Math.sin(m.walk) * 25 : OresRagdolls.limb(m);
        // Being airborne with vy below -1 overrides the swing with a fixed 28 degrees and, for
        // kind 0, raises the arms to 135.
        boolean jump = m.alive() && !m.ground && m.vy < -1;
        if (jump) swing = 28;
        if (m.kind == 0) {
            box(-.25f, .76f, -.13f, .25f, 1.47f, .13f, 10, 10);
            box(-.25f, 1.47f, -.25f, .25f, 1.97f, .25f, 9, 11);
            leg(-.13f, 0, .75f, swing, 12, .22f);
            leg(.13f, 0, .75f, -swing, 12, .22f);
            for (int side : new int[]{-1, 1}) {
                GL11.glPushMatrix();
                GL11.glTranslatef(side * .33f, 1.4f, 0);
                // Arm pitch: base 135, 86 or 42 degrees, a ±5 sway, then a pull back of up to 55
                // as windup falls from 0.25 to 0, or a forward push once attack passes 0.65;
                // attack 0.8 adds 35 × 0.15 / 0.45 ≈ 11.7.
                float arm = jump ? 135 : m.alive() ? 86 : 42;
                arm += (float) Math.sin(m.walk * .7) * 5;
                if (m.windup > 0) arm += -55 * (1 - m.windup / .25f);
                else if (m.attack > .65f) arm += 35 * (m.attack - .65f) / .45f;
                GL11.glRotatef(arm, 1, 0, 0);
                // The arm hangs down from the shoulder pivot set by the translate, so the rotation
                // swings it about the shoulder.
                box(-.1f, -.62f, -.1f, .1f, .05f, .1f, 9, 9);
                GL11.glPopMatrix();
            }
        } else {
            boolean sheep = m.kind == Mobs.SHEEP;
            boolean cow = m.kind == Mobs.COW;
            // Leg height; the body spans from it up to top, so legs and body always meet.
            float legs = cow ? .62f : sheep ? .5f : .4f;
            float top = cow ? 1.37f : sheep ? 1.22f : 1f;
            int bodyTile = cow ? 6 : sheep ? 0 : 3;
            int skin = cow ? 7 : sheep ? 1 : 4;
            box(-.43f, legs, -.61f, .43f, top, .61f, bodyTile, bodyTile);
            // Diagonal legs share a phase: the two legs where sx equals sz get +swing, the other
            // pair -swing.
            for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) {
                leg(sx * .28f, sz * .43f, legs, sx == sz ? swing : -swing, cow ? 6 : sheep ? 2 : 3,
                        .23f);
            }
            float head = cow ? .83f : sheep ? .72f : .53f;
            box(-.29f, head, -.99f, .29f, cow ? 1.4f : sheep ? 1.28f : 1.05f, -.48f,
                    cow ? 6 : sheep ? 0 : 3, skin);
            // A sheep gets no snout box.
            if (!sheep)
                box(-.25f, head + .03f, -1.14f, .25f, head + .29f, -.98f, cow ? 8 : 5,
                        cow ? 8 : 5);
            // Cows alone get two small tile-13 boxes above the head and a tile-14 box under the
            // rear of the body.
            if (cow) {
                box(-.25f, 1.38f, -.83f, -.15f, 1.59f, -.71f, 13, 13);
                box(.15f, 1.38f, -.83f, .25f, 1.59f, -.71f, 13, 13);
                box(-.22f, .49f, .13f, .22f, .65f, .45f, 14, 14);
            }
            // Thin box behind the body at z 0.58..0.78, hung just below top and using the body
            // tile.
            box(-.05f, top - .25f, .58f, .05f, top - .02f, .78f, bodyTile, bodyTile);
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    /**
     * Pivots at the hip (x, h, z): the box spans from -h to 0 below the pivot, so at angle 0 its
     * lower end sits at y 0 and rotation about x swings it forward or back.
     */
    private static void leg(float x, float z, float h, float angle, int tile, float width) {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, h, z);
        GL11.glRotatef(angle, 1, 0, 0);
        box(-width / 2, -h, -width / 2, width / 2, 0, width / 2, tile, tile);
        GL11.glPopMatrix();
    }

    /**
     * Emits one axis-aligned box as six quads. The z0 face (face 0) uses tile top and the other
     * five use tile; each face is shaded by brightness times its SHADES entry and tinted when red
     * is set.
     */
    private static void box(float x0, float y0, float z0, float x1, float y1, float z1, int tile,
                            int top) {
        GL11.glBegin(GL11.GL_QUADS);
        for (int f = 0; f < 6; f++) {
            float shade = brightness * SHADES[f];
            GL11.glColor3f(shade, red > 0 ? shade * .28f : shade, red > 0 ? shade * .25f : shade);
            int tileId = f == 0 ? top : tile;
            // Inset by 0.005 of a tile on both sides so sampling stays inside the tile's 16
            // columns; tile 2 gives u from 0.1253 to 0.1872.
            float u0 = (tileId + .005f) / 16, u1 = (tileId + .995f) / 16;
            for (int v = 0; v < 4; v++) {
                int p = FACES[f][v];
                // The first two corners of each face take t 0.995 and the last two 0.005; on the
                // z0 face that puts atlas row 0 at the y1 edge.
                GL11.glTexCoord2f(v == 1 || v == 2 ? u1 : u0, v < 2 ? .995f : .005f);
                GL11.glVertex3f(p == 1 || p == 2 || p == 5 || p == 6 ? x1 : x0,
                        p == 2 || p == 3 || p == 6 || p == 7 ? y1 : y0, p >= 4 ? z1 : z0);
            }
        }
        GL11.glEnd();
    }

    /**
     * Deletes the atlas and resets the name to 0, so the next render rebuilds it.
     */
    static void close() {
        if (atlas != 0) GL11.glDeleteTextures(atlas);
        atlas = 0;
    }
}
