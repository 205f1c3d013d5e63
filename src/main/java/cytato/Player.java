/*
 * Simulates one player's body in the block world, including movement, collision, falling,
 * swimming, burning and damage. `update` caps the frame time and splits it into small steps. Each
 * step picks body height and speed, eases velocity toward the input and applies one vertical mode
 * (flying, liquid, ladder or gravity). `move` then resolves collisions against block boxes one
 * axis at a time. Its flags `onGround` and `horizontalCollision` are read again by the next step.
 * After `move`, the step charges fall, burn and void damage through `damage`, which enforces the
 * cooldown.
 */
package cytato;

import java.util.ArrayList;

/** First-person controller with survival and creative movement. */
final class Player {
    static final float WIDTH = 0.6f, HEIGHT = 1.8f, EYE_HEIGHT = 1.62f, SNEAK_EYE_HEIGHT = 1.27f;
    static final float WALK_SPEED = 4.32f, SPRINT_SPEED = 5.61f, SNEAK_SPEED = 1.3f, GRAVITY = 25.6f, MAX_FALL_SPEED = 78f, JUMP_SPEED = 7.9f, VOID_Y = -48f, CLIMB_SPEED = 2.4f, SLIDE_SPEED = 1.6f;
    final World world;
    double x, y, z, velocityY, fallPeak;
    double knockX, knockZ, vx, vz;
    float yaw, pitch, eye = EYE_HEIGHT, health = 20f, shoreBoost, hurtTimer, damageCooldown, burn, pendingDamage;
    float bodyHeight = HEIGHT;
    boolean onGround, restoredBlock, onLadder, sprinting, horizontalCollision, lastFall, swimming;

    Player(World world) {
        this.world = world;
        respawn();
    }

    boolean damage(float amount, boolean fall) {
        // Rejected hits (non-finite or non-positive amount, cooldown running, already dead, or
        // creative) are still reported to LanPlay with false. Accepted hits start a 0.5 second
        // cooldown and add to `pendingDamage`.
        if (!Float.isFinite(amount) || amount <= 0f || damageCooldown > 0f || health <= 0f || OresSystems.state(this).creative)
            {LanPlay.damaged(false, this, amount, fall); return false;}
        health = Math.max(0f, health - amount);
        damageCooldown = 0.5f;
        hurtTimer = 0.45f;
        pendingDamage += amount;
        lastFall = fall;
        PostDeath.afterDamage(this);
        LanPlay.damaged(true,this,amount,fall);
        return true;
    }

    void resetDamage() {
        hurtTimer = 0f;
        damageCooldown = 0f;
        burn = 0f;
        pendingDamage = 0f;
        knockX = knockZ = 0;
        // Setting `fallPeak` to the current height means the next landing measures only the
        // distance fallen from here.
        fallPeak = y;
    }

    void respawn() {
        // Scans the spawn column from the top cell down to the first solid cell and places the
        // feet one unit above it.
        int cx = floor(world.spawnX()), cz = floor(world.spawnZ()), cy = world.height() - 1;
        while (cy >= 0 && !world.isSolid(cx, cy, cz)) cy--;
        // If the spawn column has no solid cell, grass is placed at y 0 and restoredBlock
        // records this.
        if (cy < 0) {cy = 0; world.setBlock(cx, cy, cz, World.GRASS); restoredBlock = true;}
        x = world.spawnX();
        y = cy + 1.0;
        z = world.spawnZ();
        yaw = 0f;
        pitch = 20f;
        velocityY = vx = vz = 0;
        eye = EYE_HEIGHT;
        bodyHeight = HEIGHT;
        onGround = false;
        fallPeak = y;
        shoreBoost = burn = 0f;
        swimming = sprinting = false;
        OresSystems.respawn(this);
    }

    void turn(float dx, float dy) {
        if (!Float.isFinite(dx + dy)) return;
        // Wraps yaw into [0, 360). For example, 350 + 20 gives 370 % 360 = 10, and 5 - 10 gives
        // -5, which becomes 355. Pitch is clamped to ±90.
        yaw = (yaw + dx) % 360f;
        if (yaw < 0) yaw += 360f;
        pitch = Math.max(-90f, Math.min(90f, pitch + dy));
    }

    boolean update(float dt, float forward, float strafe, boolean jump, boolean sneak) {
        return update(dt,forward,strafe,jump,sneak,false);
    }

    boolean update(float dt, float forward, float strafe, boolean jump, boolean sneak, boolean sprint) {
        if (!Float.isFinite(dt+forward+strafe) || dt <= 0f || health <= 0f) return false;
        boolean changed = false;
        // A long frame is capped at 0.25 s and cut into steps of at most 0.025 s. For example, dt
        // 0.06 runs steps of 0.025, 0.025 and 0.01. The result is true if any step returned true,
        // which `step` does only in the void branch.
        float left = Math.min(dt,0.25f);
        while (left > 1e-6f) {float part = Math.min(0.025f,left); left -= part; changed |= step(part,forward,strafe,jump,sneak,sprint);}
        return changed;
    }

    private boolean step(float dt, float forward, float strafe, boolean jump, boolean sneak, boolean sprint) {
        if (PostDeath.stopped(this))
            {PostDeath.afterStep(this); return false;}
        hurtTimer = Math.max(0f, hurtTimer - dt);
        damageCooldown = Math.max(0f, damageCooldown - dt);
        if (PostActions.eating(this))
            {forward *= 0.25f; strafe *= 0.25f; sprint = false;}
        // Diagonal input is scaled to unit length. Forward 1 and strafe 1 give length √2, so each
        // becomes about 0.707, and diagonal movement is no faster than straight movement.
        double length = Math.hypot(forward, strafe);
        if (length > 1) {
            forward /= length;
            strafe /= length;
        }
        boolean flying = CreativeControls.flying(OresSystems.state(this));
        boolean liquidAtHead = touchesLiquid(true), liquidAtFeet = touchesLiquid(false);
        boolean liquid = liquidAtHead || liquidAtFeet;
        onLadder = world.isLadder(floor(x), floor(y), floor(z));
        sprinting = sprint && forward > 0f && !sneak && !onLadder && (flying || OresSystems.state(this).food > 6);
        swimming = liquidAtFeet && sprinting && !flying;
        float targetBody = swimming ? 0.65f : sneak ? 1.5f : HEIGHT;
        // The body may shrink at any time but grows only if the taller box is clear. Releasing
        // sneak under a low ceiling therefore keeps the player crouched.
        if (targetBody <= bodyHeight || clearAt(x,y,z,targetBody)) bodyHeight = targetBody;
        // Only the 1.5 sneak height falls between 1 and 1.6. The swim height (0.65) and the full
        // height (1.8) fall outside that range.
        boolean crouch = bodyHeight > 1f && bodyHeight < 1.6f;
        if (crouch) sprinting = false;
        float targetEye = bodyHeight < 1f ? 0.4f : bodyHeight < 1.6f ? SNEAK_EYE_HEIGHT : EYE_HEIGHT;
        // The eye eases toward its target. At dt 0.025 it covers 0.35 of the remaining gap per
        // step.
        eye += (targetEye - eye) * Math.min(1f, dt * 14f);
        double radians = Math.toRadians(yaw), sin = Math.sin(radians), cos = Math.cos(radians);
        float speed = flying ? (sprinting? 10 : 7) : liquid ? (liquidAtHead ? 1.6f : (swimming?4.2f:2.2f)) : crouch ? SNEAK_SPEED : sprinting ? SPRINT_SPEED : WALK_SPEED;
        // At yaw 0, pressing forward gives targetZ = -speed, so forward points along -Z. At yaw 90
        // it points along +X.
        double targetX = (forward * sin + strafe * cos) * speed, targetZ = (strafe * sin - forward * cos) * speed;
        // Exponential approach toward the target velocity; slow drift in the air without input.
        double rate = 1.0 - Math.exp(-dt * (flying ? 10.0 : liquid ? 5.0 : onGround ? 16.0 : 3.5));
        // With no input in the air, drift decays at rate 0.5 instead of 3.5, so momentum carries
        // over. On the ground at dt 0.025 the rate is 1 - e^-0.4 ≈ 0.33.
        if (!onGround && !liquid && !flying && length < 0.01) rate = 1.0 - Math.exp(-dt * 0.5);
        vx += (targetX - vx) * rate;
        vz += (targetZ - vz) * rate;
        if (flying) velocityY += ((jump?5:0) - (sneak?5:0) - velocityY) * (1.0 - Math.exp(-dt * 12f));
        else if (liquid) {
            // In liquid, vertical velocity is damped and sinks at 3.4 per second squared. Jump
            // adds 16 and sneak removes 8, and the result is kept within [-2.8, 3.5].
            velocityY = Math.max(-2.8, Math.min(3.5, velocityY * Math.exp(-dt * 3f) - 3.4 * dt + (jump ? 16f * dt : 0)
                    - (sneak ? 8f * dt : 0)));
            // While swimming forward, vertical velocity is pulled toward the look direction. A
            // positive pitch (looking down) gives a negative target.
            if (swimming && forward > 0) velocityY += (-Math.sin(Math.toRadians(pitch))*4.2-velocityY)*Math.min(1f,dt*5f);
        }
        else if (onLadder) velocityY = (jump || forward > 0) ? 2.4 : sneak ? 0 : Math.max(-1.6, velocityY - GRAVITY * dt);
        else {
            // A jump starts only from the ground and adds exhaustion: 0.2 when sprinting, 0.05
            // otherwise.
            if (jump && onGround) {velocityY = JUMP_SPEED;OresSystems.state(this).exhaustion += sprinting?0.2f:0.05f;}
            velocityY = Math.max(-MAX_FALL_SPEED, velocityY - GRAVITY * dt);
        }
        double dx = (vx + knockX) * dt, dz = (vz + knockZ) * dt;
        double originalX = x, originalZ = z;
        // Sneaking on the ground keeps the player from walking off edges. Each axis is shrunk in
        // 0.025 steps until ground remains within 0.08 below. The combined pass catches diagonal
        // corners where each axis alone still has ground.
        if (sneak && onGround && !flying) {
            while (dx != 0 && !groundBelow(dx,0)) dx = shrink(dx,0.025);
            while (dz != 0 && !groundBelow(0,dz)) dz = shrink(dz,0.025);
            while (dx != 0 && dz != 0 && !groundBelow(dx,dz)) {dx = shrink(dx,0.025); dz = shrink(dz,0.025);}
        }
        // `fallPeak` holds the highest y reached since the last landing or reset.
        fallPeak = Math.max(fallPeak, y);
        move(dx, velocityY * dt, dz);
        if (horizontalCollision) {
            // Velocity on an axis is zeroed only if the body moved less than 10% of the requested
            // distance on that axis.
            if (Math.abs(x - originalX) < Math.abs(dx) * 0.1) vx = 0;
            if (Math.abs(z - originalZ) < Math.abs(dz) * 0.1) vz = 0;
        }
        knockX *= Math.exp(-dt * 8f);
        knockZ *= Math.exp(-dt * 8f);
        // This lets the player climb out of liquid. Jumping against a wall, with room one unit up
        // and 0.35 ahead, launches velocityY to 6.
        if (liquidAtFeet && jump && horizontalCollision && clearAt(x + Math.sin(radians)*0.35, y+1,
                z - Math.cos(radians)*0.35, bodyHeight)) velocityY = 6;
        if (liquid || onLadder || flying) fallPeak = y;
        if (onGround) {
            // Fall damage is based on the drop from `fallPeak` to the landing height. Liquid,
            // ladders and flying reset the peak each step, so falls through them do not count.
            if (!liquid && !flying) damage(Mobs.fallDamage(fallPeak - y), true);
            fallPeak = y;
        }
        world.peekBlock(floor(x), floor(y + 0.15), floor(z));
        // Feet in the `false` fluid or flying clear burning. Feet in the `true` fluid set it to 4
        // seconds. While burning, every step asks for 4 damage, but the cooldown lets through at
        // most one hit per 0.5 s.
        if (FluidPhysics.feet(this,false)||flying) burn = 0f;
        else if (FluidPhysics.feet(this,true)) burn = 4f;
        if (burn > 0f) {burn = Math.max(0f, burn - dt); damage(4f,false);}
        // Below VOID_Y, a flying player is moved to y 2. Otherwise the cooldown is cleared so that
        // the 100-damage hit cannot be blocked by the cooldown.
        if (y < VOID_Y) {
            if (flying) {y = 2; velocityY = 0;} else {damageCooldown = 0f; damage(100f,false);}
            PostDeath.afterStep(this);
            return true;
        }
        PostDeath.afterStep(this);
        return false;
    }

    boolean touchesLiquid(boolean head){return FluidPhysics.touches(this,head);}

    /**
     * Returns one box per cell in the range as {minX, minY, minZ, maxX, maxY, maxZ}. OresBeds
     * blocks are 0.55 tall, other solid blocks are 1.0 tall, and everything else is skipped.
     */
    private ArrayList<double[]> boxes(double x0, double y0, double z0, double x1, double y1, double z1) {
        ArrayList<double[]> out = new ArrayList<>();
        for (int cx = floor(x0); cx <= floor(x1); cx++) for (int cy = floor(y0); cy <= floor(y1); cy++)
            for (int cz = floor(z0); cz <= floor(z1); cz++) {
                byte block = world.peekBlock(cx,cy,cz);
                double top = OresBeds.block(block) ? 0.55 : (World.solid(block) ? 1.0 : 0.0);
                if (top > 0) out.add(new double[]{cx,cy,cz,cx+1,cy+top,cz+1});
            }
        return out;
    }

    private boolean clearAt(double entityX, double entityY, double entityZ, float bodyHeight) {
        // The 0.299 half-width and the 0.001 insets mean that a box only touching a block face
        // counts as clear.
        for (double[] block : boxes(entityX - 0.299, entityY + 0.001, entityZ - 0.299,
                entityX + 0.299, entityY + bodyHeight - 0.001, entityZ + 0.299)) if (overlap(entityX - 0.299,
                entityX + 0.299, block[0], block[3]) && overlap(entityY + 0.001, entityY + bodyHeight - 0.001,
                block[1], block[4]) && overlap(entityZ - 0.299, entityZ + 0.299, block[2], block[5])) return false;
        return true;
    }

    private void move(double dx, double dy, double dz) {
        double requestedY = dy;
        double requestedX = dx, requestedZ = dz;
        // Collects boxes over the whole swept volume, then resolves Y first, X at the new Y, and Z
        // at the new Y and X. Each `clip` shortens a delta to the gap before a face.
        double[] body = {x - 0.3, y, z - 0.3, x + 0.3, y + bodyHeight, z + 0.3};
        ArrayList<double[]> nearby = boxes(Math.min(body[0],body[0]+dx),Math.min(body[1],body[1]+dy),
                Math.min(body[2],body[2]+dz),Math.max(body[3],body[3]+dx),Math.max(body[4],body[4]+dy),
                Math.max(body[5],body[5]+dz));
        for (double[] block : nearby) if(overlap(body[0],body[3],block[0],block[3])&&overlap(body[2],body[5],block[2],block[5]))
            dy = clip(body[1],body[4],block[1],block[4],dy);
        body[1]+=dy; body[4]+=dy;
        for (double[] block : nearby) if(overlap(body[1],body[4],block[1],block[4])&&overlap(body[2],body[5],block[2],block[5]))
            dx = clip(body[0],body[3],block[0],block[3],dx);
        body[0]+=dx; body[3]+=dx;
        for (double[] block : nearby) if(overlap(body[0],body[3],block[0],block[3])&&overlap(body[1],body[4],block[1],block[4]))
            dz = clip(body[2],body[5],block[2],block[5],dz);
        // Step up onto a ledge when horizontal motion was blocked and there is room and ground above.
        if ((onGround || requestedY < 0 && dy > requestedY) && (Math.abs(dx-requestedX) > 1e-7
                || Math.abs(dz-requestedZ) > 1e-7) && clearAt(x+requestedX,y+0.6,z+requestedZ,bodyHeight)
                && groundAt(x+requestedX,y+0.6,z+requestedZ,0.65)){
            // A step-up applies the full requested horizontal motion plus 0.6 up, and discards the
            // clipped dy.
            x += requestedX; z += requestedZ; y += 0.6; velocityY = 0; onGround=false; horizontalCollision=false; return;
        }
        // The final position is kept 0.31 inside the world's X and Z bounds.
        x = Math.max(0.31,Math.min(world.width()-0.31,x+dx)); y += dy;
        z = Math.max(0.31,Math.min(world.depth()-0.31,z+dz));
        horizontalCollision = Math.abs(dx-requestedX) > 1e-7 || Math.abs(dz-requestedZ) > 1e-7;
        // The player counts as grounded only when downward motion was clipped, so a body resting
        // at zero vertical speed reads false until gravity pulls it down again.
        onGround = requestedY < 0 && dy > requestedY + 1e-9;
        if (Math.abs(dy-requestedY) > 1e-9) velocityY = 0;
    }

    boolean intersects(int cx, int cy, int cz) {
        // Any cell counts as a full-height box here, except OresBeds blocks at 0.55. This method
        // does not check whether the block is solid.
        double top = OresBeds.block(world.peekBlock(cx,cy,cz)) ? 0.55 : 1.0;
        return overlap(x - 0.3, x + 0.3, cx, cx + 1) && overlap(y, y + bodyHeight, cy, cy + top)
                && overlap(z - 0.3, z + 0.3, cz, cz + 1);
    }

    boolean insideBlock(){return !clearAt(x,y,z,bodyHeight);}

    private boolean groundBelow(double deltaX,double deltaZ){return groundAt(x+deltaX,y,z+deltaZ,0.08);}

    private boolean groundAt(double playerX,double playerY,double playerZ,double reach){
        // Ground means a box top lying between playerY - reach and playerY under a 0.29 half-width
        // footprint.
        for(double[]block:boxes(playerX-0.29,playerY-reach,playerZ-0.29,playerX+0.29,playerY,playerZ+0.29))
            if(overlap(playerX-0.29,playerX+0.29,block[0],block[3])&&overlap(playerZ-0.29,playerZ+0.29,block[2],block[5])
                    &&block[4]<=playerY+1e-7&&block[4]>=playerY-reach)return true;
        return false;
    }

    /**
     * Shrinking 0.06 by 0.025 gives 0.035, and shrinking 0.02 gives 0. The sign is preserved.
     */
    private static double shrink(double value,double amount){return Math.abs(value)<=amount?0:value>0?value-amount:value+amount;}

    /**
     * The 1e-7 tolerance means intervals that only touch do not overlap.
     */
    private static boolean overlap(double minA, double maxA, double minB, double maxB) { return maxA > minB + 1e-7 && minA < maxB - 1e-7; }
    private static double clip(double minA,double maxA,double minB,double maxB,double delta){
        // For example, maxA 4.7, minB 5 and delta 0.5 give 0.3. A delta moving away from the block
        // is returned unchanged.
        if(delta>0&&maxA<=minB+1e-7)return Math.min(delta,minB-maxA); if(delta<0&&minA>=maxB-1e-7)return Math.max(delta,maxB-minA);return delta;}
    private static int floor(double value) { return (int) Math.floor(value); }
}
