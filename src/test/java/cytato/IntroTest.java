/*
 * Plays startup movies through StartupMovies with a clock the test controls, first the shipped
 * media and then a generated three-movie archive, and checks IntroAssets on small generated
 * archives: durations, frame sizes, missing audio and refused archives. archive builds the zips in
 * the temporary folder, each movie made of two blank PNG frames.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import cytato.media.IntroAssets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntroTest {
    @TempDir Path dir;

    @Test
    void theShippedIntroPlaysBothMoviesAndEnds() throws Exception {
        TestGame.get(); // the GL context
        AtomicLong now = new AtomicLong();
        // now::get is the clock, so playback only advances when play adds time to it.
        try (var movies = new StartupMovies(StartupMovies.findMedia(), 0, now::get)) {
            play(movies, now);
        }
        try (var movies = new StartupMovies(archive(3, 4), 0, now::get)) {
            play(movies, now);
            assertEquals(3, movies.movieIndex(), "each of three movies plays to its end");
        }
    }

    static void play(StartupMovies movies, AtomicLong now) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, until the movies are ready.
        for (int i = 0; i < 500 && !movies.readyForPlayback(); i++) {
            Thread.sleep(10);
            movies.tick();
        }
        assertTrue(movies.readyForPlayback());
        for (int i = 0; i < 60 && !movies.finished(); i++) {
            // Adds 100,000,000 per step; 60 steps are the six seconds the message names.
            now.addAndGet(100_000_000L);
            movies.tick();
            movies.render(854, 480);
        }
        assertTrue(movies.finished(), "one-second movies end within six seconds");
    }

    static byte[] png(int width, int height) throws IOException {
        var out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    Path archive(int count, int secondWidth) throws IOException {
        Path file = dir.resolve(count + "-" + secondWidth + ".zip");
        try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
            StringBuilder props = new StringBuilder("count=" + count + "\n");
            for (int i = 0; i < count; i++) {
                // fps 2 with two frames gives IntroAssets 2 * 1000 / 2 = 1000 ms per movie.
                props.append(i).append(".dir=m").append(i).append('\n').append(i).append(".fps=2\n");
                zip.putNextEntry(new ZipEntry("m" + i + "/0000.png"));
                zip.write(png(4, 4));
                zip.putNextEntry(new ZipEntry("m" + i + "/0001.png"));
                // Any width other than 4 gives the movie mixed frame sizes, which preload refuses.
                zip.write(png(secondWidth, 4));
            }
            zip.putNextEntry(new ZipEntry("intros.properties"));
            zip.write(props.toString().getBytes());
        }
        return file;
    }

    @Test
    void archivesWithMixedFrameSizesOrNoFileAreRefused() throws Exception {
        try (var assets = new IntroAssets(archive(1, 4))) {
            var frames = assets.preload(assets.movies.get(0));
            assertEquals(1000, assets.movies.get(0).durationMillis());
            // 4 by 4 pixels at 4 bytes each: 64 bytes per frame.
            assertEquals(4 * 4 * 4, frames.frames()[1].length);
            assertNull(assets.audio(assets.movies.get(0)));
        }
        try (var assets = new IntroAssets(archive(1, 5))) {
            assertThrows(IOException.class, () -> assets.preload(assets.movies.get(0)));
        }
        // The missing file fails while the ZipFile is opened.
        assertThrows(IOException.class, () -> new IntroAssets(dir.resolve("missing.zip")));
    }
}
