/*
 * Plays a looping playlist of local MP3 and WAV tracks on background threads, and takes pause,
 * play, stop, next and previous commands from keys or from a polled command file. start() launches
 * a playback thread and a control thread, each tagged with a session id, and stop() bumps that id
 * so both loops end. Every accepted command bumps revision. A playback pass that captured the old
 * revision then sees playing() turn false and unwinds, and playLoop picks the track again from
 * index, offset and resumePath. Shared state changes only under LOCK, and stopOutput() cuts off
 * whichever helper process or audio line is published.
 */
package cytato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.lwjgl.glfw.GLFW;

public final class PostMusic {
  /**
   * Guards every non-volatile field below; they are read and written only inside blocks
   * synchronized on it.
   */
  private static final Object LOCK = new Object();
  private static volatile boolean running;
  private static volatile boolean paused;
  /**
   * Incremented by each start() and stop(); a thread whose captured id no longer matches stops
   * looping.
   */
  private static volatile long session;
  /**
   * Incremented by every accepted command and by stop(); a playback pass records it as its
   * generation and keeps going only while it is unchanged.
   */
  private static volatile long revision;
  /**
   * The helper process and audio line currently producing sound, published so stopOutput() can cut
   * them off from another thread.
   */
  private static volatile Process external;
  private static volatile SourceDataLine line;

  private static Thread playbackThread;
  private static Thread controlThread;
  /**
   * Unbounded track position; playLoop reduces it with floorMod against the current playlist size,
   * so previous from track 0 wraps to the last track.
   */
  private static int index;
  private static long lastCommand;
  private static long activeStarted;
  /**
   * Seconds into the track at resumePath where the next pass should start; pause stores the
   * sampled position here.
   */
  private static double offset;
  /**
   * activeBase is the start offset of the pass now sounding and activeStarted its nanoTime;
   * beginOutput sets both together.
   */
  private static double activeBase;
  /**
   * Path of the track that offset belongs to; an empty value makes the next chosen track start
   * from zero.
   */
  private static String resumePath = "";
  /**
   * True only while a pass is producing sound, so pause samples elapsed time only when
   * activeStarted is meaningful.
   */
  private static boolean outputActive;

  /**
   * Lookup order is the CYTATO_HOME variable, then the cytato.home property, then
   * APPDATA/.cytato, then user.home/.cytato. Blank values count as unset.
   */
  public static Path home() {
    String configured = System.getenv("CYTATO_HOME");
    if (configured == null || configured.isBlank()) configured = System.getProperty("cytato.home");
    if (configured == null || configured.isBlank()) {
      String roaming = System.getenv("APPDATA");
      configured =
          roaming == null || roaming.isBlank()
              ? Path.of(System.getProperty("user.home"), ".cytato").toString()
              : Path.of(roaming, ".cytato").toString();
    }
    // A relative value resolves against the working directory before it is normalised.
    return Path.of(configured).toAbsolutePath().normalize();
  }

  public static void start() {
    synchronized (LOCK) {
      // A second call while running is ignored.
      if (running) return;
      running = true;
      paused = false;
      offset = 0;
      resumePath = "";
      outputActive = false;
      lastCommand = 0;
      // Each thread captures this id, so threads left over from an earlier session exit once they
      // see it no longer matches.
      long id = ++session;
      playbackThread = new Thread(() -> playLoop(id), "CytaTo-Music");
      controlThread = new Thread(() -> controls(id), "CytaTo-Music-Controls");
      playbackThread.setDaemon(true);
      controlThread.setDaemon(true);
      playbackThread.start();
      controlThread.start();
    }
  }

  public static void stop() {
    synchronized (LOCK) {
      running = false;
      // Bumping both counters makes alive() and playing() false for the current threads even
      // before they notice the interrupt.
      session++;
      revision++;
      paused = false;
      offset = 0;
      outputActive = false;
      stopOutput();
      // Interrupting wakes a sleeping thread so it returns at once instead of after its next poll.
      if (playbackThread != null) playbackThread.interrupt();
      if (controlThread != null) controlThread.interrupt();
    }
  }

  private static boolean alive(long id) {
    return running && session == id;
  }

  private static boolean playing(long id, long generation) {
    return alive(id) && !paused && revision == generation;
  }

  static void command(String action) {
    synchronized (LOCK) {
      switch (action) {
        case "pause" -> {
          if (outputActive) {
            // Example: a pass that began at 30 s and has sounded for 12.5 s leaves offset at 42.5,
            // so play resumes there; with no active output, offset keeps the start playLoop chose.
            double elapsed = (System.nanoTime() - activeStarted) / 1_000_000_000.0;
            offset = activeBase + elapsed;
          }
          paused = true;
        }
        case "play" -> {
          // Play while not paused returns early and leaves revision alone, so the current track is
          // not restarted.
          if (!paused) return;
          paused = false;
        }
        case "stop" -> {
          paused = true;
          offset = 0;
        }
        case "next" -> {
          index++;
          paused = false;
          offset = 0;
          resumePath = "";
        }
        case "previous" -> {
          index--;
          paused = false;
          offset = 0;
          resumePath = "";
        }
        default -> {
          // Unknown actions return before the revision bump and change nothing.
          return;
        }
      }
      // Bumping revision ends the running pass; playLoop then reselects the track from index,
      // offset and resumePath, which is how next, previous and resume take effect.
      ++revision;
      outputActive = false;
      stopOutput();
    }
  }

  /**
   * Only a press is handled. Returns true when the key was consumed.
   */
  public static boolean onKey(int key, int action) {
    if (action != GLFW.GLFW_PRESS) return false;
    if (key == GLFW.GLFW_KEY_F8) {
      command(paused ? "play" : "pause");
      return true;
    }
    if (key == GLFW.GLFW_KEY_F9) {
      command("next");
      return true;
    }
    return false;
  }

  /**
   * Duration is in seconds, taken from the manifest rather than from the audio file, and bounds
   * how long the mp3 helper may run.
   */
  private record Track(Path path, String title, double duration) {}

  /**
   * Re-read on every playback pass, so manifest edits take effect at the next track change;
   * returns an empty list when the manifest is missing, over 1 MiB or unreadable.
   */
  private static List<Track> playlist() {
    List<Track> tracks = new ArrayList<>();
    Path root = home().resolve("music");
    Path manifest = root.resolve("playlist.tsv");
    try {
      long limit = 1L << 20;
      if (!Files.isRegularFile(manifest) || Files.size(manifest) > limit) return tracks;
      Set<String> seen = new HashSet<>();
      for (String row : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
        try {
          // A row is an id, a Base64url title and a duration in seconds, separated by tabs; with
          // the limit of 3, any further tabs stay inside the duration field, which then fails to
          // parse.
          String[] fields = row.split("\\t", 3);
          if (fields.length != 3
              || !fields[0].matches(
                  "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) continue;
          double duration = Double.parseDouble(fields[2]);
          // Durations must be finite and within (0, 172800] seconds, that is at most 48 hours.
          if (!Double.isFinite(duration) || duration <= 0 || duration > 172_800) continue;
          String title = new String(Base64.getUrlDecoder().decode(fields[1]), StandardCharsets.UTF_8);
          Path mp3 = root.resolve("tracks/" + fields[0] + ".mp3");
          Path wav = root.resolve("tracks/" + fields[0] + ".wav");
          // An MP3 file wins over a WAV with the same id; if neither file exists the row is
          // skipped.
          Path file = Files.isRegularFile(mp3) ? mp3 : wav;
          // Only the first row for an id is kept, and the list stops at 100 tracks.
          if (Files.isRegularFile(file) && seen.add(fields[0])) {
            tracks.add(new Track(file, title, duration));
            if (tracks.size() == 100) break;
          }
        } catch (RuntimeException invalid) {
          // Only the exception class is logged, so row content never reaches the log.
          log("Invalid playlist row: " + invalid.getClass().getSimpleName());
        }
      }
    } catch (Exception ex) {
      log("Playlist: " + ex);
    }
    return tracks;
  }

  private static void controls(long id) {
    Path command = home().resolve("music/command.txt");
    while (alive(id)) {
      try {
        // Polls every 200 ms; the file must be under 1024 bytes, with the action on its first line
        // and a serial on its second.
        boolean hasCommand = Files.isRegularFile(command) && Files.size(command) < 1024;
        if (hasCommand) {
          List<String> values = Files.readAllLines(command);
          if (values.size() >= 2) {
            long serial = Long.parseLong(values.get(1).trim());
            synchronized (LOCK) {
              // Each serial is applied once, and rewriting the file with the same or a lower
              // serial does nothing; because start() resets lastCommand to 0, a file left with a
              // positive serial is applied once when a new session begins.
              if (alive(id) && serial > lastCommand) {
                lastCommand = serial;
                // command() takes LOCK again; Java monitors are reentrant, so this nested call
                // does not block.
                command(values.get(0).trim());
              }
            }
          }
        }
        Thread.sleep(200);
      } catch (InterruptedException ignored) {
        return;
      } catch (Exception ex) {
        log("Music command: " + ex);
        try {
          Thread.sleep(500);
        } catch (InterruptedException cancelled) {
          return;
        }
      }
    }
  }

  private static void playLoop(long id) {
    while (alive(id)) {
      Track current = null;
      // generation stays -1 until a track is chosen; revision starts at 0 and only grows, so a
      // failure before then never counts against a track.
      long generation = -1;
      try {
        if (paused) {
          Thread.sleep(100);
          continue;
        }
        List<Track> tracks = playlist();
        if (tracks.isEmpty()) {
          Thread.sleep(500);
          continue;
        }
        double start;
        synchronized (LOCK) {
          // Re-checked under the lock because a command or stop may land between the unlocked
          // checks above and here.
          if (!alive(id) || paused) continue;
          // Example: index -1 with 3 tracks becomes 2, and index 5 also becomes 2.
          index = Math.floorMod(index, tracks.size());
          current = tracks.get(index);
          // A saved offset survives only if it belongs to this same track; otherwise playback
          // starts at 0.
          if (!resumePath.equals(current.path.toString())) offset = 0;
          resumePath = current.path.toString();
          offset = Math.max(0, Math.min(offset, current.duration));
          // An offset at the end would play nothing, so the track restarts instead.
          if (offset >= current.duration) offset = 0;
          start = offset;
          generation = revision;
        }
        String name = current.path.toString().toLowerCase(Locale.ROOT);
        // Either call blocks until the track ends, fails or is invalidated by a command or stop.
        if (name.endsWith(".wav")) wav(current, id, generation, start);
        else mp3(current, id, generation, start);
        synchronized (LOCK) {
          // A still-current generation means the track finished on its own, so advance; after a
          // command, that command has already set index and offset.
          if (playing(id, generation)) {
            index++;
            offset = 0;
            resumePath = "";
          }
          // outputActive is cleared only if no newer command or session has taken over, so this
          // pass never touches a flag a newer pass may have set.
          if (session == id && revision == generation) outputActive = false;
        }
      } catch (InterruptedException ignored) {
        // An interrupt, as from stop(), ends the thread.
        return;
      } catch (Exception ex) {
        boolean skipped = false;
        synchronized (LOCK) {
          // A failure counts against the track only if this generation was still current; failures
          // caused by a command killing the output are ignored, and the loop simply reselects.
          skipped = playing(id, generation);
          if (skipped) {
            index++;
            offset = 0;
            resumePath = "";
            outputActive = false;
            stopOutput();
          }
        }
        if (skipped) {
          log("Music failed " + (current == null ? "" : current.path.getFileName()) + ": " + ex);
          try {
            // The pause keeps a run of unplayable tracks from cycling rapidly.
            Thread.sleep(700);
          } catch (InterruptedException cancelled) {
            return;
          }
        }
      }
    }
  }

  private static void beginOutput(long id, long generation, double start)
      throws InterruptedException {
    synchronized (LOCK) {
      // A command between prepare and publish must not be sampled as current progress.
      if (!playing(id, generation)) throw new InterruptedException();
      activeBase = start;
      activeStarted = System.nanoTime();
      outputActive = true;
    }
  }

  private static void mp3(Track track, long id, long generation, double start) throws Exception {
    ProcessBuilder builder;
    // Windows uses a PowerShell script driving the WPF MediaPlayer; other systems run ffplay.
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
      String program =
          "Add-Type -AssemblyName PresentationCore;"
              + " $p=New-Object System.Windows.Media.MediaPlayer;"
              + "$p.Open([Uri]::new($env:CYTATO_MUSIC_FILE));"
              + "Start-Sleep -Milliseconds 500;"
              + "$p.Position=[TimeSpan]::FromSeconds([double]$env:CYTATO_MUSIC_OFFSET);"
              + "$p.Volume=0.7;$p.Play();"
              + "$end=(Get-Date).AddSeconds([double]$env:CYTATO_MUSIC_DURATION+2);"
              + "while((Get-Date)-lt $end){Start-Sleep -Milliseconds 200};$p.Stop();$p.Close()";
      // -EncodedCommand takes Base64 of UTF-16LE text; the file URI, offset and remaining length
      // go in environment variables rather than into the script text.
      builder =
          new ProcessBuilder(
              "powershell.exe",
              "-NoProfile",
              "-NonInteractive",
              "-Sta",
              "-EncodedCommand",
              Base64.getEncoder()
                  .encodeToString(program.getBytes(StandardCharsets.UTF_16LE)));
      builder.environment().put("CYTATO_MUSIC_FILE", track.path.toUri().toString());
      builder.environment().put("CYTATO_MUSIC_OFFSET", Double.toString(start));
      // The script plays for the remaining length plus 2 s and then stops; a 180 s track resumed
      // at 42.5 s plays about 139.5 s after the 500 ms open delay.
      builder.environment().put("CYTATO_MUSIC_DURATION", Double.toString(track.duration - start));
    } else {
      // Locale.ROOT keeps a dot as decimal separator in the seek value, so 42.5 becomes 42.500.
      builder =
          new ProcessBuilder(
              "ffplay",
              "-nodisp",
              "-autoexit",
              "-loglevel",
              "quiet",
              "-nostats",
              "-ss",
              String.format(Locale.ROOT, "%.3f", start),
              "-i",
              track.path.toString());
    }
    builder.redirectErrorStream(true);
    // Output is discarded, so no pipe needs reading while the helper runs.
    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    Process helper = builder.start();
    try {
      synchronized (LOCK) {
        // A command that arrived while the process was starting makes this return, and the finally
        // block then kills the helper.
        if (!playing(id, generation)) return;
        external = helper;
        beginOutput(id, generation, start);
      }
      // Example: a 180 s track started at 42.5 s gets a deadline 142.5 s from now, 5 s of slack
      // over the remaining length.
      long deadline =
          System.nanoTime() + (long) ((track.duration - start + 5) * 1_000_000_000.0);
      // Ends when the helper exits or when a command or stop invalidates the pass; in the latter
      // case stopOutput has already destroyed the helper.
      while (playing(id, generation) && helper.isAlive()) {
        if (System.nanoTime() > deadline) throw new IOException("Decoder timeout");
        Thread.sleep(100);
      }
      // A helper destroyed by a command exits non-zero; only report failures while still playing.
      if (playing(id, generation) && helper.exitValue() != 0)
        throw new IOException("Decoder exit " + helper.exitValue());
    } finally {
      helper.destroy();
      // A normal destroy is tried first; a forced kill follows if the helper has not exited within
      // 150 ms.
      if (!helper.waitFor(150, TimeUnit.MILLISECONDS)) helper.destroyForcibly();
      synchronized (LOCK) {
        // Cleared only if no newer pass has already replaced it.
        if (external == helper) external = null;
      }
    }
  }

  private static void wav(Track track, long id, long generation, double start)
      throws Exception {
    try (AudioInputStream source = AudioSystem.getAudioInputStream(track.path.toFile())) {
      AudioFormat in = source.getFormat();
      // Converts the WAV to 16-bit signed little-endian PCM at its own rate and channel count, so
      // a frame is channels times 2 bytes.
      AudioFormat pcm =
          new AudioFormat(
              AudioFormat.Encoding.PCM_SIGNED,
              in.getSampleRate(),
              16,
              in.getChannels(),
              in.getChannels() * 2,
              in.getSampleRate(),
              false);
      try (AudioInputStream stream = AudioSystem.getAudioInputStream(pcm, source)) {
        // Frames are truncated before multiplying, so the skip stays frame-aligned; 2.5 s of 44.1
        // kHz stereo is 110250 frames, or 441000 bytes.
        long remaining = (long) (start * pcm.getFrameRate()) * pcm.getFrameSize();
        while (remaining > 0 && playing(id, generation)) {
          long step = stream.skip(remaining);
          // skip may return less than asked; a zero or negative result stops the loop so a short
          // file does not spin.
          if (step <= 0) break;
          remaining -= step;
        }
        SourceDataLine current = AudioSystem.getSourceDataLine(pcm);
        try {
          current.open(pcm, 32768);
          synchronized (LOCK) {
            // The check and the publish share the lock, so a command either finds this line and
            // closes it or has already invalidated the pass.
            if (!playing(id, generation)) return;
            line = current;
            current.start();
            beginOutput(id, generation, start);
          }
          byte[] buffer = new byte[8192];
          int read;
          while (playing(id, generation) && (read = stream.read(buffer)) != -1) {
            int written = 0;
            while (written < read && playing(id, generation)) {
              // write may accept only part of the chunk; the inner loop resumes where it stopped
              // and yields when nothing is accepted.
              int step = current.write(buffer, written, read - written);
              if (step <= 0) Thread.yield();
              else written += step;
            }
          }
          // Drains only on a natural end so the last buffered audio is heard; after a command the
          // line is cut off instead.
          if (playing(id, generation)) current.drain();
        } finally {
          current.stop();
          current.close();
          synchronized (LOCK) {
            // Cleared only if no newer pass has already replaced it.
            if (line == current) line = null;
          }
        }
      }
    }
  }

  private static void stopOutput() {
    // Callers hold LOCK.
    Process helper = external;
    // The external reference is left for mp3's finally block to clear, while the line reference is
    // dropped here.
    if (helper != null) helper.destroy();
    SourceDataLine current = line;
    if (current != null) {
      try {
        current.stop();
        current.flush();
        current.close();
      } catch (Exception ignored) {
      }
      line = null;
    }
  }

  private static void log(String message) {
    // Any failure while logging is swallowed, so logging never disturbs playback.
    try {
      Path file = home().resolve("music/player-error.log");
      Files.createDirectories(file.getParent());
      // Once the log passes 1 MiB it is moved aside, replacing any earlier previous log, so at
      // most two log files exist.
      if (Files.isRegularFile(file) && Files.size(file) > (1L << 20))
        Files.move(file, file.resolveSibling("player-error.previous.log"), StandardCopyOption.REPLACE_EXISTING);
      Files.writeString(
          file,
          message + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (Exception ignored) {
    }
  }
}
