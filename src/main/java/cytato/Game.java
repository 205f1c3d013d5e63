/*
 * Runs the whole client: it sets up the window and GL context, routes every input event, and
 * drives the frame loop that calls update and render in turn. GLFW callbacks pass input through a
 * fixed order of handlers: overlays, loading and startup movies, menu, furnace and inventory
 * screens, chat, and then gameplay. Either solo (local save files) or online (a shared world) is
 * active at a time. openWorld, startOnline and leaveWorld switch between them by replacing the Net
 * instance and clearing shared subsystems, and each first calls saveSoloWorld and stops if that
 * fails. Network callbacks run on other threads, so they only queue Runnables, and update runs
 * them on the game thread.
 */
package cytato;

import static org.lwjgl.glfw.Callbacks.glfwFreeCallbacks;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;

import cytato.api.BlockEvent;

public class Game {

    /**
     * Combined with settings.sensitivity in update: 10 pixels of mouse motion at sensitivity 100
     * gives 10 * 0.15 * 100 / 100 = 1.5 passed to player.turn.
     */
    static final float MOUSE_SENSITIVITY = 0.15f;
    static final float FOV = 70f;

    final Accounts accounts = Accounts.load();
    final Camera camera = new Camera();
    final ItemDrops drops = new ItemDrops();
    /**
     * Grows by 2.5 times the horizontal distance moved each update and is passed to avatar
     * rendering, so the walk animation follows distance travelled, not time.
     */
    float walkPhase;
    /**
     * Seconds of continuous looking steeply up while stars are clearly visible; any frame that
     * fails the condition resets it to 0, and reaching 3 unlocks the achievement.
     */
    float starGaze;
    /**
     * Reset to 0 whenever pending fall damage is consumed in update, and otherwise increased every
     * active frame, so it holds the time since the last damage.
     */
    float healthTimer;
    final GameSounds sounds = new GameSounds();
    final Mobs mobs = new Mobs();
    final CombatEffects combatEffects = new CombatEffects();
    /**
     * True from openWorld until renderLoading finds the chunks ready; while set, update only ages
     * the timer and key input only accepts Escape.
     */
    boolean loading;
    /**
     * Seconds spent on the loading screen; it must reach 5 before loading ends unless the headless
     * property is set.
     */
    float loadingAge;
    /**
     * Counts down to 0 in update; a mob hit sets it to 0.60 s and a creative instant break sets it
     * to 0.15 s, so it limits both.
     */
    float attackCooldown;
    /**
     * Set by openWorld when the save has no mobs file, and consumed once when loading finishes to
     * populate mobs around the player.
     */
    boolean spawnInitial;
    final Settings settings = Settings.load();

    final World world = new World();
    /**
     * Field initializers run in declaration order, so world above is already constructed when the
     * player and liquids receive it.
     */
    final Player player = new Player(world);

    final Liquids liquids = new Liquids(world);
    WorldRenderer worldRenderer;
    StartupMovies startupMovies;
    final Sky sky = new Sky();
    Hud hud;
    final Intro intro = new Intro();

    final Stats stats = Stats.load();
    WorldTime time = WorldTime.load();

    final Hand hand = new Hand();
    final Achievements achievements = Achievements.load();
    final Steps steps = new Steps();
    final Snails snails = new Snails();
    /**
     * Not final: every mode switch closes it and builds a new one, and queued network events
     * compare their source against this field to detect that.
     */
    Net net = new Net(world, steps);

    final Menu menu = new Menu();
    final ModManager mods = new ModManager(this);
    final ServerList servers = new ServerList();
    final InventoryScreen inventoryScreen = new InventoryScreen();
    final FurnaceScreen furnaceScreen = new FurnaceScreen();

    final Furnaces furnaces = new Furnaces();
    /**
     * frameCount and fpsAge collect frames and unclamped frame time until at least 0.5 s has
     * passed; fps is then their ratio, for example 31 frames over 0.52 s gives about 59.6.
     */
    private int frameCount;
    private float fpsAge;
    float fps;
    /**
     * Non-null only while a solo world is open; online play and the menu leave it null, which
     * makes saveSoloWorld write nothing.
     */
    WorldStore.Save currentSave;
    /**
     * True while a solo or online world is being played; the shutdown hook, queued network events
     * and saving all check it.
     */
    boolean active;
    final Chat chat = new Chat();
    final Rain rain = new Rain();
    /**
     * Rain intensity used for this frame's sky tint, lighting and rain particles; update forces it
     * to 0 while the intro logo shows.
     */
    private float rainNow;
    /**
     * Follows rainNow while weather is automatic, so when the server forces rain on or off the
     * ramp starts from the level currently shown.
     */
    private float adminRain;
    /**
     * Concurrent because Net listener methods add to it from network threads while update drains
     * it on the game thread.
     */
    private final Queue<Runnable> fromNetwork = new ConcurrentLinkedQueue<>();
    private static final Path SOLO_WORLD = Path.of("world-solo.dat");
    /**
     * Set by any block edit and cleared by a successful save. openWorld stores the value it is
     * given here, and a true value there keeps the world already in memory instead of loading the
     * file.
     */
    boolean soloDirty;
    /**
     * Seconds since the last autosave; update calls saveSoloWorld and resets it at 30.
     */
    private float soloSaveTimer;
    /**
     * noLinkHintAt and noBlockHintAt hold GLFW times before which the same chat hint is not
     * repeated: 5 s for the no-connection hint and 2 s for the placement hints.
     */
    private double noLinkHintAt;
    private double noBlockHintAt;

    long window;
    /**
     * Framebuffer size in pixels, kept current by the resize callback; on scaled displays it can
     * differ from the window size that uiMouse uses.
     */
    int fbWidth;
    int fbHeight;

    boolean mouseCaptured;
    private double lastMouseX;
    private double lastMouseY;
    private double mouseDX;
    private double mouseDY;
    /**
     * Windowed position and size recorded just before entering fullscreen and restored on leaving;
     * 854 by 480 is used only if fullscreen is left before ever being entered.
     */
    private boolean fullscreen;
    private int windowX;
    private int windowY;
    private int windowW = 854;
    private int windowH = 480;
    /**
     * GLFW time until which cursor deltas and focus-loss pauses are ignored, set 0.5 s ahead by
     * each fullscreen toggle.
     */
    private double settleUntil;

    /**
     * Set by a left press in gameplay and cleared on release or when the cursor is released;
     * update calls updateDig each frame while it is set.
     */
    boolean digging;
    /**
     * Seconds toward the next online supply grant; update subtracts 60 instead of zeroing, so the
     * remainder carries over.
     */
    private float blockSupplyTimer;
    // С этой версии сервер понимает лестницы и блоки выше 8
    static final String LADDERS_FROM = "0.0.5.8";
    /**
     * IDs of shared snails this client spawned. receiveSnails uses them to notice a peer's list
     * that leaves one out, and then rebroadcasts.
     */
    private final Set<Long> mySnails = new HashSet<>();

    /**
     * init runs outside the try, so cleanup only runs once init has returned; an exception from
     * init propagates without it.
     */
    public void run() {
        init();
        try {
            loop();
        } finally {
            cleanup();
        }
    }

    /**
     * The order matters: the menu background world is built first, then the window and GL context,
     * and only after that the objects that need GL (renderers, HUD, movies).
     */
    void init() {
        PostMusic.start();
        // Marks the process offline before any Net instance is built; the property is set again at
        // the end of init and switched by the mode-change methods.
        System.setProperty("cytato.online", "false");

        // With explicit init, LWJGL waits for the GL.create call below, which hands it GLFW's
        // proc-address lookup for the EGL context requested in headless mode.
        if (Boolean.getBoolean("cytato.headless")) {
            System.setProperty("org.lwjgl.opengl.explicitInit", "true");
        }

        // Writes the accounts file right away; a failure is only reported in the menu and does not
        // stop startup.
        try {
            accounts.save();
        } catch (IOException error) {
            menu.error = "НЕ УДАЛОСЬ СОХРАНИТЬ ПРОФИЛЬ";
            System.err.println(error);
        }
        // Replaces the Net built by the field initializer with a fresh one before anything can use
        // it.
        net.close();
        net = new Net(world, steps);
        // Builds the world shown behind the main menu, then lifts the player 5 and pitches the
        // view 12; leaveWorld repeats these same steps.
        WorldGenerator.generate(world, 20261104L, 0);
        player.respawn();
        player.y += 5;
        player.pitch = 12;
        // Skipping the intro and advancing it a full second lets the menu scene start past the
        // intro.
        intro.skip();
        intro.update(1.0f);
        // Runs on JVM exit, on a different thread; saveSoloWorld is synchronized, so the hook
        // cannot overlap a save started by the game thread.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (active) {
                time.save();
                saveSoloWorld();
            }
        }, "save-world-time"));

        // Prints GLFW errors to stderr; cleanup later removes this callback and frees it.
        GLFWErrorCallback.createPrint(System.err).set();

        // The null platform lets GLFW start without a display when the headless property is set.
        if (Boolean.getBoolean("cytato.headless")) {
            glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
        }

        if (!glfwInit()) {
            throw new IllegalStateException("Не удалось запустить GLFW. Проверьте видеодрайвер.");
        }

        glfwDefaultWindowHints();
        // The window stays hidden until the GL context and renderers exist, then glfwShowWindow
        // reveals it.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        if (Boolean.getBoolean("cytato.headless")) glfwWindowHint(GLFW_CONTEXT_CREATION_API, GLFW_EGL_CONTEXT_API);

        window = glfwCreateWindow(1024, 576, "CytaTo POST 1.01 - Большой мир", 0, 0);
        if (window == 0) throw new IllegalStateException("Не удалось создать окно игры. Проверьте настройки экрана.");

        if (!Boolean.getBoolean("cytato.headless")) Branding.apply(window);

        // This callback fires only on later resizes, which is why the initial framebuffer size is
        // read explicitly below.
        glfwSetFramebufferSizeCallback(window, (w, width, height) -> {
            fbWidth = width;
            fbHeight = height;
        });
        // The window may not shrink below 640 by 360; the size is then set again to 1024 by 576
        // after the limits apply.
        glfwSetWindowSizeLimits(window, 640, 360, GLFW_DONT_CARE, GLFW_DONT_CARE);
        glfwSetWindowSize(window, 1024, 576);

        // Typed characters go to the menu when it is open and otherwise to chat; they are ignored
        // while startup movies play.
        glfwSetCharCallback(window, (w, codepoint) -> {
            if (startupMovies != null) return;
            if (menu.open()) menu.onChar(codepoint);
            else if (chat.isOpen()) chat.onChar(codepoint);
        });
        // Key and button events are handed to key and mouse, which apply the full routing order.
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> key(key, action));
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> mouse(button, action));
        // Wheel up (dy > 0) picks the previous hotbar slot and wheel down the next, for example
        // slot 3 becomes 2 on one notch up; the hotbar only scrolls in captured gameplay with chat
        // closed.
        glfwSetScrollCallback(window, (w, dx, dy) -> {
            if (startupMovies != null) return;
            if (menu.open()) menu.scroll(dy);
            else if (inventoryScreen.open) inventoryScreen.scroll(dy);
            else if (mouseCaptured && !chat.isOpen() && dy != 0) hand.select(hand.selected + (dy > 0 ? -1 : 1));
        });
        // The last position is updated even when deltas are dropped, so the first counted move
        // after settling is measured from the real cursor position rather than an old one.
        glfwSetCursorPosCallback(window, (w, x, y) -> {
            if (mouseCaptured && glfwGetTime() > settleUntil) {
                mouseDX += (x - lastMouseX);
                mouseDY += (y - lastMouseY);
            }
            lastMouseX = x;
            lastMouseY = y;
        });
        // Losing focus pauses only live gameplay with no chat or inventory open, and always
        // releases the cursor; focus changes within the settle window after a fullscreen toggle
        // are ignored.
        glfwSetWindowFocusCallback(window, (w, focused) -> {
            if (!focused && glfwGetTime() > settleUntil) {
                if (active && mouseCaptured && !chat.isOpen() && !inventoryScreen.open) menu.show(Menu.Page.PAUSE);
                setMouseCaptured(false);
            }
        });

        // Starting framebuffer size, needed because the resize callback above reports only
        // changes.
        int[] fbW = new int[1], fbH = new int[1];
        glfwGetFramebufferSize(window, fbW, fbH);
        fbWidth = fbW[0];
        fbHeight = fbH[0];

        // The context must be current before the swap interval and GL capabilities are set up,
        // since both apply to the current context.
        glfwMakeContextCurrent(window);
        FrameSettings.swap(settings.vsync ? 1 : 0);
        if (Boolean.getBoolean("cytato.headless")) GL.create(GLFW::glfwGetProcAddress);
        GL.createCapabilities();
        System.out.println("OpenGL: " + glGetString(GL_VERSION) + " | " + glGetString(GL_RENDERER));

        // WorldRenderer and Hud are created only now, after GL capabilities exist; the renderer
        // shares the furnaces registry for drawing.
        worldRenderer = new WorldRenderer(world);
        worldRenderer.furnaces = furnaces;
        hud = new Hud();

        glfwShowWindow(window);
        // Starts with a free cursor, because the first screen is the menu or the startup movies.
        setMouseCaptured(false);
        // Movies are skipped in headless mode. Their volume is the intro volume scaled by the
        // settings volume, for example 80 * 50 / 100 = 40. Any failure leaves startupMovies null,
        // so the game starts straight at the menu.
        if (!Boolean.getBoolean("cytato.headless"))
            try {
                int volume = Integer.parseInt(System.getProperty("cytato.intro.volume", "80"));
                startupMovies = new StartupMovies(StartupMovies.findMedia(), volume * settings.volume / 100);
            } catch (Exception e) {
                menu.error = "";
                System.err.println(e);
            }
        mods.load();
        // With movies playing, restoring fullscreen waits until render closes them.
        if (startupMovies == null && settings.fullscreen) toggleFullscreen();
        System.setProperty("cytato.online", "false");
    }

    /**
     * Saves the settings and reapplies vsync only once a window exists, because the swap interval
     * needs a current context.
     */
    void applySettings() {
        settings.save();
        if (window != 0) FrameSettings.swap(settings.vsync ? 1 : 0);
    }

    // События сети выполняются в игровом потоке и отбрасываются, если соединение уже сменилось
    private void networkEvent(Net source, Runnable event) {
        // The check runs when update polls the Runnable, not when it is queued, so an event from a
        // Net that has since been replaced, or one arriving after leaving the world, is dropped.
        fromNetwork.add(() -> {
            if (this.net == source && active) event.run();
        });
    }

    /**
     * Called only from startOnline, after the new Net is built and before net.start, so no events
     * are missed.
     */
    void attachNetworkListener() {
        // Captures this specific connection so every event can later be matched against the
        // current net field.
        Net source = net;
        net.setListener(new Net.Listener() {
            @Override
            public void chat(String name, String text, boolean admin) {
                networkEvent(source, () -> Game.this.chat.message(name, text, admin));
            }

            @Override
            public void adminCommand(String command) {
                networkEvent(source, () -> executeRemoteAdminCommand(command));
            }

            @Override
            public void worldReset() {
                // A server reset respawns the player and removes local snails before the
                // announcement is shown.
                networkEvent(source, () -> {
                    backToSpawn();
                    Game.this.chat.announce("МИР СЕРВЕРА СБРОШЕН!");
                });
            }

            @Override
            public void outdated(String version) {
                networkEvent(source, () -> {
                    Game.this.chat.announce("СЕРВЕР: НУЖНА ВЕРСИЯ " + version + "!");
                    Game.this.chat.system("ОБНОВИ ИГРУ В ЛАУНЧЕРЕ");
                });
            }

            @Override
            public void worldLoaded() {
                // After the server world arrives the player is moved only if the received blocks
                // now enclose them.
                networkEvent(source, () -> {
                    if (player.insideBlock()) player.respawn();
                });
            }

            @Override
            public void notice(String text) {
                networkEvent(source, () -> Game.this.chat.system(text));
            }
        });
    }

    /**
     * Earlier handlers consume the event and stop the chain: overlays, loading, movies, F11, menu,
     * screens, chat, mods, and finally gameplay keys, which need a press while a world is active.
     */
    void key(int key, int action) {
        if (TetrisScreen.key(this, key, action)) return;
        if (CreativeControls.key(this, key, action)) return;
        if (OresSystems.onKey(this, key, action)) return;
        if (PostMusic.onKey(key, action)) return;
        if (PostDeath.onKey(this, key, action)) return;
        // While loading only Escape works, and it abandons the world via leaveWorld.
        if (loading) {
            if (key == GLFW_KEY_ESCAPE && action == GLFW_PRESS) leaveWorld();
            return;
        }
        // During startup movies Escape skips them and every other key is swallowed.
        if (startupMovies != null) {
            if (key == GLFW_KEY_ESCAPE && action == GLFW_PRESS) startupMovies.skip();
            return;
        }
        if (key == GLFW_KEY_F11 && action == GLFW_PRESS) {
            toggleFullscreen();
            return;
        }
        // The menu receives both presses and auto-repeats, so held keys repeat in text fields and
        // lists.
        if (menu.open()) {
            if (action == GLFW_PRESS || action == GLFW_REPEAT) menu.key(this, key);
            return;
        }
        // close reports whether the screen actually closed; the cursor is recaptured only in that
        // case.
        if (furnaceScreen.open) {
            if (action == GLFW_PRESS && (key == GLFW_KEY_E || key == GLFW_KEY_ESCAPE) && furnaceScreen.close(this))
                setMouseCaptured(true);
            return;
        }
        if (inventoryScreen.open) {
            if (action == GLFW_PRESS && (key == GLFW_KEY_E || key == GLFW_KEY_ESCAPE) && inventoryScreen.close(this))
                setMouseCaptured(true);
            return;
        }
        // Backspace also acts on repeat so holding it deletes continuously, while all other chat
        // keys react only to the first press.
        if (chat.isOpen()) {
            if ((action == GLFW_PRESS || action == GLFW_REPEAT) && key == GLFW_KEY_BACKSPACE) chat.backspace();
            if (action != GLFW_PRESS) return;
            if (key == GLFW_KEY_ESCAPE) {
                chat.close();
                setMouseCaptured(true);
            }
            // Enter always recaptures the cursor, but only a non-empty line reaches
            // handleChatSubmit.
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) {
                String line = chat.takeSubmitted();
                if (!line.isEmpty()) handleChatSubmit(line);
                setMouseCaptured(true);
            }
            return;
        }
        // Mods see gameplay keys before the built-in bindings and can consume them.
        if (active && mods.key(key, action)) return;
        if (action == GLFW_PRESS && active) {
            if (key == GLFW_KEY_ESCAPE) {
                menu.show(Menu.Page.PAUSE);
                setMouseCaptured(false);
                return;
            }
            if (key == GLFW_KEY_E) {
                inventoryScreen.show(this, false);
                return;
            }
            // GLFW number key codes are consecutive, so key 1 maps to slot 0 and key 9 to slot 8.
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_9) {
                hand.select(key - GLFW_KEY_1);
                return;
            }
            if (key == GLFW_KEY_G) {
                spawnSnail();
                return;
            }
            if (key == GLFW_KEY_F5) {
                camera.cycle();
                return;
            }
            if (key == GLFW_KEY_Q) {
                // Q alone drops one item; with either Control key held it drops the whole stack.
                dropSelected(isKeyDown(GLFW_KEY_LEFT_CONTROL) || isKeyDown(GLFW_KEY_RIGHT_CONTROL));
                return;
            }
            // T and slash open chat with the second flag set and Enter opens it with the flag
            // cleared; slash also pre-fills the line with a slash.
            if (key == GLFW_KEY_T || key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER || key == GLFW_KEY_SLASH) {
                setMouseCaptured(false);
                chat.open(key == GLFW_KEY_SLASH ? "/" : "", key == GLFW_KEY_T || key == GLFW_KEY_SLASH);
            }
        }
    }

    // Курсор в виртуальных координатах интерфейса 854x480
    float[] uiMouse() {
        // The scale uses the window size, not the framebuffer, because cursor positions are
        // reported in window units: x = 512 in a 1024-wide window becomes 512 * Ui.WIDTH / 1024.
        // The max with 1 avoids dividing by zero when the window reports no size.
        double[] x = {0}, y = {0};
        int[] width = {854}, height = {480};
        glfwGetCursorPos(window, x, y);
        glfwGetWindowSize(window, width, height);
        return new float[]{(float) (x[0] * Ui.WIDTH / Math.max(1, width[0])),
                (float) (y[0] * Ui.HEIGHT / Math.max(1, height[0]))};
    }

    /**
     * Routing follows key: overlays first, then the menu and screens, and gameplay actions last;
     * PostActions sees every event but never stops the chain.
     */
    void mouse(int button, int action) {
        if (TetrisScreen.mouse(this, button, action)) return;
        if (PostDeath.onMouse(this, button, action)) return;
        // PostActions.mouse runs for every event and its result is ignored, so later handlers
        // always run too.
        PostActions.mouse(this, button, action);
        if (loading) return;
        if (startupMovies != null) return;
        // Release is handled before the press-only filter, so letting go of the button always
        // stops digging, even over a menu.
        if (button == GLFW_MOUSE_BUTTON_LEFT && action == GLFW_RELEASE) {
            digging = false;
            hand.resetDig();
        }
        // Everything below reacts only to presses.
        if (action != GLFW_PRESS) return;
        float[] cursor = uiMouse();
        boolean shift = isKeyDown(GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW_KEY_RIGHT_SHIFT);
        if (menu.open()) {
            if (button == GLFW_MOUSE_BUTTON_LEFT) menu.click(this, cursor[0], cursor[1]);
            return;
        }
        if (furnaceScreen.open) {
            furnaceScreen.click(this, button, shift, cursor[0], cursor[1]);
            return;
        }
        if (inventoryScreen.open) {
            inventoryScreen.click(this, button, shift, cursor[0], cursor[1]);
            return;
        }
        // A click in the world without a captured cursor opens the pause menu instead of digging
        // or placing.
        if (active && !chat.isOpen()) {
            if (!mouseCaptured) {
                menu.show(Menu.Page.PAUSE);
                return;
            }
            if (button == GLFW_MOUSE_BUTTON_LEFT) {
                digging = true;
                hand.swing();
            } else if (button == GLFW_MOUSE_BUTTON_RIGHT) {
                place();
            }
        }
    }

    /**
     * Uses the endpoint from the cytato.server system property, with a built-in default address.
     */
    void startOnline() {
        startOnline(System.getProperty("cytato.server", "broker.emqx.io:1883"));
    }

    /**
     * Clears both local rain levels along with the server-side weather state held by Net, so the
     * next session starts dry.
     */
    private void resetWeather() {
        rain.stop();
        adminRain = 0;
        rainNow = 0;
        Net.resetWeather();
    }

    /**
     * Switches between windowed and fullscreen on the primary monitor, persists the choice, and
     * starts a 0.5 s settle window for input.
     */
    void toggleFullscreen() {
        long monitor = glfwGetPrimaryMonitor();
        GLFWVidMode mode = monitor == 0 ? null : glfwGetVideoMode(monitor);
        // With no monitor or video mode nothing changes, including the fullscreen flag and the
        // saved setting.
        if (mode == null) return;
        // The settle window makes the cursor and focus callbacks ignore the jumps and focus
        // changes that the mode switch produces.
        settleUntil = glfwGetTime() + 0.5;
        if (!fullscreen) {
            // The windowed position and size must be read before switching, because the window
            // takes the monitor's size afterwards.
            int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
            glfwGetWindowPos(window, x, y);
            glfwGetWindowSize(window, w, h);
            windowX = x[0];
            windowY = y[0];
            windowW = w[0];
            windowH = h[0];
            glfwSetWindowMonitor(window, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
        } else {
            glfwSetWindowMonitor(window, 0, windowX, windowY, windowW, windowH, GLFW_DONT_CARE);
        }
        fullscreen = !fullscreen;
        settings.fullscreen = fullscreen;
        settings.save();
        // The swap interval is applied again after the monitor change so the vsync setting stays
        // in effect.
        FrameSettings.swap(settings.vsync ? 1 : 0);
        System.out.println(fullscreen
                ? "Полный экран: " + mode.width() + "x" + mode.height()
                : "Оконный режим включён.");
    }

    /**
     * Overlays are told first, then the flag changes. Releasing the cursor also stops digging and
     * saves the solo world, so pausing, opening chat or opening the inventory each cause a save.
     */
    void setMouseCaptured(boolean captured) {
        TetrisScreen.capture(this, captured);
        PostActions.capture(this, captured);
        mouseCaptured = captured;
        if (!captured) {
            digging = false;
            hand.resetDig();
            if (active) {
                time.save();
                saveSoloWorld();
            }
        }
        // A disabled cursor gives unlimited relative motion for looking around; raw motion is
        // requested only when the platform supports it.
        glfwSetInputMode(window, GLFW_CURSOR, captured ? GLFW_CURSOR_DISABLED : GLFW_CURSOR_NORMAL);
        if (captured && glfwRawMouseMotionSupported()) glfwSetInputMode(window, GLFW_RAW_MOUSE_MOTION, GLFW_TRUE);
        // Resetting the last position and pending deltas stops the switch itself from registering
        // as a mouse movement.
        double[] x = new double[1], y = new double[1];
        glfwGetCursorPos(window, x, y);
        lastMouseX = x[0];
        lastMouseY = y[0];
        mouseDX = 0;
        mouseDY = 0;
    }

    /**
     * Each iteration polls events, updates, renders and swaps, then sleeps to honour the frame
     * limit.
     */
    private void loop() {
        double lastTime = glfwGetTime();
        while (!glfwWindowShouldClose(window)) {
            double now = glfwGetTime();
            float frameTime = (float) (now - lastTime);
            // Simulation steps are capped at 0.1 s, so a 0.3 s hitch advances physics only 0.1 s,
            // while the FPS counter below still adds the full 0.3 s.
            float deltaTime = Math.min(frameTime, 0.1f);
            lastTime = now;

            glfwPollEvents();

            update(deltaTime);
            render();

            glfwSwapBuffers(window);

            frameCount++;
            fpsAge += frameTime;
            if (fpsAge >= 0.5f) {
                fps = frameCount / fpsAge;
                frameCount = 0;
                fpsAge = 0;
            }
            // The frame budget is 1e9 / fpsLimit ns, measured from the start of the frame: at 60
            // FPS, a frame that took 10 ms parks about 6.67 ms, and an overrun frame does not park
            // at all. A limit of 0 means unlimited.
            if (settings.fpsLimit > 0) {
                long nsLeft = (long) (1_000_000_000.0 / settings.fpsLimit)
                              - (long) ((glfwGetTime() - now) * 1_000_000_000.0);
                if (nsLeft > 0) LockSupport.parkNanos(nsLeft);
            }
        }
    }


    /**
     * Returns true when nothing needs saving (no active world, online play, or no save selected),
     * so callers can go on. On failure it returns false, marks the world dirty and reports the
     * error, and callers that switch worlds then stop.
     */
    synchronized boolean saveSoloWorld() {
        if (!active || net.online || currentSave == null) return true;

        try {
            // Files are written in order (world, player, fluids, mobs, furnaces, items); an
            // exception stops the sequence, so the files after the failing one keep their previous
            // contents.
            world.save(currentSave.worldFile());
            WorldStore.savePlayer(currentSave, player, hand, inventoryScreen.held, inventoryScreen.heldCount, inventoryScreen.heldDamage);
            liquids.save(currentSave.directory().resolve("fluids.dat"));
            mobs.save(currentSave.directory().resolve("mobs.dat"));
            furnaces.save(currentSave.directory().resolve("furnaces.dat"));
            drops.save(currentSave.directory().resolve("items.dat"));
            soloDirty = false;
            return true;
        } catch (IOException error) {
            soloDirty = true;
            System.err.println("Не удалось сохранить игру: " + error);
            menu.error = "НЕ УДАЛОСЬ СОХРАНИТЬ МИР. ПРОВЕРЬ ПАПКУ SAVES.";
            chat.system(menu.error);
            return false;
        }
    }

    private void backToSpawn() {
        player.respawn();
        player.restoredBlock = false;
        snails.list.clear();
    }

    /**
     * Online this depends on the connection state held by Net; the refusal hint is shown at most
     * once every 5 s.
     */
    boolean canEdit() {
        if (net.canEdit()) return true;
        if (glfwGetTime() > noLinkHintAt) {
            noLinkHintAt = glfwGetTime() + 5.0;
            chat.system("НЕТ СВЯЗИ С СЕРВЕРОМ: СТРОИТЬ И КОПАТЬ ПОКА НЕЛЬЗЯ");
        }
        return false;
    }

    /**
     * Offline it is always true. Online it is true only when the server publishes a minimum
     * version at or above LADDERS_FROM, going by Net.compareVersions; with no minimum set it is
     * false.
     */
    private boolean oldVersionsClosed() {
        if (!net.online) return true;
        String min = Net.minVersion();
        return !min.isEmpty() && Net.compareVersions(min, LADDERS_FROM) >= 0;
    }

    /**
     * Online-only grant, run when joining and every 60 s; a wooden pick is added only when the
     * hotbar holds none of the four pick types.
     */
    void giveSupplyBlocks() {
        if (!net.online) return;
        hand.add(World.GRASS, 25);
        hand.add(World.STONE, 25);
        hand.add(World.TORCH, 2);
        hand.add(World.LADDER, 6);
        // The wooden pick is added only if all four pick counts add up to zero.
        if (hand.count(Items.WOOD_PICK) + hand.count(Items.STONE_PICK) + hand.count(Items.IRON_PICK) + hand.count(Items.DIAMOND_PICK) == 0)
            hand.add(Items.WOOD_PICK, 1);
    }

    /**
     * Shares are rounded down and the torches take the remainder, so the sum always equals total:
     * 100 gives 36 grass, 36 stone, 15 planks, 8 ladders and 5 torches, while 2 gives only 2
     * torches. Offline it gives nothing.
     */
    void giveMix(int total) {
        if (!net.online) return;
        int first = total * 36 / 100;
        int second = total * 36 / 100;
        int third = total * 15 / 100;
        int fifth = total * 8 / 100;
        hand.add(World.GRASS, first);
        hand.add(World.STONE, second);
        hand.add(World.PLANKS, third);
        hand.add(World.LADDER, fifth);
        hand.add(World.TORCH, total - first - second - third - fifth);
    }

    /**
     * Handles text commands broadcast by an admin, arriving through the network event queue;
     * unrecognised commands are ignored.
     */
    void executeRemoteAdminCommand(String cmd) {
        if (cmd.equals("RESET")) {
            world.resetToDefault();
            backToSpawn();
            chat.announce("АДМИН СБРОСИЛ МИР СЕРВЕРА ДО СТАРТОВОЙ ПЛАТФОРМЫ!");
        } else if (cmd.startsWith("GIVEALL:")) {
            int count = parsePositiveInt(cmd.substring("GIVEALL:".length()), 100);
            giveMix(count);
            chat.announce("АДМИН ВЫДАЛ ВСЕМ ПО " + count + " БЛОКОВ!");
        } else if (cmd.startsWith("SAY:")) {
            chat.announce(cmd.substring("SAY:".length()));
        } else if (cmd.startsWith("KICKID:")) {
            // The limit of 3 keeps any colons in the name inside the third part. Only the client
            // whose selfId matches disconnects itself; the others just announce it.
            String[] parts = cmd.split(":", 3);
            if (parts.length == 3 && parts[1].equals(String.valueOf(net.selfId))) {
                net.kick();
                chat.announce("ТЫ БЫЛ ОТКЛЮЧЁН АДМИНИСТРАТОРОМ (ПЕРЕХОД В ОДИНОЧНЫЙ РЕЖИМ)");
            } else if (parts.length == 3) {
                chat.announce("ИГРОК " + parts[2] + " ОТКЛЮЧЁН АДМИНИСТРАТОРОМ");
            }
        }
    }

    // Сначала точное совпадение ника, затем по части ника
    private Net.RemotePlayer findPlayerByName(String name) {
        // The needle is lowercased once for the substring pass. Players with a null name are
        // skipped, and when several match, the first in the map's iteration order wins.
        String needle = name.toLowerCase();
        for (Net.RemotePlayer candidate : net.players.values())
            if (candidate.name != null && candidate.name.equalsIgnoreCase(name)) return candidate;
        for (Net.RemotePlayer candidate : net.players.values())
            if (candidate.name != null && candidate.name.toLowerCase().contains(needle)) return candidate;
        return null;
    }

    /**
     * Blank or null input and unparseable text return the fallback, which is not clamped; parsed
     * numbers are clamped to 2 to 2000, so "0" or "-5" gives 2 and "5000" gives 2000.
     */
    private static int parsePositiveInt(String value, int fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Math.max(2, Math.min(2000, Integer.parseInt(value.trim())));
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /**
     * The jump achievement needs upward velocity in the same frame the jump key is held, and the
     * height achievement needs the player to be standing on something at y of 5 or more.
     */
    void checkProgress(boolean jumped, boolean fell) {
        if (jumped && player.velocityY > 0) achievements.unlock("jump");
        if (fell) achievements.unlock("fall");
        if (player.onGround && player.y >= 5) achievements.unlock("height");
    }

    /**
     * Throws items from the selected slot toward where the player faces; the slot shrinks only if
     * the drop actually spawned.
     */
    void dropSelected(boolean whole) {
        int slot = hand.selected;
        byte item = hand.inventory.item(slot);
        // min(1, amount) makes a single drop from an empty slot an amount of 0 rather than 1.
        int amount = whole ? hand.inventory.amounts[slot] : Math.min(1, hand.inventory.amounts[slot]);
        if (throwItem(item, amount, hand.inventory.damage[slot])) {
            hand.inventory.set(slot, item, hand.inventory.amounts[slot] - amount, hand.inventory.damage[slot]);
            hand.sync();
        }
    }

    /**
     * A one-shot break of the targeted block, ignoring dig progress; it does nothing during the
     * intro logo or without edit rights.
     */
    void dig() {
        if (intro.showsLogo() || !canEdit()) return;
        hand.swing();
        int[] target = Hand.target(player, world);
        if (target != null) harvest(target);
    }

    /**
     * Online, a newly spawned snail is marked shared, remembered as this client's own, and the
     * trimmed shared list is broadcast at once.
     */
    void spawnSnail() {
        if (intro.showsLogo()) return;
        if (snails.spawn(player, world) && net.online) {
            snails.last.shared = true;
            mySnails.add(snails.last.id);
            snails.trimShared();
            net.sendSnails(snails.sharedAlive());
        }
    }

    /**
     * Drains every pending snail list and merges each note into the local shared snails.
     */
    private void receiveSnails() {
        boolean lostMine = false;
        for (Net.SnailList list = net.pollSnails(); list != null; list = net.pollSnails()) {
            Set<Long> known = new HashSet<>();
            for (Net.SnailNote note : list.snails()) {
                known.add(note.id());
                snails.addShared(note.id(), note.born(), note.seed(),
                        note.x(), note.y(), note.z(), world, Net.now());
            }
            // Only lists from other clients count as proof of loss, since this client's own echoed
            // lists would always include its snails.
            if (list.from() != net.selfId) for (Snails.Snail mine : snails.sharedAlive())
                if (mySnails.contains(mine.id) && !known.contains(mine.id)) lostMine = true;
        }
        // At most one rebroadcast per update, however many lists left out this client's snails.
        if (lostMine) net.sendSnails(snails.sharedAlive());
    }

    boolean isKeyDown(int key) {
        return glfwGetKey(window, key) == GLFW_PRESS;
    }

    /**
     * Startup movies and the loading screen each take over the whole frame, but overlays are still
     * drawn on top in every path.
     */
    void render() {
        if (startupMovies != null) {
            startupMovies.tick();
            if (!startupMovies.finished()) {
                startupMovies.render(fbWidth, fbHeight);
                OresSystems.render(this);
                DebugOverlay.render(this);
                CombatItems.render(this);
                PostDeath.render(this);
                TetrisScreen.render(this);
                return;
            }

            // Once the movies finish they are closed and dropped, and fullscreen is restored here
            // because init postponed it.
            startupMovies.close();
            startupMovies = null;
            if (settings.fullscreen) toggleFullscreen();
        }
        Textures.animate(glfwGetTime());
        // While loading, the loading screen replaces the world view; renderLoading itself decides
        // when loading ends.
        if (loading) {
            renderLoading();
            OresSystems.render(this);
            DebugOverlay.render(this);
            CombatItems.render(this);
            PostDeath.render(this);
            TetrisScreen.render(this);
            return;
        }
        // The viewport follows the framebuffer size, so resizes take effect from this frame.
        glViewport(0, 0, fbWidth, fbHeight);
        if (intro.showsLogo()) {
            intro.renderLogo(fbWidth, fbHeight);
        } else {
            double minute = time.minutesOfDay();
            float[] skyColor = Sky.skyColor(minute);
            FluidView.tintSky(skyColor, rainNow, minute, this);
            glClearColor(skyColor[0], skyColor[1], skyColor[2], 1.0f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            setupCamera();
            sky.clouds = rainNow;
            sky.cloudColor = skyColor;
            FluidView.renderSky(sky, camera.pitch, camera.yaw, minute, time.moonPhase());

            // Lighting is raised toward 1 by the brightness setting, at most 70% of the way: world
            // light 0.4 dimmed by no rain, at brightness 50, gives 0.4 + 0.6 * 0.5 * 0.7 = 0.61.
            float weatherLight = Rain.dim(Sky.worldLight(minute), rainNow);
            float brightness = weatherLight
                               + (1.0f - weatherLight) * settings.brightness / 100f * 0.7f;
            // Linear fog ends one chunk past the view radius and starts one chunk inside it, but
            // no closer than 8: 8 chunks gives 112 to 144 blocks.
            if (settings.fog) {
                glEnable(GL_FOG);
                glFogi(GL_FOG_MODE, GL_LINEAR);
                glFogf(GL_FOG_START, Math.max(8, (settings.chunks - 1) * 16));
                glFogf(GL_FOG_END, settings.chunks * 16 + 16);
                glFogfv(GL_FOG_COLOR, new float[]{skyColor[0], skyColor[1], skyColor[2], 1.0f});
            }
            FluidView.fog(this);
            worldRenderer.render(brightness, player, settings, camera);

            // The player's own avatar is drawn only in camera modes where Camera says it is
            // visible.
            if (active && camera.visibleAvatar())
                PostActions.avatar(player, accounts.current().skin(), walkPhase, hand.selectedBlock(), brightness);
            drops.render(player, settings.chunks, brightness);
            // Mobs exist only in solo play, so they are drawn only there.
            if (active && !net.online) mobs.render(player, settings.chunks, brightness);
            OresBeds.render(this);
            combatEffects.render();
            snails.render(brightness);
            net.render(player, brightness);
            LanPlay.render(this);
            worldRenderer.renderWater(settings);
            rain.render(player, world, active ? rainNow : 0.0f,
                    time.total(), brightness);
            // Crack overlays appear only on solid targets, while the outline call always runs,
            // even with a null target.
            if (mouseCaptured) {
                int[] target = Hand.target(player, world);
                if (target != null && world.isSolid(target[0], target[1], target[2]))
                    Hand.drawCracks(target, hand.digProgress);
                Hand.drawOutline(target, fbHeight, world);
            }
            if (active && !menu.open() && !inventoryScreen.open && !furnaceScreen.open) {
                // The held item is drawn only in first-person mode and is lit by whichever is
                // brighter, daylight or nearby torches at eye height.
                if (camera.mode == 0)
                    PostActions.renderHand(
                            hand, fbWidth, fbHeight,
                            Math.max(brightness, worldRenderer.torchLight(player.x,
                                    player.y + player.eye, player.z)), this);
                hud.health = player.health;

                FluidView.overlay(this);
                hud.render(fbWidth, fbHeight, mouseCaptured, stats.falls, hand, net.online && !net.isKicked(), net.onlineCount(), net.isConnected(), time, chat);
                achievements.render(fbWidth, fbHeight, true);
                Ui.begin(fbWidth, fbHeight);
                // The red flash fades with the hurt timer, with alpha equal to hurtTimer * 0.28.
                if (player.hurtTimer > 0)
                    Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0.8f, 0.03f, 0.02f,
                            player.hurtTimer * 0.28f);
                if (player.burn > 0)
                    Ui.rect(0, 435, Ui.WIDTH, 45, 1f, 0.22f, 0.01f, 0.3f);
                mods.renderHud();
                // The FPS line shows the chunks actually drawn against those counted as visible.
                if (settings.showFps)
                    Ui.fit("FPS: " + (int) fps + "  ЧАНКИ: "
                           + worldRenderer.drawnChunks + " / " + worldRenderer.visibleChunks,
                            565, 12, 278, 1.5f, 1f, 1f, 1f);
            }

            // The menu and screens are drawn after the HUD so they appear on top; the intro
            // darkness comes last and covers everything.
            float[] cursor = uiMouse();
            if (menu.open()) menu.render(this, cursor[0], cursor[1]);
            if (inventoryScreen.open) inventoryScreen.render(this, cursor[0], cursor[1]);
            if (furnaceScreen.open) furnaceScreen.render(this, cursor[0], cursor[1]);
            if (!intro.finished()) intro.renderDarkness(fbWidth, fbHeight);
        }
        // Overlays run last on the normal path as well, matching the early-return paths above.
        OresSystems.render(this);
        DebugOverlay.render(this);
        CombatItems.render(this);
        PostDeath.render(this);
        TetrisScreen.render(this);
    }

    /**
     * The world is rendered first, with warming on, only to drive chunk mesh building; the glClear
     * below paints over that image.
     */
    private void renderLoading() {
        setupCamera();
        worldRenderer.warming = true;
        // Full brightness is used because this pass exists only for mesh building.
        worldRenderer.render(1.0f, player, settings, camera);
        int radius = settings.chunks;
        int neededTotal = worldRenderer.loadingTotal(player, radius);
        int neededDone = worldRenderer.loadingCount(player, radius, true);
        int visualDone = worldRenderer.loadingCount(player, radius + 1, false);
        int visualTotal = worldRenderer.loadingTotal(player, radius + 1);
        // Readiness is checked before drawing, so the frame that finishes loading still shows the
        // loading screen once.
        if (worldRenderer.loadingReady(player, radius)
            && loadingAge >= (Boolean.getBoolean("cytato.headless") ? 0 : 5)) {
            loading = false;
            worldRenderer.warming = false;
            sounds.load();
            if (spawnInitial) {
                mobs.spawnNear(world, player, time.minutesOfDay(), true);
                spawnInitial = false;
            }

            // A stack still held on the cursor from the save reopens the inventory instead of
            // capturing the mouse.
            if (inventoryScreen.heldCount > 0) inventoryScreen.show(this, false);
            else setMouseCaptured(true);
            mods.enterWorld();
            saveSoloWorld();
        }

        glClearColor(0.045f, 0.035f, 0.060f, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        Ui.begin(fbWidth, fbHeight);
        // 28 by 16 tiles of 32 units cover 896 by 512, slightly more than the 854 by 480
        // interface, with a small repeating variation in tone.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 28; x++) {
            float tone = 0.050f + ((x * 13 + y * 7 + x * y) % 9) * 0.003f;
            Ui.rect(x * 32, y * 32, 32, 32, tone * 1.2f, tone, tone * 1.35f, 1);
        }
        Ui.center("ПОДГОТОВКА МИРА", 75, 3.5f, 1, 1, 1);
        Ui.center("CYTATO POST 1.01", 108, 1.6f, 0.68f, 0.56f, 0.88f);

        // Chunk coordinates are block coordinates shifted right by 4, meaning 16-block chunks.
        int centerX = (int) player.x >> 4;
        int centerZ = (int) player.z >> 4;
        // The map has (2r + 1) cells per side and is at most about 148 units wide: radius 8 gives
        // 148 / 17, capped to 8; radius 12 gives about 5.92.
        float cell = Math.min(8.0f, 148.0f / (radius * 2 + 1));
        // Centred on x = 427, half of the 854-unit interface width.
        float mapX = 427.0f - (radius * 2 + 1) * cell / 2.0f;
        float mapY = 147.0f;
        for (int z = -radius; z <= radius; z++) for (int x = -radius; x <= radius; x++) {
            World.Chunk chunk = world.loaded(centerX + x, centerZ + z);
            boolean ready = chunk != null && worldRenderer.meshReady(chunk);
            Ui.rect(mapX + (x + radius) * cell, mapY + (z + radius) * cell,
                    cell - 1, cell - 1,
                    ready ? 0.57f : (chunk != null ? 0.32f : 0.12f),
                    ready ? 0.40f : (chunk != null ? 0.29f : 0.10f),
                    ready ? 0.87f : (chunk != null ? 0.42f : 0.17f), 1);
        }
        // The bar mixes both counts: 150 done of 650 in total fills 348 * 0.23, about 80 units.
        // The max with 1 avoids dividing by zero.
        float progress = (float) (visualDone + neededDone)
                         / Math.max(1, neededTotal + visualTotal);
        Ui.rect(253, 320, 348, 9, 0.17f, 0.13f, 0.22f, 1);
        Ui.rect(253, 320, 348 * progress, 9, 0.63f, 0.40f, 0.92f, 1);
        Ui.center("ЛАНДШАФТ: " + visualDone + " / " + visualTotal
                  + "   ЧАНКИ: " + neededDone + " / " + neededTotal, 347, 1.6f, 0.82f, 0.78f, 0.90f);
        Ui.center(world.ioError == null ? "ЗАГРУЖАЕМ ЧАНКИ И СОХРАНЁННЫЕ ДАННЫЕ"
                : "ОШИБКА: " + world.ioError, 381, 1.5f, 0.72f, 0.66f, 0.78f);
        Ui.center("ESC - ВЕРНУТЬСЯ В МЕНЮ", 438, 1.4f, 0.55f, 0.50f, 0.61f);
    }

    /**
     * Builds a perspective frustum from the FOV setting and view radius, then applies pitch, yaw
     * and the camera translation.
     */
    private void setupCamera() {
        camera.update(player, world);
        glMatrixMode(GL_PROJECTION);
        glLoadIdentity();
        // A zero framebuffer height (for example while minimised) falls back to an aspect ratio of
        // 1.
        double aspect = fbHeight > 0 ? (double) fbWidth / fbHeight : 1.0;
        double near = 0.05;
        // The far plane lies 48 blocks past the view radius: 8 chunks gives 176.
        double far = settings.chunks * 16 + 48;
        // Half the frustum height at the near plane: a FOV of 70 gives 0.05 * tan(35 degrees),
        // about 0.035.
        double top = near * Math.tan(Math.toRadians(settings.fov) / 2);
        glFrustum(-top * aspect, top * aspect, -top, top, near, far);
        glMatrixMode(GL_MODELVIEW);
        glLoadIdentity();
        PostDeath.camera();
        // Pitch is applied before yaw so that looking up tilts around the camera's own horizontal
        // axis after turning.
        glRotatef(camera.pitch, 1, 0, 0);
        glRotatef(camera.yaw, 0, 1, 0);
        glTranslated(-camera.x, -camera.y, -camera.z);
    }

    /**
     * Overlays, music, movies and mods stop first; the network is closed before the final save so
     * no remote edits arrive during it.
     */
    void cleanup() {
        TetrisScreen.leave(this);
        CreativeControls.reset(this);

        PostMusic.stop();
        PostSkinModel.close();
        if (startupMovies != null) {
            startupMovies.close();
            startupMovies = null;
        }
        Branding.close();
        mods.close();
        settings.save();
        net.close();

        // Time and the solo world are saved before the world and renderer close, because saving
        // reads them.
        time.save();
        saveSoloWorld();
        steps.close();
        rain.close();
        sounds.close();
        MobModels.close();
        if (worldRenderer != null) worldRenderer.close();
        world.close();
        glfwFreeCallbacks(window);
        glfwDestroyWindow(window);
        glfwTerminate();
        // Removing the error callback returns the one installed in init, which is then freed.
        GLFWErrorCallback previous = glfwSetErrorCallback(null);
        if (previous != null) previous.free();
    }

    /**
     * Saves the current world, backs up the chosen save folder, loads its world and side files,
     * then enters the loading state; any failure returns with a menu error.
     */
    void openWorld(WorldStore.Save save, boolean soloDirty) {
        CreativeControls.reset(this);
        // If the current world cannot be saved, nothing is switched.
        if (!saveSoloWorld()) return;
        // Clearing these first makes any save triggered further on a no-op until the new world is
        // fully loaded.
        active = false;
        currentSave = null;
        try {
            // The backup is taken before the world is read, and a failed backup cancels the
            // opening.
            AtomicSaves.backupWorld(save.directory());
        } catch (IOException error) {
            menu.error = "Не удалось создать резервную копию мира";
            return;
        }
        mods.leaveWorld();
        // When soloDirty is true the world already in memory is kept and the file is not read.
        if (!soloDirty && !world.load(save.worldFile())) {
            menu.error = "МИР ПОВРЕЖДЁН ИЛИ НЕДОСТУПЕН";
            return;
        }
        // The old connection is closed and its queued events cleared, so nothing from it runs in
        // the new world.
        net.close();
        fromNetwork.clear();
        resetWeather();
        System.setProperty("cytato.online", "false");
        net = new Net(world, steps);
        liquids.clear();
        mobs.clear();
        combatEffects.clear();
        loading = false;
        attackCooldown = 0;
        drops.clear();
        camera.mode = 0;
        starGaze = 0;
        hand.clear();
        hand.survival = true;
        inventoryScreen.reset();
        furnaceScreen.reset();
        snails.list.clear();
        OresSystems.prepare(this, save);
        // The player is respawned and healed first, so a save without player data still leaves a
        // valid state; loadPlayer then overwrites what it finds.
        player.respawn();
        player.health = 20;
        player.resetDamage();
        // Damage state is reset again after loading, since loadPlayer may have set it.
        try {
            WorldStore.loadPlayer(save, player, hand, inventoryScreen);
            player.resetDamage();
            liquids.load(save.directory().resolve("fluids.dat"));
            mobs.load(save.directory().resolve("mobs.dat"), world);
            // Read after mobs.load: a save without a mobs file gets a first population once
            // loading ends.
            spawnInitial = !Files.isRegularFile(save.directory().resolve("mobs.dat"));
            furnaces.load(save.directory().resolve("furnaces.dat"), world);
            drops.load(save.directory().resolve("items.dat"), world);
            WorldStore.backupForUpgrade(save);
        } catch (IOException error) {
            menu.error = "НЕ УДАЛОСЬ ПРОЧИТАТЬ СОХРАНЕНИЕ МИРА";
            System.err.println(error);
            return;
        }
        // A stored position inside a block or far below the world, or a dead player, is replaced
        // by a fresh respawn at full health.
        if (player.insideBlock() || player.y < -40 || player.health <= 0) {
            player.respawn();
            player.health = 20;
        }
        time = WorldTime.load(save.timeFile());
        currentSave = save;
        PostWaypoints.reset();
        PostDeath.clear();
        active = true;
        this.soloDirty = soloDirty;
        // Loading starts with chunks streamed one ring past the view radius, matching the radius +
        // 1 visual count in renderLoading.
        loading = true;
        loadingAge = 0;
        worldRenderer.warming = true;
        world.stream(player.x, player.z, settings.chunks + 1);
        blockSupplyTimer = 0;
        soloSaveTimer = 0;
        menu.page = null;
        chat.clear();
        setMouseCaptured(false);
        // Writes the newly opened save straight away, now that currentSave and active are set.
        saveSoloWorld();
    }

    /**
     * Joins a server: it saves, parses the address, replaces Net with an attached listener, resets
     * the world and inventory, then starts the connection.
     */
    void startOnline(String value) {
        if (!saveSoloWorld()) return;

        ServerList.Address address;
        try {
            // A bad address stops here with its message, and nothing has been reset yet.
            address = ServerList.parse(value);
        } catch (IllegalArgumentException error) {
            menu.error = error.getMessage();
            return;
        }
        OresSystems.clear(player);
        mods.leaveWorld();
        net.close();
        fromNetwork.clear();
        resetWeather();
        System.setProperty("cytato.server", address.endpoint());
        System.setProperty("cytato.online", "true");
        net = new Net(world, steps);
        // The listener is attached before net.start below, so the earliest server events are
        // queued.
        attachNetworkListener();

        loading = false;
        worldRenderer.warming = false;
        liquids.clear();
        mobs.clear();
        combatEffects.clear();
        sounds.stop();
        // Online play always starts from the default world and the server's blocks arrive later;
        // supply blocks are granted after the hand is cleared so they are not wiped.
        world.resetToDefault();
        player.respawn();
        player.resetDamage();
        hand.clear();
        hand.survival = true;
        giveSupplyBlocks();
        inventoryScreen.reset();
        furnaceScreen.reset();
        furnaces.clear();
        drops.clear();
        camera.mode = 0;
        snails.list.clear();

        // With no current save, online sessions never write solo files.
        currentSave = null;
        time = WorldTime.load();
        time.goOnline();
        active = true;
        blockSupplyTimer = 0;
        menu.page = null;
        chat.clear();
        chat.system("СЕРВЕР: " + address.endpoint() + ". T - ЧАТ.");
        chat.system("НОВЫЕ МИРЫ И ВЕРСТАК ДОСТУПНЫ В ОДИНОЧНОЙ ИГРЕ.");
        worldRenderer.prepare(player, settings);
        // The renderer is prepared before the connection starts, and mods are told last, once the
        // world is live.
        net.start();
        setMouseCaptured(true);
        mods.enterWorld();
    }

    /**
     * Saves and leaves the current world, builds a fresh offline Net and the menu background
     * world, and returns to the main menu; nothing changes if the save fails.
     */
    void leaveWorld() {
        TetrisScreen.leave(this);
        CreativeControls.reset(this);
        if (!saveSoloWorld()) return;

        OresSystems.clear(player);

        PostDeath.clear();
        mods.leaveWorld();
        loading = false;
        worldRenderer.warming = false;
        liquids.clear();
        mobs.clear();
        combatEffects.clear();
        sounds.stop();
        time.save();
        net.close();
        fromNetwork.clear();
        resetWeather();
        active = false;
        currentSave = null;
        System.setProperty("cytato.online", "false");
        net = new Net(world, steps);
        time = WorldTime.load();

        inventoryScreen.reset();
        furnaceScreen.reset();
        furnaces.clear();
        drops.clear();
        camera.mode = 0;
        hand.clear();

        snails.list.clear();
        chat.clear();
        soloDirty = false;

        // Rebuilds the same background scene that init sets up.
        WorldGenerator.generate(world, 20261104L, 0);
        player.respawn();
        player.y += 5;
        player.pitch = 12;
        menu.show(Menu.Page.MAIN);
        setMouseCaptured(false);
    }

    /**
     * Each early return clears mouse deltas, so motion gathered while paused is not applied later
     * as a sudden turn.
     */
    void update(float deltaTime) {
        // An active Tetris overlay freezes all simulation, including CreativeControls.
        if (TetrisScreen.tick(this, deltaTime)) return;
        CreativeControls.tick(this, deltaTime);
        if (LanPlay.deathPause(this)) return;
        if (startupMovies != null) {
            rain.stop();
            mouseDY = mouseDX = 0;
            return;
        }
        mods.pump();
        if (loading) {
            rain.stop();

            loadingAge += deltaTime;
            mouseDY = mouseDX = 0;
            return;
        }
        if (!active) {
            rain.stop();

            player.yaw += deltaTime * 3;
            player.yaw %= 360;
            mouseDY = mouseDX = 0;
            return;
        }
        // Solo play pauses while LanPlay reports a pause; only the hand animation keeps running.
        if (!net.online && LanPlay.pause(menu)) {
            rain.stop();
            hand.update(deltaTime);
            mouseDY = mouseDX = 0;
            return;
        }
        // Network events run before any simulation, so chat, resets and admin commands from the
        // server take effect in this frame.
        for (Runnable event = fromNetwork.poll(); event != null; event = fromNetwork.poll())
            event.run();

        mods.tick(deltaTime);
        attackCooldown = Math.max(0, attackCooldown - deltaTime);
        combatEffects.update(deltaTime);
        intro.update(deltaTime);
        hand.update(deltaTime);
        achievements.update(deltaTime);
        chat.update(deltaTime);
        // Solo mode runs its own clock, snails and furnaces, while online mode follows server time
        // and shared snails.
        if (!net.online) {
            time.update(deltaTime);
            snails.update(deltaTime, world, false, 0);
            furnaces.update(world, deltaTime);
        }
        if (net.online && !intro.showsLogo()) {
            time.updateOnline();
            receiveSnails();
            snails.update(deltaTime, world, true, Net.now());
        }
        if (!intro.showsLogo() && net.online) {
            blockSupplyTimer += deltaTime;
            // Subtracting 60 keeps the leftover time, so grants stay on a 60-second rhythm
            // regardless of frame length.
            if (blockSupplyTimer >= 60f) {
                blockSupplyTimer -= 60f;
                giveSupplyBlocks();
                chat.system("+25 ТРАВЫ, +25 КАМНЯ, +2 ФАКЕЛА, +6 ЛЕСТНИЦ");
            }
        }

        float moveForward = 0;
        float moveRight = 0;
        boolean wantJump = false;
        boolean sneaking = false;
        boolean sprinting = false;
        // Movement and look input are read only with a captured cursor, chat closed and the intro
        // logo gone; otherwise dig progress is reset.
        if (mouseCaptured && !chat.isOpen() && !intro.showsLogo()) {
            player.turn((float) (mouseDX * MOUSE_SENSITIVITY * settings.sensitivity / 100.0),
                    (float) (mouseDY * MOUSE_SENSITIVITY * settings.sensitivity / 100.0));
            if (isKeyDown(GLFW_KEY_W)) moveForward++;
            if (isKeyDown(GLFW_KEY_S)) moveForward--;
            if (isKeyDown(GLFW_KEY_D)) moveRight++;
            if (isKeyDown(GLFW_KEY_A)) moveRight--;
            wantJump = isKeyDown(GLFW_KEY_SPACE);
            sneaking = isKeyDown(GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW_KEY_RIGHT_SHIFT);
            sprinting = isKeyDown(GLFW_KEY_LEFT_CONTROL) || isKeyDown(GLFW_KEY_RIGHT_CONTROL);
            if (digging) updateDig(deltaTime);
            else hand.resetDig();
        } else hand.resetDig();
        // Deltas are always cleared after use, so each cursor movement is applied exactly once.
        mouseDX = mouseDY = 0;

        double prevX = player.x;
        double prevZ = player.z;
        // The position before the move feeds the footstep logic and the walk phase.
        boolean fell = player.update(deltaTime, moveForward, moveRight, wantJump, sneaking, sprinting);
        steps.update(player, world, prevX, prevZ, sneaking);
        // Only horizontal distance counts, so falling or jumping in place does not advance the
        // walk animation.
        walkPhase += (float) Math.hypot(player.x - prevX, player.z - prevZ) * 2.5f;
        if (!net.online) {
            liquids.update(deltaTime, player, settings.chunks);
            mobs.update(this, deltaTime);
        }
        // Pending damage is taken once: its sound plays, it is zeroed, and healthTimer restarts.
        if (player.pendingDamage > 0) {
            sounds.player(player.lastFall, player.pendingDamage);
            player.pendingDamage = 0;
            healthTimer = 0;
        }
        drops.update(this, deltaTime);
        OresSystems.tick(this, deltaTime);
        healthTimer += deltaTime;
        // Automatic rain comes from total world time and is always 0 while the intro logo shows.
        rainNow = intro.showsLogo() ? 0 : Rain.intensity(time.total());
        String rainMode = Net.rainMode();
        // A forced server weather mode overrides the automatic value, but moves toward it
        // gradually.
        if (net.online && !rainMode.equals("auto")) {
            float adminTarget = rainMode.equals("on") ? 1 : 0;
            // The change is clamped to deltaTime / 6 per frame, so a full swing from 0 to 1 takes
            // 6 s; at 0.05 s per frame each step is at most about 0.0083.
            adminRain += Math.max(-deltaTime / 6f, Math.min(deltaTime / 6f, adminTarget - adminRain));
            rainNow = intro.showsLogo() ? 0 : adminRain;
        } else {
            // In auto mode adminRain follows the automatic level, so a later forced mode ramps
            // from what is already shown.
            adminRain = rainNow;
        }
        // Offline, rain styles need captured gameplay without chat; online they are always ready.
        boolean rainStylesReady = net.online || mouseCaptured && !chat.isOpen();
        rain.update(deltaTime, rainNow, player, world, rainStylesReady && !intro.showsLogo());
        if (rainNow > 0.5f && rain.sheltered && player.onGround)
            achievements.unlock("roof");
        net.update(deltaTime, player, sneaking, !hand.swingFinished());
        if (fell) stats.addFall();
        // When the player restores a block, the change is marked for saving and grass at 127, 0,
        // 127 is sent to the network.
        if (player.restoredBlock) {
            player.restoredBlock = false;
            soloDirty = true;
            net.sendBlock(127, 0, 127, World.GRASS);
        }
        // Stars count only when looking steeply up (pitch below -70) with star visibility above
        // 0.8; 3 s of this unlocks the achievement.
        if (player.pitch < -70 && Sky.starVisibility(time.minutesOfDay(), rainNow) > 0.8f && !intro.showsLogo()) {
            starGaze += deltaTime;
            if (starGaze >= 3) achievements.unlock("stars");
        } else starGaze = 0;
        checkProgress(wantJump, fell);

        // Autosave every 30 s; the timer goes back to 0, so any excess time is dropped.
        soloSaveTimer += deltaTime;
        if (soloSaveTimer >= 30f) {
            soloSaveTimer = 0;
            saveSoloWorld();
        }
    }

    /**
     * Chat commands, LAN play and OresSystems get the line first; only lines they do not take
     * reach the admin commands here.
     */
    void handleChatSubmit(String line) {
        if (ChatCommands.submit(this, line)) return;
        if (LanPlay.submit(this, line)) return;
        if (OresSystems.command(this, line)) return;
        if (line.startsWith("/")) {
            // Splits into the command and the rest: "/GIVE all 50" gives command "give" and
            // argument "all 50".
            String[] parts = line.substring(1).trim().split("\\s+", 2);
            String command = parts[0].toLowerCase();
            String argument = parts.length > 1 ? parts[1].trim() : "";

            // Offline, /give is refused before the admin check, so non-admins get the same answer.
            if (!net.online && command.equals("give")) {
                chat.system("ВЫДАЧА ПРЕДМЕТОВ ДОСТУПНА ТОЛЬКО НА СЕРВЕРЕ");
                return;
            }

            // /clear works for everyone, before the admin check.
            if (command.equals("clear")) {
                chat.clear();
                return;
            }

            if (!Admin.isAdmin()) {
                chat.system("НЕТ ПРАВ АДМИНИСТРАТОРА (КЛЮЧ ТОЛЬКО НА КОМПЬЮТЕРЕ СОЗДАТЕЛЯ)");
                return;
            }

            // These commands only make sense with a server; /reset counts as online-only just
            // while connected, and offline it resets the local world.
            boolean onlineOnly = command.equals("say") || command.equals("kick")
                                 || command.equals("weather") || command.equals("time")
                                 || command.equals("minver")
                                 || (command.equals("give") && argument.toLowerCase().startsWith("all"))
                                 || (command.equals("reset") && net.online);

            if (onlineOnly && !net.isConnected()) {
                chat.system("КОМАНДА НЕ ОТПРАВЛЕНА: НЕТ СВЯЗИ С СЕРВЕРОМ");
                return;
            }

            switch (command) {
                case "say":
                    if (argument.isEmpty()) {
                        chat.system("ИСПОЛЬЗОВАНИЕ: /SAY <ТЕКСТ ОБЪЯВЛЕНИЯ>");
                        return;
                    }
                    chat.announce(argument);
                    net.sendAdmin("SAY:" + argument);
                    return;

                case "give":
                    if (argument.toLowerCase().startsWith("all")) {
                        // Skips the three letters of "all": argument "all 50" leaves " 50", which
                        // trims to 50.
                        int count = parsePositiveInt(argument.substring(3).trim(), 100);
                        giveMix(count);
                        net.sendAdmin("GIVEALL:" + count);
                        chat.announce("АДМИН ВЫДАЛ ВСЕМ ПО " + count + " БЛОКОВ!");
                    } else {
                        int count = parsePositiveInt(argument, 100);
                        giveMix(count);
                        chat.system("АДМИН: ВЫДАНО +" + count + " БЛОКОВ");
                    }
                    return;

                case "tp":
                    // With no name, the player is moved to the platform centre at 127.5, 2, 127.5
                    // and their fall speed is cleared.
                    if (argument.isEmpty()) {
                        player.x = 127.5;
                        player.y = 2;
                        player.z = 127.5;
                        player.velocityY = 0;
                        chat.system("ТЕЛЕПОРТ В ЦЕНТР ПЛАТФОРМЫ");
                    } else {
                        Net.RemotePlayer target = findPlayerByName(argument);
                        if (target != null) {
                            player.x = target.x;
                            player.y = target.y;
                            player.z = target.z;
                            player.velocityY = 0;
                            chat.system("ТЕЛЕПОРТ К ИГРОКУ " + target.name);
                        } else {
                            chat.system("ИГРОК НЕ НАЙДЕН: " + argument);
                        }
                    }
                    return;

                case "kick":
                    if (argument.isEmpty()) {
                        chat.system("ИСПОЛЬЗОВАНИЕ: /KICK <НИК>");
                        return;
                    }
                    Net.RemotePlayer target = findPlayerByName(argument);
                    if (target != null) {
                        // Both a name-based and an ID-based kick are sent;
                        // executeRemoteAdminCommand handles only the KICKID form.
                        net.sendAdmin("KICK:" + target.name);
                        net.sendAdmin("KICKID:" + target.id + ":" + target.name);
                        chat.announce("ИГРОК " + target.name + " ОТКЛЮЧЁН АДМИНИСТРАТОРОМ");
                    } else {
                        chat.system("ИГРОК НЕ НАЙДЕН: " + argument);
                    }
                    return;

                // Resets the local world, marks it for saving, clears this client's snails and
                // then tells the server; the same code serves offline resets.
                case "reset":
                    world.resetToDefault();
                    soloDirty = true;
                    backToSpawn();
                    net.publishEmptyWorld();
                    net.sendAdmin("RESET");
                    chat.announce("АДМИН СБРОСИЛ МИР СЕРВЕРА ДО СТАРТОВОЙ ПЛАТФОРМЫ!");
                    return;

                case "weather":
                    String mode = switch (argument.toLowerCase()) {
                        case "rain", "дождь", "on" -> "on";
                        case "clear", "off", "ясно" -> "off";
                        case "auto", "авто" -> "auto";
                        default -> "";
                    };
                    if (mode.isEmpty()) {
                        chat.system("ИСПОЛЬЗОВАНИЕ: /WEATHER RAIN | CLEAR | AUTO");
                        return;
                    }
                    // publishState returns false when it fails, and the command then ends with no
                    // confirmation.
                    if (!net.publishState(mode, Net.timeShift())) return;
                    chat.system("АДМИН: ПОГОДА — " + (mode.equals("on") ? "ДОЖДЬ"
                            : mode.equals("off") ? "ЯСНО" : "ПО РАСПИСАНИЮ"));
                    return;

                case "time":
                    Double stop = switch (argument.toLowerCase()) {
                        case "morning", "утро" -> 360.0;
                        case "day", "день" -> 720.0;
                        case "evening", "вечер" -> 1080.0;
                        case "night", "ночь" -> 0.0;
                        default -> null;
                    };
                    double delta;
                    if (stop != null) {
                        // Named times always move forward: at minute 1000, "morning" (360) gives
                        // floorMod(-640, 1440) = 800 minutes ahead.
                        delta = Math.floorMod(Math.round(stop - time.minutesOfDay()), 1440);
                    } else {
                        try {
                            // Numbers count hours and the plus sign is optional: "+3" adds 180
                            // minutes and "-2" goes back 120.
                            delta = Double.parseDouble(argument.toLowerCase().replace("+", "")) * 60.0;
                        } catch (NumberFormatException error) {
                            chat.system("ИСПОЛЬЗОВАНИЕ: /TIME MORNING | DAY | EVENING | NIGHT | +ЧАСЫ");
                            return;
                        }
                    }
                    if (!net.publishState(Net.rainMode(), Net.timeShift() + delta)) return;
                    time.updateOnline();
                    chat.system("АДМИН: ВРЕМЯ НА СЕРВЕРЕ — " + time.text());
                    return;

                case "minver":

                    String min = argument.trim().toLowerCase();
                    if (min.equals("off") || min.equals("0"))
                        min = "";
                    if (!min.isEmpty() && !min.matches("[0-9]+(\\.[0-9]+){0,5}")) {
                        chat.system("ИСПОЛЬЗОВАНИЕ: /MINVER 0.0.5.7 | /MINVER OFF "
                                    + "(СЕЙЧАС: " + (Net.minVersion().isEmpty() ? "ВСЕ"
                                : Net.minVersion()) + ")");
                        return;
                    }
                    if (!net.publishState(Net.rainMode(), Net.timeShift(), min)) return;
                    chat.system(min.isEmpty()
                            ? "АДМИН: НА СЕРВЕР ПУСКАЕМ ВСЕ ВЕРСИИ"
                            : "АДМИН: НА СЕРВЕР ТОЛЬКО С ВЕРСИИ " + min);
                    return;

                case "help":
                    chat.system(
                            "АДМИН-КОМАНДЫ: /GIVE [N] | /GIVE ALL [N] | /RESET");
                    chat.system(
                            "/SAY <ТЕКСТ> | /TP <НИК> | /KICK <НИК> | /CLEAR");
                    chat.system(
                            "/WEATHER RAIN|CLEAR|AUTO | /TIME MORNING|DAY|EVENING|NIGHT|+ЧАСЫ");
                    chat.system(
                            "/MINVER <ВЕРСИЯ>|OFF — С КАКОЙ ВЕРСИИ ПУСКАТЬ НА СЕРВЕР");
                    return;

                default:
                    chat.system(ChatCommands.UNKNOWN);
            }
        } else if (net.online && !net.sendChat(line)) {
            chat.system("СООБЩЕНИЕ НЕ ОТПРАВЛЕНО: НЕТ СВЯЗИ С СЕРВЕРОМ");
        } else chat.message(net.selfName, line, net.online && Admin.isAdmin());
    }

    // Блок 19 ломается только в творческом режиме
    private boolean miningAllowed(byte block) {
        // Unlike the creative flag in harvest, this check ignores net.online, so the creative
        // state alone decides.
        return block != Items.BEDROCK
               || OresSystems.state(player).creative;
    }

    /**
     * Breaks a block with its drops. It returns false without changing anything on air, fluids,
     * blocks that may not be mined, a veto from a mod, or no room for drops.
     */
    boolean harvest(int[] target) {
        byte block = world.getBlock(target[0], target[1], target[2]);
        // Creative removes drops and tool wear only in solo play.
        boolean creative = OresSystems.state(player).creative && !net.online;
        if (block == World.AIR || World.fluid(block) || !miningAllowed(block))
            return false;
        if (OresBeds.block(block)) return OresBeds.breakBed(this, target);
        // Material drops only if the held item can harvest the block and the block has a valid
        // drop.
        boolean dropMaterial = !creative && Items.canHarvest(block, hand.selectedBlock())
                               && Items.valid(Items.drop(block));
        // 18 - печь: её содержимое выпадает вместе с ней
        Furnaces.Furnace furnace = block == Items.FURNACE
                ? furnaces.get(target[0], target[1], target[2]) : null;
        // First estimate of drop slots, so the player can be asked to clear space: a furnace with
        // two filled slots needing one each, plus its own drop, needs 3.
        int needed = dropMaterial ? 1 : 0;
        if (furnace != null) for (int slot = 0; slot < 3; slot++)
            needed += ItemDrops.slotsFor(furnace.slots.item(slot),
                    furnace.slots.amounts[slot], furnace.slots.damage[slot]) < 0 ? 0
                    : ItemDrops.slotsFor(furnace.slots.item(slot),
                    furnace.slots.amounts[slot], furnace.slots.damage[slot]);
        // This first room check is the only one that shows a message; the later one fails
        // silently.
        if (!drops.roomFor(needed)) {
            chat.system("ПОДБЕРИ ПРЕДМЕТЫ ПОБЛИЗОСТИ");
            return false;
        }
        BlockEvent beforeEvent = new BlockEvent(target[0], target[1], target[2], block,
                hand.selectedBlock(), net.online);
        // Mods may veto the break or change the world during beforeBreak, so the block is read
        // again and must still be the same.
        if (!mods.beforeBreak(beforeEvent)
            || world.getBlock(target[0], target[1], target[2]) != block) return false;
        // The furnace is looked up again after the mod hook, since its contents may have changed.
        Furnaces.Furnace brokenFurnace = block == Items.FURNACE
                ? furnaces.get(target[0], target[1], target[2]) : null;
        int required = dropMaterial ? 1 : 0;
        // The recount checks only non-empty slots, and any stack that cannot become drops cancels
        // the break.
        if (brokenFurnace != null) for (int slot = 0; slot < 3; slot++)
            if (brokenFurnace.slots.amounts[slot] > 0) {
                int part = ItemDrops.slotsFor(brokenFurnace.slots.item(slot),
                        brokenFurnace.slots.amounts[slot],
                        brokenFurnace.slots.damage[slot]);
                if (part < 0) return false;
                required += part;
            }
        if (!drops.roomFor(required)) return false;
        // A tool wears only outside offline creative play.
        if (!creative && Items.tool(hand.selectedBlock()))
            hand.inventory.wear(hand.selected);
        hand.sync();
        double dropX = target[0] + 0.5;
        double dropY = target[1] + 0.5;
        double dropZ = target[2] + 0.5;
        // The block is removed before drops appear, so they spawn at its centre in free space.
        world.setBlock(target[0], target[1], target[2], World.AIR);
        if (dropMaterial)
            drops.spawn(Items.drop(block), 1, 0, dropX, dropY, dropZ);
        // Furnace contents drop as whole stacks with their damage values, then the furnace entry
        // is removed.
        if (brokenFurnace != null) for (int slot = 0; slot < 3; slot++)
            if (brokenFurnace.slots.amounts[slot] > 0)
                drops.spawn(brokenFurnace.slots.item(slot),
                        brokenFurnace.slots.amounts[slot],
                        brokenFurnace.slots.damage[slot], dropX, dropY, dropZ);
        if (block == Items.FURNACE)
            furnaces.remove(target[0], target[1], target[2]);
        soloDirty = true;
        // Block changes go to the network even offline, where Net receives them as well.
        net.sendBlock(target[0], target[1], target[2], World.AIR);
        steps.dig(block);
        achievements.unlock("dig");
        if (block == World.STONE && dropMaterial) achievements.unlock("stone");
        mods.afterBreak(beforeEvent);
        return true;
    }

    /**
     * Spawns a thrown stack 0.7 blocks ahead of the player; it returns false if the stack cannot
     * become drops or there is no room.
     */
    boolean throwItem(byte item, int amount, int damage) {
        int slots = ItemDrops.slotsFor(item, amount, damage);
        if (slots < 0 || !drops.roomFor(slots)) return false;
        double yaw = Math.toRadians(player.yaw);
        // Facing yaw 90 gives sin 1 and cos 0, so the drop goes 0.7 along +x; the position is
        // clamped 0.2 inside the world edges.
        double x = Math.max(0.2, Math.min(world.width() - 0.2,
                player.x + Math.sin(yaw) * 0.7));
        double z = Math.max(0.2, Math.min(world.depth() - 0.2,
                player.z - Math.cos(yaw) * 0.7));
        // Released a quarter block below eye height.
        double y = player.y + player.eye - 0.25;
        // If that spot is inside a block, the drop falls back to the player's own column.
        if (ItemDrops.collides(world, x, y, z)) {
            x = player.x;
            z = player.z;
        }
        // trySpawn may add several entries, so every one added after this index gets the throw
        // velocity.
        int before = drops.list.size();
        if (!drops.trySpawn(item, amount, damage, x, y, z)) return false;
        // Each new drop flies at 3 units per second toward the facing direction and 2 upward, and
        // cannot be picked up for 0.8 s.
        for (int index = before; index < drops.list.size(); index++) {
            ItemDrops.Drop drop = drops.list.get(index);
            drop.vx = (float) Math.sin(yaw) * 3f;
            drop.vz = -(float) Math.cos(yaw) * 3f;
            drop.vy = 2f;
            drop.delay = 0.8f;
        }
        return true;
    }

    /**
     * Runs each frame while the button is held: it attacks a targeted mob when in solo play, and
     * otherwise advances or completes breaking the targeted block.
     */
    void updateDig(float deltaTime) {
        // Eating and missing edit rights both cancel dig progress.
        if (PostActions.eating(player)) {
            hand.resetDig();
            return;
        }
        if (!canEdit()) {
            hand.resetDig();
            return;
        }
        // Mobs are targeted only offline, and a mob in reach takes priority over any block.
        Mobs.Mob mob = net.online ? null : mobs.target(player, world);
        if (mob != null) {
            hand.resetDig();
            if (attackCooldown <= 0) {
                boolean critical = PostActions.critical(this);
                // Knockback is the horizontal direction to the mob scaled to 4: dx 3 and dz 4 give
                // distance 5, so (2.4, 3.2). The 0.01 floor avoids dividing by zero.
                double dx = mob.x - player.x;
                double dz = mob.z - player.z;
                double distance = Math.max(0.01, Math.hypot(dx, dz));
                if (mobs.damage(this, mob, Mobs.attackDamage(hand.selectedBlock(), critical),
                        dx / distance * 4, dz / distance * 4, critical)) {
                    // The cooldown, swing and tool wear apply only when the damage call reports a
                    // hit.
                    attackCooldown = 0.60f;
                    hand.swing();
                    if (Items.tool(hand.selectedBlock()))
                        hand.inventory.wear(hand.selected);
                    hand.sync();
                }
            }
            return;
        }
        // Bed targets from OresBeds take priority over the normal block target.
        int[] target = OresBeds.target(player, world);
        if (target == null) target = Hand.target(player, world);
        if (target == null) {
            hand.resetDig();
            return;
        }
        byte block = world.getBlock(target[0], target[1], target[2]);
        // Disallowed blocks return without resetting, so progress on the previous block stays as
        // it was.
        if (!miningAllowed(block)) return;
        // A new swing and hit sound start whenever the previous swing finishes.
        if (hand.swingFinished()) {
            hand.swing();
            steps.hit(block);
        }
        // In offline creative play blocks break instantly, one every 0.15 s.
        if (OresSystems.state(player).creative && !net.online) {
            if (attackCooldown <= 0) {
                harvest(target);
                attackCooldown = 0.15f;
            }
            return;
        }
        // advanceDig builds progress over time and returns true when the block should break.
        if (hand.advanceDig(target[0], target[1], target[2], block, deltaTime))
            harvest(target);
    }

    /**
     * Handles right-click: buckets, OresSystems actions, opening a workbench or furnace, then
     * placing the held block after checks on items, server rules, height, ladders and collisions.
     */
    void place() {
        if (TetrisScreen.use(this)) return;

        // Buckets work only offline and their use marks the world for saving.
        if (!net.online && Items.bucket(hand.selectedBlock())) {
            if (liquids.useBucket(player, hand.inventory, hand.selected)) {
                hand.sync();
                hand.swing();
                soloDirty = true;
            }
            return;
        }

        if (OresSystems.use(this)) return;
        if (intro.showsLogo() || !canEdit()) return;
        // Shift-clicking a workbench or furnace places against it instead of opening it.
        int[] target = Hand.target(player, world);
        if (target == null) return;
        // 9 - верстак, 18 - печь
        if (world.getBlock(target[0], target[1], target[2]) == World.WORKBENCH
            && !isKeyDown(GLFW_KEY_LEFT_SHIFT) && !isKeyDown(GLFW_KEY_RIGHT_SHIFT)) {
            // Passing true opens the inventory with workbench crafting.
            inventoryScreen.show(this, true);
            return;
        }
        // Furnaces can be opened only offline; online a click on one falls through to placement.
        if (world.getBlock(target[0], target[1], target[2]) == Items.FURNACE
            && !isKeyDown(GLFW_KEY_LEFT_SHIFT) && !isKeyDown(GLFW_KEY_RIGHT_SHIFT)
            && !net.online) {
            furnaceScreen.show(this, target[0], target[1], target[2]);
            return;
        }
        // Items that are not known world blocks cannot be placed, apart from air.
        byte blockToPlace = hand.selectedBlock();
        if (blockToPlace != World.AIR && !World.known(blockToPlace)) {
            chat.system("ПРЕДМЕТ НУЖЕН ДЛЯ КРАФТА ИЛИ ПЕЧИ");
            return;
        }
        // 14 - палки
        if (blockToPlace == World.STICK) {
            chat.system("ПАЛКИ НУЖНЫ ДЛЯ КРАФТА");
            return;
        }
        // Online, only block IDs up to 8 can be placed.
        if (net.online && blockToPlace > 8) {
            chat.system("ЭТОТ БЛОК ДОСТУПЕН В ОДИНОЧНОЙ ИГРЕ");
            return;
        }
        // An empty slot shows a hint at most every 2 s.
        if (hand.count(blockToPlace) == 0) {
            if (glfwGetTime() > noBlockHintAt) {
                noBlockHintAt = glfwGetTime() + 2.0;
                chat.system("НЕТ БЛОКОВ: " + Hud.blockName(blockToPlace)
                            + " (ВЫБЕРИ ДРУГОЙ: 1-9)");
            }
            return;
        }
        // target[3..5] is the face normal of the hit: hitting the top of (10, 3, 10) places at
        // (10, 4, 10).
        int placeX = target[0] + target[3];
        int placeY = target[1] + target[4];
        int placeZ = target[2] + target[5];
        // Height checks use the position just computed.
        if (net.online && placeY >= 10) {
            chat.system("НА СТАРОМ СЕРВЕРЕ ВЫСОТА МИРА - 10 БЛОКОВ");
            return;
        }

        // 5 - лестница: ставится на стену или наращивает уже стоящую
        if (blockToPlace == World.LADDER) {
            // Clicking a ladder climbs its column to the first free cell and reuses that ladder's
            // facing.
            byte hitBlock = world.getBlock(target[0], target[1], target[2]);
            if (World.isLadder(hitBlock)) {
                placeX = target[0];
                placeZ = target[2];
                placeY = target[1];
                while (world.isLadder(placeX, placeY, placeZ)) placeY++;
                blockToPlace = hitBlock;
            } else {
                // A new ladder needs a side face (vertical normal of 0), and it faces away from
                // the hit face.
                if (target[4] != 0) {
                    if (glfwGetTime() > noBlockHintAt) {
                        noBlockHintAt = glfwGetTime() + 2.0;
                        chat.system("ЛЕСТНИЦУ ВЕШАЮТ НА СТЕНУ: СМОТРИ НА БОК БЛОКА");
                    }
                    return;
                }
                blockToPlace = World.ladderFacing(-target[3], -target[5]);
            }
            // Offline this always passes; online ladders need the server's minimum version to be
            // high enough.
            if (!oldVersionsClosed()) {
                if (glfwGetTime() > noBlockHintAt) {
                    noBlockHintAt = glfwGetTime() + 2.0;
                    chat.system("ЛЕСТНИЦЫ НА СЕРВЕРЕ ПОКА ВЫКЛЮЧЕНЫ: ЖДЁМ, ПОКА ВСЕ ОБНОВЯТСЯ");
                }
                return;
            }
        }

        // Checked again because stacking ladders can move placeY upward past the first check.
        if (net.online && placeY >= 10) {
            chat.system("НА СТАРОМ СЕРВЕРЕ ВЫСОТА МИРА - 10 БЛОКОВ");
            return;
        }

        // Cells at height 8 or above online need the same minimum version as ladders.
        if (placeY >= 8 && !oldVersionsClosed()) {
            if (glfwGetTime() > noBlockHintAt) {
                noBlockHintAt = glfwGetTime() + 2.0;
                chat.system("ВЫШЕ 8 БЛОКОВ НА СЕРВЕРЕ ПОКА НЕЛЬЗЯ: ЖДЁМ, ПОКА ВСЕ ОБНОВЯТСЯ");
            }
            return;
        }

        // Факел (4) и лестницы можно ставить вплотную к игрокам
        boolean passablePlacement = blockToPlace == World.TORCH || World.isLadder(blockToPlace);
        // Places only inside the world and into an empty cell.
        if (!world.contains(placeX, placeY, placeZ) || world.isBlock(placeX, placeY, placeZ))
            return;
        // Solid blocks may not overlap the player or any remote player.
        if (!passablePlacement && (player.intersects(placeX, placeY, placeZ)
                                   || net.intersectsAny(placeX, placeY, placeZ))) return;

        BlockEvent beforeEvent = new BlockEvent(placeX, placeY, placeZ, blockToPlace,
                hand.selectedBlock(), net.online);
        // A mod may veto, or fill the cell during its hook, so emptiness is checked again.
        if (!mods.beforePlace(beforeEvent)
            || world.isBlock(placeX, placeY, placeZ)) return;
        // The item is taken from the hand only once every check has passed, just before the block
        // is set.
        hand.give();
        world.setBlock(placeX, placeY, placeZ, blockToPlace);
        mods.afterPlace(beforeEvent);
        soloDirty = true;
        net.sendBlock(placeX, placeY, placeZ, blockToPlace);
        achievements.unlock("build");
        hand.swing();
    }
}
