/*
 * Drives eating food by holding the right mouse button, the timers behind the critical-hit arm
 * swing and HUD flash, and the eating pose on the player avatar. Every method reads or writes the
 * per-player State returned by OresSystems.state, so input handlers, the per-frame tick and the
 * render hooks share one record. mouse or begin sets useHeld and claims an eating slot. tick
 * advances eatTime, consumes one item after EAT_SECONDS, then resets through cancel. avatar
 * publishes the player in a thread-local while Avatar.render runs, so armAngle, called during that
 * render, can bend the arm.
 */
package cytato;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import cytato.OresSystems.State;

final class PostActions {
    /**
     * Seconds of held input needed to eat one item; tick compares eatTime against it.
     */
    static final float EAT_SECONDS = 1.8F;

    /**
     * eatSlot is -1 when idle, so any slot index of 0 or more means an eat is in progress.
     */
    static boolean eating(Player player) {
        return OresSystems.state(player).eatSlot >= 0;
    }

    /**
     * Any right-button action other than release, including repeat, marks the button as held;
     * release aborts the current eat.
     */
    static void mouse(Game game, int button, int action) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            State state = OresSystems.state(game.player);
            state.useHeld = action != GLFW.GLFW_RELEASE;
            if (action == GLFW.GLFW_RELEASE) cancel(game, true);
        }
    }

    /**
     * Losing mouse capture aborts eating and forgets the held button.
     */
    static void capture(Game game, boolean captured) {
        if (!captured) cancel(game, true);
    }

    /**
     * With clearInput false, useHeld survives, so the next tick finds eatSlot < 0 and calls begin
     * again if the selected item is still food. This lets a held button eat item after item or
     * switch to a new slot.
     */
    static void cancel(Game game, boolean clearInput) {
        State state = OresSystems.state(game.player);
        state.eatSlot = -1;
        state.eatTime = 0.0F;
        state.eatItem = 0;
        if (clearInput) state.useHeld = false;
    }

    /**
     * Returns true for any food item, even when the food bar is full, so the caller treats the
     * click as handled; false only for non-food. An eat already in progress keeps its slot and
     * timer, so repeated presses do not restart it.
     */
    static boolean begin(Game game) {
        State state = OresSystems.state(game.player);
        byte id = game.hand.selectedBlock();
        if (!Items.food(id)) return false;
        if (state.food >= 20) {
            game.chat.system("ШКАЛА ЕДЫ ПОЛНА");
            return true;
        }
        state.useHeld = true;
        if (state.eatSlot < 0) {
            state.eatSlot = game.hand.selected;
            state.eatItem = id;
            state.eatTime = 0.0F;
        }
        return true;
    }

    static void tick(Game game, float delta) {
        State state = OresSystems.state(game.player);
        // The crit timers decay every tick, even when nothing is held.
        state.critMotion = Math.max(0.0F, state.critMotion - delta);
        state.critFlash = Math.max(0.0F, state.critFlash - delta);
        if (!state.useHeld) return;
        // Any of these conditions aborts eating and clears the held input, so the eat does not
        // resume until the button is pressed again.
        boolean blocked = !game.active || game.net.online || game.player.health <= 0.0F
                || !game.mouseCaptured || game.menu.open() || game.chat.isOpen()
                || game.inventoryScreen.open || game.furnaceScreen.open;
        if (blocked) {
            cancel(game, true);
            return;
        }
        // Changing the selected slot, or the slot's item changing or running out, cancels without
        // clearing input, so eating restarts on the new selection if it is food.
        if (state.eatSlot >= 0
                && (state.eatSlot != game.hand.selected
                || game.hand.inventory.item(state.eatSlot) != state.eatItem
                || game.hand.inventory.amounts[state.eatSlot] <= 0)) {
            cancel(game, false);
            return;
        }
        if (state.food >= 20) {
            cancel(game, true);
            return;
        }
        if (state.eatSlot < 0) {
            if (!Items.food(game.hand.selectedBlock())) {
                cancel(game, true);
                return;
            }
            begin(game);
        }
        // Each call adds at most 0.25 s, so one long frame cannot finish an eat. For example 7 ×
        // 0.25 = 1.75 < 1.8, so at least 8 calls are needed.
        state.eatTime += Math.max(0.0F, Math.min(0.25F, delta));
        // The 1e-6 tolerance lets float sums that land just under 1.8 still count as finished.
        if (state.eatTime + 1.0E-6F < EAT_SECONDS) return;

        byte food = state.eatItem;
        int slot = state.eatSlot;
        // The slot is checked again before consuming, because the item could have changed after
        // the start-of-tick check.
        if (slot == game.hand.selected
                && game.hand.inventory.item(slot) == food
                && game.hand.inventory.amounts[slot] > 0) {
            // Food points restored, by item id
            int restore = switch (food) {
                // For example, item 47 restores 6 points, and any food id not listed restores 3.
                case 46 -> 2;
                case 47 -> 6;
                case 48, 49 -> 8;
                case 42 -> 4;
                default -> 3;
            };
            // Creative mode restores food without using up the item.
            if (!state.creative) {
                game.hand.inventory.set(slot, food, game.hand.inventory.amounts[slot] - 1,
                        game.hand.inventory.damage[slot]);
            }
            // Food is capped at 20 and saturation at the new food value. For example, food 10,
            // saturation 9 and a cooked item restoring 6 give food 16 and saturation min(16, 9 +
            // 4.8) = 13.8. Rotten flesh adds a flat 0.4, and other raw food adds 0.2 per point.
            state.food = Math.min(20, state.food + restore);
            state.saturation = Math.min(state.food, state.saturation
                    + (Items.cooked(food) ? restore * 0.8F : food == Items.ROTTEN_FLESH ? 0.4F : restore * 0.2F));
            game.hand.sync();
        }
        // Input is kept, so holding the button starts the next item on the following tick.
        cancel(game, false);
    }

    static boolean critical(Game game) {
        return CombatItems.critical(game);
    }

    /**
     * Every hit adds 0.10 exhaustion. A critical hit also starts a 0.34 s arm motion and a 0.18 s
     * HUD flash, which tick counts down.
     */
    static void hit(Game game, boolean critical) {
        CombatItems.strike(game, critical);
        State state = OresSystems.state(game.player);
        state.exhaustion += 0.10F;
        if (critical) {
            state.critMotion = 0.34F;
            state.critFlash = 0.18F;
        }
    }

    private static final ThreadLocal<Game> HAND = new ThreadLocal<>();

    static void transformHand() {
        Game game = HAND.get();
        if (game == null) return;
        float swing = OresSystems.state(game.player).critMotion;
        if (swing <= 0.0F || GL11.glGetInteger(
                GL11.GL_MATRIX_MODE) != GL11.GL_MODELVIEW) return;
        float progress = 1.0F - swing / 0.34F;
        float arc = (float) Math.sin(Math.PI * progress);
        GL11.glTranslatef(-0.08F * arc, 0.06F * arc, -0.03F * arc);
        GL11.glRotatef(10.0F * arc, 1.0F, 0.0F, 0.0F);
        GL11.glRotatef(-18.0F * arc, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(
                16.0F * (float) Math.sin(progress * Math.PI * 2.0), 0.0F, 0.0F, 1.0F);
    }

    static void renderHand(Hand hand, int width, int height, float partial, Game game) {
        HeldItemRenderer.render(hand, width, height, partial, game);
    }

    private static void renderFood(Game game, int width, int height, float partial) {
        State state = OresSystems.state(game.player);
        boolean eating = eating(game.player);
        float time = eating ? state.eatTime : 0.0F;
        float raw = eating ? Math.min(1.0F, time / 0.25F) : 0.0F;
        float progress = raw * raw * (3.0F - 2.0F * raw);
        float chew = eating ? (float) Math.sin(time * 21.0F) : 0.0F;
        float x = 0.38F - 0.36F * progress;
        float y = -0.32F + 0.29F * progress + Math.abs(chew) * 0.028F;
        float z = -0.76F + 0.13F * progress;
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        double top = 0.05 * Math.tan(Math.toRadians(Game.FOV) / 2.0);
        double aspect = height > 0 ? (double) width / height : 1.0;
        GL11.glFrustum(-top * aspect, top * aspect, -top, top, 0.05, 10.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_TEXTURE_2D);

        // The hand is one solid shaded box; the food item is drawn below it.
        GL11.glPushMatrix();
        GL11.glTranslatef(x + 0.08F, y - 0.18F, z + 0.10F);
        GL11.glRotatef(-24.0F, 0.0F, 0.0F, 1.0F);
        GL11.glRotatef(-48.0F, 1.0F, 0.0F, 0.0F);
        MeshUtil.box(-0.075F, -0.38F, -0.080F, 0.075F, 0.080F, 0.080F,
                0.76F, 0.56F, 0.40F, partial);
        GL11.glPopMatrix();

        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, z);
        GL11.glRotatef(-18.0F + chew * 3.0F, 0.0F, 0.0F, 1.0F);
        GL11.glScalef(0.026F, -0.026F, 0.026F);
        ItemIcons.draw(game.hand.selectedBlock(), -8.0F, -8.0F, 8.0F, 8.0F, partial);
        GL11.glPopMatrix();

        if (eating && time > 0.30F) {
            for (int i = 0; i < 5; i++) {
                float local = (time * 4.0F + i * 0.19F) % 1.0F;
                float side = (i - 2) * 0.025F * local;
                float rise = -local * 0.16F;
                GL11.glPushMatrix();
                GL11.glTranslatef(x + side, y + rise, z + 0.025F);
                float scale = 0.009F * (1.0F - local);
                MeshUtil.box(-scale, -scale, -scale, scale, scale, scale,
                        Items.cooked(state.eatItem) ? 0.65F : 0.83F, 0.43F, 0.26F, partial);
                GL11.glPopMatrix();
            }
        }
        GL11.glPopAttrib();
    }

    /**
     * Holds the player only while Avatar.render runs. It is removed in finally, so an exception
     * cannot leave armAngle acting on a stale player.
     */
    private static final ThreadLocal<Player> AVATAR = new ThreadLocal<>();

    static void avatar(Player player, int animation, float limbSwing,
                       byte armor, float partial) {
        AVATAR.set(player);
        try {
            Avatar.render(player, animation, limbSwing, armor, partial);
        } finally {
            AVATAR.remove();
        }
        // Once the body is drawn, an eating player also gets the food item drawn at the mouth.
        if (!eating(player)) return;
        State state = OresSystems.state(player);
        // sin(21·t) gives a chewing bob with a period of about 0.3 s.
        float chew = (float) Math.sin(state.eatTime * 21.0F);
        GL11.glPushMatrix();
        GL11.glTranslated(player.x, player.y, player.z);
        GL11.glRotatef(-player.yaw, 0.0F, 1.0F, 0.0F);
        // The offset is applied after the yaw rotation, so the item stays in front of the face
        // whichever way the player turns. The negative Y scale flips the icon's -8..8 coordinates
        // into a quad about 0.29 units across.
        GL11.glTranslatef(-0.16F, 1.50F + chew * 0.025F, -0.40F);
        GL11.glRotatef(chew * 3.0F, 0.0F, 0.0F, 1.0F);
        GL11.glScalef(0.018F, -0.018F, 0.018F);
        // Culling is turned off so both faces of the flat icon are drawn, then turned back on.
        GL11.glDisable(GL11.GL_CULL_FACE);
        ItemModels.mouthIcon(state.eatItem, -8.0F, -8.0F, 8.0F, 8.0F, partial);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glPopMatrix();
    }

    /**
     * The angle is overridden only while avatar is rendering a player and phase is not positive.
     * Eating holds the arm at 124° ± 6. A critical hit lowers it from fallback by up to 60°, with
     * the full 60° at critMotion 0.17, where progress is 0.5.
     */
    static float armAngle(float phase, float fallback) {
        Player player = AVATAR.get();
        if (player == null || phase > 0.0F) return fallback;
        State state = OresSystems.state(player);
        if (eating(player)) {
            return 124.0F + (float) Math.sin(state.eatTime * 21.0F) * 6.0F;
        }
        if (state.critMotion > 0.0F) {
            float progress = 1.0F - state.critMotion / 0.34F;
            return fallback - 60.0F * (float) Math.sin(Math.PI * progress);
        }
        return fallback;
    }

    /**
     * Forwards to armAngle only when limit exceeds 1; otherwise fallback is used unchanged.
     */
    static float skinArmAngle(float swing, float limit, float fallback) {
        return limit > 1.0F ? armAngle(swing, fallback) : fallback;
    }

    /**
     * Draws four 3×3 squares offset ±8 on both diagonals around (426, 239). Their alpha falls
     * linearly from 1 to 0 as critFlash runs down from 0.18.
     */
    static void hud(Game game) {
        State state = OresSystems.state(game.player);
        if (state.critFlash <= 0.0F) return;
        float alpha = state.critFlash / 0.18F;
        for (int s = -1; s <= 1; s += 2) {
            Ui.rect(426 + s * 8, 239 + s * 8, 3.0F, 3.0F,
                    1.0F, 0.88F, 0.55F, alpha);
            Ui.rect(426 + s * 8, 239 - s * 8, 3.0F, 3.0F,
                    1.0F, 0.88F, 0.55F, alpha);
        }
    }
}
