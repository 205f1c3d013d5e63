/*
 * Adds a cheats toggle to CreativeCreation's world-creation menu and records the choice in the new
 * world's level.properties. The choice is kept per menu and reset to off each time the create page
 * is shown. Clicks on the button rectangle flip it. choose copies it into a thread-local, which
 * created reads and clears once the save exists. created then rewrites level.properties before
 * handing on. choose must run on the same thread before created, or cheats is recorded as off.
 */
package cytato;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

final class OresCreation {
    /**
     * Weak keys let a discarded menu drop its entry without explicit removal.
     */
    private static final Map<Menu, Boolean> CHOICES = new WeakHashMap<>();
    private static final ThreadLocal<Boolean> CREATING = new ThreadLocal<>();

    static void show(Menu menu, Menu.Page page) {
        CreativeCreation.show(menu, page);
        if (page == Menu.Page.CREATE) CHOICES.put(menu, false);
    }

    static void render(Menu menu, Game game, float mx, float my) {
        if (menu.page != Menu.Page.CREATE) {
            CreativeCreation.render(menu, game, mx, my);
            return;
        }
        // The dark panel frames the toggle button drawn inside it at 217,350 with size 420 by 34,
        // the same rectangle click tests.
        Ui.rect(210, 345, 434, 48, .12f, .12f, .12f, 1f);
        boolean cheats = CHOICES.getOrDefault(menu, false);
        String text = "ЧИТЫ: " + (cheats ? "ВКЛЮЧЕНЫ" : "ВЫКЛЮЧЕНЫ");
        Ui.button(text, 217, 350, 420, 34, Ui.inside(mx, my, 217, 350, 420, 34), true);
        CreativeCreation.render(menu, game, mx, my);
    }

    static boolean click(Menu menu, float mx, float my) {
        // The wrapped menu gets the click first; the toggle flips only if it did not consume the
        // click.
        if (CreativeCreation.click(menu, mx, my)) return true;
        if (menu.page != Menu.Page.CREATE || !Ui.inside(mx, my, 217, 350, 420, 34)) return false;
        CHOICES.put(menu, !CHOICES.getOrDefault(menu, false));
        return true;
    }

    static void choose(Menu menu) {
        CreativeCreation.choose(menu);
        CREATING.set(CHOICES.getOrDefault(menu, false));
    }

    static WorldStore.Save created(WorldStore.Save save) throws IOException {
        // Boolean.TRUE.equals treats an unset thread-local (null) as off; remove keeps a stale
        // choice from reaching a later creation on this thread.
        boolean cheats = Boolean.TRUE.equals(CREATING.get());
        CREATING.remove();
        Path level = save.directory().resolve("level.properties");
        Properties properties = new Properties();
        // The existing file is loaded first so its other keys survive the rewrite.
        try (Reader reader = Files.newBufferedReader(level, StandardCharsets.UTF_8)) { properties.load(reader); }
        properties.setProperty("cheats", Boolean.toString(cheats));
        properties.setProperty("ores_version", OresSystems.VERSION);
        // Properties are stored into a string and written as UTF-8 bytes through AtomicSaves'
        // stream callback.
        AtomicSaves.write(level, stream -> {
            StringWriter writer = new StringWriter();
            properties.store(writer, "CytaTo POST world");
            stream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
        });
        return CreativeCreation.created(save);
    }
}
