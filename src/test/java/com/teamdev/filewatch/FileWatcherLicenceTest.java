/*
 * Tries both ways of getting a watcher, the FileWatcher.create factory and the INotifyWatcher
 * constructor. Each must throw a RuntimeException whose message names the failed licence check,
 * and no thread named WatcherThread or NotifyThread may exist afterwards.
 */
package com.teamdev.filewatch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.filewatch.linux.INotifyWatcher;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * No licence can be had here, so the watcher refuses before any watching starts.
 */
class FileWatcherLicenceTest {
    @TempDir
    Path folder;

    @Test
    void createRefusesWithoutLicence() {
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> FileWatcher.create(folder.toFile()));
        // The factory's message must contain the full refusal text; the constructor test below
        // checks only the prefix.
        assertTrue(refusal.getMessage().contains("license check failed: No valid license found."), refusal.getMessage());
        assertNoWatcherThread();
    }

    @Test
    void watcherConstructorRefusesWithoutLicence() {
        File dir = folder.toFile();
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> new INotifyWatcher(dir));
        assertTrue(refusal.getMessage().contains("license check failed"), refusal.getMessage());
        assertNoWatcherThread();
    }

    /**
     * Scans every live thread in the JVM, so a watcher thread left over from any earlier test
     * would fail this check too.
     */
    private static void assertNoWatcherThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName().startsWith("WatcherThread") || thread.getName().startsWith("NotifyThread"),
                    thread.getName());
        }
    }
}
