/*
 * Opens the intro archive once, parses and checks its description into an immutable list of
 * movies, then serves frames and audio from the same open ZipFile until close. A constructor that
 * fails closes the zip itself, so callers only close objects they actually received. preload
 * decodes a whole movie into memory as BGRA byte arrays and checks the thread's interrupt flag
 * between frames. audio copies the WAV out of the archive so the returned stream does not rest on
 * the zip entry.
 */
package cytato.media;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;

/**
 * The startup movies in media/intros.zip: intros.properties lists each movie's folder and fps;
 * frames are folder/0000.png, 0001.png, ... and the sound is an optional folder/audio.wav.
 */
public final class IntroAssets implements AutoCloseable {
    public record Movie(String dir, int frames, int fps, long durationMillis) {}
    public record FrameSet(int width, int height, byte[][] frames) {}

    public final List<Movie> movies;
    /**
     * Held open for the object's lifetime; preload and audio both read from it.
     */
    private final ZipFile zip;

    public IntroAssets(Path archive) throws IOException {
        zip = new ZipFile(archive.toFile());
        try {
            ZipEntry description = zip.getEntry("intros.properties");
            if (description == null) throw new IOException("intros.properties missing in " + archive);
            Properties props = new Properties();
            try (var in = new InputStreamReader(zip.getInputStream(description), StandardCharsets.UTF_8)) {
                props.load(in);
            }
            // A missing count becomes 0 and is refused below; non-numeric text throws
            // NumberFormatException, which the catch wraps in an IOException.
            int count = Integer.parseInt(props.getProperty("count", "0").trim());
            if (count < 1) throw new IOException("Expected at least one intro movie, found " + count);
            List<Movie> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String dir = props.getProperty(i + ".dir", "").trim();
                int fps = Integer.parseInt(props.getProperty(i + ".fps", "").trim());
                // The loop below counts consecutive frames from 0000; the first missing index ends
                // the movie, so frames after a gap are never used.
                int frames = 0;
                while (zip.getEntry(frame(dir, frames)) != null) frames++;
                if (dir.isEmpty() || fps < 1 || frames == 0) throw new IOException("Bad intro movie " + i);
                String duration = props.getProperty(i + ".durationMillis");
                // Integer division: 3 frames at 2 fps give 3000 / 2 = 1500 ms; an explicit
                // durationMillis overrides it.
                long millis = duration == null ? frames * 1000L / fps : Long.parseLong(duration.trim());
                list.add(new Movie(dir, frames, fps, millis));
            }
            movies = List.copyOf(list);
        } catch (IOException | RuntimeException e) {
            zip.close();
            throw e instanceof IOException io ? io : new IOException(e);
        }
    }

    private static String frame(String dir, int index) {
        // %04d pads to four digits, e.g. movie m0, index 7 → m0/0007.png.
        return String.format("%s/%04d.png", dir, index);
    }

    /** Decodes every frame of the movie to BGRA, top row first. */
    public FrameSet preload(Movie movie) throws IOException {
        byte[][] frames = new byte[movie.frames()][];
        int width = 0, height = 0;
        for (int i = 0; i < frames.length; i++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            BufferedImage image;
            try (InputStream in = zip.getInputStream(zip.getEntry(frame(movie.dir(), i)))) {
                image = ImageIO.read(in);
            }
            if (image == null) throw new IOException("Unreadable frame " + frame(movie.dir(), i));
            // The first frame fixes the size; every later frame must match it exactly.
            if (i == 0) { width = image.getWidth(); height = image.getHeight(); }
            else if (image.getWidth() != width || image.getHeight() != height)
                throw new IOException("Frames of different sizes in " + movie.dir());
            byte[] pixels = new byte[width * height * 4];
            for (int y = 0, at = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                // getRGB returns packed ARGB; writing the low byte first stores B, G, R, A, e.g.
                // 0x80FF2010 → 10 20 FF 80.
                pixels[at++] = (byte) argb; pixels[at++] = (byte) (argb >> 8);
                pixels[at++] = (byte) (argb >> 16); pixels[at++] = (byte) (argb >>> 24);
            }
            frames[i] = pixels;
        }
        return new FrameSet(width, height, frames);
    }

    /** The movie's WAV, buffered for mark/reset, or null when it has none. */
    public InputStream audio(Movie movie) throws IOException {
        ZipEntry entry = zip.getEntry(movie.dir() + "/audio.wav");
        if (entry == null) return null;
        try (InputStream in = zip.getInputStream(entry)) {
            // Reads the whole entry while the zip stream is open, so the returned stream does not
            // depend on it.
            return new BufferedInputStream(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    @Override public void close() throws IOException { zip.close(); }
}
