/*
 * Places the view for three modes (0 first person, 1 behind, 2 in front) starting from the
 * player's eye. In modes 1 and 2, `update` moves the camera up to 4 blocks along the view
 * direction, stopping before any point where a corner of a small cube would enter a solid block.
 */
package cytato;

/** Режимы: первое лицо → сзади → спереди; проверка блоков не пускает камеру в стены. */
final class Camera {
    int mode;
    double x, y, z, distance;
    float yaw, pitch;

    void cycle() { mode = (mode + 1) % 3; }
    String label() { return mode == 1 ? "СЗАДИ" : mode == 2 ? "СПЕРЕДИ" : "ПЕРВОЕ ЛИЦО"; }
    boolean visibleAvatar() { return mode != 0 && distance > 0.7; }

    void update(Player player, World world) {
        x = player.x; y = player.y + player.eye; z = player.z;
        yaw = player.yaw; pitch = player.pitch; distance = 0;
        if (mode == 0) return;
        double radY = Math.toRadians(player.yaw), radP = Math.toRadians(player.pitch), side = mode == 1 ? -1 : 1;
        double dirX = Math.sin(radY) * Math.cos(radP) * side, dirY = -Math.sin(radP) * side,
                dirZ = -Math.cos(radY) * Math.cos(radP) * side;
        // Steps of 0.1 are tested at the 8 corners, ±0.16, of a cube; `distance` keeps the last
        // clear step, and stays 0 if even 0.1 is blocked.
        for (double step = 0.1; step <= 4.0; step += 0.1) {
            boolean blocked = false;
            for (int ox = -1; ox <= 1; ox += 2) for (int oy = -1; oy <= 1; oy += 2) for (int oz = -1; oz <= 1; oz += 2)
                if (world.isSolid((int) Math.floor(x + dirX * step + ox * 0.16),
                        (int) Math.floor(y + dirY * step + oy * 0.16),
                        (int) Math.floor(z + dirZ * step + oz * 0.16))) blocked = true;
            if (blocked) break;
            distance = step;
        }
        x += dirX * distance; y += dirY * distance; z += dirZ * distance;
        // The front view turns to face the player, and negating pitch mirrors the vertical tilt to
        // match.
        if (mode == 2) { yaw += 180; pitch = -pitch; }
    }
}
