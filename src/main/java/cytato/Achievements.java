/*
 * Tracks which fixed achievements are unlocked, rewriting achievements.properties on each new one
 * and queueing its title as a pop-up. The game loop calls update to age the front pop-up and
 * render to draw it, so titles show one after another for four seconds each.
 */
package cytato;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/** Unlocked achievements, kept in achievements.properties, with a pop-up for each new one. */
final class Achievements {
    /**
     * Only ids listed here are read back by load and counted by count.
     */
    static final String[][] ALL = {
            {"jump", "ПЕРВЫЙ ПРЫЖОК"},
            {"fall", "ПАДЕНИЕ С ВЫСОТЫ"},
            {"height", "ПОДНЯТЬСЯ ВЫШЕ 5 БЛОКОВ"},
            {"dig", "ДОБЫТЬ ПЕРВЫЙ БЛОК"},
            {"stone", "ДОБЫТЬ КАМЕНЬ"},
            {"build", "ПОСТАВИТЬ ПЕРВЫЙ БЛОК"},
            {"roof", "ПЕРЕЖДАТЬ ДОЖДЬ ПОД КРЫШЕЙ"},
            {"stars", "СМОТРЕТЬ НА ЗВЁЗДЫ 3 СЕКУНДЫ"},
    };
    private static final Path FILE = Path.of("achievements.properties");
    private static final float POPUP_SECONDS = 4;

    private final Set<String> unlocked = new LinkedHashSet<>();
    private final ArrayDeque<String> popups = new ArrayDeque<>();
    private float popupTime;

    static Achievements load() {
        Achievements achievements = new Achievements();
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // Values are trimmed and matched without case, so " TRUE " counts.
            for (String[] achievement : ALL)
                if (Boolean.parseBoolean(properties.getProperty(achievement[0], "false").trim()))
                    achievements.unlocked.add(achievement[0]);
        } catch (IOException | IllegalArgumentException ignored) {
            // No file or a broken one: nothing unlocked yet.
        }
        return achievements;
    }

    void unlock(String id) {
        // A repeated unlock adds no pop-up and skips the write.
        if (!unlocked.add(id)) return;
        popups.add(title(id));
        Properties properties = new Properties();
        // The whole set is written each time; a failed write is only printed, and the unlock still
        // holds for this run.
        for (String open : unlocked) properties.setProperty(open, "true");
        try (var writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
            properties.store(writer, "Cytato achievements");
        } catch (IOException e) {
            System.out.println("Не получилось сохранить достижения: " + e);
        }
    }

    private static String title(String id) {
        for (String[] achievement : ALL) if (achievement[0].equals(id)) return achievement[1];
        // An id not in ALL shows upper-cased; it is saved but not read back by load.
        return id.toUpperCase();
    }

    boolean has(String id) { return unlocked.contains(id); }

    int count() {
        int count = 0;
        for (String[] achievement : ALL) if (unlocked.contains(achievement[0])) count++;
        return count;
    }

    void update(float dt) {
        if (popups.isEmpty()) return;
        popupTime += dt;
        // At 60 frames a second, with dt near 0.017, a title goes after about 240 frames and the
        // timer restarts for the next one.
        if (popupTime >= POPUP_SECONDS) {
            popups.poll();
            popupTime = 0;
        }
    }

    void render(int width, int height, boolean show) {
        // update keeps timing while show is false, so hidden pop-ups still expire.
        if (!show || popups.isEmpty()) return;
        Ui.begin(width, height);
        Ui.rect(287, 40, 280, 48, .05f, .05f, .05f, .85f);
        Ui.center("ДОСТИЖЕНИЕ!", 48, 2, 1, .9f, .3f);
        Ui.center(popups.peek(), 70, 1.6f, 1, 1, 1);
    }
}
