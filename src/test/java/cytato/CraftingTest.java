/*
 * Drives the inventory and furnace screens through screen coordinates, as a player's clicks would:
 * taking, splitting, shift-moving, dropping and picking up items, filling crafting grids from the
 * recipe book, and smelting. Each test starts from fresh(), a settled world with an empty
 * inventory that other test classes reuse, and checks results through inventory counts.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.junit.jupiter.api.Test;

class CraftingTest {
    /**
     * Slot centres in the UI: storage grid and hotbar origins plus 20, with a 42-point pitch;
     * (STORAGE_X, HOTBAR_Y) is hotbar slot 0 and (STORAGE_X, STORAGE_Y) storage slot 9.
     */
    static final float STORAGE_X = 292 + 20, STORAGE_Y = 244 + 20, HOTBAR_Y = 382 + 20, CELL = 42;

    static Game fresh() {
        Game game = TestGame.world(1, false, false);
        // One second of ticks lets the new world settle before the inventory is emptied.
        GameplayTest.settle(game, 1);
        game.hand.inventory.clear();
        return game;
    }

    @Test
    void inventoryTakeSplitQuickMoveAndDropWithPickUp() {
        Game game = fresh();
        InventoryScreen screen = game.inventoryScreen;
        game.hand.inventory.set(0, World.PLANKS, 10);
        game.key(GLFW_KEY_E, GLFW_PRESS);
        assertTrue(screen.open);
        screen.click(game, 1, false, STORAGE_X, HOTBAR_Y); // right click takes half
        assertEquals(5, screen.heldCount);
        assertEquals(5, game.hand.inventory.amounts[0]);
        screen.click(game, 0, false, STORAGE_X, STORAGE_Y); // put down into storage slot 9
        assertEquals(5, game.hand.inventory.amounts[9]);
        assertEquals(0, screen.heldCount);
        screen.click(game, 0, true, STORAGE_X, STORAGE_Y); // shift-click moves it to the hotbar
        assertEquals(0, game.hand.inventory.amounts[9]);
        assertEquals(10, game.hand.inventory.count(World.PLANKS));
        game.key(GLFW_KEY_E, GLFW_PRESS);
        assertFalse(screen.open);

        game.hand.select(0);
        game.key(GLFW_KEY_Q, GLFW_PRESS);
        // Q throws one item from the selected slot: 10 → 9 and one drop.
        assertEquals(9, game.hand.inventory.count(World.PLANKS));
        assertEquals(1, game.drops.list.size());
        GameplayTest.settle(game, 2);
        // Standing on the drop's x and z brings it close enough to be picked up within a second.
        game.player.x = game.drops.list.get(0).x;
        game.player.z = game.drops.list.get(0).z;
        GameplayTest.settle(game, 1);
        assertEquals(10, game.hand.inventory.count(World.PLANKS), "the thrown plank is picked up again");
        assertTrue(game.drops.list.isEmpty());
    }

    @Test
    void craftingPlanksSticksAndAPickAtTheWorkbench() {
        Game game = fresh();
        InventoryScreen screen = game.inventoryScreen;
        game.hand.inventory.set(0, World.LOG, 1);
        game.key(GLFW_KEY_E, GLFW_PRESS);
        // The recipe book fills the 2x2 grid; taking crafts one onto the cursor.
        book(game, "ДОСКИ");
        assertEquals(World.LOG, screen.grid.item(0));
        // (720, 150) is the output cell; a plain click takes one craft onto the cursor, here 1 log
        // → 4 planks.
        screen.click(game, 0, false, 720, 150);
        assertEquals(World.PLANKS, screen.held);
        assertEquals(4, screen.heldCount);
        screen.click(game, 0, false, STORAGE_X, HOTBAR_Y);
        book(game, "ПАЛКИ");
        screen.click(game, 0, true, 720, 150); // craft all
        assertEquals(4, game.hand.inventory.count(World.STICK));
        assertEquals(2, game.hand.inventory.count(World.PLANKS));
        // The pick is not offered in the inventory's 2x2 grid.
        game.hand.inventory.add(World.PLANKS, 1);
        assertFalse(book(game, "ДЕРЕВЯННАЯ КИРКА"));
        game.key(GLFW_KEY_E, GLFW_PRESS);

        GameplayTest.underFeet(game, World.WORKBENCH);
        // Using the workbench under the feet opens the screen in bench mode rather than placing.
        game.place();
        assertTrue(screen.open && screen.bench);
        assertTrue(book(game, "ДЕРЕВЯННАЯ КИРКА"));
        // With 3 planks and 4 sticks at the bench, the pick uses 3 planks and 2 sticks, leaving 0
        // and 2 as asserted below.
        screen.click(game, 0, true, 720, 150);
        assertEquals(1, game.hand.inventory.count(Items.WOOD_PICK));
        assertEquals(0, game.hand.inventory.count(World.PLANKS));
        assertEquals(2, game.hand.inventory.count(World.STICK));
    }

    /** Clicks the recipe in the book; false when the open grid does not offer it. */
    static boolean book(Game game, String name) {
        InventoryScreen screen = game.inventoryScreen;
        Recipes.Recipe[] list = OresCrafting.visible(screen.bench);
        for (int index = 0; index < list.length; index++) if (list[index].name().equals(name)) {
            // At most 5 rows show, and the scroll goes no further than the list allows: index 7 of
            // 10 gives min(7, 5) = 5.
            screen.recipeScroll = Math.min(index, Math.max(0, list.length - 5));
            // Rows start at y 123 and are 49 apart, +10 landing inside the row, so index 7 at
            // scroll 5 is clicked at y 231.
            screen.click(game, 0, false, 100, 123 + (index - screen.recipeScroll) * 49 + 10);
            return true;
        }
        return false;
    }

    @Test
    void furnaceSmeltsWithFuelAndDropsItsContentsWhenBroken() {
        Game game = fresh();
        int[] cell = GameplayTest.underFeet(game, Items.FURNACE);
        int x = cell[0], y = cell[1], z = cell[2];
        game.place();
        assertTrue(game.furnaceScreen.open);
        InventoryScreen screen = game.inventoryScreen;
        screen.held = Items.RAW_IRON;
        screen.heldCount = 1;
        // (560, 140) is the input slot and (560, 190) the fuel slot; each click puts the held
        // stack down there.
        game.furnaceScreen.click(game, 0, false, 560, 140);
        screen.held = Items.COAL;
        screen.heldCount = 1;
        game.furnaceScreen.click(game, 0, false, 560, 190);
        assertEquals(0, screen.heldCount);
        game.key(GLFW_KEY_ESCAPE, GLFW_PRESS);
        assertFalse(game.furnaceScreen.open);
        // One second past COOK_TIME seconds lets the ore finish: iron in slot 2, input slot 0
        // empty.
        GameplayTest.settle(game, Furnaces.COOK_TIME + 1);
        Furnaces.Furnace furnace = game.furnaces.get(x, y, z);
        assertEquals(Items.IRON, furnace.slots.item(2));
        assertEquals(0, furnace.slots.amounts[0]);

        game.hand.inventory.set(0, Items.WOOD_PICK, 1);
        game.hand.select(0);
        game.hand.sync();
        // Breaking with a pick removes the furnace record; its iron and the furnace item drop and
        // are collected within two seconds.
        assertTrue(game.harvest(new int[] {x, y, z}));
        assertNull(game.furnaces.get(x, y, z));
        GameplayTest.settle(game, 2);
        assertEquals(1, game.hand.inventory.count(Items.IRON));
        assertEquals(1, game.hand.inventory.count(Items.FURNACE));
    }
}
