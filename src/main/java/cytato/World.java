/*
 * Keeps a block world as 16-by-16 column chunks in an access-ordered cache, each chunk a flat byte
 * array indexed (y << 8) | (z << 4) | x. Chunks arrive in two ways. ensure reads a saved file or
 * generates terrain synchronously under the monitor. stream queues distance-ordered LoadTasks on
 * daemon threads, whose results wait in a queue until drain installs them. Every configure starts
 * a new epoch, and tasks or results tagged with an older epoch are discarded; edits go through
 * setBlock, which bumps chunk versions and the world revision, and eviction writes dirty chunks to
 * per-chunk files before dropping them.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class World implements AutoCloseable {
    static final byte AIR = 0;
    static final byte GRASS = 1;
    static final byte STONE = 2;
    static final byte PLANKS = 3;
    static final byte TORCH = 4;
    /**
     * Ladder ids 5 to 8 form one range by facing, which isLadder tests as a range; LADDER is an
     * alias for the north-facing id.
     */
    static final byte LADDER_N = 5;
    static final byte LADDER_E = 6;
    static final byte LADDER_S = 7;
    static final byte LADDER_W = 8;
    static final byte LADDER = LADDER_N;
    static final byte WORKBENCH = 9;
    static final byte LOG = 10;
    static final byte LEAVES = 11;
    static final byte SAND = 12;
    static final byte DIRT = 13;
    static final byte STICK = 14;
    static final byte WATER = 28, LAVA = 29, WATER_FLOW = 30, LAVA_FLOW = 31;
    static final byte OBSIDIAN = 43;

    /**
     * A configured world may be smaller than SIZE_*. load rejects heights below OLD_SIZE_Y + 2,
     * that is 10, which is also the number of layers the default platform and the diff format
     * cover.
     */
    static final int SIZE_X = 8762, SIZE_Z = 8762, SIZE_Y = 128, OLD_SIZE_Y = 8;
    /**
     * The default platform spans x and z from 124 to 130. At MISSING_X, MISSING_Z the grass layer
     * is left empty.
     */
    static final int PLATFORM_SIZE = 7, ORIGIN_X = 124, ORIGIN_Z = 124, MISSING_X = 127, MISSING_Z = 125;
    static final double SPAWN_X = 4381.5, SPAWN_Z = 4381.5, SPAWN_Y = 64.0;
    /**
     * Cache limit in chunks. evict trims the least recently used entries above it, except dirty
     * ones that have no folder to be written to.
     */
    static final int MAX_CACHE = 896;
    private static final int MAGIC = 1396922162, CHUNK_MAGIC = 1396917041;

    /**
     * Describes the current world and is replaced as a whole. Each LoadTask keeps the instance it
     * started with, so one task reads one consistent set of sizes and directory. Mode 0 generates
     * terrain, mode 2 is the network platform world, and mode 1 starts as air.
     */
    record Spec(long seed, int type, int width, int height, int depth, int mode,
            Path directory, long epoch, int generatorVersion) { }

    /**
     * Volatile because loader threads compare epochs without holding the monitor.
     */
    private volatile Spec spec;
    /**
     * Optional; setBlock notifies it only when it is set.
     */
    Liquids liquids;
    /**
     * With access order on, every get (including the ones in loaded and ensure) moves the entry to
     * the end, so evict meets the least recently used chunks first.
     */
    private final LinkedHashMap<Long, Chunk> chunks = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Keys with a load queued or running. add doubles as a duplicate check, so a chunk is
     * requested once until its result is drained or its task gives up.
     */
    private final Set<Long> pending = ConcurrentHashMap.newKeySet();
    /**
     * Hands results from loader threads to drain, which installs them on the calling thread under
     * the monitor.
     */
    private final ConcurrentLinkedQueue<Completed> completed = new ConcurrentLinkedQueue<>();
    /**
     * Half the processors, clamped to 2..4: 12 processors give 4 threads and 2 processors give 2.
     */
    private static final int LOADERS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    /**
     * The priority queue orders waiting LoadTasks by compareTo, so nearer chunks leave it first;
     * while fewer than core threads exist, execute starts a thread with the task directly. Core
     * and maximum size are equal, so the keep-alive retires no threads here.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(LOADERS, LOADERS, 20, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "terrain-loader");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Focus in chunk coordinates and radius in chunks. drain, evict and LoadTask accept chunks
     * within focusRadius + 3 of this centre on both axes.
     */
    private volatile int focusX = PLATFORM_SIZE, focusZ = PLATFORM_SIZE;
    private volatile int focusRadius = 5;
    /**
     * Block bounds: configure sets them to the whole world, and resetToDefault narrows them to the
     * platform.
     */
    volatile int minX = ORIGIN_X, maxX = ORIGIN_X + PLATFORM_SIZE - 1;
    volatile int minZ = ORIGIN_Z, maxZ = ORIGIN_Z + PLATFORM_SIZE - 1;
    volatile int maxY = 9;
    /**
     * Bumped by configure, by chunk installs, by effective edits and by touchChunk.
     */
    volatile long revision;
    /**
     * Message of the last I/O failure on any path; configure clears it.
     */
    volatile String ioError;
    /**
     * Last centre and radius that stream acted on. The sentinels make the first stream call count
     * as a change.
     */
    private int requestedX = Integer.MIN_VALUE, requestedZ = Integer.MIN_VALUE, requestedRadius = -1;

    World() {
        resetToDefault();
    }

    // Packs chunk x into the high 32 bits and chunk z into the low 32 bits.
    static long chunkKey(int x, int z) {
        // The mask keeps a negative z from sign-extending into the x half. chunkKey(1, -1) gives
        // 0x1FFFFFFFF; without the mask the OR would give -1.
        return (long) x << 32 | (z & 0xffffffffL);
    }

    int width() {
        return spec.width;
    }

    int height() {
        return spec.height;
    }

    int depth() {
        return spec.depth;
    }

    boolean networkWorld() {
        return spec.mode == 2;
    }

    long seed() {
        return spec.seed;
    }

    int type() {
        return spec.type;
    }

    double spawnX() {
        // Network worlds spawn on the platform block 127.5; others spawn mid-world after integer
        // division, so width 256 gives 128 + 0.5 = 128.5.
        return networkWorld() ? (ORIGIN_X + 3) + 0.5 : width() / 2 + 0.5;
    }

    double spawnZ() {
        return networkWorld() ? (ORIGIN_Z + 3) + 0.5 : depth() / 2 + 0.5;
    }

    long epoch() {
        return spec.epoch;
    }

    /**
     * Copies the 3x3 chunks around cx, cz into slot (dz + 1) * 3 + dx + 1, with the centre at 4;
     * chunks not cached leave null. Each copy clones its blocks, so later edits don't reach it,
     * and reading through loaded triggers no loading.
     */
    synchronized Chunk[] snapshot(int cx, int cz) {
        Chunk[] result = new Chunk[9];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                Chunk chunk = loaded(cx + dx, cz + dz);
                if (chunk != null) {
                    result[(dz + 1) * 3 + dx + 1] = new Chunk(chunk);
                }
            }
        }
        return result;
    }

    synchronized int cachedChunks() {
        return chunks.size();
    }

    int queuedChunks() {
        return pending.size();
    }

    Spec specification() {
        return spec;
    }

    synchronized void configure(long seed, int type, int width, int height, int depth, int mode, Path directory) {
        configure(seed, type, width, height, depth, mode, directory, 2);
    }

    synchronized void configure(long seed, int type, int width, int height, int depth, int mode, Path directory,
            int generatorVersion) {
        // The first configure uses epoch 1. Each later call increments it, so in-flight LoadTasks
        // and queued results from the previous world are recognised as stale.
        long epoch = spec == null ? 1 : spec.epoch + 1;
        // Queued tasks, pending keys, results and cached chunks are all dropped. Cached chunks are
        // discarded without being written, so unsaved edits do not carry over.
        workers.getQueue().clear();
        pending.clear();
        completed.clear();
        chunks.clear();
        spec = new Spec(seed, type, width, height, depth, mode, directory, epoch, generatorVersion);
        revision++;
        ioError = null;
        requestedX = Integer.MIN_VALUE;
        requestedRadius = -1;
        minX = minZ = 0;
        maxX = width - 1;
        maxZ = depth - 1;
        maxY = height - 1;
        // The cast applies before the shift: spawn 127.5 becomes 127, which is chunk 7.
        focusX = (int) spawnX() >> 4;
        focusZ = (int) spawnZ() >> 4;
    }

    synchronized void resetToDefault() {
        // The default is a 256x10x256 network world with no directory. The bounds are then
        // narrowed to the 7x7 platform and maxY to 9.
        configure(0, 3, 256, 10, 256, 2, null);
        minX = ORIGIN_X;
        minZ = ORIGIN_Z;
        maxX = ORIGIN_X + PLATFORM_SIZE - 1;
        maxZ = ORIGIN_Z + PLATFORM_SIZE - 1;
        maxY = 9;
    }

    /**
     * Checks the configured size; inside below checks the fixed maximum size.
     */
    boolean contains(int x, int y, int z) {
        return x >= 0 && x < width() && z >= 0 && z < depth() && y >= 0 && y < height();
    }

    static boolean inside(int x, int y, int z) {
        return x >= 0 && x < SIZE_X && z >= 0 && z < SIZE_Z && y >= 0 && y < SIZE_Y;
    }

    static boolean known(byte type) {
        return OresBlocks.known(type);
    }

    static boolean inventoryItem(byte type) {
        return Items.valid(type);
    }

    static boolean isLadder(byte type) {
        return type >= LADDER_N && type <= LADDER_W;
    }

    boolean isLadder(int x, int y, int z) {
        return isLadder(getBlock(x, y, z));
    }

    static byte item(byte type) {
        return OresBlocks.item(type);
    }

    static byte ladderFacing(int dx, int dz) {
        // Tested in the order dz < 0, dx > 0, dz > 0, so the diagonal (1, -1) yields north and (0,
        // 0) falls through to west.
        return dz < 0 ? LADDER_N : dx > 0 ? LADDER_E : dz > 0 ? LADDER_S : LADDER_W;
    }

    static boolean water(byte type) {
        return type == WATER || type == WATER_FLOW;
    }

    static boolean lava(byte type) {
        return type == LAVA || type == LAVA_FLOW;
    }

    static boolean fluid(byte type) {
        return water(type) || lava(type);
    }

    static boolean source(byte type) {
        return type == WATER || type == LAVA;
    }

    static boolean solid(byte type) {
        return OresBlocks.solid(type);
    }

    boolean isSolid(int x, int y, int z) {
        return solid(getBlock(x, y, z));
    }

    boolean isBlock(int x, int y, int z) {
        byte type = getBlock(x, y, z);
        return type != AIR && !fluid(type);
    }

    /**
     * The platform as it stands before any edits: stone at y 0, grass at y 1 except the gap at
     * (127, 125), and air elsewhere. Mode 2 generation uses it, and encodeDiffs compares against
     * it.
     */
    static byte defaultBlock(int x, int y, int z) {
        if (x >= ORIGIN_X && x < ORIGIN_X + PLATFORM_SIZE
                && z >= ORIGIN_Z && z < ORIGIN_Z + PLATFORM_SIZE) {
            if (y == 0) {
                return STONE;
            }
            if (y == 1 && !(x == MISSING_X && z == MISSING_Z)) {
                return GRASS;
            }
        }
        return AIR;
    }

    synchronized Chunk loaded(int cx, int cz) {
        return chunks.get(chunkKey(cx, cz));
    }

    /**
     * Loads or generates the chunk synchronously when it is not cached, so it can wait on disk.
     * peekBlock below reads only cached chunks and reports AIR otherwise.
     */
    byte getBlock(int x, int y, int z) {
        if (!contains(x, y, z)) {
            return AIR;
        }
        return ensure(x >> 4, z >> 4).get(x & 15, y, z & 15);
    }

    byte peekBlock(int x, int y, int z) {
        if (!contains(x, y, z)) {
            return AIR;
        }
        Chunk chunk = loaded(x >> 4, z >> 4);
        return chunk == null ? AIR : chunk.get(x & 15, y, z & 15);
    }

    /**
     * LanPlay.changed runs on every path, including rejected and no-op writes.
     */
    synchronized void setBlock(int x, int y, int z, byte type) {
        if (!contains(x, y, z) || !known(type)) {
            LanPlay.changed(this, x, y, z, type);
            return;
        }
        Chunk chunk = ensure(x >> 4, z >> 4);
        long oldVersion = chunk.version;
        byte old = chunk.get(x & 15, y, z & 15);
        chunk.set(x & 15, y, z & 15, type);
        // Chunk.set leaves version untouched when the type is unchanged, so equal versions mean
        // nothing was written and the revision stays as it was.
        if (oldVersion == chunk.version) {
            LanPlay.changed(this, x, y, z, type);
            return;
        }
        revision++;
        // Placing or removing a torch bumps all eight surrounding chunks. Other edits bump only
        // the neighbours whose shared edge the block touches.
        if (old == TORCH || type == TORCH) {
            invalidateNeighbors(x >> 4, z >> 4);
        } else {
            invalidateAt(x, z);
        }
        if (liquids != null) {
            liquids.changed(x, y, z);
        }
        LanPlay.changed(this, x, y, z, type);
    }

    // Bumps only the neighbouring chunks that share the edge the block sits on.
    void invalidateAt(int x, int z) {
        // Example: x = 16, z = 47 has local x 0 and local z 15, so only neighbours (-1, 0), (0, 1)
        // and (-1, 1) are bumped. In this file it runs only from setBlock, which holds the
        // monitor.
        int cx = x >> 4;
        int cz = z >> 4;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                if (dx < 0 && (x & 15) != 0 || dx > 0 && (x & 15) != 15
                        || dz < 0 && (z & 15) != 0 || dz > 0 && (z & 15) != 15) {
                    continue;
                }
                Chunk neighbour = chunks.get(chunkKey(cx + dx, cz + dz));
                if (neighbour != null) {
                    neighbour.version++;
                }
            }
        }
    }

    /**
     * Bumps the version of the chunk containing a block without changing any block. Does nothing
     * if that chunk isn't cached.
     */
    synchronized void touchChunk(int x, int z) {
        Chunk chunk = loaded(x >> 4, z >> 4);
        if (chunk != null) {
            chunk.version++;
            revision++;
        }
    }

    private void invalidateNeighbors(int cx, int cz) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                Chunk chunk = chunks.get(chunkKey(cx + dx, cz + dz));
                if (chunk != null) {
                    chunk.version++;
                }
            }
        }
    }

    /**
     * Versions start at 1 and only increase, so -1 means the chunk is not cached.
     */
    long chunkRevision(int cx, int cz) {
        Chunk chunk = loaded(cx, cz);
        return chunk == null ? -1 : chunk.version;
    }

    /**
     * Loads under the monitor, so other synchronized world calls wait until the chunk is read or
     * generated. evict(false) only trims above MAX_CACHE, and the chunk just added is the most
     * recently used, so it is considered last.
     */
    synchronized Chunk ensure(int cx, int cz) {
        long key = chunkKey(cx, cz);
        Chunk chunk = chunks.get(key);
        if (chunk != null) {
            return chunk;
        }
        try {
            Chunk loaded = loadOrGenerate(spec, cx, cz);
            integrate(loaded);
            evict(false);
            return loaded;
        } catch (IOException exception) {
            // The message is kept in ioError and the failure is rethrown unchecked, so callers of
            // getBlock and setBlock see an IllegalStateException.
            ioError = exception.getMessage();
            throw new IllegalStateException("Не удалось прочитать чанк " + cx + ", " + cz, exception);
        }
    }

    private void integrate(Chunk chunk) {
        // LanPlay.authoritative may supply a different chunk; only the returned one is stored.
        chunk = LanPlay.authoritative(this, chunk);
        long key = chunkKey(chunk.x, chunk.z);
        // Inserts only if the key is absent, so an asynchronous result that arrives after ensure
        // already cached the chunk is dropped instead of replacing it.
        if (!chunks.containsKey(key)) {
            chunks.put(key, chunk);
            invalidateNeighbors(chunk.x, chunk.z);
            revision++;
        }
    }

    /**
     * Synchronously loads the 3x3 chunks around spawn, skipping any outside the world.
     */
    void warmSpawn() {
        int cx = (int) spawnX() >> 4;
        int cz = (int) spawnZ() >> 4;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (validChunk(cx + dx, cz + dz)) {
                    ensure(cx + dx, cz + dz);
                }
            }
        }
    }

    /**
     * A chunk is valid when its first column lies inside the world: width 250 allows cx 0 to 15,
     * since 15 * 16 = 240 < 250.
     */
    boolean validChunk(int cx, int cz) {
        return cx >= 0 && cz >= 0 && cx * 16 < width() && cz * 16 < depth();
    }

    /**
     * Per-frame streaming step: sets the focus, installs up to 64 finished chunks, queues missing
     * ones nearest first and drops far ones. Unlike ensure, it loads nothing itself.
     */
    void stream(double x, double z, int radius) {
        // Clamped so the focus stays inside the world: width 256 limits cx to 0..15.
        int cx = Math.max(0, Math.min((width() - 1) >> 4, (int) x >> 4));
        int cz = Math.max(0, Math.min((depth() - 1) >> 4, (int) z >> 4));
        focusX = cx;
        focusZ = cz;
        focusRadius = radius;
        drain(64);
        boolean changed = cx != requestedX || cz != requestedZ || radius != requestedRadius;
        if (changed) {
            // A moved focus or changed radius cancels work still queued and releases its pending
            // keys so those chunks can be requested again. Tasks already running continue and
            // check the focus themselves.
            for (Runnable task : workers.getQueue().toArray(new Runnable[0])) {
                if (workers.getQueue().remove(task)) {
                    pending.remove(((LoadTask) task).key);
                }
            }
            requestedX = cx;
            requestedZ = cz;
            requestedRadius = radius;
        }
        // With nothing pending, the square is rescanned on each call, which re-queues chunks whose
        // results were dropped or evicted; request skips ones already cached or pending.
        if (changed || pending.isEmpty()) {
            List<int[]> wanted = new ArrayList<>();
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (validChunk(cx + dx, cz + dz)) {
                        wanted.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                    }
                }
            }
            // Sorted by squared distance, so with radius 1 the centre (0) is requested before
            // edges (1) and corners (2).
            wanted.sort(Comparator.comparingInt(value -> value[2]));
            for (int[] chunk : wanted) {
                request(chunk[0], chunk[1]);
            }
        }
        // With keepNearby set, evict also drops chunks more than focusRadius + 3 from the focus on
        // either axis.
        synchronized (this) {
            evict(true);
        }
    }

    private void request(int cx, int cz) {
        if (loaded(cx, cz) != null) {
            return;
        }
        long key = chunkKey(cx, cz);
        // add returns false when a load for this key is already pending.
        if (!pending.add(key)) {
            return;
        }
        try {
            workers.execute(new LoadTask(cx, cz));
        } catch (RejectedExecutionException exception) {
            // execute rejects tasks after close; releasing the key lets a later call retry.
            pending.remove(key);
        }
    }

    /**
     * Installs at most maxInstalls results; the rest stay queued for the next call.
     */
    synchronized void drain(int maxInstalls) {
        for (int installed = 0; installed < maxInstalls; installed++) {
            Completed result = completed.poll();
            if (result == null) {
                return;
            }
            // Results from an older epoch are skipped without touching pending, which configure
            // already cleared.
            if (result.epoch != spec.epoch) {
                continue;
            }
            // On error the task itself released the pending key, so only the message is recorded
            // here.
            if (result.error != null) {
                ioError = result.error.getMessage();
            } else {
                pending.remove(chunkKey(result.chunk.x, result.chunk.z));
                // The key is released before the range check, so a result that arrives after the
                // focus moved away is discarded and can be requested again later.
                if (Math.abs(result.chunk.x - focusX) <= focusRadius + 3
                        && Math.abs(result.chunk.z - focusZ) <= focusRadius + 3) {
                    integrate(result.chunk);
                }
            }
        }
    }

    /**
     * Blocking counterpart to stream: sets the focus, then ensures every valid chunk within radius
     * while holding the monitor. Unlike stream, it does not clamp the centre.
     */
    synchronized void awaitTerrain(double x, double z, int radius) {
        focusX = (int) x >> 4;
        focusZ = (int) z >> 4;
        focusRadius = radius;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (validChunk(focusX + dx, focusZ + dz)) {
                    ensure(focusX + dx, focusZ + dz);
                }
            }
        }
    }

    // Drops chunks while the cache is over its limit, or far chunks when keepNearby is set;
    // dirty chunks are kept unless they can be written to disk first.
    private void evict(boolean keepNearby) {
        Iterator<Map.Entry<Long, Chunk>> iterator = chunks.entrySet().iterator();
        while (iterator.hasNext()) {
            Chunk chunk = iterator.next().getValue();
            boolean nearby = Math.abs(chunk.x - focusX) <= focusRadius + 3
                    && Math.abs(chunk.z - focusZ) <= focusRadius + 3;
            // The size test is re-evaluated after each removal, so with keepNearby false, removal
            // stops once the cache is back at MAX_CACHE.
            if (chunks.size() > MAX_CACHE || keepNearby && !nearby) {
                try {
                    if (chunk.dirty) {
                        // With no directory a dirty chunk can't be written, so it stays cached
                        // whatever the limit or distance.
                        if (spec.directory == null) {
                            continue;
                        }
                        saveChunk(spec, chunk);
                    }
                    iterator.remove();
                } catch (IOException exception) {
                    ioError = exception.getMessage();
                }
            }
        }
    }

    /**
     * Prefers a saved chunk file; otherwise builds the blocks according to the mode.
     */
    private static Chunk loadOrGenerate(Spec spec, int cx, int cz) throws IOException {
        Path path = spec.directory == null ? null : spec.directory.resolve("chunks").resolve(cx + "_" + cz + ".bin");
        if (path != null && Files.isRegularFile(path)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                // The header must match the requested coordinates and the current height, so a
                // file from a world of another height is rejected rather than misread.
                if (in.readInt() != CHUNK_MAGIC || in.readInt() != cx || in.readInt() != cz
                        || in.readInt() != spec.height) {
                    throw new IOException("Неверный заголовок чанка");
                }
                byte[] blocks;
                try (GZIPInputStream gzip = new GZIPInputStream(in)) {
                    // Asks for one byte more than expected: height 128 expects 16 * 128 * 16 =
                    // 32768 bytes and requests 32769, so any length other than 32768 fails below.
                    blocks = gzip.readNBytes(16 * spec.height * 16 + 1);
                }
                if (blocks.length != 16 * spec.height * 16) {
                    throw new IOException("Неверный размер чанка");
                }
                for (byte block : blocks) {
                    if (!known(block)) {
                        throw new IOException("Неизвестный блок");
                    }
                }
                return new Chunk(cx, cz, spec.height, blocks);
            }
        }
        // Mode 1 keeps this zero-filled array, which is all AIR.
        byte[] blocks = new byte[16 * spec.height * 16];
        if (spec.mode == 0) {
            blocks = WorldGenerator.chunk(spec, cx, cz);
        } else if (spec.mode == 2) {
            // Only the first 10 layers can hold platform blocks, and the rest stay AIR. This needs
            // a height of at least 10, which load enforces.
            for (int y = 0; y < 10; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        blocks[(y << 8) | (z << 4) | x] = defaultBlock(cx * 16 + x, y, cz * 16 + z);
                    }
                }
            }
        }
        return new Chunk(cx, cz, spec.height, blocks);
    }

    /**
     * Writes a .tmp sibling and moves it over the old file, so a failed write leaves the previous
     * file in place; dirty is cleared only after the move succeeds.
     */
    private static void saveChunk(Spec spec, Chunk chunk) throws IOException {
        Path directory = spec.directory.resolve("chunks");
        Files.createDirectories(directory);
        Path path = directory.resolve(chunk.x + "_" + chunk.z + ".bin");
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeInt(CHUNK_MAGIC);
            out.writeInt(chunk.x);
            out.writeInt(chunk.z);
            out.writeInt(chunk.height);
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(chunk.blocks);
            }
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        chunk.dirty = false;
    }

    /**
     * Saves into the folder that contains path: the header file itself plus chunks/ beside it.
     * That folder then becomes the world's directory.
     */
    synchronized void save(Path path) throws IOException {
        Path absolute = path.toAbsolutePath();
        Path directory = absolute.getParent();
        Files.createDirectories(directory);
        // Chunks already evicted to another folder are copied along; dirty ones are written below.
        Path evicted = spec.directory == null ? null : spec.directory.toAbsolutePath().resolve("chunks");
        // Copies happen only when the old chunk folder exists and belongs to a different parent;
        // otherwise the files are already in place.
        if (evicted != null && !evicted.getParent().equals(directory) && Files.isDirectory(evicted)) {
            Files.createDirectories(directory.resolve("chunks"));
            try (var files = Files.list(evicted)) {
                for (Path file : files.filter(chunk -> chunk.toString().endsWith(".bin")).toList())
                    Files.copy(file, directory.resolve("chunks").resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // From here on, evictions and chunk loads use the new folder. The epoch is kept, so
        // in-flight loads stay valid.
        spec = new Spec(spec.seed, spec.type, spec.width, spec.height, spec.depth, spec.mode, directory,
                spec.epoch, spec.generatorVersion);
        for (Chunk chunk : chunks.values()) {
            if (chunk.dirty) {
                saveChunk(spec, chunk);
            }
        }
        // The header is written last, after all dirty chunks, through a temp file and a move.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                Files.newOutputStream(temporary)))) {
            // Version 2 layout: magic, version, width, height, depth, mode, seed as a long, type,
            // generatorVersion.
            out.writeInt(MAGIC);
            out.writeInt(2);
            out.writeInt(width());
            out.writeInt(height());
            out.writeInt(depth());
            out.writeInt(spec.mode);
            out.writeLong(spec.seed);
            out.writeInt(spec.type);
            out.writeInt(spec.generatorVersion);
        }
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Tells three formats apart by the first int: a version 1 or 2 header, a legacy gzip array, or
     * otherwise a raw diff list. Each is read and checked before configure or resetToDefault runs,
     * so a rejected file leaves the current world as it was and returns false. I/O and runtime
     * failures also set ioError and print to standard error.
     */
    synchronized boolean load(Path path) {
        if (!Files.isRegularFile(path)) {
            return false;
        }
        try {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                int magic = in.readInt();
                if (magic == MAGIC) {
                    int version = in.readInt();
                    int width = in.readInt();
                    int height = in.readInt();
                    int depth = in.readInt();
                    int mode = in.readInt();
                    long seed = in.readLong();
                    int type = in.readInt();
                    // Version 1 headers end after type and imply generator version 1.
                    int generatorVersion = version == 1 ? 1 : in.readInt();
                    if ((version != 1 && version != 2) || generatorVersion < 1 || generatorVersion > 2
                            || width < 16 || width > SIZE_X || depth < 16 || depth > SIZE_Z
                            || height < OLD_SIZE_Y + 2 || height > SIZE_Y
                            || mode < 0 || mode > 2 || type < 0 || type > 3) {
                        throw new IOException("Повреждённое описание мира");
                    }
                    // The header's folder becomes the world directory where chunks/ is looked up.
                    configure(seed, type, width, height, depth, mode,
                            path.toAbsolutePath().getParent(), generatorVersion);
                    return true;
                }
                if (magic == 1396922161) {
                    // Older single-file world: a gzipped 256x64x256 block array, split here into chunks.
                    byte[] data;
                    try (GZIPInputStream gzip = new GZIPInputStream(in)) {
                        // 256 * 64 * 256 = 4194304 bytes; one extra byte is requested to catch
                        // longer data.
                        data = gzip.readNBytes(4194305);
                    }
                    if (data.length != 4194304) {
                        throw new IOException("Неверный старый мир");
                    }
                    for (byte block : data) {
                        if (!known(block)) {
                            throw new IOException("Неизвестный старый блок");
                        }
                    }
                    configure(0, 0, 256, 64, 256, 1, path.toAbsolutePath().getParent());
                    for (int cz = 0; cz < 16; cz++) {
                        for (int cx = 0; cx < 16; cx++) {
                            byte[] blocks = new byte[16 * 64 * 16];
                            for (int y = 0; y < 64; y++) {
                                for (int z = 0; z < 16; z++) {
                                    // The source layout is (y * 256 + z) * 256 + x, and each copy
                                    // moves one 16-byte row. Example: block (37, 2, 20) lies in
                                    // chunk (2, 1) at local x 5, y 2, z 4; its source index is (2
                                    // * 256 + 20) * 256 + 37 = 136229 and its destination is (2 <<
                                    // 8) | (4 << 4) | 5 = 581.
                                    System.arraycopy(data, (y * 256 + cz * 16 + z) * 256 + cx * 16,
                                            blocks, (y << 8) | (z << 4), 16);
                                }
                            }
                            Chunk chunk = new Chunk(cx, cz, 64, blocks);
                            // Marked dirty so eviction and save write them out as chunk files.
                            // They go straight into the cache, bypassing integrate.
                            chunk.dirty = true;
                            chunks.put(chunkKey(cx, cz), chunk);
                        }
                    }
                    return true;
                }
                // Anything else is read as a diff list capped at 3,000,000 bytes. The whole file
                // is read again, including the four bytes already consumed as the magic.
                if (Files.size(path) > 3_000_000) {
                    throw new IOException("Неверный старый формат");
                }
                return applyDiffs(Files.readAllBytes(path));
            }
        } catch (IOException | RuntimeException exception) {
            // RuntimeException is caught too, so a failure inside configure or applyDiffs also
            // ends as false.
            ioError = exception.getMessage();
            System.err.println("Не удалось прочитать мир: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Lists each block in the 256 x 10 x 256 area that differs from defaultBlock as four bytes: x,
     * y, z and type. write keeps the low 8 bits, which holds coordinates up to 255, and getBlock
     * loads every chunk of the area. Example: removing the grass at (125, 1, 126) encodes 125, 1,
     * 126, 0.
     */
    synchronized byte[] encodeDiffs() {
        if (!networkWorld()) {
            throw new IllegalStateException("Большие миры сохраняются по чанкам");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int y = 0; y < 10; y++) {
            for (int z = 0; z < 256; z++) {
                for (int x = 0; x < 256; x++) {
                    byte block = getBlock(x, y, z);
                    if (block != defaultBlock(x, y, z)) {
                        out.write(x);
                        out.write(y);
                        out.write(z);
                        out.write(block);
                    }
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Inverse of encodeDiffs. All entries are checked first (length a multiple of 4, y below 10,
     * known type), so a bad list is refused before resetToDefault replaces the world. An empty
     * array just resets. Entries then pass through setBlock, which stores nothing outside the
     * world.
     */
    synchronized boolean applyDiffs(byte[] data) {
        if (data == null || data.length % 4 != 0) {
            return false;
        }
        for (int at = 0; at < data.length; at += 4) {
            if (!known(data[at + 3]) || (data[at + 1] & 0xff) >= 10) {
                return false;
            }
        }
        resetToDefault();
        for (int at = 0; at < data.length; at += 4) {
            setBlock(data[at] & 0xff, data[at + 1] & 0xff, data[at + 2] & 0xff, data[at + 3]);
        }
        return true;
    }

    @Override
    public void close() {
        workers.shutdownNow();
    }

    /**
     * Load job for one chunk. It captures the Spec and its squared distance from the focus at
     * creation, so queue order reflects the focus at request time.
     */
    private final class LoadTask implements Runnable, Comparable<LoadTask> {
        final int cx;
        final int cz;
        final int distance;
        final Spec snapshot;
        final long key;

        LoadTask(int cx, int cz) {
            this.cx = cx;
            this.cz = cz;
            key = chunkKey(cx, cz);
            snapshot = spec;
            distance = (cx - focusX) * (cx - focusX) + (cz - focusZ) * (cz - focusZ);
        }

        @Override
        public int compareTo(LoadTask other) {
            // The smaller distance runs first from the priority queue.
            return Integer.compare(distance, other.distance);
        }

        @Override
        public void run() {
            try {
                // Skips the work if the world was reconfigured, or the focus moved out of range,
                // since the task was queued.
                if (snapshot.epoch != spec.epoch || Math.abs(cx - focusX) > focusRadius + 3
                        || Math.abs(cz - focusZ) > focusRadius + 3) {
                    // The key is released only within the same epoch. After configure, pending
                    // belongs to the new world, where the same key may already be queued again.
                    if (snapshot.epoch == spec.epoch) {
                        pending.remove(key);
                    }
                    return;
                }
                // Uses the captured Spec even if spec has changed meanwhile; drain discards
                // results whose epoch no longer matches.
                completed.add(new Completed(snapshot.epoch, loadOrGenerate(snapshot, cx, cz), null));
            } catch (IOException exception) {
                completed.add(new Completed(snapshot.epoch, null, exception));
                if (snapshot.epoch == spec.epoch) {
                    pending.remove(key);
                }
            }
        }
    }

    /**
     * Carries either a chunk or an error, tagged with the epoch of the Spec it was built from.
     */
    private record Completed(long epoch, Chunk chunk, IOException error) { }

    /**
     * One 16 x height x 16 column. version starts at 1 and rises on each effective edit or
     * neighbour bump; dirty marks unsaved edits; models lists torch and ladder blocks as {worldX,
     * y, worldZ, type}.
     */
    static final class Chunk {
        final int x;
        final int z;
        final int height;
        final byte[] blocks;
        long version = 1;
        boolean dirty;
        int maxY;
        List<int[]> models = List.of();

        Chunk(int x, int z, int height, byte[] blocks) {
            this.x = x;
            this.z = z;
            this.height = height;
            this.blocks = blocks;
            // maxY is the layer of the last non-air byte. A top block at local x 2, y 5, z 3 has
            // index 5 * 256 + 3 * 16 + 2 = 1330, and 1330 >>> 8 = 5; an all-air chunk keeps 0.
            for (int index = blocks.length - 1; index >= 0; index--) {
                if (blocks[index] != AIR) {
                    maxY = index >>> 8;
                    break;
                }
            }
            refreshModels();
        }

        /**
         * The block array is cloned but models is shared, since refreshModels assigns a new list
         * rather than editing it. dirty is not copied and starts false.
         */
        Chunk(Chunk source) {
            x = source.x;
            z = source.z;
            height = source.height;
            blocks = source.blocks.clone();
            version = source.version;
            maxY = source.maxY;
            models = source.models;
        }

        byte get(int x, int y, int z) {
            // Heights outside 0..height-1 read as AIR; x and z must already lie in 0..15.
            return y < 0 || y >= height ? AIR : blocks[(y << 8) | (z << 4) | x];
        }

        void refreshModels() {
            List<int[]> result = new ArrayList<>();
            // Scans only up to maxY, so maxY must not sit below the highest torch or ladder.
            for (int y = 0; y <= maxY; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        byte block = get(x, y, z);
                        if (block == TORCH
                                || World.isLadder(block)) {
                            result.add(new int[] { this.x * 16 + x, y, this.z * 16 + z,
                                    block });
                        }
                    }
                }
            }
            models = result;
        }

        void set(int x, int y, int z, byte type) {
            int index = (y << 8) | (z << 4) | x;
            byte old = blocks[index];
            // Writing the same type changes nothing, not even version, and setBlock relies on that
            // to spot a no-op.
            if (old == type) {
                return;
            }
            blocks[index] = type;
            dirty = true;
            version++;
            // maxY only rises here; clearing the top block does not lower it in this method.
            if (type != AIR) {
                maxY = Math.max(maxY, y);
            }
            // Models are rebuilt only when a torch or ladder is added or removed.
            if (old == TORCH || type == TORCH
                    || World.isLadder(old) || World.isLadder(type)) {
                refreshModels();
            }
            ChunkBounds.afterSet(this, y, old, type);
        }

    }
}
