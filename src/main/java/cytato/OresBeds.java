/*
 * Manages two-cell beds for one player's world: placing, aiming at, breaking, sleeping in,
 * respawning at and drawing them. Each bed is both a pair of blocks (44 at its head cell, 45 one
 * step along dx, dz) and a Bed record in the player's OresSystems state list. Exists checks that
 * the blocks still match a record, and sleep, respawn and render refuse or skip beds where they
 * don't. Sleeping stores the bed as the spawn point that respawn later uses, and block changes set
 * game.soloDirty.
 */
package cytato;

import org.lwjgl.opengl.GL11;

// Кровати: блок из двух клеток. Спать можно только ночью и когда рядом нет зомби;
// после сна игрок возрождается у кровати.
final class OresBeds {
    /**
     * Head cell at (x, y, z); the other cell is offset by (dx, dz), exactly one of which is ±1
     * when made by place.
     */
    record Bed(int x, int y, int z, int dx, int dz) {
        /**
         * True for either cell, and only at height y.
         */
        boolean contains(int px, int py, int pz) {
            return py == y && ((px == x && pz == z) || (px == x + dx && pz == z + dz));
        }

        /**
         * True only while both cells still hold their expected ids.
         */
        boolean exists(World world) {
            return world.peekBlock(x, y, z) == 44
                    && world.peekBlock(x + dx, y, z + dz) == 45;
        }
    }

    static boolean block(byte id) {
        return id == 44 || id == 45;
    }

    /**
     * Marches the view ray from the eye in 0.04 steps up to 4.5 units and returns the first bed
     * cell hit in its lower 0.55, as {x, y, z, 0, 1, 0}, or null.
     */
    static int[] target(Player player, World world) {
        double yaw = Math.toRadians(player.yaw);
        double pitch = Math.toRadians(player.pitch);
        int[] target = Hand.target(player, world);
        // When Hand.target finds a block, the march stops 0.3 past that block's centre so a bed
        // beyond it is not picked; a centre 2.0 away gives max 2.3.
        double max = 4.5;
        if (target != null) {
            double hit = Math.sqrt(Math.pow(target[0] + 0.5 - player.x, 2)
                    + Math.pow(target[1] + 0.5 - player.y - player.eye, 2)
                    + Math.pow(target[2] + 0.5 - player.z, 2));
            max = Math.min(max, hit + 0.3);
        }
        // Yaw 0 points towards -z, and positive pitch tilts the ray down.
        for (double t = 0.0; t <= max; t += 0.04) {
            double x = player.x + Math.sin(yaw) * Math.cos(pitch) * t;
            double y = player.y + player.eye - Math.sin(pitch) * t;
            double z = player.z - Math.cos(yaw) * Math.cos(pitch) * t;
            int bx = (int) Math.floor(x);
            int by = (int) Math.floor(y);
            int bz = (int) Math.floor(z);
            // A solid cell stops the ray before any bed behind it.
            if (World.solid(world.peekBlock(bx, by, bz))) return null;
            // Bed blocks count only in the lower 0.55 of the cell, so a ray through the space
            // above the bed passes on.
            if (block(world.peekBlock(bx, by, bz)) && y - by <= 0.55)
                return new int[]{bx, by, bz, 0, 1, 0};
        }
        return null;
    }

    /**
     * Linear scan of the player's bed records; target needs at least three entries, and the first
     * record holding that cell wins.
     */
    static Bed find(Player player, int[] target) {
        for (Bed bed : OresSystems.state(player).beds)
            if (bed.contains(target[0], target[1], target[2])) return bed;
        return null;
    }

    static void place(Game game) {
        int[] target = Hand.target(game.player, game.world);
        if (target == null) return;
        OresSystems.State state = OresSystems.state(game.player);
        // Caps the record list at 1024 beds.
        if (state.beds.size() >= 1024) {
            game.chat.system("ДОСТИГНУТ ЛИМИТ КРОВАТЕЙ");
            return;
        }
        // Quarters yaw into a facing, each quarter centred on a multiple of 90: yaw 100 gives
        // floor(145 / 90) = 1, so the foot goes +x; yaw -30 gives 0, so -z.
        int side = Math.floorMod((int) Math.floor((game.player.yaw + 45) / 90), 4);
        int dx = side == 1 ? 1 : side == 3 ? -1 : 0;
        int dz = side == 0 ? -1 : side == 2 ? 1 : 0;
        // The head goes in the cell next to the aimed block, offset by the target's entries 3..5.
        Bed bed = new Bed(target[0] + target[3], target[1] + target[4], target[2] + target[5], dx,
                dz);
        // Both cells are checked before any block is set, so a failed check leaves the world
        // untouched.
        for (int k = 0; k < 2; k++) {
            int x = bed.x + dx * k;
            int z = bed.z + dz * k;
            if (!game.world.contains(x, bed.y, z)
                    || game.world.peekBlock(x, bed.y, z) != World.AIR
                    || !game.world.isSolid(x, bed.y - 1, z)
                    || game.player.intersects(x, bed.y, z)) {
                game.chat.system("КРОВАТИ НУЖНЫ ДВА СВОБОДНЫХ МЕСТА И ОПОРА");
                return;
            }
        }
        game.world.setBlock(bed.x, bed.y, bed.z, (byte) 44);
        game.world.setBlock(bed.x + dx, bed.y, bed.z + dz, (byte) 45);
        state.beds.add(bed);
        // Outside creative the selected slot loses one item, set back to id 44.
        if (!state.creative) {
            int slot = game.hand.selected;
            game.hand.inventory.set(slot, (byte) 44,
                    game.hand.inventory.amounts[slot] - 1);
        }
        game.hand.sync();
        game.soloDirty = true;
        game.hand.swing();
    }

    /**
     * Returns false, changing nothing, when a survival drop cannot be made. A bed cell with no
     * record is simply cleared.
     */
    static boolean breakBed(Game game, int[] target) {
        Bed bed = find(game.player, target);
        if (bed == null) {
            game.world.setBlock(target[0], target[1], target[2], World.AIR);
            game.soloDirty = true;
            return true;
        }
        OresSystems.State state = OresSystems.state(game.player);
        if (!state.creative && !game.drops.roomFor(1)) return false;
        if (!state.creative && !game.drops.trySpawn((byte) 44, 1, 0, bed.x + 0.5,
                bed.y + 0.6, bed.z + 0.5))
            return false;
        // Each cell is cleared only if it still holds its bed id, so a block that replaced one
        // half is kept.
        if (game.world.peekBlock(bed.x, bed.y, bed.z) == 44)
            game.world.setBlock(bed.x, bed.y, bed.z, World.AIR);
        if (game.world.peekBlock(bed.x + bed.dx, bed.y, bed.z + bed.dz) == 45)
            game.world.setBlock(bed.x + bed.dx, bed.y, bed.z + bed.dz, World.AIR);
        state.beds.remove(bed);
        // Record equality is by component, so a spawn matching this bed is cleared.
        if (bed.equals(state.spawn)) state.spawn = null;
        game.soloDirty = true;
        return true;
    }

    /**
     * Refuses with a chat message when the bed is broken, it is day (minutes 360 to 1079), or a
     * live kind-0 mob is within 8 horizontally and under 5 vertically. Otherwise it sets the
     * spawn, sets sleep to 2 and jumps the clock to minute 360.
     */
    static void sleep(Game game, int[] target) {
        Bed bed = find(game.player, target);
        if (bed == null || !bed.exists(game.world)) {
            game.chat.system("КРОВАТЬ ПОВРЕЖДЕНА");
            return;
        }
        double day = game.time.minutesOfDay();
        if (day >= 360 && day < 1080) {
            game.chat.system("СПАТЬ МОЖНО НОЧЬЮ");
            return;
        }
        for (Mobs.Mob mob : game.mobs.list) {
            if (mob.kind == 0 && mob.alive()
                    && Math.hypot(mob.x - bed.x, mob.z - bed.z) < 8
                    && Math.abs(mob.y - bed.y) < 5) {
                game.chat.system("РЯДОМ ЗОМБИ - СНАЧАЛА ОБЕЗОПАСЬ ДОМ");
                return;
            }
        }
        OresSystems.State state = OresSystems.state(game.player);
        state.spawn = bed;
        state.sleep = 2;
        // From 1080 on the target is 360 of the following day, before 360 the same day: with total
        // 2600 and day 1160 the new time is 1440 + 1800 = 3240.
        double dawnMinutes = day >= 1080 ? 1440 + 360 : 360;
        OresSystems.setTime(game.time, Math.floor(game.time.total() / 1440) * 1440 + dawnMinutes);
        game.soloDirty = true;
    }

    /**
     * Moves the player beside the spawn bed; nothing changes if there is no spawn, the bed no
     * longer exists, or no cell fits.
     */
    static void respawn(Player player, OresSystems.State state) {
        Bed bed = state.spawn;
        if (bed == null) return;
        player.world.getBlock(bed.x, bed.y, bed.z);
        player.world.getBlock(bed.x + bed.dx, bed.y, bed.z + bed.dz);
        if (!bed.exists(player.world)) return;
        // Searches square rings of radius 1 then 2 around the head cell, lowest dx then dz first;
        // ring 2 revisits ring 1's cells, and the bed's own cells fail the bed-block test. A fit
        // needs solid ground below, a clear non-bed non-fluid cell and a non-solid cell above.
        for (int ring = 1; ring <= 2; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    int x = bed.x + dx;
                    int z = bed.z + dz;
                    if (player.world.isSolid(x, bed.y - 1, z)
                            && !player.world.isSolid(x, bed.y, z)
                            && !block(player.world.peekBlock(x, bed.y, z))
                            && !player.world.isSolid(x, bed.y + 1, z)
                            && !World.fluid(player.world.peekBlock(x, bed.y, z))) {
                        player.x = x + 0.5;
                        player.y = bed.y;
                        player.z = z + 0.5;
                        return;
                    }
                }
    }

    /**
     * Only in an active offline game, draws each existing bed within 80 blocks horizontally as
     * stacked untextured boxes. Leaves texturing disabled and culling enabled.
     */
    static void render(Game game) {
        if (!game.active || game.net.online) return;
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_CULL_FACE);
        for (Bed bed : OresSystems.state(game.player).beds) {
            if (!bed.exists(game.world)) continue;
            if (Math.hypot(bed.x - game.player.x, bed.z - game.player.z) > 80) continue;
            GL11.glPushMatrix();
            GL11.glTranslated(bed.x + 0.5, bed.y, bed.z + 0.5);
            // The model is built with its foot towards -z, matching dz = -1; other directions
            // rotate it, so dx = 1 turns by -90 degrees and the foot lands at +x.
            GL11.glRotatef(bed.dx == 1 ? -90 : bed.dx == -1 ? 90 : bed.dz == 1 ? 180 : 0, 0, 1, 0);
            MeshUtil.box(-0.48f, 0.12f, -1.48f, 0.48f, 0.27f, 0.48f, 0.29f, 0.2f, 0.16f, 0.9f);
            MeshUtil.box(-0.46f, 0.27f, -1.46f, 0.46f, 0.52f, 0.46f, 0.38f, 0.25f, 0.63f, 1f);
            MeshUtil.box(-0.43f, 0.52f, -1.43f, 0.43f, 0.58f, -0.98f, 0.88f, 0.85f, 0.95f, 1f);
            MeshUtil.box(-0.48f, 0.27f, -1.48f, 0.48f, 0.68f, -1.4f, 0.32f, 0.21f, 0.16f, 0.9f);
            // Four posts at x ±0.38 and z -1.35 and 0.35, from the floor up to 0.27.
            for (float x : new float[]{-0.38f, 0.38f})
                for (float z : new float[]{-1.35f, 0.35f})
                    MeshUtil.box(x - 0.06f, 0, z - 0.06f, x + 0.06f, 0.27f, z + 0.06f,
                            0.26f, 0.17f, 0.12f, 1f);
            GL11.glPopMatrix();
        }
        GL11.glEnable(GL11.GL_CULL_FACE);
    }
}
