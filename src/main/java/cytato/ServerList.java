/*
 * Keeps the user's named server addresses in a properties file with count, i.name and i.address
 * keys, and writes the file back after every change. Addresses are normalized by parse into
 * host:port form, with IPv6 hosts in brackets, and names by cleanName. A missing file yields one
 * default entry. add and remove save at once and undo the in-memory change if the save fails, and
 * the list is capped at 256 entries.
 */
package cytato;

import java.io.IOException;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class ServerList {
    record Entry(String name, String address) {}
    record Address(String host, int port) {
        /**
         * Brackets a host that contains a colon so the port separator stays unambiguous; for
         * example, ::1 with port 1883 gives [::1]:1883.
         */
        String endpoint() {
            return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
        }
    }

    final List<Entry> entries = new ArrayList<>();
    final Path file;

    ServerList() { this(Path.of("servers.properties")); }
    ServerList(Path file) {
        this.file = file;
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (var in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
                // A non-numeric count throws here, before the loop, so the list stays empty.
                int count = Math.min(256, Integer.parseInt(properties.getProperty("count", "0")));
                for (int i = 0; i < count; i++) {
                    // An entry with a bad address is skipped, so positions in the list can differ
                    // from the indices in the file.
                    try {
                        entries.add(new Entry(cleanName(properties.getProperty(i + ".name", "СЕРВЕР")),
                                parse(properties.getProperty(i + ".address", "")).endpoint()));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (IOException | NumberFormatException e) {
                System.err.println("Список серверов: " + e.getMessage());
            }
        } else {
            entries.add(new Entry("CYTATO CLOUD", "broker.emqx.io:1883"));
        }
        // Both the loaded and the default entries pass through PostServers.sanitize.
        PostServers.sanitize(entries);
    }

    /**
     * Accepts a hostname, IPv4 or bracketed IPv6 address with an optional port, defaulting to
     * 1883; every failure, including a non-numeric port, is rethrown as one
     * IllegalArgumentException with a single message.
     */
    static Address parse(String input) {
        if (input == null) throw new IllegalArgumentException("ВВЕДИ ДОМЕН ИЛИ IP СЕРВЕРА");
        String text = input.trim();
        // Whitespace, slashes, backslashes, ?, # and @ are refused, so a path, query or user part
        // cannot be passed along.
        if (text.length() > 255 || text.isEmpty() || text.matches(".*[\\s/\\\\?#@].*"))
            throw new IllegalArgumentException("АДРЕС: ДОМЕН ИЛИ IP, НЕОБЯЗАТЕЛЬНО :ПОРТ");
        String host;
        int port = 1883;
        try {
            if (text.startsWith("[")) { // IPv6 в скобках
                int close = text.indexOf(']');
                // close < 2 rejects both [] and a missing closing bracket.
                if (close < 2) throw new IllegalArgumentException();
                host = text.substring(1, close);
                if (close + 1 < text.length()) {
                    if (text.charAt(close + 1) != ':') throw new IllegalArgumentException();
                    port = Integer.parseInt(text.substring(close + 2));
                }
                // The bracketed host must contain a colon and only hex digits, colons and dots;
                // nothing further checks its form.
                if (!host.contains(":") || !host.matches("[0-9a-fA-F:.]+")) throw new IllegalArgumentException();
            } else {
                int colon = text.indexOf(':');
                if (colon >= 0) {
                    // A second colon means an unbracketed IPv6 address, which is refused.
                    if (colon != text.lastIndexOf(':')) throw new IllegalArgumentException();
                    host = text.substring(0, colon);
                    port = Integer.parseInt(text.substring(colon + 1));
                } else {
                    host = text;
                }
                // IDN turns Unicode names into ASCII and, with STD3 rules, throws on disallowed
                // characters; lowercasing makes the same host compare equal.
                host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
                if (host.isEmpty() || host.length() > 253) throw new IllegalArgumentException();
                // Limit -1 keeps empty labels, so a leading, trailing or doubled dot fails.
                for (String label : host.split("\\.", -1))
                    if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-"))
                        throw new IllegalArgumentException();
            }
            if (port < 1 || port > 65535) throw new IllegalArgumentException();
            return new Address(host, port);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("НЕВЕРНЫЙ АДРЕС ИЛИ ПОРТ СЕРВЕРА");
        }
    }
    /**
     * Removes control characters, trims and cuts to 40 characters; an empty result becomes the
     * default name.
     */
    static String cleanName(String name) {
        String cleaned = name.replaceAll("\\p{Cntrl}", "").trim();
        return cleaned.isEmpty() ? "СЕРВЕР" : cleaned.substring(0, Math.min(40, cleaned.length()));
    }

    /**
     * parse runs before the list changes, so a bad address throws IllegalArgumentException and
     * leaves the list untouched.
     */
    void add(String name, String address) throws IOException {
        if (entries.size() >= 256) throw new IOException("СПИСОК СЕРВЕРОВ ЗАПОЛНЕН");
        entries.add(new Entry(cleanName(name), parse(address).endpoint()));
        try {
            save();
        } catch (IOException e) {
            entries.remove(entries.size() - 1);
            throw e;
        }
    }
    /**
     * An out-of-range index is ignored; if the save fails, the entry goes back at its old index.
     */
    void remove(int index) throws IOException {
        if (index < 0 || index >= entries.size()) return;
        Entry removed = entries.remove(index);
        try {
            save();
        } catch (IOException e) {
            entries.add(index, removed);
            throw e;
        }
    }

    /**
     * Entries are written in list order, so indices restart from 0 after a removal; the temporary
     * file is moved over the target, so a failed write leaves the old file in place.
     */
    private void save() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("count", "" + entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            properties.setProperty(i + ".name", entry.name);
            properties.setProperty(i + ".address", entry.address);
        }
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (var out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            properties.store(out, "Cytato servers");
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
