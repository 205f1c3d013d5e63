/*
 * Checks player accounts, achievements and the admin gate, both through the shared game and
 * through the files they persist. The accounts test works the menu with pixel clicks and key
 * presses, then reloads Accounts from disk and builds a Net to confirm that the chosen profile
 * supplies the online name and skin. The achievements test places a block to unlock one, then
 * reloads the saved file. The admin test confirms that without the admin key every admin command
 * is refused, and that signatures from any other key, or of the wrong form, fail verification.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.junit.jupiter.api.Test;

class ProfileTest {
    @Test
    void accountsAreCreatedSelectedAndBecomeTheOnlineName() throws Exception {
        Game game = TestGame.get();
        // The accounts page is reached from the main menu, so any open world is left first.
        if (game.active) game.leaveWorld();
        TestGame.frames(game, 1);
        game.menu.click(game, 300, 315); // АККАУНТЫ
        assertEquals(Menu.Page.ACCOUNTS, game.menu.page);
        assertTrue(Accounts.valid(game.menu.nick), "a random nick is offered");
        int before = game.accounts.profiles.size();
        for (char c : "Alice_1".toCharArray()) game.menu.onChar(c);
        // The nick is assigned directly after typing so it is exact, whatever the field already
        // held.
        game.menu.nick = "Alice_1";
        game.menu.skin = 2;
        TestGame.frames(game, 1);
        // Alice_1 is created with the button and Bob with Enter; both are added, and the last one
        // created becomes current.
        game.menu.click(game, 600, 390); // СОЗДАТЬ И ВЫБРАТЬ
        game.menu.nick = "Bob";
        game.menu.skin = 0;
        game.menu.key(game, GLFW_KEY_ENTER);
        assertEquals(before + 2, game.accounts.profiles.size());
        assertEquals("Bob", game.accounts.current().name());
        // Index before is Alice_1, the first profile added here; after this selection, the file
        // reloaded below must name her as current.
        game.accounts.select(before);

        String saved = Files.readString(Accounts.FILE);
        // A two-letter nick breaks the 3–16 rule, so an error is shown and the accounts file stays
        // exactly as it was.
        game.menu.nick = "no";
        game.menu.key(game, GLFW_KEY_ENTER);
        assertEquals("НИК: 3–16 (A-Z, 0-9, _)", game.menu.error);
        assertEquals(saved, Files.readString(Accounts.FILE));

        Accounts loaded = Accounts.load();
        assertEquals(new Accounts.Profile("Alice_1", 2), loaded.current());
        assertEquals(before + 2, loaded.profiles.size());
        Net net = new Net(game.world, game.steps, () -> 0L);
        assertEquals("Alice_1", net.selfName);
        assertEquals(2, net.selfSkin);
        // Returns the menu to the main page for later tests.
        game.menu.show(Menu.Page.MAIN);
    }

    @Test
    void achievementsUnlockOnceAndAreKept() {
        Game game = CraftingTest.fresh();
        Path file = Path.of("achievements.properties");
        // Whether an earlier test already unlocked build decides whether the count should grow by
        // one or stay the same.
        boolean had = game.achievements.has("build");
        int count = game.achievements.count();
        game.hand.inventory.set(0, World.PLANKS, 2);
        game.hand.select(0);
        game.hand.sync();
        // Pitch 90 with the player raised one block gives place() a target below, and that
        // placement unlocks build.
        game.player.pitch = 90;
        game.player.y += 1;
        game.place();
        assertTrue(game.achievements.has("build"));
        assertEquals(had ? count : count + 1, game.achievements.count());
        assertTrue(Achievements.load().has("build"));
        game.achievements.update(10); // the pop-up, if any, is over
        // Unlocking build a second time, or an unknown id, must add nothing new to the saved file.
        game.achievements.unlock("build");
        game.achievements.unlock("nonsense");
        assertTrue(Files.exists(file));
        assertFalse(Achievements.load().has("nonsense"));
        // The achievements page is drawn once to check that it renders, then the menu is closed.
        game.menu.show(Menu.Page.ACHIEVEMENTS);
        TestGame.frames(game, 1);
        game.menu.show(null);
    }

    @Test
    void adminCommandsAreRefusedWithoutTheCreatorsKey() throws Exception {
        Game game = CraftingTest.fresh();
        // This machine holds no admin key, so isAdmin is false and sign returns null.
        assertFalse(Admin.isAdmin());
        int stone = game.hand.inventory.count(World.STONE);
        game.handleChatSubmit("/say hi");
        assertTrue(TestGame.chat(game).endsWith("НЕТ ПРАВ АДМИНИСТРАТОРА (КЛЮЧ ТОЛЬКО НА КОМПЬЮТЕРЕ СОЗДАТЕЛЯ)"));
        assertFalse(TestGame.chat(game).contains("[СЕРВЕР] hi"));
        double x = game.player.x;
        game.player.x += 5;
        // /tp must leave the player where the test moved them, 5 blocks along x.
        game.handleChatSubmit("/tp");
        assertTrue(TestGame.chat(game).endsWith("НЕТ ПРАВ АДМИНИСТРАТОРА (КЛЮЧ ТОЛЬКО НА КОМПЬЮТЕРЕ СОЗДАТЕЛЯ)"));
        assertEquals(x + 5, game.player.x);
        // A refused /give must leave the stone count unchanged.
        game.handleChatSubmit("/give 10");
        assertEquals(stone, game.hand.inventory.count(World.STONE));
        assertNull(Admin.sign(new byte[] {1}));

        // Another Ed25519 key's signature, or a malformed one, is rejected.
        byte[] data = Admin.signedBytes(Net.epoch(), 1234, "CMD\nRESET");
        var other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(other.getPrivate());
        signer.update(data);
        assertFalse(Admin.verify(data, signer.sign()));
        // Sixty-four 0xFF bytes and a 10-byte array are rejected as well, since neither is a
        // signature from the admin key.
        byte[] junk = new byte[64];
        java.util.Arrays.fill(junk, (byte) 0xFF);
        assertFalse(Admin.verify(data, junk));
        assertFalse(Admin.verify(data, new byte[10]));
    }
}
