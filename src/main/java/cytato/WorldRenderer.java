/*
 * Turns loaded chunks into GPU vertex buffers and draws them with a small GLSL program, plus torch
 * and ladder models in immediate mode. Each render call streams chunks around the player and frees
 * meshes that are out of range. It then uploads up to twelve finished background meshes and queues
 * rebuilds for stale chunks on a two-thread pool. Last, it draws opaque terrain and the models;
 * renderWater then draws water from the same drawn list, so it must follow render. Meshes are
 * tagged with the chunk version and world epoch they were built from, and mismatching results are
 * dropped on the GL thread.
 */
package cytato;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;

/**
 * Chunk meshing, GPU buffers, and shader drawing. Geometry lives in TerrainMesh; this class schedules builds and manages GL.
 */
final class WorldRenderer {
    /**
     * Reach of a torch in blocks: sampleTorch gives 1 at the torch centre and 0 at this distance
     * or beyond.
     */
    static final float TORCH_RADIUS = 7.5f;

    /**
     * A finished background build; epoch, key and revision let the GL thread reject it if the
     * world was reset or the chunk edited after its snapshot.
     */
    private record Ready(long epoch, long key, long revision, TerrainMesh.Data data) {
    }

    /**
     * GL buffer names (0 means none) and vertex counts for the opaque and water parts of one
     * chunk; revision holds the chunk version last uploaded, -1 before any upload.
     */
    private static final class Mesh {
        int opaque;
        int water;
        int opaqueCount;
        int waterCount;
        long revision = -1;
    }

    private final World world;
    private final int texture, program;
    /**
     * Keyed by World.chunkKey, whose high 32 bits are the chunk x and low 32 bits the chunk z, as
     * unpacked in render.
     */
    private final Map<Long, Mesh> meshes = new HashMap<>();
    /**
     * Torch light positions {x, y, z}, rebuilt every render from chunk models one ring beyond the
     * view limit.
     */
    private final List<float[]> torches = new ArrayList<>();
    /**
     * Model entries {x, y, z, type} inside the view limit, drawn after terrain each frame.
     */
    private final List<int[]> models = new ArrayList<>();
    /**
     * Meshes visible this frame in nearest-first order; renderWater walks it backwards.
     */
    private final List<Mesh> drawn = new ArrayList<>();
    private long meshEpoch = -1;
    /**
     * Keys with a build queued or running; only touched on the render thread, and kept below 28
     * entries by render.
     */
    private final Set<Long> building = new HashSet<>();
    /**
     * Concurrent because worker threads add results while the render thread polls them.
     */
    private final Queue<Ready> ready = new ConcurrentLinkedQueue<>();
    /**
     * Two daemon workers with a 32-slot queue; when full, execute throws
     * RejectedExecutionException, which render handles by un-marking the key.
     */
    private final ThreadPoolExecutor builders = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), r -> {
                Thread t = new Thread(r, "chunk-mesh");
                t.setDaemon(true);
                return t;
            });
    /**
     * When set, render queues builds for every near chunk whatever its visibility and returns
     * before issuing any draw calls.
     */
    boolean warming;
    private float light = 1f;
    Furnaces furnaces;
    int visibleChunks;
    int drawnChunks;
    int builtChunks;
    /**
     * Reusable staging buffer for glBufferData; 65536 floats hold 8192 vertices and upload grows
     * it when a mesh is larger.
     */
    private FloatBuffer transfer = BufferUtils.createFloatBuffer(65536);
    /**
     * Six frustum planes {a, b, c, d}, filled by readFrustum and tested by visible.
     */
    private final float[][] planes = new float[6][4];
    private final float[] projection = new float[16], view = new float[16], clip = new float[16];
    private final java.util.ArrayList<World.Chunk> nearChunks;

    WorldRenderer(World world) {
        this.world = world;
        this.texture = Textures.createBlockAtlas();
        this.program = shader();
        this.nearChunks = new java.util.ArrayList<>();
    }

    void render(float light, Player player, Settings settings) {
        render(light, player, settings, null);
    }

    void render(float light, Player player, Settings settings, Camera camera) {
        resetForWorld();
        this.light = light;
        // Streams one chunk beyond the view limit, capped at 13, so the margin ring used for
        // torches and meshes is loaded.
        world.stream(player.x, player.z, Math.min(13, settings.chunks + 1));
        // The int cast truncates toward zero before the shift floors: x = -0.5 gives chunk 0,
        // while x = -1.5 gives chunk -1.
        int px = (int) player.x >> 4, pz = (int) player.z >> 4, limit = settings.chunks;
        for (var iterator = meshes.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            int x = (int) (entry.getKey() >> 32), z = (int) (long) entry.getKey();
            // Meshes more than one chunk past the limit are freed; the one-ring margin keeps
            // chunks at the edge from being rebuilt when the player steps back and forth.
            if (Math.abs(x - px) > limit + 1 || Math.abs(z - pz) > limit + 1) {
                delete(entry.getValue());
                iterator.remove();
            }
        }
        torches.clear();
        models.clear();
        var near = nearChunks;
        near.clear();
        // The scan covers limit + 1 so torches just outside the view still light nearby ladders
        // and sampleTorch calls, while models and near chunks stay inside the limit.
        for (int z = pz - limit - 1; z <= pz + limit + 1; z++)
            for (int x = px - limit - 1; x <= px + limit + 1; x++) {
                World.Chunk chunk = world.loaded(x, z);
                if (chunk != null) {
                    for (int[] model : chunk.models) {
                        if (model[3] == World.TORCH) torches.add(new float[]{model[0] + 0.5f, model[1] + 0.62f, model[2] + 0.5f});
                        if (Math.abs(x - px) <= limit && Math.abs(z - pz) <= limit) models.add(model);
                    }
                    if (Math.abs(x - px) <= limit && Math.abs(z - pz) <= limit) near.add(chunk);
                }
            }
        // Nearest chunks first, so builds are queued closest to the player before the 28-job cap
        // fills.
        near.sort(Comparator.comparingInt(c -> (c.x - px) * (c.x - px) + (c.z - pz) * (c.z - pz)));
        readFrustum();
        builtChunks = drawnChunks = visibleChunks = 0;
        drawn.clear();
        glEnable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        // Upload budget of 3 ms and at most 12 results per frame; the deadline is checked after
        // each upload, so at least one result is taken.
        long deadline = System.nanoTime() + 3_000_000L;
        for (int i = 0; i < 12; i++) {
            Ready result = ready.poll();
            if (result == null) break;
            // Results from an older epoch are skipped without touching building, which
            // resetForWorld already cleared.
            if (result.epoch != meshEpoch) continue;
            // The key is released before the version check, so a chunk edited mid-build can be
            // queued again in the loop below.
            building.remove(result.key);
            int x = (int) (result.key >> 32), z = (int) result.key;
            World.Chunk current = world.loaded(x, z);
            // An unloaded or since-edited chunk discards the result; its mesh keeps its old
            // buffers and its revision still differs, so a rebuild is queued.
            if (current == null || current.version != result.revision) continue;
            Mesh mesh = meshes.computeIfAbsent(result.key, key -> new Mesh());
            upload(result.data, mesh, result.revision);
            builtChunks++;
            if (System.nanoTime() > deadline) break;
        }
        for (World.Chunk chunk : near) {
            boolean visible = visible(chunk.x, chunk.z);
            if (visible) visibleChunks++;
            long key = World.chunkKey(chunk.x, chunk.z);
            Mesh mesh = meshes.get(key);
            // Build only when missing or stale, and when warming, visible, or in the 3x3 around
            // the player; skip keys already in flight.
            if ((mesh == null || mesh.revision != chunk.version)
                    && (warming || visible || Math.abs(chunk.x - px) <= 1 && Math.abs(chunk.z - pz) <= 1)
                    && building.size() < 28 && !building.contains(key)) {
                // Epoch and version are captured before the snapshot so the result is tagged with
                // the state it was built from.
                long epoch = meshEpoch;
                long revision = chunk.version;
                World.Chunk[] snap = world.snapshot(chunk.x, chunk.z);
                // With no entry at index 4 the chunk is skipped and retried on a later frame,
                // before its key is marked as building.
                if (snap[4] == null) continue;
                int worldWidth = world.width(), worldHeight = world.height(), worldDepth = world.depth();
                // A fresh set is handed to the worker, so the build reads no furnace state after
                // this point.
                Set<Long> furnaceLit = litFurnaces();
                building.add(key);
                try {
                    builders.execute(() -> ready.add(new Ready(epoch, key, revision, new TerrainMesh(snap, worldWidth, worldHeight, worldDepth,
                            furnaceLit, world).build())));
                } catch (RejectedExecutionException ignored) {
                    building.remove(key);
                }
            }
            // A stale mesh is still drawn with its old buffers until the rebuild arrives; only
            // chunks with no mesh at all are left blank.
            if (visible && mesh != null) {
                drawn.add(mesh);
                drawnChunks++;
            }
        }
        // Warming frames only schedule and upload; no draw calls are issued.
        if (warming) return;
        begin(settings, 1f);
        for (Mesh mesh : drawn) draw(mesh.opaque, mesh.opaqueCount);
        end();
        // Culling is off for models, so cube's face winding does not matter.
        glDisable(GL_CULL_FACE);
        glBegin(GL_QUADS);
        for (int[] model : models)
            if (model[3] == World.TORCH) drawTorch(model[0] + 0.5f, model[1], model[2] + 0.5f);
            else drawLadder(model[0], model[1], model[2], (byte) model[3]);
        glEnd();
        glEnable(GL_CULL_FACE);
    }

    /**
     * Depth writes are off so overlapping water surfaces do not hide one another, and drawn is
     * walked from its far end, since render sorted it nearest-first.
     */
    void renderWater(Settings settings) {
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glDepthMask(false);
        glDisable(GL_CULL_FACE);
        // The 0.68 multiplies the texture alpha in the fragment shader.
        begin(settings, .68f);
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Mesh mesh = drawn.get(i);
            draw(mesh.water, mesh.waterCount);
        }
        end();
        glDepthMask(true);
        glEnable(GL_CULL_FACE);
        glDisable(GL_BLEND);
    }

    /**
     * Binds the atlas to texture unit 0 and sets the day, alpha and fog uniforms before enabling
     * the three client arrays draw points into.
     */
    private void begin(Settings settings, float alpha) {
        glEnable(GL_TEXTURE_2D);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUseProgram(program);
        glUniform1f(glGetUniformLocation(program, "day"), light);
        glUniform1f(glGetUniformLocation(program, "alpha"), alpha);
        glUniform1i(glGetUniformLocation(program, "fogEnabled"), FluidView.fogEnabled(settings.fog) ? 1 : 0);
        glUniform1i(glGetUniformLocation(program, "atlas"), 0);
        glEnableClientState(GL_VERTEX_ARRAY);
        glEnableClientState(GL_TEXTURE_COORD_ARRAY);
        glEnableClientState(GL_COLOR_ARRAY);
    }

    /**
     * Unbinds the array buffer so later client-array calls do not read from a VBO, and resets the
     * colour for immediate-mode drawing.
     */
    private void end() {
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glDisableClientState(GL_VERTEX_ARRAY);
        glDisableClientState(GL_TEXTURE_COORD_ARRAY);
        glDisableClientState(GL_COLOR_ARRAY);
        glUseProgram(0);
        glDisable(GL_TEXTURE_2D);
        glColor4f(1, 1, 1, 1);
    }

    /**
     * Vertices are 8 interleaved floats (32 bytes): position at byte 0, texture coordinates at 12,
     * colour at 20; count is a vertex count.
     */
    private void draw(int buffer, int count) {
        if (count == 0) return;
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        glVertexPointer(3, GL_FLOAT, 32, 0L);
        glTexCoordPointer(2, GL_FLOAT, 32, 12L);
        glColorPointer(3, GL_FLOAT, 32, 20L);
        glDrawArrays(GL_QUADS, 0, count);
    }

    /**
     * Position keys of furnaces with burn time left, taken from the furnaces field when it is set;
     * an empty set otherwise.
     */
    private Set<Long> litFurnaces() {
        Set<Long> result = new java.util.HashSet<>();
        if (furnaces != null) for (Furnaces.Furnace furnace : furnaces.entries.values())
            if (furnace.burn > 0) result.add(Furnaces.key(furnace.x, furnace.y, furnace.z));
        return result;
    }

    /**
     * Runs only when the world epoch changes: frees every buffer and drops queued jobs; jobs
     * already running still finish, but render skips their results by epoch.
     */
    private void resetForWorld() {
        if (meshEpoch == world.epoch()) return;
        for (Mesh mesh : meshes.values()) delete(mesh);
        meshes.clear();
        drawn.clear();
        building.clear();
        builders.getQueue().clear();
        ready.clear();
        meshEpoch = world.epoch();
    }

    /**
     * Blocking start-up path: waits for terrain within up to three chunks, then builds and uploads
     * the 3x3 around the player on this thread.
     */
    void prepare(Player player, Settings settings) {
        resetForWorld();
        world.awaitTerrain(player.x, player.z, Math.min(3, settings.chunks + 1));
        int px = (int) player.x >> 4, pz = (int) player.z >> 4;
        for (int z = -1; z <= 1; z++)
            for (int x = -1; x <= 1; x++) {
                World.Chunk chunk = world.loaded(px + x, pz + z);
                if (chunk == null) continue;
                long key = World.chunkKey(chunk.x, chunk.z);
                Mesh mesh = meshes.computeIfAbsent(key, value -> new Mesh());
                upload(new TerrainMesh(world.snapshot(chunk.x, chunk.z), world.width(), world.height(), world.depth(), litFurnaces(), world).build(), mesh, chunk.version);
            }
    }

    /**
     * Uploads both parts, reusing an existing buffer, creating one when needed, or deleting it
     * when the part is empty; vertex count is length / 8.
     */
    private void upload(TerrainMesh.Data data, Mesh target, long revision) {
        for (int part = 0; part < 2; part++) {
            float[] vertices = part == 0 ? data.opaque() : data.water();
            int count = vertices.length / 8;
            int buffer = part == 0 ? target.opaque : target.water;
            if (count > 0) {
                if (buffer == 0) buffer = glGenBuffers();
                if (transfer.capacity() < vertices.length)
                    transfer = BufferUtils.createFloatBuffer(Integer.highestOneBit(vertices.length - 1) << 1);
                transfer.clear();
                transfer.put(vertices).flip();
                glBindBuffer(GL_ARRAY_BUFFER, buffer);
                glBufferData(GL_ARRAY_BUFFER, transfer, GL_STATIC_DRAW);
            } else if (buffer != 0) {
                glDeleteBuffers(buffer);
                buffer = 0;
            }
            if (part == 0) {
                target.opaque = buffer;
                target.opaqueCount = count;
            } else {
                target.water = buffer;
                target.waterCount = count;
            }
        }
        // Revision is set only after both parts are stored, so meshReady never sees a half-updated
        // mesh as current.
        target.revision = revision;
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    float torchLight(double x, double y, double z) {
        return sampleTorch(torches, x, y, z);
    }

    /**
     * The strongest single torch wins rather than a sum; at distance 3, 1 - 3/7.5 = 0.6 and
     * 0.6^1.3 ≈ 0.51.
     */
    private static float sampleTorch(List<float[]> torches, double x, double y, double z) {
        float result = 0;
        for (float[] torch : torches) {
            double dx = x - torch[0], dy = y - torch[1], dz = z - torch[2];
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance < TORCH_RADIUS * TORCH_RADIUS)
                result = Math.max(result, (float) Math.pow(1 - Math.sqrt(distance) / TORCH_RADIUS, 1.3));
        }
        return result;
    }

    /**
     * Multiplies the fixed-function modelview and projection matrices into clip, then forms each
     * plane as the fourth row plus or minus the x, y or z row; clip is column-major, so
     * clip[i*4+axis] is element i of that row. Planes are not normalised, which suffices for sign
     * tests.
     */
    private void readFrustum() {
        glGetFloatv(GL_PROJECTION_MATRIX, projection);
        glGetFloatv(GL_MODELVIEW_MATRIX, view);
        for (int row = 0; row < 4; row++)
            for (int column = 0; column < 4; column++) {
                float sum = 0;
                for (int i = 0; i < 4; i++) sum += projection[i * 4 + column] * view[row * 4 + i];
                clip[row * 4 + column] = sum;
            }
        for (int axis = 0; axis < 3; axis++)
            for (int side = 0; side < 2; side++) {
                float[] plane = planes[axis * 2 + side];
                int sign = side == 0 ? 1 : -1;
                for (int i = 0; i < 4; i++) plane[i] = clip[i * 4 + 3] + sign * clip[i * 4 + axis];
            }
    }

    /**
     * Tests the chunk column's corner lying farthest along each plane normal, spanning full world
     * height and clamped to world width and depth; if even that corner is behind a plane, the
     * column is culled.
     */
    private boolean visible(int x, int z) {
        for (float[] plane : planes) {
            float px = plane[0] >= 0 ? Math.min(world.width(), x * 16 + 16) : x * 16;
            float py = plane[1] >= 0 ? world.height() : 0;
            float pz = plane[2] >= 0 ? Math.min(world.depth(), z * 16 + 16) : z * 16;
            if (plane[0] * px + plane[1] * py + plane[2] * pz + plane[3] < 0) return false;
        }
        return true;
    }

    /**
     * Vertex colour red is a shade factor and green a torch level; lighting = shade * max(day,
     * warm-tinted torch). Fog mixes linearly by eye-space distance using the fixed-function gl_Fog
     * end and scale.
     */
    private static int shader() {
        String vertex = """
                #version 120
                varying vec2 uv;varying vec3 lighting;varying float distanceFog;uniform float day;
                void main(){gl_Position=gl_ModelViewProjectionMatrix*gl_Vertex;uv=gl_MultiTexCoord0.xy;
                float t=gl_Color.g;lighting=gl_Color.r*max(vec3(day),t*vec3(1.0,0.85,0.62));
                distanceFog=length((gl_ModelViewMatrix*gl_Vertex).xyz);}""";
        String fragment = """
                #version 120
                uniform sampler2D atlas;uniform float alpha;uniform bool fogEnabled;
                varying vec2 uv;varying vec3 lighting;varying float distanceFog;
                void main(){vec4 c=texture2D(atlas,uv);c=vec4(c.rgb*lighting,c.a*alpha);
                if(fogEnabled){float k=clamp((gl_Fog.end-distanceFog)*gl_Fog.scale,0.0,1.0);
                c.rgb=mix(gl_Fog.color.rgb,c.rgb,k);}gl_FragColor=c;}""";
        int vs = compile(GL_VERTEX_SHADER, vertex);
        int fs = compile(GL_FRAGMENT_SHADER, fragment);
        int result = glCreateProgram();
        glAttachShader(result, vs);
        glAttachShader(result, fs);
        glLinkProgram(result);
        // A link failure throws with the info log; the shaders are deleted once linking succeeds.
        if (glGetProgrami(result, GL_LINK_STATUS) == 0) throw new IllegalStateException(glGetProgramInfoLog(result));
        glDeleteShader(vs);
        glDeleteShader(fs);
        return result;
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) throw new IllegalStateException(glGetShaderInfoLog(shader));
        return shader;
    }

    private static void delete(Mesh mesh) {
        if (mesh.opaque != 0) glDeleteBuffers(mesh.opaque);
        if (mesh.water != 0) glDeleteBuffers(mesh.water);
    }

    /**
     * True only when the chunk has a mesh built from its current version.
     */
    boolean meshReady(World.Chunk chunk) {
        Mesh mesh = meshes.get(World.chunkKey(chunk.x, chunk.z));
        return mesh != null && mesh.revision == chunk.version;
    }

    /**
     * Counts valid, loaded chunks in the square of the given radius; with meshedOnly, only those
     * whose mesh matches the chunk version.
     */
    int loadingCount(Player player, int radius, boolean meshedOnly) {
        int result = 0, px = (int) player.x >> 4, pz = (int) player.z >> 4;
        for (int z = pz - radius; z <= pz + radius; z++)
            for (int x = px - radius; x <= px + radius; x++) {
                if (!world.validChunk(x, z)) continue;
                World.Chunk chunk = world.loaded(x, z);
                if (chunk == null) continue;
                Mesh mesh = meshes.get(World.chunkKey(x, z));
                if (!meshedOnly || (mesh != null && mesh.revision == chunk.version)) result++;
            }
        return result;
    }

    int loadingTotal(Player player, int radius) {
        int result = 0, px = (int) player.x >> 4, pz = (int) player.z >> 4;
        for (int z = pz - radius; z <= pz + radius; z++)
            for (int x = px - radius; x <= px + radius; x++)
                if (world.validChunk(x, z)) result++;
        return result;
    }

    /**
     * Mirrors render's margin: the ring at radius + 1 must be loaded and the inner radius fully
     * meshed.
     */
    boolean loadingReady(Player player, int radius) {
        return loadingCount(player, radius + 1, false) == loadingTotal(player, radius + 1)
                && loadingCount(player, radius, true) == loadingTotal(player, radius);
    }

    int pendingMeshes() {
        return building.size();
    }

    long cachedEpoch() {
        return meshEpoch;
    }

    /**
     * shutdownNow interrupts the workers; buffers, program and atlas are freed here, so no GL
     * calls should follow.
     */
    void close() {
        builders.shutdownNow();
        ready.clear();
        for (Mesh mesh : meshes.values()) delete(mesh);
        glDeleteProgram(program);
        glDeleteTextures(texture);
    }

    /**
     * Boxes {minX, minY, minZ, maxX, maxY, maxZ, r, g, b}, in block units with one sixteenth per
     * step; torch entries add a tenth value, 1 for flame.
     */
    static final float[][] TORCH_VOXELS = makeTorch();
    static final float[][] LADDER_VOXELS = makeLadder();

    /**
     * Fixed seeds give the same pattern every run: a 2x2 stick nine steps tall topped by two flame
     * layers.
     */
    private static float[][] makeTorch() {
        java.util.ArrayList<float[]> voxels = new java.util.ArrayList<>();
        Random random = new Random(1700);
        float p = 1f / 16f;
        float[][] wood = {{.33f, .22f, .12f}, {.43f, .29f, .16f}, {.52f, .36f, .20f}};
        for (int y = 0; y < 9; y++)
            for (int corner = 0; corner < 4; corner++) {
                int x = 7 + (corner & 1), z = 7 + (corner >> 1);
                // Wood is dark wherever (y + corner) is a multiple of 3; otherwise a 1 in 3 draw
                // picks the light tone.
                float[] tone = wood[(y + corner) % 3 == 0 ? 0 : random.nextInt(3) == 0 ? 2 : 1];
                voxels.add(new float[]{x * p, y * p, z * p, (x + 1) * p, (y + 1) * p, (z + 1) * p, tone[0], tone[1], tone[2], 0f});
            }
        float[][] flame = {{1f, .45f, .10f}, {1f, .62f, .15f}, {1f, .82f, .30f}, {1f, .95f, .55f}};
        for (int y = 9; y < 11; y++)
            for (int corner = 0; corner < 4; corner++) {
                int x = 7 + (corner & 1), z = 7 + (corner >> 1);
                // Each flame layer picks one of its two tones: the lower layer from the first
                // pair, the upper from the last pair.
                float[] tone = flame[(y - 9) * 2 + random.nextInt(2)];
                voxels.add(new float[]{x * p, y * p, z * p, (x + 1) * p, (y + 1) * p, (z + 1) * p, tone[0], tone[1], tone[2], 1f});
            }
        return voxels.toArray(new float[0][]);
    }

    /**
     * The stick is never darker than 0.8; flame boxes, flagged by b[9], keep full colour.
     */
    private void drawTorch(float x, float y, float z) {
        float brightness = Math.max(light, 0.8f);
        float px = x - 0.5f, pz = z - 0.5f;
        for (float[] b : TORCH_VOXELS) {
            float scale = b[9] > 0 ? 1f : brightness;
            cube(px + b[0], y + b[1], pz + b[2], px + b[3], y + b[4], pz + b[5],
                    b[6] * scale, b[7] * scale, b[8] * scale);
        }
    }

    /**
     * Two posts two steps wide at x = 2 and x = 12 with four rungs between them, set 0.004 off the
     * z = 0 face to avoid depth fighting.
     */
    private static float[][] makeLadder() {
        java.util.ArrayList<float[]> voxels = new java.util.ArrayList<>();
        Random random = new Random(2700);
        float p = 1f / 16f, depth = 0.004f;
        float[][] palette = {{.36f, .24f, .13f}, {.46f, .32f, .17f}, {.54f, .38f, .21f}};
        for (int post : new int[]{2, 12})
            for (int y = 0; y < 16; y++) {
                float[] tone = palette[y % 5 == 0 ? 0 : 1 + random.nextInt(2)];
                voxels.add(new float[]{post * p, y * p, depth, (post + 2) * p, (y + 1) * p, depth + 1.5f * p, tone[0], tone[1], tone[2]});
            }
        for (int row : new int[]{2, 6, 10, 14})
            for (int x = 4; x < 12; x++) {
                float[] tone = palette[x == 4 || x == 11 ? 0 : 1 + random.nextInt(2)];
                voxels.add(new float[]{x * p, row * p, depth + .2f * p, (x + 1) * p, (row + 1) * p, depth + 1.2f * p,
                        tone[0] * 1.06f, tone[1] * 1.06f, tone[2] * 1.06f});
            }
        return voxels.toArray(new float[0][]);
    }

    /**
     * Rotates a point in the unit square by quarter turns: face 6 one turn, 7 two, 8 three; others
     * unchanged. Example: face 7 maps (0.125, 0.004) to (0.875, 0.996).
     */
    static float[] turnLadder(byte face, float x, float z) {
        return switch (face) {
            case 6 -> new float[]{1 - z, x};
            case 7 -> new float[]{1 - x, 1 - z};
            case 8 -> new float[]{z, 1 - x};
            default -> new float[]{x, z};
        };
    }

    /**
     * Torch light uses the shader's 1, 0.85, 0.62 tint; min and max re-sort the corners because
     * rotation can swap them.
     */
    private void drawLadder(int x, int y, int z, byte face) {
        float torch = torches.isEmpty() ? 0 : torchLight(x + .5, y + .5, z + .5);
        float red = Math.max(light, torch);
        float green = Math.max(light, torch * .85f);
        float blue = Math.max(light, torch * .62f);
        for (float[] board : LADDER_VOXELS) {
            float[] a = turnLadder(face, board[0], board[2]);
            float[] b = turnLadder(face, board[3], board[5]);
            cube(x + Math.min(a[0], b[0]), y + board[1], z + Math.min(a[1], b[1]),
                    x + Math.max(a[0], b[0]), y + board[4], z + Math.max(a[1], b[1]),
                    board[6] * red, board[7] * green, board[8] * blue);
        }
    }

    /**
     * Emits six quads, so it must run between glBegin(GL_QUADS) and glEnd: top and bottom at full
     * colour, z faces at 0.85, x faces at 0.7.
     */
    private static void cube(float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b) {
        glColor4f(r, g, b, 1f);
        glVertex3f(x0, y1, z0);
        glVertex3f(x0, y1, z1);
        glVertex3f(x1, y1, z1);
        glVertex3f(x1, y1, z0);
        glVertex3f(x0, y0, z1);
        glVertex3f(x0, y0, z0);
        glVertex3f(x1, y0, z0);
        glVertex3f(x1, y0, z1);
        glColor4f(r * .85f, g * .85f, b * .85f, 1f);
        glVertex3f(x1, y0, z0);
        glVertex3f(x0, y0, z0);
        glVertex3f(x0, y1, z0);
        glVertex3f(x1, y1, z0);
        glVertex3f(x0, y0, z1);
        glVertex3f(x1, y0, z1);
        glVertex3f(x1, y1, z1);
        glVertex3f(x0, y1, z1);
        glColor4f(r * .7f, g * .7f, b * .7f, 1f);
        glVertex3f(x0, y0, z0);
        glVertex3f(x0, y0, z1);
        glVertex3f(x0, y1, z1);
        glVertex3f(x0, y1, z0);
        glVertex3f(x1, y0, z1);
        glVertex3f(x1, y0, z0);
        glVertex3f(x1, y1, z0);
        glVertex3f(x1, y1, z1);
    }
}
