package com.obverix.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Crash-safe text files. A write goes to a temporary file that is then moved into place, and the
 * previous version is kept beside it as "&lt;name&gt;.bak", which reads fall back to.
 */
public final class SkeStorage {

    /** One thread, so queued writes land in order and never race each other on a file. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(task -> {
        // The name identifies the writer in thread dumps.
        Thread thread = new Thread(task, "SKE-Storage");
        // A daemon never holds the JVM open; shutdown calls flush to let pending writes land.
        thread.setDaemon(true);
        return thread;
    });

    private SkeStorage() {}

    /** Turns the text of a file into a value; any exception counts as an unreadable file. */
    @FunctionalInterface
    public interface Parser<T> {
        T parse(String text) throws IOException;
    }

    /** The backup kept beside a file: config.json → config.json.bak. */
    public static Path backupFile(Path file) {
        // resolveSibling keeps the backup in the same directory as the file.
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    /**
     * Parses the file, or its backup when the file is missing, larger than maxBytes, unreadable
     * or unparsable. When neither works, throws the file's failure with the backup's suppressed.
     */
    public static <T> T read(Path file, long maxBytes, Parser<T> parser) throws IOException {
        // The backup is read only when the file itself fails, so a good file always wins over an
        // older backup.
        try {
            return readOne(file, maxBytes, parser);
        } catch (IOException failure) {
            try {
                return readOne(backupFile(file), maxBytes, parser);
            } catch (IOException backupFailure) {
                failure.addSuppressed(backupFailure);
                throw failure;
            }
        }
    }

    /**
     * Every failure leaves as an IOException, which is the only kind that read() falls back on.
     */
    private static <T> T readOne(Path file, long maxBytes, Parser<T> parser) throws IOException {
        // Checked before reading, so an oversized file is never loaded whole.
        if (Files.size(file) > maxBytes) {
            // A file of exactly maxBytes is still read.
            throw new IOException(file + " is larger than the " + maxBytes + "-byte limit");
        }
        // readString fails on malformed UTF-8, so a damaged file falls back to the backup.
        String text = Files.readString(file);
        try {
            return parser.parse(text);
        } catch (IOException e) {
            // Passed on unchanged, so a parser's own I/O message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not parse " + file, e);
        }
    }

    /** Replaces the file's text now, keeping the current version as its backup. */
    public static void writeTextNow(Path file, String text) throws IOException {
        // The absolute path is taken so that a bare file name still yields a directory to create.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // Each file has one fixed temporary name. TRUNCATE_EXISTING clears any leftover from a
        // write that failed earlier.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            // Synced before the move, so a power loss cannot leave the new name on empty data.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // UTF-8, the charset that Files.readString decodes on the way back.
                ByteBuffer buffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
                while (buffer.hasRemaining()) channel.write(buffer);
                // force(true) also syncs the file's metadata, not only its content.
                channel.force(true);
            }
            // Moved rather than copied: a rename never leaves a half-written backup. Until the
            // next move the file itself is missing, which read() answers from the backup.
            if (Files.exists(file)) Files.move(file, backupFile(file), StandardCopyOption.ATOMIC_MOVE);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException failure) {
            // Clean up the temporary file, but report the write's own failure, not the cleanup's.
            try {
                // The file and its backup are left as they were, so the next read still finds one
                // of them.
                Files.deleteIfExists(temp);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * Queues a write on the storage thread. The text is produced there too, so callers hand over
     * a snapshot and serialisation stays off the server thread. Exactly one of onSaved and
     * onFailure runs afterwards, on the storage thread.
     */
    public static void writeTextAsync(Path file, Supplier<String> text,
                                      Runnable onSaved, Consumer<Throwable> onFailure) {
        // Every Throwable is caught, including one thrown by the text supplier, and handed to
        // onFailure.
        WRITER.execute(() -> {
            try {
                writeTextNow(file, text.get());
            } catch (Throwable failure) {
                onFailure.accept(failure);
                return;
            }
            // Outside the try, so a throwing callback is not reported as a failed write.
            onSaved.run();
        });
    }

    /** Waits until every write queued before this call has finished, or throws on timeout. */
    public static void flush(Duration timeout) throws InterruptedException, TimeoutException {
        // One thread works a first-in first-out queue, so this runs after every earlier write.
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind every earlier task. A write still running after the timeout carries on,
        // and only the wait ends.
        WRITER.execute(done::countDown);
        if (!done.await(timeout.toNanos(), TimeUnit.NANOSECONDS)) {
            throw new TimeoutException("SKE storage writes still pending after " + timeout);
        }
    }
}
