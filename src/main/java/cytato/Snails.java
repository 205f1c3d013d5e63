/*
 * Keeps the list of snails, each of which crawls on a course drawn from its own seeded Random, so
 * its path depends only on its seed, spawn point, age and the world's blocks. spawn places a local
 * snail along the player's view, and addShared adds one received from elsewhere, keeping only the
 * MAX_SHARED newest by birth time. update sets each snail's age, from server time when it can, and
 * then runs fixed steps until the step count matches that age. It removes snails that expire or
 * fall out of the world. render draws each snail with a voxel sprite baked once into boxes, one
 * display list per brightness level.
 */
package cytato;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.lwjgl.opengl.GL11;

// Each snail replays its path from its seed and birth time in fixed steps, so shared snails
// follow the same course on every client.
final class Snails {
    /**
     * Lifetime in seconds of age. Ages come from millisecond clock differences divided by 1000.
     */
    static final float LIFE = 600;
    /**
     * Seconds at the end of life over which the model shrinks to nothing.
     */
    static final float FADE = 3;
    /**
     * Seconds per fixed step, so one second of age is 20 steps.
     */
    static final float STEP = 0.05f;
    static final int MAX_SHARED = 64;
    static final float SPEED = 0.1f;
    static final float TURN_SPEED = 1.2f;
    /**
     * Distance ahead of the snail at which a blocking cell is probed.
     */
    static final float LOOK_AHEAD = 0.2f;
    /**
     * Scale from sprite cells to world units.
     */
    static final float VOXEL = 0.027f;
    final List<Snail> list = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Most recently spawned local snail, set only by spawn.
     */
    Snail last;

    /**
     * Returns false without adding anything when the cell above the targeted block is solid.
     */
    boolean spawn(Player player, World world) {
        double x;
        double y;
        double z;
        int[] hit = Hand.target(player, world);
        if (hit != null) {
            int bx = hit[0];
            int by = hit[1] + 1;
            int bz = hit[2];
            if (world.isSolid(bx, by, bz)) return false;
            double eyeX = player.x, eyeY = player.y + player.eye, eyeZ = player.z;
            double yaw = Math.toRadians(player.yaw), pitch = Math.toRadians(player.pitch);
            // Unit view direction. At yaw 0 and pitch 0 it is (0, 0, -1), the same forward axis
            // that step moves along.
            double dx = Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = -Math.cos(yaw) * Math.cos(pitch);
            x = bx + 0.5;
            z = bz + 0.5;
            if (hit[4] == 1 && dy < 0) { // Place the snail where the view ray meets the block's top face.
                // Ray length down to the plane y = by. Example: eye at 65.6, by 64 and dy -0.5
                // give a distance of 3.2.
                double distance = (by - eyeY) / dy;
                // Clamping keeps the spawn point at least 0.2 inside the block's edges.
                x = clamp(eyeX + dx * distance, bx + 0.2, bx + 0.8);
                z = clamp(eyeZ + dz * distance, bz + 0.2, bz + 0.8);
            }
            y = by;
        } else {
            // Nothing targeted: drop the snail just in front of the player.
            double yaw = Math.toRadians(player.yaw);
            x = player.x + Math.sin(yaw) * 0.5;
            y = player.y;
            z = player.z - Math.cos(yaw) * 0.5;
        }
        // Random id and seed; the birth time is in milliseconds, matching the /1000 in update.
        last = create(random.nextLong(), Net.now(), random.nextInt(), (float) x, (float) y, (float) z, world);
        list.add(last);
        return true;
    }

    /**
     * The draws from path here (heading, then wander, then phase) and later in newCourse define
     * the course, so reordering them changes every snail's path.
     */
    static Snail create(long id, long born, int seed, float x, float y, float z, World world) {
        Snail snail = new Snail();
        snail.id = id;
        snail.born = born;
        snail.seed = seed;
        snail.path = new Random(seed);
        snail.spawnX = x;
        snail.spawnY = y;
        snail.spawnZ = z;
        snail.x = x;
        snail.y = y;
        snail.z = z;
        // Heading equals target, so the snail does not turn until its first newCourse.
        snail.heading = snail.target = (float) (snail.path.nextDouble() * Math.PI * 2);
        // Time until the next course change, from 0.7 to 3.0 seconds.
        snail.wander = 0.7f + snail.path.nextFloat() * 2.3f;
        snail.phase = snail.path.nextFloat() * 10;
        // Only a solid block underneath starts the snail crawling; otherwise it falls first.
        snail.onGround = world.isSolid(floor(x), floor(y - 0.01), floor(z));
        return snail;
    }

    /**
     * A new snail starts with zero steps at the given spawn point, so the next update replays its
     * whole age; an age of 12 s runs 240 steps at once.
     */
    boolean addShared(long id, long born, int seed, float x, float y, float z, World world, long serverNow) {
        float age = (serverNow - born) / 1000f;
        // Rejects expired snails and those born more than 60 s after serverNow.
        if (age >= LIFE || serverNow < born - 60_000L) return false;
        // Duplicate ids are ignored, so the same shared snail can arrive more than once.
        for (Snail snail : list) if (snail.id == id) return false;
        Snail snail = create(id, born, seed, x, y, z, world);
        snail.shared = true;
        list.add(snail);
        trimShared();
        return true;
    }

    void trimShared() {
        int count = 0;
        for (Snail snail : list) if (snail.shared) count++;
        // Each pass removes the shared snail with the smallest born; on a tie the earliest in the
        // list goes.
        while (count > MAX_SHARED) {
            Snail oldest = null;
            for (Snail snail : list) if (snail.shared
                    && (oldest == null || snail.born < oldest.born)) oldest = snail;
            list.remove(oldest);
            count--;
        }
    }

    /**
     * Returns a new list, so callers may change it freely.
     */
    List<Snail> sharedAlive() {
        ArrayList<Snail> result = new ArrayList<>();
        for (Snail snail : list) if (snail.shared && snail.age < LIFE) result.add(snail);
        return result;
    }

    void update(float dt, World world, boolean serverTime, long serverNow) {
        Iterator<Snail> i = list.iterator();
        while (i.hasNext()) {
            Snail snail = i.next();
            // Server time is used when offered and the snail has a birth time; otherwise age grows
            // by the frame's dt.
            snail.age = serverTime && snail.born != 0
                    ? (serverNow - snail.born) / 1000.0 : snail.age + dt;
            if (snail.age >= LIFE) {
                i.remove();
                continue;
            }
            // The tiny margin lets a quotient that lands a hair below a whole number still count
            // that step.
            int ticks = (int) Math.floor(snail.age / STEP + 1e-9);
            boolean died = false;
            // A long frame runs several steps. Age never lowers steps, so age going backwards runs
            // none.
            while (snail.steps < ticks) {
                snail.steps++;
                if (!step(snail, STEP, world)) {
                    died = true;
                    break;
                }
            }
            if (died) i.remove();
        }
    }

    // Advances one fixed step, so the same seed gives the same path on every computer.
    // Returns false once the snail has fallen out of the world.
    private boolean step(Snail snail, float dt, World world) {
        int x = floor(snail.x);
        int z = floor(snail.z);
        // Push the snail up out of any block it ends up inside.
        while (world.isSolid(x, floor(snail.y + 0.01), z) && snail.y < World.SIZE_Y) snail.y = floor(snail.y + 0.01) + 1;
        if (snail.onGround && !world.isSolid(x, floor(snail.y - 0.01), z)) {
            snail.onGround = false;
        }
        if (snail.onGround) {
            // wander counts down in seconds; reaching zero draws a new target and duration from
            // path.
            snail.wander -= dt;
            if (snail.wander <= 0) {
                newCourse(snail);
            }
            // angle wraps the difference to [-π, π] so the turn takes the short way. Target 0.1
            // and heading 6.2 give -6.1, which wraps to about +0.18.
            float turn = angle(snail.target - snail.heading);
            // At most 1.2 × 0.05 = 0.06 radians per step.
            float maxTurn = TURN_SPEED * dt;
            snail.heading += Math.abs(turn) <= maxTurn ? turn : Math.signum(turn) * maxTurn;
            double probeX = snail.x + Math.sin(snail.heading) * LOOK_AHEAD;
            double probeZ = snail.z - Math.cos(snail.heading) * LOOK_AHEAD;
            int frontX = floor(probeX), frontZ = floor(probeZ);
            if (world.isSolid(frontX, floor(snail.y + 0.01), frontZ)) {
                // Blocked ahead: stay put this step and possibly pick another course.
                if (snail.wander > 0.7f) newCourse(snail);
                return true;
            }
            // Moves SPEED × dt = 0.005 units per step along the heading.
            snail.x += Math.sin(snail.heading) * SPEED * dt;
            snail.z -= Math.cos(snail.heading) * SPEED * dt;
            snail.phase += dt;
            return true;
        }
        // Gravity is 32 units per second squared, with a fall speed capped at 78.
        snail.velocityY = Math.max(snail.velocityY - 32 * dt, -78);
        double newY = snail.y + snail.velocityY * dt;
        int cy = floor(newY);
        // A fall of more than a block per step checks every cell it passes, not just the last.
        for (int c = floor(snail.y) - 1; c > cy; c--) if (world.isSolid(x, c, z)) { cy = c; break; }
        // Lands only when moving down onto a solid cell whose top is at or below the old height.
        if (snail.velocityY < 0 && world.isSolid(x, cy, z) && snail.y >= cy + 1) {
            snail.y = cy + 1;
            snail.velocityY = 0;
            snail.onGround = true;
        } else snail.y = newY;
        // Returns false below -48, and update then removes the snail.
        return snail.y >= -48;
    }

    private static void newCourse(Snail snail) {
        // Draws in the same order as create, so all clients stay in step.
        snail.target = (float) (snail.path.nextDouble() * Math.PI * 2);
        snail.wander = 0.7f + snail.path.nextFloat() * 2.3f;
    }

    // Side view of the snail, one character per voxel: S/s shell, B body, E eyes, '.' empty.
    // Each cell becomes a box whose width depends on its kind and position.
    private static final String[] SPRITE = {
            "....ssss....E.E",
            "...sSSSSs...B.B",
            "..sSSssSSs..B.B",
            "..sSsSSsSs..BBB",
            "..sSsSssSs..BB.",
            "..sSSsSSs...BB.",
            "...ssssss..BBB.",
            ".BBBBBBBBBBBBB.",
            "BBBBBBBBBBBBB.."};
    private static final float[] SHELL = {0.85f, 0.56f, 0.24f};
    private static final float[] CURL = {0.48f, 0.28f, 0.12f};
    private static final float[] BODY = {0.68f, 0.8f, 0.48f};
    private static final float[] EYE = {0.2f, 0.26f, 0.15f};
    private static final List<float[]> BOXES = new ArrayList<>();
    static {
        // A fixed seed gives the same shading noise every run.
        Random look = new Random(1600);
        int rows = SPRITE.length;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < SPRITE[y].length(); x++) {
                char cell = SPRITE[y].charAt(x);
                if (cell == '.') continue;
                // up counts rows from the bottom (row 8 is 0). forward puts column 7 at 0, so the
                // head columns get negative z.
                float up = rows - 1 - y, forward = 7 - x;
                // Brightness jitter from 0.92 to 1.04 in steps of 0.03. It is drawn for every
                // non-empty cell, so editing the sprite shifts the noise of later cells.
                float noise = 0.92f + look.nextInt(5) * 0.03f;
                // && binds tighter than ||: this is any E cell, or a B cell in the top three rows.
                if (cell == 'E' || cell == 'B' && y <= 2) {
                    // Eye stalks: a pair of thin columns either side of the head.
                    if (x == 12) for (float side : new float[]{-1.3f, 1.3f}) {
                        float width = cell == 'E' ? 0.65f : 0.4f;
                        float bx = side, bz = -6f;
                        BOXES.add(box(bx - width, up, bz - width, bx + width, up + 1, bz + width,
                                cell == 'E' ? EYE : BODY, noise));
                    }
                } else {
                    float span;
                    if (cell == 'S' || cell == 's') {
                        // The shell's half-width follows an ellipse centred at row 3, column 5.5.
                        // Cell (3, 5) gives about 3.28, and the edges fall to the 1.3 minimum.
                        double shellY = (y - 3.0) / 4.6, shellZ = (x - 5.5) * 1.1 / 4.6;
                        span = (float) Math.max(1.3, 3.3 * Math.sqrt(Math.max(0, 1 - shellY * shellY - shellZ * shellZ)));
                        if (cell == 's') span -= 0.45f;
                    } else span = y >= 7 ? 2.2f : 1.5f;
                    float[] color = cell == 'S' ? SHELL : cell == 's' ? CURL : BODY;
                    // Each box spans -span to span across, one unit high and one unit deep.
                    BOXES.add(box(-span, up, forward - 0.5f, span, up + 1, forward + 0.5f, color, noise));
                }
            }
        }
    }

    private static float[] box(float x0, float y0, float z0, float x1, float y1, float z1, float[] color, float noise) {
        // Nine floats: the two opposite corners, then the colour scaled by noise.
        return new float[]{x0, y0, z0, x1, y1, z1, color[0] * noise, color[1] * noise, color[2] * noise};
    }

    /**
     * One slot for each brightness step from 0 to 64; 0 marks a list not yet built.
     */
    private final int[] lists = new int[65];

    void render(float brightness) {
        if (list.isEmpty()) return;
        brightness = Math.max(0, Math.min(1, brightness));
        // Example: brightness 0.5 gives step 32.
        int step = Math.round(brightness * 64);
        // One display list per brightness step, compiled the first time that step is needed.
        if (lists[step] == 0) {
            lists[step] = GL11.glGenLists(1);
            GL11.glNewList(lists[step], GL11.GL_COMPILE);
            drawModel(step / 64f);
            GL11.glEndList();
        }
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        for (Snail snail : list) {
            GL11.glPushMatrix();
            GL11.glTranslated(snail.x, snail.y, snail.z);
            // Turns the model to face its heading around the vertical axis.
            GL11.glRotatef((float) -Math.toDegrees(snail.heading), 0, 1, 0);
            // Only crawling flexes; a falling snail keeps its length.
            float pulse = snail.onGround ? 1 + 0.05f * (float) Math.sin(snail.phase * 5) : 1;
            // Stays 1 until the last FADE seconds; age 598.5 gives 0.5.
            float fade = (float) Math.max(0, Math.min(1, (LIFE - snail.age) / FADE));
            // The pulse stretches only the length axis.
            GL11.glScalef(VOXEL * fade, VOXEL * fade, VOXEL * pulse * fade);
            GL11.glCallList(lists[step]);
            GL11.glPopMatrix();
        }
    }

    private static void drawModel(float brightness) {
        GL11.glBegin(GL11.GL_QUADS);
        for (float[] box : BOXES) {
            float x0 = box[0], y0 = box[1], z0 = box[2], x1 = box[3], y1 = box[4], z1 = box[5];
            // Top face brightest, bottom darkest, sides in between.
            color(box, brightness);
            quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            // Bottom face at half the brightness.
            color(box, brightness * 0.5f);
            quad(x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            // Front and back faces at 0.8, the left and right faces below at 0.65.
            color(box, brightness * 0.8f);
            quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
            quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            color(box, brightness * 0.65f);
            quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        }
        GL11.glEnd();
    }

    private static void color(float[] box, float brightness) {
        GL11.glColor4f(box[6] * brightness, box[7] * brightness, box[8] * brightness, 1);
    }

    private static void quad(float... v) {
        // Reads four vertices, three floats each.
        for (int i = 0; i < 12; i += 3) GL11.glVertex3f(v[i], v[i + 1], v[i + 2]);
    }

    /**
     * The loops handle values several turns away from the range.
     */
    private static float angle(float value) {
        while (value > Math.PI) value -= 2 * (float) Math.PI;
        while (value < -Math.PI) value += 2 * (float) Math.PI;
        return value;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Mutable state for one snail, read and written only through Snails.
     */
    static final class Snail {
        double x, y, z;
        /**
         * Angles are in radians. target is the heading being turned toward, and phase drives the
         * crawl pulse.
         */
        float heading, target, wander, velocityY, phase;
        boolean onGround = true;
        long id, born;
        /**
         * steps counts fixed steps already run, compared in update with the steps the age calls
         * for.
         */
        int seed, steps;
        /**
         * Seeded from seed; only course choices draw from it, which keeps paths repeatable.
         */
        Random path;
        double age;
        boolean shared;
        /**
         * The spawn point as first given, kept while x, y and z move.
         */
        float spawnX, spawnY, spawnZ;
    }
}
