/*
 * Writes and reads the player file. It holds a base record (header, hand inventory, selected slot,
 * position, view angles, cursor stack, health), then an extension block tagged by TRAILER. That
 * block has survival values, the crafting grid, beds, spawn and a death marker. Loading parses
 * into locals and fresh objects and validates every field, throwing IOException on any bad value.
 * Nothing touches the live player, hand or inventory screen until the whole file has been read.
 * Field order in save and load must stay identical.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;

final class OresPersist {
    /**
     * Written right after the base record; load knows the extension is present when any byte
     * follows that record.
     */
    static final int TRAILER = 0x4F524531; // "ORE1"

    static void save(WorldStore.Save save, Player player, Hand hand, byte cursor, int heldCount, int heldDamage) throws IOException {
        OresSystems.State state = OresSystems.state(player);
        AtomicSaves.write(save.playerFile(), stream -> {
            stream.writeInt(0x53435032); hand.inventory.write(stream); stream.writeInt(hand.selected);
            stream.writeDouble(player.x); stream.writeDouble(player.y); stream.writeDouble(player.z);
            stream.writeFloat(player.yaw); stream.writeFloat(player.pitch); stream.writeByte(cursor); stream.writeInt(heldCount);
            stream.writeInt(heldDamage); stream.writeFloat(player.health);
            stream.writeInt(TRAILER); stream.writeInt(state.food); stream.writeFloat(state.saturation);
            stream.writeFloat(state.exhaustion); stream.writeFloat(state.air); stream.writeBoolean(state.creative);
            (state.grid == null ? new Inventory(9) : state.grid).write(stream);
            stream.writeInt(state.beds.size());
            for (OresBeds.Bed bed : state.beds) writeBed(stream, bed);
            // Each optional value is preceded by a presence flag; the death marker counts as
            // present only when deathX is finite.
            stream.writeBoolean(state.spawn != null); if (state.spawn != null) writeBed(stream, state.spawn);
            stream.writeBoolean(Double.isFinite(state.deathX));
            if (Double.isFinite(state.deathX)) { stream.writeDouble(state.deathX); stream.writeDouble(state.deathY); stream.writeDouble(state.deathZ); }
        });
    }

    private static void writeBed(DataOutputStream stream, OresBeds.Bed bed) throws IOException {
        stream.writeInt(bed.x()); stream.writeInt(bed.y()); stream.writeInt(bed.z());
        stream.writeInt(bed.dx()); stream.writeInt(bed.dz());
    }

    /**
     * Rejects a bed whose foot or head cell lies outside the world, or whose direction is not a
     * single step along x or z: (1, 0) or (0, -1) pass, (1, 1) or (0, 0) fail.
     */
    private static OresBeds.Bed readBed(DataInputStream stream, World world) throws IOException {
        OresBeds.Bed bed = new OresBeds.Bed(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
        if (!world.contains(bed.x(), bed.y(), bed.z()) || !world.contains(bed.x() + bed.dx(), bed.y(), bed.z() + bed.dz())
                || Math.abs(bed.dx()) + Math.abs(bed.dz()) != 1) throw new IOException("Invalid bed position");
        return bed;
    }

    static boolean load(WorldStore.Save save, Player player, Hand hand, InventoryScreen inventory) throws IOException {
        // false means no file exists and the caller keeps the fresh player; true means everything
        // below was applied.
        if (!Files.isRegularFile(save.playerFile())) return false;
        Inventory loadedHand = new Inventory(), loadedGrid = new Inventory(9); OresSystems.State current = OresSystems.state(player);
        // cheats comes from the running world, not the file, and creative is kept only when cheats
        // is on.
        OresSystems.State loaded = new OresSystems.State(); loaded.cheats = current.cheats;
        int selected; double x, y, z; float yaw, pitch, health; byte cursor; int heldCount, heldDamage;
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(Files.newInputStream(save.playerFile())))) {
            // legacy files lack held damage, health and the extension block
            int header = stream.readInt(); boolean legacy = header == 0x53435031; if (!legacy && header != 0x53435032) throw new IOException("Invalid player header");
            loadedHand.read(stream); selected = stream.readInt(); x = stream.readDouble(); y = stream.readDouble(); z = stream.readDouble();
            // A legacy file falls back to heldDamage 0 and full health 20.
            yaw = stream.readFloat(); pitch = stream.readFloat(); cursor = stream.readByte(); heldCount = stream.readInt(); heldDamage = legacy ? 0 : stream.readInt();
            health = legacy ? 20f : stream.readFloat();
            // Testing the sum catches any NaN or infinite component in one check. y may range from
            // -48 up to height + 16, while x and z must lie inside the world.
            if (selected < 0 || selected > 8 || !Double.isFinite(x + y + z) || !Float.isFinite(yaw + pitch + health) || x < 0 || x >= player.world.width()
                    || z < 0 || z >= player.world.depth() || y < -48 || y > player.world.height() + 16 || heldCount < 0
                    || heldCount > Items.stackLimit(cursor) || heldCount > 0 && (!Items.valid(cursor) || !Items.validDamage(cursor, heldDamage)) || health < 0 || health > 20)
                throw new IOException("Invalid player state");
            // read returns -1 only at end of file; otherwise that byte and the next three are
            // rebuilt big-endian, as writeInt wrote them.
            int marker = stream.read();
            if (marker != -1) {
                int trailer = marker << 24 | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
                if (trailer != TRAILER) throw new IOException("Unknown player extension");
                loaded.food = stream.readInt(); loaded.saturation = stream.readFloat(); loaded.exhaustion = stream.readFloat(); loaded.air = stream.readFloat();
                loaded.creative = stream.readBoolean() && loaded.cheats;
                if (loaded.food < 0 || loaded.food > 20 || !Float.isFinite(loaded.saturation + loaded.exhaustion + loaded.air) || loaded.saturation < 0 || loaded.saturation > 20
                        || loaded.exhaustion < 0 || loaded.exhaustion > 32 || loaded.air < 0 || loaded.air > 15) throw new IOException("Invalid survival state");
                // The bed count is capped at 1024 before any allocation-driven loop.
                loadedGrid.read(stream); int beds = stream.readInt(); if (beds < 0 || beds > 1024) throw new IOException("Invalid bed count");
                HashSet<OresBeds.Bed> positions = new HashSet<>();
                // Duplicates are detected through the Bed type's equals and hashCode in the set.
                for (int i = 0; i < beds; i++) { OresBeds.Bed bed = readBed(stream, player.world); if (!positions.add(bed)) throw new IOException("Duplicate bed"); loaded.beds.add(bed); }
                if (stream.readBoolean()) loaded.spawn = readBed(stream, player.world);
                if (stream.readBoolean()) { loaded.deathX = stream.readDouble(); loaded.deathY = stream.readDouble(); loaded.deathZ = stream.readDouble(); if (!Double.isFinite(loaded.deathX + loaded.deathY + loaded.deathZ)
                        || loaded.deathX < 0 || loaded.deathZ < 0 || loaded.deathX >= player.world.width() || loaded.deathZ >= player.world.depth()) throw new IOException("Invalid death marker"); }
                // Any byte after the extension block makes the whole file invalid.
                if (stream.read() != -1) throw new IOException("Trailing player data");
            }
        }
        hand.inventory.copyFrom(loadedHand); hand.select(selected); hand.survival = !loaded.creative; hand.sync();
        // Pitch is clamped to [-90, 90] and all velocities are zeroed, so the player starts at
        // rest.
        player.x = x; player.y = y; player.z = z; player.yaw = yaw; player.pitch = Math.max(-90, Math.min(90, pitch));
        // An empty cursor stack always stores item 0 and damage 0, whatever the file held.
        player.health = health; player.vx = player.vz = player.velocityY = 0; inventory.held = heldCount == 0 ? 0 : cursor;
        inventory.heldCount = heldCount; inventory.heldDamage = heldCount == 0 ? 0 : heldDamage; inventory.grid.copyFrom(loadedGrid);
        // The loaded state shares the inventory screen's grid object, so later saves write the
        // live grid.
        loaded.grid = inventory.grid; OresSystems.install(player, loaded); return true;
    }
}
