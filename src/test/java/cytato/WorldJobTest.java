/*
 * Checks that a world survives being saved and reopened. It creates a plain world through the
 * menu, moves the player and gives items, saves to the main menu, reopens the world from the list
 * and compares positions and counts. A standalone World then checks that a chunk already written
 * to its chunk folder is carried into a save made at another path.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldJobTest {
    @TempDir Path dir;

    @Test
    void createPlaySaveToMenuAndReopenWithThePlayer() throws Exception {
        Game game = TestGame.get();
        if (game.active) game.leaveWorld();
        // Deleting the saves root leaves only this world listed, so the click at 280, 388 opens
        // it.
        TestGame.delete(WorldStore.ROOT); // this world is the only one listed
        game = TestGame.world(1, false, false);
        assertNotNull(game.currentSave);
        // Creating the world already writes backup/world.dat.
        assertTrue(java.nio.file.Files.isRegularFile(game.currentSave.directory().resolve("backup/world.dat")));
        game.player.x += 2;
        double x = game.player.x, z = game.player.z;
        // 17 of item 3 in slot 0 must come back after reopening.
        game.hand.inventory.set(0, (byte) 3, 17);
        game.key(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_PRESS);
        assertEquals(Menu.Page.PAUSE, game.menu.page);
        TestGame.frames(game, 1);
        game.menu.click(game, 400, 280); // СОХРАНИТЬ И В ГЛАВНОЕ МЕНЮ
        assertFalse(game.active);
        assertEquals(Menu.Page.MAIN, game.menu.page);

        game.menu.show(Menu.Page.WORLDS);
        TestGame.frames(game, 1);
        game.menu.click(game, 280, 388); // ИГРАТЬ
        for (int i = 0; i < 400 && game.loading; i++) TestGame.frames(game, 1);
        assertTrue(game.active);
        assertEquals(x, game.player.x, 0.01);
        assertEquals(z, game.player.z, 0.01);
        assertEquals(17, game.hand.inventory.count((byte) 3));

        // Edits already evicted to the chunk folder go along when the world is saved elsewhere.
        try (World world = new World(); World copy = new World()) {
            world.configure(1, 1, 256, 64, 256, 1, dir.resolve("first"));
            world.setBlock(5, 5, 5, World.PLANKS);
            world.stream(250, 250, 1); // chunk 0,0 is far away now and goes to first/chunks
            assertNull(world.loaded(0, 0));
            // The save at second must include the evicted chunk, so copy reads the planks back at
            // 5, 5, 5.
            world.save(dir.resolve("second/world.dat"));
            assertTrue(copy.load(dir.resolve("second/world.dat")));
            assertEquals(World.PLANKS, copy.getBlock(5, 5, 5));
        }
    }
}
