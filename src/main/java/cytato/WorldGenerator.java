/*
 * Builds chunk block arrays for a world spec and hands version 1 specs to LegacyWorldGenerator.
 * Column heights come from layered noise in terrain, are flattened around the world centre in
 * baseHeight, then lowered by lakes, lava pools and ravines in column. chunk fills each column,
 * carves caves, scatters ore with a Random seeded from the chunk, and adds trees. Every step
 * depends only on the seed and coordinates, so tree and height can recompute a column for any
 * position and get the same answer chunk itself used.
 */
package cytato;

import java.util.Random;

final class WorldGenerator {

    /**
     * WorldStore checks save types against the length of this array.
     */
    static final String[] TYPES = LegacyWorldGenerator.TYPES;
    static final int SEA = 48;

    static void generate(final World world, final long seed, final int type) {
        world.configure(seed, type, World.SIZE_X, World.SIZE_Y, World.SIZE_Z, 0, null);
        world.warmSpawn();
    }

    static byte[] chunk(final World.Spec spec, final int cx, final int cz) {
        if (spec.generatorVersion() == 1) {
            return LegacyWorldGenerator.chunk(spec, cx, cz);
        }
        // Blocks are indexed y << 8 | z << 4 | x, so each y layer takes 256 bytes and x and z must
        // stay within 0 to 15.
        final byte[] blocks = new byte[16 * spec.height() * 16];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                final int wx = cx * 16 + x;
                final int wz = cz * 16 + z;
                // Columns past the world's width or depth are left as zero bytes.
                if (wx >= spec.width() || wz >= spec.depth()) {
                    continue;
                }
                final Column column = column(spec, wx, wz);
                final int h = column.ground();
                // Ground at most one above sea level under water gets sand instead of grass and
                // dirt.
                final boolean shallow = h <= SEA + 1 && column.fluid() == World.WATER;
                // Bottom layer, fluid above the ground, surface block, three soil layers, then stone.
                for (int y = 0; y <= Math.min(spec.height() - 1, Math.max(h, column.liquid())); y++) {
                    byte block = y == 0 ? Items.BEDROCK :
                            y > h ? column.fluid() :
                                    y == h ? column.ravine() ? World.STONE : shallow ? World.SAND : World.GRASS :
                                            y >= h - 3 ? column.ravine() ? World.STONE : shallow ? World.SAND : World.DIRT : World.STONE;
                    // Caves only carve stone that lies more than 4 above the bottom and more than
                    // 6 below the surface. Below y 8 they fill with lava instead of air.
                    if (block == World.STONE && y > 4 && y < h - 6 && cave(spec, wx, y, wz)) block = y < 8 ? World.LAVA : World.AIR;
                    blocks[y << 8 | z << 4 | x] = block;
                }
            }
        }
        // The same seed and chunk always give the same ore, because each vein draws from this
        // generator in a fixed order.
        final Random random = new Random(spec.seed() ^ cx * 341873128712L ^ cz * 132897987541L ^ 0x4F524553L);
        // Coal takes 20 walks of 17 steps from y 1 up to below 106, iron 20 walks of 9 steps below
        // 64, and diamond one walk of 8 steps below 16.
        veins(blocks, random, Items.COAL_ORE, 20, 17, 1, Math.min(106, spec.height()));
        veins(blocks, random, Items.IRON_ORE, 20, 9, 1, Math.min(64, spec.height()));
        veins(blocks, random, Items.DIAMOND_ORE, 1, 8, 1, 16);
        // Trees sit on a grid of 4-block cells, and one in 16 cells gets one, offset 0 to 3 inside
        // its cell, with a trunk of 4 to 7 logs. The loop takes one extra cell on each side
        // because leaves reach 2 blocks out; for chunk 0 it covers x -4 to 19, and tree keeps only
        // the blocks inside this chunk.
        for (int z = cz * 4 - 1; z <= cz * 4 + 4; z++) {
            for (int x = cx * 4 - 1; x <= cx * 4 + 4; x++) {
                final long h = hash(x, z, spec.seed() + 731);
                if ((h & 15) == 0) tree(spec, blocks, cx, cz, x * 4 + (int) (h >>> 8 & 3), z * 4 + (int) (h >>> 10 & 3),
                        4 + (int) (h >>> 12 & 3));
            }
        }
        // Every chunk asks for this fixed tree near the centre, but only chunks that overlap its 5
        // by 5 crown get any blocks from it.
        tree(spec, blocks, cx, cz, spec.width() / 2 + 3, spec.depth() / 2 + 3, 5);
        return blocks;
    }

    static int height(final World.Spec spec, final int x, final int z) {
        // The result includes lakes and ravines, since it is the ground of column.
        return spec.generatorVersion() == 1 ? LegacyWorldGenerator.height(spec, x, z) : column(spec, x, z).ground();
    }

    /**
     * ground is the top solid y, and liquid is the top fluid y or -1 where there is none.
     */
    record Column(int ground, int liquid, byte fluid, boolean ravine) {
    }

    /**
     * Starts from baseHeight with water up to SEA on low ground. Within 64 blocks of the centre
     * nothing else changes. Farther out, basins on 128-block cells and ravines on 256-block cells
     * can lower the ground. The 3 by 3 neighbouring cells are checked because a feature from the
     * next cell can reach this column. A later ravine overrides any basin.
     */
    static Column column(final World.Spec spec, final int x, final int z) {
        int ground = baseHeight(spec, x, z);
        int liquid = ground < SEA ? SEA : -1;
        byte fluid = liquid < 0 ? World.AIR : World.WATER;
        boolean ravine = false;
        if (Math.hypot(x - spec.width() / 2, z - spec.depth() / 2) > 64) {
            final int cellX = x >> 7;
            final int cellZ = z >> 7;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    final int cx = cellX + dx;
                    final int cz = cellZ + dz;
                    final long h = hash(cx, cz, spec.seed() + 1279347525L);
                    // Three cell hashes in 8 place a basin. Hash 0 makes a small cave pool of
                    // lava with radius 7-10. Hashes 1-2 make a water lake with radius 17-24,
                    // narrowed along z by 1.15.
                    if ((h & 7) > 2) continue;
                    // The basin centre lies 24 to 103 blocks into its cell.
                    final int wx = cx * 128 + 24 + (int) (h >>> 8 & 79);
                    final int wz = cz * 128 + 24 + (int) (h >>> 16 & 79);
                    final boolean cave = (h & 7) == 0;
                    // radius is the distance from the centre as a share of the basin radius, so it
                    // is below 1 only inside the basin.
                    final double radius = Math.hypot((x - wx) * 1.0, (z - wz) * 1.15)
                            / (cave ? 7 + (h >>> 24 & 3) : 17 + (h >>> 24 & 7));
                    // Basins are skipped where the ground at their centre is at most SEA + 4.
                    if (radius >= 1 || baseHeight(spec, wx, wz) - 2 <= SEA + 2) continue;
                    // The floor is deepest at the centre: a lake whose centre base is 70 gets 70 -
                    // 3 - 7 = 60 at radius 0, and 62 at radius 0.5, since 0.75 * 7 rounds to 5;
                    // the surface stays at 68. A basin only ever lowers the ground.
                    final int water = baseHeight(spec, wx, wz) - 3 - (int) Math.round((1 - radius * radius) * (cave ? 4 : 7));
                    if (water < ground) {
                        ground = water;
                        liquid = baseHeight(spec, wx, wz) - 2;
                        fluid = cave ? World.LAVA : World.WATER;
                    }
                }
            }
            final int rx = x >> 8;
            final int rz = z >> 8;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    final int cx = rx + dx;
                    final int cz = rz + dz;
                    final long h = hash(cx, cz, spec.seed() + 1380013641L);
                    if ((h & 3) != 0) continue;
                    final int x0 = cx * 256 + 128;
                    final int z0 = cz * 256 + 128;
                    // The 10-bit angle covers a full turn, and along and across rotate the offset
                    // from the ravine centre onto its axis.
                    final double angle = (h >>> 12 & 1023) * Math.PI / 512.0;
                    final double dwx = x - x0;
                    final double dwz = z - z0;
                    final double along = dwx * Math.cos(angle) + dwz * Math.sin(angle);
                    final double across = -dwx * Math.sin(angle) + dwz * Math.cos(angle);
                    // length is the half-length of 65 to 128 blocks, width the half-width of 3.5
                    // to 6.5, and noise shifts the crossing distance by up to 3 times its value.
                    final double length = 65 + (h >>> 24 & 63);
                    final double width = 3.5 + (h >>> 32 & 3);
                    final double wobble = across + noise((along + x0) / 34, z0 / 34.0, spec.seed() + 81) * 3;
                    if (Math.abs(along) >= length) continue;
                    // The half-width tapers like an ellipse: with length 100 and along 60, the
                    // factor is sqrt(1 - 0.36) = 0.8, so a width of 5 gives 4.
                    final double half = width * Math.sqrt(1 - along * along / (length * length));
                    if (Math.abs(wobble) >= half) continue;
                    // Inside a ravine the floor is set to y 10 to 13, with lava one block above
                    // it, whatever the ground was before.
                    final int floor = 10 + (int) (h >>> 38 & 3);
                    ground = floor; liquid = floor + 1;
                    fluid = World.LAVA; ravine = true;
                }
            }
        }
        return new Column(ground, liquid, fluid, ravine);
    }

    /**
     * Within 28 blocks of the centre, height is blended toward a spawn level of at least SEA + 6.
     * It is flat within 8 blocks, and at 18 blocks smooth(0.5) = 0.5 gives the halfway point. The
     * result is held between 20 and the world height minus 10.
     */
    private static int baseHeight(final World.Spec spec, final int x, final int z) {
        double height = terrain(spec, x, z);
        final double center = Math.hypot(x - spec.width() / 2, z - spec.depth() / 2);
        if (center < 28) {
            final double spawn = Math.max(SEA + 6, terrain(spec, spec.width() / 2, spec.depth() / 2));
            height = spawn + (height - spawn) * smooth(Math.max(0, Math.min(1, (center - 8) / 20)));
        }
        return Math.max(20, Math.min(spec.height() - 10, (int) Math.round(height)));
    }

    private static double terrain(final World.Spec spec, final int x, final int z) {
        final double continents = fbm(x / 180.0, z / 180.0, spec.seed());
        final double ranges = noise(x / 620.0, z / 620.0, spec.seed() + 741);
        final double local = noise(x / 34.0, z / 34.0, spec.seed() + 29);
        return switch (spec.type()) {
            case 1 -> SEA + 7 + ranges * 20 + continents * 7 + local * 2;
            case 2 -> 43 + ranges * 46 + continents * 23 + local * 4;
            // Type 3 rounds the continent noise to steps of 5 blocks, which makes terraces.
            case 3 -> SEA + 10 + ranges * 35 + Math.round(continents * 4) * 5 + local * 2;
            default -> SEA + 11 + ranges * 43 + continents * 25 + local * 5;
        };
    }

    private static boolean cave(final World.Spec spec, final int x, final int y, final int z) {
        final double a = noise3(x / 21.0, y / 16.0, z / 21.0, spec.seed() + 452);
        final double b = noise3(x / 16.0, y / 23.0, z / 16.0, spec.seed() + 987);
        // This is true only where both noise fields are near zero at once.
        return a * a + b * b < 0.009;
    }

    private static void tree(final World.Spec spec, final byte[] blocks, final int cx, final int cz,
                             final int x, final int z, final int baseHeight) {
        // The 2-block margin keeps leaves inside the world, and the 2.7 radius keeps trees off the
        // exact centre.
        if (x < 2 || z < 2 || x >= spec.width() - 2 || z >= spec.depth() - 2 ||
                Math.hypot(x - spec.width() / 2, z - spec.depth() / 2) < 2.7) return;
        final Column column = column(spec, x, z);
        final int ground = column.ground();
        // No tree grows in a ravine, under fluid, or on ground at most one above sea level.
        if (column.ravine() || column.liquid() >= ground || ground <= SEA + 1) return;
        final int top = ground + baseHeight;
        for (int lz = Math.max(cz * 16, z - 2); lz <= Math.min(cz * 16 + 15, z + 2); lz++) {
            for (int lx = Math.max(cx * 16, x - 2); lx <= Math.min(cx * 16 + 15, x + 2); lx++) {
                for (int y = top - 2; y <= top + 1; y++) {
                    if (y >= spec.height()) continue;
                    // Leaves fill a diamond of radius 3 for the three lower layers and radius 2
                    // for the top one, and only replace air.
                    if (Math.abs(lx - x) + Math.abs(lz - z) <= (y == top + 1 ? 2 : 3)) {
                        final int index = y << 8 | (lz & 15) << 4 | lx & 15;
                        if (blocks[index] == World.AIR) blocks[index] = World.LEAVES;
                    }
                }
                // The trunk is written after the leaves in its column and overwrites them, so it
                // holds baseHeight logs from just above the ground up to top.
                if (lx == x && lz == z) for (int y = ground + 1; y <= top && y < spec.height(); y++)
                    blocks[y << 8 | (lz & 15) << 4 | lx & 15] = World.LOG;
            }
        }
    }

    /**
     * Each vein is a random walk that turns stone into ore and skips other blocks. Each step moves
     * one block along one axis and is clamped to the chunk and to minY through maxY - 1.
     */
    private static void veins(final byte[] blocks, final Random random, final byte ore, final int count,
                              final int size, final int minY, final int maxY) {
        for (int vein = 0; vein < count; vein++) {
            int x = random.nextInt(16), y = minY + random.nextInt(maxY - minY), z = random.nextInt(16);
            for (int step = 0; step < size; step++) {
                final int index = y << 8 | z << 4 | x;
                if (blocks[index] == World.STONE) blocks[index] = ore;
                switch (random.nextInt(6)) {
                    case 0 -> x++;
                    case 1 -> x--;
                    case 2 -> y++;
                    case 3 -> y--;
                    case 4 -> z++;
                    default -> z--;
                }
                x = Math.max(0, Math.min(15, x)); z = Math.max(0, Math.min(15, z));
                y = Math.max(minY, Math.min(maxY - 1, y));
            }
        }
    }

    static long parseSeed(final String value) {
        return LegacyWorldGenerator.parseSeed(value);
    }
    static long hash(final int x, final int z, final long seed) {
        return LegacyWorldGenerator.hash(x, z, seed);
    }
    static double noise(final double x, final double z, final long seed) {
        return LegacyWorldGenerator.noise(x, z, seed);
    }
    /**
     * This is smoothstep, where 0, 0.5 and 1 map to themselves with flat ends.
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
    private static double fbm(double x, double z, long seed) {
        // There are three octaves weighted 1, 0.5 and 0.25, and dividing by 1.75 brings the total
        // weight to 1.
        return (noise(x, z, seed) + 0.5 * noise(x * 2, z * 2, seed + 1) + 0.25 * noise(x * 4, z * 4, seed + 2)) / 1.75;
    }
    /**
     * 2D slices of noise stand at integer y, each with its own seed, and y blends between them; y
     * 2.25 mixes slices 2 and 3 with a weight of smooth(0.25) = 0.15625.
     */
    private static double noise3(double x, double y, double z, long seed) {
        final int base = (int) Math.floor(y);
        final double phase = smooth(y - base);
        return noise(x, z, seed + base * 9176) * (1 - phase) + noise(x, z, seed + (base + 1) * 9176) * phase;
    }
}
