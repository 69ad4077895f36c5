/*
 * Runs examples/NfsExample.java as a separate java process against a fresh export and checks its
 * printed output: the listing of /example and the byte count of the file it reads.
 */
package net.velledex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** examples/NfsExample.java, launched as a single source file against ganesha. */
class NfsExampleTest {
    @Test
    void exampleListsAndReadsAFile() throws Exception {
        GaneshaPeer.Export export = GaneshaPeer.start();
        Path dir = Files.createDirectories(export.folder().resolve("example"));
        Files.writeString(dir.resolve("hello.txt"), "hello from the export\n");
        Files.createDirectories(dir.resolve("sub"));

        // Uses this JVM's own java binary and class path; the example is given host:port and the
        // export path /example.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "examples/NfsExample.java",
                export.host() + ":" + export.port(), "/example")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("hello.txt") && out.contains("sub"), out);
        // 22 is the UTF-8 length of the written text: 21 characters plus the newline.
        assertTrue(out.contains("read 22 bytes from /example/hello.txt"), out);
    }
}
