/*
 * Defines sword items and melee timing. Ids 50–53 map to tier, damage, recharge time, name,
 * crafting recipe and icon pixels. A per-player recharge timer is started by strike and counted
 * down by tick. It gates critical hits and drives the charge bar drawn by render. loot picks and
 * spawns a killed mob's drops.
 */
package cytato;

import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

final class CombatItems {
  static final byte WOOD_SWORD   = 50;
  static final byte STONE_SWORD  = 51;
  static final byte IRON_SWORD   = 52;
  static final byte MOON_SWORD   = 53;

  static boolean sword(byte id) { return id >= WOOD_SWORD && id <= MOON_SWORD; }

  static int tier(byte id) { return id - 49; }

  static int baseDamage(byte id) {
    return switch (id) {
      case WOOD_SWORD -> 2; case STONE_SWORD -> 3; case IRON_SWORD -> 4; case MOON_SWORD -> 7;
      default -> 1;
    };
  }

  static float cooldown(byte id) {
    // Any id up to STONE_SWORD gets 2.4 s, IRON_SWORD gets 1.8 s and every higher id gets 1.2 s.
    return id <= STONE_SWORD ? 2.4f : id == IRON_SWORD ? 1.8f : 1.2f;
  }

  static float damage(byte id, boolean critical) {
    // Swords add a flat 1 on a critical hit, so IRON_SWORD goes from 4 to 5. Other items are
    // scaled by 1.5.
    return sword(id) ? baseDamage(id) + (critical ? 1 : 0)
                     : Items.attackDamage(id) * (critical ? 1.5f : 1f);
  }

  static String name(byte id) {
    return switch (id) {
      case WOOD_SWORD -> "Деревянный меч";
      case STONE_SWORD -> "Каменный меч";
      case IRON_SWORD -> "Железный меч";
      default -> "Лунно-алмазный меч";
    };
  }

  static void tick(Player player, float dt) {
    Float left = recharge.get(player);
    // Only players that already have an entry count down. The timer stops at 0, and a negative dt
    // is treated as 0.
    if (left != null) recharge.put(player, Math.max(0, left - Math.max(0, dt)));
  }

  static boolean ready(Player player) {
    // The tolerance treats a tiny leftover float remainder as finished. A player with no entry is
    // ready.
    return recharge.getOrDefault(player, 0f) <= 0.00001f;
  }

  static boolean critical(Game g) {
    return g.attackCooldown <= 0 && Mobs.critical(g.player) && !PostActions.eating(g.player)
        && (!sword(g.hand.selectedBlock()) || ready(g.player));
  }

  static void strike(Game g, boolean critical) {
    if (!remoteStrike && sword(g.hand.selectedBlock()))
      recharge.put(g.player, cooldown(g.hand.selectedBlock()));
    if (!critical) g.sounds.normalHit();
  }

  static void reset(Player player) { recharge.remove(player); }

  static boolean loot(Game g, Mobs.Mob mob) {
    // Zero means no count has been chosen yet. The 1 or 2 picked here stays on the mob, so a retry
    // after a failed spawn drops the same amount.
    if (mob.lootCount == 0) mob.lootCount = 1 + ThreadLocalRandom.current().nextInt(2);
    if (mob.kind == Mobs.SHEEP) {
      // A sheep checks room for both drops first, so it spawns both or neither.
      if (!g.drops.roomFor(2)) return false;
      g.drops.spawn(Items.WOOL, mob.lootCount, 0, mob.x, mob.y + 0.5, mob.z);
      g.drops.spawn((byte) 46, mob.lootCount, 0, mob.x, mob.y + 0.5, mob.z);
      return true;
    }
    byte id = mob.kind == Mobs.PIG ? Items.RAW_PORK
          : mob.kind == Mobs.COW ? Items.RAW_BEEF : Items.ROTTEN_FLESH;
    return g.drops.trySpawn(id, mob.lootCount, 0, mob.x, mob.y + 0.5, mob.z);
  }

  static void render(Game g) {
    if (!g.active || g.loading || g.menu.open() || !g.mouseCaptured
        || PostDeath.active() || !sword(g.hand.selectedBlock())) return;
    float left = recharge.getOrDefault(g.player, 0f);
    if (left <= 0) return;
    // An iron sword with 0.9 s left gives 1 - 0.9/1.8 = 0.5, so the bar fills 13 of its 26 pixels.
    float progress = 1f - Math.min(1, left / cooldown(g.hand.selectedBlock()));
    Ui.begin(g.fbWidth, g.fbHeight);
    Ui.rect(414, 256, 26, 3, 0.08f, 0.08f, 0.08f, 0.80f);
    Ui.rect(414, 256, 26 * progress, 2, 0.82f, 0.85f, 0.88f, 1);
  }

  static boolean remoteDamage(Game g, Mobs.Mob mob, float amount, double directionX,
                       double directionZ, boolean sweep) {
    // While the flag is set, any strike reached through g.mobs.damage leaves the local recharge
    // alone. finally clears the flag even if damage throws.
    remoteStrike = true;
    try { return g.mobs.damage(g, mob, amount, directionX, directionZ, sweep); }
    finally { remoteStrike = false; }
  }

  static Recipes.Recipe[] recipes(Recipes.Recipe[] base) {
    // Appends one recipe per sword after the base recipes, each using its material entry twice
    // plus item 14.
    Recipes.Recipe[] all = Arrays.copyOf(base, base.length + 4);
    byte[] material = { 3, 2, 21, 23 };
    for (int i = 0; i < 4; i++) {
      byte id = (byte) (WOOD_SWORD + i), value = material[i];
      all[base.length + i] = new Recipes.Recipe(name(id), id, 1, 1,
          new byte[] { value, value, 14 }, true);
    }
    return all;
  }

  private static final WeakHashMap<Player, Float> recharge = new WeakHashMap<>();
  private static boolean remoteStrike;

  static int pixel(byte item, int u, int v) {
    // Bands are chosen on the diagonals u + v and u - v, and earlier tests win where bands
    // overlap. -1 means the pixel is left empty.
    int sum = u + v, diff = u - v;
    int metal = item == WOOD_SWORD ? 0xB78A53
        : item == STONE_SWORD ? 0x90949C
        : item == IRON_SWORD ? 0xD8E1E7 : 0xB792F0;
    if (sum >= 12 && sum <= 15 && diff >= 0 && diff <= 10 && v >= 1 && u <= 14)
      return sum == 12 || sum == 15 ? ItemIcons.shade(metal, -45)
          : ItemIcons.shade(metal, sum == 13 ? 30 : -5);
    if (Math.abs(diff) <= 4 && sum >= 13 && sum <= 16)
      return ItemIcons.shade(metal, -30);
    if (diff >= -10 && diff <= -3 && Math.abs(sum - 15) <= 1)
      return v % 3 == 0 ? 0xC59C65 : 0x73512F;
    if (diff <= -9 && diff >= -12 && Math.abs(sum - 15) <= 1)
      return ItemIcons.shade(metal, -30);
    return -1;
  }
}
