/*
 * Launches the command-line tool in a child JVM built from the running java.home and classpath,
 * because the tool ends with System.exit. Stdin is closed at once. Stdout and stderr are drained
 * on background tasks while the caller waits up to two minutes, and an overrun kills the child and
 * throws. The result carries the exit code, stdout as raw bytes and stderr decoded as UTF-8.
 */
package net.garnolia.client.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.garnolia.client.SambaPeer;

/**
 * Runs {@code SmbCli} as a user does: in a JVM of its own (it ends with System.exit), with the
 * test classpath, capturing stdout, stderr and the exit code.
 */
final class Cli {

    /**
     * Stdout stays as bytes so output written to "-" can be compared exactly; out() decodes it as
     * UTF-8 only when text is wanted.
     */
    record Result(int exit, byte[] stdout, String err) {
        String out() {
            return new String(stdout, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return "exit " + exit + "\n--- stdout\n" + out() + "--- stderr\n" + err;
        }
    }

    private Cli() {
    }

    /** {@code smb3 args...} with {@code SMB3_PASSWORD} set to the test server's password. */
    static Result run(String... args) {
        return run(List.of(), Map.of("SMB3_PASSWORD", SambaPeer.PASSWORD), args);
    }

    static Result run(List<String> jvmOptions, Map<String, String> env, String... args) {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), SmbCli.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        // The inherited password variable is removed before env is applied, so only the given map
        // decides it; an empty map leaves the child with none.
        pb.environment().remove("SMB3_PASSWORD");
        pb.environment().putAll(env);
        try {
            Process p = pb.start();
            // Closing stdin means any read of it in the child sees end of input instead of
            // waiting.
            p.getOutputStream().close();
            // Both pipes are read while waitFor runs; otherwise a child that fills a pipe buffer
            // would block and hit the timeout.
            CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> readAll(p.getInputStream()));
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(p.getErrorStream()));
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IllegalStateException("smb3 " + String.join(" ", args) + " did not finish");
            }
            // The readers reach end of stream once the child has exited, so join returns after
            // waitFor succeeds.
            return new Result(p.exitValue(), out.join(), new String(err.join(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the checked exception is wrapped.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) {
        try (in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            in.transferTo(buf);
            return buf.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
