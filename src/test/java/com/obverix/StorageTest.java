package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obverix.detect.Detector;
import com.obverix.storage.SkeStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Storage (job 18) and the detector key rules the registry merges by. */
class StorageTest {
    @TempDir
    Path dir;

    @Test
    void atomicWriteKeepsBackupAndReadFallsBackToIt() throws Exception {
        Path file = dir.resolve("nested/data.json");
        SkeStorage.writeTextNow(file, "[1]");
        SkeStorage.writeTextNow(file, "[2]");
        assertEquals("[2]", Files.readString(file));
        assertEquals("[1]", Files.readString(SkeStorage.backupFile(file)));

        // A corrupt file reads from the backup; a file over the cap is refused the same way.
        Files.writeString(file, "{broken");
        assertEquals("[1]", SkeStorage.read(file, 1024, StorageTest::array));
        Files.writeString(file, "[22222222]");
        assertEquals("[1]", SkeStorage.read(file, 5, StorageTest::array));
        Files.delete(SkeStorage.backupFile(file));
        assertThrows(IOException.class, () -> SkeStorage.read(file, 5, StorageTest::array));
    }

    @Test
    void asyncWritesReachDiskInOrderByFlush() throws Exception {
        Path file = dir.resolve("async.json");
        List<String> saved = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 20; i++) {
            String text = "[" + i + "]";
            SkeStorage.writeTextAsync(file, () -> text, () -> saved.add(text), failure -> { });
        }
        SkeStorage.flush(Duration.ofSeconds(10));
        assertEquals("[19]", Files.readString(file));
        assertEquals(20, saved.size());
        assertEquals("[0]", saved.get(0));
    }

    @Test
    void itemsKeyAndModeRules() {
        Identifier bone = Identifier.parse("minecraft:bone");
        Identifier skull = Identifier.parse("minecraft:skeleton_skull");
        Identifier head = Identifier.parse("minecraft:player_head");
        assertEquals(detector(List.of(bone, skull), null).itemsKey(), detector(List.of(skull, bone), null).itemsKey());
        assertNotEquals(detector(List.of(head), "Cow Head").itemsKey(), detector(List.of(head), "Pig Head").itemsKey());

        assertEquals(Detector.Mode.AUTO, Detector.Mode.parse(null));
        assertEquals(Detector.Mode.SPAWNER, Detector.Mode.parse("Spawner"));
        assertThrows(IllegalArgumentException.class, () -> Detector.Mode.parse("sideways"));
    }

    private static Detector detector(List<Identifier> items, String headName) {
        return new Detector(items, Identifier.parse("minecraft:skeleton_horse"), null, null, null, true, headName,
                Detector.Mode.AUTO, false);
    }

    /** A parser as the callers write them: the text must be a JSON array. */
    private static String array(String text) throws IOException {
        if (!text.startsWith("[") || !text.endsWith("]")) throw new IOException("not an array");
        return text;
    }
}
