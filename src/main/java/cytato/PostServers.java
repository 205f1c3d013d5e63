package cytato;

import java.util.List;

final class PostServers {
    // Removes only the exact bundled entry matching both address and name.
    static void sanitize(List<ServerList.Entry> servers) {
        // The comparison ignores case, so differently cased copies are removed too.
        servers.removeIf(entry -> "broker.emqx.io:1883".equalsIgnoreCase(entry.address())
                && "CYTATO CLOUD".equalsIgnoreCase(entry.name()));
    }
}
