/*
 * Runs a LAN multiplayer mode in which one running game hosts its open single-player world over
 * TCP and other games join it as guests. The host accepts sockets, announces itself by UDP
 * broadcast and multicast, and turns each connection into a Peer with its own reader and writer
 * threads that frame packets with a length prefix; a guest keeps a single Peer that links it to
 * the host. Network threads do not touch game state directly: they queue Runnables on the global
 * pending queue or on a session's tasks queue, and tick drains both on the calling thread. The
 * static overlay and address fields drive the two LAN menu overlays, which key, character, menu
 * and click share.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.lwjgl.glfw.GLFW;

final class LanPlay {
    /**
     * Written first in both directions of the handshake and at the start of every saved player
     * file; a mismatch aborts the join or makes loadPlayer ignore the file.
     */
    static final int PROTOCOL = 0x53434C32;
    /**
     * UDP port that announcements are sent to and that discover binds; the announced TCP port
     * itself is picked by the system when host opens its listener.
     */
    static final int DISCOVERY_PORT = 45454;
    /**
     * Packet type codes, written as the first byte of every packet by packet() and read back as an
     * unsigned byte by Peer.receive. A new type needs a constant here, a writer and a case in
     * receive, because the default case there throws and drops the connection.
     */
    static final int HELLO = 1, POSITION = 2, BLOCK = 3, CHUNK_REQUEST = 4, CHUNK = 5,
            CHAT = 6, PLAYERS = 7, MOBS = 8, FURNACE = 9, HIT = 10,
            SPAWN_DROP = 11, DROPS = 12, PICKUP = 13, GRANT = 14, CLOCK = 15, DAMAGE = 16;

    /**
     * Writes a packet body after its type byte; any IOException it throws is rethrown by packet()
     * as UncheckedIOException.
     */
    interface Write { void write(DataOutputStream out) throws IOException; }
    /**
     * One discovered host: address is "ip:port" and is also the key in found, name is the
     * announced save name, and time is the receive time in milliseconds that discoveries() uses to
     * expire the entry.
     */
    record Found(String address, String name, long time) {}

    /**
     * One session per game, for both hosting and joining; weak keys let a discarded Game drop out
     * without an explicit close.
     */
    private static final Map<Game, Session> sessions = new WeakHashMap<>();
    /**
     * Maps a World to its session for code that only has the world, such as changed, authoritative
     * and guestWorld; close removes the entry together with the sessions entry.
     */
    private static final Map<World, Session> worlds = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Work handed from background threads (a finished join, a session failure) to tick, which runs
     * up to 256 of these per call.
     */
    private static final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    /**
     * Hosts heard by the discovery thread, keyed by "ip:port"; repeated announcements overwrite
     * the entry and refresh its time.
     */
    private static final ConcurrentMap<String, Found> found = new ConcurrentHashMap<>();
    /**
     * Only discover() writes this, and it only sets it to true, so the discovery thread keeps
     * listening once started and later calls return at once.
     */
    private static volatile boolean discovery;
    /**
     * Text shown in the menus; written by background threads. join also treats the exact value
     * "ПОДКЛЮЧЕНИЕ..." as a connection-in-progress flag.
     */
    private static volatile String status = "";
    /**
     * 0 means no LAN overlay, 1 the overlay that opens the world to the network, 2 the overlay
     * that lists and joins local worlds.
     */
    private static int overlay;
    /**
     * Toggled in overlay 1 and copied into session.creative when host starts, so later toggles do
     * not affect an already open world.
     */
    private static boolean allowCreative;
    /**
     * Address typed or picked in overlay 2; character() keeps it to at most 255 printable ASCII
     * characters.
     */
    private static String address = "";
    // set while a remote block change is applied so it is not echoed back
    private static boolean applying;
    /**
     * Reflective handles to non-public members of World and WorldTime, looked up once when the
     * class initializes. SPEC is read during the handshake, CACHE and INTEGRATE replace a guest
     * chunk with the host copy, and MINUTES is overwritten by CLOCK packets; if a member is
     * renamed, class initialization fails.
     */
    private static final Field SPEC = field(World.class, "spec");
    private static final Field CACHE = field(World.class, "chunks");
    private static final Field MINUTES = field(WorldTime.class, "minutes");
    private static final Method INTEGRATE = method(World.class, "integrate", World.Chunk.class);

    /**
     * Looks up a declared field and makes it accessible; any failure is turned into
     * ExceptionInInitializerError because it runs only from static field initializers.
     */
    private static Field field(Class<?> type, String name) {
        try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field; }
        catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
    }

    /**
     * Same as field() but for a declared method with exactly the given parameter types.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameters) {
        try { Method method = type.getDeclaredMethod(name, parameters); method.setAccessible(true); return method; }
        catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
    }

    /**
     * Every LAN thread is a daemon, so open sockets and loops never keep the JVM running after the
     * game's own threads end.
     */
    private static void thread(String name, Runnable action) {
        Thread thread = new Thread(action, name); thread.setDaemon(true); thread.start();
    }

    /**
     * In a shared world the game keeps running while the player is dead, so this reports no pause
     * and instead releases the mouse for the death screen; with no window (0L) only the flag is
     * cleared.
     */
    static boolean deathPause(Game game) {
        boolean death = PostDeath.shouldPause(game);
        if (death && shared(game)) {
            if (game.mouseCaptured) {
                if (game.window != 0L) game.setMouseCaptured(false);
                else game.mouseCaptured = false;
            }
            return false;
        }
        return death;
    }

    /**
     * True only for the joining side of a session; hosts and solo games get false.
     */
    static boolean guest(Game game) {
        Session session = sessions.get(game);
        return session != null && !session.host;
    }

    static boolean guestWorld(World world) {
        Session session = worlds.get(world);
        return session != null && !session.host;
    }

    /**
     * True for both the hosting and the joining side.
     */
    static boolean shared(Game game) { return sessions.containsKey(game); }

    /**
     * A menu pauses the game only while no LAN session exists at all, so neither side freezes the
     * shared world by opening a menu.
     */
    static boolean pause(Menu menu) {
        return menu.open() && sessions.isEmpty();
    }

    /**
     * Per-frame driver, given the elapsed seconds. It first drains global pending work, then this
     * session's received packets and tasks, then sends periodic state: every 0.1 seconds player
     * data, every 0.5 seconds mobs, furnaces and clock on the host, and furnace refresh requests
     * on a guest.
     */
    static void tick(Game game, float seconds) {
        // Capped at 256 per call so a burst of queued work cannot stall one frame; anything left
        // runs on the next call. An exception here only becomes the status text.
        for (int changes = 0; changes < 256; changes++) {
            Runnable change = pending.poll();
            if (change == null) break;
            try { change.run(); } catch (Exception exception) { status = "ОШИБКА LAN: " + exception.getMessage(); }
        }
        Session session = sessions.get(game);
        if (session == null) return;
        // age is the session clock used for furnace request throttling and avatar animation.
        session.age += seconds;
        // The host counts down the damage cooldown and hurt timer of each remote player here,
        // clamped at zero.
        if (session.host) for (Peer peer : session.peers) if (peer.ready) {
            peer.player.damageCooldown = Math.max(0f, peer.player.damageCooldown - seconds);
            peer.player.hurtTimer = Math.max(0f, peer.player.hurtTimer - seconds);
        }
        // Also capped at 256. Received packets are wrapped so their exceptions disconnect that
        // peer instead of reaching this loop.
        for (int changes = 0; changes < 256; changes++) {
            Runnable change = session.tasks.poll();
            if (change == null) break;
            change.run();
        }
        // After close() only the queues above keep draining; nothing more is sent.
        if (!session.live) return;
        // timer is reset to zero rather than reduced by 0.1, so a long frame yields one send
        // instead of a burst of catch-up sends.
        session.timer += seconds;
        if (session.timer >= 0.1f) {
            session.timer = 0f;
            try {
                if (session.host) {
                    session.broadcast(packet(PLAYERS, out -> {
                        // The count includes the host itself as id 0 plus every ready peer; guests
                        // accept 1 to 9 entries, matching the host's limit of 8 peers.
                        out.writeInt(1 + (int) session.peers.stream().filter(peer -> peer.ready).count());
                        writePlayer(out, 0, game.accounts.current().name(), game.player, game.accounts.current().skin());
                        for (Peer peer : session.peers) if (peer.ready) writePlayer(out, peer.id, peer.name, peer.player, peer.skin);
                    }));
                    sendDrops(session);
                } else if (session.server != null) {
                    // Guest state sent to the host: pose, health, food, inventory and selected
                    // slot, in the order the POSITION case in receive reads them.
                    session.server.send(packet(POSITION, out -> {
                        writePose(out, game.player);
                        out.writeFloat(game.player.health);
                        out.writeInt(OresSystems.state(game.player).food);
                        game.hand.inventory.write(out);
                        out.writeInt(game.hand.selected);
                    }));
                    requestNearby(session);
                    // Pickups are only requested here: the guest offers the item to a throwaway
                    // copy of its inventory to learn how much would fit, then sends PICKUP with
                    // the host's drop id. Its real inventory changes only when the host answers
                    // with GRANT.
                    for (var remote : session.dropIds.entrySet()) {
                        ItemDrops.Drop drop = remote.getKey();
                        // Squared distance from a point 0.65 above the player's feet must be under
                        // 2.1, roughly 1.45 blocks; a drop one block to the side at that height
                        // gives 1.0 and qualifies. Dead players, the death screen and drops still
                        // in their pickup delay are skipped.
                        if (game.player.health <= 0f || PostDeath.active() || drop.delay > 0f
                                || Math.pow(drop.x - game.player.x, 2)
                                + Math.pow(drop.y - game.player.y - 0.65, 2)
                                + Math.pow(drop.z - game.player.z, 2) >= 2.1) continue;
                        int accepted = game.hand.inventory.copy().add(drop.item, drop.count, drop.damage);
                        if (accepted > 0) session.server.send(packet(PICKUP, out -> {
                            out.writeLong(remote.getValue()); out.writeInt(accepted);
                        }));
                    }
                }
            } catch (Exception exception) { session.fail(exception); }
        }
        // slow accumulates on both sides, but only the host checks it: every 0.5 seconds it sends
        // mobs, each furnace and the world clock.
        session.slow += seconds;
        if (session.host && session.slow >= 0.5f) {
            session.slow = 0f;
            try {
                session.broadcast(packet(MOBS, out -> {
                    // Per mob: id, kind, x, y, z, yaw, health, hurt, death, walk; the MOBS case in
                    // receive reads the same order.
                    out.writeInt(game.mobs.list.size());
                    for (Mobs.Mob mob : game.mobs.list) {
                        out.writeLong(mob.id); out.writeInt(mob.kind); out.writeDouble(mob.x); out.writeDouble(mob.y);
                        out.writeDouble(mob.z); out.writeFloat(mob.yaw); out.writeFloat(mob.health);
                        out.writeFloat(mob.hurt); out.writeFloat(mob.death); out.writeFloat(mob.walk);
                    }
                }));
                // Each furnace goes out as its own full-state packet, and each one takes a slot in
                // every ready peer's 256-entry write queue.
                for (Furnaces.Furnace furnace : game.furnaces.entries.values()) session.broadcast(furnacePacket(furnace));
                double minutes = game.time.total(); session.broadcast(packet(CLOCK, out -> out.writeDouble(minutes)));
            } catch (Exception exception) { session.fail(exception); }
        }
        // While a guest has a furnace open it asks the host for fresh state at most every 0.5
        // seconds of session age, using a FURNACE packet whose flag is false and which carries no
        // contents.
        if (!session.host && game.furnaceScreen.open && game.furnaceScreen.furnace != null && session.age - session.lastFurnace > 0.5) {
            session.lastFurnace = session.age;
            Furnaces.Furnace furnace = game.furnaceScreen.furnace;
            session.server.send(packet(FURNACE, out -> {
                out.writeInt(furnace.x); out.writeInt(furnace.y); out.writeInt(furnace.z); out.writeBoolean(false);
            }));
        }
    }

    /**
     * Pose layout is three doubles, two floats and a boolean, 33 bytes; POSITION, PLAYERS and the
     * player save files all use it, so readPose must read the same order.
     */
    static void writePose(DataOutputStream out, Player player) throws IOException {
        out.writeDouble(player.x); out.writeDouble(player.y); out.writeDouble(player.z);
        out.writeFloat(player.yaw); out.writeFloat(player.pitch); out.writeBoolean(player.swimming);
    }

    /**
     * Every field is read before any check so the stream stays aligned. Non-finite values, |x| or
     * |z| over 9000 and |y| over 1000 throw, which disconnects the sender and leaves the player
     * unchanged; pitch is clamped to -90..90.
     */
    static void readPose(DataInputStream input, Player player) throws IOException {
        double x = input.readDouble(), y = input.readDouble(), z = input.readDouble();
        float yaw = input.readFloat(), pitch = input.readFloat(); boolean swimming = input.readBoolean();
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || Math.abs(x) > 9000 || Math.abs(z) > 9000 || Math.abs(y) > 1000) throw new IOException("Недопустимая позиция");
        player.x = x; player.y = y; player.z = z; player.yaw = yaw;
        player.pitch = Math.max(-90f, Math.min(90f, pitch)); player.swimming = swimming;
    }

    /**
     * Player entry: id, name, skin, pose. The PLAYERS reader skips name and skin.
     */
    static void writePlayer(DataOutputStream out, int id, String name, Player player, int skin) throws IOException {
        out.writeInt(id); out.writeUTF(name); out.writeInt(skin); writePose(out, player);
    }

    /**
     * Produces one type byte followed by the body; the writer thread later adds an int length
     * before it. A CLOCK packet, for example, is 1 + 8 = 9 bytes and goes on the wire as the int 9
     * and those 9 bytes.
     */
    static byte[] packet(int type, Write write) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type); write.write(out); return bytes.toByteArray();
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    /**
     * Opens the current single-player world to the network; it needs an active, saved world that
     * is not online, and returns quietly when already shared.
     */
    static void host(Game game) throws IOException {
        if (!game.active || game.currentSave == null || game.net.online) throw new IOException("Сначала открой одиночный мир");
        if (shared(game)) return;
        Session session = new Session(game, true);
        // Port 0 lets the system pick a free port, backlog 8; the one-second timeout makes accept
        // return regularly so the loop notices when live turns false.
        session.listener = new ServerSocket(0, 8);
        // Registered before the threads start so tick and changed see the session at once.
        session.listener.setSoTimeout(1000); sessions.put(game, session); worlds.put(game.world, session);
        session.creative = allowCreative;
        thread("CytaTo-LAN-host", () -> {
            while (session.live) try {
                Socket socket = session.listener.accept();
                // No more than 8 peers; further connections and any from a non-loopback,
                // non-site-local, non-link-local address are closed immediately.
                if (session.peers.size() >= 8) { socket.close(); continue; }
                InetAddress peerAddress = socket.getInetAddress();
                if (!peerAddress.isLoopbackAddress()
                        && !peerAddress.isSiteLocalAddress()
                        && !peerAddress.isLinkLocalAddress()) { socket.close(); continue; }
                // Ids start at 1 because the host itself is id 0 in PLAYERS. The peer is listed
                // before its handshake runs, and a failed handshake removes it again.
                Peer peer = new Peer(session, socket, ++session.nextId); session.peers.add(peer); peer.start();
            } catch (SocketTimeoutException ignored) {} catch (IOException exception) { if (session.live) session.fail(exception); }
        });
        thread("CytaTo-LAN-announcement", () -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                while (session.live) {
                    // Announcement text is magic, TCP port and save name separated by tabs; tabs
                    // in the name become spaces so the receiver's three-way split stays correct.
                    // It is rebuilt and resent every 1.5 seconds.
                    byte[] data = ("CYTATO-LAN-2\t" + session.listener.getLocalPort()
                            + "\t" + game.currentSave.name().replace('\t', ' ')).getBytes(StandardCharsets.UTF_8);
                    // Targets come from the comma-separated property cytato.lan.targets,
                    // defaulting to the limited broadcast address and the multicast group that
                    // discover joins; a failed send to one target is ignored.
                    for (String target : System.getProperty("cytato.lan.targets", "255.255.255.255,239.43.22.6").split(",")) {
                        try { socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(target.trim()), DISCOVERY_PORT)); }
                        catch (IOException ignored) {}
                    }
                    Thread.sleep(1500);
                }
            } catch (Exception ignored) {}
        });
        status = "МИР ОТКРЫТ: " + localAddress() + ":" + session.listener.getLocalPort();
        game.chat.system(status); overlay = 0;
    }

    /**
     * Picks the first site-local IPv4 address of an up, non-loopback interface for the status
     * line, falling back to the loopback address.
     */
    static String localAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (network.isUp() && !network.isLoopback())
                    for (InetAddress address : Collections.list(network.getInetAddresses()))
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    /**
     * Starts the discovery listener once. Address reuse lets several game instances on one machine
     * bind the same port, and the socket joins the multicast group on every up, multicast-capable
     * interface, ignoring interfaces that refuse.
     */
    static void discover() {
        if (discovery) return; discovery = true;
        thread("CytaTo-LAN-discovery", () -> {
            try (MulticastSocket socket = new MulticastSocket(null)) {
                socket.setReuseAddress(true); socket.bind(new InetSocketAddress(DISCOVERY_PORT)); socket.setSoTimeout(1000);
                for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
                    if (network.isUp() && network.supportsMulticast())
                        try { socket.joinGroup(new InetSocketAddress("239.43.22.6", DISCOVERY_PORT), network); }
                        catch (IOException ignored) {}
                while (discovery) try {
                    byte[] buffer = new byte[1024]; DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet); String[] data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\t", 3);
                    if (data.length != 3 || !data[0].equals("CYTATO-LAN-2")) continue;
                    int port = Integer.parseInt(data[1]); if (port <= 0 || port > 65535) continue;
                    String key = packet.getAddress().getHostAddress() + ":" + port;
                    found.put(key, new Found(key, data[2], System.currentTimeMillis()));
                } catch (SocketTimeoutException ignored) {} catch (RuntimeException ignored) {}
            } catch (IOException exception) { status = "Автопоиск недоступен. Введи IP:ПОРТ вручную."; }
        });
    }

    /**
     * Connects in the background; a second call is ignored while a session exists or a connection
     * attempt is in progress.
     */
    static void join(Game game, String remote) {
        if (shared(game) || status.equals("ПОДКЛЮЧЕНИЕ...")) return; status = "ПОДКЛЮЧЕНИЕ...";
        thread("CytaTo-LAN-connect", () -> {
            Socket socket = null;
            try {
                // The address must split into exactly two parts on ':', so a bare IPv6 literal is
                // rejected; the port must be 1..65535.
                String[] parts = remote.trim().split(":"); if (parts.length != 2) throw new IOException("Нужен адрес IP:ПОРТ");
                int port = Integer.parseInt(parts[1]); if (port < 1 || port > 65535) throw new IOException("Неверный порт");
                // Five-second connect timeout; after that every read may block at most 15 seconds.
                socket = new Socket(); socket.connect(new InetSocketAddress(parts[0], port), 5000);
                socket.setSoTimeout(15000); socket.setTcpNoDelay(true);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // Client half of the handshake: protocol, name, skin. The host then answers in the
                // fixed order of Peer.start: protocol, seed, type, width, height, depth, generator
                // version, spawn position, creative flag, player id, health, food, a 36-slot
                // inventory and the selected slot.
                out.writeInt(PROTOCOL); out.writeUTF(game.accounts.current().name()); out.writeInt(game.accounts.current().skin()); out.flush();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                if (in.readInt() != PROTOCOL) throw new IOException("Разные версии CytaTo");
                long seed = in.readLong(); int type = in.readInt(), width = in.readInt(), height = in.readInt(), depth = in.readInt(), version = in.readInt();
                double x = in.readDouble(), y = in.readDouble(), z = in.readDouble(); boolean guestCreative = in.readBoolean();
                int playerId = in.readInt(); float guestHealth = in.readFloat(); int guestFood = in.readInt();
                Inventory guestInventory = new Inventory(36); guestInventory.read(in); int guestSlot = in.readInt();
                // All world parameters are checked before anything local changes, so a rejected
                // reply leaves the solo world untouched.
                if (width < 16 || width > World.SIZE_X || depth < 16 || depth > World.SIZE_Z || height < 10 || height > 256 || version < 1 || version > 2 || type < 0 || type > 3) throw new IOException("Неверный мир");
                // The session is built here but registered only in the pending task below, so the
                // game does not see a guest session until the world has been switched; the server
                // Peer reuses the handshake streams.
                Session session = new Session(game, false); session.selfId = playerId; session.creative = guestCreative; session.server = new Peer(session, socket, 0); session.server.in = in; session.server.out = out;
                // The world switch runs on the thread that drains pending. currentSave becomes
                // null, which also makes loadPlayer and savePlayer return early on this side.
                pending.add(() -> {
                    try {
                        game.saveSoloWorld(); game.net.close(); game.currentSave = null;
                        // The local generator is configured with the host's spec; host chunks then
                        // replace generated ones as CHUNK packets arrive.
                        game.world.configure(seed, type, width, height, depth, 1, null, version);
                        game.player.respawn(); game.player.x = x; game.player.y = y; game.player.z = z;
                        game.player.resetDamage(); game.hand.clear(); game.hand.inventory.copyFrom(guestInventory);
                        game.hand.selected = Math.max(0, Math.min(8, guestSlot)); game.hand.sync();
                        // Creative guests always get 20 health; others are clamped to 1..20, so a
                        // stored 0 joins with 1.
                        game.player.health = guestCreative ? 20f : Math.max(1f, Math.min(20f, guestHealth));
                        game.inventoryScreen.reset(); game.furnaceScreen.reset(); game.furnaces.clear(); game.mobs.clear();
                        game.drops.clear(); game.liquids.clear(); game.chat.clear();
                        OresSystems.State guestState = OresSystems.state(game.player);
                        guestState.creative = guestCreative; guestState.cheats = false; guestState.food = Math.max(0, Math.min(20, guestFood));
                        game.hand.survival = !guestCreative;
                        game.active = true; game.loading = true; game.loadingAge = 0f; if (game.worldRenderer != null) game.worldRenderer.warming = true;
                        game.world.stream(x, z, game.settings.chunks + 1); game.menu.page = null; game.intro.skip();
                        if (game.window != 0L) game.setMouseCaptured(false); else game.mouseCaptured = false;
                        // Streams start only after registration, so the first packets received
                        // already find the session and the reconfigured world.
                        sessions.put(game, session); worlds.put(game.world, session); session.server.startStreams(); overlay = 0; status = "ПОДКЛЮЧЕНО";
                        game.chat.system("ЛОКАЛЬНЫЙ МИР: " + remote);
                    } catch (Exception exception) { session.fail(exception); }
                });
            } catch (Exception exception) {
                // The reason becomes the status and the socket is closed; failures inside the
                // pending task go through session.fail instead.
                status = "НЕ УДАЛОСЬ ПОДКЛЮЧИТЬСЯ: " + exception.getMessage();
                if (socket != null) try { socket.close(); } catch (IOException ignored) {}
            }
        });
    }

    /**
     * Removes both map entries before closing, so tick and changed stop using the session, then
     * clears the overlay and status.
     */
    static void close(Game game) { Session session = sessions.remove(game); if (session != null) { worlds.remove(game.world); session.close(); } overlay = 0; status = ""; }

    /**
     * Called after a block change. applying stops changes that came from the network from being
     * echoed, and the peekBlock check passes only changes that actually landed in the world. A
     * host sends to every peer; a guest sends to the host, which applies and rebroadcasts.
     */
    static void changed(World world, int x, int y, int z, byte block) {
        if (applying) return; Session session = worlds.get(world); if (session == null || !session.live) return;
        if (!world.contains(x, y, z) || world.peekBlock(x, y, z) != block) return;
        byte[] data = packet(BLOCK, out -> { out.writeInt(x); out.writeInt(y); out.writeInt(z); out.writeByte(block); });
        if (session.host) session.broadcast(data); else session.server.send(data);
    }

    /**
     * On a guest, the chunk the host sent wins over the locally generated one; hosts and solo
     * games always get their own chunk.
     */
    static World.Chunk authoritative(World world, World.Chunk local) {
        Session session = worlds.get(world);
        if (session == null || session.host) return local;
        World.Chunk remote = session.authority.get(World.chunkKey(local.x, local.z));
        return remote != null ? remote : local;
    }

    /**
     * Requests chunks in square rings outward from the player's chunk, up to min(13, view distance
     * + 1) rings, and at most 12 new requests per call. Ring 0 is the player's own chunk and ring
     * 1 the 8 around it. asked makes each chunk be requested once, until authority eviction
     * forgets it.
     */
    static void requestNearby(Session session) {
        // Truncate then shift right by 4, so x = 37.9 gives 37 and chunk 2.
        int chunkX = (int) session.game.player.x >> 4, chunkZ = (int) session.game.player.z >> 4;
        int radius = Math.min(13, session.game.settings.chunks + 1);
        int limit = 12, sent = 0;
        for (int ring = 0; ring <= radius; ring++)
            for (int dz = -ring; dz <= ring; dz++) for (int dx = -ring; dx <= ring; dx++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                int cx = chunkX + dx, cz = chunkZ + dz; long key = World.chunkKey(cx, cz);
                // Chunks outside the world's block bounds or already requested are skipped without
                // counting toward the limit.
                if (cx < 0 || cz < 0 || cx * 16 >= session.game.world.width()
                        || cz * 16 >= session.game.world.depth()
                        || session.asked.contains(key)) continue;
                session.asked.add(key);
                session.server.send(packet(CHUNK_REQUEST, out -> { out.writeInt(cx); out.writeInt(cz); }));
                if (++sent >= limit) return;
            }
    }

    /**
     * A guest draws the players from PLAYERS packets; a host draws its ready peers. Avatars more
     * than view distance times 16 plus 16 blocks away horizontally are skipped, and session.age *
     * 3 drives the animation.
     */
    static void render(Game game) {
        Session session = sessions.get(game); if (session == null) return;
        List<Player> players = new ArrayList<>(session.remotes.values());
        if (session.host) for (Peer peer : session.peers) if (peer.ready) players.add(peer.player);
        for (Player player : players) {
            if (Math.hypot(player.x - game.player.x, player.z - game.player.z) > game.settings.chunks * 16 + 16) continue;
            PostActions.avatar(player, 0, session.age * 3f, World.AIR, 1f);
        }
    }

    /**
     * Returns true when the chat line was handled here. Commands are refused on a guest and passed
     * on (false) on a host. Text is cut to 256 characters; the host prefixes its own name and
     * shows it locally, while a guest sends raw text and the host adds the guest's name.
     */
    static boolean submit(Game game, String text) {
        Session session = sessions.get(game); if (session == null) return false;
        if (text.startsWith("/")) {
            if (!session.host) { game.chat.system("КОМАНДЫ В МИРЕ ДРУГА ОТКЛЮЧЕНЫ"); return true; }
            return false;
        }
        String message = game.accounts.current().name() + ": " + text.substring(0, Math.min(256, text.length()));
        if (session.host) { game.chat.system(message); session.broadcast(packet(CHAT, out -> out.writeUTF(message))); }
        else session.server.send(packet(CHAT, out -> out.writeUTF(text.substring(0, Math.min(256, text.length())))));
        return true;
    }

    static boolean key(Game game, int key, int action) {
        // With an overlay open every key event is consumed; releases just do nothing.
        if (overlay == 0) return false; if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) return true;
        // Escape closes either overlay, Backspace edits the address, and Enter joins only in
        // overlay 2.
        if (key == GLFW.GLFW_KEY_ESCAPE) { overlay = 0; return true; }
        if (key == GLFW.GLFW_KEY_BACKSPACE && !address.isEmpty()) address = address.substring(0, address.length() - 1);
        if (key == GLFW.GLFW_KEY_ENTER && overlay == 2) join(game, address);
        return true;
    }

    static boolean character(int code) {
        if (overlay == 0) return false;
        // Only printable ASCII (32..126) is appended, only in overlay 2.
        if (overlay == 2 && code >= 32 && code < 127 && address.length() < 255) address += (char) code;
        return true;
    }

    /**
     * Draws either the entry buttons on the pause and servers pages or the full overlay; every
     * rectangle here must match the hit boxes in click().
     */
    static void menu(Game game, float mx, float my) {
        if (overlay == 0) {
            if (game.menu.page == Menu.Page.PAUSE && !game.net.online) {
                Ui.button(shared(game) ? "МИР ОТКРЫТ В LAN" : "ОТКРЫТЬ ДЛЯ LAN", 620, 170, 214, 34, Ui.inside(mx, my, 620, 170, 214, 34), true);
                if (shared(game)) Ui.fit(status, 610, 211, 229, 1.1f, .7f, 1f, .6f);
            }
            if (game.menu.page == Menu.Page.SERVERS)
                Ui.button("ЛОКАЛЬНЫЕ МИРЫ", 610, 44, 224, 31, Ui.inside(mx, my, 610, 44, 224, 31), true);
            return;
        }
        Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0, 0, 0, .92f);
        Ui.rect(137, 65, 580, 355, .09f, .10f, .09f, 1f);
        Ui.center(overlay == 1 ? "ОТКРЫТЬ МИР ДЛЯ ДРУЗЕЙ" : "ЛОКАЛЬНЫЕ МИРЫ", 86, 2.8f, 1f, 1f, 1f);
        if (overlay != 1) {
            // At most three discovered hosts are listed, in address order, 39 pixels apart.
            List<Found> items = discoveries(); for (int i = 0; i < Math.min(3, items.size()); i++)
                Ui.button(items.get(i).name + "  " + items.get(i).address, 157, 132 + i * 39, 540, 33, Ui.inside(mx, my, 157, 132 + i * 39, 540, 33), true);
            Ui.fit("АДРЕС IP:ПОРТ (МОЖНО ВВЕСТИ ВРУЧНУЮ)", 157, 263, 540, 1.5f, .8f, .8f, .8f);
            Ui.button(address.isEmpty() ? "Тут можно ввести адрес локального мира" : address, 157, 283, 540, 34, false, true);
            Ui.button("ПОДКЛЮЧИТЬСЯ", 187, 338, 230, 36, Ui.inside(mx, my, 187, 338, 230, 36), true);
        } else {
            Ui.center("ОДИН МИР В ОДНОЙ СЕТИ WI-FI / LAN", 137, 1.7f, .8f, .9f, .8f);
            Ui.button("РЕЖИМ ДРУЗЕЙ: " + (allowCreative ? "ТВОРЧЕСКИЙ" : "ВЫЖИВАНИЕ"), 187, 187, 480, 36, Ui.inside(mx, my, 187, 187, 480, 36), true);
            Ui.center("ОТДЕЛЬНЫЙ ЗАПУСК СЕРВЕРА НЕ НУЖЕН", 244, 1.5f, .8f, .8f, .8f);
            Ui.button("ОТКРЫТЬ МИР", 187, 316, 230, 36, Ui.inside(mx, my, 187, 316, 230, 36), true);
        }
        Ui.button("ОТМЕНА", 437, overlay == 1 ? 316 : 338, 230, 36, Ui.inside(mx, my, 437, overlay == 1 ? 316 : 338, 230, 36), true);
        Ui.fit(status, 157, 389, 540, 1.2f, 1f, .8f, .6f);
    }

    /**
     * Entries older than 6000 ms are dropped first; hosts announce every 1500 ms, so a host
     * vanishes after about four missed announcements. The result is a sorted copy.
     */
    static List<Found> discoveries() {
        long now = System.currentTimeMillis(); found.values().removeIf(item -> now - item.time > 6000);
        List<Found> result = new ArrayList<>(found.values());
        result.sort(Comparator.comparing(item -> item.address)); return result;
    }

    static boolean click(Game game, float mx, float my) {
        if (overlay == 0) {
            // The pause-page button opens overlay 1 only when the world is not yet shared, but
            // consumes the click either way.
            if (game.menu.page == Menu.Page.PAUSE && !game.net.online && Ui.inside(mx, my, 620, 170, 214, 34)) {
                if (!shared(game)) overlay = 1; return true;
            }
            if (game.menu.page == Menu.Page.SERVERS && Ui.inside(mx, my, 610, 44, 224, 31)) {
                // Opening the join overlay also starts discovery the first time.
                overlay = 2;
                status = "ПОИСК МИРОВ В ЛОКАЛЬНОЙ СЕТИ..."; discover(); return true;
            }
            return false;
        }
        if (overlay != 1) {
            List<Found> items = discoveries();
            // Clicking a listed host only fills in the address; joining needs the connect button.
            for (int i = 0; i < Math.min(3, items.size()); i++) if (Ui.inside(mx, my, 157, 132 + i * 39, 540, 33)) address = items.get(i).address;
            if (Ui.inside(mx, my, 187, 338, 230, 36)) join(game, address);
        } else {
            if (Ui.inside(mx, my, 187, 187, 480, 36)) allowCreative = !allowCreative;
            // A failed host shows its message as status and keeps the overlay open; success has
            // already set overlay to 0.
            if (Ui.inside(mx, my, 187, 316, 230, 36)) try { host(game); } catch (IOException exception) { status = exception.getMessage(); }
        }
        // Cancel sits at y 316 in overlay 1 and at 338 in overlay 2, as drawn in menu().
        if (Ui.inside(mx, my, 437, overlay == 1 ? 316 : 338, 230, 36)) overlay = 0;
        return true;
    }

    /**
     * Full furnace state: position, true, slots, burn, total burn, progress. The request form
     * carries only the position and false.
     */
    static byte[] furnacePacket(Furnaces.Furnace furnace) {
        return packet(FURNACE, out -> {
            out.writeInt(furnace.x); out.writeInt(furnace.y); out.writeInt(furnace.z); out.writeBoolean(true);
            furnace.slots.write(out); out.writeFloat(furnace.burn); out.writeFloat(furnace.totalBurn); out.writeFloat(furnace.progress);
        });
    }

    /**
     * Pushes the open furnace's full state after a click: a host to every peer, a guest to the
     * host.
     */
    static void furnaceClick(Game game) {
        Session session = sessions.get(game); if (session == null || !game.furnaceScreen.open || game.furnaceScreen.furnace == null) return;
        if (session.host) session.broadcast(furnacePacket(game.furnaceScreen.furnace)); else session.server.send(furnacePacket(game.furnaceScreen.furnace));
    }

    /**
     * On a host, mobs chase the nearest living player by horizontal distance. The host player
     * starts at infinite distance when creative or dead; peers are considered only when alive and
     * when the session is not creative.
     */
    static Player target(Game game, Mobs.Mob mob) {
        Session session = sessions.get(game); if (session == null || !session.host) return game.player;
        Player best = game.player;
        double distance = OresSystems.state(best).creative || best.health <= 0f ? Double.MAX_VALUE : Math.hypot(mob.x - best.x, mob.z - best.z);
        for (Peer peer : session.peers) if (peer.ready && peer.player.health > 0f && !session.creative) {
            double candidate = Math.hypot(mob.x - peer.player.x, mob.z - peer.player.z);
            if (candidate < distance) { distance = candidate; best = peer.player; }
        }
        return best;
    }

    /**
     * True when the Player belongs to a ready peer of a hosting session.
     */
    static boolean remotePlayer(Player player) {
        for (Session session : sessions.values()) if (session.host)
            for (Peer peer : session.peers) if (peer.ready && peer.player == player) return true;
        return false;
    }

    /**
     * Only mob damage is forwarded, as a DAMAGE packet to the peer that owns the Player; the guest
     * applies it to its own player.
     */
    static void damaged(boolean mob, Player player, float amount, boolean critical) {
        if (!mob) return;
        for (Session session : sessions.values()) if (session.host)
            for (Peer peer : session.peers) if (peer.ready && peer.player == player)
                peer.send(packet(DAMAGE, out -> { out.writeFloat(amount); out.writeBoolean(critical); }));
    }

    /**
     * On a guest, hit feedback plays at once and the hit goes to the host as HIT with the mob id,
     * held block and critical flag; true tells the caller the hit was handled here. Hosts and solo
     * games get false.
     */
    static boolean hit(Game game, Mobs.Mob mob, float damage, double knockX, double knockZ, boolean critical) {
        Session session = sessions.get(game); if (session == null || session.host) return false;
        game.sounds.hurt(mob.kind, Math.hypot(mob.x - game.player.x, mob.z - game.player.z));
        game.combatEffects.hitMob(mob.x, mob.y + mob.height() * 0.65, mob.z, critical, mob.kind);
        PostActions.hit(game, critical);
        session.server.send(packet(HIT, out -> { out.writeLong(mob.id); out.writeByte(game.hand.selectedBlock()); out.writeBoolean(critical); }));
        return true;
    }

    /**
     * A guest's drop spawns go to the host as SPAWN_DROP instead of being created locally; true
     * means redirected.
     */
    static boolean spawn(ItemDrops drops, byte item, int count, int damage, double x, double y, double z) {
        for (Session session : sessions.values()) if (!session.host && session.game.drops == drops) {
            session.server.send(packet(SPAWN_DROP, out -> { out.writeByte(item); out.writeInt(count); out.writeInt(damage); out.writeDouble(x); out.writeDouble(y); out.writeDouble(z); }));
            return true;
        }
        return false;
    }

    /**
     * Keeps drop ids stable between broadcasts: removed drops lose their id, new drops get the
     * next number starting from 1. The identity map keeps two drops with equal fields apart. The
     * whole list is resent every 0.1 seconds.
     */
    static void sendDrops(Session session) {
        session.dropIds.keySet().retainAll(session.game.drops.list);
        for (ItemDrops.Drop drop : session.game.drops.list) session.dropIds.computeIfAbsent(drop, ignored -> ++session.nextDropId);
        session.broadcast(packet(DROPS, out -> {
            out.writeInt(session.game.drops.list.size());
            for (ItemDrops.Drop drop : session.game.drops.list) {
                out.writeLong(session.dropIds.get(drop)); out.writeByte(drop.item); out.writeInt(drop.count); out.writeInt(drop.damage);
                out.writeDouble(drop.x); out.writeDouble(drop.y); out.writeDouble(drop.z); out.writeFloat(drop.age); out.writeFloat(drop.delay);
            }
        }));
    }

    /**
     * State for one hosting or joining game. Hosts use listener, peers and nextId; guests use
     * server, selfId, remotes, asked and authority; both use tasks, which every Peer fills from
     * its reader thread.
     */
    static final class Session {
        final Game game; final boolean host;
        volatile boolean live = true, creative; ServerSocket listener; Peer server; int nextId, selfId;
        long nextDropId; float timer, slow, age, lastFurnace;
        /**
         * Keyed by object identity, mapping a drop to its network id.
         */
        final Map<ItemDrops.Drop, Long> dropIds = new IdentityHashMap<>();
        final List<Peer> peers = new CopyOnWriteArrayList<>(); final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
        /**
         * authority keeps insertion order so the CHUNK handler can evict the oldest entry once
         * more than 896 are held.
         */
        final Map<Integer, Player> remotes = new HashMap<>(); final Set<Long> asked = new HashSet<>(); final Map<Long, World.Chunk> authority = new LinkedHashMap<>();

        Session(Game game, boolean host) { this.game = game; this.host = host; }
        /**
         * Skips peers still in their handshake, which have no output stream yet.
         */
        void broadcast(byte[] data) { for (Peer peer : peers) if (peer.ready) peer.send(data); }
        /**
         * Does nothing once the session is closed. The cleanup runs later from pending and first
         * checks that this is still the game's session, so a late failure cannot close a newer
         * one. A guest leaves the world and shows the error in the menu; a host only posts it in
         * chat. close() runs right away to stop the threads.
         */
        void fail(Exception exception) {
            if (!live) return;
            pending.add(() -> {
                if (sessions.get(game) != this) return;
                String message = "LAN СОЕДИНЕНИЕ ЗАКРЫТО: " + exception.getMessage();
                LanPlay.close(game);
                if (!host) { game.leaveWorld(); game.menu.error = message; } else game.chat.system(message);
                status = message;
            }); close();
        }
        /**
         * live goes false first so every loop stops; closing the listener unblocks accept, and
         * each peer's player data is saved before its socket closes.
         */
        void close() { live = false; try { if (listener != null) listener.close(); } catch (IOException ignored) {} for (Peer peer : peers) { peer.savePlayer(); peer.close(); } if (server != null) server.close(); }
    }

    /**
     * One TCP connection. On a host there is one per guest, each with its own Player; on a guest
     * it is the single link to the host, with id 0.
     */
    final static class Peer {
        /**
         * Outgoing packets wait here for the writer thread; the queue holds 256, and send() drops
         * the peer when it is full.
         */
        final Session session; final Socket socket; final int id; final BlockingQueue<byte[]> writes = new ArrayBlockingQueue<>(256);
        DataInputStream in; DataOutputStream out; volatile boolean live = true, ready; String name = "Игрок"; int skin; Player player;
        /**
         * requestsAt and requests form the per-second chunk request window; inventory, selected,
         * savedHealth and savedFood mirror the guest for saving and for the handshake reply.
         */
        long requestsAt, lastSave; int requests; final Inventory inventory = new Inventory(36); int selected; float savedHealth = 20f; int savedFood = 20;
        Peer(Session session, Socket socket, int id) { this.session = session; this.socket = socket; this.id = id; }
        /**
         * Host side of the handshake, on its own thread so accept is not blocked. The name must be
         * 1..16 letters, digits or underscores, and it later becomes the file name of the saved
         * player.
         */
        void start() { thread("CytaTo-LAN-hello", () -> {
            try {
                socket.setSoTimeout(15000); socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream())); out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                if (in.readInt() != PROTOCOL) throw new IOException("Разные версии");
                name = in.readUTF(); skin = in.readInt(); if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IOException("Недопустимый ник");
                // The Player is created on the thread that drains tasks; this thread waits up to
                // 10 seconds on the latch. The new player starts one block east of the host unless
                // loadPlayer restores a saved pose.
                CountDownLatch loaded = new CountDownLatch(1);
                session.tasks.add(() -> { player = new Player(session.game.world); player.x = session.game.player.x + 1; player.y = session.game.player.y; player.z = session.game.player.z;
                    OresSystems.state(player).creative = session.creative; loadPlayer(); loaded.countDown(); });
                if (!loaded.await(10, TimeUnit.SECONDS)) throw new IOException("Мир занят");
                // Reply order must match the reads in join.
                World.Spec spec = (World.Spec) SPEC.get(session.game.world);
                out.writeInt(PROTOCOL); out.writeLong(spec.seed()); out.writeInt(spec.type()); out.writeInt(spec.width()); out.writeInt(spec.height()); out.writeInt(spec.depth());
                out.writeInt(spec.generatorVersion()); out.writeDouble(player.x); out.writeDouble(player.y); out.writeDouble(player.z);
                out.writeBoolean(session.creative); out.writeInt(id); out.writeFloat(savedHealth); out.writeInt(savedFood); inventory.write(out); out.writeInt(selected); out.flush();
                // ready is set before the streams start so broadcasts include the peer straight
                // away.
                ready = true; startStreams();
            } catch (Exception exception) { close(); session.peers.remove(this); }
        }); }
        void startStreams() {
            ready = true;
            // The writer wakes at least every 2 seconds to recheck the live flags and frames each
            // packet as an int length followed by its bytes.
            thread("CytaTo-LAN-write", () -> { try { while (live && session.live) { byte[] data = writes.poll(2, TimeUnit.SECONDS); if (data != null) { out.writeInt(data.length); out.write(data); out.flush(); } } } catch (Exception exception) { disconnected(exception); } });
            thread("CytaTo-LAN-read", () -> { try { while (live && session.live) {
                // Lengths outside 1 byte to 4 MiB and short reads end the connection, as does a
                // backlog of more than 1024 tasks. Each packet is parsed later by tick, not on
                // this thread.
                int size = in.readInt(); if (size < 1 || size > 4 * 1024 * 1024) throw new IOException("Неверный пакет");
                byte[] data = in.readNBytes(size); if (data.length != size) throw new EOFException();
                if (session.tasks.size() > 1024) throw new IOException("Слишком много запросов");
                session.tasks.add(() -> { try { receive(new DataInputStream(new ByteArrayInputStream(data))); } catch (Exception exception) { disconnected(exception); } });
            } } catch (Exception exception) { disconnected(exception); } });
        }
        /**
         * offer never blocks; a full queue means the peer is not keeping up, so it is
         * disconnected.
         */
        void send(byte[] data) { if (live && !writes.offer(data)) disconnected(new IOException("Медленное соединение")); }
        /**
         * Runs once per peer. A host forgets the peer and announces it in chat; a guest losing the
         * host ends the whole session.
         */
        void disconnected(Exception exception) {
            if (!live) return; close();
            if (session.host) { session.peers.remove(this); session.tasks.add(() -> session.game.chat.system(name + " ОТКЛЮЧИЛСЯ")); }
            else session.fail(exception);
        }
        /**
         * On a host, a peer that finished its handshake has its player saved by a queued task;
         * closing the socket also unblocks the reader thread.
         */
        void close() { if (session.host && ready) session.tasks.add(this::savePlayer); live = false; try { socket.close(); } catch (IOException ignored) {} }

        /**
         * Dispatches on the type byte. Each case checks direction and throws when the packet goes
         * the wrong way, which disconnects the sender; each body layout mirrors its writer.
         */
        void receive(DataInputStream input) throws Exception {
            Game game = session.game;
            switch (input.readUnsignedByte()) {
                case POSITION -> {
                    if (!session.host) return;
                    // Everything is read before checking. Non-finite health is rejected; a living
                    // creative player is held at 20; otherwise health and food are clamped to
                    // 0..20. The file is saved at most every 5 seconds.
                    readPose(input, player); savedHealth = input.readFloat(); savedFood = input.readInt();
                    inventory.read(input); selected = input.readInt();
                    if (!Float.isFinite(savedHealth)) throw new IOException("Неверное здоровье");
                    savedHealth = session.creative && savedHealth > 0f ? 20f : Math.max(0f, Math.min(20f, savedHealth));
                    savedFood = Math.max(0, Math.min(20, savedFood)); player.health = savedHealth;
                    if (System.currentTimeMillis() - lastSave > 5000) { savePlayer(); lastSave = System.currentTimeMillis(); }
                }
                case BLOCK -> {
                    int x = input.readInt(), y = input.readInt(), z = input.readInt(); byte id = input.readByte();
                    if (!game.world.contains(x, y, z) || !World.known(id)) throw new IOException("Неверный блок");
                    // A host ignores changes more than 12 blocks from the sender's player.
                    // applying stops changed() from broadcasting; the host then rebroadcasts
                    // explicitly, to the sender as well.
                    if (session.host && distance(player, x, y, z) > 12) return;
                    applying = true; try { game.world.setBlock(x, y, z, id); } finally { applying = false; }
                    if (session.host) session.broadcast(packet(BLOCK, out -> { out.writeInt(x); out.writeInt(y); out.writeInt(z); out.writeByte(id); }));
                }
                case CHUNK_REQUEST -> {
                    if (!session.host) throw new IOException("Неверный запрос");
                    // Out-of-range chunks and chunks more than 20 chunks from the sender's player
                    // are ignored. More than 180 requests in one window disconnects the peer.
                    int cx = input.readInt(), cz = input.readInt(); if (cx < 0 || cz < 0 || cx * 16 >= game.world.width() || cz * 16 >= game.world.depth()
                            || Math.abs(cx - (int) player.x / 16) > 20 || Math.abs(cz - (int) player.z / 16) > 20) return;
                    long now = System.currentTimeMillis(); if (now - requestsAt > 1000) { requestsAt = now; requests = 0; }
                    if (++requests > 180) throw new IOException("Слишком много чанков");
                    // Body: cx, cz, uncompressed length, then a deflate stream that runs to the
                    // end of the packet.
                    World.Chunk chunk = new World.Chunk(game.world.ensure(cx, cz));
                    send(packet(CHUNK, out -> {
                        out.writeInt(cx); out.writeInt(cz); out.writeInt(chunk.blocks.length);
                        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                        try (var deflate = new DeflaterOutputStream(compressed)) { deflate.write(chunk.blocks); }
                        out.write(compressed.toByteArray());
                    }));
                }
                case CHUNK -> {
                    if (session.host) throw new IOException("Неверный запрос");
                    // size must equal height × 256, for example 32768 when the height is 128.
                    // Reading size + 1 bytes shows whether the stream is longer, since only an
                    // exact match passes.
                    int cx = input.readInt(), cz = input.readInt(), size = input.readInt();
                    if (cx < 0 || cz < 0 || cx * 16 >= game.world.width() || cz * 16 >= game.world.depth()
                            || size != game.world.height() * 16 * 16) throw new IOException("Неверный чанк");
                    byte[] blocks; try (var deflate = new InflaterInputStream(input)) { blocks = deflate.readNBytes(size + 1); }
                    if (blocks.length != size) throw new IOException("Неверный размер чанка");
                    World.Chunk authoritative = new World.Chunk(cx, cz, game.world.height(), blocks);
                    // The version is one past the loaded chunk's, or 2 when none is loaded.
                    World.Chunk current = game.world.loaded(cx, cz); authoritative.version = current == null ? 2 : current.version + 1;
                    session.authority.put(World.chunkKey(cx, cz), authoritative);
                    // The oldest chunk is evicted past 896 and removed from asked too, so
                    // requestNearby may ask for it again.
                    if (session.authority.size() > 896) { Long first = session.authority.keySet().iterator().next(); session.authority.remove(first); session.asked.remove(first); }
                    // Under the world's lock the cached chunk is dropped, the host copy is
                    // integrated through reflection, and revision is bumped.
                    synchronized (game.world) { ((Map<?, ?>) CACHE.get(game.world)).remove(World.chunkKey(cx, cz)); INTEGRATE.invoke(game.world, authoritative); game.world.revision++; }
                }
                case CHAT -> {
                    // Up to 512 characters are accepted. A host prefixes the guest's name,
                    // rebroadcasts to every peer including the sender, and shows it locally.
                    String text = input.readUTF(); if (text.length() > 512) throw new IOException("Длинное сообщение");
                    if (session.host) { text = name + ": " + text; String broadcast = text; session.broadcast(packet(CHAT, out -> out.writeUTF(broadcast))); }
                    game.chat.system(text);
                }
                case PLAYERS -> {
                    if (session.host) throw new IOException("Неверный запрос");
                    // Between 1 and 9 entries. The guest's own entry is still read to keep the
                    // stream aligned but is not stored, and retainAll drops players missing from
                    // this list.
                    int count = input.readInt(); if (count < 1 || count > 9) throw new IOException("Игроков слишком много");
                    Set<Integer> ids = new HashSet<>();
                    for (int i = 0; i < count; i++) {
                        int peerId = input.readInt(); input.readUTF(); input.readInt();
                        Player target = session.remotes.get(peerId); if (target == null) target = new Player(game.world);
                        readPose(input, target); if (peerId != session.selfId) { session.remotes.put(peerId, target); ids.add(peerId); }
                    }
                    session.remotes.keySet().retainAll(ids);
                }
                case MOBS -> {
                    if (session.host) throw new IOException("Неверный запрос"); int count = input.readInt();
                    if (count < 0 || count > 256) throw new IOException("Много животных");
                    // The mob list is replaced as a whole; kinds must be 0..3.
                    game.mobs.list.clear();
                    for (int i = 0; i < count; i++) {
                        long id = input.readLong(); int kind = input.readInt(); if (kind < 0 || kind > 3) throw new IOException("Неверный моб");
                        Mobs.Mob mob = new Mobs.Mob(kind, input.readDouble(), input.readDouble(), input.readDouble(), id);
                        mob.yaw = input.readFloat(); mob.health = input.readFloat(); mob.hurt = input.readFloat(); mob.death = input.readFloat(); mob.walk = input.readFloat();
                        game.mobs.list.add(mob);
                    }
                }
                case FURNACE -> {
                    int x = input.readInt(), y = input.readInt(), z = input.readInt(); boolean full = input.readBoolean();
                    // 18: furnace block
                    if (!game.world.contains(x, y, z) || game.world.getBlock(x, y, z) != Items.FURNACE) return;
                    // A host accepts only furnaces within 8 blocks of the sender. Contents in a
                    // full packet are applied on both sides, but burn, total burn and progress
                    // only on a guest. The host then broadcasts the result, and after a
                    // request-only packet also sends it to the requester directly.
                    if (session.host && distance(player, x, y, z) > 8) return;
                    Furnaces.Furnace furnace = game.furnaces.open(x, y, z);
                    if (full) { furnace.slots.read(input); float burn = input.readFloat(), total = input.readFloat(), progress = input.readFloat();
                        if (!session.host) { furnace.burn = burn; furnace.totalBurn = total; furnace.progress = progress; } }
                    if (session.host) { session.broadcast(furnacePacket(furnace)); if (!full) send(furnacePacket(furnace)); }
                }
                case HIT -> {
                    if (!session.host) throw new IOException("Неверный запрос");
                    long id = input.readLong(); byte weapon = input.readByte(); boolean critical = input.readBoolean();
                    // Only a mob within 5 blocks of the sender's player is damaged. Knockback
                    // comes from the sender's yaw with magnitude 2; yaw 0 gives (0, -2).
                    for (Mobs.Mob mob : game.mobs.list) if (mob.id == id && distance(player, (int) mob.x, (int) mob.y, (int) mob.z) < 5) {
                        CombatItems.remoteDamage(game, mob, Mobs.attackDamage(weapon, critical), Math.sin(Math.toRadians(player.yaw)) * 2.0, -Math.cos(Math.toRadians(player.yaw)) * 2.0, critical); return;
                    }
                }
                case SPAWN_DROP -> {
                    if (!session.host) throw new IOException("Неверный запрос");
                    byte item = input.readByte(); int count = input.readInt(), damage = input.readInt(); double x = input.readDouble(), y = input.readDouble(), z = input.readDouble();
                    // Count 1..64, damage not negative, finite coordinates within 8 blocks and a
                    // valid item, otherwise the peer is disconnected.
                    if (count < 1 || count > 64 || damage < 0 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                            || distance(player, (int) x, (int) y, (int) z) > 8 || !Items.valid(item)) throw new IOException("Неверный предмет");
                    game.drops.trySpawn(item, count, damage, x, y, z);
                }
                case DROPS -> {
                    if (session.host) throw new IOException("Неверный запрос");
                    int count = input.readInt(); if (count < 0 || count > 8192) throw new IOException("Много предметов");
                    // Drops and their ids are replaced as a whole.
                    game.drops.list.clear(); session.dropIds.clear();
                    for (int i = 0; i < count; i++) {
                        long id = input.readLong(); byte item = input.readByte(); int itemCount = input.readInt(), damage = input.readInt();
                        ItemDrops.Drop drop = new ItemDrops.Drop(item, itemCount, damage, input.readDouble(), input.readDouble(), input.readDouble());
                        drop.age = input.readFloat(); drop.delay = input.readFloat(); game.drops.list.add(drop); session.dropIds.put(drop, id);
                    }
                }
                case PICKUP -> {
                    if (!session.host) throw new IOException("Неверный запрос");
                    long id = input.readLong(); int wanted = input.readInt();
                    // Iterates over a copy because a granted drop may be removed. amount is the
                    // least of the drop's count, the request and 64: a drop of 40 asked for 50
                    // grants 40 and disappears, while a drop of 100 asked for 70 grants 64 and
                    // keeps 36. An unknown id or failed check does nothing.
                    for (var entry : new ArrayList<>(session.dropIds.entrySet())) if (entry.getValue() == id) {
                        ItemDrops.Drop drop = entry.getKey();
                        if (player.health <= 0f || !game.drops.list.contains(drop) || drop.delay > 0f || distance(player, (int) drop.x, (int) drop.y, (int) drop.z) > 3 || wanted <= 0) return;
                        int amount = Math.min(drop.count, Math.min(wanted, 64));
                        send(packet(GRANT, out -> { out.writeByte(drop.item); out.writeInt(amount); out.writeInt(drop.damage); }));
                        if ((drop.count -= amount) <= 0) { game.drops.list.remove(drop); session.dropIds.remove(drop); }
                        return;
                    }
                }
                case GRANT -> {
                    if (session.host) throw new IOException("Неверный запрос");
                    byte item = input.readByte(); int count = input.readInt(), damage = input.readInt();
                    if (count < 1 || count > 64 || !Items.valid(item)) throw new IOException("Неверный предмет");
                    // Whatever does not fit goes back to the host as a new drop one block above
                    // the guest, through spawn().
                    int accepted = PostDeath.collect(game.hand.inventory, item, count, damage); game.hand.sync();
                    if (accepted < count) spawn(game.drops, item, count - accepted, damage, game.player.x, game.player.y + 1, game.player.z);
                }
                // The world clock is overwritten through reflection when the value is finite and
                // not negative.
                case CLOCK -> { if (session.host) throw new IOException("Неверный запрос"); double minutes = input.readDouble(); if (Double.isFinite(minutes) && minutes >= 0) MINUTES.setDouble(game.time, minutes); }
                // Mob damage the host computed is applied to this guest's own player.
                case DAMAGE -> { if (session.host) throw new IOException("Неверный запрос"); float amount = input.readFloat(); boolean critical = input.readBoolean(); game.player.damage(amount, critical); }
                default -> throw new IOException("Неизвестный пакет");
            }
        }
        /**
         * lan-players/<name>.dat inside the save directory.
         */
        Path playerFile() { return session.game.currentSave.directory().resolve("lan-players").resolve(name + ".dat"); }
        /**
         * Without a save or a file the defaults stay. A wrong header leaves everything as it was;
         * any read error resets inventory, health and food, while a pose already read stays.
         */
        void loadPlayer() {
            if (session.game.currentSave == null) return; Path file = playerFile(); if (!Files.isRegularFile(file)) return;
            try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
                if (input.readInt() != PROTOCOL) return; readPose(input, player); savedHealth = input.readFloat();
                savedFood = input.readInt(); inventory.read(input); selected = input.readInt();
            } catch (Exception ignored) { inventory.clear(); savedHealth = 20f; savedFood = 20; }
        }
        /**
         * Only a host with a save writes this. Layout is protocol, pose, health, food, inventory,
         * slot, the order loadPlayer reads. Errors only go to standard error.
         */
        void savePlayer() {
            if (!session.host || player == null || session.game.currentSave == null) return;
            try {
                Path file = playerFile(); Files.createDirectories(file.getParent());
                AtomicSaves.write(file, output -> { output.writeInt(PROTOCOL); writePose(output, player); output.writeFloat(savedHealth); output.writeInt(savedFood); inventory.write(output); output.writeInt(selected); });
            } catch (IOException exception) { System.err.println("LAN игрок: " + exception.getMessage()); }
        }
        /**
         * Distance from the block's center to a point one block above the player's feet; a player
         * at (0,0,0) and the block (0,1,0) give sqrt(0.75), about 0.87.
         */
        static double distance(Player player, int x, int y, int z) { return Math.sqrt(Math.pow(player.x - x - .5, 2) + Math.pow(player.y + 1 - y - .5, 2) + Math.pow(player.z - z - .5, 2)); }
    }
}
