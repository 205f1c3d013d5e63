/*
 * Draws the player as textured boxes with immediate-mode OpenGL, using a skin PNG read from
 * skins/current.png under PostMusic.home(). render() first calls ensureLoaded(), which checks the
 * file at most once a second and rebuilds the texture only when its modification time changes. It
 * then draws legs, body, arms and head through limb(), cube() and quad(), which map each box face
 * onto a 64-pixel texture layout. The texture binding and GL attributes are saved before drawing
 * and restored after it, and close() frees the texture; all of these need a current GL context.
 */
package cytato;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Renders the player with the local skin texture. */
final class PostSkinModel {
    /**
     * texture is the GL name, 0 when none is loaded; nextCheck throttles file checks; lastModified
     * is the loaded file's time, -1 when none; oldFormat marks a 64 by 32 skin.
     */
    private static int texture;
    private static long nextCheck;
    private static long lastModified = -1;
    private static boolean oldFormat;

    private PostSkinModel() {
    }

    static boolean render(Player player, int ticks, float walk, byte time, float pitch) {
        boolean source = ensureLoaded();
        boolean held = false;
        // With no skin texture nothing is drawn and false is returned.
        if (!source) {
            if (held) {
                ItemModels.skinHeld(player, walk, time, pitch);
            }
            return false;
        }
        // Saved here and rebound at the end so the caller's texture binding is untouched.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT | GL11.GL_CURRENT_BIT);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // Culling is off so every face draws whatever its winding.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glColor4f(1, 1, 1, 1);
        GL11.glPushMatrix();
        GL11.glTranslated(player.x, player.y, player.z);
        GL11.glRotatef(-player.yaw, 0, 1, 0);
        // Limbs on opposite sides get opposite signs of this value, which is 24 times sin(walk)
        // while moving and 0 otherwise, before skinArmAngle turns it into each rotation.
        float swing = OresPose.moving(player) ? (float) Math.sin(walk) * 24 : 0;
        limb(-.115f, .73f, 0, -swing, -.225f, 0, -.115f, 0, .73f, .115f, 0, 16, 4, 12, 4);
        // A 64 by 32 skin has no separate second-limb area, so the second leg and arm reuse the
        // regions of the first ones.
        limb(.115f, .73f, 0, swing, 0, 0, -.115f, .225f, .73f, .115f, oldFormat ? 0 : 16, oldFormat ? 16 : 48, 4, 12, 4);
        cube(-.22f, .73f, -.115f, .22f, 1.39f, .115f, 16, 16, 8, 12, 4);
        limb(-.33f, 1.33f, 0, swing, -.44f, .67f, -.115f, -.22f, 1.39f, .115f, 40, 16, 4, 12, 4);
        limb(.33f, 1.33f, 0, -swing, .22f, .67f, -.115f, .44f, 1.39f, .115f, oldFormat ? 40 : 32, oldFormat ? 16 : 48, 4, 12, 4);
        GL11.glPushMatrix();
        // The head pivots at neck height 1.4, so pitch tilts it around its base.
        GL11.glTranslatef(0, 1.4f, 0);
        GL11.glRotatef(-OresPose.headPitch(player), 1, 0, 0);
        cube(-.225f, 0, -.225f, .225f, .45f, .225f, 0, 0, 8, 8, 8);
        GL11.glPopMatrix();
        GL11.glPopMatrix();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL11.glPopAttrib();
        // The held item is drawn after the skin's GL state has been restored.
        ItemModels.skinHeld(player, walk, time, pitch);
        return true;
    }

    /**
     * Rotates a box about the x axis through its pivot (px, py, pz), at the hip or shoulder, by
     * translating there, rotating and translating back.
     */
    private static void limb(float px, float py, float pz, float sourceSwing, float x1, float y1, float z1,
            float x2, float y2, float z2, int u, int v, int w, int h, int d) {
        float angle = PostActions.skinArmAngle(px, py, sourceSwing);
        GL11.glPushMatrix();
        GL11.glTranslatef(px, py, pz);
        GL11.glRotatef(angle, 1, 0, 0);
        GL11.glTranslatef(-px, -py, -pz);
        cube(x1, y1, z1, x2, y2, z2, u, v, w, h, d);
        GL11.glPopMatrix();
    }

    /**
     * u, v is the top-left of the box's texture net and w, h, d are its width, height and depth in
     * pixels; the head (0, 0, 8, 8, 8) puts the front face at 8, 8, the back at 24, 8, the top at
     * 8, 0 and the bottom at 16, 0.
     */
    private static void cube(float x1, float y1, float z1, float x2, float y2, float z2,
            int u, int v, int w, int h, int d) {
        GL11.glBegin(GL11.GL_QUADS);
        quad(x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, u + d, v + d, w, h);
        quad(x2, y1, z2, x1, y1, z2, x1, y2, z2, x2, y2, z2, u + d + w + d, v + d, w, h);
        quad(x1, y1, z2, x1, y1, z1, x1, y2, z1, x1, y2, z2, u, v + d, d, h);
        quad(x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, u + d + w, v + d, d, h);
        quad(x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, u + d, v, w, d);
        quad(x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, u + d + w, v, w, d);
        GL11.glEnd();
    }

    private static void quad(float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            int u, int v, int w, int h) {
        // Divides by 64 because the uploaded texture is always 64 by 64; u 8 with w 8 spans 0.125
        // to 0.25.
        float left = u / 64f;
        float right = (u + w) / 64f;
        float top = v / 64f;
        float bottom = (v + h) / 64f;
        // V is flipped because ensureLoaded uploads image rows bottom first, so image row v lands
        // at 1 - v/64.
        GL11.glTexCoord2f(left, 1 - bottom);
        GL11.glVertex3f(x1, y1, z1);
        GL11.glTexCoord2f(right, 1 - bottom);
        GL11.glVertex3f(x2, y2, z2);
        GL11.glTexCoord2f(right, 1 - top);
        GL11.glVertex3f(x3, y3, z3);
        GL11.glTexCoord2f(left, 1 - top);
        GL11.glVertex3f(x4, y4, z4);
    }

    private static boolean ensureLoaded() {
        long now = System.currentTimeMillis();
        // Between checks, the current texture is reported without touching the file.
        if (now < nextCheck) {
            return texture != 0;
        }
        nextCheck = now + 1000;
        Path file = PostMusic.home().resolve("skins/current.png");
        try {
            // A missing file frees the texture, so render stops drawing the skin.
            if (!Files.isRegularFile(file)) {
                close();
                lastModified = -1;
                return false;
            }
            long changed = Files.getLastModifiedTime(file).toMillis();
            if (texture != 0 && changed == lastModified) {
                return true;
            }
            BufferedImage image = ImageIO.read(file.toFile());
            if (image == null || image.getWidth() != 64
                    || (image.getHeight() != 64 && image.getHeight() != 32)) {
                // An image of the wrong size keeps any earlier texture; lastModified is not
                // updated, so the file is read again at the next check.
                return texture != 0;
            }
            ByteBuffer pixels = BufferUtils.createByteBuffer(64 * 64 * 4);
            for (int y = 63; y >= 0; y--) {
                for (int x = 0; x < 64; x++) {
                    // A 64 by 32 image leaves the lower half as zero bytes, fully transparent;
                    // each ARGB pixel is written as R, G, B, A bytes.
                    int argb = y < image.getHeight() ? image.getRGB(x, y) : 0;
                    pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8))
                            .put((byte) argb).put((byte) (argb >> 24));
                }
            }
            pixels.flip();
            oldFormat = image.getHeight() == 32;
            // The new texture is built before the old one is deleted, and the earlier binding is
            // restored afterwards.
            int replacement = GL11.glGenTextures();
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, replacement);
            // Nearest filtering keeps the pixel edges sharp.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 64, 64, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            if (texture != 0) {
                GL11.glDeleteTextures(texture);
            }
            texture = replacement;
            lastModified = changed;
            return true;
        } catch (Exception exception) {
            // On error the earlier texture, if any, stays in use.
            System.err.println("CytaTo: local skin unavailable: " + exception.getMessage());
            return texture != 0;
        }
    }

    /**
     * Also called by ensureLoaded when the file disappears; needs the GL context current.
     */
    static void close() {
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
            texture = 0;
        }
    }
}
