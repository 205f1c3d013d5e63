/*
 * Loads bundled PNG resources and feeds them to GLFW and OpenGL. `apply` sets the window icon from
 * the icon image, and a failure there is only logged. `logo` uploads the logo as a texture on its
 * first successful call and caches its name in `logoTexture`; each later call just draws a
 * textured quad. `close` deletes that texture and resets the cache, so a later `logo` call would
 * upload it again. The GL calls need a current context.
 */
package cytato;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Загрузка и использование изображений бренда Cytato. */
final class Branding {
    static { ImageIO.setUseCache(false); }
    /**
     * Zero means "not uploaded yet", since OpenGL never hands out 0 as a texture name.
     */
    private static int logoTexture;

    /**
     * Throws `IOException` when the resource is absent or `ImageIO` cannot decode it, so callers
     * never receive null.
     */
    static BufferedImage icon() throws IOException {
        try (InputStream in = Branding.class.getResourceAsStream("/branding/icon256.png")) {
            if (in == null) throw new IOException("Нет значка Cytato");
            BufferedImage image = ImageIO.read(in);
            if (image == null) throw new IOException("Повреждён значок Cytato");
            return image;
        }
    }

    static void apply(long window) {
        try {
            BufferedImage image = icon();
            int width = image.getWidth(), height = image.getHeight();
            // `getRGB` yields one packed ARGB int per pixel, row by row from the top-left.
            int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
            ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
            // Reorders each ARGB int into R, G, B, A bytes, the layout GLFW icons expect; for
            // example, 0x80FF0000 becomes FF 00 00 80.
            for (int pixel : argb) pixels.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >> 24));
            // Flip rewinds the buffer so GLFW reads from the first byte up to the amount written.
            pixels.flip();
            // The struct buffer is allocated off-heap and freed when the try block closes.
            try (GLFWImage.Buffer icons = GLFWImage.malloc(1)) {
                icons.position(0).width(width).height(height).pixels(pixels);
                GLFW.glfwSetWindowIcon(window, icons);
            }
        } catch (IOException exception) {
            // A missing or broken icon is not fatal; the window simply keeps its default icon.
            System.err.println("Значок игры: " + exception.getMessage());
        }
    }

    static void logo(float x, float y, float width, float height) {
        if (logoTexture == 0) {
            try (InputStream in = Branding.class.getResourceAsStream("/branding/logo.png")) {
                // Returns without drawing and leaves `logoTexture` at 0, so the load is retried on
                // the next call.
                if (in == null) return;
                BufferedImage image = ImageIO.read(in);
                int imageWidth = image.getWidth(), imageHeight = image.getHeight();
                int[] argb = image.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
                ByteBuffer pixels = BufferUtils.createByteBuffer(imageWidth * imageHeight * 4);
                // Same ARGB-to-RGBA byte reordering as in `apply`, here matching `GL_RGBA` with
                // `GL_UNSIGNED_BYTE`.
                for (int pixel : argb) pixels.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >> 24));
                pixels.flip();
                logoTexture = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, logoTexture);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, imageWidth, imageHeight, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                // Edge clamping keeps linear filtering from blending in texels of the opposite
                // border along the quad's edges.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            } catch (IOException exception) { System.err.println(exception); return; }
        }
        // Saves the colour, enable flags and texture binding so the blend and texture state set
        // here is restored by `glPopAttrib`.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glEnable(GL11.GL_TEXTURE_2D); GL11.glEnable(GL11.GL_BLEND);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, logoTexture); GL11.glColor4f(1, 1, 1, 1);
        GL11.glBegin(GL11.GL_QUADS);
        // Texture row 0 is the image's top row, so it lands at `y`; in a y-down projection the
        // logo appears upright.
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(x + width, y);
        GL11.glTexCoord2f(1, 1); GL11.glVertex2f(x + width, y + height);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(x, y + height);
        GL11.glEnd();
        GL11.glPopAttrib();
    }

    static void close() { if (logoTexture != 0) { GL11.glDeleteTextures(logoTexture); logoTexture = 0; } }
}
