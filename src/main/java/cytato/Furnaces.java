/*
 * Keeps the state of each furnace block: a three-slot inventory, a fuel timer and cook progress.
 * Records sit in a map keyed by packed block coordinates, are advanced each frame and are saved to
 * a binary file. update() drops records whose block is no longer a furnace, ticks the rest, and
 * touches the chunk whenever a furnace turns lit or unlit, using the same burn > 0 test as lit().
 * On LAN guest worlds update does nothing. collect() empties a furnace all-or-nothing, and load()
 * checks a whole file before replacing the map, so a bad file leaves the current furnaces in
 * place.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class Furnaces {

    /**
     * Seconds of progress per smelted item, and the upper bound on progress that load accepts.
     */
    static final float COOK_TIME = 10f;



    /**
     * Slot 0 is input, 1 fuel and 2 output; burn is seconds left on the current fuel item,
     * totalBurn its starting length, and progress the seconds cooked toward the next item.
     */
    static final class Furnace {

        final int x, y, z;

        final Inventory slots = new Inventory(3);

        float burn, totalBurn, progress;

        /**
         * Input item seen on the previous tick; a different item resets progress.
         */
        byte lastInput;



        Furnace(int x, int y, int z) {

            this.x = x;

            this.y = y;

            this.z = z;

        }



        /**
         * True when the input is smeltable, the output is empty or already holds its result, and
         * the output holds fewer than 64.
         */
        boolean canSmelt() {

            return Items.smeltable(slots.item(0))

                    && (slots.item(2) == 0 || slots.item(2) == Items.smeltResult(slots.item(0)))

                    && slots.amounts[2] < 64;

        }



        /**
         * Spends dt in steps no longer than the remaining burn and lights a new fuel item only
         * once burn reaches 0. With dt 0.05 and burn 0.02, the fuel burns out after 0.02, then the
         * next fuel item is lit and burns 0.03.
         */
        void tick(float dt) {

            if (dt <= 0f) return;

            // No reset on the first tick after the input was empty, because lastInput is 0 then.
            if (lastInput != 0 && lastInput != slots.item(0)) progress = 0f;

            lastInput = slots.item(0);

            float left = dt;

            while (left > 0.00001f) {

                if (burn <= 0f) {

                    // With no fire, progress is kept while smelting is still possible but fuel is
                    // missing, and cleared otherwise; the rest of dt is dropped.
                    if (!canSmelt() || Items.fuelSeconds(slots.item(1)) == 0) {

                        if (canSmelt()) break;

                        progress = 0f;

                        break;

                    }

                    // One fuel item is consumed per ignition, and totalBurn keeps its full length
                    // for the flame gauge.
                    totalBurn = burn = Items.fuelSeconds(slots.item(1));

                    slots.set(1, slots.item(1), slots.amounts[1] - 1);

                }

                float step = Math.min(left, burn);

                burn = Math.max(0f, burn - step);

                left -= step;

                if (canSmelt()) {

                    progress += step;

                    // One step can finish several items and carries the overflow, so 10.3 gives
                    // one item with 0.3 left; the 0.0001 tolerance counts float drift like 9.99995
                    // as done.
                    while (progress + 0.0001f >= COOK_TIME && canSmelt()) {

                        byte result = Items.smeltResult(slots.item(0));

                        slots.set(0, slots.item(0), slots.amounts[0] - 1);

                        slots.set(2, result, slots.amounts[2] + 1);

                        progress = Math.max(0f, progress - COOK_TIME);

                    }

                    // Output full or input used up mid-step clears progress, though the fuel keeps
                    // burning.
                    if (!canSmelt()) progress = 0f;

                } else {

                    progress = 0f;

                }

            }

        }

    }



    /**
     * Insertion order is kept, so save writes furnaces in the order they were created or loaded.
     */
    final Map<Long, Furnace> entries = new LinkedHashMap<>();



    // Packs x and z into 14 bits each, y above them.
    static long key(int x, int y, int z) {

        return (long) (x & 16383) | (long) (z & 16383) << 14 | (long) y << 28;

    }



    Furnace get(int x, int y, int z) {

        return entries.get(key(x, y, z));

    }



    Furnace open(int x, int y, int z) {

        return entries.computeIfAbsent(key(x, y, z), k -> new Furnace(x, y, z));

    }



    boolean lit(int x, int y, int z) {

        Furnace furnace = get(x, y, z);

        return furnace != null && furnace.burn > 0f;

    }



    void remove(int x, int y, int z) {

        entries.remove(key(x, y, z));

    }



    void clear() {

        entries.clear();

    }



    void update(World world, float dt) {

        if (LanPlay.guestWorld(world)) return;

        Iterator<Furnace> it = entries.values().iterator();

        while (it.hasNext()) {

            Furnace furnace = it.next();

            // 18 is the furnace block id
            if (world.getBlock(furnace.x, furnace.y, furnace.z) != Items.FURNACE) {

                it.remove();

                continue;

            }

            boolean wasLit = furnace.burn > 0f;

            furnace.tick(dt);

            if (wasLit != furnace.burn > 0f) world.touchChunk(furnace.x, furnace.z);

        }

    }



    /**
     * All three stacks are tried on a copy, and if any does not fully fit, neither side changes
     * and false is returned. A position with no record counts as success.
     */
    boolean collect(int x, int y, int z, Inventory inventory) {

        Furnace furnace = get(x, y, z);

        if (furnace == null) return true;

        Inventory copy = inventory.copy();

        for (int i = 0; i < 3; i++) {

            if (furnace.slots.amounts[i] > 0 && copy.add(furnace.slots.item(i), furnace.slots.amounts[i],

                    furnace.slots.damage[i]) != furnace.slots.amounts[i]) return false;

        }

        inventory.copyFrom(copy);

        furnace.slots.clear();

        return true;

    }



    void save(Path path) throws IOException {

        // Layout: header int, count, then for each furnace x, y, z, slots, burn, totalBurn,
        // progress; load reads in exactly this order.
        AtomicSaves.write(path, f -> {

            f.writeInt(0x53434631);

            f.writeInt(entries.size());

            for (Furnace furnace : entries.values()) {

                f.writeInt(furnace.x);

                f.writeInt(furnace.y);

                f.writeInt(furnace.z);

                furnace.slots.write(f);

                f.writeFloat(furnace.burn);

                f.writeFloat(furnace.totalBurn);

                f.writeFloat(furnace.progress);

            }

        });

    }



    void load(Path path, World world) throws IOException {

        // A missing file means no furnaces.
        if (!Files.isRegularFile(path)) {

            clear();

            return;

        }

        Map<Long, Furnace> loaded = new LinkedHashMap<>();

        try (DataInputStream f = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {

            if (f.readInt() != 0x53434631) throw new IOException("Invalid furnace header");

            int count = f.readInt();

            // More than 4096 records is treated as a corrupt file.
            if (count < 0 || count > 4096) throw new IOException("Invalid furnace count");

            for (int i = 0; i < count; i++) {

                int x = f.readInt(), y = f.readInt(), z = f.readInt();

                if (!world.contains(x, y, z)) throw new IOException("Invalid furnace position");

                Furnace furnace = new Furnace(x, y, z);

                furnace.slots.read(f);

                furnace.burn = f.readFloat();

                furnace.totalBurn = f.readFloat();

                furnace.progress = f.readFloat();

                furnace.lastInput = furnace.slots.item(0);

                // The sum test catches NaN or infinity in any of the three floats. Burn values
                // must lie in 0..80 and progress in 0..COOK_TIME, and every slot must hold a
                // fitting item: input smeltable, fuel burnable, output Items.IRON or a cooked
                // item.
                if (!Float.isFinite(furnace.burn + furnace.totalBurn + furnace.progress)

                        || furnace.burn < 0f || furnace.burn > 80f

                        || furnace.totalBurn < 0f || furnace.totalBurn > 80f

                        || furnace.progress < 0f || furnace.progress > COOK_TIME

                        || furnace.slots.item(0) != 0 && !Items.smeltable(furnace.slots.item(0))

                        || furnace.slots.item(1) != 0 && Items.fuelSeconds(furnace.slots.item(1)) == 0

                        || furnace.slots.item(2) != 0

                        && furnace.slots.item(2) != Items.IRON

                        && !Items.cooked(furnace.slots.item(2))) {

                    throw new IOException("Invalid furnace state");

                }

                if (loaded.containsKey(key(x, y, z))) throw new IOException("Duplicate furnace");

                // Records whose block is no longer a furnace are dropped silently rather than
                // failing the load.
                if (world.getBlock(x, y, z) == Items.FURNACE) loaded.put(key(x, y, z), furnace);

            }

            // Bytes after the last record make the file invalid.
            if (f.read() != -1) throw new IOException("Trailing furnace data");

        }

        // Reached only when the whole file parsed; any exception above leaves entries unchanged.
        entries.clear();

        entries.putAll(loaded);

    }

}
