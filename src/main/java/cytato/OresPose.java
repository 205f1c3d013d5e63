/*
 * Tilts a swimming player's body and renders it. bodyPitch lays the body along the view direction,
 * and headPitch offsets the head so it stays level with the body. begin always pushes a matrix, so
 * each begin must be paired with end.
 */
package cytato;

import org.lwjgl.opengl.GL11;

final class OresPose {
    static boolean moving(Player player) { return player.onGround || player.swimming; }

    static float bodyPitch(Player player) {
        if (!player.swimming) return 0f;
        float pitch = Math.max(-90f, Math.min(90f, player.pitch));
        // Example: pitch 30 gives body -120 and head 30 - 120 = -90.
        return -90f - pitch;
    }

    static float headPitch(Player player) { return player.pitch + bodyPitch(player); }

    static void begin(Player player) {
        GL11.glPushMatrix();
        if (!player.swimming) return;
        // tilt the body around a pivot above the feet while swimming
        GL11.glTranslated(player.x, player.y + .32, player.z);
        GL11.glRotatef(-player.yaw, 0, 1, 0);
        GL11.glRotatef(bodyPitch(player), 1, 0, 0);
        GL11.glRotatef(player.yaw, 0, 1, 0);
        GL11.glTranslated(-player.x, -player.y - .90, -player.z);
    }

    static void end() { GL11.glPopMatrix(); }
}
