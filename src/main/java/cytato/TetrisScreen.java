/*
 * Runs a Tetris mini-game as a modal overlay, keeping one State per Game so each game has its own
 * board and record. use opens the overlay when the held item is the toy and releases the mouse.
 * tick advances the engine by frame time and reports whether the host world should pause. key,
 * mouse and click route input to the engine, and render draws the board, ghost, current and next
 * piece, scores and buttons over the scene. leave and close end a session, and remember saves a
 * new best score to a text file whenever a session ends, restarts or reaches game over.
 */
package cytato;

import static org.lwjgl.opengl.GL11.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.glfw.GLFW;

/// Full-screen Tetris overlay opened by the handheld toy.
final class TetrisScreen {
    /**
     * Weak keys let a Game be collected without clearing its entry here; open, capture, leave and
     * tick only read the map, while state creates an entry on demand.
     */
    private static final Map<Game, State> STATES = new WeakHashMap<>();
    /**
     * A relative path, so the record file is resolved against the process working directory.
     */
    private static final Path HIGH_SCORE_FILE = Path.of("tetris-highscore.txt");
    /**
     * Index 0 is the empty cell; nonzero board and piece cell values are used directly as indices
     * into this table, and block unpacks each entry as 0xRRGGBB.
     */
    private static final int[] COLORS = {
        0,
        0x59CBD5,
        0x6C8AE5,
        0xECAB54,
        0xE4D466,
        0x87C76C,
        0xAF91D9,
        0xDC7C7A
    };

    /// Tetris state kept per game instance.
    static final class State {
        final TetrisEngine engine = new TetrisEngine();
        boolean open;
        boolean paused;
        /**
         * Seconds gathered toward the next gravity step; reset to 0 on open, restart, soft drop
         * and hard drop so the piece gets a full interval before it falls.
         */
        float timer;
        int best;

        State() {
            try {
                // A negative stored value is clamped to 0.
                best = Math.max(0, Integer.parseInt(Files.readString(HIGH_SCORE_FILE).trim()));
            } catch (Exception ignored) {
                // A missing or unreadable record starts at zero.
            }
        }
    }

    static State state(Game game) {
        return STATES.computeIfAbsent(game, ignored -> new State());
    }

    /**
     * Checks containsKey first so merely asking never creates a State.
     */
    static boolean open(Game game) { return STATES.containsKey(game) && STATES.get(game).open; }

    /**
     * Input and drawing are handled only while the world is live, the player is alive and no menu,
     * chat, inventory or furnace screen is up.
     */
    static boolean usable(Game game) {
        return game.active && !game.loading && game.startupMovies == null
            && game.player.health > 0 && !game.menu.open() && !game.chat.isOpen()
            && !game.inventoryScreen.open && !game.furnaceScreen.open;
    }

    /**
     * Only a loss of capture while the overlay is open pauses the game; regaining capture does not
     * unpause it.
     */
    static void capture(Game game, boolean captured) {
        State state = STATES.get(game);
        if (state != null && state.open && !captured) state.paused = true;
    }

    private static void mouseCapture(Game game, boolean mouseCaptured) {
        // Without a window, update the capture state directly.
        if (game.window != 0L) game.setMouseCaptured(mouseCaptured);
        else {
            // These lines repeat by hand the effects setMouseCaptured has with a window: set the
            // flag, notify PostActions and stop any digging in progress.
            game.mouseCaptured = mouseCaptured;
            PostActions.capture(game, mouseCaptured);
            game.digging = false;
            game.hand.resetDig();
        }
    }

    /**
     * Needs the selected slot to hold the toy with a positive count; the toy is not used up. An
     * existing State keeps its engine, so reopening resumes the previous board unpaused.
     */
    static boolean use(Game game) {
        if (!usable(game) || game.hand.selectedBlock() != TetrisToy.ITEM
            || game.hand.inventory.amounts[game.hand.selected] <= 0) return false;
        State state = state(game);
        mouseCapture(game, false);
        state.open = true;
        state.paused = false;
        state.timer = 0;
        return true;
    }

    static void remember(State state) {
        // Only a strictly higher score is saved; ties and lower scores leave the file alone, and a
        // failed write keeps the new best in memory only.
        if (state.engine.score <= state.best) return;
        state.best = state.engine.score;
        try {
            Files.writeString(HIGH_SCORE_FILE, state.best + "\n");
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends the session and saves the score but leaves mouse capture alone; does nothing for a game
     * with no State.
     */
    static void leave(Game game) {
        State state = STATES.get(game);
        if (state == null) return;
        remember(state);
        state.open = false;
        state.paused = true;
        state.timer = 0;
    }

    static void close(Game game) {
        leave(game);
        // Takes the mouse back only if the world is still usable, so closing while dead or behind
        // a menu does not grab the cursor.
        if (usable(game)) mouseCapture(game, true);
    }

    static boolean tick(Game game, float dt) {
        State state = STATES.get(game);
        if (state == null || !state.open) return false;
        // If the world stops, the player dies or startup movies play, the session is closed and
        // the score saved.
        if (!game.active || game.loading || game.player.health <= 0 || game.startupMovies != null) {
            leave(game);
            return false;
        }
        if (game.menu.open()) {
            state.paused = true;
            return false;
        }
        if (!state.paused && !state.engine.over) {
            // dt is clamped to 0 to 0.1 s and at most one step runs per tick, keeping the
            // remainder: with interval 0.3 and timer 0.25, a 0.5 s frame adds 0.1, steps, and
            // leaves 0.05.
            state.timer += Math.max(0, Math.min(0.1f, dt));
            if (state.timer >= state.engine.interval()) {
                state.timer -= state.engine.interval();
                state.engine.step(false);
            }
            // A gravity step can lock a piece that ends the game, so the record is saved at once.
            if (state.engine.over) remember(state);
        }
        // Only an unshared single-player world is paused while the game is open.
        return !game.net.online && !LanPlay.shared(game);
    }

    /**
     * Swallows every key except F11 while the overlay is open, so world controls don't fire.
     * Releases are swallowed without effect. Repeat actions still reach the movement keys, so held
     * arrows keep moving, while rotate, drop, pause, restart and close react only to presses.
     */
    static boolean key(Game game, int keyCode, int action) {
        if (!open(game) || !usable(game)) return false;
        if (keyCode == GLFW.GLFW_KEY_F11) return false;
        if (action == GLFW.GLFW_RELEASE) return true;
        State state = state(game);
        TetrisEngine engine = state.engine;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_E -> {
                if (action == GLFW.GLFW_PRESS) close(game);
            }
            case GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (action == GLFW.GLFW_PRESS && !engine.over) state.paused = !state.paused;
            }
            case GLFW.GLFW_KEY_R -> {
                if (action == GLFW.GLFW_PRESS) {
                    remember(state);
                    engine.reset();
                    state.paused = false;
                    state.timer = 0;
                }
            }
            default -> {
                // A paused or finished game swallows the movement keys.
                if (state.paused || engine.over) return true;
                switch (keyCode) {
                    case GLFW.GLFW_KEY_LEFT -> engine.move(-1, 0);
                    case GLFW.GLFW_KEY_RIGHT -> engine.move(1, 0);
                    case GLFW.GLFW_KEY_DOWN -> {
                        // Restarting the timer stops gravity from stepping again right after the
                        // soft drop.
                        engine.step(true);
                        state.timer = 0;
                    }
                    case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_X -> {
                        if (action == GLFW.GLFW_PRESS) engine.rotate(1);
                    }
                    case GLFW.GLFW_KEY_Z -> {
                        if (action == GLFW.GLFW_PRESS) engine.rotate(-1);
                    }
                    case GLFW.GLFW_KEY_SPACE -> {
                        if (action == GLFW.GLFW_PRESS) {
                            engine.drop();
                            state.timer = 0;
                        }
                    }
                    default -> {
                    }
                }
                // Soft and hard drops can lock a piece that ends the game, so the score is checked
                // here.
                if (engine.over) remember(state);
            }
        }
        return true;
    }

    /**
     * Only left-button presses act; other buttons and releases are still swallowed.
     */
    static boolean mouse(Game game, int button, int action) {
        if (!open(game) || !usable(game)) return false;
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || action != GLFW.GLFW_PRESS) return true;
        float[] point = game.uiMouse();
        click(game, point[0], point[1]);
        return true;
    }

    /**
     * These hit boxes must match the buttons render draws: pause at y 320, restart at 354, close
     * at 388, each 220 by 28 at x 414. Pause is ignored after game over, matching the flag render
     * passes for that button.
     */
    static void click(Game game, float mouseX, float mouseY) {
        State state = state(game);
        if (Ui.inside(mouseX, mouseY, 414, 320, 220, 28) && !state.engine.over)
            state.paused = !state.paused;
        if (Ui.inside(mouseX, mouseY, 414, 354, 220, 28)) {
            remember(state);
            state.engine.reset();
            state.paused = false;
            state.timer = 0;
        }
        if (Ui.inside(mouseX, mouseY, 414, 388, 220, 28)) close(game);
    }

    /**
     * Draws one cell: a fill inset by 1 px, faint at alpha 0.20 for the ghost, and a top edge
     * line. A ghost then gets the other three edges as an outline, and a solid block gets a 30%
     * white highlight over its top line.
     */
    static void block(float x, float y, float size, int colorIndex, boolean ghost) {
        int color = COLORS[colorIndex];
        float r = ((color >> 16) & 255) / 255f, g = ((color >> 8) & 255) / 255f,
            b = (color & 255) / 255f;
        Ui.rect(x + 1, y + 1, size - 2, size - 2, r, g, b, ghost ? 0.20f : 1);
        Ui.rect(x + 2, y + 2, size - 4, 1, r, g, b, 1);
        if (ghost) {
            Ui.rect(x + 2, y + size - 3, size - 4, 1, r, g, b, 1);
            Ui.rect(x + 2, y + 2, 1, size - 4, r, g, b, 1);
            Ui.rect(x + size - 3, y + 2, 1, size - 4, r, g, b, 1);
        } else Ui.rect(x + 2, y + 2, size - 4, 1, 1, 1, 1, 0.30f);
    }

    /**
     * Board rows 0 and 1 are hidden spawn rows, so cells above row 2 are skipped and row 2 maps to
     * screen y 88. Example: physicsY 3 and matrix row 1 give board row 4, drawn at 88 + 2 * 17 =
     * 122.
     */
    static void piece(TetrisEngine engine, int physicsY, boolean ghost) {
        for (int row = 0; row < engine.matrix.length; row++)
            for (int col = 0; col < engine.matrix[row].length; col++) {
                if (engine.matrix[row][col] == 0 || physicsY + row < 2) continue;
                block(220 + (engine.x + col) * 17, 88 + (physicsY + row - 2) * 17, 17,
                    engine.matrix[row][col], ghost);
            }
    }

    /**
     * GL colour, enable and blend state and both matrices are saved before Ui.begin changes them
     * and restored at the end, so the world renderer keeps its own state.
     */
    static void render(Game game) {
        if (!open(game) || !usable(game) || game.intro.showsLogo()) return;
        State state = state(game);
        TetrisEngine engine = state.engine;
        glPushAttrib(GL_CURRENT_BIT | GL_ENABLE_BIT | GL_COLOR_BUFFER_BIT);
        glMatrixMode(GL_PROJECTION); glPushMatrix();
        glMatrixMode(GL_MODELVIEW); glPushMatrix();
        Ui.begin(game.fbWidth, game.fbHeight);
        Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0, 0, 0, 0.75f);
        Ui.rect(202, 16, 450, 448, 0.09f, 0.11f, 0.10f, 1);
        Ui.rect(202, 16, 450, 3, 0.55f, 0.75f, 0.38f, 1);
        Ui.text("Tetris", 220, 36, 3, 1, 1, 1);
        Ui.text("ПКМ — игрушка в руке", 220, 65, 1.2f, 0.70f, 0.77f, 0.65f);
        int line = 0;
        for (String text : Chat.wrap(TetrisToy.DESCRIPTION, 220, 1.25f))
            Ui.text(text, 414, 40 + line++ * 11, 1.25f, 0.83f, 0.86f, 0.79f);

        Ui.rect(218, 86, 174, 344, 0.30f, 0.40f, 0.25f, 1);
        Ui.rect(220, 88, 170, 340, 0.05f, 0.075f, 0.055f, 1);
        // The visible field is 20 by 10 cells of 17 px, filling the 170 by 340 inner rectangle;
        // visible row r reads board[r + 2] because the top two rows are hidden.
        for (int row = 0; row < 20; row++)
            for (int col = 0; col < 10; col++) {
                Ui.rect(220 + col * 17, 88 + row * 17, 1, 17, 1, 1, 1, 0.04f);
                Ui.rect(220 + col * 17, 88 + row * 17, 17, 1, 1, 1, 1, 0.04f);
                if (engine.board[row + 2][col] != 0) block(220 + col * 17, 88 + row * 17, 17,
                    engine.board[row + 2][col], false);
            }
        // The ghost is drawn first so the solid piece covers it where they overlap.
        if (!engine.over) {
            piece(engine, engine.ghostY(), true);
            piece(engine, engine.y, false);
        }

        Ui.text("Следующая фигура", 414, 112, 1.5f, 0.72f, 0.80f, 0.66f);
        int[][] shape = TetrisEngine.SHAPES[engine.next];
        for (int row = 0; row < shape.length; row++)
            for (int col = 0; col < shape[row].length; col++)
                if (shape[row][col] != 0) block(430 + col * 14, 131 + row * 14, 14,
                    shape[row][col], false);

        Ui.text("Счёт: " + engine.score, 414, 195, 1.8f, 1, 1, 1);
        // Shows the larger value so the record rises live during play, before remember saves it.
        Ui.text("Рекорд: " + Math.max(state.best, engine.score), 414, 215, 1.5f, 0.80f, 0.85f, 0.75f);
        Ui.text("Линии: " + engine.lines + "  Уровень: " + engine.level, 414, 234, 1.5f,
            0.80f, 0.85f, 0.75f);
        String[] hints = {
            "← → — движение  ↓ — быстрее",
            "↑ / X — поворот  Z — обратно",
            "Пробел — сбросить  P — пауза",
            "R — заново  Esc / E — закрыть"
        };
        for (int i = 0; i < hints.length; i++)
            Ui.fit(hints[i], 414, 264 + i * 11, 220, 1.3f, 0.76f, 0.81f, 0.70f);

        float[] mouse = game.uiMouse();
        // Hover uses the same rectangles as click.
        Ui.button(state.paused ? "Продолжить" : "Пауза", 414, 320, 220, 28,
            Ui.inside(mouse[0], mouse[1], 414, 320, 220, 28), !engine.over);
        Ui.button("Заново", 414, 354, 220, 28,
            Ui.inside(mouse[0], mouse[1], 414, 354, 220, 28), true);
        Ui.button("Закрыть", 414, 388, 220, 28,
            Ui.inside(mouse[0], mouse[1], 414, 388, 220, 28), true);
        // Same condition as tick's return value, so the label matches whether the world is paused.
        Ui.fit(!game.net.online && !LanPlay.shared(game) ? "Одиночный мир на паузе" :
            "Сетевой мир продолжает работать", 220, 443, 414, 1.3f, 0.65f, 0.75f, 0.60f);

        if (state.paused || engine.over) {
            Ui.rect(220, 205, 170, 85, 0.025f, 0.04f, 0.03f, 0.94f);
            String title = engine.over ? "Игра окончена" : "Пауза";
            // Fits the title to 150 px, capped at scale 2, and max(1, ...) avoids dividing by
            // zero. A title 100 px wide at scale 1 gets scale 1.5 and is centred on x 305, the
            // middle of the field.
            float scale = Math.min(2, 150 / Math.max(1, PixelFont.width(title, 1)));
            Ui.text(title, 305 - PixelFont.width(title, scale) / 2, 229, scale, 1, 1, 1);
            Ui.fit(engine.over ? "Нажми «Заново» или R" : "Нажми P или «Продолжить»",
                230, 257, 150, 1.2f, 0.78f, 0.85f, 0.73f);
        }
        // Pops modelview first because it is the current mode, then projection, and leaves
        // modelview selected.
        glPopMatrix(); glMatrixMode(GL_PROJECTION); glPopMatrix(); glMatrixMode(GL_MODELVIEW);
        glPopAttrib();
    }
}
