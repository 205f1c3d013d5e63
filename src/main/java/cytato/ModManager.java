/*
 * Finds jar mods in the mods folder, lists each with its status and runs them. load reads the
 * saved on/off choices, checks each jar's mod.properties and hands the enabled ones to a daemon
 * thread that builds class loaders and finds the Mod class. pump, on the game thread, takes the
 * finished ones, adds their recipes and marks them active. Hooks then reach active mods in jar
 * order through all and call.
 */
package cytato;

import cytato.api.BlockEvent;
import cytato.api.CraftingRecipe;
import cytato.api.Mod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** Jar mods from the mods folder: listed, started on a loader thread, and called on the game thread. */
final class ModManager {
    static final Path DIRECTORY = Path.of("mods");
    static final Path CHOICES = Path.of("mods.properties");

    /**
     * One listed jar: id stays null until mod.properties gives a valid one, reason holds the last
     * error and state the status label.
     */
    static final class Entry {
        final Path jar;
        String id, name, version, reason = "", state = "";
        boolean active;
        Mod mod;
        URLClassLoader loader;

        Entry(Path jar) { this.jar = jar; }
    }

    final List<Entry> entries = new ArrayList<>();
    private final Game game;
    private final Properties choices = new Properties();
    /**
     * Hands finished entries from the loader thread to pump; the queue also makes the loader and
     * mod fields written there visible to the game thread.
     */
    private final ConcurrentLinkedQueue<Entry> loaded = new ConcurrentLinkedQueue<>();
    /**
     * Lets mods that finish loading after the world opened still get enterWorld in pump.
     */
    private boolean inWorld;

    ModManager(Game game) { this.game = game; }

    void load() {
        try (Reader in = Files.newBufferedReader(CHOICES, StandardCharsets.UTF_8)) {
            choices.load(in);
        } catch (IOException ignored) {
            // No choices saved: every mod is enabled.
        }
        List<Path> jars;
        try {
            Files.createDirectories(DIRECTORY);
            try (Stream<Path> files = Files.list(DIRECTORY)) {
                // Sorting fixes the jar order, which is the hook order and decides which jar keeps
                // a duplicate id.
                jars = files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).sorted().toList();
            }
        } catch (IOException e) {
            System.err.println("Моды: " + e);
            return;
        }
        var ids = new HashSet<String>();
        var start = new ArrayList<Entry>();
        for (Path jar : jars) {
            var entry = new Entry(jar);
            entry.name = jar.getFileName().toString();
            entry.version = "";
            entries.add(entry);
            try (var file = new JarFile(jar.toFile())) {
                var description = file.getEntry("mod.properties");
                if (description == null) throw new IOException("НЕТ MOD.PROPERTIES");
                var props = new Properties();
                try (Reader in = new InputStreamReader(file.getInputStream(description), StandardCharsets.UTF_8)) {
                    props.load(in);
                }
                String id = props.getProperty("id", "").trim();
                entry.name = props.getProperty("name", entry.name).trim();
                entry.version = props.getProperty("version", "").trim();
                // Ids are 2 to 64 characters: a lowercase letter, then lowercase letters, digits,
                // _ or -.
                if (!id.matches("[a-z][a-z0-9_-]{1,63}")) throw new IOException("НЕВЕРНЫЙ ID МОДА");
                entry.id = id;
                // The first jar with an id keeps it; later ones are listed with the reason and not
                // started.
                if (!ids.add(id)) { entry.reason = "ПОВТОРНЫЙ ID: " + id; continue; }
            } catch (IOException | RuntimeException e) {
                entry.reason = "ОШИБКА: " + e.getMessage();
                continue;
            }
            if (!enabledNext(entry)) { entry.state = "ВЫКЛЮЧЕН"; continue; }
            entry.state = "ЗАГРУЗКА";
            start.add(entry);
        }
        if (start.isEmpty()) return;
        Thread thread = new Thread(() -> {
            for (Entry entry : start) {
                try {
                    // Each mod gets its own class loader with the game's loader as parent, so it
                    // sees the game's classes.
                    entry.loader = new URLClassLoader(new URL[] {entry.jar.toUri().toURL()}, ModManager.class.getClassLoader());
                    entry.mod = ServiceLoader.load(Mod.class, entry.loader).findFirst()
                            .orElseThrow(() -> new IOException("НЕТ КЛАССА МОДА"));
                } catch (Throwable e) {
                    entry.reason = "ОШИБКА: " + e.getMessage();
                }
                loaded.add(entry);
            }
        }, "cytato-mods");
        thread.setDaemon(true);
        thread.start();
    }

    /** Takes over, on the game thread, the mods the loader thread has finished. */
    void pump() {
        for (Entry entry; (entry = loaded.poll()) != null; ) {
            if (entry.mod == null) { entry.state = ""; continue; }
            try {
                List<CraftingRecipe> recipes = entry.mod.recipes();
                if (recipes != null) for (CraftingRecipe recipe : recipes) Recipes.addModRecipe(entry.id, recipe);
            } catch (RuntimeException e) {
                // A recipe that throws takes the mod's already added recipes with it, so the mod
                // leaves none behind.
                Recipes.removeModRecipes(entry.id);
                entry.reason = "ОШИБКА: " + e.getMessage();
                entry.state = "";
                continue;
            }
            entry.active = true;
            entry.state = "ЗАГРУЖЕН";
            if (inWorld) call(entry, mod -> { mod.enterWorld(); return true; });
        }
    }

    /** Runs a hook; a mod that throws is turned off with its recipes. */
    private boolean call(Entry entry, Predicate<Mod> hook) {
        try {
            return hook.test(entry.mod);
        } catch (Throwable e) {
            entry.active = false;
            entry.state = "";
            entry.reason = "ОШИБКА: " + e;
            Recipes.removeModRecipes(entry.id);
            // Returning true lets the other mods run, so a broken mod cannot veto the action.
            return true;
        }
    }

    /** Calls the active mods in order; the first false wins. */
    private boolean all(Predicate<Mod> hook) {
        // The first false stops the loop and later mods are skipped; a copy is iterated, so
        // entries added meanwhile do not disturb it.
        for (Entry entry : List.copyOf(entries)) if (entry.active && !call(entry, hook)) return false;
        return true;
    }

    int loadedCount() {
        int count = 0;
        for (Entry entry : entries) if (entry.active) count++;
        return count;
    }

    void tick(float dt) { all(mod -> { mod.tick(dt); return true; }); }
    /**
     * A mod returning true consumes the key: the inverted hook gives false, all stops, and key
     * returns true.
     */
    boolean key(int key, int action) { return !all(mod -> !mod.key(key, action)); }
    void renderHud() { all(mod -> { mod.renderHud(); return true; }); }
    /**
     * Any active mod returning false cancels the break and skips later mods; beforePlace works the
     * same way.
     */
    boolean beforeBreak(BlockEvent event) { return all(mod -> mod.beforeBreak(event)); }
    void afterBreak(BlockEvent event) { all(mod -> { mod.afterBreak(event); return true; }); }
    boolean beforePlace(BlockEvent event) { return all(mod -> mod.beforePlace(event)); }
    void afterPlace(BlockEvent event) { all(mod -> { mod.afterPlace(event); return true; }); }

    void enterWorld() {
        if (inWorld) return;
        inWorld = true;
        all(mod -> { mod.enterWorld(); return true; });
    }

    void leaveWorld() {
        if (!inWorld) return;
        inWorld = false;
        all(mod -> { mod.leaveWorld(); return true; });
    }

    boolean enabledNext(Entry entry) {
        // Only an explicit false disables a mod, and since toggle starts and stops nothing, a
        // change takes effect at the next load.
        return entry.id != null && !"false".equals(choices.getProperty(entry.id));
    }

    void toggle(Entry entry) {
        if (entry.id == null) return;
        if (enabledNext(entry)) choices.setProperty(entry.id, "false");
        else choices.remove(entry.id);
        // Written to a temp file and moved over; if writing fails the file keeps its old content,
        // though the choice in memory has already flipped.
        var tmp = CHOICES.resolveSibling(CHOICES.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            choices.store(out, "Cytato mods");
        } catch (IOException e) {
            System.err.println(e);
            return;
        }
        try {
            Files.move(tmp, CHOICES, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    void openDirectory() {
        try {
            Files.createDirectories(DIRECTORY);
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Picks the file browser command by OS name; if it cannot start, the menu shows an
            // error.
            String opener = os.contains("win") ? "explorer" : os.contains("mac") ? "open" : "xdg-open";
            new ProcessBuilder(opener, DIRECTORY.toAbsolutePath().toString()).start();
        } catch (IOException e) {
            game.menu.error = "НЕ УДАЛОСЬ ОТКРЫТЬ ПАПКУ МОДОВ";
        }
    }

    void close() {
        try {
            // Mods get leaveWorld and lose their recipes before their class loaders close;
            // failures are printed rather than thrown.
            leaveWorld();
            Recipes.clearModRecipes();
            for (Entry entry : entries) {
                entry.active = false;
                if (entry.loader != null) entry.loader.close();
            }
        } catch (Throwable e) {
            System.err.println(e);
        }
    }
}
