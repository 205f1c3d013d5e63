/*
 * Runs a small MQTT-style relay for a shared block world. An accept thread starts a reader thread
 * and a writer thread for each socket. Readers parse packets and check publishes, and accepted
 * publishes are sent on to every connected client through each client's bounded outbox. One World
 * instance holds the state; block publishes and admin RESET commands change it and set the dirty
 * flag, which a keeper thread turns into a save. Every topic starts with the room and the current
 * epoch from Net, and an epoch change resets the world; call start after construction and stop to
 * end the loops and save.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class Server {
    /**
     * Checked against clients, which holds only connections that have already sent CONNECT, so
     * sockets still before their handshake do not count toward it.
     */
    static final int MAX_CLIENTS = 256;
    /**
     * Capacity of each client's outbox; a client whose queue is full when a packet is sent is
     * dropped and closed, see send.
     */
    static final int MAX_QUEUE = 2048;
    /**
     * Per-client publish limit checked by ClientConn.allowed, counted within each wall-clock
     * second.
     */
    static final int MESSAGES_PER_SECOND = 60;
    private final int port;
    private final Path saveFile;
    private final World world = new World();
    /**
     * Copy-on-write so broadcast can iterate while reader threads add and remove connections
     * without a lock.
     */
    private final List<ClientConn> clients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private volatile boolean running = true;
    /**
     * Set by world changes on reader threads and by the keeper on an epoch change; only the keeper
     * clears it, just before it saves.
     */
    private volatile boolean dirty;
    /**
     * Written only by the constructor and the keeper; it is part of every topic prefix and of the
     * save file header.
     */
    private volatile long epoch;
    /** Signatures of admin commands already carried out; a copy sent again is dropped. */
    private final Set<ByteBuffer> usedAdmin = ConcurrentHashMap.newKeySet();
    public final AtomicLong packetsIn = new AtomicLong(), packetsOut = new AtomicLong();
    /**
     * bytesIn counts two header bytes per packet plus the body length.
     */
    public final AtomicLong bytesIn = new AtomicLong(), bytesOut = new AtomicLong();

    public Server(int port, Path saveFile) {
        this.port = port;
        this.saveFile = saveFile;
        // The epoch must be set before loadWorld, because a save file is accepted only when its
        // leading long matches it.
        epoch = Net.epoch();
        loadWorld();
    }

    /**
     * Reads epoch on every call, so a topic built under an earlier epoch stops matching once the
     * keeper moves to a new one.
     */
    private String base() { return Net.ROOM + "/" + epoch; }

    /**
     * Reads the layout saveWorld writes: an 8-byte big-endian epoch, then the encoded diffs; a
     * missing file, one shorter than 8 bytes or one from another epoch leaves the default world.
     */
    private void loadWorld() {
        if (saveFile == null || !Files.isRegularFile(saveFile)) return;
        try {
            byte[] data = Files.readAllBytes(saveFile);
            if (data.length < 8 || ByteBuffer.wrap(data).getLong() != epoch) return;
            byte[] body = new byte[data.length - 8];
            System.arraycopy(data, 8, body, 0, body.length);
            if (world.applyDiffs(body))
                System.out.println("Сервер: загружен мир (" + (body.length / 4) + " изменённых блоков)");
        } catch (IOException e) {
            System.err.println("Сервер: не удалось прочитать " + saveFile + ": " + e);
        }
    }
    /**
     * Synchronized so the keeper, stop and the shutdown hook never write the temporary file at the
     * same time; writing beside the target and moving it over leaves the previous save in place if
     * the write fails.
     */
    private synchronized void saveWorld() {
        if (saveFile == null) return;
        try {
            byte[] diffs = world.encodeDiffs();
            Path tmp = saveFile.resolveSibling(saveFile.getFileName() + ".tmp");
            Files.write(tmp, ByteBuffer.allocate(8 + diffs.length).putLong(epoch).put(diffs).array());
            Files.move(tmp, saveFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("Сервер: не удалось сохранить мир: " + e);
        }
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port);
        System.out.println("Cytato 0.0.6 сервер запущен на порту " + getPort());
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    if (clients.size() >= MAX_CLIENTS) { socket.close(); continue; }
                    socket.setTcpNoDelay(true);
                    // A read that blocks for 30 seconds throws and ends handleClient, so a client
                    // must send something, such as PINGREQ, at least that often.
                    socket.setSoTimeout(30_000);
                    Thread client = new Thread(() -> handleClient(socket), "sc-client");
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    if (running) System.err.println("Ошибка подключения: " + e);
                }
            }
        }, "sc-accept");
        accept.setDaemon(true);
        accept.start();

        // Wakes once per second to detect an epoch change and to save pending edits.
        Thread keeper = new Thread(() -> {
            int ticks = 0;
            while (running) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                long current = Net.epoch();
                // On a new epoch the world is cleared and marked dirty, so the reset state is
                // saved under the new epoch header.
                if (current != epoch) {
                    epoch = current;
                    world.resetToDefault();
                    dirty = true;
                }
                // Saves only after five ticks that found dirty set, batching bursts of edits;
                // dirty is cleared before saving, so a change made during the save is picked up on
                // a later round.
                if (dirty && ++ticks >= 5) { ticks = 0; dirty = false; saveWorld(); }
            }
        }, "sc-keeper");
        keeper.setDaemon(true);
        keeper.start();
    }
    /**
     * Returns the bound port, which differs from the configured one when 0 was passed.
     */
    public int getPort() { return serverSocket != null ? serverSocket.getLocalPort() : port; }
    public int getOnlineCount() { return clients.size(); }
    /**
     * Clearing running stops the loops only when they next check it; closing the server socket
     * unblocks accept, and closing client sockets unblocks their readers.
     */
    public void stop() {
        running = false;
        saveWorld();
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        for (ClientConn client : clients) closeQuietly(client);
        clients.clear();
    }
    private static void closeQuietly(ClientConn client) {
        try { client.socket.close(); } catch (IOException ignored) {}
    }

    /**
     * Each packet is one fixed-header byte whose high nibble is the type, a variable length, then
     * the body. CONNECT must come first; any other packet before it ends the connection. The
     * writer thread drains this connection's outbox and is interrupted in finally.
     */
    private void handleClient(Socket socket) {
        ClientConn conn = new ClientConn(socket);
        Thread writer = new Thread(() -> writeLoop(conn), "sc-writer");
        writer.setDaemon(true);
        writer.start();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (running) {
                int fixed = in.read();
                if (fixed < 0) break;
                int length = Net.readVarLen(in);
                // An oversized length closes the connection before any body buffer is allocated.
                if (length > Net.MAX_PACKET) break;
                byte[] body = new byte[length];
                in.readFully(body);
                packetsIn.incrementAndGet();
                bytesIn.addAndGet(2 + length);
                int type = fixed >> 4;
                if (type == 1) {
                    parseConnect(conn, body);
                    // CONNACK with return code 0 is queued before the connection joins clients, so
                    // it goes out ahead of any broadcast this client receives.
                    send(conn, new byte[] {(byte) 0x20, 0x02, 0, 0});
                    // A repeated CONNECT parses the will again but never adds the connection
                    // twice.
                    if (!conn.connected) clients.add(conn);
                    conn.connected = true;
                } else if (!conn.connected) {
                    break;
                } else if (type == 8 && length >= 2) {
                    // SUBACK echoes the two-byte packet id with one granted QoS 0 entry; the
                    // requested topics are not read, so every connected client receives all
                    // broadcasts.
                    send(conn, new byte[] {(byte) 0x90, 3, body[0], body[1], 0});
                    byte[] diffs = world.encodeDiffs();
                    // Снимок мира: ретейн только на этом одном сообщении,
                    // в broadcast он не попадает и брокер его не хранит.
                    if (diffs.length > 0)
                        send(conn, publishPacket(base() + "/world", diffs, true));
                } else if (type == 3) {
                    handlePublish(conn, fixed, body);
                } else if (type == 12) {
                    // PINGRESP.
                    send(conn, new byte[] {(byte) 0xD0, 0});
                } else if (type == 14) {
                    conn.willTopic = null; // штатный выход, последнего слова не будет
                    break;
                }
            }
        } catch (RuntimeException | IOException ignored) {
        } finally {
            clients.remove(conn);
            // Only a will aimed at this epoch's leave topic is relayed, and it goes out as a
            // normal broadcast to the clients that remain.
            if (conn.willTopic != null && conn.willTopic.equals(base() + "/leave") && conn.willMessage != null)
                broadcast(conn.willTopic, conn.willMessage);
            closeQuietly(conn);
            // The interrupt unblocks the writer's take, so it exits and closes the output stream.
            writer.interrupt();
        }
    }

    /**
     * Splits a PUBLISH body into topic and payload and relays it only if the topic is under this
     * epoch's prefix, the sender is within its rate limit and the payload passes the check for
     * that topic name. For example, with QoS bits 01 and a 20-byte topic, the payload starts at 2
     * + 20 + 2 = 24, skipping the packet id.
     */
    private void handlePublish(ClientConn conn, int fixed, byte[] body) {
        int topicLength = ByteBuffer.wrap(body).getShort() & 0xFFFF;
        String topic = new String(body, 2, topicLength, StandardCharsets.UTF_8);
        int payloadOffset = 2 + topicLength + (((fixed >> 1) & 3) > 0 ? 2 : 0);
        byte[] payload = new byte[body.length - payloadOffset];
        System.arraycopy(body, payloadOffset, payload, 0, payload.length);
        // The rate limit is charged only for publishes with a valid prefix, and before any
        // per-topic check.
        if (!topic.startsWith(base() + "/") || !conn.allowed()) return;
        String name = topic.substring(base().length() + 1);
        switch (name) {
            // The 8-byte payload is the sender's id, then x, y and z as unsigned bytes and the
            // block id; the world changes before the broadcast, so the saved state matches what
            // clients were told.
            case "block" -> {
                if (payload.length != 8 || !ownMessage(conn, payload)) return;
                ByteBuffer b = ByteBuffer.wrap(payload, 4, 4);
                int x = b.get() & 0xFF, y = b.get() & 0xFF, z = b.get() & 0xFF;
                byte block = b.get();
                if (!World.known(block) || !World.inside(x, y, z)) return;
                world.setBlock(x, y, z, block);
                dirty = true;
            }
            // Relayed unchanged once the leading int matches the id taken from the client's will.
            case "pos", "chat", "leave", "snails" -> {
                if (!ownMessage(conn, payload)) return;
            }
            case "admin" -> {
                // Admin commands carry a signature instead of a player id.
                if (!validAdmin(payload)) return;
            }
            default -> { return; }
        }
        broadcast(topic, payload);
    }

    /**
     * Compares the payload's first big-endian int with the id that parseConnect took from the will
     * message.
     */
    private static boolean ownMessage(ClientConn conn, byte[] payload) {
        return payload.length >= 4 && ByteBuffer.wrap(payload).getInt() == conn.playerId;
    }
    /**
     * Layout: 8-byte timestamp, 2-byte command length, the command, a 64-byte signature; 74 is 8 +
     * 2 + 64 with an empty command. The time must be within two minutes of Net.now, the signature
     * must verify over epoch, time and command, and each signature is accepted once; any valid
     * command is rebroadcast.
     */
    private boolean validAdmin(byte[] payload) {
        if (payload.length < 74) return false;
        ByteBuffer in = ByteBuffer.wrap(payload);
        long time = in.getLong();
        int length = in.getShort() & 0xFFFF;
        // Example: a 5-byte command needs exactly 69 bytes after the 10-byte header, 79 in total.
        if (in.remaining() != length + 64 || Math.abs(Net.now() - time) > 120_000) return false;
        String command = new String(payload, 10, length, StandardCharsets.UTF_8);
        byte[] signature = new byte[64];
        System.arraycopy(payload, 10 + length, signature, 0, signature.length);
        // A signature is recorded only after it verifies; the set is never cleared, so a resend
        // inside the time window is refused.
        if (!Admin.verify(Admin.signedBytes(epoch, time, "CMD\n" + command), signature)
                || !usedAdmin.add(ByteBuffer.wrap(signature))) return false;
        if (command.equals("RESET")) {
            world.resetToDefault();
            dirty = true;
        }
        return true;
    }

    /**
     * Skips protocol name, level, keep-alive and client id. When the will flag, bit 2, is set it
     * keeps the will topic and message and takes the message's first int as the player id. A
     * truncated body throws and is ignored, leaving any fields already set.
     */
    private static void parseConnect(ClientConn conn, byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.skipBytes(in.readUnsignedShort()); // MQTT
            in.readUnsignedByte();                // level
            int flags = in.readUnsignedByte();
            in.readUnsignedShort();               // keepalive
            in.skipBytes(in.readUnsignedShort()); // client id
            if ((flags & 4) != 0) {
                byte[] topic = new byte[in.readUnsignedShort()];
                in.readFully(topic);
                conn.willTopic = new String(topic, StandardCharsets.UTF_8);
                conn.willMessage = new byte[in.readUnsignedShort()];
                in.readFully(conn.willMessage);
                if (conn.willMessage.length >= 4)
                    conn.playerId = ByteBuffer.wrap(conn.willMessage).getInt();
            }
        } catch (IOException ignored) {
        }
    }
    /**
     * Builds a QoS 0 PUBLISH: 0x30 plus the retain bit, remaining length 2 + topic + payload, the
     * length-prefixed topic, then the payload, with no packet id.
     */
    private static byte[] publishPacket(String topic, byte[] payload, boolean retain) {
        try {
            byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream(topicBytes.length + payload.length + 8);
            DataOutputStream data = new DataOutputStream(out);
            data.writeByte(0x30 | (retain ? 1 : 0));
            Net.writeVarLen(data, 2 + topicBytes.length + payload.length);
            data.writeShort(topicBytes.length);
            data.write(topicBytes);
            data.write(payload);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /**
     * Encodes once and queues the same array to every client, the sender included.
     */
    private void broadcast(String topic, byte[] payload) {
        byte[] packet = publishPacket(topic, payload, false);
        for (ClientConn client : clients)
            send(client, packet);
    }
    /**
     * Never blocks the caller: a full outbox drops the client, and closing its socket makes its
     * reader exit and run the cleanup in handleClient.
     */
    private void send(ClientConn client, byte[] packet) {
        if (!client.outbox.offer(packet)) {
            clients.remove(client);
            closeQuietly(client);
        }
    }
    /**
     * Flushes only when the outbox is empty, so a burst of queued packets goes out in one write.
     */
    private void writeLoop(ClientConn client) {
        try (BufferedOutputStream out = new BufferedOutputStream(client.socket.getOutputStream())) {
            while (true) {
                byte[] packet = client.outbox.take();
                out.write(packet);
                packetsOut.incrementAndGet();
                bytesOut.addAndGet(packet.length);
                if (client.outbox.isEmpty()) out.flush();
            }
        } catch (InterruptedException | IOException ignored) {
        }
    }

    /**
     * Any numeric argument sets the port, the last one winning. The main thread then joins itself
     * and blocks until the process exits, when the hook saves the world.
     */
    public static void main(String[] args) throws Exception {
        int port = 25565;
        for (String arg : args) if (arg.matches("\\d+")) port = Integer.parseInt(arg);
        long offset = Net.syncClock();
        System.out.println("Сервер: поправка часов " + offset + " мс");
        Server server = new Server(port, Path.of("world-mp.dat"));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::saveWorld, "save-world"));
        Thread.currentThread().join();
    }

    /**
     * Per-socket state; playerId, the will fields and the rate counters are written by this
     * connection's reader thread.
     */
    private static final class ClientConn {
        final Socket socket;
        final BlockingQueue<byte[]> outbox = new ArrayBlockingQueue<>(MAX_QUEUE);
        int playerId;
        boolean connected;
        String willTopic;
        byte[] willMessage;
        long second;
        int thisSecond;
        ClientConn(Socket socket) { this.socket = socket; }
        /**
         * Fixed one-second windows: the 61st publish within the same second returns false, and the
         * count restarts when the second changes.
         */
        boolean allowed() {
            long now = System.currentTimeMillis() / 1000;
            if (now != second) { second = now; thisSecond = 0; }
            return ++thisSecond <= MESSAGES_PER_SECOND;
        }
    }
}
