/*
 * Runs multiplayer over a small MQTT 3.1.1 client on a raw socket. Every client in a room connects
 * to a broker, subscribes to one topic tree, and both publishes and consumes positions, block
 * edits, chat, snail lists, signed admin commands and state, plus a retained world snapshot.
 * start() launches a daemon thread that runs networkLoop: it connects, subscribes and hands each
 * PUBLISH to handlePublish while holding the world's monitor. The game thread calls update every
 * frame to smooth remote players, send its own position, resend unconfirmed blocks and republish
 * the snapshot, then calls render to draw the others with immediate-mode OpenGL. The threads share
 * volatile flags (connected, running, worldKnown, worldDirty), concurrent maps of players and
 * pending blocks, and one output stream whose writes are serialized by locking on the stream
 * itself.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongSupplier;

import org.lwjgl.opengl.GL11;

/**
 * Сетевой слой: клиент MQTT 3.1.1 на голом сокете поверх публичного брокера.
 * Все клиенты комнаты подписаны на одни и те же топики и видят одни и те же
 * пакеты — отдельный сервер не нужен.
 */
final class Net {

    /** Общая комната: корень всех топиков. */
    static final String ROOM = System.getProperty("cytato.room", "cytato/v0055/main");
    /** 12 часов — одна смена эпохи. */
    static final long EPOCH_SECONDS = 12 * 60 * 60;
    /** Номер эпохи общего мира — его отдаёт epoch(). */
    static final long WORLD_EPOCH = 41521;
    /**
     * handleLivePublish never adds a new remote id once the map holds this many entries. Players
     * already in the map keep getting updates.
     */
    static final int MAX_PLAYERS = 64;
    /**
     * Packets whose remaining length is above 3 MiB (3 145 728 bytes) are skipped with skipNBytes
     * instead of read into an array, so no buffer of that size is ever allocated.
     */
    static final int MAX_PACKET = 3 * 1024 * 1024;

    /** Окно свежести подписанных сообщений/команд. */
    static final long ADMIN_WINDOW_MILLIS = 120_000;
    /**
     * Socket read timeout. The keep-alive thread pings every 4 s, so 12 s with no byte from the
     * broker makes the blocking read throw, and networkLoop reconnects.
     */
    static final int STALL_MILLIS = 12_000;
    /** Сколько ждём снимок мира после подключения, прежде чем считать мир на сервере пустым. */
    static final long EMPTY_WORLD_MILLIS = 4000;
    /** Поправка к часам компьютера, узнанная по сети. */
    private static volatile long clockOffset;
    /**
     * Used only when the cytato.server property is blank. networkLoop cycles through them three
     * tries each, and the keep-alive thread treats index 0 as the server to fall back to.
     */
    private static final String[] DEFAULT_SERVERS = {"broker.emqx.io:1883", "broker.hivemq.com:1883"};
    /**
     * nextInt gives 0..MAX_VALUE-16, and the +1 makes the id 1..MAX_VALUE-15, so it is never zero
     * or negative. It tags every outgoing payload so echoes of our own packets can be recognized,
     * and it forms the MQTT client id.
     */
    final int selfId = new Random().nextInt(Integer.MAX_VALUE - 15) + 1;
    final String selfName;
    /**
     * Kept in 0..2. sendPos sends it plus one in two flag bits, so a zero on the wire means the
     * sender gave no skin.
     */
    int selfSkin;

    /** Включён ли онлайн (-Dcytato.online=true). */
    final boolean online;
    /** Живые игроки кроме нас. Ключ — случайный id игрока, чтобы два клиента
     *  с одинаковым именем не слипались. */
    final Map<Integer, RemotePlayer> players = new ConcurrentHashMap<>();
    /**
     * Also used as a lock: handlePublish, restorePending, forgetStale and close all synchronize on
     * this object, so network-side block writes happen under its monitor.
     */
    private final World world;
    private final Steps steps;
    /**
     * Stays null until setListener is called; every callback site checks it for null first.
     */
    private Listener listener;

    /**
     * Null whenever there is no link. publish copies it into a local first, so the network thread
     * can reset it to null without breaking a write already in progress.
     */
    private volatile DataOutputStream out;
    /**
     * The current connection's socket. The keep-alive thread compares against it to notice that a
     * newer connection has replaced its own, and dropConnection closes it to break a blocking
     * read.
     */
    private volatile Socket socket;
    /** Открыт ли сейчас MQTT-канал. */
    private volatile boolean connected;
    /**
     * Cleared by close and by the too-old-version path. networkLoop, the keep-alive and clock
     * threads and the world-locked handlers all stop acting once it is false.
     */
    private volatile boolean running = true;
    /**
     * Once set, sendBlock returns at once and canEdit returns true, so play goes on locally
     * without touching the network.
     */
    private volatile boolean kicked;

    /** Полностью ли загрузился общий мир из retain-пакета world. */
    private volatile boolean initialWorldReceived;
    /** Известно ли состояние общего мира (пришёл снимок или вышло время ожидания). */
    private volatile boolean worldKnown;
    /** Наш мир разошёлся с тем, что лежит в retain — пора перепечатать снимок. */
    private volatile boolean worldDirty;
    /** Отсчёт до очередной публикации мира. */
    private float worldSaveTimer;
    /** Текущая эпоха — часть имени всех топиков. */
    private volatile long epoch = epoch();
    /** Часы уже сверены с сетью. */
    private volatile boolean clockReady;
    /** Недавно увиденные подписанные пакеты (время+хеш) → защита от повтора:
     *  однажды выданная через админку команда не стреляет повторно. */
    private final Map<Long, Long> seenSigned = new ConcurrentHashMap<>();

    /** Как часто публикуем снимок мира — сам подгоняется под его размер. */
    private float snapshotEvery = 2.5f;
    /**
     * Together with the 0.10 check in update, this caps position packets at ten per second.
     */
    private float sendTimer;
    /** Даже если позиция/взгляд не двинулись, раз в пару секунд шлём свою
     *  позицию — иначе неподвижный игрок перестаёт продлевать себе 14-секундный
     *  срок жизни и выпадает у наблюдающих. */
    private float heartbeatTimer;
    /**
     * The position and look actually sent last. update compares against them with thresholds of
     * 0.01 block and 0.5 degree.
     */
    private double lastSentX, lastSentY, lastSentZ;
    private float lastSentYaw, lastSentPitch;
    private boolean lastSentSneak;
    /** Чужие улитки: владелец и его список. */
    record SnailNote(long id, long born, int seed, float x, float y, float z) {}
    /**
     * from is the sender id read from the packet. snails holds only the entries that passed the
     * coordinate range check in handleLivePublish.
     */
    record SnailList(int from, List<SnailNote> snails) {}

    /**
     * The network thread adds to this queue and the game thread drains it through pollSnails, so
     * the two threads never need a shared lock for snail data.
     */
    private final ConcurrentLinkedQueue<SnailList> snailLists
            = new ConcurrentLinkedQueue<>();

    /** Командная «погода» мира: включить/выключить дождь на всех и сдвинуть
     *  время суток. Идёт отдельным подписанным пакетом в топике state. */
    private static volatile String stateRain = "auto";
    /**
     * Day-time shift, clamped by applyState to ±100000.
     */
    private static volatile double stateShift;
    /**
     * Time of the last applied state packet. A packet with an equal or older time is ignored, so a
     * retained or echoed copy cannot roll newer settings back.
     */
    private volatile long stateTime;

    /**
     * Static getters for values the network thread writes into volatile statics, so every reader
     * sees the latest applied state.
     */
    static String rainMode() { return stateRain; }
    static double timeShift() { return stateShift; }
    static String minVersion() { return stateMinver; }
    static String outdated() { return outdated; }

    /** Минимальная версия для входа в общую комнату; пустая — без ограничения. */
    private static volatile String stateMinver = "";
    /** Версия, которую потребовал сервер, если наша старее. */
    private static volatile String outdated;
    /** Свои блоки, ещё не вернувшиеся эхом от брокера: ячейка → {тип, время отправки}. */
    private final Map<Integer, long[]> pending = new ConcurrentHashMap<>();
    private float resendTimer;
    private final LongSupplier clockSync;

    /**
     * Shared network time: the local clock plus the offset learned by syncClock. Signatures and
     * freshness windows use it. lastSeen, pending and seenSigned use plain currentTimeMillis
     * instead.
     */
    static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * Returns the fixed WORLD_EPOCH. base() puts this value into every topic name, so all clients
     * built with the same constant share one topic tree.
     */
    static long epoch() {
        return WORLD_EPOCH;
    }

    /**
     * Keeps the current minimum version, so a rain or shift change does not clear the version
     * gate.
     */
    boolean publishState(String rain, double shift) {
        return publishState(rain, shift, stateMinver);
    }

    /**
     * Payload layout: 8-byte time, 2-byte body length, UTF-8 body, signature. An example body is
     * "rain=on;shift=300;minver=0.1". The signed text starts with "STATE\n", unlike the "CMD\n"
     * prefix and the name-plus-text layout of chat, so the three kinds sign different bytes.
     */
    boolean publishState(String rain, double shift, String minver) {
        if (!connected || !Admin.isAdmin()) return false;
        long t = now();
        String body = "rain=" + rain + ";shift=" + Math.round(shift) + (minver.isEmpty() ? "" : ";minver=" + minver);
        byte[] sig = Admin.sign(Admin.signedBytes(epoch, t, "STATE\n" + body));
        if (sig == null) return false;
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // Receivers drop bodies longer than 200 bytes in handleLivePublish, so only short bodies
        // take effect.
        ByteBuffer b = ByteBuffer.allocate(8 + 2 + payload.length + sig.length);
        b.putLong(t).putShort((short) payload.length).put(payload).put(sig);
        // Retained, so a client that joins later gets the state at once. It is applied locally
        // right away, and when the broker echoes it back with the same t, applyState ignores it.
        publish(topicState(), b.array(), true);
        applyState(t, body);
        return true;
    }

    /** Применяет свежую команду погоды от админа. */
    private void applyState(long t, String body) {
        // Only strictly newer packets apply. Our own echo carries the same timestamp and stops
        // here.
        if (t <= stateTime) return;
        // Keys missing from the body fall back to defaults. A body without rain turns rain back to
        // "auto", so each packet replaces the whole state rather than patching it.
        String rain = "auto"; double shift = 0; String minver = "";
        for (String part : body.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            // Only "on" and "off" are accepted; any other value leaves "auto".
            if (kv[0].equals("rain") && (kv[1].equals("on") || kv[1].equals("off"))) rain = kv[1];
            // Версия — только цифры через точки.
            if (kv[0].equals("minver") && kv[1].matches("[0-9]+(\\.[0-9]+){0,5}")) minver = kv[1];
            // A valid number is clamped: "shift=250000" becomes 100000. A value that fails to
            // parse leaves the default 0.
            if (kv[0].equals("shift")) {
                try { shift = Math.max(-100000, Math.min(100000, Double.parseDouble(kv[1]))); }
                catch (NumberFormatException ignored) { }
            }
        }
        // All four statics change together, after the whole body has been parsed.
        stateTime = t; stateRain = rain; stateShift = shift; stateMinver = minver;
        // Сервер требует версию новее нашей — уходим из сети (админа это не касается).
        if (!minver.isEmpty() && !Admin.isAdmin()
                && compareVersions("0.0.6", minver) < 0
                && outdated == null) {
            // outdated is set only once, because the condition above requires it to be null.
            // Example: minver "0.1" against "0.0.6" compares 0=0, then 0<1, gives -1, and the
            // client leaves.
            outdated = minver;
            System.out.println("Мультиплеер: сервер пускает только с версии "
                    + minver + ", у нас 0.0.6");
            // The cleared running flag ends networkLoop after the socket is closed. dropConnection
            // unblocks its pending read.
            kicked = true; running = false;
            dropConnection(); connected = false; players.clear();
            if (listener != null) listener.outdated(minver);
        }
    }

    /** Сравнение версий по числам через точку. */
    static int compareVersions(String a, String b) {
        // Compares part by part. A missing part counts as 0 and a non-numeric part parses as 0, so
        // "1.2" equals "1.2.0", and "0.0.6" against "0.1" returns -1 at the second part.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int av = i < pa.length ? parseOr0(pa[i]) : 0;
            int bv = i < pb.length ? parseOr0(pb[i]) : 0;
            if (av != bv) return Integer.compare(av, bv);
        }
        return 0;
    }

    private static int parseOr0(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * chat, adminCommand, worldLoaded and outdated are invoked from the network thread, and notice
     * from the clock thread, not from the game thread.
     */
    interface Listener {
        void chat(String name, String text, boolean verifiedAdmin);
        /** Пришла проверенная подписанная админ-команда. */
        void adminCommand(String cmd);
        void worldReset();
        /** Сервер требует версию новее нашей. */
        void outdated(String need);
        /** Общий мир загружен. */
        void worldLoaded();
        /** Короткое сообщение для игрока. */
        void notice(String s);
    }

    /**
     * The production constructor; it passes the real NTP and HTTP clock check.
     */
    Net(World world, Steps steps) {
	    this(world, steps, Net::syncClock);
    }

    /** Тестовый шов: сверку часов можно подменить. */
    Net(World world, Steps steps, LongSupplier clockSync) {
	    this.clockSync = clockSync;
        this.world = world;
        this.steps = steps;
        // player.properties wins over system properties: each system property is only the default
        // for p.getProperty.
        Properties p = loadPlayerProperties();
        String name = cleanName(p.getProperty("name", System.getProperty("cytato.name", "")));
        // The fallback number is selfId % 90 + 10, always 10..99. Example: id 12345 gives 12345 %
        // 90 = 15, so the name is "ИГРОК 25".
        this.selfName = name.isEmpty() ? "ИГРОК " + (selfId % 90 + 10) : name;
        String skinRaw = p.getProperty("skin", System.getProperty("cytato.skin", "-1")).trim();
        int skinValue;
        try { skinValue = Integer.parseInt(skinRaw); } catch (NumberFormatException e) { skinValue = -1; }
        // A non-negative skin is reduced mod 3 (7 becomes 1). A negative or unparsable value picks
        // a skin from the id with floorMod.
        this.selfSkin = skinValue >= 0 ? skinValue % 3 : Math.floorMod(selfId, 3);
        // Online only if the property equals "true", ignoring case. Any other value keeps the game
        // single-player.
        this.online = "true".equalsIgnoreCase(System.getProperty("cytato.online", "false"));
        if (!online) System.out.println("Главное меню: одиночная игра и выбор серверов");
    }

    /** Поток сети стартует только в онлайне. */
    void start() {
        // Offline, no thread starts. connected then stays false, canEdit returns true and
        // sendBlock returns early.
        if (online) {
            Thread t = new Thread(this::networkLoop, "cytato-net");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Removes control characters and square brackets, trims, then cuts to 16 chars and trims
     * again. Example: "  [Bob]\t " becomes "Bob". Used for our own name and for names received in
     * packets.
     */
    static String cleanName(String s) {
        String clean = s.replaceAll("[\\p{Cntrl}\\[\\]]", "").trim();
        return clean.length() > 16 ? clean.substring(0, 16).trim() : clean;
    }

    /**
     * Turns control characters into spaces instead of removing them, so words stay apart, and
     * limits the text to 200 chars.
     */
    private static String cleanText(String s) {
        String clean = s.replaceAll("\\p{Cntrl}", " ").trim();
        return clean.length() > 200 ? clean.substring(0, 200) : clean;
    }

    /** Узнаёт поправку к часам: сначала по NTP, затем по заголовку Date у
     *  HTTP-серверов; если ничего не вышло — остаётся прежняя. */
    static long syncClock() {
        // Tries each NTP host once with a 1.5 s receive timeout. Any IOException, including a
        // timeout, moves on to the next host.
        for (String host : new String[]{"pool.ntp.org", "time.google.com", "time.cloudflare.com"}) {
            try (DatagramSocket s = new DatagramSocket()) {
                s.setSoTimeout(1500);
                byte[] buf = new byte[48];
                buf[0] = 0x1B; // NTP v3, режим клиента
                long sent = System.currentTimeMillis();
                s.send(new DatagramPacket(buf, 48, InetAddress.getByName(host), 123));
                s.receive(new DatagramPacket(buf, 48));
                long received = System.currentTimeMillis();
                // Время отправки ответа: секунды с 1900 года и доля секунды.
                ByteBuffer b = ByteBuffer.wrap(buf, 40, 8);
                // Subtracting the seconds from 1900 to 1970 turns NTP seconds into Unix seconds.
                long seconds = (b.getInt() & 0xFFFFFFFFL) - 2208988800L;
                long fraction = b.getInt() & 0xFFFFFFFFL;
                // A zero or pre-1970 result is treated as an unusable answer, and the next host is
                // tried.
                if (seconds <= 0) continue;
                // Offset equals server milliseconds plus the fraction in ms (fraction*1000 >>> 32;
                // 0x80000000 gives 500), minus the midpoint of send and receive. Example: server
                // 10000, sent 9000, received 9200 gives midpoint 9100 and offset 900.
                clockOffset = seconds * 1000 + (fraction * 1000 >>> 32) - (sent + received) / 2;
                return clockOffset;
            } catch (IOException ignored) { }
        }
        // Fallback: an HTTP HEAD request reads the Date header. Date has whole-second precision,
        // so +500 ms puts the estimate in the middle of that second.
        for (String url : new String[]{"https://huggingface.co/", "https://ya.ru/"}) {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                // Returns 0 when the header is missing or unparsable, which the check below skips.
                long date = c.getHeaderFieldDate("Date", 0);
                c.disconnect();
                if (date <= 0) continue;
                clockOffset = date + 500 - System.currentTimeMillis();
                return clockOffset;
            } catch (RuntimeException | IOException ignored) { }
        }
        // Every source failed; the offset keeps its previous value, which is 0 unless an earlier
        // check succeeded.
        System.out.println("Мультиплеер: точное время узнать не удалось, живём по часам компьютера");
        return clockOffset;
    }

    /**
     * A missing or unreadable file gives empty properties, so the system properties and built-in
     * defaults decide everything.
     */
    private static Properties loadPlayerProperties() {
        Properties p = new Properties();
        Path file = Path.of("player.properties");
        if (Files.isRegularFile(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file,
                    StandardCharsets.UTF_8)) {
                p.load(reader);
            } catch (IOException ignored) { }
        }
        return p;
    }

    void setListener(Listener l) { this.listener = l; }

    /** Корень всех топиков комнаты плюс номер эпохи. */
    String base() { return ROOM + "/" + epoch; }
    /**
     * All topics sit under base() and are covered by the one wildcard subscription base()+"/#".
     * handleLivePublish dispatches by exact string equality against these names.
     */
    String topicPos()     { return base() + "/pos"; }
    String topicBlock()   { return base() + "/block"; }
    String topicChat()    { return base() + "/chat"; }
    String topicLeave()   { return base() + "/leave"; }
    /** Retained-снимок мира. */
    String topicWorld()   { return base() + "/world"; }

    /** Подписанные админ-команды. */
    String topicAdmin()   { return base() + "/admin"; }
    /** Командная «погода мира» (дождь/время суток) — подписанный retained-пакет,
     *  отдельно от позиции и от снимка мира. */
    String topicState()   { return base() + "/state"; }
    /** Списки улиток игроков. */
    String topicSnails()  { return base() + "/snails"; }

    /** Свежие списки улиток от других игроков. */
    SnailList pollSnails() { return snailLists.poll(); }

    /** Публикует последние (до 64) своих улиток одним retained-пакетом. */
    void sendSnails(List<Snails.Snail> home) {
        // When disconnected, the list is neither sent nor kept for later.
        if (!connected) return;
        // Sends only the newest 64 entries: with 100 snails the loop runs from index 36 to 99.
        int n = Math.min(home.size(), 64);
        // Each entry takes 32 bytes (two longs, one int, three floats) after a 6-byte header of
        // sender id and count.
        ByteBuffer b = ByteBuffer.allocate(6 + n * 32);
        b.putInt(selfId).putShort((short) n);
        for (int i = home.size() - n; i < home.size(); i++) {
            Snails.Snail s = home.get(i);
            b.putLong(s.id).putLong(s.born).putInt(s.seed)
             .putFloat(s.spawnX).putFloat(s.spawnY).putFloat(s.spawnZ);
        }
        // Retained: новый игрок сразу получает свежий список.
        publish(topicSnails(), b.array(), true);
    }

    boolean isConnected() { return connected; }
    boolean isKicked() { return kicked; }

    /**
     * Counts ourselves plus every remote player still in the map.
     */
    int onlineCount() {
        return 1 + players.size();
    }

    /** Тестовый шов: игрок без настоящей MQTT-связи. */
    RemotePlayer addDummy(int id, String name, double x, double y, double z, float yaw, float pitch) {
        // lastSeen is set an hour ahead so update's 14-second expiry keeps the dummy. Targets
        // equal the current pose, so smoothing does not move it.
        RemotePlayer r = new RemotePlayer(id);
        r.name = name; r.x = r.tx = x; r.y = r.ty = y; r.z = r.tz = z;
        r.yaw = r.tyaw = yaw; r.pitch = r.tpitch = pitch;
        r.initialized = true;
        r.lastSeen = System.currentTimeMillis() + 3_600_000;
        players.put(id, r);
        return r;
    }

    /** Вызываем каждый кадр: плавное сглаживание чужих позиций и рассылка своей. */
    void update(float dt, Player me, boolean sneak, boolean swing) {
        // Wall-clock millis, matching how lastSeen is stamped in handleLivePublish.
        long now = System.currentTimeMillis();
        // Players silent for more than 14 s are dropped. A leave packet or the broker's will
        // removes them sooner.
        players.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > 14_000);

        for (RemotePlayer p : players.values()) {
            // Exponential smoothing. At 60 fps dt≈0.0167, so k≈0.23 and each frame closes about a
            // quarter of the remaining gap; a frame of 1/14 s or longer snaps straight to the
            // target.
            double k = Math.min(1.0, dt * 14);
            double dx = (p.tx - p.x) * k, dz = (p.tz - p.z) * k;
            // Only horizontal movement drives the walk animation, so falling or rising does not
            // swing the legs.
            double moved = Math.hypot(dx, dz);
            p.x += dx; p.y += (p.ty - p.y) * k; p.z += dz;
            p.yaw = lerpAngle(p.yaw, p.tyaw, (float) k);
            p.pitch += (p.tpitch - p.pitch) * (float) k;
            // walkAmount rises to 1 in 1/8 s and falls in 1/6 s. The phase advances with distance
            // covered, not with time.
            if (moved > 0.002) {
                p.walkAmount = Math.min(1, p.walkAmount + dt * 8);
                p.walkPhase += (float) (moved * 8.5);
            } else {
                p.walkAmount = Math.max(0, p.walkAmount - dt * 6);
            }
            // After a hit sets swing to 0, it climbs back to 1 in 0.25 s; render shows the arm
            // swing only while it is below 1.
            if (p.swing < 1) p.swing = Math.min(1, p.swing + dt / 0.25f);
        }

        sendTimer += dt;
        heartbeatTimer += dt;
        // A swing always counts as a change, so a hit goes out even when standing still.
        boolean moveChanged = connected && (
                Math.abs(me.x - lastSentX) > 0.01 ||
                Math.abs(me.y - lastSentY) > 0.01 ||
                Math.abs(me.z - lastSentZ) > 0.01 ||
                Math.abs(me.yaw - lastSentYaw) > 0.5f ||
                Math.abs(me.pitch - lastSentPitch) > 0.5f ||
                sneak != lastSentSneak ||
                swing);
        // Sends at most every 0.1 s, and only on change or when 2 s have passed since the last
        // send. Both timers reset together.
        if (connected && sendTimer >= 0.10f && (moveChanged || heartbeatTimer >= 2.0f)) {
            sendTimer = 0;
            heartbeatTimer = 0;
            lastSentX = me.x; lastSentY = me.y; lastSentZ = me.z;
            lastSentYaw = me.yaw; lastSentPitch = me.pitch; lastSentSneak = sneak;
            sendPos(me, sneak, swing);
        }

        // Неподтверждённые блоки переотправляем не чаще раза в 3 с.
        resendTimer += dt;
        // Runs only once the shared world is known, and checks at most once a second. A record is
        // resent when 3 s have passed since its last send, and its time is restamped so the next
        // resend waits another 3 s.
        if (connected && worldKnown && resendTimer >= 1f && !pending.isEmpty()) {
            resendTimer = 0;
            long tick = System.currentTimeMillis();
            for (var en : pending.entrySet()) {
                long[] rec = en.getValue();
                if (tick - rec[1] >= 3_000) {
                    // Reverses cell(): k = (y*256+z)*256+x. Example: x=5, y=2, z=7 gives 132869;
                    // 132869%256=5, /65536=2, /256%256=7.
                    int k = en.getKey(), x = k % 256, y = k / 65536, z = k / 256 % 256;
                    rec[1] = tick;
                    // publishBlock also sets worldDirty, so a resend also schedules a new
                    // snapshot.
                    publishBlock(x, y, z, (byte) rec[0]);
                }
            }
        }

        // Мир разошёлся с retained-снимком — перепечатываем его с паузой по размеру.
        if (worldDirty && connected && worldKnown) {
            worldSaveTimer += dt;
            if (worldSaveTimer >= snapshotEvery) {
                worldSaveTimer = 0;
                // Cleared before publishing, so an edit made after this point marks the world
                // dirty again and triggers another round.
                worldDirty = false;
                byte[] snap = world.encodeDiffs();
                // The interval grows by 1 s per 16 KiB. A 64 KiB snapshot means 2.5 + 4 = 6.5 s
                // before the next one.
                snapshotEvery = 2.5f + snap.length / 16384f;
                publish(topicWorld(), snap, true);
            }
        }
    }

    void sendPos(Player me, boolean sneak, boolean swing) {
        // The name is capped at 32 bytes. The packet is 4-byte id, five floats, flags byte, name
        // length byte, then the name: 26 bytes plus the name.
        byte[] nameBytes = selfName.getBytes(StandardCharsets.UTF_8);
        int nameLen = Math.min(32, nameBytes.length);
        ByteBuffer b = ByteBuffer.allocate(4 + 5 * 4 + 1 + 1 + nameLen);
        b.putInt(selfId);
        b.putFloat((float) me.x); b.putFloat((float) me.y); b.putFloat((float) me.z);
        b.putFloat(me.yaw);       b.putFloat(me.pitch);
        // Bit 0 is sneak, bit 1 is swing, bits 2–3 are skin+1 (1..3). Example: skin 2, sneaking,
        // no swing gives 1 | (3<<2) = 13.
        b.put((byte) ((sneak ? 1 : 0) | (swing ? 2 : 0)
                | (byte) (((Math.floorMod(selfSkin, 3) + 1) & 3) << 2)));
        b.put((byte) nameLen);
        b.put(nameBytes, 0, nameLen);
        // Not retained: positions are transient, and a player who stops sending expires at the
        // receivers.
        publish(topicPos(), b.array(), false);
    }

    /**
     * For x, y, z each in 0..255 every triple gets a distinct key; y is the most significant part.
     */
    private static int cell(int x, int y, int z) { return (y * 256 + z) * 256 + x; }

    void sendBlock(int x, int y, int z, byte type) {
        // Offline, kicked or out-of-world edits are neither recorded nor sent.
        if (!online || kicked || !World.inside(x, y, z)) return;
        // Блок держим в pending, пока брокер не вернёт его нам эхом.
        pending.put(cell(x, y, z), new long[]{type, System.currentTimeMillis()});
        // When disconnected the record stays pending. restorePending reapplies it after the next
        // connection and update resends it.
        if (connected) publishBlock(x, y, z, type);
    }

    private void publishBlock(int x, int y, int z, byte type) {
        // Coordinates go out as single bytes and the receiver masks them with 0xFF, so they travel
        // as 0..255.
        ByteBuffer b = ByteBuffer.allocate(4 + 4);
        b.putInt(selfId);
        b.put((byte) x); b.put((byte) y); b.put((byte) z); b.put(type);
        publish(topicBlock(), b.array(), false);
        // Any sent edit makes the retained snapshot stale, so update republishes it later.
        worldDirty = true;
    }

    boolean sendChat(String text) {
        // false tells the caller nothing was sent. Blank text counts as handled without sending
        // anything.
        if (!connected) return false;
        if (text.isBlank()) return true;
        byte[] nm = selfName.getBytes(StandardCharsets.UTF_8);
        byte[] tx = text.getBytes(StandardCharsets.UTF_8);
        // The name is capped at 48 bytes and the text at 400 bytes.
        int nl = Math.min(48, nm.length), tl = Math.min(400, tx.length);
        // Админ подписывает ник вместе с текстом.
        String line = selfName + "\n" + new String(tx, 0, tl, StandardCharsets.UTF_8);
        long t = now(); byte[] sig = Admin.isAdmin() ? Admin.sign(Admin.signedBytes(epoch, t, line)) : null;
        // Layout: id, tag, name length, name, 2-byte text length, text, and for a signed message
        // an 8-byte time plus the signature.
        ByteBuffer b = ByteBuffer.allocate(4 + 1 + 1 + nl + 2 + tl + (sig != null ? 8 + sig.length : 0));
        b.putInt(selfId);
        // Tag 1 marks a trailing timestamp and signature. Receivers try to verify only when at
        // least 72 bytes follow the text.
        b.put((byte) (sig != null ? 1 : 0));
        b.put((byte) nl); b.put(nm, 0, nl);
        b.putShort((short) tl); b.put(tx, 0, tl);
        if (sig != null) { b.putLong(t); b.put(sig); }
        publish(topicChat(), b.array(), false);
        return true;
    }

    boolean sendAdmin(String cmd) {
        // Only an admin session sends commands. Like publishState, it returns false when signing
        // yields null.
        if (!connected || !Admin.isAdmin()) return false;
        long t = now();
        byte[] sig = Admin.sign(Admin.signedBytes(epoch, t, "CMD\n" + cmd));
        if (sig == null) return false;
        byte[] payload = cmd.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + 2 + payload.length + sig.length);
        b.putLong(t); b.putShort((short) payload.length); b.put(payload); b.put(sig);
        // Своя команда придёт эхом — помечаем её как уже виденную.
        firstTime(t, sig);
        publish(topicAdmin(), b.array(), false);
        return true;
    }

    /** Стирает retained-снимки мира и улиток. */
    void publishEmptyWorld() {
        // An empty retained payload clears the broker's retained message for that topic under
        // MQTT. Receivers ignore empty world and snail payloads.
        if (connected) {
            publish(topicWorld(), new byte[0], true);
            publish(topicSnails(), new byte[0], true);
        }
    }

    /**
     * Sets kicked first, so sendBlock and canEdit already treat the client as offline while close
     * tears down the connection.
     */
    void kick() { kicked = true; close(); players.clear(); }

    /** В онлайне без связи мир менять нельзя. */
    boolean canEdit() { return !online || kicked || connected; }

    /** true, если подписанный пакет видим впервые. */
    private boolean firstTime(long t, byte[] sig) {
        // Key is t XOR the signature hash shifted left 20. Each entry expires 240 s later, twice
        // the freshness window. Expired entries are pruned only once more than 512 are stored.
        long now = System.currentTimeMillis();
        if (seenSigned.size() > 512) seenSigned.values().removeIf(exp -> exp < now);
        return seenSigned.putIfAbsent(t ^ ((long) Arrays.hashCode(sig) << 20),
                now + ADMIN_WINDOW_MILLIS * 2) == null;
    }

    /**
     * Closing the socket makes the network thread's blocked connect or read throw, which leads
     * into the reconnect or exit path.
     */
    private void dropConnection() {
        Socket s = socket;
        if (s != null) { try { s.close(); } catch (IOException ignored) { } }
    }

    /** Задевает ли блок кого-то из чужих игроков. */
    boolean intersectsAny(int bx, int by, int bz) {
        // Each remote player is a box 0.6 wide and 1.8 tall from the feet; the block is a unit
        // cube. Example: a player at x=4.2 overlaps block x=3, since 4 > 3.9 and 3 < 4.5.
        double r = 0.3f;
        for (RemotePlayer p : players.values()) {
            if (bx + 1 > p.x - r && bx < p.x + r
                    && by + 1 > p.y && by < p.y + 1.8f
                    && bz + 1 > p.z - r && bz < p.z + r) return true;
        }
        return false;
    }

    // -- Отрисовка чужих игроков --------------------------------------------------

    void render(Player me, float light) {
        // With no players the GL state is left untouched.
        if (players.isEmpty()) return;
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // Culling is off for the figures and turned back on after the loop. Depth test stays on
        // and texturing stays off afterwards.
        GL11.glDisable(GL11.GL_CULL_FACE);
        for (RemotePlayer p : players.values()) {
            // Angles are in degrees: legs swing ±32° and arms ±26°, scaled by walkAmount. The hit
            // arc peaks at 70° when swing is 0.5.
            float leg = (float) Math.sin(p.walkPhase) * 32 * p.walkAmount;
            float arm = (float) Math.cos(p.walkPhase) * 26 * p.walkAmount;
            float hit = p.swing < 1 ? (float) Math.sin(p.swing * Math.PI) * 70 : 0;
            float crouch = p.sneak ? -0.12f : 0;
            // floorMod keeps any stored skin value in 0..2.
            int look = Math.floorMod(p.skin, 3);
            if (look == 0) drawWanderer(p, light, leg, arm, hit, crouch);
            else if (look == 1) drawSnailKeeper(p, light, leg, arm, hit, crouch);
            else drawTavernMiner(p, light, leg, arm, hit, crouch);
            // The tag sits at 1.98 above the feet and drops with the crouch offset.
            drawNametag(p, me, 1.98f + crouch);
        }
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    private static void drawWanderer(RemotePlayer p, float light, float leg, float arm, float hit, float crouch) {
        // A fixed seed makes the per-tile shading the same every frame and for every player with
        // this skin, so it does not flicker. The boxes draw from the generator in order, so
        // reordering them changes the pattern.
        Random rng = new Random(101);
        GL11.glPushMatrix();
        GL11.glTranslated(p.x, p.y, p.z);
        // Turns the whole figure by the player's yaw around the vertical axis before the parts are
        // placed.
        GL11.glRotatef(-p.yaw, 0, 1, 0);
        // Ноги.
        GL11.glPushMatrix();
        // Each leg pivots at the hip, 0.6 above the feet. The other leg rotates by -leg, so they
        // swing in opposite directions.
        GL11.glTranslatef(0, 0.6f, 0);
        GL11.glRotatef(leg, 1, 0, 0);
        texturedBox(-0.23f, -0.6f, -0.13f, -0.02f, -0.36f, 0.13f, 3, 3, 3, 0.28f, 0.18f, 0.11f, light, rng);
        texturedBox(-0.22f, -0.36f, -0.12f, -0.02f, 0.02f, 0.12f, 3, 5, 3, 0.32f, 0.35f, 0.3f, light, rng);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0.6f, 0);
        GL11.glRotatef(-leg, 1, 0, 0);
        texturedBox(0.02f, -0.6f, -0.13f, 0.23f, -0.36f, 0.13f, 3, 3, 3, 0.28f, 0.18f, 0.11f, light, rng);
        texturedBox(0.02f, -0.36f, -0.12f, 0.22f, 0.02f, 0.12f, 3, 5, 3, 0.32f, 0.35f, 0.3f, light, rng);
        GL11.glPopMatrix();
        // Туловище с поясом и пряжкой.
        texturedBox(-0.25f, 0.58f + crouch, -0.14f, 0.25f, 1.24f + crouch, 0.14f, 6, 8, 4, 0.46f, 0.54f, 0.44f, light, rng);
        MeshUtil.box(-0.26f, 0.68f + crouch, -0.15f, 0.26f, 0.78f + crouch, 0.15f, 0.3f, 0.18f, 0.09f, light);
        MeshUtil.box(-0.06f, 0.67f + crouch, -0.16f, 0.06f, 0.79f + crouch, -0.14f, 0.85f, 0.68f, 0.25f, light);
        texturedBox(-0.27f, 1.1f + crouch, -0.16f, 0.27f, 1.25f + crouch, 0.16f, 6, 2, 4, 0.26f, 0.22f, 0.18f, light, rng);
        // Руки; правая ещё и бьёт.
        GL11.glPushMatrix();
        // Arms pivot at the shoulders. The right arm adds the hit angle to its walk swing.
        GL11.glTranslatef(-0.34f, 1.18f + crouch, 0);
        GL11.glRotatef(-arm, 1, 0, 0);
        texturedBox(-0.09f, -0.35f, -0.09f, 0.09f, 0.05f, 0.09f, 3, 5, 3, 0.42f, 0.5f, 0.4f, light, rng);
        texturedBox(-0.08f, -0.58f, -0.08f, 0.08f, -0.35f, 0.08f, 3, 3, 3, 0.68f, 0.74f, 0.76f, light, rng);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(0.34f, 1.18f + crouch, 0);
        GL11.glRotatef(arm + hit, 1, 0, 0);
        texturedBox(-0.09f, -0.35f, -0.09f, 0.09f, 0.05f, 0.09f, 3, 5, 3, 0.42f, 0.5f, 0.4f, light, rng);
        texturedBox(-0.08f, -0.58f, -0.08f, 0.08f, -0.35f, 0.08f, 3, 3, 3, 0.68f, 0.74f, 0.76f, light, rng);
        GL11.glPopMatrix();
        // Голова с капюшоном и глазами.
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 1.24f + crouch, 0);
        // The head tilts by pitch around the neck, so the head follows where the remote player
        // looks.
        GL11.glRotatef(-p.pitch, 1, 0, 0);
        texturedBox(-0.23f, 0, -0.23f, 0.23f, 0.46f, 0.23f, 6, 6, 6, 0.68f, 0.75f, 0.78f, light, rng);
        texturedBox(-0.25f, 0.3f, -0.25f, 0.25f, 0.5f, 0.25f, 6, 3, 6, 0.22f, 0.2f, 0.24f, light, rng);
        texturedBox(-0.25f, 0.08f, -0.05f, 0.25f, 0.32f, 0.26f, 6, 4, 4, 0.22f, 0.2f, 0.24f, light, rng);
        MeshUtil.box(-0.16f, 0.23f, -0.24f, -0.04f, 0.27f, -0.22f, 0.18f, 0.16f, 0.2f, light);
        MeshUtil.box(0.04f, 0.23f, -0.24f, 0.16f, 0.27f, -0.22f, 0.18f, 0.16f, 0.2f, light);
        MeshUtil.box(-0.15f, 0.16f, -0.24f, -0.05f, 0.23f, -0.22f, 0.25f, 0.85f, 0.82f, light);
        MeshUtil.box(0.05f, 0.16f, -0.24f, 0.15f, 0.23f, -0.22f, 0.25f, 0.85f, 0.82f, light);
        GL11.glPopMatrix();
        GL11.glPopMatrix();
    }

    private static void drawSnailKeeper(RemotePlayer p, float light, float leg, float arm, float hit, float crouch) {
        // Same structure as drawWanderer, with its own seed so its shading pattern differs.
        Random rng = new Random(202);
        GL11.glPushMatrix();
        GL11.glTranslated(p.x, p.y, p.z);
        GL11.glRotatef(-p.yaw, 0, 1, 0);
        // Ноги в светлых башмаках.
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0.6f, 0);
        GL11.glRotatef(leg, 1, 0, 0);
        MeshUtil.box(-0.23f, -0.6f, -0.15f, -0.02f, -0.46f, 0.13f, 0.9f, 0.9f, 0.92f, light);
        texturedBox(-0.22f, -0.46f, -0.12f, -0.02f, 0.02f, 0.12f, 3, 6, 3, 0.2f, 0.3f, 0.48f, light, rng);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0.6f, 0);
        GL11.glRotatef(-leg, 1, 0, 0);
        MeshUtil.box(0.02f, -0.6f, -0.15f, 0.23f, -0.46f, 0.13f, 0.9f, 0.9f, 0.92f, light);
        texturedBox(0.02f, -0.46f, -0.12f, 0.22f, 0.02f, 0.12f, 3, 6, 3, 0.2f, 0.3f, 0.48f, light, rng);
        GL11.glPopMatrix();
        // Туловище с нашивкой и ракушкой за спиной.
        texturedBox(-0.26f, 0.58f + crouch, -0.14f, 0.26f, 1.24f + crouch, 0.14f, 6, 8, 4, 0.24f, 0.58f, 0.36f, light, rng);
        MeshUtil.box(-0.11f, 0.86f + crouch, -0.15f, 0.07f, 1.04f + crouch, -0.13f, 0.88f, 0.58f, 0.22f, light);
        MeshUtil.box(-0.15f, 0.82f + crouch, -0.15f, 0.14f, 0.87f + crouch, -0.13f, 0.72f, 0.86f, 0.48f, light);
        texturedBox(-0.18f, 0.72f + crouch, 0.14f, 0.18f, 1.14f + crouch, 0.32f, 4, 5, 3, 0.85f, 0.56f, 0.24f, light, rng);
        // Руки; правая ещё и бьёт.
        GL11.glPushMatrix();
        GL11.glTranslatef(-0.35f, 1.18f + crouch, 0);
        GL11.glRotatef(-arm, 1, 0, 0);
        texturedBox(-0.09f, -0.4f, -0.09f, 0.09f, 0.05f, 0.09f, 3, 5, 3, 0.24f, 0.58f, 0.36f, light, rng);
        texturedBox(-0.08f, -0.58f, -0.08f, 0.08f, -0.4f, 0.08f, 3, 3, 3, 0.86f, 0.64f, 0.5f, light, rng);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(0.35f, 1.18f + crouch, 0);
        GL11.glRotatef(arm + hit, 1, 0, 0);
        texturedBox(-0.09f, -0.4f, -0.09f, 0.09f, 0.05f, 0.09f, 3, 5, 3, 0.24f, 0.58f, 0.36f, light, rng);
        texturedBox(-0.08f, -0.58f, -0.08f, 0.08f, -0.4f, 0.08f, 3, 3, 3, 0.86f, 0.64f, 0.5f, light, rng);
        GL11.glPopMatrix();
        // Голова с волосами и глазами.
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 1.24f + crouch, 0);
        GL11.glRotatef(-p.pitch, 1, 0, 0);
        texturedBox(-0.23f, 0, -0.23f, 0.23f, 0.46f, 0.23f, 6, 6, 6, 0.86f, 0.64f, 0.5f, light, rng);
        texturedBox(-0.25f, 0.3f, -0.25f, 0.25f, 0.51f, 0.25f, 6, 3, 6, 0.36f, 0.22f, 0.13f, light, rng);
        texturedBox(-0.25f, 0.06f, -0.02f, 0.25f, 0.31f, 0.26f, 6, 4, 4, 0.36f, 0.22f, 0.13f, light, rng);
        MeshUtil.box(-0.17f, 0.16f, -0.24f, -0.04f, 0.24f, -0.22f, 0.96f, 0.96f, 0.98f, light);
        MeshUtil.box(0.04f, 0.16f, -0.24f, 0.17f, 0.24f, -0.22f, 0.96f, 0.96f, 0.98f, light);
        MeshUtil.box(-0.12f, 0.16f, -0.245f, -0.04f, 0.24f, -0.22f, 0.16f, 0.22f, 0.32f, light);
        MeshUtil.box(0.04f, 0.16f, -0.245f, 0.12f, 0.24f, -0.22f, 0.16f, 0.22f, 0.32f, light);
        GL11.glPopMatrix();
        GL11.glPopMatrix();
    }

    private static void drawTavernMiner(RemotePlayer p, float light, float leg, float arm, float hit, float crouch) {
        // Same structure as the other models, with a third fixed seed.
        Random rng = new Random(303);
        GL11.glPushMatrix();
        GL11.glTranslated(p.x, p.y, p.z);
        GL11.glRotatef(-p.yaw, 0, 1, 0);
        // Ноги.
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0.6f, 0);
        GL11.glRotatef(leg, 1, 0, 0);
        texturedBox(-0.24f, -0.6f, -0.14f, -0.02f, -0.34f, 0.14f, 3, 3, 3, 0.22f, 0.2f, 0.22f, light, rng);
        texturedBox(-0.23f, -0.34f, -0.13f, -0.02f, 0, 0.13f, 3, 4, 3, 0.38f, 0.28f, 0.2f, light, rng);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0.6f, 0);
        GL11.glRotatef(-leg, 1, 0, 0);
        texturedBox(0.02f, -0.6f, -0.14f, 0.24f, -0.34f, 0.14f, 3, 3, 3, 0.22f, 0.2f, 0.22f, light, rng);
        texturedBox(0.02f, -0.34f, -0.13f, 0.23f, 0, 0.13f, 3, 4, 3, 0.38f, 0.28f, 0.2f, light, rng);
        GL11.glPopMatrix();
        // Туловище с фартуком.
        texturedBox(-0.27f, 0.56f + crouch, -0.15f, 0.27f, 1.22f + crouch, 0.15f, 6, 8, 4, 0.62f, 0.22f, 0.2f, light, rng);
        texturedBox(-0.22f, 0.54f + crouch, -0.165f, 0.22f, 1.12f + crouch, -0.13f, 5, 7, 1, 0.42f, 0.26f, 0.14f, light, rng);
        // Руки в перчатках; правая ещё и бьёт.
        GL11.glPushMatrix();
        GL11.glTranslatef(-0.36f, 1.16f + crouch, 0);
        GL11.glRotatef(-arm, 1, 0, 0);
        texturedBox(-0.09f, -0.36f, -0.09f, 0.09f, 0.05f, 0.09f, 3, 4, 3, 0.86f, 0.64f, 0.5f, light, rng);
        texturedBox(-0.095f, -0.58f, -0.095f, 0.095f, -0.36f, 0.095f, 3, 3, 3, 0.32f, 0.2f, 0.11f, light, rng);
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(0.36f, 1.16f + crouch, 0);
        GL11.glRotatef(arm + hit, 1, 0, 0);
        texturedBox(-0.09f, -0.36f, -0.09f, 0.09f, 0.05f, 0.09f, 3, 4, 3, 0.86f, 0.64f, 0.5f, light, rng);
        texturedBox(-0.095f, -0.58f, -0.095f, 0.095f, -0.36f, 0.095f, 3, 3, 3, 0.32f, 0.2f, 0.11f, light, rng);
        GL11.glPopMatrix();
        // Голова с бородой, каской и фонарём.
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 1.22f + crouch, 0);
        GL11.glRotatef(-p.pitch, 1, 0, 0);
        texturedBox(-0.23f, 0, -0.23f, 0.23f, 0.46f, 0.23f, 6, 6, 6, 0.86f, 0.64f, 0.5f, light, rng);
        texturedBox(-0.24f, -0.16f, -0.26f, 0.24f, 0.16f, -0.08f, 6, 5, 3, 0.78f, 0.36f, 0.14f, light, rng);
        MeshUtil.box(-0.15f, 0.2f, -0.24f, -0.05f, 0.27f, -0.22f, 0.14f, 0.12f, 0.1f, light);
        MeshUtil.box(0.05f, 0.2f, -0.24f, 0.15f, 0.27f, -0.22f, 0.14f, 0.12f, 0.1f, light);
        texturedBox(-0.26f, 0.32f, -0.26f, 0.26f, 0.54f, 0.26f, 6, 3, 6, 0.45f, 0.47f, 0.52f, light, rng);
        // Фонарь светится сам, без учёта освещения.
        MeshUtil.box(-0.08f, 0.36f, -0.29f, 0.08f, 0.5f, -0.24f, 1, 0.88f, 0.32f, 1);
        GL11.glPopMatrix();
        GL11.glPopMatrix();
    }

    /**
     * Turning by the viewer's yaw and pitch keeps the tag facing the camera. A scale of 0.022 maps
     * one font unit to 0.022 blocks, and Y is flipped.
     */
    private static void drawNametag(RemotePlayer p, Player viewer, float height) {
        GL11.glPushMatrix();
        GL11.glTranslated(p.x, p.y + height, p.z);
        // Табличка всегда смотрит на зрителя.
        GL11.glRotatef(-viewer.yaw, 0, 1, 0);
        GL11.glRotatef(-viewer.pitch, 1, 0, 0);
        float scale = 0.022f;
        GL11.glScalef(scale, -scale, scale);
        float w = PixelFont.width(p.name, 1f);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes stay off while the translucent backing quad (-2..7 units high) and the text
        // are drawn, and are turned back on afterwards.
        GL11.glDepthMask(false);
        GL11.glColor4f(0, 0, 0, 0.45f);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(-w / 2 - 2, -2, 0);
        GL11.glVertex3f(-w / 2 - 2, 7, 0);
        GL11.glVertex3f(w / 2 + 2, 7, 0);
        GL11.glVertex3f(w / 2 + 2, -2, 0);
        GL11.glEnd();
        // Moves the text 0.05 units off the backing quad's plane before drawing it.
        GL11.glTranslatef(0, 0, 0.05f);
        GL11.glColor4f(1, 1, 1, 1);
        PixelFont.draw(p.name, -w / 2, 0, 1f);
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glPopMatrix();
    }

    private static void texturedBox(float x0, float y0, float z0, float x1, float y1, float z1,
                                    int nx, int ny, int nz,
                                    float r, float g, float b, float light, Random rng) {
        // Each face is split into a grid of tiles, each with a random brightness of 0.93 +
        // 0..4·0.03 (0.93–1.05). Faces are then shaded: top 1, bottom 0.5, front/back 0.85, sides
        // 0.7.
        float dx = (x1-x0)/nx, dy = (y1-y0)/ny, dz = (z1-z0)/nz;
        GL11.glBegin(GL11.GL_QUADS);
        // Верх и низ — по плитке.
        for (int i = 0; i < nx; i++) for (int k = 0; k < nz; k++) {
            float s = (0.93f + rng.nextInt(5) * 0.03f) * light;
            GL11.glColor4f(r * s, g * s, b * s, 1);
            float ax = x0+i*dx, az = z0+k*dz, bx = ax+dx, bz = az+dz;
            GL11.glVertex3f(ax,y1,az); GL11.glVertex3f(ax,y1,bz); GL11.glVertex3f(bx,y1,bz); GL11.glVertex3f(bx,y1,az);
            GL11.glColor4f(r * s * 0.5f, g * s * 0.5f, b * s * 0.5f, 1);
            GL11.glVertex3f(ax,y0,bz); GL11.glVertex3f(ax,y0,az); GL11.glVertex3f(bx,y0,az); GL11.glVertex3f(bx,y0,bz);
        }
        // Передняя и задняя — по плитке.
        for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) {
            float s = (0.93f + rng.nextInt(5) * 0.03f) * light * 0.85f;
            GL11.glColor4f(r * s, g * s, b * s, 1);
            float ax = x0+i*dx, ay = y0+j*dy, bx = ax+dx, by = ay+dy;
            GL11.glVertex3f(bx,ay,z0); GL11.glVertex3f(ax,ay,z0); GL11.glVertex3f(ax,by,z0); GL11.glVertex3f(bx,by,z0);
            GL11.glVertex3f(ax,ay,z1); GL11.glVertex3f(bx,ay,z1); GL11.glVertex3f(bx,by,z1); GL11.glVertex3f(ax,by,z1);
        }
        // Боковые — по плитке.
        for (int k = 0; k < nz; k++) for (int j = 0; j < ny; j++) {
            float s = (0.93f + rng.nextInt(5) * 0.03f) * light * 0.7f;
            GL11.glColor4f(r * s, g * s, b * s, 1);
            float az = z0+k*dz, bz = az+dz, ay = y0+j*dy, by = ay+dy;
            GL11.glVertex3f(x0,ay,az); GL11.glVertex3f(x0,ay,bz); GL11.glVertex3f(x0,by,bz); GL11.glVertex3f(x0,by,az);
            GL11.glVertex3f(x1,ay,bz); GL11.glVertex3f(x1,ay,az); GL11.glVertex3f(x1,by,az); GL11.glVertex3f(x1,by,bz);
        }
        GL11.glEnd();
    }

    /** Интерполяция углов по кратчайшей дуге — иначе поворот через 0/360
     *  крутит голову чужого игрока не в ту сторону. */
    private static float lerpAngle(float from, float to, float k) {
        // Java % keeps the sign. Example: from 350 to 10 gives -340, corrected to +20, so the turn
        // goes through 360; with k=0.5 the result is (350+10+360)%360 = 0.
        float delta = (to - from) % 360;
        if (delta > 180) delta -= 360;
        if (delta < -180) delta += 360;
        return (from + delta * k + 360) % 360;
    }

    /**
     * Read once at construction. Blank means networkLoop uses DEFAULT_SERVERS.
     */
    private final String serverAddress = System.getProperty("cytato.server", "");

    /** Сбрасывает командную погоду и порог версии к значениям по умолчанию. */
    static void resetWeather() { stateRain = "auto"; stateShift = 0; stateMinver = ""; outdated = null; }

    private void networkLoop() {
        // A non-blank property replaces the whole list with that one trimmed address.
        String endpoint = serverAddress;
        String[] candidates = endpoint == null || endpoint.isBlank()
                ? DEFAULT_SERVERS : new String[]{endpoint.trim()};

        // Время сверяем в отдельном потоке, чтобы не задерживать подключение.
        epoch = epoch();
        // The clock check runs once per networkLoop start. An offset over one minute gives a
        // notice in whole minutes; 185000 ms shows as 3.
        Thread clockThread = new Thread(() -> {
            long offset = clockSync.getAsLong();
            clockReady = true;
            if (running && Math.abs(offset) > 60_000 && listener != null)
                listener.notice("ЧАСЫ КОМПЬЮТЕРА СБИТЫ НА " + Math.abs(offset) / 60_000 + " МИН");
        }, "server-clock");
        clockThread.setDaemon(true);
        clockThread.start();
        // Counts consecutive connection attempts; it resets to 0 after each successful CONNACK.
        int round = 0;

        while (running) {
            // Каждый сервер пробуем по три раза подряд.
            int attempt = round / 3 % candidates.length;
            // With two servers, rounds 0–2 use index 0, rounds 3–5 use index 1, and round 6
            // returns to 0.
            String server = candidates[attempt];
            round++;
            // try-with-resources closes the socket on every exit from the body, whether a normal
            // end or an exception.
            try (Socket s = new Socket()) {
                ServerList.Address address = ServerList.parse(server);
                String host = address.host();
                int port = address.port();
                // Published before connecting, so close() from another thread reaches this socket
                // even during connect or a read.
                socket = s;
                s.setTcpNoDelay(true);
                s.setSoTimeout(STALL_MILLIS);
                // The TCP connect times out after 6 s, then the catch block waits and moves to the
                // next round.
                s.connect(new InetSocketAddress(host, port), 6000);
                DataInputStream din = new DataInputStream(
                        new BufferedInputStream(s.getInputStream()));
                DataOutputStream dout = new DataOutputStream(
                        new BufferedOutputStream(s.getOutputStream()));

                // Recomputed per connection, so the subscription and every topic below use the
                // current epoch.
                epoch = epoch();

                // Reset per connection, so the first retained snapshot of this session gets
                // applied.
                initialWorldReceived = false;

                String clientId = "sc-" + Integer.toHexString(selfId);
                sendConnect(dout, clientId);

                // CONNACK check: the high nibble of the first byte must be 2, and body[1] is the
                // return code, where 0 means accepted. Anything else throws and leads to a retry.
                int t = din.readUnsignedByte();
                int len = readVarLen(din);
                byte[] body = new byte[len];
                din.readFully(body);
                if ((t >> 4) != 2 || body.length < 2 || body[1] != 0)
                    throw new IOException("сервер не принял подключение");

                // Until a snapshot arrives or 4 s pass, worldKnown stays false, which holds back
                // resends and snapshot publishing in update.
                worldDirty = false;
                worldKnown = false;
                boolean loadChecked = false;
                // Local edits captured before any network data arrives. forgetStale compares
                // against this copy.
                byte[] beforeLoad = world.encodeDiffs();
                long loadStarted = System.currentTimeMillis();
                // out is set before connected becomes true, so publish finds a stream as soon as
                // others see the link as up.
                out = dout;
                connected = true;
                round = 0;

                // One wildcard subscription covers every topic of the room and epoch.
                sendSubscribe(dout, base() + "/#");

                System.out.println("Мультиплеер: подключено к " + host + ":" + port
                        + " (эпоха " + epoch + ")");

                // PINGREQ каждые 4 с; на запасном сервере раз в минуту проверяем,
                // не ожил ли основной, и если ожил — рвём связь, чтобы вернуться к нему.
                boolean failover = attempt > 0;
                // Sends PINGREQ (0xC0 0x00) every 4 s, well within the 20 s keep-alive, locking
                // dout like publish does. On a fallback server it probes candidates[0] every 60 s;
                // if that answers, closing s breaks the read, and since round was reset, the next
                // try picks index 0.
                Thread keepAlive = new Thread(() -> {
                        int aloneCheck = 0;
                        try {
                            while (running && socket == s && !s.isClosed()) {
                                Thread.sleep(4_000);
                                synchronized (dout) { dout.writeByte(0xC0); dout.writeByte(0); dout.flush(); }
                                if (failover) { aloneCheck += 4; if (aloneCheck >= 60) {
                                        aloneCheck = 0;
                                        if (answers(candidates[0])) s.close();
                                    } }
                            }
                        } catch (Exception ignored) { }
                    }, "cytato-ping");
                keepAlive.setDaemon(true);
                keepAlive.start();

                while (running) {
                    // read() returns -1 when the broker closes the stream. That is turned into an
                    // exception, so the catch block handles reconnecting.
                    int first = din.read();
                    if (first < 0) throw new EOFException("сервер закрыл соединение");
                    int remaining = readVarLen(din);
                    // The oversize payload is still consumed, so the stream stays aligned on the
                    // next packet header.
                    if (remaining > MAX_PACKET) {
                        din.skipNBytes(remaining);
                        continue;
                    }
                    byte[] pkt = new byte[remaining];
                    din.readFully(pkt);
                    // Снимка мира нет уже 4 с — значит, на сервере мир пуст:
                    // убираем свои устаревшие блоки.
                    if (running && world.networkWorld() && !initialWorldReceived
                            && !loadChecked && System.currentTimeMillis() - loadStarted > 4_000) {
                        // Runs at most once per connection, and only when a packet arrives after 4
                        // s, because the check sits in the read loop; 4 s is a lower bound, not a
                        // timer.
                        loadChecked = true;
                        worldKnown = true;
                        // First reverts untouched pre-connect edits, then reapplies our own
                        // unconfirmed blocks on top.
                        int cleared = forgetStale(beforeLoad);
                        restorePending();
                        // The listener is told only when something was actually cleared.
                        if (cleared > 0) {
                            System.out.println("Мультиплеер: на сервере мир пуст — убрали " + cleared
                                + " старых блоков");
                            if (listener != null) listener.worldLoaded();
                        }
                    }
                    // Only type 3 (PUBLISH) is handled. Other packets such as SUBACK or PINGRESP
                    // are read fully and ignored.
                    if ((first >> 4) == 3) {
                        try { handlePublish(first, pkt); }
                        catch (RuntimeException bad) {
                            System.out.println("Мультиплеер: пропущен битый пакет: " + bad);
                        }
                    }
                }
            } catch (Exception e) {
                // Logs only when a live link was lost, so repeated failed connects do not print
                // every time.
                if (connected && running)
                    System.out.println("Мультиплеер: связь потеряна (" + e.getMessage() + "), переподключаюсь");
                // Remote players are not cleared here; they expire after 14 s in update.
                connected = false;
                out = null;
                socket = null;
                if (!running) break;
                // A 1.5 s pause between attempts. An interrupt ends the loop for good.
                try { Thread.sleep(1500); } catch (InterruptedException ie) { break; }
            }
        }
    }

    /** Возвращает в мир свои блоки, ещё не подтверждённые брокером. */
    private void restorePending() {
        // Holds the world lock and checks running, as handlePublish does. Once close has cleared
        // running under the same lock, no network write reaches the world.
        synchronized (world) {
            if (!running || !world.networkWorld()) return;
            restoreLivePending();
        }
    }

    private void restoreLivePending() {
        for (var en : pending.entrySet()) {
            int k = en.getKey();
            // The timestamp is zeroed, so update's next check finds tick - 0 ≥ 3000 and resends
            // every restored block.
            world.setBlock(k % 256, k / 65536, k / 256 % 256, (byte) en.getValue()[0]);
            en.getValue()[1] = 0;
        }
        // Marks the snapshot stale, so the next published snapshot includes the restored blocks.
        if (!pending.isEmpty()) worldDirty = true;
    }

    /** Откатывает к исходным блоки из снимка до подключения, которые так и
     *  остались нетронутыми; возвращает их число. */
    private int forgetStale(byte[] beforeLoad) {
        synchronized (world) {
            if (!running || !world.networkWorld()) return 0;
            return forgetLiveStale(beforeLoad);
        }
    }

    private int forgetLiveStale(byte[] beforeLoad) {
        int stalled = 0;
        // beforeLoad is read as 4-byte records (x, y, z, type), and a trailing partial record is
        // ignored. A cell still holding its pre-connect value goes back to World.defaultBlock and
        // is counted.
        for (int i = 0; i + 3 < beforeLoad.length; i += 4) {
            int x = beforeLoad[i] & 0xFF, y = beforeLoad[i + 1] & 0xFF, z = beforeLoad[i + 2] & 0xFF;
            if (world.getBlock(x, y, z) == beforeLoad[i + 3]) {
                world.setBlock(x, y, z, World.defaultBlock(x, y, z));
                stalled++;
            }
        }
        return stalled;
    }

    /** Отвечает ли брокер на CONNECT подтверждением CONNACK. */
    private static boolean answers(String server) {
        // Format is host or host:port, with 1883 as the default. A non-numeric port returns false
        // instead of throwing.
        String[] hp = server.split(":");
        try (Socket p = new Socket()) {
            p.connect(new InetSocketAddress(hp[0],
                    hp.length > 1 ? Integer.parseInt(hp[1]) : 1883), 4000);
            p.setSoTimeout(4000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            writeUtf(d, "MQTT");
            // Protocol level 4, flags 0x02 (clean session, no will), keep-alive 10 s. The
            // nanoTime-based id keeps probes from clashing with real client ids.
            d.writeByte(4); d.writeByte(0x02); d.writeShort(10);
            writeUtf(d, "sc-probe-" + Long.toHexString(System.nanoTime()));
            DataOutputStream out = new DataOutputStream(p.getOutputStream());
            out.writeByte(0x10); writeVarLen(out, body.size());
            out.write(body.toByteArray()); out.flush();
            // Only the first byte is read: a high nibble of 2 means CONNACK, whatever the return
            // code. The probe socket is closed on return.
            return p.getInputStream().read() >> 4 == 2;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    private void handlePublish(int head, byte[] v) {
        // Holds the world lock and drops the packet once running is cleared or the world is no
        // longer in network mode.
        synchronized (world) {
            if (!running || !world.networkWorld()) return;
            handleLivePublish(head, v);
        }
    }

    private void handleLivePublish(int head, byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v);
        // Variable header: 2-byte topic length, then the topic in UTF-8.
        int topicLen = b.getShort() & 0xFFFF;
        String topic = new String(v, 2, topicLen, StandardCharsets.UTF_8);
        // При QoS > 0 за топиком идёт ещё id пакета.
        int payOff = 2 + topicLen + (((head >> 1) & 3) > 0 ? 2 : 0);
        int payLen = v.length - payOff;
        // A negative length means the packet ended inside the header, so it is dropped.
        if (payLen < 0) return;

        // The minimum is 26 bytes: id, five floats, flags and name length.
        if (topic.equals(topicPos()) && payLen >= 4 + 5 * 4 + 1 + 1) {
            ByteBuffer p = ByteBuffer.wrap(v, payOff, payLen);
            int id = p.getInt();
            // Our own echoed position is ignored.
            if (id == selfId) return;
            float nx = p.getFloat(), ny = p.getFloat(), nz = p.getFloat();
            float yaw = p.getFloat(), pitch = p.getFloat();
            // Отбрасываем мусорные координаты.
            if (!Float.isFinite(nx + ny + nz + yaw + pitch)
                    || Math.abs(nx) > 4096 || Math.abs(ny) > 4096 || Math.abs(nz) > 4096) return;
            // A new id is refused once the cap is reached; a known id is updated even when the map
            // is full.
            if (!players.containsKey(id) && players.size() >= MAX_PLAYERS) return;
            int flags = p.get() & 0xFF;
            int nameLen = p.get() & 0xFF;
            String name = "";
            // The name is read only if all declared bytes are present. Otherwise the numbered
            // default below is used.
            if (nameLen > 0 && p.remaining() >= nameLen) {
                name = cleanName(new String(v, p.position(), nameLen, StandardCharsets.UTF_8));
            }
            if (name.isEmpty()) name = "ИГРОК " + (Math.abs(id) % 90 + 10);

            // A new entry starts with the default name and skin derived from its id.
            RemotePlayer r = players.computeIfAbsent(id, RemotePlayer::new);
            r.name = name;
            r.tx = nx; r.ty = ny; r.tz = nz; r.tyaw = yaw; r.tpitch = pitch;
            r.sneak = (flags & 1) != 0;
            // Бит 2 — взмах рукой.
            if ((flags & 2) != 0) r.swing = 0;
            // Wire value 0 keeps the skin the entry already has.
            int wire = (flags >> 2) & 3;
            if (wire >= 1 && wire <= 3) r.skin = wire - 1;
            // The first packet places the player directly; later packets only move the targets
            // that update eases toward.
            if (!r.initialized) {
                r.x = nx; r.y = ny; r.z = nz; r.yaw = yaw; r.pitch = pitch;
                r.initialized = true;
            }
            // Refreshes the 14-second expiry in update.
            r.lastSeen = System.currentTimeMillis();
        } else if (topic.equals(topicBlock()) && payLen >= 8) {
            ByteBuffer p = ByteBuffer.wrap(v, payOff, payLen);
            int id = p.getInt();
            if (id == selfId) {
                // Свой блок вернулся эхом — снимаем его с переотправки.
                int x = p.get() & 0xFF, y = p.get() & 0xFF, z = p.get() & 0xFF, type = p.get();
                // Clears the record only if the echoed type matches the newest pending one.
                // Example: stone then air in one cell: the stone echo does not match the air
                // record, which stays pending until its own echo.
                long[] rec = pending.get(cell(x, y, z));
                // Integer.valueOf makes sure remove is called with the boxed key of the map.
                if (rec != null && rec[0] == type) pending.remove(Integer.valueOf(cell(x, y, z)));
                return;
            }
            int x = p.get() & 0xFF, y = p.get() & 0xFF, z = p.get() & 0xFF;
            byte type = p.get();
            // Неизвестный тип или место вне мира — пропускаем.
            if (!World.known(type) || !World.inside(x, y, z)) return;
            // The old type is kept so that removal (type 0) plays the sound of the block that was
            // removed.
            byte old = world.getBlock(x, y, z);
            world.setBlock(x, y, z, type);
            // Чужую правку озвучиваем теми же шагами, что и свою.
            if (steps != null) steps.dig(type == 0 ? old : type);
            RemotePlayer r = players.get(id);
            // Starts the sender's arm swing, if that player is known.
            if (r != null) r.swing = 0;
        } else if (topic.equals(topicWorld())) {
            // Берём только первый снимок мира после подключения.
            if (!initialWorldReceived && payLen > 0) {
                // If applyDiffs returns false, the flag stays unset: a later snapshot may still
                // apply, and the 4 s fallback can still run.
                byte[] snap = new byte[payLen];
                System.arraycopy(v, payOff, snap, 0, payLen);
                if (world.applyDiffs(snap)) {
                    // After this, further snapshots on this connection, including echoes of our
                    // own republished ones, are ignored.
                    initialWorldReceived = true;
                    worldKnown = true;
                    // Поверх снимка возвращаем свои неподтверждённые блоки.
                    restorePending();
                    if (listener != null) listener.worldLoaded();
                }
            }
        } else if (topic.equals(topicSnails()) && payLen >= 4 + 2) {
            ByteBuffer p = ByteBuffer.wrap(v, payOff, payLen);
            // The count is capped at 64, and the payload must hold all n×32 bytes.
            int from = p.getInt(), n = p.getShort() & 0xFFFF;
            if (n > 64 || p.remaining() < n * 32) return;
            ArrayList<SnailNote> list = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                long id = p.getLong(), born = p.getLong();
                int seed = p.getInt();
                float sx = p.getFloat(), sy = p.getFloat(), sz = p.getFloat();
                // Entries outside 0..256 horizontally or 0..11 vertically, or not finite, are
                // skipped one by one; the rest of the list is kept.
                if (!Float.isFinite(sx) || !Float.isFinite(sy) || !Float.isFinite(sz)
                        || sx < 0 || sx > 256 || sz < 0 || sz > 256 || sy < 0 || sy > 11) continue;
                list.add(new SnailNote(id, born, seed, sx, sy, sz));
            }
            // There is no selfId check here, so our own retained list arrives through this queue
            // too.
            snailLists.add(new SnailList(from, list));
        } else if (topic.equals(topicLeave()) && payLen >= 4) {
            // Arrives either from close() or from the broker's will after an abnormal disconnect.
            int id = ByteBuffer.wrap(v, payOff, payLen).getInt();
            players.remove(id);
        } else if (topic.equals(topicChat()) && payLen >= 4 + 1 + 1 + 2) {
            ByteBuffer p = ByteBuffer.wrap(v, payOff, payLen);
            int id = p.getInt();
            if (id == selfId) return;
            int tag = p.get() & 0xFF;
            int nlen = p.get() & 0xFF;
            // Each length is checked against the bytes left before reading, so a short packet
            // returns instead of throwing.
            if (p.remaining() < nlen + 2) return;
            String name = new String(v, p.position(), nlen, StandardCharsets.UTF_8);
            p.position(p.position() + nlen);
            int tlen = p.getShort() & 0xFFFF;
            if (p.remaining() < tlen) return;
            String text = new String(v, p.position(), tlen, StandardCharsets.UTF_8);
            p.position(p.position() + tlen);

            // Подпись админа проверяем по свежести, по нику с текстом и на повтор.
            boolean verified = false;
            // Needs 72 trailing bytes: an 8-byte time and a 64-byte signature. The time must be
            // within 120 s of network time, and the signature must cover the received name and
            // text. A verified duplicate is dropped entirely.
            if (tag == 1 && p.remaining() >= 8 + 64) {
                long pt = p.getLong();
                byte[] sig = new byte[64];
                p.get(sig);
                verified = Math.abs(now() - pt) <= ADMIN_WINDOW_MILLIS
                        && Admin.verify(Admin.signedBytes(epoch, pt, name + "\n" + text), sig);
                if (verified && !firstTime(pt, sig)) return;
            }
            // A verified name is shown as sent; all others pass through cleanName.
            if (!verified) name = cleanName(name);
            if (name.isEmpty()) name = "ИГРОК " + (Math.abs(id) % 90 + 10);
            if (listener != null) listener.chat(name, cleanText(text), verified);
        } else if (topic.equals(topicState()) && payLen >= 8 + 2 + 64) {
            // Погода принимается только с подписью админа.
            ByteBuffer p = ByteBuffer.wrap(v, payOff, payLen);
            // State has no freshness window, since it is retained and can be old. stateTime
            // ordering alone keeps older packets from overriding newer ones.
            long t = p.getLong();
            int tlen = p.getShort() & 0xFFFF;
            if (tlen > 200 || p.remaining() < tlen + 64) return;
            String body = new String(v, p.position(), tlen, StandardCharsets.UTF_8);
            p.position(p.position() + tlen);
            byte[] sig = new byte[64]; p.get(sig);
            // Unverified state is dropped silently.
            if (Admin.verify(Admin.signedBytes(epoch, t, "STATE\n" + body), sig)) applyState(t, body);
        } else if (topic.equals(topicAdmin()) && payLen >= 8 + 2 + 64) {
            ByteBuffer p = ByteBuffer.wrap(v, payOff, payLen);
            long t = p.getLong();
            int tlen = p.getShort() & 0xFFFF;
            if (p.remaining() < tlen + 64) return;
            String cmd = new String(v, p.position(), tlen, StandardCharsets.UTF_8);
            p.position(p.position() + tlen);
            byte[] sig = new byte[64]; p.get(sig);
            // Команды принимаются только свежие.
            if (Math.abs(now() - t) > ADMIN_WINDOW_MILLIS) return;
            // The signature is checked before the replay check, so unverified packets never take
            // space in seenSigned.
            if (Admin.verify(Admin.signedBytes(epoch, t, "CMD\n" + cmd), sig)
                    && firstTime(t, sig) && listener != null) listener.adminCommand(cmd);
        }
    }

    // -- Ядро MQTT 3.1.1 — только то, что нужно: connect/publish/subscribe --------------

    private void sendConnect(DataOutputStream out, String clientId) throws IOException {
        // Builds CONNECT. Flag 0x06 is clean session plus will, with will QoS 0 and no retain.
        // Under MQTT, a 20 s keep-alive lets the broker drop the link after 30 s of silence.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        writeUtf(d, "MQTT");
        d.writeByte(4);      // уровень протокола 3.1.1
        d.writeByte(0x06);   // флаги Clean Session и Will
        d.writeShort(20);    // keep-alive, сек
        writeUtf(d, clientId);
        // Завещание: если подключение оборвётся аварийно (без DISCONNECT),
        // брокер сам разошлёт наш leave — соседи не ждут 14-секундного таймаута.
        writeUtf(d, topicLeave());
        // The will payload is the 4-byte id, the same format close() publishes on leave.
        d.writeShort(4);
        d.writeInt(selfId);

        byte[] vh = body.toByteArray();
        // Locks on the stream, like publish and the keep-alive thread, so packets never
        // interleave.
        synchronized (out) {
            out.writeByte(0x10);
            writeVarLen(out, vh.length);
            out.write(vh);
            out.flush();
        }
    }

    private void sendSubscribe(DataOutputStream out, String filter) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        // Packet id 1. The header 0x82 sets the reserved bits MQTT requires for SUBSCRIBE.
        d.writeShort(1);
        writeUtf(d, filter);
        d.writeByte(0); // QoS 0
        byte[] vh = body.toByteArray();
        synchronized (out) {
            out.writeByte(0x82);
            writeVarLen(out, vh.length);
            out.write(vh);
            out.flush();
        }
    }

    /** Публикация QoS 0 — без подтверждения от брокера. */
    void publish(String topic, byte[] payload, boolean retain) {
        // Reads the volatile once, so a reset to null during the write does not matter.
        DataOutputStream o = out;
        if (o == null) return;
        try {
            byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
            // Remaining length is the topic length field plus the topic plus the payload. There is
            // no packet id at QoS 0.
            int rem = 2 + topicBytes.length + payload.length;
            synchronized (o) {
                // 0x30 is PUBLISH at QoS 0; the low bit sets retain.
                o.writeByte(0x30 | (retain ? 1 : 0));
                writeVarLen(o, rem);
                o.writeShort(topicBytes.length);
                o.write(topicBytes);
                o.write(payload);
                o.flush();
            }
        } catch (IOException e) {
            // Only clears connected. networkLoop reconnects when its own read fails.
            connected = false;
        }
    }

    void close() {
        // Cleared under the world lock, so no world-locked network handler is still running once
        // this returns.
        synchronized (world) { running = false; }
        if (connected) {
            // Publishes one last snapshot if the world changed, then an explicit leave, before the
            // socket is closed.
            if (worldDirty && worldKnown) publish(topicWorld(), world.encodeDiffs(), true);
            ByteBuffer b = ByteBuffer.allocate(4).putInt(selfId);
            publish(topicLeave(), b.array(), false);
        }
        dropConnection();
    }

    /**
     * A 2-byte big-endian length prefix followed by UTF-8 bytes, as MQTT strings use.
     */
    static void writeUtf(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeShort(b.length);
        d.write(b);
    }

    /**
     * 7 bits per byte, least significant first, with the high bit meaning more bytes follow.
     * Example: 321 gives 0xC1 (65 | 0x80), then 0x02.
     */
    static void writeVarLen(DataOutputStream out, int n) throws IOException {
        do {
            int digit = n % 128;
            n /= 128;
            if (n > 0) digit |= 0x80;
            out.writeByte(digit);
        } while (n > 0);
    }

    /**
     * At most four bytes, so the largest value is 268435455; a fifth byte throws.
     */
    static int readVarLen(DataInputStream in) throws IOException {
        int value = 0, mul = 1, count = 0, b;
        do {
            if (++count > 4) throw new IOException("битая длина пакета");
            b = in.readUnsignedByte();
            value += (b & 0x7F) * mul;
            mul *= 128;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Чужой игрок. Поля x/y/z плавно идут к tx/ty/tz, а не прыгают на каждом
     *  пакете; то же для yaw/pitch. walkPhase и walkAmount — качание ног,
     *  swing — взмах рукой: бит взмаха во входящем пакете обнуляет его, дальше
     *  он набирается обратно до 1. */
    static final class RemotePlayer {
        final int id;
        String name;
        int skin;
        /**
         * x/y/z are the rendered position and tx/ty/tz the last received one.
         */
        double x, y, z, tx, ty, tz;
        float yaw, pitch, tyaw, tpitch;
        boolean sneak;
        float swing = 1;
        float walkPhase, walkAmount;
        /**
         * Wall-clock time of the last position packet; update drops the player 14 s after it.
         */
        long lastSeen;
        /**
         * False until the first position packet places the player directly at its target.
         */
        boolean initialized;

        RemotePlayer(int id) {
            this.id = id;
            // Uses the same id formulas as the fallbacks in handleLivePublish, so name and skin
            // stay consistent before any packet supplies them.
            this.skin = Math.floorMod(id, 3);
            this.name = "ИГРОК " + (Math.abs(id) % 90 + 10);
        }
    }
}
