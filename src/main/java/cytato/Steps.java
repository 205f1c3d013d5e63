/*
 * Plays footstep, hit and dig sounds from two pools of five clips, loaded from classpath WAV
 * resources. update is called each tick with the player's position from before movement. It adds
 * up horizontal distance while the player is on the ground and fires a step once a stride is
 * reached, plus one on landing. The block being touched chooses the stone or grass pool. playClip
 * then scales by the global sound level, picks a random clip other than the last one and adds a
 * small gain jitter. close releases every clip.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Звуки шагов, ударов и копания: трава или камень в зависимости от блока.
 * Если звук не загрузился, наборы пустые и звуки просто не играют.
 */
final class Steps {
    /**
     * Distance in blocks walked on the ground before the first step sound after landing.
     */
    static final double STRIDE = 1.6;
    private static final float VOLUME_DB = -8.0f;
    private static final float SNEAK_DB = -10.0f;

    private final Clip[] grass = load("grass");
    private final Clip[] stone = load("stone");
    private final Random random = new Random();
    private double walked;
    private boolean wasOnGround = true;
    private int lastIndex = -1;

    void update(Player p, World w, double beforeX, double beforeZ, boolean sneaking) {
        // Landing always plays a step and restarts the distance count, whatever was walked before
        // the jump.
        if (p.onGround && !wasOnGround) { play(p, w, sneaking); walked = 0; }
        else if (p.onGround) {
            walked += Math.hypot(p.x - beforeX, p.z - beforeZ);
            // Subtracting 1 rather than STRIDE keeps about 0.6 in hand, so after landing the first
            // step comes at 1.6 blocks and later ones about every 1.0 block.
            if (walked >= STRIDE) { play(p, w, sneaking); walked -= 1; }
        }
        wasOnGround = p.onGround;
    }

    private void play(Player p, World w, boolean sneaking) {
        // Samples 0.05 below the feet so the block stood on is found even when y sits exactly on a
        // block boundary; Math.floor keeps negative coordinates in the right cell.
        byte floor = w.getBlock((int) Math.floor(p.x), (int) Math.floor(p.y - 0.05), (int) Math.floor(p.z));
        // Stone and planks, any block that needs a tool tier, and ladders use the stone set. Everything
        // else uses grass.
        playClip(floor == World.STONE || floor == World.PLANKS || Items.requiredTier(floor) != 0 || World.isLadder(floor) ? stone : grass, VOLUME_DB + (sneaking ? SNEAK_DB : 0));
    }

    /**
     * Hits use the same pool rule as steps, but 11 dB quieter.
     */
    void hit(byte block) { playClip(block == World.STONE || block == World.PLANKS || Items.requiredTier(block) != 0 || World.isLadder(block) ? stone : grass, -11.0f); }

    /**
     * Digging uses the same pool rule at -6 dB.
     */
    void dig(byte block) { playClip(block == World.STONE || block == World.PLANKS || Items.requiredTier(block) != 0 || World.isLadder(block) ? stone : grass, -6.0f); }

    private void playClip(Clip[] pool, float db) {
        // A level of zero or less returns before log10, which would otherwise give negative
        // infinity.
        if (Settings.soundLevel <= 0) return;
        // Converts the linear level to decibels: a level of 0.5 adds about -6 dB, and a level of 1
        // adds nothing.
        db += 20.0f * (float) Math.log10(Settings.soundLevel);
        // The pool is empty when loading failed.
        if (pool.length == 0) return;
        // не повторяем подряд один и тот же звук
        int index = random.nextInt(pool.length);
        // Stepping one index forward avoids a repeat. This works because a pool is either empty or
        // holds five clips.
        if (index == lastIndex) index = (index + 1) % pool.length;
        lastIndex = index;
        Clip c = pool[index];
        // Stopping and rewinding lets a clip that is still playing restart from its beginning.
        c.stop();
        c.setFramePosition(0);
        if (c.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            // Lowers the volume by a random amount of up to 3 dB so repeated steps vary.
            float jitter = db - random.nextFloat() * 3.0f;
            FloatControl gain = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
            // Clamped to the control's range because FloatControl.setValue rejects values outside
            // it.
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), jitter)));
        }
        c.start();
    }

    void close() { for (Clip c : grass) c.close(); for (Clip c : stone) c.close(); }

    /**
     * Loads prefix_0 to prefix_4. Any failure closes the clips already opened and returns an empty
     * pool, so the game runs without these sounds.
     */
    private static Clip[] load(String prefix) {
        Clip[] clips = new Clip[5];
        try {
            for (int i = 0; i < clips.length; ++i) {
                InputStream source = Steps.class.getResourceAsStream("/sounds/" + prefix + "_" + i + ".wav");
                // A missing resource is turned into an exception so it takes the same fallback
                // path as a decoding or device error.
                if (source == null) throw new IllegalStateException("нет файла sounds/" + prefix + "_" + i + ".wav");
                try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(source))) {
                    clips[i] = AudioSystem.getClip();
                    clips[i].open(audio);
                }
            }
            return clips;
        } catch (LinkageError | Exception e) {
            System.out.println("Звук шагов выключен: " + e.getMessage());
            for (Clip c : clips) if (c != null) c.close();
            return new Clip[0];
        }
    }
}
