/*
 * Checks movement, digging, tool wear and placement through the same tick loop the game uses. Its
 * static helpers settle, underFeet, digDown and select are shared with the other test classes;
 * they put a block under the player's feet and then advance time in fixed 0.05 s steps.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameplayTest {
    static void settle(Game game, double seconds) {
        // Runs ceil(seconds * 20) ticks: 1.5 s → 30, and any fraction still runs a tick, e.g. 0.01
        // s → 1.
        for (int i = 0; i < seconds * 20; i++) game.update(0.05f);
    }

    /** Puts the block under the feet, the player looking down at it; returns its cell. */
    static int[] underFeet(Game game, byte block) {
        game.player.pitch = 90;
        // floor rather than a cast keeps negative coordinates in the right cell, e.g. x -0.5 → -1;
        // y - 1 is the cell beneath the feet.
        int[] cell = {(int) Math.floor(game.player.x), (int) Math.floor(game.player.y) - 1, (int) Math.floor(game.player.z)};
        game.world.setBlock(cell[0], cell[1], cell[2], block);
        return cell;
    }

    /** Holds the left button on the block under the feet until it breaks; returns that cell. */
    static int[] digDown(Game game, byte block, double seconds) {
        int[] cell = underFeet(game, block);
        game.digging = true;
        // Stops as soon as the block changes, so no digging ticks run after the break; otherwise
        // up to seconds * 20 ticks.
        for (int i = 0; i < seconds * 20 && game.world.getBlock(cell[0], cell[1], cell[2]) == block; i++) game.update(0.05f);
        game.digging = false;
        return cell;
    }

    static void select(Game game, byte item) {
        // Every match reselects, so the last hotbar slot holding the item wins; sync then applies
        // the selection.
        for (int slot = 0; slot < 9; slot++) if (game.hand.inventory.item(slot) == item) game.hand.select(slot);
        game.hand.sync();
    }

    @Test
    void walkingAndJumpingOnTheGround() {
        Game game = TestGame.world(1, false, false);
        settle(game, 1);
        assertTrue(game.player.onGround);
        double z = game.player.z, y = game.player.y;
        game.player.yaw = 0;
        for (int i = 0; i < 20; i++) game.player.update(0.05f, 1, 0, false, false, false);
        assertTrue(game.player.z < z - 2, "yaw 0 walks toward -z");
        game.player.update(0.05f, 0, 0, true, false, false);
        double peak = y;
        for (int i = 0; i < 10; i++) { game.player.update(0.05f, 0, 0, false, false, false); peak = Math.max(peak, game.player.y); }
        assertTrue(peak > y + 0.8, "jump rises about a block");
        settle(game, 1);
        assertEquals(y, game.player.y, 0.01);
        // The crosshair's inverting blend must not stay on for the rest of the HUD.
        game.hud.render(854, 480, true, 0, game.hand, false, 0, false, game.time, game.chat);
        assertEquals(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_BLEND_SRC));
    }

    @Test
    void diggingWithTheRightToolDropsTheBlockAndPlacingPutsItBack() {
        Game game = TestGame.world(1, false, false);
        settle(game, 1);
        // By hand, stone takes 7.5 s and drops nothing.
        int[] cell = digDown(game, World.STONE, 6);
        assertEquals(World.STONE, game.world.getBlock(cell[0], cell[1], cell[2]));
        // The 6 s above fell short of 7.5 s; this call's 3 more seconds bring the total past it.
        cell = digDown(game, World.STONE, 3);
        assertEquals(World.AIR, game.world.getBlock(cell[0], cell[1], cell[2]));
        settle(game, 2);
        assertEquals(0, game.hand.inventory.count(World.STONE));

        game.hand.inventory.set(0, Items.WOOD_PICK, 1);
        select(game, Items.WOOD_PICK);
        cell = digDown(game, World.STONE, 3);
        assertEquals(World.AIR, game.world.getBlock(cell[0], cell[1], cell[2]));
        assertEquals(1, game.hand.inventory.damage[0], "the pick wears");
        settle(game, 2); // falls into the hole and picks the drop up
        assertEquals(1, game.hand.inventory.count(World.STONE));
        assertTrue(game.achievements.has("stone"));

        // Having fallen into the hole, the player is lifted a block so the looked-at cell below
        // the feet is the hole again.
        game.player.y += 1;
        select(game, World.STONE);
        game.place();
        assertEquals(World.STONE, game.world.getBlock(cell[0], cell[1], cell[2]));
        assertEquals(0, game.hand.inventory.count(World.STONE));
    }
}
