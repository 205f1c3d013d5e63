/*
 * Plays a series of intro movies from an archive. A daemon thread preloads each movie's frames and
 * audio clip, and tick, on the GL thread, waits for that job without blocking. tick then shows one
 * movie at a time, uploading the frame that matches the clock into one reused texture. When a
 * movie's duration ends, its clip is stopped and closed, its frames dropped and the next movie
 * begins; after the last one, finished is set. render draws the texture scaled to fit on a black
 * screen and restores the GL state it touched. skip ends playback early, and close also stops the
 * decoder, closes the archive and deletes the texture.
 */
package cytato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.LongSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;

import cytato.media.IntroAssets;

final class StartupMovies implements AutoCloseable {
    private final IntroAssets assets;
    private final LongSupplier clock;
    private final int volume;
    /**
     * A daemon thread, so unfinished decoding does not keep the JVM running.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "startup-video-prepare"); t.setDaemon(true); return t;
    });
    /**
     * Set until tick takes its result into frames.
     */
    private Future<IntroAssets.FrameSet[]> pending;
    private IntroAssets.FrameSet[] frames;
    private final Clip[] sounds;
    /**
     * pixels is a direct buffer reused across uploads. displayed is the last uploaded array,
     * compared by reference.
     */
    private ByteBuffer pixels; private byte[] displayed;
    /**
     * index is -1 while the current movie has no frame shown.
     */
    private int movie, index = -1, texture, textureWidth, textureHeight, uploads;
    /**
     * Long.MIN_VALUE marks a movie not yet started. closed is volatile because the decoder thread
     * reads it.
     */
    private long started = Long.MIN_VALUE; private volatile boolean closed; private boolean finished, visible;

    StartupMovies(Path archive, int volumePercent) throws IOException {
        this(archive, volumePercent, System::nanoTime);
    }

    /**
     * The clock counts nanoseconds, as tick's divisions assume.
     */
    StartupMovies(Path archive, int volumePercent, LongSupplier clock) throws IOException {
        this.assets = new IntroAssets(archive);
        this.clock = clock;
        this.volume = Math.max(0, Math.min(100, volumePercent));
        this.sounds = new Clip[assets.movies.size()];
        // Decode every movie and its audio in the background; playback starts once all are ready.
        pending = decoder.submit(() -> {
            IntroAssets.FrameSet[] result = new IntroAssets.FrameSet[assets.movies.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = assets.preload(assets.movies.get(i)); prepareAudio(i);
            } return result;
        });
    }

    /**
     * Tries the cytato.assets property, then cytato.home, then the working directory. Next
     * it tries up to five parents of the code location. If none exists it returns the first path.
     */
    static Path findMedia() {
        Path path = Path.of(System.getProperty("cytato.assets", System.getProperty("cytato.home", ".")))
                .resolve("media/intros.zip");
        if (Files.isRegularFile(path)) return path;
        try {
            // Any failure here, such as a location that is not a file, falls through to the
            // default path.
            Path code = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path parent = code.getParent();
            for (int i = 0; i < 5 && parent != null; i++, parent = parent.getParent()) {
                Path candidate = parent.resolve("media/intros.zip");
                if (Files.isRegularFile(candidate)) return candidate;
            }
        } catch (Exception ignored) {}
        return path;
    }

    private void prepareAudio(int index) {
        // With volume 0 no clip is ever opened.
        if (volume == 0 || closed) return;
        Clip clip = null;
        try (InputStream wav = assets.audio(assets.movies.get(index));
             AudioInputStream audio = wav == null ? null : AudioSystem.getAudioInputStream(wav)) {
            if (audio == null) return;
            clip = AudioSystem.getClip(); clip.open(audio);
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                // Example: volume 50 gives about -6 dB and 100 gives 0 dB, clamped to the
                // control's range.
                float decibels = 20f * (float) Math.log10(volume / 100f);
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
            }
            // Locking with stopAudio and skip means a clip opened after close is closed rather
            // than stored.
            synchronized (sounds) { if (closed) clip.close(); else sounds[index] = clip; }
        } catch (Exception e) {
            // A failed clip is closed, and that movie plays without sound.
            if (clip != null) clip.close();
            System.err.println("Звук заставки недоступен: " + e.getMessage());
        }
    }

    // Must be called only from the thread that owns the GL context.
    void tick() {
        if (finished) return;
        try {
            if (frames == null) {
                // Returns at once until the preload job is done, so the GL thread never blocks.
                if (pending == null || !pending.isDone()) return;
                frames = pending.get(); pending = null; decoder.shutdown();
            }
            // Each movie shows its first frame and starts its audio before the clock is read, so
            // timing begins with the sound.
            if (started == Long.MIN_VALUE) { upload(frames[movie], 0); index = 0; visible = true;
                startAudio(); started = clock.getAsLong(); }
            long elapsed = Math.max(0, clock.getAsLong() - started);
            IntroAssets.Movie current = assets.movies.get(movie);
            if (elapsed / 1_000_000 >= current.durationMillis()) {
                // Dropping the movie's frames frees them, and the reset fields make the next tick
                // start the next movie.
                stopAudio(movie); frames[movie] = null; movie++; index = -1; visible = false;
                displayed = null; started = Long.MIN_VALUE;
                if (movie >= assets.movies.size()) { finished = true; frames = null; pixels = null; }
                return;
            }
            // Based on media time, slow rendering drops frames instead of accumulating delay.
            int next = (int) Math.min(current.frames() - 1, elapsed * current.fps() / 1_000_000_000L);
            upload(frames[movie], next); index = next;
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); skip(); }
        catch (ExecutionException | RuntimeException e) {
            System.err.println("Заставка: " + e.getMessage()); skip();
        }
    }

    private void upload(IntroAssets.FrameSet set, int frame) {
        byte[] data = set.frames()[frame];
        // The same array twice in a row is not uploaded again, so uploads counts real uploads
        // only.
        if (displayed == data) return;
        displayed = data;
        // The buffer only grows, and is reused when big enough.
        if (pixels == null || pixels.capacity() < data.length) pixels = BufferUtils.createByteBuffer(data.length);
        pixels.clear(); pixels.put(data).flip();
        if (texture == 0) texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Same size updates the existing texture; a new size reallocates it. The RGB8 format drops
        // alpha.
        if (textureWidth == set.width() && textureHeight == set.height()) {
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, textureWidth, textureHeight,
                    GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, pixels);
        } else {
            textureWidth = set.width(); textureHeight = set.height();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, textureWidth, textureHeight, 0,
                    GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, pixels);
        }
        // Restores the default alignment of 4 and unbinds the texture.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4); GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        uploads++;
    }

    private void startAudio() {
        // Every start rewinds the clip to its beginning.
        synchronized (sounds) { if (sounds[movie] != null) { sounds[movie].setFramePosition(0); sounds[movie].start(); } }
    }

    private void stopAudio(int index) {
        // Nulling the slot makes a second call a no-op.
        synchronized (sounds) { if (sounds[index] != null) { sounds[index].stop(); sounds[index].close(); sounds[index] = null; } }
    }

    void render(int width, int height) {
        if (width <= 0 || height <= 0) return;
        // The bound shader program is saved, the fixed pipeline used, and the program restored at
        // the end.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL20.glUseProgram(0);
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_VIEWPORT_BIT
                | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glViewport(0, 0, width, height);
        GL11.glClearColor(0, 0, 0, 1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glDisable(GL11.GL_DEPTH_TEST); GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_FOG); GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPushMatrix(); GL11.glLoadIdentity();
        // Origin at top left with y going down, so texture coordinate (0, 0) lands on the top-left
        // corner.
        GL11.glOrtho(0, width, height, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPushMatrix(); GL11.glLoadIdentity();
        if (visible && texture != 0) {
            // Fits while keeping aspect. A 1280×720 frame in 1920×1200 gives scale 1.5, 1080 high,
            // with 60-pixel bars above and below.
            double scale = Math.min(width / (double) textureWidth, height / (double) textureHeight);
            double destW = textureWidth * scale, destH = textureHeight * scale;
            double x = (width - destW) / 2, y = (height - destH) / 2;
            GL11.glEnable(GL11.GL_TEXTURE_2D); GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glColor4f(1, 1, 1, 1); GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0, 0); GL11.glVertex2d(x, y);
            GL11.glTexCoord2f(1, 0); GL11.glVertex2d(x + destW, y);
            GL11.glTexCoord2f(1, 1); GL11.glVertex2d(x + destW, y + destH);
            GL11.glTexCoord2f(0, 1); GL11.glVertex2d(x, y + destH); GL11.glEnd();
        }
        GL11.glPopMatrix(); GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPopAttrib(); GL20.glUseProgram(previousProgram);
    }

    boolean finished() { return finished; }
    int movieIndex() { return movie; }
    int frameIndex() { return index; }
    boolean readyForPlayback() { return frames != null; }
    int uploadCount() { return uploads; }
    /**
     * Also closes every clip, so playback cannot resume after skipping.
     */
    void skip() { finished = true; for (int i = 0; i < sounds.length; i++) stopAudio(i); }

    @Override public void close() {
        // The closed flag makes repeated calls do nothing.
        if (closed) return; closed = true; skip();
        // cancel(true) interrupts the decoder if it is still loading.
        if (pending != null) pending.cancel(true); decoder.shutdownNow();
        try { assets.close(); } catch (IOException ignored) {}
        // Must run on the GL thread, like tick.
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0; frames = null; pixels = null; displayed = null; pending = null;
    }
}
