/*
 * Keeps one fall counter that is read from a properties file in the working directory by load and
 * rewritten in full after every increment. Read errors leave the count at zero, and write errors
 * are only printed.
 */
package cytato;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Счётчик падений, хранится в stats.properties.
 * При ошибке чтения или записи игра продолжает идти.
 */
final class Stats {
    private static final Path FILE = Path.of("stats.properties");

    int falls;

    static Stats load() {
        Stats stats = new Stats();
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // A missing key falls back to "0", and negative stored values are clamped, so
            // "falls=-3" loads as 0; any parse or read failure keeps the fresh zero.
            stats.falls = Math.max(0, Integer.parseInt(properties.getProperty("falls", "0").trim()));
        } catch (NumberFormatException | IOException ignored) {
            // нет файла или он испорчен — начинаем с нуля
        }
        return stats;
    }

    void addFall() {
        falls++;
        // Each fall is saved at once; if the write fails, the in-memory count stays incremented.
        save();
    }

    private void save() {
        // The text block ends right after "falls=", so the number and newline are appended
        // directly; the whole file is overwritten, so any other keys in it are not kept.
        String text = """
                # Cytato: статистика. Стереть файл можно, но позор останется в памяти
                falls=""" + falls + "\n";
        try { Files.writeString(FILE, text, StandardCharsets.UTF_8); }
        catch (IOException e) { System.out.println("Не получилось сохранить статистику: " + e); }
    }
}
