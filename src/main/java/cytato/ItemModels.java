/*
 * Builds, caches and draws per-item quad meshes with immediate-mode OpenGL. mesh() fills a static
 * per-id cache on first use by having build() pick geometry for the item and feed it to a Builder,
 * which collects coloured, shaded quads and their bounds. draw() sends those quads as GL_QUADS
 * tinted by shade times brightness, or hands textured blocks to ItemDrops.block. The pose methods
 * (held, toolModel, worldIcon, thirdPerson, avatarArm, skinHeld) each push a matrix, apply their
 * own transforms, call draw, then pop, so callers' matrix stacks stay balanced.
 */
package cytato;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

/**
 * GL-drawn 3D meshes for non-block items. Real blocks reuse ItemDrops'
 * textured cubes. Flat sprites (food, materials, seeds, tools) are built by
 * extruding their painted 16px ItemIcons pixel grid into a slightly thick
 * voxel-style shape. Torches, ladders, buckets, beds and the toy keep custom
 * geometry.
 */
final class ItemModels {
    /**
     * One quad: vertices holds flat x,y,z triples (four corners in every face built here), color
     * is 0xRRGGBB and shade is a light multiplier applied at draw time.
     */
    record Face(float[] vertices, int color, float shade) {}
    /**
     * bounds holds min x, y, z followed by max x, y, z over every vertex; a mesh with no faces
     * keeps +infinity minima and -infinity maxima.
     */
    record Mesh(List<Face> faces, float[] bounds) {}

    /**
     * Indexed by the unsigned item id, so all 256 byte values have a slot; each slot is built once
     * and then reused.
     */
    private static final Mesh[] CACHE = new Mesh[256];

    /**
     * Items passing this test are drawn by ItemDrops.block instead of from their mesh faces; torch
     * and ladder are excluded so they get their own geometry.
     */
    static boolean texturedBlock(byte id) {
        return World.known(id) && !Items.iconItem(id) && id != World.TORCH && id != World.LADDER;
    }

    /**
     * Tool is tested before food, so an item that is both gets 0.1875 (3/16), the same as the
     * stick; everything else is 0.25.
     */
    static float thickness(byte item) {
        if (Items.tool(item)) return 0.1875f;
        if (Items.food(item)) return 0.25f;
        if (item == World.STICK) return 0.1875f;
        return 0.25f;
    }

    static Mesh mesh(byte item) {
        // The mask maps negative bytes onto the top of the array, e.g. -1 becomes 255.
        int index = item & 0xff;
        if (CACHE[index] == null) CACHE[index] = build(item);
        return CACHE[index];
    }

    private static Mesh build(byte item) {
        Builder builder = new Builder();
        if (texturedBlock(item)) {
            // draw never reads these faces for textured blocks; the unit cube from -0.5 to 0.5
            // still gives the mesh its bounds.
            builder.box(-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0xffffff);
        } else if (item == World.TORCH) {
            torch(builder);
        } else if (item == World.LADDER) {
            ladder(builder);
        } else if (Items.bucket(item)) {
            bucket(builder, item);
        } else if (item == 44) {
            bed(builder);
        } else if (item == 54) {
            toy(builder);
        } else {
            extrude(builder, item, thickness(item));
        }
        return builder.finish();
    }

    // Builds a mesh from an item's painted icon pixels: every painted pixel
    // becomes a short voxel, and shared edges with transparent pixels get a
    // side strip, so the flat sprite gains visible depth without a box
    // silhouette.
    private static void extrude(Builder b, byte item, float t) {
        // Negative values mark transparent pixels; the grid is read up front so the neighbour
        // tests below can look both ways.
        int[][] px = new int[16][16];
        for (int y = 0; y < 16; ++y)
            for (int x = 0; x < 16; ++x) px[y][x] = ItemIcons.pixel(item, x, y);
        // Half thickness, so the front sits at +h and the back at -h, centred on z = 0.
        float h = t / 2;
        for (int y = 0; y < 16; ++y) {
            for (int x = 0; x < 16; ++x) {
                int c = px[y][x];
                if (c < 0) continue;
                // Maps the 16px grid onto -0.5..0.5 with y flipped: pixel x = 0, y = 0 spans x
                // -0.5..-0.4375 and y 0.4375..0.5, the top-left corner.
                float x0 = (x - 8) / 16f, x1 = (x - 7) / 16f;
                float y0 = (8 - y) / 16f, y1 = (7 - y) / 16f;
                b.face(c, 1.0f, x0, y1, h, x1, y1, h, x1, y0, h, x0, y0, h); // front
                b.face(c, 0.78f, x1, y1, -h, x0, y1, -h, x0, y0, -h, x1, y0, -h); // back
                // The edge test comes first so short-circuiting never reads px outside 0..15; a
                // side strip appears only where the neighbour is empty, so inner walls between
                // painted pixels are skipped.
                if (x == 0 || px[y][x - 1] < 0) b.face(c, 0.65f, x0, y1, -h, x0, y1, h, x0, y0, h, x0, y0, -h);
                if (x == 15 || px[y][x + 1] < 0) b.face(c, 0.82f, x1, y1, h, x1, y1, -h, x1, y0, -h, x1, y0, h);
                if (y == 0 || px[y - 1][x] < 0) b.face(c, 1.0f, x0, y0, h, x1, y0, h, x1, y0, -h, x0, y0, -h);
                if (y == 15 || px[y + 1][x] < 0) b.face(c, 0.5f, x0, y1, -h, x1, y1, -h, x1, y1, h, x0, y1, h);
            }
        }
    }

    private static void torch(Builder b) {
        // The flame box starts at 0.22, below the stick's top at 0.24, so the pieces overlap with
        // no gap.
        b.box(-0.055f, -0.5f, -0.055f, 0.055f, 0.24f, 0.055f, 0x8c592b); // stick
        b.box(-0.075f, 0.22f, -0.075f, 0.075f, 0.46f, 0.075f, 0xffb93f); // flame
        b.box(-0.045f, 0.31f, -0.045f, 0.045f, 0.50f, 0.045f, 0xffea9a); // core
    }

    private static void ladder(Builder b) {
        // Two rails centred at x = -0.30 and 0.30, each 0.07 wide, spanning the full height.
        for (int side : new int[]{-1, 1}) {
            b.box(side * 0.30f - 0.035f, -0.5f, -0.055f, side * 0.30f + 0.035f, 0.5f, 0.055f, 0xa97539);
        }
        for (int i = 0; i < 5; ++i) {
            // Rungs are 0.06 tall and 0.20 apart: i = 0 spans -0.43..-0.37 and i = 4 spans
            // 0.37..0.43.
            float y = -0.43f + i * 0.20f;
            b.box(-0.30f, y, -0.045f, 0.30f, -0.37f + i * 0.20f, 0.045f, 0xb38648);
        }
    }

    private static void bucket(Builder b, byte item) {
        int metal = 0xa8b0b5;
        // A floor slab and four walls leave an open interior of x -0.24..0.24 and z -0.19..0.19,
        // which the optional fill box below occupies exactly.
        b.box(-0.32f, -0.40f, -0.27f, 0.32f, -0.32f, 0.27f, metal);
        b.box(-0.32f, -0.32f, -0.27f, -0.24f, 0.19f, 0.27f, metal);
        b.box(0.24f, -0.32f, -0.27f, 0.32f, 0.19f, 0.27f, metal);
        b.box(-0.24f, -0.32f, -0.27f, 0.24f, 0.19f, -0.19f, metal);
        b.box(-0.24f, -0.32f, 0.19f, 0.24f, 0.19f, 0.27f, metal);
        // A wider rim ring from 0.12 to 0.24, then two side posts and a bar across the top for the
        // handle.
        b.box(-0.36f, 0.12f, -0.31f, -0.28f, 0.24f, 0.31f, 0xc4ccd0);
        b.box(0.28f, 0.12f, -0.31f, 0.36f, 0.24f, 0.31f, 0xc4ccd0);
        b.box(-0.28f, 0.12f, -0.31f, 0.28f, 0.24f, -0.23f, 0xc4ccd0);
        b.box(-0.28f, 0.12f, 0.23f, 0.28f, 0.24f, 0.31f, 0xc4ccd0);
        b.box(-0.38f, 0.15f, -0.035f, -0.32f, 0.49f, 0.035f, 0x737d86);
        b.box(0.32f, 0.15f, -0.035f, 0.38f, 0.49f, 0.035f, 0x737d86);
        b.box(-0.38f, 0.45f, -0.035f, 0.38f, 0.51f, 0.035f, 0xa5aeb5);
        // Only ids 37 and 38 get a fill, reaching y 0.09 below the rim, in one of two colours.
        if (item == 37 || item == 38) {
            b.box(-0.24f, -0.32f, -0.19f, 0.24f, 0.09f, 0.19f, item == 37 ? 0x3984ca : 0xf47721);
        }
    }

    private static void bed(Builder b) {
        b.box(-0.40f, -0.24f, -0.50f, 0.40f, -0.12f, 0.50f, 0x795736); // frame
        b.box(-0.39f, -0.12f, -0.48f, 0.39f, 0.08f, 0.48f, 0xd8d7c8); // mattress
        // The top layer is split at z = -0.14 into two differently coloured boxes.
        b.box(-0.39f, 0.08f, -0.48f, 0.39f, 0.13f, -0.14f, 0xf4f1df);
        b.box(-0.39f, 0.08f, -0.14f, 0.39f, 0.13f, 0.48f, 0x9b70a6); // blanket
        for (int x : new int[]{-1, 1})
            for (int z : new int[]{-1, 1}) {
                // Four legs at x = ±0.32, z = ±0.40, each 0.10 square, hanging from the frame
                // bottom at -0.24.
                b.box(x * 0.32f - 0.05f, -0.42f, z * 0.40f - 0.05f, x * 0.32f + 0.05f, -0.24f, z * 0.40f + 0.05f, 0x60442a);
            }
    }

    private static void toy(Builder b) {
        // Layers step forward in z, each new box starting on the front face of the one before, so
        // thin details sit proud of the body.
        b.box(-0.3125f, -0.4375f, -0.125f, 0.3125f, 0.4375f, 0.125f, 0x50405f);
        b.box(-0.27f, -0.39f, 0.125f, 0.27f, 0.39f, 0.145f, 0x9a879f);
        b.box(-0.25f, -0.04f, 0.145f, 0.25f, 0.32f, 0.17f, 0x38492d);
        b.box(-0.21f, 0.00f, 0.17f, 0.21f, 0.28f, 0.18f, 0xa9bd7a);
        b.box(-0.045f, 0.04f, 0.18f, 0.135f, 0.085f, 0.19f, 0x65834e);
        b.box(0.045f, 0.085f, 0.18f, 0.135f, 0.13f, 0.19f, 0x65834e);
        b.box(-0.205f, -0.31f, 0.145f, -0.145f, -0.13f, 0.20f, 0x25232a);
        b.box(-0.265f, -0.25f, 0.145f, -0.085f, -0.19f, 0.20f, 0x25232a);
        b.box(0.065f, -0.24f, 0.145f, 0.145f, -0.16f, 0.205f, 0x805aa8);
        b.box(0.18f, -0.17f, 0.145f, 0.26f, -0.09f, 0.205f, 0x805aa8);
    }

    // Draws a mesh at origin. Callers own placement transforms.
    static void draw(byte item, float brightness) {
        // Item 0 draws nothing.
        if (item == 0) return;
        // Saving enable and current-colour state lets the cull, texture and colour changes below
        // be undone by the pop.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        // Culling is off so quads show from either side whatever their winding.
        GL11.glDisable(GL11.GL_CULL_FACE);
        if (!texturedBlock(item)) {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBegin(GL11.GL_QUADS);
            for (Face f : mesh(item).faces()) {
                int c = f.color();
                // Worked example: colour 0xff8000 with shade 0.5 and brightness 1 gives
                // glColor3f(0.5, 0.25, 0).
                float s = f.shade() * brightness;
                GL11.glColor3f(((c >> 16) & 0xff) / 255f * s, ((c >> 8) & 0xff) / 255f * s,
                        (c & 0xff) / 255f * s);
                float[] v = f.vertices();
                for (int i = 0; i < v.length; i += 3) GL11.glVertex3f(v[i], v[i + 1], v[i + 2]);
            }
            GL11.glEnd();
        } else {
            ItemDrops.block(item, brightness);
        }
        GL11.glPopAttrib();
    }

    // First-person in hand: the shared right-hand pose, and the model scaled to
    // match the block item's size there.
    static void held(byte item, float brightness) {
        GL11.glPushMatrix();
        if (Items.tool(item)) {
            GL11.glRotatef(-20, 0, 1, 0);
            toolModel(item, brightness);
            // The early return must pop the matrix it pushed, or the stack is left unbalanced.
            GL11.glPopMatrix();
            return;
        }
        if (texturedBlock(item)) {
            GL11.glRotatef(22, 1, 0, 0);
            GL11.glRotatef(38, 0, 1, 0);
            GL11.glScalef(0.36f, 0.36f, 0.36f);
        } else {
            GL11.glRotatef(-24, 0, 1, 0);
            // Ids 4 and 5 get 0.5; other non-block items get 0.416, against 0.36 for textured
            // blocks.
            float s = item == 4 || item == 5 ? 0.5f : 0.416f;
            GL11.glScalef(s, s, s);
        }
        draw(item, brightness);
        GL11.glPopMatrix();
    }

    // Tool scale and centering.
    static void toolModel(byte tool, float brightness) {
        GL11.glPushMatrix();
        GL11.glScalef(0.608f, 0.608f, 0.608f);
        // The translate runs after the scale, so its offset is in model units: 0.25 moves 0.152
        // after scaling.
        GL11.glTranslatef(0.25f, 0.3125f, 0);
        draw(tool, brightness);
        GL11.glPopMatrix();
    }

    // Fills a 2D rect (inventory slots, hot bar). Origin is the rect centre,
    // y flipped for screen coordinates.
    static void worldIcon(byte item, float x1, float y1, float x2, float y2,
                          float brightness, boolean flat) {
        GL11.glPushMatrix();
        GL11.glTranslatef((x1 + x2) / 2, (y1 + y2) / 2, 0);
        // Scaling by the shorter side keeps the -0.5..0.5 model inside the rect, e.g. a 32 by 40
        // rect gives s = 32 about centre (x1 + 16, y1 + 20); negative y turns the model upright in
        // y-down screen space.
        float s = Math.min(x2 - x1, y2 - y1);
        GL11.glScalef(s, -s, s);
        draw(item, brightness);
        GL11.glPopMatrix();
    }

    static void mouthIcon(byte food, float x1, float y1, float x2, float y2, float brightness) {
        worldIcon(food, x1, y1, x2, y2, brightness, false);
    }

    // Item in the third-person hand, yawed like a held block.
    static void thirdPerson(byte item, float brightness) {
        if (item == 0) return;
        GL11.glPushMatrix();
        // Moves from the arm's pivot down to the hand; tools are then shrunk and shifted, other
        // items yawed and shrunk further.
        GL11.glTranslatef(0, -0.54f, -0.18f);
        if (Items.tool(item)) {
            GL11.glScalef(0.48f, 0.48f, 0.48f);
            GL11.glTranslatef(0.25f, 0.25f, 0);
        } else {
            GL11.glRotatef(-18, 0, 1, 0);
            GL11.glScalef(0.29f, 0.29f, 0.29f);
        }
        draw(item, brightness);
        GL11.glPopMatrix();
    }

    // Third person: the visible arm (skin hand plus sleeved arm) holding the item.
    static void avatarArm(float x, float lift, float[] skin, byte item, float brightness,
                          Player held) {
        float angle = PostActions.armAngle(x, lift);
        GL11.glPushMatrix();
        // The arm pivots at shoulder height 1.33, and its angle from PostActions.armAngle rotates
        // about the x axis.
        GL11.glTranslatef(x, 1.33f, 0);
        GL11.glRotatef(angle, 1, 0, 0);
        MeshUtil.box(-0.075f, -0.28f, -0.1f, 0.075f, 0.05f, 0.1f, skin[0], skin[1], skin[2], brightness);
        MeshUtil.box(-0.075f, -0.59f, -0.1f, 0.075f, -0.27f, 0.1f, 0.76f, 0.56f, 0.40f, brightness);
        // While the player is eating, a held food item is hidden.
        if (!Items.food(item) || !PostActions.eating(held)) thirdPerson(item, brightness);
        GL11.glPopMatrix();
    }

    // Item held by a skinned player model, placed at the player's arm and
    // swinging with its walk phase.
    static void skinHeld(Player body, float phase, byte item, float brightness) {
        if (item == 0) return;
        if (Items.food(item) && PostActions.eating(body)) return;
        float x = -0.33f;
        // The swing input is sin(phase) times 24 degrees while the body is moving and 0 while it
        // stands still.
        float armAngle = PostActions.skinArmAngle(x, 1.33f, OresPose.moving(body) ? (float) Math.sin(phase) * 24 : 0);
        GL11.glPushMatrix();
        // Places the item in world space at the body, turned by its yaw, then moved to the
        // shoulder before the arm rotation.
        GL11.glTranslated(body.x, body.y, body.z);
        GL11.glRotatef(-body.yaw, 0, 1, 0);
        GL11.glTranslatef(x, 1.33f, 0);
        GL11.glRotatef(armAngle, 1, 0, 0);
        thirdPerson(item, brightness);
        GL11.glPopMatrix();
    }

    // Append-only mesh accumulator that also tracks the mesh bounds.
    static final class Builder {
        final List<Face> faces = new ArrayList<>();
        final float[] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

        /**
         * Each vertex widens the running min in bounds[0..2] and max in bounds[3..5].
         */
        void face(int color, float shade, float... vertices) {
            faces.add(new Face(vertices, color, shade));
            for (int axis = 0; axis < 3; ++axis) {
                for (int i = 0; i < vertices.length; i += 3) {
                    bounds[axis] = Math.min(bounds[axis], vertices[i + axis]);
                    bounds[axis + 3] = Math.max(bounds[axis + 3], vertices[i + axis]);
                }
            }
        }

        // x0/y0/z0 corner to x1/y1/z1.
        void box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
            // Face order and shades (front +z 1.0, back -z 0.78, left -x 0.65, right +x 0.82, top
            // +y 1.0, bottom -y 0.5) match the extruded sprite faces, so boxes and sprites light
            // alike.
            face(color, 1.00f, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            face(color, 0.78f, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
            face(color, 0.65f, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            face(color, 0.82f, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
            face(color, 1.00f, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
            face(color, 0.50f, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        }

        Mesh finish() {
            // List.copyOf gives the mesh an unmodifiable snapshot of the faces.
            return new Mesh(List.copyOf(faces), bounds);
        }
    }
}
