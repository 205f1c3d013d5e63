/*
 * Covers the settings page, the music keys, the player skin and the Tetris toy through the shared
 * game. Private static state in PostMusic and PostSkinModel is read by reflection through read.
 * Test files are first written into the music and skin folders under PostMusic.home, and only then
 * is the game asked to use them. The Tetris test crafts the toy at a workbench, opens its screen,
 * fills the bottom row around the falling piece and hard-drops it to clear one line.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

class ToysTest {
    /**
     * Reads a static field by name, even a private one; the null target works only because the
     * field is static.
     */
    static Object read(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    void settingsAreSavedAndReadBack() {
        Game game = TestGame.get();
        if (game.active) game.leaveWorld();
        game.menu.show(Menu.Page.SETTINGS);
        TestGame.frames(game, 1);
        boolean fog = game.settings.fog;
        game.menu.click(game, 200, 300); // ТУМАН
        // A click at x 47 + 348 drives the view distance to 12 chunks.
        game.menu.click(game, 47 + 348, 110); // ДАЛЬНОСТЬ all the way right
        assertEquals(!fog, game.settings.fog);
        assertEquals(12, game.settings.chunks);
        Settings loaded = Settings.load();
        assertEquals(!fog, loaded.fog);
        assertEquals(12, loaded.chunks);
        // Reset brings the saved chunks back to 5.
        game.menu.click(game, 150, 450); // СБРОСИТЬ
        assertEquals(5, Settings.load().chunks);
        game.menu.show(Menu.Page.MAIN);
    }

    @Test
    void musicPlaylistIsReadAndF8F9ChangeTheState() throws Exception {
        Game game = TestGame.get();
        Path tracks = PostMusic.home().resolve("music/tracks");
        Files.createDirectories(tracks);
        StringBuilder playlist = new StringBuilder();
        for (String id : new String[] {"00000000-0000-0000-0000-000000000001", "00000000-0000-0000-0000-000000000002"}) {
            // Each track is 8000 zero bytes of 16-bit mono PCM at 8000 Hz: 4000 frames, which is
            // half a second.
            byte[] pcm = new byte[8000];
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), 4000),
                    AudioFileFormat.Type.WAVE, tracks.resolve(id + ".wav").toFile());
            // A row holds the id, the URL-safe Base64 title and 0.5, separated by tabs; the
            // trailing malformed row must be skipped, leaving 2 entries.
            playlist.append(id).append('\t').append(java.util.Base64.getUrlEncoder().encodeToString("ПЕСНЯ".getBytes())).append("\t0.5\n");
        }
        Files.writeString(tracks.resolveSibling("playlist.tsv"), playlist + "not-a-row\n");
        var read = PostMusic.class.getDeclaredMethod("playlist");
        read.setAccessible(true);
        assertEquals(2, ((java.util.List<?>) read.invoke(null)).size());

        boolean paused = (boolean) read(PostMusic.class, "paused");
        // F8 flips paused and a second F8 flips it back; F9 then leaves it unpaused and raises the
        // revision counter.
        game.key(GLFW_KEY_F8, GLFW_PRESS);
        assertEquals(!paused, read(PostMusic.class, "paused"));
        game.key(GLFW_KEY_F8, GLFW_PRESS);
        assertEquals(paused, read(PostMusic.class, "paused"));
        long revision = (long) read(PostMusic.class, "revision");
        game.key(GLFW_KEY_F9, GLFW_PRESS);
        assertEquals(false, read(PostMusic.class, "paused"));
        assertTrue((long) read(PostMusic.class, "revision") > revision);
    }

    @Test
    void aSkinFileIsPickedUpForThePlayerModel() throws Exception {
        Game game = CraftingTest.fresh();
        Path skin = PostMusic.home().resolve("skins/current.png");
        Files.createDirectories(skin.getParent());
        // A blank 64x64 ARGB PNG is enough to give the skin model a texture.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skin.toFile());
        game.key(GLFW_KEY_F5, GLFW_PRESS); // third person shows the model
        // The wait of more than a second comes before the frame that should turn the new file into
        // a texture.
        Thread.sleep(1100);
        TestGame.frames(game, 1);
        assertNotEquals(0, read(PostSkinModel.class, "texture"));
        // Camera mode goes back to 0 and the skin file is removed so later tests draw without it.
        game.camera.mode = 0;
        Files.delete(skin);
    }

    @Test
    void tetrisToyIsCraftedOpenedClearsALineAndKeepsTheHighScore() throws Exception {
        Game game = CraftingTest.fresh();
        // Deleting the high-score file makes this run's score the one that is written.
        Files.deleteIfExists(Path.of("tetris-highscore.txt"));
        // Four obsidian and one diamond, with a workbench underfoot, make the Tetris entry
        // available in the crafting book.
        game.hand.inventory.set(0, World.OBSIDIAN, 4);
        game.hand.inventory.set(1, Items.DIAMOND, 1);
        GameplayTest.underFeet(game, World.WORKBENCH);
        game.place();
        assertTrue(CraftingTest.book(game, "Tetris"));
        game.inventoryScreen.click(game, 0, true, 720, 150);
        // E leaves the inventory screen so the toy can then be selected and used.
        game.key(GLFW_KEY_E, GLFW_PRESS);
        GameplayTest.select(game, TetrisToy.ITEM);
        assertEquals(TetrisToy.ITEM, game.hand.selectedBlock());
        game.place();
        assertTrue(TetrisScreen.open(game));

        TetrisEngine engine = TetrisScreen.state(game).engine;
        int bottom = 0;
        // bottom becomes the last row of the piece matrix that holds a block.
        for (int r = 0; r < engine.matrix.length; r++) for (int v : engine.matrix[r]) if (v != 0) bottom = r;
        // Fills board row 21 except under the solid cells of the piece's bottom row, so the hard
        // drop on space completes exactly one line.
        for (int c = 0; c < 10; c++) {
            int local = c - engine.x;
            boolean piece = local >= 0 && local < engine.matrix[bottom].length && engine.matrix[bottom][local] != 0;
            engine.board[21][c] = piece ? 0 : 1;
        }
        game.key(GLFW_KEY_SPACE, GLFW_PRESS);
        assertEquals(1, engine.lines);
        int score = engine.score;
        // One cleared line is worth at least 100.
        assertTrue(score >= 100);
        game.key(GLFW_KEY_ESCAPE, GLFW_PRESS);
        assertFalse(TetrisScreen.open(game));
        // Leaving the screen writes the score as the new high score, and the toy stays in the
        // inventory.
        assertEquals(String.valueOf(score), Files.readString(Path.of("tetris-highscore.txt")).trim());
        assertEquals(1, game.hand.inventory.count(TetrisToy.ITEM), "the toy is not used up");
    }
}
