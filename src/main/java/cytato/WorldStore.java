/*
 * Each save is a directory under saves holding world.dat and a level.properties with its name,
 * seed, type and content_version. list moves an older single-file world into that layout once,
 * then reads every directory's description. create makes a directory with a random name, generates
 * and writes the world, and only then writes the description. Player data is read and written
 * through OresPersist.
 */
package cytato;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/** Lists, creates and upgrades the world saves on disk. */
final class WorldStore {

    record Save(Path directory, String name, long seed, int type) {
        Path worldFile() { return directory.resolve("world.dat"); }
        Path playerFile() { return directory.resolve("player.dat"); }
        Path timeFile() { return directory.resolve("time.properties"); }
    }

    /**
     * The path is relative, so it resolves against the working directory.
     */
    static final Path ROOT = Path.of("saves");

    static List<Save> list() throws IOException {
        Files.createDirectories(ROOT);
        final Path legacyWorld = Path.of("world-solo.dat");
        final Path legacy = ROOT.resolve("legacy");
        // The migration runs only while saves/legacy is absent, so it happens once. It copies the
        // old files and does not move them, and stores the world with seed 0 and type 3.
        if (Files.isRegularFile(legacyWorld) && !Files.exists(legacy)) {
            Files.createDirectories(legacy);
            Files.copy(legacyWorld, legacy.resolve("world.dat"));
            if (Files.isRegularFile(Path.of("world.properties")))
                Files.copy(Path.of("world.properties"), legacy.resolve("time.properties"));
            metadata(new Save(legacy, "СТАРЫЙ МИР", 0, 3));
        }
        final List<Save> result = new ArrayList<>();
        try (final Stream<Path> stream = Files.list(ROOT)) {
            for (final Path directory : stream.filter(Files::isDirectory).sorted().toList()) {
                final Path level = directory.resolve("level.properties");
                // A directory without a description or world is left out, such as a create that
                // failed before writing metadata.
                if (!Files.isRegularFile(level) || !Files.isRegularFile(directory.resolve("world.dat"))) continue;
                try (final Reader reader = Files.newBufferedReader(level, StandardCharsets.UTF_8)) {
                    final Properties properties = new Properties();
                    properties.load(reader);
                    final int type = Integer.parseInt(properties.getProperty("type", "0"));
                    if (type < 0 || type >= WorldGenerator.TYPES.length) continue;
                    result.add(new Save(directory, properties.getProperty("name", "МИР"),
                            Long.parseLong(properties.getProperty("seed", "0")), type));
                } catch (final IllegalArgumentException badFile) {
                    System.err.println("Пропущено повреждённое описание мира: " + directory);
                }
            }
        }
        return result;
    }

    static Save create(String name, final long seed, final int type, final World world) throws IOException {
        // A bad type is rejected before anything touches the disk.
        if (type < 0 || type >= WorldGenerator.TYPES.length) throw new IllegalArgumentException();
        name = name.replaceAll("\\p{Cntrl}", "").trim();
        if (name.isEmpty()) name = "НОВЫЙ МИР";
        Files.createDirectories(ROOT);
        final Path directory = ROOT.resolve("world-" + UUID.randomUUID());
        // createDirectory fails if the path exists, so a new save never shares a directory with an
        // old one.
        Files.createDirectory(directory);
        final Save save = new Save(directory, name, seed, type);
        WorldGenerator.generate(world, seed, type);
        // The world is written before the description, so list ignores a save whose creation stops
        // halfway.
        world.save(save.worldFile());
        metadata(save);
        return OresCreation.created(save);
    }

    private static void metadata(final Save save) throws IOException {
        final Properties properties = new Properties();
        properties.setProperty("name", save.name());
        properties.setProperty("seed", Long.toString(save.seed()));
        properties.setProperty("type", Integer.toString(save.type()));
        // This marker makes backupForUpgrade skip saves that are already current.
        properties.setProperty("content_version", "0.0.8");
        try (final Writer writer = Files.newBufferedWriter(save.directory().resolve("level.properties"),
                StandardCharsets.UTF_8)) {
            properties.store(writer, "Cytato world");
        }
    }

    /** Copies an existing world once before its first automatic upgrade. */
    static void backupForUpgrade(final Save save) throws IOException {
        final Path description = save.directory().resolve("level.properties");
        final Properties properties = new Properties();
        try (final Reader reader = Files.newBufferedReader(description, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // Saves already marked are left alone, so the backup is made once.
        if ("0.0.8".equals(properties.getProperty("content_version"))) return;
        final Path backup = save.directory().resolve("backup-before-0.0.8");
        Files.createDirectories(backup);
        for (final String name : new String[] {"world.dat", "player.dat", "time.properties",
                "level.properties", "furnaces.dat", "items.dat"}) {
            final Path source = save.directory().resolve(name), target = backup.resolve(name);
            // Existing backup copies are never overwritten, so a retry after a failed run keeps
            // the first copies.
            if (Files.isRegularFile(source) && !Files.exists(target)) Files.copy(source, target);
        }
        // The marker is set only after every copy succeeds, so a failure leaves it unset and the
        // next call tries again.
        properties.setProperty("content_version", "0.0.8");
        final Path temporary = description.resolveSibling("level.properties.tmp");
        try (final Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            properties.store(writer, "Cytato world");
        }
        // The description is written to a temporary file and moved over the old one, so it is
        // never left half-written.
        Files.move(temporary, description, StandardCopyOption.REPLACE_EXISTING);
    }

    static void savePlayer(final Save save, final Player player, final Hand hand, final byte cursor,
            final int heldCount) throws IOException {
        // Saves the item on the cursor as undamaged.
        savePlayer(save, player, hand, cursor, heldCount, 0);
    }

    static void savePlayer(final Save save, final Player player, final Hand hand, final byte cursor,
            final int heldCount, final int heldDamage) throws IOException {
        OresPersist.save(save, player, hand, cursor, heldCount, heldDamage);
    }

    static boolean loadPlayer(final Save save, final Player player, final Hand hand,
                              final InventoryScreen inventory) throws IOException { return OresPersist.load(save, player, hand, inventory); }
}
