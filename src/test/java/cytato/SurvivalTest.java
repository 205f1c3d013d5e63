/*
 * Exercises survival rules on a fresh world with every mob removed, so only the test's own actions
 * change health, food and inventory. It covers eating, fall and lava damage, death drops and
 * respawn, killing a mob for loot, and sleeping in a bed. Time passes through GameplayTest.settle,
 * and results are read back from OresSystems.State, the player and the drop list.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SurvivalTest {
    static Game fresh() {
        Game game = CraftingTest.fresh();
        // Clearing mobs keeps stray attacks from changing the health values checked below.
        game.mobs.clear();
        return game;
    }

    @Test
    void eatingRestoresFoodWhileLavaAndFallsHurt() {
        Game game = fresh();
        OresSystems.State state = OresSystems.state(game.player);
        // Food starts at 10; eating from a stack of 2 must raise it to 18 and leave 1 in the slot.
        state.food = 10;
        game.hand.inventory.set(0, (byte) 48, 2);
        game.hand.select(0);
        game.hand.sync();
        game.place(); // right button held on cooked pork
        GameplayTest.settle(game, 2);
        // Releasing the right button ends the held use.
        game.mouse(org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_RELEASE);
        assertEquals(18, state.food);
        assertEquals(1, game.hand.inventory.amounts[0]);

        // Lifting the player 8 blocks and letting them fall must cost health.
        game.player.y += 8;
        GameplayTest.settle(game, 2);
        assertTrue(game.player.health < 20, "a fall of eight blocks hurts");

        // Health and the damage state are reset so the lava check starts from 20.
        game.player.health = 20;
        game.player.resetDamage();
        // Lava goes into the cell holding the player's position and is removed again after the
        // check.
        int x = (int) Math.floor(game.player.x), y = (int) Math.floor(game.player.y), z = (int) Math.floor(game.player.z);
        game.world.setBlock(x, y, z, World.LAVA);
        GameplayTest.settle(game, 1);
        assertTrue(game.player.health < 20 && game.player.burn > 0, "lava burns");
        game.world.setBlock(x, y, z, World.AIR);
    }

    @Test
    void deathDropsTheInventoryAndRespawnRestoresHealth() {
        Game game = fresh();
        game.hand.inventory.set(0, World.PLANKS, 5);
        // 30 damage against 20 health kills, which opens the death screen and moves all 5 planks
        // into drops.
        game.player.damage(30, false);
        GameplayTest.settle(game, 1);
        assertTrue(PostDeath.active());
        assertEquals(0, game.hand.inventory.total());
        assertEquals(5, game.drops.list.stream().mapToInt(d -> d.count).sum());
        PostDeath.click(game, 400, 240, 0, 1); // ВОЗРОДИТЬСЯ
        assertFalse(PostDeath.active());
        assertEquals(20, game.player.health);
        // Respawn restores 20 health and puts the player back at the world spawn x.
        assertEquals(game.world.spawnX(), game.player.x, 0.01);

        int falls = game.stats.falls;
        // Ten blocks below VOID_Y must kill and add one to the falls count.
        game.player.y = Player.VOID_Y - 10;
        GameplayTest.settle(game, 1);
        assertTrue(PostDeath.active(), "falling below the world kills");
        assertEquals(falls + 1, game.stats.falls, "and counts as a fall");
        PostDeath.click(game, 400, 240, 0, 1);
    }

    @Test
    void aMobHitUntilItDiesDropsItsLoot() {
        Game game = fresh();
        Mobs.Mob pig = new Mobs.Mob(Mobs.PIG, game.player.x + 1.5, game.player.y, game.player.z, 1);
        game.mobs.list.add(pig);
        // Up to 10 hits half a second apart; each hit must land, and the pig must die within them.
        for (int hit = 0; hit < 10 && pig.alive(); hit++) {
            assertTrue(game.mobs.damage(game, pig, Mobs.attackDamage(CombatItems.WOOD_SWORD, false), 0.1, 0, false));
            GameplayTest.settle(game, 0.5);
        }
        assertFalse(pig.alive());
        // Two more seconds let the dead pig leave the list; its pork may already have been picked
        // up, so either place counts.
        GameplayTest.settle(game, 2);
        assertFalse(game.mobs.list.contains(pig));
        assertTrue(game.drops.list.stream().anyMatch(d -> d.item == Items.RAW_PORK)
                || game.hand.inventory.count(Items.RAW_PORK) > 0);
    }

    @Test
    void sleepingInABedAtNightMakesItMorningAndSetsTheSpawn() {
        Game game = fresh();
        game.hand.inventory.set(0, (byte) 44, 1);
        game.hand.select(0);
        game.hand.sync();
        // Moving 3 along x and looking at pitch 60, yaw 90 gives place() a spot for item 44, and
        // exactly one bed must result.
        game.player.x += 3;
        game.player.pitch = 60;
        game.player.yaw = 90;
        GameplayTest.settle(game, 0.5);
        game.place();
        OresSystems.State state = OresSystems.state(game.player);
        assertEquals(1, state.beds.size(), game.chat.toString());
        OresBeds.Bed bed = state.beds.get(0);

        game.handleChatSubmit("/time set day");
        // By day sleeping is refused, so spawn stays null.
        OresBeds.sleep(game, new int[] {bed.x(), bed.y(), bed.z()});
        assertNull(state.spawn, "no sleeping by day");
        // Jumps to minute 1200 of the current day, found by flooring total()/1440; a total of 2000
        // gives day 1, so the time becomes 1440 + 1200 = 2640.
        OresSystems.setTime(game.time, Math.floor(game.time.total() / 1440) * 1440 + 1200);
        game.place(); // right click on the bed
        // Sleeping at night makes the bed the spawn and skips to minute 360.
        assertEquals(bed, state.spawn);
        assertEquals(360, game.time.minutesOfDay(), 1);
        // Respawning from 30 blocks away must land within 3 blocks of the bed on both x and z.
        game.player.x = game.world.spawnX() + 30;
        game.player.respawn();
        assertTrue(Math.abs(game.player.x - bed.x()) <= 3 && Math.abs(game.player.z - bed.z()) <= 3);
    }
}
