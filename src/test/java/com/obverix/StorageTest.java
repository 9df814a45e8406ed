package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obverix.storage.SkeStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: atomic writes with a backup, bounded reads that fall back to it, async writes flushed in order. */
class StorageTest {
    @TempDir
    Path dir;

    @Test
    void atomicWriteKeepsBackupAndReadFallsBackToIt() throws Exception {
        Path file = dir.resolve("nested/data.json");
        SkeStorage.writeTextNow(file, "[1]");
        SkeStorage.writeTextNow(file, "[2]");
        assertEquals("[2]", Files.readString(file));
        // The backup holds the contents from before the last write.
        assertEquals("[1]", Files.readString(SkeStorage.backupFile(file)));

        // A corrupt file reads from the backup; a file over the cap is refused the same way.
        Files.writeString(file, "{broken");
        assertEquals("[1]", SkeStorage.read(file, 1024, StorageTest::array));
        Files.writeString(file, "[22222222]");
        // [22222222] is 10 bytes, over the cap of 5, so the backup is read instead.
        assertEquals("[1]", SkeStorage.read(file, 5, StorageTest::array));
        Files.delete(SkeStorage.backupFile(file));
        // With no backup left, a refused file throws IOException.
        assertThrows(IOException.class, () -> SkeStorage.read(file, 5, StorageTest::array));
    }

    @Test
    void asyncWritesReachDiskInOrderByFlush() throws Exception {
        Path file = dir.resolve("async.json");
        List<String> saved = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 20; i++) {
            String text = "[" + i + "]";
            // text is fixed per iteration, so each supplier writes its own value.
            SkeStorage.writeTextAsync(file, () -> text, () -> saved.add(text), failure -> { });
        }
        // Flush waits for all twenty queued writes. The last one queued ends up on disk and the
        // callbacks run in queue order.
        SkeStorage.flush(Duration.ofSeconds(10));
        assertEquals("[19]", Files.readString(file));
        assertEquals(20, saved.size());
        assertEquals("[0]", saved.get(0));
    }

    /** A parser as the callers write them: the text must be a JSON array. */
    private static String array(String text) throws IOException {
        if (!text.startsWith("[") || !text.endsWith("]")) throw new IOException("not an array");
        return text;
    }
}
