/*
 * Per-frame creative upkeep and key handling. tick runs post-death, sword recharge and LAN
 * updates, keeps a creative player's food and health full, clears damage and burning, and drops
 * flight when creative is off. key turns a quick double press of space into a flight toggle stored
 * per player state.
 */
package cytato;

import java.util.WeakHashMap;

import org.lwjgl.glfw.GLFW;

final class CreativeControls {
  private static Game current;
  private static long lastSpace;
  private static Player lastPlayer;
  private static final WeakHashMap<OresSystems.State, Boolean> flight = new WeakHashMap<>();

  static void tick(Game g, float dt) {
    current = g;
    PostDeath.tick(g, dt);
    CombatItems.tick(g.player, dt);
    OresSystems.State state = OresSystems.state(g.player);
    g.hand.survival = !state.creative;
    if (!state.creative) flight.remove(state);
    else if (!PostDeath.active()) {
      state.food = 20; g.player.health = 20; g.player.pendingDamage = 0;
      g.player.hurtTimer = 0; g.player.burn = 0;
    }
    LanPlay.tick(g, dt);
  }

  /**
   * Flight counts only while creative is on, even if a true entry is still stored.
   */
  static boolean flying(OresSystems.State state) { return state.creative && Boolean.TRUE.equals(flight.get(state)); }
  static boolean hideVitals() { return current != null && current.active && OresSystems.state(current.player).creative; }
  static void resetFlight(Player player) { flight.remove(OresSystems.state(player)); lastSpace = 0; }
  static void reset(Game g) { CombatItems.reset(g.player); flight.remove(OresSystems.state(g.player)); lastSpace = 0; LanPlay.close(g); }

  static boolean key(Game g, int key, int action) {
    current = g;
    if (PostDeath.active()) return false;
    if (LanPlay.key(g, key, action)) return true;
    // only a space key press toggles flight
    if (key != GLFW.GLFW_KEY_SPACE || action != GLFW.GLFW_PRESS) return false;
    OresSystems.State state = OresSystems.state(g.player);
    if (!state.creative || !g.active || !g.mouseCaptured || g.menu.open()
        || g.chat.isOpen() || g.inventoryScreen.open || g.furnaceScreen.open) {
      lastSpace = 0; return false;
    }
    long now = System.nanoTime();
    // Two presses by the same player within 280 ms toggle flight. Presses at 0 and 200 ms toggle
    // it, while a press at 300 ms just starts a new pair. Vertical speed and fallPeak are reset on
    // each toggle.
    if (lastPlayer == g.player && lastSpace != 0 && now - lastSpace <= 280_000_000L) {
      flight.put(state, !flying(state)); g.player.velocityY = 0; g.player.fallPeak = g.player.y; lastSpace = 0;
    } else { lastSpace = now; lastPlayer = g.player; }
    // Returns false even after a toggle so the space press still reaches normal handling.
    return false;
  }
}
