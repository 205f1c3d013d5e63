/*
 * Animates a mob's ragdoll after death. A lazily created Pose per mob, held in a weak map, starts
 * with a roll taken from mob.death. update advances a damped spring for body roll and a second for
 * limb swing, applies gravity, and moves the body with voxel collision. transform and limb feed
 * the current pose to rendering.
 */
package cytato;

import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.opengl.GL11;

final class OresRagdolls {
    static final class Pose { float roll, velocity = 180f, limb, limbV = 120f; }
    private static final Map<Mobs.Mob, Pose> poses = new WeakHashMap<>();

    static Pose pose(Mobs.Mob mob) { return poses.computeIfAbsent(mob, ignored -> { Pose pose = new Pose(); pose.roll = Math.min(90f, mob.death * 160f); return pose; }); }

    static void update(Mobs.Mob mob, World world, float dt, boolean alive) {
        // Nothing runs when alive is false; over 32 entries, mobs with death at 1.5 or more are
        // pruned.
        if (!alive) return; Pose pose = pose(mob); if (poses.size() > 32) poses.keySet().removeIf(value -> value.death >= 1.5f);
        // Capping the step at 0.025 keeps the springs stable after long frames.
        float step = Math.min(.025f, dt);
        // damped spring pulling the body roll towards lying flat
        pose.velocity += (90f - pose.roll) * 30f * step;
        pose.velocity *= Math.exp(-step * 9f);
        pose.roll += pose.velocity * step;
        // Past 96 degrees the roll is clamped and bounces back with a fifth of its speed.
        if (pose.roll > 96f) { pose.roll = 96f; pose.velocity = -Math.abs(pose.velocity) * .2f; }
        pose.roll = Math.max(0f, pose.roll);
        pose.limbV += (-pose.limb * 26f - pose.limbV * 4f) * step;
        pose.limb = Math.max(-42f, Math.min(42f, pose.limb + pose.limbV * step));
        // Gravity is 25.6 per second squared, with fall speed capped at 20.
        mob.vy = Math.max(-20.0, mob.vy - 25.6 * step);
        VoxelBody.Move move = VoxelBody.move(world, mob.x, mob.y, mob.z, mob.width(), .45f, mob.vx * step, mob.vy * step, mob.vz * step);
        mob.x = move.x(); mob.y = move.y(); mob.z = move.z(); mob.ground = move.grounded();
        if (move.verticalCollision()) mob.vy = 0; mob.vx *= Math.exp(-step * 6f); mob.vz *= Math.exp(-step * 6f);
    }

    static void transform(Mobs.Mob mob) { Pose pose = pose(mob); GL11.glTranslatef(0f, .28f, 0f); GL11.glRotatef(pose.roll, 0f, 0f, 1f); }
    static float limb(Mobs.Mob mob) { return pose(mob).limb; }
}
