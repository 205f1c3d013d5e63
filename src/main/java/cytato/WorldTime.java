package cytato;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Время мира. Офлайн оно тикает локально и сохраняется в world.properties,
 *  онлайн — вычисляется из сетевого времени (см. syncOnline). */
final class WorldTime {
    /** 1 минута игры за секунду жизни: сутки = 24 минуты, месяц = 8 суток,
     *  год = 12 месяцев. */
    static final double GAME_MINUTES_PER_SECOND = 1.0;
    /** Длина суток в игровых минутах. */
    static final int MINUTES_PER_DAY = 1440;
    /** Старт — 06:00 первых суток. */
    private static final double START = 6 * 60;
    private static final float SAVE_EVERY = 10f;
    private static final Path FILE = Path.of("world.properties");

    private Path file = FILE;
    private double minutes = START;
    private float sinceSave;
    /** В онлайне время берётся из сети и никогда не сохраняется. */
    private boolean online;

    // Лунный цикл: 8 фаз.
    static final String[] MOON_NAMES = {"ПОЛНАЯ", "УБЫВАЮЩАЯ", "ПОСЛЕДНЯЯ ЧЕТВЕРТЬ", "СТАРАЯ",
        "НОВОЛУНИЕ", "МОЛОДАЯ", "ПЕРВАЯ ЧЕТВЕРТЬ", "РАСТУЩАЯ"};
    /** Длина месяца в сутках — единый ритм и фаз луны, и месяцев (ровно 8 фаз = 8 суток). */
    static final int DAYS_PER_MONTH = 8;
    /** Названия месяцев в именительном падеже; родительный — в MONTHS_OF. */
    static final String[] MONTHS = {"ЯНВАРЬ", "ФЕВРАЛЬ", "МАРТ", "АПРЕЛЬ", "МАЙ", "ИЮНЬ", "ИЮЛЬ",
        "АВГУСТ", "СЕНТЯБРЬ", "ОКТЯБРЬ", "НОЯБРЬ", "ДЕКАБРЬ"};
    private static final String[] MONTHS_OF = {"ЯНВАРЯ", "ФЕВРАЛЯ", "МАРТА", "АПРЕЛЯ", "МАЯ", "ИЮНЯ", "ИЮЛЯ",
        "АВГУСТА", "СЕНТЯБРЯ", "ОКТЯБРЯ", "НОЯБРЯ", "ДЕКАБРЯ"};
    // Календарь начинается с месяца с этим индексом (МАРТ).
    private static final int START_MONTH = 2;

    static WorldTime load() { return load(FILE); }

    static WorldTime load(Path file) {
        WorldTime wt = new WorldTime();
        // The path is set before reading, so a missing or unreadable file still leaves the 06:00
        // start and later saves go to this path.
        wt.file = file;
        Properties p = new Properties();
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
            double m = Double.parseDouble(p.getProperty("minutes", "").trim());
            // NaN, negative and infinite values fail this check and keep the start time. A missing
            // or blank key throws NumberFormatException and does the same.
            if (m >= 0 && !Double.isInfinite(m)) wt.minutes = m;
        } catch (NumberFormatException | IOException ignored) {}
        return wt;
    }

    /** Переключение на сетевое время. */
    void goOnline() {
        online = true;
        syncOnline();
    }

    boolean isOnline() {
        return online;
    }

    /** Локальное время в онлайне: от сетевых часов за вычетом эпох (по 30 суток каждая)
     *  плюс сдвиг, присланный сервером (Net.timeShift). */
    private void syncOnline() {
        // Each epoch subtracts 30 days of 1440 minutes, that is 43200 seconds at one minute per
        // second. Example: Net.now() = 50,000,000 and epoch 1 give 50000 − 43200 + 360 = 7160
        // minutes plus the shift, which is day 5, 23:20.
        minutes = START + (Net.now() / 1000.0 - Net.epoch() * (30.0 * MINUTES_PER_DAY)) * GAME_MINUTES_PER_SECOND + Net.timeShift();
    }

    /** Онлайновый тик времени. */
    void updateOnline() {
        if (online) syncOnline();
    }

    /** Офлайн-тик игровых минут с периодическим сохранением. В онлайне время
     *  ведёт сеть. */
    void update(float dt) {
        if (online) syncOnline();
        else {
            minutes += dt * GAME_MINUTES_PER_SECOND;
            sinceSave += dt;
            // save() resets sinceSave, so this writes about once per 10 seconds of offline play.
            if (sinceSave >= SAVE_EVERY) save();
        }
    }

    double total() { return minutes; }

    /** 1-индексированные сутки (первые — день 1). */
    int day() { return (int) (minutes / MINUTES_PER_DAY) + 1; }

    /** Время с полуночи: 0 = 00:00, 1440 = следующая полночь. */
    double minutesOfDay() { return minutes % MINUTES_PER_DAY; }

    /** Фаза луны (индекс MOON_NAMES): одна на ночь, сменяется в полдень; до первого
     *  полудня — фаза 0. */
    int moonPhase() { return Math.floorMod(Math.max(0, (int) Math.floor((minutes - MINUTES_PER_DAY / 2.0) / MINUTES_PER_DAY)), MOON_NAMES.length); }

    /** Фаза луны ночи 1-индексированных суток day. День 1 — полнолуние. */
    static int moonPhaseOnNight(int day) { return Math.floorMod(day - 1, MOON_NAMES.length); }

    /** День месяца (1–8). */
    int dayOfMonth() { return (day() - 1) % DAYS_PER_MONTH + 1; }

    /** Индекс месяца в MONTHS. */
    int month() { return (START_MONTH + (day() - 1) / DAYS_PER_MONTH) % MONTHS.length; }

    /** 1-индексированный игровой год. */
    int year() { return (START_MONTH + (day() - 1) / DAYS_PER_MONTH) / MONTHS.length + 1; }

    /** Часы и минуты суток в формате ЧЧ:ММ. */
    String clock() {
        // The cast drops fractional minutes, so 870.9 shows as 14:30.
        int m = (int) (minutes % MINUTES_PER_DAY);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    /** Текст для HUD: «3 МАРТА, 14:30». */
    String text() { return dayOfMonth() + " " + MONTHS_OF[month()] + ", " + clock(); }

    /** Сохраняется только офлайн-время: в онлайне во world.properties ничего не пишется. */
    synchronized void save() {
        // The counter restarts even online, where nothing is written.
        sinceSave = 0;
        if (online) return;
        String data = "# Cytato: время в мире. Мир не ждёт, но пока ты не играешь — стоит\n"
                + "minutes=" + minutes + "\n";
        try {
            // This overwrites the whole file with the minutes key that load() reads. A failed
            // write only prints a message, and the next save comes after another SAVE_EVERY
            // seconds.
            Files.writeString(file, data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("Не получилось сохранить время мира: " + e);
        }
    }
}
