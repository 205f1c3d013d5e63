/*
 * Draws the player as a box model: arms, legs, torso and a head whose front face is an 8×8 grid of
 * coloured quads. `render` brackets all drawing with `OresPose.begin`/`end` and first offers the
 * player to `PostSkinModel`; only if that returns false does it draw the boxes itself, with legs
 * and arms swinging in opposite phase while moving. `facePixel` is the shared colour table for the
 * face, used both by the 3D head and by the flat 2D `face` drawing.
 */
package cytato;

import org.lwjgl.opengl.GL11;

/** Минимальный аватар игрока. Лицо рисуется пиксельной сеткой на передней грани головы. */
final class Avatar {
    /**
     * Indexed by skin through `floorMod`, so any skin number, negative ones included, picks a row;
     * for example, skin -1 picks the third row.
     */
    static final float[][] SHIRTS = {
            {0.22f, 0.49f, 0.56f},
            {0.45f, 0.32f, 0.57f},
            {0.46f, 0.55f, 0.30f}};

    static void render(Player player, int skin, float moveAge, byte selectedItem, float light) {
        OresPose.begin(player);
        // The early return still calls `OresPose.end()`, keeping every `begin` paired with an
        // `end`.
        if (PostSkinModel.render(player, skin, moveAge, selectedItem, light)) { OresPose.end(); return; }
        float[] shirt = SHIRTS[Math.floorMod(skin, SHIRTS.length)];
        // Swing is ±24 degrees following the sine of `moveAge`, and exactly zero when standing, so
        // limbs rest straight.
        float swing = OresPose.moving(player) ? (float) Math.sin(moveAge) * 24f : 0f;
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glPushMatrix();
        GL11.glTranslated(player.x, player.y, player.z);
        GL11.glRotatef(-player.yaw, 0f, 1f, 0f);
        leg(-0.10f, swing, light);
        leg(0.10f, -swing, light);
        MeshUtil.box(-0.20f, 0.73f, -0.12f, 0.20f, 1.39f, 0.12f, shirt[0], shirt[1], shirt[2], light);
        // Each arm gets the opposite swing of the leg on its side; only this arm receives the
        // selected item, the other is always given `World.AIR`.
        arm(-0.28f, -swing, shirt, selectedItem, light, player);
        arm(0.28f, swing, shirt, World.AIR, light, player);
        // Head transforms go in their own matrix push so the head pitch tilts the head only, not
        // the body drawn before.
        GL11.glPushMatrix();
        GL11.glTranslatef(0f, 1.40f, 0f);
        GL11.glRotatef(-OresPose.headPitch(player), 1f, 0f, 0f);
        MeshUtil.box(-0.22f, 0f, -0.22f, 0.22f, 0.43f, 0.22f, 0.76f, 0.56f, 0.40f, light);
        // Slightly wider than the head box and reaching above it, so it wraps the head's top
        // without coinciding with its faces.
        MeshUtil.box(-0.225f, 0.33f, -0.225f, 0.225f, 0.46f, 0.225f, 0.22f, 0.15f, 0.10f, light);
        GL11.glBegin(GL11.GL_QUADS);
        // 8 cells of 0.055 span 0.44, exactly the head width from -0.22 to 0.22, and run from
        // height 0.44 down to 0; z = -0.226 puts the grid just in front of the -0.225 face of the
        // outer box.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            int c = facePixel(x, y, skin);
            // Unpacks 0xRRGGBB into three 0–1 channels and darkens each by `light`.
            GL11.glColor3f(((c >> 16) & 255) / 255f * light, ((c >> 8) & 255) / 255f * light, (c & 255) / 255f * light);
            float x0 = -0.22f + x * 0.055f, y0 = 0.44f - y * 0.055f;
            GL11.glVertex3f(x0, y0, -0.226f);
            GL11.glVertex3f(x0 + 0.055f, y0, -0.226f);
            GL11.glVertex3f(x0 + 0.055f, y0 - 0.055f, -0.226f);
            GL11.glVertex3f(x0, y0 - 0.055f, -0.226f);
        }
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glPopMatrix();
        GL11.glEnable(GL11.GL_CULL_FACE);
        OresPose.end();
    }

    private static void leg(float x, float swing, float light) {
        GL11.glPushMatrix(); GL11.glTranslatef(x, 0.74f, 0f); GL11.glRotatef(swing, 1f, 0f, 0f);
        MeshUtil.box(-0.095f, -0.72f, -0.11f, 0.095f, 0f, 0.11f, 0.20f, 0.25f, 0.36f, light);
        MeshUtil.box(-0.098f, -0.74f, -0.14f, 0.098f, -0.60f, 0.115f, 0.16f, 0.14f, 0.13f, light);
        GL11.glPopMatrix();
    }

    private static void arm(float x, float swing, float[] shirt, byte item, float light, Player player) {
        ItemModels.avatarArm(x, swing, shirt, item, light, player);
    }

    /**
     * Returns a packed 0xRRGGBB colour for cell (x, y), row 0 on top. Rows 0–1 and the two edge
     * cells of row 2 vary only with skin == 1; in row 4, cells 1 and 6 are fixed while cells 2 and
     * 5 vary with skin == 2; every cell not matched falls through to the final default.
     */
    static int facePixel(int x, int y, int skin) {
        if (y < 2 || (y == 2 && (x == 0 || x == 7))) return skin == 1 ? 0x50321e : 0x38291f;
        if (y == 4 && (x == 1 || x == 2 || x == 5 || x == 6))
            return x != 2 && x != 5 ? 0xe6dfcf : (skin == 2 ? 0x416b35 : 0x354d74);
        if (y == 5 && (x == 3 || x == 4)) return 0xa86f4b;
        if ((y == 6 && (x == 2 || x == 5)) || (y == 7 && x >= 2 && x <= 5)) return 0x603d2b;
        return 0xc18f66;
    }

    /**
     * The same grid drawn flat at full brightness and opaque; cell size is `size / 8`, so size 32
     * gives 4-unit cells.
     */
    static void face(float x, float y, float size, int skin) {
        float px = size / 8f;
        for (int py = 0; py < 8; py++) for (int ix = 0; ix < 8; ix++) {
            int c = facePixel(ix, py, skin);
            Ui.rect(x + ix * px, y + py * px, px, px,
                    ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f);
        }
    }
}
