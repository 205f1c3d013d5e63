/*
 * Drives weather from a deterministic schedule and turns its intensity into sky tint, light
 * dimming, a looping sound, and drawn drops and splashes. intensity splits time into fixed slots,
 * decides each slot's rain by hashing the slot number, and blends across slot starts; callers pass
 * the result to tintSky, dim, update and render. update must run each frame to refresh sheltered
 * and the smoothed sound level. stop resets that sound state, and close also releases the clip.
 * Drop and splash positions come from hashes of block coordinates and time, so they need no
 * per-drop storage.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.lwjgl.opengl.GL11;

/**
 * Rain weather: intensity schedule, sky tint, looping sound and drop/splash rendering.
 */
final class Rain {
    /**
     * Length of one weather slot, in the same units as time; each slot is either rainy or dry.
     */
    private static final double SLOT = 180.0;
    /**
     * Time at the start of each slot spent blending from the previous slot's state.
     */
    private static final double FADE = 40.0;
    /**
     * Percent chance that a slot is rainy.
     */
    private static final int CHANCE = 35;
    private static final long SALT = 0x5EED0015L;

    private static final int RADIUS = 14;
    private static final int SPLASH_RADIUS = 8;
    private static final double DROP_LENGTH = 1.10;
    private static final double DROP_HALF_WIDTH = 0.045;
    /** Height at which the falling cycle of a drop starts. */
    private static final double TOP = 30.0;
    /**
     * Each drop falls CYCLE blocks starting from TOP and then wraps, so its height stays within
     * (TOP - CYCLE, TOP].
     */
    private static final double CYCLE = 60.0;

    private Clip sound = loadSound();
    private float soundLevel;
    private float shelterLevel;
    private boolean looping;
    /**
     * NaN means no gain has been applied yet; it makes the first comparison in update fail, so the
     * gain is always set once.
     */
    private float lastDb = Float.NaN;
    boolean sheltered;

    /**
     * Example: time 200 lies in slot 1 at t = 20, where k = 0.5 gives a smoothstep of 0.5. If slot
     * 0 was rainy and slot 1 is dry, the result is 1 + (0 - 1) * 0.5 = 0.5. From t = 40 on, the
     * slot's own 0 or 1 is returned.
     */
    static float intensity(double time) {
        long slot = (long) Math.floor(time / SLOT);
        double t = time - slot * SLOT;
        float current = rainy(slot) ? 1.0f : 0.0f;
        if (t >= FADE) {
            return current;
        }
        float previous = rainy(slot - 1L) ? 1.0f : 0.0f;
        double k = t / FADE;
        return (float) (previous + (current - previous) * (k * k * (3.0 - 2.0 * k)));
    }

    private static boolean rainy(long slot) {
        // The same slot always hashes to the same answer, so the same time always yields the same
        // weather.
        return Math.floorMod(hash(slot * 0x1F + SALT), 100) < CHANCE;
    }

    /**
     * Mixes each sky channel in place toward a gray scaled by daylight, by up to 85 percent at
     * full rain.
     */
    static void tintSky(float[] sky, float rain, double time) {
        float daylight = Sky.daylight(time);
        float[] gray = {0.02f + 0.40f * daylight, 0.02f + 0.44f * daylight, 0.04f + 0.48f * daylight};
        float amount = rain * 0.85f;
        for (int i = 0; i < 3; i++) {
            sky[i] += (gray[i] - sky[i]) * amount;
        }
    }

    /**
     * Full rain darkens light by 30 percent; for example, 1.0 becomes 0.7.
     */
    static float dim(float light, float rain) {
        return light * (1.0f - 0.30f * rain);
    }

    void update(float delta, float rain, Player player, World world, boolean soundOn) {
        sheltered = roofOver(world, player.x, player.y + player.eye, player.z);
        // Sound uses the same rain intensity as the visible world, including the weather fade.
        float target = soundOn ? rain * Settings.soundLevel : 0.0f;
        // Exponential approach at a rate of 3 per second. Capping the factor at 1 makes a long
        // frame jump straight to the target instead of overshooting.
        soundLevel += (target - soundLevel) * Math.min(1.0f, delta * 3.0f);
        shelterLevel += ((sheltered ? 1 : 0) - shelterLevel) * Math.min(1.0f, delta * 4.0f);
        if (sound == null) {
            return;
        }
        // Near silence stops the clip rather than playing it at minimum gain.
        if (soundLevel < 0.01f) {
            if (looping) {
                sound.stop();
            }
            looping = false;
            return;
        }
        if (sound.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            // Gain in dB from the linear level, lowered by up to 9 dB under a roof, never below -40 dB.
            float db = Math.max(-40.0f, -4.0f + 20.0f * (float) Math.log10(soundLevel)
                    + (-9.0f) * shelterLevel);
            // Example: level 1 unsheltered gives -4 dB, level 0.1 gives -24 dB, and full shelter
            // takes off another 9. The check is written as !( < ) so that a NaN lastDb also
            // triggers a write; changes under 0.3 dB are skipped.
            if (!(Math.abs(db - lastDb) < 0.3f)) {
                ((FloatControl) sound.getControl(FloatControl.Type.MASTER_GAIN)).setValue(db);
                lastDb = db;
            }
        }
        if (!looping) {
            sound.loop(Clip.LOOP_CONTINUOUSLY);
            looping = true;
        }
    }

    /** Есть ли над головой сплошной блок. */
    static boolean roofOver(World w, double x, double eyeY, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Starts at the block above the eye, clamped to 0. Any solid block up to the top counts as
        // a roof, however high it is.
        for (int y = Math.max(0, (int) Math.floor(eyeY) + 1); y < World.SIZE_Y; y++) {
            if (w.isSolid(bx, y, bz)) return true;
        }
        return false;
    }

    private static double surface(World world, int cx, int cz) {
        // Returns the top-face height of the highest solid block, or NaN for a column with none.
        for (int y = World.SIZE_Y - 1; y >= 0; y--) {
            if (world.isSolid(cx, y, cz)) {
                return y + 1;
            }
        }
        return Double.NaN;
    }

    void render(Player player, World world, float strength, double time, float light) {
        if (strength <= 0.01f) {
            return;
        }
        double eye = player.y + player.eye;
        double yaw = Math.toRadians(player.yaw);
        // Side offset derived from yaw, so the width of each drop ribbon turns with the player's
        // view.
        double crossX = Math.cos(yaw) * DROP_HALF_WIDTH;
        double crossZ = Math.sin(yaw) * DROP_HALF_WIDTH;
        int px = (int) Math.floor(player.x);
        int pz = (int) Math.floor(player.z);

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so overlapping translucent drops don't hide each other, while the
        // depth test still lets terrain cover them; the mask is restored after drawing.
        GL11.glDepthMask(false);
        // Drop color follows the light level, but never below 0.35.
        float illumination = Math.max(light, 0.35f);
        float red = 0.72f * illumination;
        float green = 0.80f * illumination;
        float blue = 0.92f * illumination;

        GL11.glBegin(GL11.GL_QUADS);
        // Walks a square of columns around the player and keeps only those whose centers lie
        // within RADIUS, forming a disc.
        for (int x = px - RADIUS; x <= px + RADIUS; x++) {
            for (int z = pz - RADIUS; z <= pz + RADIUS; z++) {
                double horizontal = Math.hypot(x + 0.5 - player.x, z + 0.5 - player.z);
                if (horizontal > RADIUS) {
                    continue;
                }
                double ground = surface(world, x, z);
                // Columns with no ground use -TOP as their floor, so drops there run their whole
                // cycle.
                double skip = Double.isNaN(ground) ? -TOP : ground;
                for (int drop = 0; drop < 3; drop++) {
                    long hash = hash(x * 73856093L ^ z * 19349663L ^ drop * 83492791L);
                    // Each column has three drop candidates. A candidate is drawn when its hashed
                    // fraction is below 0.85 * strength, so drops thin out as the rain fades.
                    if (frac(hash, 0) >= strength * 0.85) {
                        continue;
                    }
                    double dx = x + 0.1 + frac(hash, 10) * 0.8;
                    double dz = z + 0.1 + frac(hash, 20) * 0.8;
                    double speed = 11.0 + frac(hash, 30) * 4.0;
                    double offset = frac(hash, 40) * CYCLE;
                    // A speed of 11 to 15 and a hashed phase give each drop its own timing; mod
                    // keeps the fall distance within [0, CYCLE) even for negative time.
                    double y = TOP - mod(time * speed + offset, CYCLE);
                    if (y < skip) {
                        continue;
                    }
                    // Skips drops whose tail is more than 12 blocks above the eye.
                    if (y - DROP_LENGTH > eye + 12.0) {
                        continue;
                    }
                    // The streak is cut off at the ground.
                    double tail = Math.max(skip, y - DROP_LENGTH);
                    // Alpha falls linearly with distance, from 0.75 at the player to 0.225 at
                    // RADIUS. The head vertices get a fifth of it, so the streak fades upward.
                    float visible = (float) (0.75 * (1.0 - 0.7 * horizontal / RADIUS));
                    GL11.glColor4f(red, green, blue, visible * 0.2f);
                    GL11.glVertex3d(dx - crossX, y, dz - crossZ);
                    GL11.glVertex3d(dx + crossX, y, dz + crossZ);
                    GL11.glColor4f(red, green, blue, visible);
                    GL11.glVertex3d(dx + crossX, tail, dz + crossZ);
                    GL11.glVertex3d(dx - crossX, tail, dz - crossZ);
                }
                if (horizontal > SPLASH_RADIUS || Double.isNaN(ground)) {
                    continue;
                }
                // Splashes use a separate per-column hash and appear only within SPLASH_RADIUS, on
                // columns that have ground.
                long hash = hash(x * 2654435761L ^ z * 40503L);
                if (frac(hash, 0) >= strength * 0.9) {
                    continue;
                }
                // Gives three splash cycles per time unit, phase-shifted per column; a splash
                // shows only in the first quarter of each cycle.
                double time2 = time * 3.0 + frac(hash, 10);
                double local = time2 - Math.floor(time2);
                if (local > 0.25) {
                    continue;
                }
                // Re-hashing with the cycle number moves each new splash to a fresh spot within
                // the column.
                long splashHash = hash(hash + (long) Math.floor(time2));
                double jx = x + 0.15 + frac(splashHash, 0) * 0.7;
                double jz = z + 0.15 + frac(splashHash, 20) * 0.7;
                // Over the visible quarter, the splash grows from radius 0.04 to 0.115 while its
                // alpha fades from 0.7 to 0.
                double radius = 0.04 + local * 0.3;
                float visible = (float) (0.7 * (1.0 - local / 0.25));
                GL11.glColor4f(Math.min(1.0f, red * 1.2f), Math.min(1.0f, green * 1.2f),
                        Math.min(1.0f, blue * 1.2f), visible);
                // Lifted a hundredth of a block so the quad is not coplanar with the block top it
                // lies on.
                double rise = ground + 0.01;
                GL11.glVertex3d(jx - radius, rise, jz - radius);
                GL11.glVertex3d(jx - radius, rise, jz + radius);
                GL11.glVertex3d(jx + radius, rise, jz + radius);
                GL11.glVertex3d(jx + radius, rise, jz - radius);
            }
        }
        GL11.glEnd();

        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

    void stop() {
        if (sound != null && (looping || sound.isRunning())) {
            sound.stop();
            // Rewinds the clip so the next loop starts from the beginning.
            sound.setFramePosition(0);
        }
        shelterLevel = 0.0f;
        soundLevel = 0.0f;
        looping = false;
        sheltered = false;
        lastDb = Float.NaN;
    }

    void close() {
        stop();
        if (sound != null) {
            sound.close();
        }
    }

    private static double mod(double value, double modulus) {
        // Floor-based remainder that is non-negative for a positive modulus, unlike Java's %.
        return value - Math.floor(value / modulus) * modulus;
    }

    private static double frac(long hash, int offset) {
        // Reads a 10-bit field starting at the given bit offset, giving a value in [0, 1023/1024];
        // the offsets 0 to 40 used in render read separate fields.
        return ((hash >>> offset) & 0x3FF) / 1024.0;
    }

    /** 64-bit integer mixer for deterministic weather and drop placement. */
    private static long hash(long value) {
        // Adds a constant, then twice xor-shifts and multiplies, so neighbouring inputs give
        // unrelated outputs.
        long mixed = value + -7046029254386353131L;
        mixed = (mixed ^ mixed >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        return mixed ^ mixed >>> 31;
    }

    /**
     * Returns null when the resource is missing or audio setup fails in any way, including linkage
     * errors; update then skips all sound work.
     */
    private static Clip loadSound() {
        try (InputStream file = Rain.class.getResourceAsStream("/sounds/rain.wav")) {
            if (file == null) {
                throw new IllegalStateException("нет файла sounds/rain.wav");
            }
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(file))) {
                Clip clip = AudioSystem.getClip();
                clip.open(audio);
                return clip;
            }
        } catch (LinkageError | Exception error) {
            System.out.println("Звук дождя выключен: " + error.getMessage());
            return null;
        }
    }
}
