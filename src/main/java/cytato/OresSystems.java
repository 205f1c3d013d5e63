/*
 * Keeps per-player survival state for single-player games: hunger, saturation, air, starvation and
 * drowning damage, death position, creative and cheat flags, and beds. prepare installs a fresh
 * State and reads the world's cheat flag, tick advances the survival rules once per frame, and
 * use, command and onKey route input to this state and to the bed, action and waypoint helpers.
 * render draws the food and air bars and the death and sleep overlays from the same State. state()
 * creates a default State for any player not yet seen, and most entry points do nothing while the
 * game is online.
 */
package cytato;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import org.lwjgl.glfw.GLFW;

final class OresSystems {
    static final String VERSION = "POST 1.01";

    /**
     * Defaults are full food (20), saturation 5 and 15 seconds of air; a NaN in lastX or deathX
     * means no previous position or no recorded death.
     */
    static final class State {
        boolean useHeld; int eatSlot = -1; byte eatItem; float eatTime, critMotion, critFlash;
        int food = 20; float saturation = 5, exhaustion, air = 15, starve, regen, drown, sleep;
        boolean creative, cheats; double lastX = Double.NaN, lastZ, deathX = Double.NaN, deathY, deathZ;
        boolean showDeath = true; Inventory grid; final ArrayList<OresBeds.Bed> beds = new ArrayList<>(); OresBeds.Bed spawn;
    }

    // Per-player survival state, dropped automatically once a player is no longer referenced.
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    static void clear(Player player) { STATES.remove(player); }
    /**
     * Cancels any eating in progress so that it cannot complete after death.
     */
    static void died(Player p) { State s = state(p); s.deathX = p.x; s.deathY = p.y; s.deathZ = p.z; s.eatSlot = -1; s.eatTime = 0; s.useHeld = false; }
    static void install(Player p, State s) { STATES.put(p, s); }
    static State state(Player p) { return STATES.computeIfAbsent(p, k -> new State()); }
    static void prepare(Game g, WorldStore.Save save) {
        // Replaces any earlier state for this player; if level.properties is missing or
        // unreadable, cheats keeps its default of false.
        State s = new State(); s.grid = g.inventoryScreen.grid; STATES.put(g.player, s);
        try (Reader in = Files.newBufferedReader(save.directory().resolve("level.properties"))) {
            Properties props = new Properties(); props.load(in);
            s.cheats = Boolean.parseBoolean(props.getProperty("cheats", "false"));
        } catch (IOException error) { System.err.println("Could not read world cheat settings: " + error.getMessage()); }
        CreativeCreation.prepare(g, save);
    }
    /**
     * Setting lastX to NaN stops the jump from the death spot to the spawn point from counting as
     * walked distance and adding exhaustion.
     */
    static void respawn(Player p) { State s = state(p); s.food = 20; s.saturation = 5; s.exhaustion = 0; s.air = 15; s.regen = s.drown = s.starve = 0; s.lastX = Double.NaN; s.eatSlot = -1; s.eatTime = 0; s.useHeld = false; s.critFlash = s.critMotion = 0; OresBeds.respawn(p, s); }

    static void tick(Game g, float dt) {
        if (g.net.online || !g.active || g.player.health <= 0) return;
        State s = state(g.player); Player p = g.player; s.grid = g.inventoryScreen.grid;
        g.hand.survival = !s.creative;
        // Clamping dt to the range 0 to 0.25 seconds stops one long frame stall from draining
        // several hunger points or dealing drowning damage in a burst.
        float dt0 = Math.min(.25f, Math.max(0, dt)); s.sleep = Math.max(0, s.sleep - dt0);
        PostActions.tick(g, dt0);
        if (!s.creative) {
            if (p.touchesLiquid(false) && Math.random() < dt0 * 4) g.combatEffects.splash(p.x, p.y + .8, p.z);
            if (Double.isFinite(s.lastX)) {
                // Horizontal moves of 8 or more are ignored as teleports; sprinting 5 blocks adds
                // 5 × 0.12 = 0.6 exhaustion.
                double d = Math.hypot(p.x - s.lastX, p.z - s.lastZ); if (d < 8) s.exhaustion += d * (p.touchesLiquid(false) ? .03f : p.sprinting ? .12f : .01f);
            }
            s.exhaustion += dt0 * .005f;
            // Each 4 exhaustion costs one saturation point, or one food point once saturation is
            // gone; exhaustion 9.5 removes two points and leaves 1.5.
            while (s.exhaustion >= 4) { s.exhaustion -= 4; if (s.saturation > 0) s.saturation = Math.max(0, s.saturation - 1); else s.food = Math.max(0, s.food - 1); }
            // Starvation hits once every 4 seconds and never takes health below 1.
            if (s.food == 0) { s.starve += dt0; if (s.starve >= 4) { s.starve -= 4; if (p.health > 1) p.damage(Math.min(1, p.health - 1), false); } } else s.starve = 0;
            if (s.food >= 18 && p.health < 20) {
                // With food at 18 or more, one health returns every 4 seconds, and each heal adds
                // 6 exhaustion, which is 1.5 points of saturation or food.
                s.regen += dt0; if (s.regen >= 4) { s.regen -= 4; p.health = Math.min(20, p.health + 1); s.exhaustion += 6; }
            } else s.regen = 0;
            g.world.peekBlock((int) Math.floor(p.x), (int) Math.floor(p.y + p.eye), (int) Math.floor(p.z));
            if (FluidPhysics.headWater(g)) {
                // Air falls by one per second from 15; at zero the player takes 2 damage per
                // second, and out of water air refills at 5 per second, so it is full again in 3
                // seconds.
                s.air = Math.max(0, s.air - dt0); if (s.air == 0) { s.drown += dt0; if (s.drown >= 1) { s.drown -= 1; p.damage(2, false); } }
            } else { s.air = Math.min(15, s.air + dt0 * 5); s.drown = 0; }
        } else { s.air = 15; s.starve = s.drown = 0; }
        // Stored every tick, including in creative, so the next survival tick measures only that
        // frame's movement.
        s.lastX = p.x; s.lastZ = p.z;
    }

    // Returns true when POST consumed the mouse action.
    static boolean use(Game g) {
        // The checks run in order: held food starts eating, then a targeted bed puts the player to
        // sleep unless Shift is held, then held item 44 places a bed.
        if (g.net.online || !g.canEdit() || g.intro.showsLogo()) return false;
        byte held = g.hand.selectedBlock(); state(g.player);
        if (Items.food(held)) return PostActions.begin(g);
        int[] bed = OresBeds.target(g.player, g.world);
        if (bed != null && !g.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) && !g.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) { OresBeds.sleep(g, bed); return true; }
        if (held == 44) { OresBeds.place(g); return true; }
        return false;
    }

    static boolean command(Game g, String raw) {
        // An empty line splits into a single empty string, which fails the slash check.
        String[] a = raw.trim().split("\\s+"); if (a.length == 0 || !a[0].startsWith("/")) return false;
        String c = a[0].toLowerCase(Locale.ROOT); if (!Set.of("/gamemode", "/kill", "/give", "/time").contains(c)) return false;
        State s = state(g.player);
        // Online, /give and /time return false so other handlers can take them, while /gamemode
        // and /kill are answered as unavailable.
        if (g.net.online) { if (c.equals("/give") || c.equals("/time")) return false; g.chat.system("КОМАНДА ДОСТУПНА В ОДИНОЧНОЙ ИГРЕ"); return true; }
        if (!s.cheats) { g.chat.system("ЧИТЫ В ЭТОМ МИРЕ ВЫКЛЮЧЕНЫ"); return true; }
        if (c.equals("/kill")) { if (a.length != 1) g.chat.system("ИСПОЛЬЗУЙ /kill"); else { g.player.health = 0; PostDeath.afterDamage(g.player); } return true; }
        if (c.equals("/gamemode")) { if (a.length != 2 || !Set.of("creative","survival","0","1").contains(a[1].toLowerCase(Locale.ROOT))) g.chat.system("/gamemode creative | survival");
            else { s.creative = a[1].equalsIgnoreCase("creative") || a[1].equals("1"); g.hand.survival = !s.creative; g.player.velocityY = 0; g.player.resetDamage();
                g.chat.system(s.creative ? "ТВОРЧЕСКИЙ РЕЖИМ: E - ПРЕДМЕТЫ, ДВОЙНОЙ ПРОБЕЛ - ПОЛЕТ" : "РЕЖИМ ВЫЖИВАНИЯ"); } return true; }
        if (c.equals("/time")) { if (a.length == 3 && a[1].equals("set") && (a[2].equals("day") || a[2].equals("night"))) {
                // Rounds total time down to the start of the current day, then adds 360 for day or
                // 1200 for night, so the clock can move back within the same day.
                setTime(g.time, Math.floor(g.time.total() / WorldTime.MINUTES_PER_DAY) * WorldTime.MINUTES_PER_DAY + (a[2].equals("day") ? 360 : 1200));
                g.chat.system("ВРЕМЯ ИЗМЕНЕНО"); } else g.chat.system("/time set day | night"); return true; }
        return false;
    }
    // Writes the private "minutes" field of WorldTime directly, then persists it.
    static void setTime(WorldTime time, double minutes) {
        // A missing field or denied access surfaces as IllegalStateException, not a silent
        // failure.
        try { Field f = WorldTime.class.getDeclaredField("minutes"); f.setAccessible(true); f.setDouble(time, minutes); time.save(); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    static boolean onKey(Game g, int key, int action) {
        // F3 toggles the FPS display even online, but never while chat is open.
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F3 && !g.chat.isOpen()) { g.settings.showFps = !g.settings.showFps; return true; }
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F4 && g.active && !g.net.online && !g.chat.isOpen()) { State s = state(g.player); s.showDeath = !s.showDeath; return true; }
        return PostWaypoints.onKey(g, key, action);
    }

    static void render(Game g) {
        // Waypoints are drawn before any of the guards, so they show even online or in menus.
        PostWaypoints.render(g); if (!g.active || g.loading || g.menu.open() || g.intro.showsLogo()) return;
        State s = state(g.player); if (g.net.online) return;
        if (g.inventoryScreen.open || g.furnaceScreen.open) return;
        // The HUD scale is framebuffer height over 200, held between 2 and 4 (1080 gives 4). sx
        // and sy convert pixels to Ui units, and left centres a 182-unit-wide bar.
        Ui.begin(g.fbWidth, g.fbHeight); float hudScale = Math.max(2, Math.min(4, g.fbHeight / 200)); float sx = Ui.WIDTH / g.fbWidth, sy = Ui.HEIGHT / g.fbHeight; float left = (g.fbWidth - 182f * hudScale) / 2f * sx, y = (g.fbHeight - 23f * hudScale) * sy;
        if (!s.creative) { for (int h = 0; h < 10; h++) {
            float px = left + (94 + h * 9) * hudScale * sx; Ui.rect(px, y - 12f * hudScale * sy, 7*hudScale*sx, 7*hudScale*sy, .12f, .10f, .12f, .9f);
            // Each of the ten icons covers two food points; with food 13, icon 6 gets 13 − 12 = 1
            // and is drawn half full.
            int v = Math.max(0, Math.min(2, s.food - h * 2));
            if (v > 0) { Ui.rect(px + hudScale*sx, y-12*hudScale*sy+hudScale*sy, (v==1?2.5f:5)*hudScale*sx, 5*hudScale*sy, .86f,.50f,.23f,1); Ui.rect(px+2*hudScale*sx,y-11f*hudScale*sy,2*hudScale*sx,hudScale*sy,1,.71f,.40f,1); }
            Ui.rect(px + 5*hudScale*sx, y-6*hudScale*sy, 3*hudScale*sx, 2*hudScale*sy,.85f,.78f,.60f,1);
        }
        // The ten bubbles split 15 seconds of air, and bubble b is filled while air exceeds b ×
        // 1.5.
        if (s.air < 15f) for (int b = 0; b < 10; b++) { float px = left + (94+b*9f)*hudScale*sx; Ui.rect(px,y-23f*hudScale*sy,7,7,.12f,.30f,.48f,.8f); if (s.air > b*1.5f) Ui.rect(px+1,y-23f*hudScale*sy+1,5,4,.50f,.87f,1f,1f); }
        } else Ui.fit("", 452, 434, 110, 1.2f, .8f, .68f, 1f);
        // The distance to the death spot ignores height and uses only X and Z.
        PostActions.hud(g); if (DebugOverlay.showDeath(s.showDeath, g) && Double.isFinite(s.deathX)) Ui.fit("МЕСТО СМЕРТИ: " + Math.round(Math.hypot(s.deathX - g.player.x, s.deathZ - g.player.z)) + " М  X " + (int)s.deathX + "  Y " + (int)s.deathY + "  Z " + (int)s.deathZ + "  [F4]", 15, 66, 500, 1.25f,.9f,.76f,.97f);
        // The overlay's opacity is half the remaining sleep time, capped at 0.8, and fades out as
        // tick counts sleep down.
        if (s.sleep > 0) { Ui.rect(0,0,Ui.WIDTH,Ui.HEIGHT,.03f,.02f,.10f,Math.min(.8f,s.sleep*.5f)); Ui.center("ДОБРОЕ УТРО. ТОЧКА ВОЗРОЖДЕНИЯ СОХРАНЕНА", 235, 1.5f,.95f,.90f,1); }
    }
}
