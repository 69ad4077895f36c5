package net.garnolia.client;

import java.io.IOException;
import java.util.Locale;

import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;

/** The IPC$ share, through which named pipes are opened with {@link #openPipe(String)}. */
public final class SmbPipeShare extends SmbShare {

    /** Pipe CREATE access mask: read/write data, read/write attributes, synchronize. */
    private static final int PIPE_ACCESS = 0x100183;

    SmbPipeShare(SmbSession session, String shareName, int treeId,
                        boolean encrypted, boolean dfs) {
        super(session, shareName, treeId, encrypted, dfs);
    }

    /**
     * Open a named pipe, with or without the {@code \PIPE\} path prefix.
     *
     * @param name pipe name such as {@code lsarpc} or {@code \PIPE\srvsvc}
     * @return the open pipe
     * @throws IOException if the pipe cannot be opened
     */
    public SmbNamedPipe openPipe(String name) throws IOException {
        String path = normalizePipeName(name);
        Smb2CreateResponse created = (Smb2CreateResponse) send(
                new Smb2CreateRequest(path, PIPE_ACCESS, 128, 3, 1, 0),
                "CREATE " + unc(path));
        return new SmbNamedPipe(this, path, created.fileId);
    }

    /**
     * Accept lsarpc, srvsvc, \PIPE\lsarpc, \PIPE\srvsvc and the same with forward slashes;
     * leading separators and the {@code PIPE\} prefix are stripped.
     */
    private static String normalizePipeName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("pipe name is required");
        }
        String path = name.replace('/', '\\');
        // All leading separators go first, so "\\\\PIPE\\x" and "/pipe/x" both reduce to "x".
        while (path.startsWith("\\")) {
            path = path.substring(1);
        }
        // The prefix is matched case-insensitively with ROOT so the result does not depend on the
        // locale.
        if (path.toUpperCase(Locale.ROOT).startsWith("PIPE\\")) {
            path = path.substring("PIPE\\".length());
        }
        // A name that was only separators or the prefix leaves nothing and is refused.
        if (path.isEmpty()) {
            throw new IllegalArgumentException("pipe name is required: " + name);
        }
        return path;
    }
}
