/*
 * Runs the diagnostics entry point with System.out captured and checks that it reports PASS. It
 * then returns the shared game to the main menu and cleans it up, and the ordering keeps the
 * clean-up after every other test.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Runs last: it ends the shared game the way the game ends. */
@Order(Integer.MAX_VALUE)
class StartTest {
    @Test
    void diagnosticsPrintPass() {
        PrintStream old = System.out;
        var out = new ByteArrayOutputStream();
        // Output is restored in finally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            PostDiagnostics.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("PASS"), out.toString());
    }

    @Test
    void gameStartsHeadlessShowsTheMainMenuAndCleansUp() {
        Game game = TestGame.get();
        if (game.active) game.leaveWorld();
        TestGame.frames(game, 5);
        assertEquals(Menu.Page.MAIN, game.menu.page);
        assertFalse(game.active);
        game.cleanup();
    }
}
