/*
 * Checks pure game rules by calling static methods with small hand-built inputs. The rules covered
 * are which tool tier can harvest which block and how long mining takes, how recipes match a 3x3
 * or 2x2 grid, how inventory stacks fill and tools wear out, which folders the world list accepts,
 * and how server addresses are parsed. Only the world-list test touches the disk, and it removes
 * every folder it makes.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void toolTiersDecideWhatDropsAndHowFast() {
        // Tool 0, the empty slot, can harvest dirt but not stone; each stronger pick unlocks more
        // blocks, and bedrock stays out of reach even for the diamond pick.
        assertTrue(Items.canHarvest(World.DIRT, (byte) 0));
        assertFalse(Items.canHarvest(World.STONE, (byte) 0));
        assertTrue(Items.canHarvest(World.STONE, Items.WOOD_PICK));
        assertFalse(Items.canHarvest(Items.IRON_ORE, Items.WOOD_PICK));
        assertTrue(Items.canHarvest(Items.IRON_ORE, Items.STONE_PICK));
        assertFalse(Items.canHarvest(World.OBSIDIAN, Items.IRON_PICK));
        assertTrue(Items.canHarvest(World.OBSIDIAN, Items.DIAMOND_PICK));
        assertFalse(Items.canHarvest(Items.BEDROCK, Items.DIAMOND_PICK));
        assertEquals(Items.COAL, Items.drop(Items.COAL_ORE));
        assertTrue(Items.miningTime(World.LOG, Items.WOOD_AXE) < Items.miningTime(World.LOG, Items.WOOD_PICK));
        // Stone mined by hand takes 7.5.
        assertEquals(7.5f, Items.miningTime(World.STONE, (byte) 0), 1e-6);
    }

    /**
     * Builds a 9-cell crafting grid from item ids in row order. A zero leaves a cell empty, any
     * other id fills the cell with one item, and trailing cells may be left out.
     */
    static Inventory grid(int... cells) {
        Inventory grid = new Inventory(9);
        for (int i = 0; i < cells.length; i++) if (cells[i] != 0) grid.set(i, (byte) cells[i], 1);
        return grid;
    }

    @Test
    void recipesMatchAnywhereInTheGridMirroredAndOnlyTheirGridSize() {
        // True allows the full 3x3 grid; false limits matching to the 2x2 corner, cells 0, 1, 3
        // and 4.
        assertEquals("ПАЛКИ", OresCrafting.match(grid(0, 0, 0, 0, 3, 0, 0, 3, 0), true).name());
        assertEquals("ПАЛКИ", OresCrafting.match(grid(0, 3, 0, 0, 3), false).name());
        assertNull(OresCrafting.match(grid(0, 0, 0, 0, 0, 0, 0, 0, 3), false), "outside the 2x2 corner");
        assertNull(OresCrafting.match(grid(3, 0, 0, 0, 3), false), "diagonal planks are nothing");
        // The axe is item 3 in cells 0, 1 and 3 with item 14 in cells 4 and 7; the mirrored copy
        // swaps the left and right columns and must also match.
        int[] axe = {3, 3, 0, 3, 14, 0, 0, 14, 0};
        assertEquals("ДЕРЕВЯННЫЙ ТОПОР", OresCrafting.match(grid(axe), true).name());
        assertEquals("ДЕРЕВЯННЫЙ ТОПОР", OresCrafting.match(grid(0, 3, 3, 0, 14, 3, 0, 14, 0), true).name(), "mirrored");
        assertNull(OresCrafting.match(grid(axe), false), "bench recipes need the bench");
        assertEquals("ВЕДРО", OresCrafting.match(grid(0, 0, 0, 21, 0, 21, 0, 21, 0), true).name());
        // A single item 10 in cell 0 matches a recipe that uses up the one log and yields 4
        // planks; a second craft fails because no log is left.
        Recipes.Recipe planks = OresCrafting.match(grid(10), false);
        Inventory inventory = new Inventory(36);
        inventory.set(0, World.LOG, 1);
        assertTrue(planks.craft(inventory));
        assertEquals(4, inventory.count(World.PLANKS));
        assertFalse(planks.craft(inventory));
    }

    @Test
    void stacksMergeUpToTheirLimitAndToolsWearOut() {
        Inventory inventory = new Inventory(2);
        // Two slots of 64 hold 128 stone: adding 100 fits fully, adding 40 more fits only 28, and
        // the wood pick then finds no free slot.
        assertEquals(100, inventory.add(World.STONE, 100));
        assertEquals(64, inventory.amounts[0]);
        assertEquals(28, inventory.add(World.STONE, 40), "only what fits is added");
        assertEquals(0, inventory.add(Items.WOOD_PICK, 1));
        // Emptying slot 1 lets the pick in; a tool may not have a count of 2, and the
        // four-argument set rejects 3 for stone.
        inventory.set(1, (byte) 0, 0);
        assertEquals(1, inventory.add(Items.WOOD_PICK, 1));
        assertThrows(IllegalArgumentException.class, () -> inventory.set(0, Items.WOOD_PICK, 2));
        assertThrows(IllegalArgumentException.class, () -> inventory.set(0, World.STONE, 1, 3));
        // Every use before the last returns false; the use that reaches the durability removes the
        // pick.
        for (int use = 1; use < Items.durability(Items.WOOD_PICK); use++) assertFalse(inventory.wear(1));
        assertTrue(inventory.wear(1), "the last use breaks it");
        assertEquals(0, inventory.item(1));
        // Removing 65 from 64 stone fails and takes nothing.
        assertFalse(inventory.remove(World.STONE, 65));
        assertEquals(64, inventory.count(World.STONE), "a failed remove takes nothing");
    }

    @Test
    void worldListSkipsBrokenFolders() throws Exception {
        // Starts the shared game first, so the clean working directory is in place before
        // WorldStore writes.
        TestGame.get();
        WorldStore.Save good = WorldStore.create("ХОРОШИЙ", 1, 1, new World());
        // Folder half has level.properties but no world.dat; folder bad has type 9 and a one-byte
        // world.dat. Neither may appear in the list.
        Path half = WorldStore.ROOT.resolve("half");
        Files.createDirectories(half);
        Files.writeString(half.resolve("level.properties"), "name=HALF\ntype=0\n");
        Path bad = WorldStore.ROOT.resolve("bad");
        Files.createDirectories(bad);
        Files.writeString(bad.resolve("level.properties"), "name=BAD\ntype=9\n");
        Files.writeString(bad.resolve("world.dat"), "x");
        var names = WorldStore.list().stream().map(WorldStore.Save::name).toList();
        assertTrue(names.contains("ХОРОШИЙ"));
        assertFalse(names.contains("HALF"));
        assertFalse(names.contains("BAD"));
        TestGame.delete(good.directory());
        TestGame.delete(half);
        TestGame.delete(bad);
    }

    @Test
    void serverAddressesAreParsedOrRefusedInRussian() {
        // Parsing trims, lowercases the host and uses port 1883 when none is given; a bracketed
        // IPv6 host keeps its brackets in the endpoint.
        assertEquals(new ServerList.Address("play.example", 1883), ServerList.parse(" Play.Example "));
        assertEquals("[::1]:25565", ServerList.parse("[::1]:25565").endpoint());
        // Each bad input must throw a message made only of capital Cyrillic or Latin letters,
        // spaces and basic punctuation; the input itself labels a failure.
        for (String bad : new String[] {"", "a b", "host:0", "host:99999", "host:x", "a:1:2", "-bad.host", "[::1", "user@host"}) {
            var error = assertThrows(IllegalArgumentException.class, () -> ServerList.parse(bad), bad);
            assertTrue(error.getMessage().matches("[А-ЯЁA-Z ,:().]+"), error.getMessage());
        }
    }
}
