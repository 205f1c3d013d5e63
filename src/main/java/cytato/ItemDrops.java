/*
 * Holds the dropped item stacks lying in the world and runs their whole life: spawning,
 * simulation, pickup, merging, drawing and saving. trySpawn splits a count into stack-sized drops
 * with a random toss velocity. Each update ages them, moves them in small physics substeps, hands
 * nearby ones to the player's inventory through PostDeath.collect and merges close stacks of the
 * same item; guests in LAN play skip all of this. save and load use one binary layout, and load
 * replaces the list only after the whole file has been read and validated.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.lwjgl.opengl.GL11;

final class ItemDrops {
    /**
     * Upper bound on the drop count, enforced when spawning through roomFor and when loading.
     */
    static final int MAX = 8192;

    static final class Drop {
        /**
         * age counts seconds up to the 300-second expiry; delay is the seconds left before pickup
         * is allowed, starting at .5.
         */
        byte item; int count, damage; double x, y, z; float vx, vy, vz, age, delay;

        Drop(byte item, int count, int damage, double x, double y, double z) {
            this.item = item; this.count = count; this.damage = damage; this.x = x;
            this.y = y; this.z = z; delay = .5f;
        }
    }

    final List<Drop> list = new ArrayList<>();
    private final Random random = new Random();

    void clear() { list.clear(); }

    /**
     * The long cast keeps a huge stacks value from overflowing; with 8190 drops, asking for 3
     * gives 8193 and is refused.
     */
    boolean roomFor(int stacks) {
        return stacks >= 0 && list.size() + (long) stacks <= MAX;
    }

    /**
     * Ceiling division of count by the stack limit, or -1 for an invalid item, damage, count or
     * limit; 130 items with limit 64 give (130+63)/64 = 3 slots.
     */
    static int slotsFor(byte id, int count, int damage) {
        if (!Items.valid(id) || !Items.validDamage(id, damage) || count <= 0) return -1;
        int limit = Items.stackLimit(id);
        return limit <= 0 ? -1 : (int)(((long) count + limit - 1) / limit);
    }

    boolean trySpawn(byte id, int count, int damage, double x, double y, double z) {
        // When LanPlay reports it handled the spawn, it counts as done and nothing is added
        // locally.
        if (LanPlay.spawn(this, id, count, damage, x, y, z)) return true;
        int sy = slotsFor(id, count, damage);
        // All or nothing: if every resulting stack cannot fit under MAX, or a coordinate is NaN or
        // infinite, no drop is created.
        if (sy < 0 || !roomFor(sy) || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z)) return false;
        while (count > 0) { int n = Math.min(Items.stackLimit(id), count); Drop d = new Drop(id, n, damage, x, y, z);
            d.vx = (random.nextFloat() - .5f) * 2f; d.vz = (random.nextFloat() - .5f) * 2f;
            d.vy = 2f + random.nextFloat(); list.add(d); count -= n; }
        return true;
    }

    /**
     * Same as trySpawn, but a refused spawn is silently dropped.
     */
    void spawn(byte id, int count, int damage, double x, double y, double z) {
        trySpawn(id, count, damage, x, y, z);
    }

    void update(Game game, float dt) {
        if (LanPlay.guest(game)) return;
        for (Iterator<Drop> it = list.iterator(); it.hasNext();) {
            Drop d = it.next();
            // Drops more than 96 blocks from the player on x or z are frozen: they neither age nor
            // move nor get picked up.
            if (Math.abs(d.x - game.player.x) > 96 || Math.abs(d.z - game.player.z) > 96)
                continue;
            d.age += dt; d.delay = Math.max(0, d.delay - dt);
            if (d.age >= 300 || World.lava(game.world.peekBlock((int)d.x, (int)d.y, (int)d.z)))
                { it.remove(); continue; }
            float step = dt;
            // Splits the frame into substeps of at most .025 s, so dt .06 runs .025, .025 and .01;
            // the small threshold stops the loop on float leftovers.
            while (step > .00001f) {
                float h = Math.min(step, .025f); step -= h;
                boolean wet = World.water(game.world.getBlock((int)d.x, (int)d.y, (int)d.z));
                // Gravity is 20 in air and 5 in water, with falling speed capped at 24.
                d.vy = Math.max(-24, d.vy - h * (wet ? 5 : 20));
                // Keeps the centre .15 inside the world edge, just beyond the .12 half-size used
                // by collides.
                double nx = Math.max(.15, Math.min(game.world.width() - .15, d.x + d.vx * h));
                double nz = Math.max(.15, Math.min(game.world.depth() - .15, d.z + d.vz * h));
                // Axes are moved one at a time so a wall stops only the blocked axis; a blocked
                // horizontal move reverses that speed at 15 %.
                if (!collides(game.world, nx, d.y, d.z)) d.x = nx; else d.vx *= -.15f;
                if (!collides(game.world, d.x, d.y, nz)) d.z = nz; else d.vz *= -.15f;
                double ny = d.y + d.vy * h;
                if (!collides(game.world, d.x, ny, d.z)) d.y = ny; else {
                    // Landing snaps the drop onto the block below; ny 4.05 gives floor(3.93) +
                    // 1.13 = 4.13, leaving the .12 box just above y 4. A fall faster than 1
                    // bounces at 18 % (vy -10 becomes 1.8), a slower one stops.
                    if (d.vy < 0) { d.y = Math.floor(ny - .12) + 1.13; d.vy = Math.abs(d.vy) > 1 ? -d.vy * .18f : 0; }
                    else d.vy = 0;
                    d.vx *= .65f; d.vz *= .65f;
                }
                // Horizontal drag per substep is 1 - h·1.5 in air or 1 - h·5 in water, clamped so
                // speed never flips sign.
                d.vx = (float)(d.vx * Math.max(0, 1 - h * (wet ? 5 : 1.5)));
                d.vz = (float)(d.vz * Math.max(0, 1 - h * (wet ? 5 : 1.5)));
            }
            if (d.y < -48) { it.remove(); continue; }
            double dx = d.x - game.player.x, dy = d.y - (game.player.y + .65), dz = d.z - game.player.z;
            // Pickup needs the delay to have run out and a squared distance under 2.1 from a point
            // .65 above the player's feet.
            if (d.delay <= 0 && dx * dx + dy * dy + dz * dz < 2.1) {
                // Only as many items as the inventory accepts are taken; any rest stays on the
                // ground, and the hand is resynced only when something moved.
                int collected = PostDeath.collect(game.hand.inventory, d.item, d.count, d.damage);
                d.count -= collected;
                if (collected > 0) game.hand.sync();
                if (d.count == 0) it.remove();
            }
        }
        // Merge pass: each non-full drop within 32 blocks of the player is compared with at most
        // the next 23 list entries.
        for (int i = 0; i < list.size(); i++) {
            Drop d = list.get(i);
            if (d.count >= Items.stackLimit(d.item) || Math.abs(d.x - game.player.x) > 32
                    || Math.abs(d.z - game.player.z) > 32) continue;
            for (int j = i + 1; j < list.size() && j < i + 24; j++) {
                Drop e = list.get(j);
                if (d.item != e.item || d.damage != e.damage) continue;
                double mx = d.x - e.x, my = d.y - e.y, mz = d.z - e.z;
                if (mx * mx + my * my + mz * mz > .8) continue;
                // Moves what fits into d; with limit 64, d at 50 and e at 30, 14 move and e keeps
                // 16.
                int moved = Math.min(Items.stackLimit(d.item) - d.count, e.count);
                // Decrementing j after removal keeps the entry that shifts into slot j from being
                // skipped.
                d.count += moved; e.count -= moved; if (e.count == 0) list.remove(j--);
                if (d.count == Items.stackLimit(d.item)) break;
            }
        }
    }

    /**
     * Tests the eight corners of a cube with half-size .12 around the point against solid blocks.
     */
    static boolean collides(World w, double x, double y, double z) {
        for (int ox = -1; ox <= 1; ox += 2) for (int oy = -1; oy <= 1; oy += 2)
            for (int oz = -1; oz <= 1; oz += 2)
                if (w.isSolid((int)Math.floor(x + ox * .12), (int)Math.floor(y + oy * .12),
                        (int)Math.floor(z + oz * .12))) return true;
        return false;
    }

    void render(Player p, int simDistance) { render(p, simDistance, 1); }

    /**
     * Skips drops beyond simDistance·16 horizontally, bobs and spins the rest by age, draws known
     * solid blocks as quarter-size cubes and everything else as a flat icon with Y flipped.
     */
    void render(Player p, int simDistance, float b) {
        GL11.glEnable(GL11.GL_DEPTH_TEST); GL11.glDisable(GL11.GL_CULL_FACE);
        for (Drop d : list) {
            if (Math.hypot(d.x - p.x, d.z - p.z) > simDistance * 16) continue;
            GL11.glPushMatrix(); GL11.glTranslated(d.x, d.y + .08 + Math.sin(d.age * 3.6) * .05, d.z);
            GL11.glRotatef(d.age * 42f, 0, 1, 0);
            if (World.solid(d.item) && World.known(d.item)) { GL11.glScalef(.25f, .25f, .25f); block(d.item, b); }
            else { GL11.glScalef(.018f, -.018f, .018f); ItemModels.worldIcon(d.item, -8, -8, 8, 8, b, false); }
            GL11.glPopMatrix();
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D); GL11.glEnable(GL11.GL_CULL_FACE);
    }

    /**
     * Draws a unit cube from the texture atlas with per-face shading: top at b, bottom at half,
     * sides at .8 and .6; grass uses the dirt tile underneath and a furnace puts tile 17 on one .8
     * face.
     */
    static void block(byte type, float b){int side=Items.sideTile(type),top=Items.topTile(type),
        bottom=type==World.GRASS?Textures.DIRT:side;GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D,Textures.atlas);GL11.glBegin(GL11.GL_QUADS);
        face(top,b,-.5f,.5f,-.5f,-.5f,.5f,.5f,.5f,.5f,.5f,.5f,.5f,-.5f);
        face(bottom,b*.5f,-.5f,-.5f,.5f,-.5f,-.5f,-.5f,.5f,-.5f,-.5f,.5f,-.5f,.5f);
        face(side,b*.8f,.5f,-.5f,-.5f,-.5f,-.5f,-.5f,-.5f,.5f,-.5f,.5f,.5f,-.5f);
        face(type==Items.FURNACE?17:side,b*.8f,-.5f,-.5f,.5f,.5f,-.5f,.5f,.5f,.5f,.5f,-.5f,.5f,.5f);
        face(side,b*.6f,-.5f,-.5f,-.5f,-.5f,-.5f,.5f,-.5f,.5f,.5f,-.5f,.5f,-.5f);
        face(side,b*.6f,.5f,-.5f,.5f,.5f,-.5f,-.5f,.5f,.5f,-.5f,.5f,.5f,.5f);
        GL11.glEnd();GL11.glDisable(GL11.GL_TEXTURE_2D);}

    /**
     * Maps the tile to a column of an atlas 23 tiles wide, inset by .001 so sampling stays inside
     * the tile; v takes three floats per corner for four corners.
     */
    private static void face(int tile,float b,float...v){float u0=(tile+.001f)/23f,
        u1=(tile+.999f)/23f;GL11.glColor3f(b,b,b);
        for(int i=0;i<4;i++){GL11.glTexCoord2f(i==0||i==3?u0:u1,i<2?1:0);
            GL11.glVertex3f(v[i*3],v[i*3+1],v[i*3+2]);}}

    /**
     * Layout: magic int, drop count, then per drop the item byte, count, damage, three position
     * doubles and five floats; load reads fields in exactly this order.
     */
    void save(Path path)throws IOException{AtomicSaves.write(path,out->{out.writeInt(0x53434931);
        out.writeInt(list.size());for(Drop d:list){out.writeByte(d.item);out.writeInt(d.count);
            out.writeInt(d.damage);out.writeDouble(d.x);out.writeDouble(d.y);out.writeDouble(d.z);
            out.writeFloat(d.vx);out.writeFloat(d.vy);out.writeFloat(d.vz);out.writeFloat(d.age);
            out.writeFloat(d.delay);}});
    }

    /**
     * A missing file means no drops. Entries are collected in a separate list so any failure,
     * wrapped as an IOException, leaves the current drops untouched.
     */
    void load(Path path,World world)throws IOException{if(!Files.isRegularFile(path)){clear();return;}
        ArrayList<Drop>loaded=new ArrayList<>();
        try(DataInputStream in=new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))){
            if(in.readInt()!=0x53434931)throw new IOException("Неверный файл предметов");
            int count=in.readInt();if(count<0||count>MAX)throw new IOException("Неверное число предметов");
            for(int i=0;i<count;i++){byte item=in.readByte();int amount=in.readInt();
                int damage=in.readInt();double x=in.readDouble();double y=in.readDouble();
                double z=in.readDouble();Drop d=new Drop(item,amount,damage,x,y,z);
                d.vx=in.readFloat();d.vy=in.readFloat();d.vz=in.readFloat();d.age=in.readFloat();
                d.delay=in.readFloat();
                // Summing the values catches a NaN or infinity in any of them; other checks bound
                // the count to the stack limit, the position to the world (y from -48 to height +
                // 16), age to 0–300 and delay to 0–1.
                if(!Items.valid(item)||amount<1||amount>Items.stackLimit(item)
                        ||!Items.validDamage(item,damage)
                        ||!Double.isFinite(x+y+z)||x<0||x>=world.width()||z<0||z>=world.depth()
                        ||y<-48||y>world.height()+16
                        ||!Float.isFinite(d.vx+d.vy+d.vz+d.age+d.delay)
                        ||d.age<0||d.age>300||d.delay<0||d.delay>1)
                    throw new IOException("Повреждённый предмет");
                loaded.add(d);}
            // Extra bytes after the last entry also reject the file.
            if(in.read()!=-1)throw new IOException("Unexpected trailing item data");
        }catch(Throwable e){throw new IOException("Cannot read item save",e);}
        list.clear();list.addAll(loaded);}
}
