/*
 * Checks AtomicSaves: a write whose callback throws keeps the previous contents and leaves no
 * temporary file, and backupWorld mirrors the world folder into backup/, dropping files that were
 * deleted and skipping backup folders.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtomicSavesTest {
    @TempDir Path dir;

    @Test
    void aFailingWriterLeavesTheOldFileAndNoTemporaryFile() throws Exception {
        Path file = dir.resolve("mobs.dat");
        AtomicSaves.write(file, out -> out.writeInt(7));
        assertThrows(IOException.class, () -> AtomicSaves.write(file, out -> {
            out.writeInt(8);
            throw new IOException("disk full");
        }));
        // writeInt is big-endian, so 7 is stored as 0, 0, 0, 7; the 8 written before the failure
        // never reaches the file.
        assertArrayEquals(new byte[] {0, 0, 0, 7}, Files.readAllBytes(file));
        try (var files = Files.list(dir)) {
            // Only mobs.dat is left.
            assertEquals(1, files.count());
        }
    }

    @Test
    void backupCopiesTheWorldAndReplacesThePreviousBackup() throws Exception {
        Files.createDirectories(dir.resolve("chunks"));
        Files.writeString(dir.resolve("world.dat"), "a");
        Files.writeString(dir.resolve("chunks/0.dat"), "c");
        // A folder whose name begins with backup, which the last assertion shows is not copied
        // into backup/.
        Files.createDirectories(dir.resolve("backup-before-0.0.8"));
        AtomicSaves.backupWorld(dir);
        assertEquals("c", Files.readString(dir.resolve("backup/chunks/0.dat")));
        Files.writeString(dir.resolve("world.dat"), "b");
        Files.delete(dir.resolve("chunks/0.dat"));
        AtomicSaves.backupWorld(dir);
        assertEquals("b", Files.readString(dir.resolve("backup/world.dat")));
        assertFalse(Files.exists(dir.resolve("backup/chunks/0.dat")));
        assertFalse(Files.exists(dir.resolve("backup/backup")));
        assertFalse(Files.exists(dir.resolve("backup/backup-before-0.0.8")));
    }
}
