/*
 * Keeps a single home mark per single-player save in a 29-byte file and draws a HUD line pointing
 * to it. Static state caches the resolved file path and the loaded mark. load re-reads only when
 * the save's path changes, and reset clears both so the next access reloads. onKey handles F6
 * (store the player's position as visible) and F7 (flip visibility), writing the new mark before
 * adopting it, while render and home read the cached mark. Keys and the HUD work only while
 * available holds.
 */
package cytato;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_F6;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_F7;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Метка дома для одиночного сохранения. Файл waypoint.dat в папке сохранения
 * хранит сигнатуру, координаты x, y, z и признак видимости указателя.
 * <p>
 * Управление:
 * <ul>
 *   <li>F6 — сохранить текущие координаты игрока как метку дома.</li>
 *   <li>F7 — показать или скрыть указатель дома в HUD.</li>
 * </ul>
 */
final class PostWaypoints {
    /**
     * Written first in the file and checked by read; any other value makes the file count as
     * damaged.
     */
    static final int MAGIC = 0x50575031;

    /** Сохранённая метка дома и видимость её указателя. */
    record Mark(double x, double y, double z, boolean visible) {}

    /**
     * Normalized absolute path of the file the cached mark came from; null forces the next load to
     * read again.
     */
    private static Path current;
    private static Mark mark;

    static void reset() {
        current = null;
        mark = null;
    }

    /**
     * True only in an active, loaded, offline game with a save, and only while no menu, inventory,
     * furnace screen, chat or death screen is open.
     */
    private static boolean available(Game game) {
        return game.active && !game.loading && !game.net.online && game.currentSave != null
                && !game.menu.open() && !game.inventoryScreen.open && !game.furnaceScreen.open
                && !game.chat.isOpen() && !PostDeath.active();
    }

    /** Читает метку; {@code null}, если файла нет. Повреждённый файл или координаты вне мира дают IOException. */
    static Mark read(Path path, World world) throws IOException {
        if (!Files.isRegularFile(path)) { return null; }
        try (DataInputStream stream = new DataInputStream(Files.newInputStream(path))) {
            // 29 bytes is the exact layout: a 4-byte int, three 8-byte doubles and one boolean
            // byte. Any other size fails before a field is read.
            if (Files.size(path) != 29L || stream.readInt() != MAGIC) {
                throw new IOException("Invalid waypoint format");
            }
            double x = stream.readDouble();
            double y = stream.readDouble();
            double z = stream.readDouble();
            boolean visible = stream.readBoolean();
            // Summing the three values is a single finiteness test, because a NaN or infinite
            // coordinate makes the sum non-finite. x and z must lie within the world's width and
            // depth, and y must be from 0 up to 16 above the world height.
            if (!Double.isFinite(x + y + z) || x < 0.0 || z < 0.0 || x >= world.width() || z >= world.depth()
                    || y < 0.0 || y > world.height() + 16) {
                throw new IOException("Invalid waypoint coordinates");
            }
            return new Mark(x, y, z, visible);
        }
    }

    static void write(Path path, Mark mark) throws IOException {
        // Emits the same field order and types that read expects, through AtomicSaves.write.
        AtomicSaves.write(path, stream -> {
            stream.writeInt(MAGIC);
            stream.writeDouble(mark.x);
            stream.writeDouble(mark.y);
            stream.writeDouble(mark.z);
            stream.writeBoolean(mark.visible);
        });
    }

    private static void load(Game game) {
        java.nio.file.Path path = game.currentSave.directory().resolve("waypoint.dat").toAbsolutePath().normalize();
        // For the same save as last time, the cached mark is kept, including null after a failed
        // read, so the file is not re-read every frame.
        if (path.equals(current)) { return; }
        current = path;
        // Cleared before reading so that a damaged or missing file leaves no mark carried over
        // from the previous save.
        mark = null;
        try {
            mark = read(path, game.world);
        } catch (IOException exception) {
            game.chat.system("Путевая метка повреждена. F6 создаст новую метку.");
        }
    }

    /**
     * Returns true when the key press is consumed, including refusals reported in chat; false lets
     * other handlers see the key.
     */
    static boolean onKey(Game game, int key, int action) {
        if (action != GLFW_PRESS || (key != GLFW_KEY_F6 && key != GLFW_KEY_F7) || !available(game)) { return false; }
        load(game);
        // Uses the same finiteness and height limits as read, so an accepted F6 mark passes read's
        // y test.
        if (key == GLFW_KEY_F6 && (!Double.isFinite(game.player.x + game.player.y + game.player.z)
                || game.player.y < 0 || game.player.y > game.world.height() + 16)) {
            game.chat.system("Поставьте метку на безопасной высоте мира.");
            return true;
        }
        Mark next;
        if (key == GLFW_KEY_F6) {
            next = new Mark(game.player.x, game.player.y, game.player.z, true);
        } else {
            if (mark == null) {
                game.chat.system("F6 — поставить метку дома. F7 — показать или скрыть.");
                return true;
            }
            // F7 меняет только видимость, координаты остаются прежними.
            next = new Mark(mark.x, mark.y, mark.z, !mark.visible);
        }
        try {
            write(current, next);
            // The cache is replaced only after the write succeeds, so a failed write keeps the
            // previous mark in memory, as the chat message says.
            mark = next;
            game.chat.system(key == GLFW_KEY_F6
                    ? "Метка дома сохранена. F7 — показать или скрыть."
                    : mark.visible
                    ? "Указатель дома включён."
                    : "Указатель дома скрыт.");
        } catch (IOException exception) {
            game.chat.system("Не удалось сохранить метку. Предыдущая метка оставлена.");
        }
        return true;
    }

    /**
     * bearing is 0 when the target lies toward -z and 90 when it lies toward +x. Adding 540 before
     * % 360 and subtracting 180 wraps bearing - yaw into [-180, 180) while the sum stays
     * non-negative. Example: dx = 0, dz = -10 gives bearing 0; with yaw 90, (0 - 90 + 540) % 360 -
     * 180 = -90, so the arrow is "<".
     */
    static String direction(double dx, double dz, float yaw) {
        double bearing = Math.toDegrees(Math.atan2(dx, -dz));
        double relative = (bearing - yaw + 540.0) % 360.0 - 180.0;
        if (Math.abs(relative) < 45.0) { return "^"; }
        if (relative >= 45.0 && relative < 135.0) { return ">"; }
        if (relative <= -45.0 && relative > -135.0) { return "<"; }
        return "v";
    }

    static void render(Game game) {
        if (!available(game)) { return; }
        load(game);
        if (mark == null || !mark.visible) { return; }
        double dx = mark.x - game.player.x, dz = mark.z - game.player.z;
        // Distance is horizontal only. The height difference is shown separately, rounded and
        // signed: 2.6 above gives "+3", and equal height gives "+0".
        long distance = Math.round(Math.hypot(dx, dz));
        int verticalDelta = (int) Math.round(mark.y - game.player.y);
        Ui.begin(game.fbWidth, game.fbHeight);
        float boxX = 278f, boxY = 31f, boxW = 266f, boxH = 25f;
        Ui.rect(boxX, boxY, boxW, boxH, 0.04f, 0.08f, 0.04f, 0.80f);
        String arrow = direction(dx, dz, game.player.yaw);
        String vertical = (verticalDelta >= 0 ? "+" : "") + verticalDelta;
        Ui.text(arrow + "  ДОМ  " + distance + " М  " + vertical, boxX + 11, boxY + 8, 1.5f, 0.80f, 1.0f, 0.68f);
    }

    /** Метка дома текущего сохранения или {@code null}, если её нет. */
    static Mark home(Game game) {
        // Unlike render, this skips the available check, so an open menu or chat does not hide the
        // mark from callers.
        if (game.currentSave == null) return null;
        load(game);
        return mark;
    }
}
