/*
 * Drives the shared headless game with keys, chat lines and screen clicks the way a player would,
 * then checks the resulting state. It covers game-mode switching and its cheat gate, the chat
 * commands, the day clock and rain schedule, the home mark file, and placing a snail. Each test
 * starts from a world built by CraftingTest.fresh or TestGame.world, because every test reuses the
 * one Game from TestGame. Settings a test toggles, such as the FPS display, are switched back
 * before it ends.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class PlayTest {
    @Test
    void gamemodeCreativeBreaksInstantlyAndIsRefusedWithoutCheats() {
        // A fresh world has cheats off, so the command must be refused and creative must stay off.
        Game game = CraftingTest.fresh();
        game.handleChatSubmit("/gamemode creative");
        assertTrue(TestGame.chat(game).endsWith("ЧИТЫ В ЭТОМ МИРЕ ВЫКЛЮЧЕНЫ"));
        assertFalse(OresSystems.state(game.player).creative);

        // Arguments are type 1, cheats on and creative on, so the world opens already in creative.
        game = TestGame.world(1, true, true);
        assertTrue(OresSystems.state(game.player).creative);
        game.handleChatSubmit("/gamemode survival");
        assertFalse(OresSystems.state(game.player).creative);
        game.handleChatSubmit("/gamemode creative");
        assertTrue(OresSystems.state(game.player).creative);
        GameplayTest.settle(game, 0.5);
        // digDown mines the stone below for only 0.2 seconds; in creative that clears the block,
        // and no drop may appear.
        int[] cell = GameplayTest.digDown(game, World.STONE, 0.2);
        assertEquals(World.AIR, game.world.getBlock(cell[0], cell[1], cell[2]));
        assertTrue(game.drops.list.isEmpty(), "creative breaking drops nothing");
        // Space is pressed twice before flying is checked; the creative controls are expected to
        // need the double press.
        game.key(GLFW_KEY_SPACE, GLFW_PRESS);
        game.key(GLFW_KEY_SPACE, GLFW_PRESS);
        assertTrue(CreativeControls.flying(OresSystems.state(game.player)));
        // Each click on the palette adds one.
        game.key(GLFW_KEY_E, GLFW_PRESS);
        game.inventoryScreen.click(game, 0, false, 100, 133);
        game.inventoryScreen.click(game, 0, false, 100, 133);
        assertEquals(OresCrafting.palette()[0], game.inventoryScreen.held);
        // A count of 2 shows that the second click stacked onto the held item instead of replacing
        // it.
        assertEquals(2, game.inventoryScreen.heldCount);
        game.handleChatSubmit("/gamemode survival");
    }

    @Test
    void chatHelpClearAndUnknownCommands() {
        Game game = CraftingTest.fresh();
        game.key(GLFW_KEY_T, GLFW_PRESS);
        assertTrue(game.chat.isOpen());
        // The typed line starts with the 't' of the key that opened the chat; the help text still
        // appears, so that character does not end up in the command.
        for (char c : "t/help".toCharArray()) game.chat.onChar(c);
        game.key(GLFW_KEY_ENTER, GLFW_PRESS);
        assertFalse(game.chat.isOpen());
        assertTrue(TestGame.chat(game).contains("/gamemode creative|survival"));
        // Page 9 is out of range, so only the usage line is printed.
        game.handleChatSubmit("/help 9");
        assertTrue(TestGame.chat(game).endsWith("Использование: /help [страница]"));
        game.handleChatSubmit("/clear");
        assertEquals("", TestGame.chat(game));
        // After /clear the chat is empty, so the unknown-command reply, prefixed by "* ", is the
        // only visible line.
        game.handleChatSubmit("/fly");
        assertEquals("* " + ChatCommands.UNKNOWN, TestGame.chat(game));
        // A line without a leading slash is posted as a plain message.
        game.handleChatSubmit("привет");
        assertTrue(TestGame.chat(game).endsWith("привет"));
    }

    @Test
    void theClockTurnsDayIntoNightAndRainFollowsItsSchedule() {
        Game game = TestGame.world(1, true, false);
        game.handleChatSubmit("/time set day");
        // Day is minute 360 and night is minute 1200; ten seconds of settling move the clock from
        // 360 to 370.
        assertEquals(360, game.time.minutesOfDay(), 1);
        GameplayTest.settle(game, 10);
        assertEquals(370, game.time.minutesOfDay(), 1, "a second is a game minute");
        game.handleChatSubmit("/time set night");
        assertEquals(1200, game.time.minutesOfDay(), 1);
        // With second argument 0 the stars are almost fully visible at night; with 1 they vanish.
        assertTrue(Sky.starVisibility(game.time.minutesOfDay(), 0) > 0.9f);
        assertEquals(0, Sky.starVisibility(game.time.minutesOfDay(), 1));
        boolean dry = false, wet = false;
        // Rain is sampled over 100 slots of 180 minutes: at minute 60 of a slot it must be fully
        // dry at least once and fully wet at least once, and at minute 20 it may lie in between
        // but never outside 0..1.
        for (int slot = 0; slot < 100; slot++) {
            float rain = Rain.intensity(slot * 180 + 60);
            dry |= rain == 0;
            wet |= rain == 1;
            float edge = Rain.intensity(slot * 180 + 20);
            assertTrue(edge >= 0 && edge <= 1);
        }
        assertTrue(dry && wet);
    }

    @Test
    void homeMarkIsSavedWithF6AndShownWithF7() throws Exception {
        Game game = CraftingTest.fresh();
        // With no mark saved yet, F7 only prints the hint about F6 and F7.
        game.key(GLFW_KEY_F7, GLFW_PRESS);
        assertTrue(TestGame.chat(game).endsWith("F6 — поставить метку дома. F7 — показать или скрыть."));
        game.key(GLFW_KEY_F6, GLFW_PRESS);
        // F6 writes the mark to waypoint.dat in the open save folder, and its x must equal the
        // player's x.
        var file = game.currentSave.directory().resolve("waypoint.dat");
        assertTrue(Files.isRegularFile(file));
        assertEquals(game.player.x, PostWaypoints.read(file, game.world).x(), 1e-9);
        // A second F7 hides the mark, and that flag is stored in the same file.
        game.key(GLFW_KEY_F7, GLFW_PRESS);
        assertFalse(PostWaypoints.read(file, game.world).visible());
        boolean fps = game.settings.showFps;
        game.key(GLFW_KEY_F3, GLFW_PRESS);
        assertNotEquals(fps, game.settings.showFps);
        // The second F3 restores the original FPS setting so later tests see it unchanged.
        game.key(GLFW_KEY_F3, GLFW_PRESS);
    }

    @Test
    void gPlacesASnail() {
        Game game = CraftingTest.fresh();
        int before = game.snails.list.size();
        // G adds exactly one snail, and it must still be there after a second of simulation.
        game.key(GLFW_KEY_G, GLFW_PRESS);
        assertEquals(before + 1, game.snails.list.size());
        GameplayTest.settle(game, 1);
        assertEquals(before + 1, game.snails.list.size());
    }
}
