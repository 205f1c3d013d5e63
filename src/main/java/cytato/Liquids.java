/*
 * Simulates spreading water and lava. World.setBlock reports each change to changed, which queues
 * the cell and its neighbours in scheduled. update runs each fluid on its own beat and steps the
 * queued cells near the player; those steps change blocks, which queues more cells. Flow levels
 * sit in levels under packed coordinates for the mesh workers and FluidSurface, and both maps are
 * saved and loaded with the world.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flowing water and lava. Levels follow FluidSurface.inferLevel: 1 under the same fluid, else one
 * more than the lowest same-fluid neighbour (a source counts 0); past 7 (water) or 3 (lava) the
 * cell dries back to air.
 */
final class Liquids {
    private static final int MAGIC = 0x53435131;
    /**
     * Water advances every 0.25 s of game time, lava every 1.5 s.
     */
    private static final float WATER_STEP = 0.25f, LAVA_STEP = 1.5f;
    private static final int[][] SIDES = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    final World world;
    /** Levels of flowing cells; read by the chunk-mesh workers. */
    final Map<Long, Byte> levels = new ConcurrentHashMap<>();
    /**
     * Cells to check on their fluid's next beat; each is dropped once stepped or once it holds no
     * fluid.
     */
    private final Set<Long> scheduled = ConcurrentHashMap.newKeySet();
    private float waterTime, lavaTime;

    Liquids(World world) {
        this.world = world;
        world.liquids = this;
    }

    /**
     * x and z take 14 bits each and y starts at bit 28, so x and z wrap modulo 16384 and update
     * reads them back as 0..16383; e.g. (5, 64, 3) gives 5 + (3 << 14) + (64 << 28) = 17179918341.
     */
    static long key(int x, int y, int z) {
        return (long) (x & 16383) | (long) (z & 16383) << 14 | (long) y << 28;
    }

    /** Called by World.setBlock after a block really changed. */
    void changed(int x, int y, int z) {
        byte block = world.peekBlock(x, y, z);
        if (!World.fluid(block) || World.source(block)) levels.remove(key(x, y, z));
        boolean fluid = World.fluid(block);
        for (int[] side : SIDES) fluid |= World.fluid(world.peekBlock(x + side[0], y, z + side[1]));
        fluid |= World.fluid(world.peekBlock(x, y + 1, z)) || World.fluid(world.peekBlock(x, y - 1, z));
        if (fluid) scheduleAround(x, y, z);
    }

    private void scheduleAround(int x, int y, int z) {
        scheduled.add(key(x, y, z));
        scheduled.add(key(x, y + 1, z));
        scheduled.add(key(x, y - 1, z));
        for (int[] side : SIDES) scheduled.add(key(x + side[0], y, z + side[1]));
    }

    void update(float dt, Player player, int chunks) {
        if (LanPlay.guestWorld(world)) return;
        waterTime += dt;
        lavaTime += dt;
        boolean water = waterTime >= WATER_STEP, lava = lavaTime >= LAVA_STEP;
        if (water) waterTime = 0;
        if (lava) lavaTime = 0;
        if (!water && !lava) return;
        int playerX = (int) Math.floor(player.x) >> 4, playerZ = (int) Math.floor(player.z) >> 4;
        List<int[]> due = new ArrayList<>();
        for (Iterator<Long> it = scheduled.iterator(); it.hasNext(); ) {
            long key = it.next();
            int x = (int) (key & 16383), z = (int) (key >> 14 & 16383), y = (int) (key >> 28);
            byte block = world.peekBlock(x, y, z);
            if (!World.fluid(block)) { it.remove(); continue; }
            // Cells outside loaded chunks near the player wait until they are.
            if (Math.abs((x >> 4) - playerX) > chunks || Math.abs((z >> 4) - playerZ) > chunks
                    || world.loaded(x >> 4, z >> 4) == null) continue;
            // Water cells wait for a water beat and lava cells for a lava beat, staying queued
            // meanwhile.
            if (World.water(block) ? water : lava) {
                it.remove();
                due.add(new int[] {x, y, z});
            }
        }
        // Due cells are collected first and stepped after, so cells these steps schedule wait for
        // the next beat and fluid moves one cell per beat.
        for (int[] cell : due) step(cell[0], cell[1], cell[2]);
    }

    private void step(int x, int y, int z) {
        byte block = world.peekBlock(x, y, z);
        if (!World.fluid(block)) return;
        boolean water = World.water(block);
        byte flow = water ? World.WATER_FLOW : World.LAVA_FLOW;
        int max = water ? 7 : 3, level = 0;
        if (!World.source(block)) {
            level = feed(x, y, z, block);
            // E.g. water whose lowest fed neighbour is at level 7 gets 8 and turns to air.
            if (level > max) {
                world.setBlock(x, y, z, World.AIR);
                return;
            }
            Byte old = levels.put(key(x, y, z), (byte) level);
            // Only a real level change redraws the surface and wakes the neighbours, so a settled
            // pool stops being stepped.
            if (old == null || old != level) {
                FluidSurface.changed(this, x, y, z);
                scheduleAround(x, y, z);
            }
        }
        byte below = world.peekBlock(x, y - 1, z);
        if (water && below == World.LAVA) world.setBlock(x, y - 1, z, World.OBSIDIAN);
        // Falling comes first: after pouring into the air below, the cell does not spread sideways
        // this step.
        if (below == World.AIR && pour(x, y - 1, z, flow, 1)) return;
        // A cell resting on the same fluid, or already at the last level, does not spread
        // sideways.
        if (FluidSurface.same(block, below) || level >= max) return;
        for (int[] side : SIDES) {
            int sideX = x + side[0], sideZ = z + side[1];
            byte next = world.peekBlock(sideX, y, sideZ);
            // Sideways, air gets level + 1, so the fourth cell out from a water source holds level
            // 4.
            if (water && next == World.LAVA) world.setBlock(sideX, y, sideZ, World.OBSIDIAN);
            else if (next == World.AIR) pour(sideX, y, sideZ, flow, level + 1);
        }
    }

    /** The level a flowing cell should have. */
    private int feed(int x, int y, int z, byte block) {
        // The same fluid directly above feeds the cell at level 1.
        if (FluidSurface.same(block, world.peekBlock(x, y + 1, z))) return 1;
        // Starting one below MAX_VALUE stops best + 1 from overflowing; with no same-fluid
        // neighbour the result exceeds max and step dries the cell.
        int best = Integer.MAX_VALUE - 1;
        for (int[] side : SIDES) {
            int sideX = x + side[0], sideZ = z + side[1];
            byte next = world.peekBlock(sideX, y, sideZ);
            if (!FluidSurface.same(block, next)) continue;
            Byte known = levels.get(key(sideX, y, sideZ));
            // A source counts 0, then a stored level, then a level FluidSurface infers; neighbours
            // at 2 and 4 give 3.
            best = Math.min(best, World.source(next) ? 0 : known != null ? known
                    : FluidSurface.inferLevel(new FluidSurface.WorldCells(world), sideX, y, sideZ, next));
        }
        return best + 1;
    }

    /** Fills an air cell; peekBlock reads unloaded chunks as air, so only loaded cells are filled. */
    private boolean pour(int x, int y, int z, byte flow, int level) {
        // Returning false lets step go on to spread sideways when the cell below cannot be filled.
        if (!world.contains(x, y, z) || world.loaded(x >> 4, z >> 4) == null) return false;
        // The level is stored before setBlock so the change handling that setBlock triggers
        // already finds it.
        levels.put(key(x, y, z), (byte) level);
        world.setBlock(x, y, z, flow);
        return true;
    }

    /** An empty bucket scoops the first source in view; a full one pours in front of the hit face. */
    boolean useBucket(Player player, Inventory inventory, int slot) {
        byte item = inventory.item(slot);
        if (item == Items.BUCKET) {
            double yaw = Math.toRadians(player.yaw), pitch = Math.toRadians(player.pitch);
            // Marches along the view ray in 0.04-block steps up to Hand.REACH, passing through
            // flowing fluid and other non-solid cells.
            for (double t = 0; t <= Hand.REACH; t += 0.04) {
                int x = (int) Math.floor(player.x + Math.sin(yaw) * Math.cos(pitch) * t);
                int y = (int) Math.floor(player.y + player.eye - Math.sin(pitch) * t);
                int z = (int) Math.floor(player.z - Math.cos(yaw) * Math.cos(pitch) * t);
                byte block = world.peekBlock(x, y, z);
                if (World.source(block)) {
                    world.setBlock(x, y, z, World.AIR);
                    inventory.set(slot, block == World.WATER ? Items.WATER_BUCKET : Items.LAVA_BUCKET, 1);
                    return true;
                }
                if (World.solid(block)) return false;
            }
            return false;
        }
        if (item != Items.WATER_BUCKET && item != Items.LAVA_BUCKET) return false;
        int[] target = Hand.target(player, world);
        if (target == null) return false;
        int x = target[0] + target[3], y = target[1] + target[4], z = target[2] + target[5];
        byte block = world.peekBlock(x, y, z);
        // Only air or flowing fluid inside the world can be filled; a source there blocks the
        // pour.
        if (!world.contains(x, y, z) || block != World.AIR && !(World.fluid(block) && !World.source(block))) return false;
        world.setBlock(x, y, z, item == Items.WATER_BUCKET ? World.WATER : World.LAVA);
        inventory.set(slot, Items.BUCKET, 1);
        return true;
    }

    void clear() {
        levels.clear();
        scheduled.clear();
        waterTime = lavaTime = 0;
    }

    void save(Path path) throws IOException {
        // The copies make each written count match the entries that follow, even while other
        // threads keep changing the maps.
        Map<Long, Byte> levelsNow = new HashMap<>(levels);
        Set<Long> scheduledNow = new HashSet<>(scheduled);
        AtomicSaves.write(path, out -> {
            out.writeInt(MAGIC);
            out.writeInt(levelsNow.size());
            for (var entry : levelsNow.entrySet()) {
                out.writeLong(entry.getKey());
                out.writeByte(entry.getValue());
            }
            out.writeInt(scheduledNow.size());
            for (long key : scheduledNow) out.writeLong(key);
        });
    }

    void load(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            clear();
            return;
        }
        // The file is read and checked into temporaries first; any error throws before clear,
        // leaving the running state as it was.
        Map<Long, Byte> loadedLevels = new HashMap<>();
        Set<Long> loadedScheduled = new HashSet<>();
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            if (in.readInt() != MAGIC) throw new IOException("Invalid fluids header");
            int count = in.readInt();
            // Each count is capped at 1 << 22, that is 4194304 entries.
            if (count < 0 || count > 1 << 22) throw new IOException("Invalid fluid count");
            for (int i = 0; i < count; i++) {
                long key = in.readLong();
                byte level = in.readByte();
                if (level < 0 || level > 7) throw new IOException("Invalid fluid level");
                loadedLevels.put(key, level);
            }
            count = in.readInt();
            if (count < 0 || count > 1 << 22) throw new IOException("Invalid fluid count");
            for (int i = 0; i < count; i++) loadedScheduled.add(in.readLong());
            if (in.read() != -1) throw new IOException("Trailing fluid data");
        }
        clear();
        levels.putAll(loadedLevels);
        scheduled.addAll(loadedScheduled);
    }
}
