/*
 * Loads short WAV clips from the classpath in named groups and plays a random variant of a group.
 * Volume comes from Settings.soundLevel and the distance. load() runs once, lazily on the first
 * play; with the cytato.headless system property it loads nothing, so play finds no groups and
 * stays silent. Each Clip is reused, so playing a variant again restarts it, and close stops and
 * releases them all.
 */
package cytato;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

final class GameSounds implements AutoCloseable {

    /**
     * Group name to its loaded variants; files that are missing or fail to load are skipped, so a
     * list can be empty.
     */
    private final Map<String, List<Clip>> clips = new HashMap<>();

    private final Random random = new Random();

    private boolean loaded;



    void load() {

        if (loaded) return;

        // Set before the headless check and the loading, so a headless or failed load is never
        // retried.
        loaded = true;

        if (Boolean.getBoolean("cytato.headless")) return;

        String[] groups = {"damage_hit", "damage_fallsmall", "damage_fallbig",

                "mob_sheep_say", "mob_pig_say", "mob_cow_hurt", "mob_zombie_hurt",

                "ores_critical", "attack_normal"};

        for (String group : groups) {

            List<Clip> list = new ArrayList<>();

            // Tries the bare name and then suffixes 1 to 6, e.g. damage_hit.wav then
            // damage_hit1.wav up to damage_hit6.wav.
            for (int i = 0; i <= 6; i++) {

                try (InputStream in = GameSounds.class.getResourceAsStream("/sounds/survival/" + group

                        + (i == 0 ? "" : i) + ".wav")) {

                    if (in == null) continue;

                    try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {

                        Clip clip = AudioSystem.getClip();

                        try {

                            clip.open(audio);

                            list.add(clip);

                        } catch (Exception opened) {

                            // A clip that fails to open is closed so it does not keep an audio
                            // line.
                            clip.close();

                        }

                    }

                } catch (Exception ignored) {

                }

            }

            clips.put(group, list);

        }

    }



    void player(boolean landed, float fell) {

        // A landing from more than 5 plays the big fall sound, 5 or less the small one; a
        // non-landing hit plays the hit sound.
        play(landed ? fell > 5f ? "damage_fallbig" : "damage_fallsmall" : "damage_hit", 0);

    }



    void hurt(int kind, double distance) {

        String group = switch (kind) {

            case Mobs.SHEEP -> "mob_sheep_say";

            case Mobs.PIG -> "mob_pig_say";

            case Mobs.COW -> "mob_cow_hurt";

            // Any mob kind other than sheep, pig or cow uses the zombie sound.
            default -> "mob_zombie_hurt";

        };

        play(group, distance);

    }



    void critical() {

        play("ores_critical", 0);

    }



    void normalHit() {

        play("attack_normal", 0);

    }



    private void play(String group, double distance) {

        // Silent when sound is off or the source is farther than 32.
        if (Settings.soundLevel <= 0 || distance > 32) return;

        load();

        List<Clip> variants = clips.get(group);

        if (variants == null || variants.isEmpty()) return;

        Clip clip = variants.get(random.nextInt(variants.size()));

        // Stop and rewind so a clip that is already playing starts over.
        clip.stop();

        clip.setFramePosition(0);

        if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {

            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);

            // Linear volume fades toward 0 at distance 34 and is turned into decibels with a -5
            // offset. At a soundLevel of 1, distance 0 gives -5 dB and distance 17 about -11 dB;
            // the 0.005 floor keeps log10 finite, about -51 dB.
            double v = Settings.soundLevel * (1.0 - distance / 34.0);

            float db = (float) (-5.0 + 20.0 * Math.log10(Math.max(0.005, v)));

            // Clamped to the range the mixer's gain control accepts.
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));

        }

        clip.start();

    }



    void stop() {

        for (List<Clip> list : clips.values())

            for (Clip clip : list) clip.stop();

    }



    @Override

    public void close() {

        stop();

        // After close the map is empty while loaded stays true, so later play calls do nothing.
        for (List<Clip> list : clips.values())

            for (Clip clip : list) clip.close();

        clips.clear();

    }

}
