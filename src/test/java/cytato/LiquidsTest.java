/*
 * Checks liquid flow on a flat stone floor built around the player: how far poured water spreads
 * and at what level, that scooping the source dries the flow, that water meeting lava makes
 * obsidian, and that fluids.dat round-trips levels and leaves state unchanged when truncated.
 * floor and use set the scene, and ticks run through GameplayTest.settle.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class LiquidsTest {
    Game game;
    int px, py, pz;

    /** A flat stone floor around the player, the player looking down at it. */
    void floor() {
        game = CraftingTest.fresh();
        px = (int) Math.floor(game.player.x);
        py = (int) Math.floor(game.player.y);
        pz = (int) Math.floor(game.player.z);
        // A 21 by 21 area: stone at py - 1 and four layers of air above it.
        for (int dx = -10; dx <= 10; dx++) for (int dz = -10; dz <= 10; dz++) {
            game.world.setBlock(px + dx, py - 1, pz + dz, World.STONE);
            for (int dy = 0; dy < 4; dy++) game.world.setBlock(px + dx, py + dy, pz + dz, World.AIR);
        }
        game.player.pitch = 90;
    }

    void use(byte bucket) {
        game.hand.inventory.set(0, bucket, 1);
        game.hand.select(0);
        game.hand.sync();
        // Places with the bucket at the floor under the feet, which pours or scoops at height py.
        game.place();
    }

    byte at(int dx, int dz) { return game.world.getBlock(px + dx, py, pz + dz); }

    @Test
    void pouredWaterSpreadsToLevelSevenAndDriesWhenScoopedBack() {
        floor();
        use(Items.WATER_BUCKET);
        assertEquals(Items.BUCKET, game.hand.inventory.item(0));
        assertEquals(World.WATER, at(0, 0));
        GameplayTest.settle(game, 6);
        assertEquals(World.WATER_FLOW, at(7, 0));
        assertEquals(World.WATER_FLOW, at(-4, 3));
        // Level equals the Manhattan distance from the source, up to 7: (7, 0) and (-4, 3) are 7
        // away and flow, (8, 0) and (5, 3) are 8 away and stay air.
        assertEquals(World.AIR, at(8, 0));
        assertEquals(World.AIR, at(5, 3));
        assertEquals((byte) 7, game.liquids.levels.get(Liquids.key(px + 7, py, pz)));
        assertEquals((byte) 3, game.liquids.levels.get(Liquids.key(px, py, pz - 3)));
        // inferLevel recovers the same level 3 from the world's blocks alone.
        assertEquals(3, FluidSurface.inferLevel(new FluidSurface.WorldCells(game.world), px, py, pz - 3, World.WATER_FLOW));

        use(Items.BUCKET);
        assertEquals(Items.WATER_BUCKET, game.hand.inventory.item(0));
        GameplayTest.settle(game, 6);
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) assertEquals(World.AIR, at(dx, dz));
        assertTrue(game.liquids.levels.isEmpty());
    }

    @Test
    void waterReachingALavaSourceMakesObsidian() {
        floor();
        game.world.setBlock(px + 2, py, pz, World.LAVA);
        // 9 cells away, two past water's reach of 7, so this lava stays a source and flows on to
        // -10.
        game.world.setBlock(px - 9, py, pz, World.LAVA);
        use(Items.WATER_BUCKET);
        GameplayTest.settle(game, 2);
        assertEquals(World.OBSIDIAN, at(2, 0));
        assertEquals(World.LAVA, at(-9, 0), "water stops two cells short");
        assertEquals(World.LAVA_FLOW, at(-10, 0));
    }

    @Test
    void fluidsDatKeepsLevelsAndScheduledCells() throws Exception {
        floor();
        use(Items.WATER_BUCKET);
        // 0.3 s is 6 ticks, early enough that the flow has not finished, as the later at(5, 0)
        // check shows.
        GameplayTest.settle(game, 0.3);
        Path file = game.currentSave.directory().resolve("fluids.dat");
        game.liquids.save(file);
        var levels = new HashMap<>(game.liquids.levels);
        assertFalse(levels.isEmpty());
        game.liquids.clear();
        game.liquids.load(file);
        assertEquals(levels, game.liquids.levels);
        GameplayTest.settle(game, 3);
        assertEquals(World.WATER_FLOW, at(5, 0), "the flow goes on after loading");

        byte[] bytes = Files.readAllBytes(file);
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 3));
        var before = new HashMap<>(game.liquids.levels);
        // The truncated file is rejected and the levels in memory are left untouched.
        assertThrows(IOException.class, () -> game.liquids.load(file));
        assertEquals(before, game.liquids.levels);
        Files.delete(file);
        game.liquids.load(file);
        assertTrue(game.liquids.levels.isEmpty());
    }
}
