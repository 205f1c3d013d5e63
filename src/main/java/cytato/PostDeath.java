/*
 * Runs a single local-player death sequence held in static fields. afterDamage, reached directly
 * or through afterStep's fall-below-world check, records the victim, stops motion and drops every
 * item. tick then eases the camera down, pins the body and keeps emptying the inventory each
 * frame. render shows a fading overlay, and after 0.7 s it adds two buttons that click handles:
 * respawn, which calls clear, or leave the world. While dead, keys are consumed, pickups are
 * refused and the pause page is blocked.
 */
package cytato;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

final class PostDeath {
    private static boolean dead;
    private static Game current;
    private static Player victim;
    private static float age;
    private static float startEye;
    private static float startPitch;
    private static double deathY;

    private PostDeath() {}

    static void tick(Game game, float delta) {
        // current is recorded before the active check, so afterDamage can tell the local player
        // from others.
        current = game;
        if (!game.active) return;
        if (!dead && game.player.health <= 0.0F) afterDamage(game.player);
        if (!dead || victim != game.player) return;

        // Each frame adds at most 0.1 s. t reaches 1 at 0.72 s and is smoothstepped; at age 0.36,
        // t and eased are both 0.5, so eye and pitch are halfway to 0.26 and 62°.
        age += Math.max(0.0F, Math.min(0.1F, delta));
        float t = Math.min(1.0F, age / 0.72F);
        float eased = t * t * (3.0F - 2.0F * t);
        // Height is pinned and velocity zeroed every frame, so the body cannot slide or fall.
        victim.y = deathY;
        victim.vx = victim.vz = victim.velocityY = 0.0;
        victim.hurtTimer = Math.max(0.0F, victim.hurtTimer - Math.max(0.0F, delta));
        victim.eye = startEye + (0.26F - startEye) * eased;
        victim.pitch = startPitch + (62.0F - startPitch) * eased;
        game.digging = false;
        game.hand.resetDig();
        // Repeated each frame, so slots whose drops failed to spawn are tried again.
        releaseMouse(game);
        dropInventory(game);
    }

    static void afterStep(Player player) {
        // Falling below y = -48 kills outright and queues 20 pending damage.
        if (player.health > 0.0F && player.y < -48.0) {
            player.health = 0.0F;
            player.pendingDamage += 20.0F;
            player.lastFall = false;
            player.vx = player.vz = player.velocityY = 0.0;
            afterDamage(player);
        }
    }

    static void afterDamage(Player player) {
        // Ignores remote players, living players and a second death. Once a game is known, it also
        // ignores anyone but that game's player.
        if (LanPlay.remotePlayer(player) || player.health > 0.0F
                || dead || current != null && current.player != player) return;
        dead = true;
        victim = player;
        age = 0.0F;
        startEye = player.eye;
        startPitch = player.pitch;
        deathY = player.y;
        player.vx = player.vz = player.velocityY = 0.0;
        OresSystems.died(player);
        CreativeControls.resetFlight(player);
        // With no game recorded yet, UI cleanup is left to tick, which also releases the mouse and
        // drops items.
        if (current != null) {
            current.menu.page = null;
            current.digging = false;
            current.chat.close();
            PostActions.cancel(current, true);
            releaseMouse(current);
            dropInventory(current);
        }
    }

    private static void releaseMouse(Game game) {
        if (game.mouseCaptured) {
            if (game.window != 0L) game.setMouseCaptured(false);
            else game.mouseCaptured = false;
        }
    }

    /**
     * Empty stacks count as dropped, so their slots get cleared. Drops spawn 0.65 above the player
     * but never below -47.5; at y = -60 they spawn at -47.5.
     */
    private static boolean drop(Game game, byte id, int amount, int damage) {
        if (amount <= 0) return true;
        return game.drops.trySpawn(id, amount, damage, game.player.x,
                Math.max(-47.5, game.player.y + 0.65), game.player.z);
    }

    private static void dropSlots(Game game, Inventory inventory) {
        for (int i = 0; i < inventory.amounts.length; i++) {
            if (drop(game, inventory.item(i), inventory.amounts[i], inventory.damage[i])) {
                // A slot is emptied only when its drop actually spawned.
                inventory.set(i, (byte) 0, 0, 0);
            }
        }
    }

    private static void dropInventory(Game game) {
        dropSlots(game, game.hand.inventory);
        dropSlots(game, game.inventoryScreen.grid);
        InventoryScreen inventory = game.inventoryScreen;
        if (drop(game, inventory.held, inventory.heldCount, inventory.heldDamage)) {
            inventory.held = 0;
            inventory.heldDamage = 0;
            inventory.heldCount = 0;
        }
        inventory.open = false;
        game.furnaceScreen.open = false;
        game.hand.sync();
    }

    static boolean active() {
        return dead;
    }

    static boolean stopped(Player player) {
        return player.health <= 0.0F;
    }

    static boolean shouldPause(Game game) {
        return false;
    }

    static boolean blockPause(Menu.Page page) {
        return dead && page == Menu.Page.PAUSE;
    }

    /**
     * Every key is swallowed while dead.
     */
    static boolean onKey(Game game, int key, int action) {
        return dead;
    }

    static void clear() {
        dead = false;
        victim = null;
        age = 0.0F;
    }

    static boolean onMouse(Game game, int button, int action) {
        if (!dead) return false;
        // With no window, the event is consumed without hit-testing.
        if (game.window == 0L) return true;
        float[] p = game.uiMouse();
        return click(game, p[0], p[1], button, action);
    }

    static boolean click(Game game, float x, float y, int button, int action) {
        if (!dead) return false;
        // Only a left press after 0.7 s can act, matching when render shows the buttons. Every
        // other event is still consumed.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || action != GLFW.GLFW_PRESS || age < 0.7F) return true;
        if (Ui.inside(x, y, 277.0F, 228.0F, 300.0F, 36.0F)) {
            clear();
            CreativeControls.resetFlight(game.player);
            CombatItems.reset(game.player);
            game.player.respawn();
            game.player.health = 20.0F;
            game.player.resetDamage();
            game.menu.page = null;
            game.attackCooldown = 0.0F;
            if (game.window != 0L) game.setMouseCaptured(true);
            else game.mouseCaptured = true;
        } else if (Ui.inside(x, y, 277.0F, 276.0F, 300.0F, 36.0F)) {
            game.leaveWorld();
        }
        return true;
    }

    /**
     * Returns 0 while dead, so pickups cannot refill the emptied inventory.
     */
    static int collect(Inventory inventory, byte id, int amount, int damage) {
        return dead ? 0 : inventory.add(id, amount, damage);
    }

    static void camera() {
        if (!dead) return;
        float t = Math.min(1.0F, age / 0.72F);
        // Rolls the camera up to -13°, using the same smoothstep over 0.72 s as tick.
        GL11.glRotatef(-13.0F * t * t * (3.0F - 2.0F * t), 0.0F, 0.0F, 1.0F);
    }

    static void render(Game game) {
        if (!dead) return;
        Ui.begin(game.fbWidth, game.fbHeight);
        // The tint reaches 0.67 alpha after 0.65 s. The title fades in between 0.20 and 0.85 s
        // while settling 5 units downward, centred on an 854-wide layout.
        Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0.19F, 0.015F, 0.025F,
                Math.min(1.0F, age / 0.65F) * 0.67F);
        float textAlpha = Math.max(0.0F, Math.min(1.0F, (age - 0.20F) / 0.65F));
        String title = "Вы погибли";
        float scale = 3.4F;
        PixelFont.drawWithShadowAlpha(title, (854.0F - PixelFont.width(title, scale)) / 2.0F,
                142.0F - (1.0F - textAlpha) * 5.0F,
                scale, 1.0F, 0.95F, 0.95F, textAlpha);
        if (age < 0.7F) return;
        // With no window, the pointer is placed at (-1, -1) so neither button shows hover.
        float[] p = game.window == 0L ? new float[]{-1.0F, -1.0F} : game.uiMouse();
        Ui.button("Возродиться", 277, 228, 300, 36,
                Ui.inside(p[0], p[1], 277, 228, 300, 36), true);
        Ui.button("В главное меню", 277, 276, 300, 36,
                Ui.inside(p[0], p[1], 277, 276, 300, 36), true);
    }
}
