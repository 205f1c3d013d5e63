/*
 * Builds block data for one 16×16 chunk column from a seed and a terrain type, with surface height
 * from layered value noise, caves from two 3D noise fields, ore veins from a per-chunk Random, and
 * trees placed on a hashed grid. generate passes the seed and type to World.configure and then
 * calls warmSpawn. Everything except an empty seed text is deterministic, so the same seed, type
 * and chunk always give the same bytes.
 */
package cytato;

import java.security.SecureRandom;
import java.util.Random;

final class LegacyWorldGenerator {
    static final String[] TYPES = {"ХОЛМЫ И ЛЕС", "РАВНИНА", "ОСТРОВА", "ПЛАТО"};
    /**
     * Columns whose surface lies below this level are filled with water up to it.
     */
    static final int SEA = 48;

    static void generate(World world, long seed, int type) {
        world.configure(seed, type, World.SIZE_X, World.SIZE_Y, World.SIZE_Z, 0, null);
        world.warmSpawn();
    }

    static byte[] chunk(World.Spec spec, int cx, int cz) {
        // One byte per block at index y*256 + z*16 + x, so each y layer takes 256 bytes.
        byte[] data = new byte[16 * spec.height() * 16];
        int[][] height = new int[16][16];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int wx = cx * 16 + x, wz = cz * 16 + z;
            // Columns beyond the world edge are skipped and keep their zero bytes.
            if (wx >= spec.width() || wz >= spec.depth()) continue;
            int h = height(spec, wx, wz);
            height[x][z] = h;
            // Tops at most one block above SEA become sand beaches instead of grass and dirt.
            boolean shore = h <= 49;
            // Example with h = 40: bedrock at 0, stone up to 36, sand from 37 to 40, water from 41
            // to 48.
            for (int y = 0; y <= Math.max(h, SEA); y++) {
                int block = y == 0 ? Items.BEDROCK : y > h ? World.WATER : y == h ? (shore ? World.SAND : World.GRASS) : y >= h - 3 ? (shore ? World.SAND : World.DIRT) : World.STONE;
                // Caves open only from y 5 up to h - 7, so at least three stone layers stay under
                // the subsoil.
                if (block == World.STONE && y > 4 && y < h - 6 && cave(spec, wx, y, wz)) block = World.AIR;
                data[(y << 8) | (z << 4) | x] = (byte) block;
            }
        }
        // Mixing both chunk coordinates gives each chunk its own repeatable stream, and the three
        // vein calls draw from it in a fixed order.
        Random random = new Random(spec.seed() ^ (cx * 341873128712L) ^ (cz * 132897987541L) ^ 0x4F524553L);
        veins(data, random, Items.COAL_ORE, 20, 17, 1, 106);
        veins(data, random, Items.IRON_ORE, 20, 9, 1, 64);
        veins(data, random, Items.DIAMOND_ORE, 1, 8, 1, 16);
        // Tree cells are 4 blocks wide, and the extra ring of cells lets leaves of trees rooted in
        // neighbouring chunks overhang into this one.
        for (int tz = cz * 4 - 1; tz <= cz * 4 + 4; tz++) for (int tx = cx * 4 - 1; tx <= cx * 4 + 4; tx++) {
            long h = hash(tx, tz, spec.seed() + 731L);
            // Only hashes whose low four bits are zero get a tree, and higher bits give the 0–3
            // offset inside the cell and a trunk of 4 to 7.
            if ((h & 15L) != 0L) continue;
            tree(spec, data, cx, cz, tx * 4 + (int) ((h >>> 8) & 3), tz * 4 + (int) ((h >>> 10) & 3), 4 + (int) ((h >>> 12) & 3));
        }
        // A fixed tree near the centre, written only where its blocks fall inside this chunk.
        tree(spec, data, cx, cz, spec.width() / 2 + 3, spec.depth() / 2 + 3, 5);
        return data;
    }

    /**
     * Within 4 blocks of the centre the height equals the centre height, and out to 14 it blends
     * back to terrain. At distance 9 the weight is smooth(0.5) = 0.5, halfway. The result is
     * clamped to 20–104.
     */
    static int height(World.Spec spec, int x, int z) {
        double h = terrain(spec, x, z);
        double dx = x - spec.width() / 2, dz = z - spec.depth() / 2;
        double distance = Math.hypot(dx, dz);
        if (distance < 14) {
            double centre = Math.max(SEA + 4, Math.round(terrain(spec, spec.width() / 2, spec.depth() / 2)));
            double amount = smooth(Math.max(0.0, Math.min(1.0, (distance - 4.0) / 10.0)));
            h = centre + (h - centre) * amount;
        }
        return Math.max(20, Math.min(104, (int) Math.round(h)));
    }

    private static double terrain(World.Spec spec, int x, int z) {
        double broad = fbm(x / 170.0, z / 170.0, spec.seed()), detail = noise(x / 32.0, z / 32.0, spec.seed() + 29L);
        double h = 59 + broad * 35 + detail * 5;
        if (spec.type() == 1) h = 56 + broad * 5 + detail * 1.5;
        if (spec.type() == 2) h = 42 + broad * 41 + detail * 5;
        // Rounding broad before scaling makes flat terraces in steps of 5 blocks.
        if (spec.type() == 3) h = 57 + Math.round(broad * 5) * 5 + detail * 2;
        if (spec.type() == 0) {
            double river = Math.abs(noise(x / 210.0, z / 210.0, spec.seed() + 313L));
            // Example: river 0 cuts 18 blocks, and river 0.0375 cuts (0.5)² × 18 = 4.5.
            if (river < 0.075) h -= Math.pow(1.0 - river / 0.075, 2) * 18;
        }
        return h;
    }

    private static boolean cave(World.Spec spec, int x, int y, int z) {
        double a = noise3(x / 21.0, y / 16.0, z / 21.0, spec.seed() + 452L);
        double b = noise3(x / 16.0, y / 23.0, z / 16.0, spec.seed() + 987L);
        // True only where both fields are near zero together, which gives narrow tunnels rather
        // than open caverns.
        return a * a + b * b < 0.009;
    }

    private static void tree(World.Spec spec, byte[] data, int cx, int cz, int x, int z, int trunk) {
        // The 2-block margin keeps the leaves inside the world.
        if (x < 2 || z < 2 || x >= spec.width() - 2 || z >= spec.depth() - 2) return;
        double distance = Math.hypot(x - spec.width() / 2, z - spec.depth() / 2);
        if (distance < 2.7) return;
        int h = height(spec, x, z);
        if (h <= SEA + 1) return;
        int top = h + trunk;
        for (int tz = Math.max(cz * 16, z - 2); tz <= Math.min(cz * 16 + 15, z + 2); tz++) for (int tx = Math.max(cx * 16, x - 2); tx <= Math.min(cx * 16 + 15, x + 2); tx++) {
            for (int y = top - 2; y <= top + 1; y++) {
                // Leaves form a diamond of radius 3 on the lower three layers and radius 2 on the
                // top, and they fill only air.
                if (y >= spec.height() || (Math.abs(tx - x) + Math.abs(tz - z) > (y == top + 1 ? 2 : 3))) continue;
                int index = (y << 8) | ((tz & 15) << 4) | (tx & 15);
                if (data[index] == World.AIR) data[index] = World.LEAVES;
            }
            // The trunk is written after the leaves, so it replaces leaves in its own column.
            if (tx == x && tz == z) for (int y = h + 1; y <= top; y++) data[(y << 8) | ((tz & 15) << 4) | (tx & 15)] = World.LOG;
        }
    }

    // Random walks that replace stone (2) with the given ore inside one chunk.
    private static void veins(byte[] data, Random random, byte ore, int count, int size, int minY, int maxY) {
        for (int v=0; v<count; v++) {
            int x=random.nextInt(16), y=minY+random.nextInt(maxY-minY), z=random.nextInt(16);
            for (int n=0; n<size; n++) {
                int i=(y<<8)|(z<<4)|x; if (data[i] == World.STONE) data[i]=ore;
                switch(random.nextInt(6)){case 0->x++; case 1->x--; case 2->y++; case 3->y--; case 4->z++; default->z--;}
                // Clamping keeps the walk inside the chunk and [minY, maxY), so steps at an edge
                // revisit the same block.
                x=Math.max(0,Math.min(15,x)); z=Math.max(0,Math.min(15,z)); y=Math.max(minY,Math.min(maxY-1,y));
            }
        }
    }

    static long parseSeed(String text) {
        String trimmed = text.trim();
        // Blank text gives a fresh random seed, so the result differs on each call.
        if (trimmed.isEmpty()) return new SecureRandom().nextLong();
        try { return Long.parseLong(trimmed); } catch (NumberFormatException ignored) {}
        // Non-numeric text is hashed with FNV-1a.
        long value = 0xcbf29ce484222325L;
        for (char c : trimmed.toCharArray()) value = (value ^ c) * 0x100000001b3L;
        return value;
    }

    static long hash(int x, int z, long seed) {
        // Coordinates are mixed into the seed, then xor-shift and multiply rounds scramble them so
        // neighbouring cells give unrelated bits.
        long h = seed ^ x * 7146057691288625177L ^ z * -7046029254386353131L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }
    /**
     * The top 53 hash bits form a fraction in [0, 1), which is mapped to [-1, 1).
     */
    static double value(int x, int z, long seed) { return ((hash(x, z, seed) >>> 11) * 0x1.0p-53 * 2.0) - 1.0; }
    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }
    /**
     * Bilinear blend of the four surrounding lattice values with smoothed weights, so the result
     * stays within [-1, 1].
     */
    static double noise(double x, double z, long seed) {
        int x0 = (int)Math.floor(x), z0=(int)Math.floor(z); double tx=smooth(x-x0), tz=smooth(z-z0);
        return (value(x0,z0,seed)*(1-tx)+value(x0+1,z0,seed)*tx)*(1-tz)+(value(x0,z0+1,seed)*(1-tx)+value(x0+1,z0+1,seed)*tx)*tz;
    }
    /**
     * Octave weights 1, 0.5 and 0.25 sum to 1.75, so dividing by it keeps the range [-1, 1].
     */
    private static double fbm(double x, double z, long seed) { return (noise(x,z,seed)+0.5*noise(x*2,z*2,seed+1)+0.25*noise(x*4,z*4,seed+2))/1.75; }
    private static double noise3(double x, double y, double z, long seed) {
        int y0=(int)Math.floor(y); double ty=smooth(y-y0);
        // Each integer y layer is a separate 2D noise with an offset seed, interpolated between
        // floor(y) and the layer above.
        return noise(x,z,seed+y0*9176)*(1-ty)+noise(x,z,seed+(y0+1)*9176)*ty;
    }
}
