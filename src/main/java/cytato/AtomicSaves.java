/*
 * Saves binary files through a temp file, so an interrupted write leaves the old copy. Also copies
 * a world folder into its backup subfolder after deleting the old backup. write hands the caller's
 * writer a DataOutputStream, then renames the temp file over the target.
 */
package cytato;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/** Binary saves written through a temporary file, and the world backup made before opening. */
final class AtomicSaves {
    /** The backup folder; backup-before-0.0.8 from WorldStore starts with it too and is skipped the same way. */
    private static final String BACKUP = "backup";

    private AtomicSaves() {}

    /** Writes the file raw (the loaders read their magic int first), then moves it over the old one. */
    static void write(Path path, LanPlay.Write writer) throws IOException {
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                // Closing the stream before the move flushes the buffer, so the moved file is
                // complete.
                writer.write(out);
            }
            try {
                // Atomic rename where the file system allows it, else a plain replacing move.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // On failure the half-written temp file is removed and the error rethrown.
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    /** Copies the world folder into its own backup folder, replacing the previous backup; backups are not copied. */
    static void backupWorld(Path directory) throws IOException {
        Path backup = directory.resolve(BACKUP);
        delete(backup);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(directory)) {
            // The world folder itself relativizes to an empty path, so it stays in the list and
            // becomes the backup root below.
            files = walk.filter(p -> !directory.relativize(p).toString().startsWith(BACKUP)).toList();
        }
        for (Path source : files) {
            Path target = backup.resolve(directory.relativize(source).toString());
            // Files.walk lists a folder before its contents, so each target folder exists before
            // files are copied in.
            if (Files.isDirectory(source)) Files.createDirectories(target);
            else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before parents, since Files.delete refuses non-empty
            // folders.
            for (Path p : walk.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
