/*
 * Draws axis-aligned boxes in OpenGL immediate mode, so it needs a current GL context on the
 * calling thread.
 */
package cytato;

import org.lwjgl.opengl.GL11;

/** Shared model drawing. */
final class MeshUtil {
    private MeshUtil() {}

    /** A box shaded per face, in its own glBegin/glEnd. */
    static void box(float x0, float y0, float z0, float x1, float y1, float z1,
                    float r, float g, float b, float light) {
        GL11.glBegin(GL11.GL_QUADS);
        // Faces are dimmed by fixed factors times light: top full, bottom 0.5, the two z faces
        // 0.85 and the two x faces 0.7; e.g. r=1 and light=0.8 give top red 0.8 and bottom red
        // 0.4.
        GL11.glColor4f(r * light, g * light, b * light, 1);
        GL11.glVertex3f(x0,y1,z0); GL11.glVertex3f(x0,y1,z1); GL11.glVertex3f(x1,y1,z1); GL11.glVertex3f(x1,y1,z0);
        GL11.glColor4f(r * 0.5f * light, g * 0.5f * light, b * 0.5f * light, 1);
        GL11.glVertex3f(x0,y0,z1); GL11.glVertex3f(x0,y0,z0); GL11.glVertex3f(x1,y0,z0); GL11.glVertex3f(x1,y0,z1);
        GL11.glColor4f(r * 0.85f * light, g * 0.85f * light, b * 0.85f * light, 1);
        GL11.glVertex3f(x1,y0,z0); GL11.glVertex3f(x0,y0,z0); GL11.glVertex3f(x0,y1,z0); GL11.glVertex3f(x1,y1,z0);
        GL11.glVertex3f(x0,y0,z1); GL11.glVertex3f(x1,y0,z1); GL11.glVertex3f(x1,y1,z1); GL11.glVertex3f(x0,y1,z1);
        GL11.glColor4f(r * 0.7f * light, g * 0.7f * light, b * 0.7f * light, 1);
        GL11.glVertex3f(x0,y0,z0); GL11.glVertex3f(x0,y0,z1); GL11.glVertex3f(x0,y1,z1); GL11.glVertex3f(x0,y1,z0);
        GL11.glVertex3f(x1,y0,z1); GL11.glVertex3f(x1,y0,z0); GL11.glVertex3f(x1,y1,z0); GL11.glVertex3f(x1,y1,z1);
        GL11.glEnd();
    }
}
