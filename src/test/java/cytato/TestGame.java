/*
 * Holds the one Game all tests share in a static field, created lazily by get. Before creating it,
 * get deletes leftover saves, mods, home folders and .properties files from the working directory.
 * Tests reach the game through get or world, advance it with frames and read the chat through
 * chat, so every test changes the same instance.
 */
package cytato;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** One headless game for the whole test run, started as Main starts it; worlds made as the menu makes them. */
final class TestGame {
    private static Game game;

    /**
     * Synchronized, so concurrent first calls cannot build two games.
     */
    static synchronized Game get() {
        if (game == null) {
            // The working directory is target/test-work (surefire): start from a clean one.
            for (String name : new String[] {"saves", "mods", "home"}) delete(Path.of(name));
            try (Stream<Path> files = Files.list(Path.of("."))) {
                for (Path file : files.filter(p -> p.toString().endsWith(".properties")).toList()) Files.delete(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The home property is set before new Game() so that construction already sees the
            // fresh folder.
            System.setProperty("cytato.home", Path.of("home").toAbsolutePath().toString());
            game = new Game();
            game.init();
        }
        return game;
    }

    /**
     * Each frame is a fixed 0.05 update followed by a render, so 20 frames add 1.0 of game time.
     */
    static void frames(Game game, int count) {
        for (int i = 0; i < count; i++) {
            game.update(0.05f);
            game.render();
        }
    }

    /** Creates and opens a world through the СОЗДАНИЕ МИРА page; type 1 is the plain. */
    static Game world(int type, boolean cheats, boolean creative) {
        Game game = get();
        if (game.active) game.leaveWorld();
        game.menu.show(Menu.Page.CREATE);
        game.menu.name = "ТЕСТ";
        game.menu.seed = "42";
        frames(game, 1);
        // Each click advances the world type by one, so the loop makes type clicks.
        for (int i = 0; i < type; i++) game.menu.click(game, 400, 320);
        // Creative wins over cheats; only one of the two buttons is clicked.
        if (creative) game.menu.click(game, 500, 360);
        else if (cheats) game.menu.click(game, 300, 360);
        frames(game, 1);
        game.menu.click(game, 300, 420);
        // Waits up to 400 frames for loading to finish, then fails with the menu's error.
        for (int i = 0; i < 400 && game.loading; i++) frames(game, 1);
        if (!game.active || game.loading) throw new IllegalStateException("world did not open: " + game.menu.error);
        return game;
    }

    /** The chat as the open chat shows it, newest line last. */
    static String chat(Game game) {
        // Rows are laid out for an open chat at 854x480; reversing them puts the newest line last.
        var rows = new java.util.ArrayList<>(game.chat.visible(Chat.layout(854, 480, true)));
        java.util.Collections.reverse(rows);
        return String.join("\n", rows.stream().map(Chat.Visible::text).toList());
    }

    static void delete(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse path order deletes children before their folders, since a folder must be
            // empty to be deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
