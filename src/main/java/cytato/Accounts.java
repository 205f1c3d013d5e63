/*
 * Holds the local player profiles and the index of the one in use, read from player.properties at
 * start and written back whole after each change. load tries numbered keys, then the older single
 * name and skin keys, then system properties, then a generated name, so the list is never empty
 * and active always ends inside it. add and select change state and then call save.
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
import java.util.concurrent.ThreadLocalRandom;

/** Local player profiles, kept in player.properties; the current one is the player's name and look. */
final class Accounts {
    record Profile(String name, int skin) {}

    static final Path FILE = Path.of("player.properties");

    final List<Profile> profiles = new ArrayList<>();
    int active;

    static Accounts load() {
        var accounts = new Accounts();
        var props = new Properties();
        try (Reader in = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            props.load(in);
            // The loop stops at 256 entries; a non-numeric count throws, is caught below and
            // leaves the list to the fallbacks.
            int count = Math.min(256, Integer.parseInt(props.getProperty("count", "0")));
            for (int i = 0; i < count; i++) accounts.addLoaded(props.getProperty(i + ".name"), props.getProperty(i + ".skin"));
            // A file with only the plain name and skin keys still yields one profile; save writes
            // those keys too.
            if (accounts.profiles.isEmpty()) accounts.addLoaded(props.getProperty("name"), props.getProperty("skin"));
            accounts.active = Integer.parseInt(props.getProperty("active", "0"));
        } catch (IOException | RuntimeException ignored) {
            // No readable profile file: a profile is made below.
        }
        if (accounts.profiles.isEmpty()) {
            accounts.addLoaded(System.getProperty("cytato.name"), System.getProperty("cytato.skin"));
            if (accounts.profiles.isEmpty())
                accounts.profiles.add(new Profile(accounts.generate(), ThreadLocalRandom.current().nextInt(3)));
        }
        // E.g. active=5 with two profiles becomes 0, which current depends on.
        if (accounts.active < 0 || accounts.active >= accounts.profiles.size()) accounts.active = 0;
        return accounts;
    }

    private void addLoaded(String name, String skin) {
        try {
            // A parsable skin outside 0..2 drops the profile; a missing or non-numeric one gets a
            // random look.
            int look = Integer.parseInt(skin == null ? "" : skin.trim());
            if (valid(name) && look >= 0 && look < 3) profiles.add(new Profile(name, look));
        } catch (NumberFormatException ignored) {
            if (valid(name)) profiles.add(new Profile(name, ThreadLocalRandom.current().nextInt(3)));
        }
    }

    static boolean valid(String nick) {
        return nick != null && nick.matches("[A-Za-z0-9_]{3,16}");
    }

    Profile current() {
        return profiles.get(active);
    }

    /**
     * Makes up to 20 names like Ore42, always 4 to 8 characters so valid accepts them, and keeps
     * the first one not already used, ignoring case; after 20 clashes the last try is returned.
     */
    String generate() {
        String[] first = {"Torch", "Cyta", "Voxel", "Miner", "Snail", "Block", "Ore", "Lava"};
        var random = ThreadLocalRandom.current();
        String nick = "";
        for (int attempt = 0; attempt < 20; attempt++) {
            nick = first[random.nextInt(first.length)] + random.nextInt(1000);
            String taken = nick;
            if (profiles.stream().noneMatch(p -> p.name().equalsIgnoreCase(taken))) break;
        }
        return nick;
    }

    void add(String nick, int skin) throws IOException {
        if (!valid(nick)) throw new IOException("НИК: 3–16 (A-Z, 0-9, _)");
        int previous = active;
        // floorMod maps any int into 0..2, e.g. -1 becomes 2.
        profiles.add(new Profile(nick, Math.floorMod(skin, 3)));
        active = profiles.size() - 1;
        try {
            save();
        } catch (IOException e) {
            profiles.remove(profiles.size() - 1);
            active = previous;
            throw e;
        }
    }

    void select(int index) throws IOException {
        if (index < 0 || index >= profiles.size()) return;
        active = index;
        save();
    }

    void save() throws IOException {
        var props = new Properties();
        props.setProperty("name", current().name());
        props.setProperty("skin", "" + current().skin());
        props.setProperty("active", "" + active);
        props.setProperty("count", "" + profiles.size());
        for (int i = 0; i < profiles.size(); i++) {
            props.setProperty(i + ".name", profiles.get(i).name());
            props.setProperty(i + ".skin", "" + profiles.get(i).skin());
        }
        // Writing a sibling temp file and moving it over means a failed write leaves the old file
        // in place.
        var tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            props.store(out, "Cytato player profiles");
        }
        Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
    }
}
