/*
 * Builds vertex arrays for the centre chunk of a 3×3 block of chunks, emitting only faces that
 * neighbouring blocks do not hide. build makes two passes over the chunk: the first puts solid
 * blocks and lava into the opaque array, the second puts water into the water array. Both passes
 * reuse one pooled buffer and copy it out after each. The class implements FluidSurface.Cells so
 * FluidSurface can read blocks and fluid levels across chunk borders. Levels come from the world's
 * liquid map when one is given and are otherwise inferred and cached. Torch models in all nine
 * chunks add a torch light value to each face.
 */
package cytato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Сборщик меша чанка: непрозрачные блоки и лава отдельно от воды.
 */
final class TerrainMesh implements FluidSurface.Cells {
    record Data(float[] opaque, float[] water) {}

    /**
     * Stays empty with the first constructor, so every level is inferred.
     */
    private Map<Long, Byte> fluidLevels = Map.of();
    /**
     * Cache of inferred levels, kept across both passes so each cell is inferred only once.
     */
    private final Map<Long, Byte> inferredLevels = new HashMap<>();
    /**
     * Indexed as (dz + 1) * 3 + (dx + 1) relative to the centre chunk, so index 4 is the chunk
     * being built.
     */
    private final World.Chunk[] neighbors;
    private final int width, height, depth;
    private final int buildX, buildZ;
    private final Set<Long> lit;
    private final List<float[]> buildTorches = new ArrayList<>();
    /**
     * Taken from MeshBuffers and handed back in build; face may swap it for a larger copy, and the
     * grown array is the one released.
     */
    private float[] vertices = MeshBuffers.acquire();
    /**
     * Count of floats written in the current pass.
     */
    private int used;
    /**
     * Set per block before its faces are emitted and read by face.
     */
    private boolean emissive;

    TerrainMesh(World.Chunk[] neighbors, int width, int height, int depth, Set<Long> lit) {
        this.neighbors = neighbors;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.lit = lit;
        World.Chunk c = neighbors[4];
        this.buildX = c.x; this.buildZ = c.z;
        // модели с типом 4 — факелы, они подсвечивают грани рядом
        for (World.Chunk near : neighbors) if (near != null) for (int[] m : near.models)
            if (m[3] == World.TORCH) buildTorches.add(new float[]{m[0] + 0.5f, m[1] + 0.62f, m[2] + 0.5f});
    }

    TerrainMesh(World.Chunk[] neighbors, int width, int height, int depth, Set<Long> lit, World world) {
        this(neighbors, width, height, depth, lit);
        this.fluidLevels = world.liquids == null ? Map.of() : world.liquids.levels;
    }

    @Override public byte block(int x, int y, int z) { return neighbor(x, y, z); }

    /**
     * Looks first in the world's levels, then in the cache, and only then infers a level and
     * caches it.
     */
    @Override public int level(int x, int y, int z) {
        long key = Liquids.key(x, y, z);
        Byte known = fluidLevels.get(key);
        if (known == null) known = inferredLevels.get(key);
        if (known != null) return known;
        int inferred = FluidSurface.inferLevel(this, x, y, z, neighbor(x, y, z));
        inferredLevels.put(key, (byte) inferred);
        return inferred;
    }

    Data build() {
        World.Chunk c = neighbors[4];
        float[][] phases = new float[2][];
        for (int phase = 0; phase < 2; phase++) {
            used = 0;
            // Only rows up to the chunk's maxY are scanned.
            for (int y = 0; y <= c.maxY; ++y) for (int lz = 0; lz < 16; ++lz) for (int lx = 0; lx < 16; ++lx) {
                byte id = c.get(lx, y, lz);
                if (phase == 0 ? World.solid(id) || World.lava(id) : World.water(id)) drawBlock(c.x * 16 + lx, y, c.z * 16 + lz, id);
            }
            // The copy trims the buffer to this pass's floats; used is reset at the start of the
            // next pass so the buffer is reused.
            phases[phase] = Arrays.copyOf(vertices, used);
        }
        Data result = new Data(phases[0], phases[1]);
        // The buffer goes back to the pool after both copies are made, so it must not be written
        // again.
        MeshBuffers.release(vertices);
        return result;
    }

    private byte neighbor(int x, int y, int z) {
        // Returns 0 outside the world bounds, beyond the immediate neighbours, or in a null
        // neighbour.
        if (x < 0 || x >= width || z < 0 || z >= depth || y < 0 || y >= height) return 0;
        // For example, with buildX 1, x = 35 lies in chunk 2, so chunkX = 1 and the index column
        // is 2.
        int chunkX = (x >> 4) - buildX, chunkZ = (z >> 4) - buildZ;
        if (Math.abs(chunkX) > 1 || Math.abs(chunkZ) > 1) return 0;
        World.Chunk chunk = neighbors[(chunkZ + 1) * 3 + chunkX + 1];
        return chunk == null ? 0 : chunk.get(x & 15, y, z & 15);
    }

    private boolean covered(int x, int y, int z, boolean ownFluid) {
        byte neighbor = neighbor(x, y, z);
        // Because && binds before ||, a fluid neighbour hides the face only when ownFluid is true.
        return World.solid(neighbor) || ownFluid && World.fluid(neighbor);
    }

    private void drawBlock(int x, int y, int z, byte id) {
        if (World.fluid(id)) { drawFluid(x, y, z, id); return; }
        emissive = false;
        float x1 = x + 1, y1 = y + 1, z1 = z + 1;
        // у блоков 1 и 10 своя текстура нижней грани
        int side = Items.sideTile(id), top = Items.topTile(id), bottom = id == World.GRASS ? Textures.DIRT : id == World.LOG ? 9 : side;
        // Diffuse shading is 1.0 on top, 0.5 underneath, 0.8 facing north or south and 0.6 facing
        // west or east.
        if (!covered(x, y + 1, z, false)) face(top, 1.0f, x, y1, z, x, y1, z1, x1, y1, z1, x1, y1, z);
        if (!covered(x, y - 1, z, false)) face(bottom, 0.5f, x, y, z1, x, y, z, x1, y, z, x1, y, z1);
        if (!covered(x, y, z - 1, false)) face(side, 0.8f, x1, y, z, x, y, z, x, y1, z, x1, y1, z);
        // у блока 18 южная грань меняется, если он горит
        if (!covered(x, y, z + 1, false)) face(id == Items.FURNACE ? (lit.contains(Furnaces.key(x, y, z)) ? 18 : 17) : side, 0.8f, x, y, z1, x1, y, z1, x1, y1, z1, x, y1, z1);
        if (!covered(x - 1, y, z, false)) face(side, 0.6f, x, y, z, x, y, z1, x, y1, z1, x, y1, z);
        if (!covered(x + 1, y, z, false)) face(side, 0.6f, x1, y, z1, x1, y, z, x1, y1, z, x1, y1, z1);
    }

    private boolean fluidCovered(int x, int y, int z, byte id) {
        byte neighbor = neighbor(x, y, z);
        // A fluid face is hidden by a solid block or by a neighbour that FluidSurface.same counts
        // as the same fluid.
        return World.solid(neighbor) || FluidSurface.same(id, neighbor);
    }

    private void drawFluid(int x, int y, int z, byte id) {
        boolean top = !fluidCovered(x, y + 1, z, id), bottom = !fluidCovered(x, y - 1, z, id);
        boolean north = !fluidCovered(x, y, z - 1, id), south = !fluidCovered(x, y, z + 1, id);
        boolean west = !fluidCovered(x - 1, y, z, id), east = !fluidCovered(x + 1, y, z, id);
        // A fully enclosed fluid cell emits nothing and skips the corner-height calculation.
        if (!top && !bottom && !north && !south && !west && !east) return;
        emissive = World.lava(id);
        // Lava uses atlas tile 3 and water uses tile 20.
        int tile = emissive ? 3 : 20;
        FluidSurface.Corners c = FluidSurface.corners(this, x, y, z, id);
        // The top vertices take the corner heights so the surface can slope, and the upper edges
        // of the side faces use the same heights so they meet it.
        float hnw = y + c.nw(), hsw = y + c.sw(), hse = y + c.se(), hne = y + c.ne();
        float x1 = x + 1, z1 = z + 1;
        if (top)    face(tile, 1.0f, x, hnw, z, x, hsw, z1, x1, hse, z1, x1, hne, z);
        if (bottom) face(tile, 0.5f, x, y, z1, x, y, z, x1, y, z, x1, y, z1);
        if (north)  face(tile, 0.8f, x1, y, z, x, y, z, x, hnw, z, x1, hne, z);
        if (south)  face(tile, 0.8f, x, y, z1, x1, y, z1, x1, hse, z1, x, hsw, z1);
        if (west)   face(tile, 0.6f, x, y, z, x, y, z1, x, hsw, z1, x, hnw, z);
        if (east)   face(tile, 0.6f, x1, y, z1, x1, y, z, x1, hne, z, x1, hse, z1);
    }

    private void face(int tile, float diffuse, float... p) {
        // Lava raises the shading to at least 0.94, so its bottom face goes from 0.5 to 0.94.
        if (emissive) diffuse = Math.max(0.94f, diffuse);
        // Each face writes 4 vertices of 8 floats, which is 32 floats.
        if (used + 32 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
        // The face centre is the midpoint of diagonal corners 0 and 2; for a top face at x it
        // gives x + 0.5.
        float wx = (p[0] + p[6]) / 2, wy = (p[1] + p[7]) / 2, wz = (p[2] + p[8]) / 2;
        float torch = buildTorches.isEmpty() ? 0 : sampleTorch(buildTorches, wx, wy, wz);
        // The atlas is 23 tiles wide, inset by 0.001 at each edge; tile 3 maps to roughly 0.1305
        // to 0.1739.
        float left = (tile + 0.001f) / 23.0f, right = (tile + 0.999f) / 23.0f;
        for (int i = 0; i < 4; ++i) {
            vertices[used++] = p[i * 3]; vertices[used++] = p[i * 3 + 1]; vertices[used++] = p[i * 3 + 2];
            // вершины 0 и 3 берут левый край тайла, 1 и 2 — правый
            vertices[used++] = i == 0 || i == 3 ? left : right;
            // Vertices 0 and 1 get v = 1 and vertices 2 and 3 get v = 0.
            vertices[used++] = i < 2 ? 1 : 0;
            vertices[used++] = diffuse;
            // Lava is fully lit; other faces carry the torch light.
            vertices[used++] = emissive ? 1.0f : torch;
            vertices[used++] = 1.0f;
        }
    }

    private static float sampleTorch(List<float[]> torches, double x, double y, double z) {
        float light = 0;
        for (float[] torch : torches) {
            double dx = x - torch[0], dy = y - torch[1], dz = z - torch[2];
            double d2 = dx * dx + dy * dy + dz * dz;
            // Light falls off linearly to zero at 7.5 blocks, is curved by the power 1.3, and the
            // strongest torch wins; at 3.75 blocks it is 0.5^1.3 ≈ 0.41.
            if (d2 < 7.5 * 7.5) light = Math.max(light, (float) Math.pow(1.0 - Math.sqrt(d2) / 7.5, 1.3));
        }
        return light;
    }
}
