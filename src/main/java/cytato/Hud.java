/*
 * Draws the game's 2D overlay each frame in screen pixels. render sets up an orthographic
 * projection with fog, depth test and culling off, then draws the crosshair, the version and
 * connection text, the hotbar with item icons, durability bars, counts and hearts, and finally the
 * chat. Everything is immediate-mode OpenGL quads, each coloured by a glColor call set just before
 * rect, so each step depends on the colour and blend state left by the step before it.
 * drawCalendar and drawIcon are package-visible and draw with whatever projection the caller has
 * set. Item icons are small cubes or voxel models projected by hand with a fixed yaw and pitch,
 * not through the GL matrices.
 */
package cytato;

import java.util.Arrays;
import java.util.Comparator;

import org.lwjgl.opengl.GL11;

final class Hud {
    /**
     * Health in half-hearts. drawHotbar rounds it up and clamps it to 0..20, so 20 shows ten full
     * hearts.
     */
    float health = 20.0f;

    /**
     * Both matrices are reset on each call so y grows downward from the top-left, one unit per
     * pixel. Blending stays on for the whole overlay and is turned off at the end.
     */
    void render(int width, int height, boolean mouseCaptured, int falls, Hand hand, boolean online, int onlineCount, boolean connected, WorldTime time, Chat chat) {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0, width, height, 0.0, -1.0, 1.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Integer division picks a whole UI scale from the window height, clamped to 2..4. Height
        // 600 gives 3; 1080 gives 5, which is capped to 4; 300 gives 1, which is raised to 2.
        float scale = Math.max(2, Math.min(4, height / 200));
        // The crosshair is only drawn while the mouse is captured.
        if (mouseCaptured) {
            this.drawCrosshair(width / 2.0f, height / 2.0f, scale * 0.8f);
        }
        PixelFont.drawWithShadow("CYTATO POST 1.01", scale * 3.0f, scale * 3.0f, scale * 0.7f, 0.9f, 0.9f, 0.9f);
        // The status line appears only in online play. It shows the player count once connected
        // and a different label while still connecting.
        if (online) {
            String status = connected ? "\u041e\u041d\u041b\u0410\u0419\u041d: " + onlineCount : "\u041f\u041e\u0414\u041a\u041b\u042e\u0427\u0415\u041d\u0418\u0415...";
            PixelFont.drawWithShadow(status, scale * 3.0f, scale * 10.0f, scale * 0.7f, 0.7f, 0.9f, 0.7f);
        }
        // The hotbar is drawn before the chat, so the chat paints over it wherever they overlap.
        this.drawHotbar(width, height, scale, hand);
        chat.render(width, height);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws one row of days 1 to 8 centred on cx, with the month and year above it, a moon under
     * each day number and today highlighted.
     */
    void drawCalendar(WorldTime time, float cx, float top, float maxScale, int screenWidth) {
        int today;
        // A row is 8 cells of 13 units plus 7 gaps of 2, which is 118 units, so this scale keeps
        // the row within 92% of the screen width. An 800-pixel screen allows about 6.2.
        float scale = Math.min(maxScale, screenWidth * 0.92f / 118.0f);
        String title = WorldTime.MONTHS[time.month()] + ", \u0413\u041e\u0414 " + time.year();
        PixelFont.drawWithShadow(title, cx - PixelFont.width(title, scale) / 2.0f, top, scale, 1.0f, 0.85f, 0.4f);
        int daysInRow = 8;
        today = time.dayOfMonth();
        float cell = scale * 13.0f;
        float gap = scale * 2.0f;
        float cellH = scale * 16.0f;
        float totalW = daysInRow * cell + (daysInRow - 1) * gap;
        float left = cx - totalW / 2.0f;
        float rowTop = top + scale * 9.0f;
        for (int day = 1; day <= daysInRow; ++day) {
            float x0 = left + (day - 1) * (cell + gap);
            if (day == today) {
                GL11.glColor4f(1.0f, 0.82f, 0.25f, 0.95f);
            } else {
                // Past days get a darker backing (alpha 0.6) than future days (0.35).
                float shade = day < today ? 0.6f : 0.35f;
                GL11.glColor4f(0.0f, 0.0f, 0.0f, shade);
            }
            Hud.rect(x0, rowTop, x0 + cell, rowTop + cellH);
            String number = String.valueOf(day);
            float textX = x0 + (cell - PixelFont.width(number, scale)) / 2.0f;
            float textY = rowTop + scale * 2.0f;
            if (day == today) {
                GL11.glColor4f(0.2f, 0.12f, 0.02f, 1.0f);
                PixelFont.draw(number, textX, textY, scale);
            } else {
                float bright = day < today ? 0.5f : 1.0f;
                PixelFont.drawWithShadow(number, textX, textY, scale, bright, bright, bright);
            }
            // Each cell's moon is for the night offset from today's absolute day. With today the
            // 3rd, day 5 looks up time.day() + 2.
            int offset = day - today;
            int phase = WorldTime.moonPhaseOnNight(time.day() + offset);
            Hud.drawMoon(phase, x0 + cell / 2.0f, rowTop + scale * 11.5f, scale * 3.0f);
        }
    }

    /**
     * Draws the moon as a light square, then covers part of it with a dark band whose width grows
     * as the phase moves away from 0.
     */
    private static void drawMoon(int phase, float cx, float cy, float radius) {
        // lit runs from 1 at phase 0 to 0 at phase 4. Phase 2 gives (1 + cos(pi/2)) / 2 = 0.5, so
        // the dark band is one radius wide.
        float lit = (float)(1.0 + Math.cos(phase * Math.PI / 4.0)) / 2.0f;
        GL11.glColor4f(0.88f, 0.9f, 0.95f, 1.0f);
        Hud.rect(cx - radius, cy - radius, cx + radius, cy + radius);
        float dark = 2.0f * radius * (1.0f - lit);
        // Bands narrower than half a pixel are skipped, which covers the full-moon case at phase
        // 0.
        if (dark < 0.5f) {
            return;
        }
        GL11.glColor4f(0.2f, 0.2f, 0.27f, 1.0f);
        // Phases below 4 darken from the right edge and later phases from the left, so phase 2
        // covers the right half and phase 6 the left half.
        if (phase < 4) {
            Hud.rect(cx + radius - dark, cy - radius, cx + radius, cy + radius);
        } else {
            Hud.rect(cx - radius, cy - radius, cx - radius + dark, cy + radius);
        }
    }

    private static float fit(String text, float wanted, int availableWidth) {
        return Math.min(wanted, availableWidth * 0.94f / PixelFont.width(text, 1.0f));
    }

    private void drawTitle(String text, float scale) {
        this.drawLabel(text, scale * 2.0f, scale * 2.0f, scale);
    }

    private void drawFalls(int falls, float scale) {
        this.drawLabel("\u041f\u0410\u0414\u0415\u041d\u0418\u0419: " + falls, scale * 2.0f, scale * 10.0f, scale);
    }

    /**
     * Draws the text over a translucent black box that extends one scale unit around the text and
     * down to six units below y.
     */
    private void drawLabel(String text, float x, float y, float scale) {
        GL11.glColor4f(0.0f, 0.0f, 0.0f, 0.35f);
        Hud.rect(x - scale, y - scale, x + PixelFont.width(text, scale) + scale, y + scale * 6.0f);
        PixelFont.drawWithShadow(text, x, y, scale, 1.0f, 1.0f, 1.0f);
    }

    private void drawCrosshair(float cx, float cy, float size) {
        float gap = size * 4.0f;
        float thick = Math.max(1.0f, size / 2.0f);
        // With a white colour, this blend writes one minus the destination colour. The crosshair
        // therefore inverts whatever is behind it and stays visible on any background.
        GL11.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ZERO);
        GL11.glColor3f(1.0f, 1.0f, 1.0f);
        Hud.rect(cx - gap, cy - thick, cx + gap, cy + thick);
        // The vertical arm is drawn as two pieces that stop at the horizontal bar. Where they
        // overlapped, the pixels would be inverted twice and show the background again.
        Hud.rect(cx - thick, cy - gap, cx + thick, cy - thick);
        Hud.rect(cx - thick, cy + thick, cx + thick, cy + gap);
        // Restores the normal alpha blend that the rest of the overlay expects.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Draws one axis-aligned quad in the current colour; the caller sets the colour and any
     * texture first.
     */
    private static void rect(float x0, float y0, float x1, float y1) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x0, y0);
        GL11.glVertex2f(x0, y1);
        GL11.glVertex2f(x1, y1);
        GL11.glVertex2f(x1, y0);
        GL11.glEnd();
    }

    static String blockName(byte id) {
        return Items.name(id);
    }

    /**
     * Draws an opaque rectangle given by its origin and size instead of two corners.
     */
    private static void fill(float x, float y, float w, float h, float r, float g, float b) {
        GL11.glColor4f(r, g, b, 1.0f);
        Hud.rect(x, y, x + w, y + h);
    }

    /**
     * Works in a bar 182 units wide, multiplied by scale and centred at the bottom. Slot i starts
     * at unit 2 + 20i, so the ninth slot ends at 180, inside the 2-unit border.
     */
    private void drawHotbar(int width, int height, float scale, Hand hand) {
        int base = 182;
        int slotInset = 20;
        float left = (width - base * scale) / 2.0f;
        float top = height - 23.0f * scale;
        // Three nested fills make the dark outline, the light rim and the inner face of the bar.
        Hud.fill(left, top, base * scale, 22.0f * scale, 0.05f, 0.05f, 0.05f);
        Hud.fill(left + scale, top + scale, (base - 2) * scale, 20.0f * scale, 0.55f, 0.55f, 0.55f);
        Hud.fill(left + 2.0f * scale, top + 2.0f * scale, (base - 4) * scale, 18.0f * scale, 0.23f, 0.23f, 0.23f);
        for (int slot = 0; slot < 9; ++slot) {
            float sx = left + (2 + slot * slotInset) * scale;
            Hud.fill(sx, top + 2.0f * scale, 18.0f * scale, 18.0f * scale, 0.12f, 0.12f, 0.12f);
            Hud.fill(sx + scale, top + 3.0f * scale, 17.0f * scale, 17.0f * scale, 0.26f, 0.26f, 0.26f);
        }
        // The selection frame is drawn after the slots so it covers the selected slot's edges. It
        // starts one unit above the bar.
        float sx2 = left + (2 + hand.selected * slotInset) * scale;
        float by = top - scale;
        Hud.fill(sx2 - 3.0f * scale, by, 24.0f * scale, 24.0f * scale, 0.07f, 0.07f, 0.07f);
        Hud.fill(sx2 - 2.0f * scale, top, 22.0f * scale, 22.0f * scale, 0.9f, 0.9f, 0.9f);
        Hud.fill(sx2, top + 2.0f * scale, 18.0f * scale, 18.0f * scale, 0.2f, 0.2f, 0.2f);
        for (int i = 0; i < 9; ++i) {
            float ix = left + (2 + i * slotInset) * scale;
            byte id = hand.inventory.item(i);
            // Air is an empty slot; it gets no icon, but its damage and count are still read.
            if (id != World.AIR) {
                Hud.drawIcon(id, ix + scale, top + 3.0f * scale, ix + 17.0f * scale, top + 19.0f * scale, 1.0f, false);
            }
            int damage = hand.inventory.damage[i];
            // The bar appears only for tools that have taken damage, so an undamaged tool shows
            // none.
            if (Items.tool(id) && damage > 0) {
                // remaining is the fraction left. Damage 25 of durability 100 gives 0.75: the bar
                // fills 75% of 14 units and shifts from green toward red as it wears.
                float remaining = 1.0f - (float) damage / Items.durability(id);
                Hud.fill(ix + 2.0f * scale, top + 16.0f * scale, 14.0f * scale, 2.0f * scale, 0.0f, 0.0f, 0.0f);
                Hud.fill(ix + 2.0f * scale, top + 16.0f * scale, 14.0f * scale * remaining, scale, 1.0f - remaining, remaining, 0.1f);
            }
            // Counts of 1 or less show no number; larger counts are right-aligned to the slot's
            // lower-right corner.
            int count = hand.inventory.amounts[i];
            if (count > 1) {
                String text = "" + count;
                PixelFont.drawWithShadow(text, ix + 18.0f * scale - PixelFont.width(text, scale), top + 14.0f * scale, scale, 1.0f, 1.0f, 1.0f);
            }
        }
        // Health is rounded up to whole halves and clamped to 0..20, so 7.5 gives 8 and 25 gives
        // 20.
        int filled = Math.max(0, Math.min(20, (int)Math.ceil(this.health)));
        for (int heart = 0; heart < 10; ++heart) {
            // Each heart takes two halves. With 7 filled, hearts 0 to 2 get 2, heart 3 gets 1 and
            // the rest get 0.
            int halves = Math.max(0, Math.min(2, filled - heart * 2));
            Hud.heart(left + heart * 9 * scale, top - 12.0f * scale, scale, halves);
        }
        // When air is selected, no name is shown.
        String heldName = hand.selectedBlock() == World.AIR ? "" : Hud.blockName(hand.selectedBlock());
        // The name's scale shrinks below scale*0.8 only when the name would be wider than 95% of
        // the screen. This relies on the width at scale 1, times the scale, being the width at
        // that scale.
        float fit = Math.min(scale * 0.8f, width * 0.95f / PixelFont.width(heldName, 1.0f));
        PixelFont.drawWithShadow(heldName, (width - PixelFont.width(heldName, fit)) / 2.0f, top - InventoryInput.nameOffset(hand) * scale, fit, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Paints the HEART pattern as one scale-sized square per cell at (x, y), skipping '0' cells.
     * Nothing is drawn while CreativeControls.hideVitals() is true.
     */
    private static void heart(float x, float y, float scale, int halves) {
        if (CreativeControls.hideVitals()) {
            return;
        }
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 7; ++col) {
                char cell = HEART[row].charAt(col);
                if (cell == '0') continue;
                // '1' is the outline, '2' the inside, lit when that half of the heart is filled
                boolean full = cell == '2' && (halves == 2 || halves == 1 && col < 3);
                // Outline cells are near-black, filled inside cells bright red and empty inside
                // cells dark red; the green value is reused for blue.
                float r = cell == '1' ? 0.04f : (full ? 0.94f : 0.2f);
                float g = cell == '1' ? 0.02f : (full ? 0.08f : 0.04f);
                Hud.fill(x + col * scale, y + row * scale, scale, scale, r, g, g);
                // Full hearts get a pink highlight on row 1 at columns 1 and 4, drawn over the
                // cell just painted.
                if (!full || row != 1 || col != 1 && col != 4) continue;
                Hud.fill(x + col * scale, y + row * scale, scale, scale, 1.0f, 0.55f, 0.55f);
            }
        }
    }

    /**
     * heart() reads this grid row by row over 7 rows and 7 columns, so each string must be at
     * least seven characters long.
     */
    private static final String[] HEART = new String[]{"0110110", "1222221", "1222221", "1222221", "0122210", "0012100", "0001000"};

    /**
     * Air draws nothing. Flat item icons go to ItemIcons, torches and ladders are drawn as voxel
     * models, and everything else is a textured cube that fills 62% of the box width.
     */
    static void drawIcon(byte id, float x0, float y0, float x1, float y1, float light, boolean flat) {
        if (id == World.AIR) {
            return;
        }
        if (Items.iconItem(id)) {
            ItemIcons.draw(id, x0, y0, x1, y1, light);
            return;
        }
        System.nanoTime();
        // The cube path and the voxel path share these fixed view angles, so all icons face the
        // same way.
        double yaw = Math.toRadians(35.0);
        double pitch = Math.toRadians(28.0);
        float scale = (x1 - x0) * 0.62f;
        float cx = (x0 + x1) / 2.0f;
        float cy = (y0 + y1) / 2.0f;
        if (id == World.TORCH || World.isLadder(id)) {
            float r = light;
            float g = light;
            float b = light;
            boolean ladder = World.isLadder(id);
            float[][] src = ladder ? WorldRenderer.LADDER_VOXELS : WorldRenderer.TORCH_VOXELS;
            // Sorting a clone leaves the shared WorldRenderer array in its original order. Only
            // the outer array is copied, and the box rows are only read.
            float[][] boxes = src.clone();
            // These values are the pivot for rotation: torches turn about their middle and ladders
            // about a point near z = 0. The size factor enlarges both models beyond the cube
            // scale.
            double cy0 = ladder ? 0.5 : 0.38;
            double cz0 = ladder ? 0.06 : 0.5;
            double size = ladder ? 1.05 : 1.25;
            double sinYaw = Math.sin(yaw);
            double cosYaw = Math.cos(yaw);
            double sinPitch = Math.sin(pitch);
            double cosPitch = Math.cos(pitch);
            // depth-sort the voxels before drawing them
            Arrays.sort(boxes, Comparator.comparingDouble(b2 -> {
                // The key is the box centre's rotated depth, the same expression box() computes
                // for zr. Boxes are drawn in ascending depth, and later ones paint over earlier
                // ones because there is no depth test.
                double x = (b2[0] + b2[3]) / 2.0f - 0.5;
                double y = (b2[1] + b2[4]) / 2.0f - cy0;
                double z = (b2[2] + b2[5]) / 2.0f - cz0;
                return y * sinPitch + (-x * sinYaw + z * cosYaw) * cosPitch;
            }));
            for (float[] box : boxes) {
                // Each voxel row holds min x, y, z, then max x, y, z, then an RGB tint that is
                // scaled by light. Tile -1 draws the box untextured.
                Hud.box(box[0] - 0.5, box[1] - cy0, box[2] - cz0, box[3] - 0.5, box[4] - cy0, box[5] - cz0, yaw, pitch, cx, cy, (float) (scale * size), -1, box[6] * r, box[7] * g, box[8] * b);
            }
            return;
        }
        // Block icons use the atlas texture, with the side tile on every face of a unit cube
        // centred at the origin.
        int side = Items.sideTile(id);
        int top = Items.topTile(id);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Textures.atlas);
        Hud.box(-0.5, -0.5, -0.5, 0.5, 0.5, 0.5, yaw, pitch, cx, cy, scale, side, light, light, light);
        // When the top tile differs, a zero-height box at y = 0.5 lays it over the cube's top
        // face. Its side faces have zero area and are culled, and only the face turned toward the
        // viewer draws.
        if (top != side) {
            Hud.box(-0.5, 0.5, -0.5, 0.5, 0.5, 0.5, yaw, pitch, cx, cy, scale, top, light, light, light);
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /**
     * Projects an axis-aligned box by hand. Each corner is rotated by yaw about y, then by pitch
     * about x, then scaled, with y flipped for the downward screen axis. Only the screen position
     * and the rotated depth are kept.
     */
    private static void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double yaw, double pitch, float cx, float cy, float scale, int tile, float red, float green, float blue) {
        double[][] corners = new double[8][];
        // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, so corner 7 is (maxX, maxY, maxZ).
        for (int i = 0; i < 8; ++i) {
            double x = (i & 1) == 0 ? minX : maxX;
            double y = (i & 2) == 0 ? minY : maxY;
            double z = (i & 4) == 0 ? minZ : maxZ;
            double xr = x * Math.cos(yaw) + z * Math.sin(yaw);
            double zr = -x * Math.sin(yaw) + z * Math.cos(yaw);
            double yr = y * Math.cos(pitch) - zr * Math.sin(pitch);
            zr = y * Math.sin(pitch) + zr * Math.cos(pitch);
            corners[i] = new double[]{cx + xr * scale, cy - yr * scale, zr};
        }
        // Faces come in the order +z, -z, -x, +x, +y (top), -y (bottom), each listed in the
        // winding the culling test relies on. The shade values give the top full light and the
        // bottom half.
        int[][] quads = new int[][]{{6, 4, 5, 7}, {3, 1, 0, 2}, {2, 0, 4, 6}, {7, 5, 1, 3}, {2, 6, 7, 3}, {4, 0, 1, 5}};
        float[] shade = new float[]{0.8f, 0.8f, 0.65f, 0.65f, 1.0f, 0.5f};
        // The atlas is read as 23 tiles side by side, each the full texture height. Tile 5 spans u
        // from 5/23 to 6/23.
        float u0 = tile >= 0 ? tile / 23.0f : 0.0f;
        float u1 = tile >= 0 ? (tile + 1) / 23.0f : 0.0f;
        float[][] uv = new float[][]{{u0, 0.0f}, {u0, 1.0f}, {u1, 1.0f}, {u1, 0.0f}};
        GL11.glBegin(GL11.GL_QUADS);
        for (int f = 0; f < quads.length; ++f) {
            double[] a = corners[quads[f][0]];
            double[] b = corners[quads[f][1]];
            double[] c = corners[quads[f][2]];
            // skip faces turned away from the viewer
            double cross = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
            // Only negative cross products draw, which also drops faces seen edge-on or collapsed
            // to zero area.
            if (cross >= 0.0) continue;
            GL11.glColor4f(red * shade[f], green * shade[f], blue * shade[f], 1.0f);
            for (int v = 0; v < 4; ++v) {
                double[] p = corners[quads[f][v]];
                if (tile >= 0) {
                    GL11.glTexCoord2f(uv[v][0], uv[v][1]);
                }
                GL11.glVertex2f((float) p[0], (float) p[1]);
            }
        }
        GL11.glEnd();
    }
}
