package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2TreeDisconnectRequest;
import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;

/**
 * A connected SMB share (an SMB tree connection).
 */
public abstract class SmbShare implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbShare.class);

    /** The all-ones file id meaning "no file" (used for share-scoped FSCTLs). */
    public static final byte[] NO_FILE_ID = {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * The session owns the connection; this share reaches it only through the session, so
     * connection state is read fresh on each call.
     */
    private final SmbSession session;
    private final String shareName;
    private final int treeId;
    private final boolean encrypted;
    private final boolean dfs;
    /**
     * Set once and never cleared: after close() every send fails fast and a second close() returns
     * at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /** Runs once when this share is finally closed. */
    private volatile Runnable closeHook;

    SmbShare(SmbSession session, String shareName, int treeId, boolean encrypted, boolean dfs) {
        this.session = session;
        this.shareName = shareName;
        this.treeId = treeId;
        this.encrypted = encrypted;
        this.dfs = dfs;
    }

    /** The share name, e.g. {@code "projects"} or {@code "IPC$"}. */
    public String shareName() {
        return shareName;
    }

    /** The tree id the server assigned to this share. */
    public int treeId() {
        return treeId;
    }

    /** The session this share belongs to. */
    public SmbSession session() {
        return session;
    }

    /** Whether this share's traffic is encrypted. */
    public boolean isEncrypted() {
        return encrypted;
    }

    /** Whether this share was connected through DFS. */
    public boolean isDfs() {
        return dfs;
    }

    /** Whether the connection to this share is still usable (not closed nor dropped). */
    public boolean isConnected() {
        // Both must hold: a share that is still open locally is unusable once the session's
        // connection has dropped.
        return !closed.get() && session.connection().isConnected();
    }

    /**
     * Sends an {@code IOCTL}/{@code FSCTL} on this share. A {@code STATUS_BUFFER_OVERFLOW} response (more output than
     * {@code maxOutput}) is reported as an exception.
     *
     * @param ctlCode    the control code (see {@link net.garnolia.client.smb2.Smb2Ioctl})
     * @param fileId     the file id, or {@code null}/{@link #NO_FILE_ID} when the IOCTL is not file-scoped
     * @param input      the request payload (may be {@code null})
     * @param maxOutput  the largest response payload to accept
     * @param isFsctl    {@code true} for an FSCTL, {@code false} for a device IOCTL
     * @return the response output buffer
     */
    public byte[] ioctl(int ctlCode, byte[] fileId, byte[] input, int maxOutput, boolean isFsctl)
            throws IOException {
        String operation = "IOCTL " + Smb2Ioctl.name(ctlCode) + " " + unc("");
        Smb2IoctlResponse resp = ioctlRaw(ctlCode, fileId, input, maxOutput, isFsctl, operation);
        if (resp.status() == NtStatus.BUFFER_OVERFLOW) {
            // Only this overflow status is turned into an exception here; callers that want the
            // partial output and status use ioctlRaw instead.
            throw SmbException.forStatus(NtStatus.BUFFER_OVERFLOW,
                    operation + " returned more than the " + maxOutput + " bytes requested");
        }
        return resp.output;
    }

    /**
     * {@link #ioctl} that returns the complete response rather than only its output buffer, so a caller can read the
     * response status.
     */
    Smb2IoctlResponse ioctlRaw(int ctlCode, byte[] fileId, byte[] input, int maxOutput, boolean isFsctl,
                               String operation) throws IOException {
        // A null file id is sent as the all-ones id, so share-scoped requests never carry a null
        // array.
        byte[] id = (fileId == null) ? NO_FILE_ID : fileId;
        Smb2IoctlRequest req = new Smb2IoctlRequest(ctlCode, id, input, maxOutput, isFsctl);
        return (Smb2IoctlResponse) send(req, operation);
    }

    /** The connection this share runs over. */
    SmbConnection connection() {
        return session.connection();
    }

    /** The effective configuration. */
    SmbConfig config() {
        return session.connection().config();
    }

    /** The full {@code \\host\share\path} UNC path for a share-relative {@code path} (may be {@code ""}). */
    final String unc(String path) {
        return SmbPaths.toUnc(session.connection().host(), shareName, path);
    }

    /**
     * Sends a request on this share's tree with the configured request timeout and returns the response,
     * converting error statuses into {@link SmbException}s.
     */
    Smb2Response send(Smb2Request req, String operation) throws IOException {
        return send(req, operation, session.connection().config().requestTimeoutMs());
    }

    /**
     * Like {@link #send(Smb2Request, String)} but waits at most {@code timeoutMs}.
     */
    Smb2Response send(Smb2Request req, String operation, long timeoutMs) throws IOException {
        // Checked before sending so a closed tree id is never put on the wire; it does not stop a
        // close() that races with a send already past this check.
        if (closed.get()) {
            throw new SmbException(operation + " on " + unc("") + ", which is already disconnected");
        }
        try {
            return session.connection().send(req, session, treeId, operation, timeoutMs);
        } catch (SmbException e) {
            // A status of -1 is passed through unchanged; any other status is rebuilt through
            // forStatus with this share's operation text, which may change the exception subclass.
            throw e.status() == -1 ? e : SmbException.forStatus(e.status(), operation);
        }
    }

    /**
     * Disconnects from the share. Idempotent; {@link IOException}s and runtime exceptions from the disconnect are
     * swallowed so cleanup paths are safe.
     *
     * <p>The {@code TREE_DISCONNECT} is sent under the short {@link SmbConnection#teardownTimeoutMs() teardown
     * timeout}, and only while the connection and session are still open. If it times out, the connection is handed
     * to {@link SmbConnection#teardownTimedOut}.
     */
    @Override
    public void close() {
        // compareAndSet makes close() run its body once even when several threads call it at the
        // same time.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Taken before the try so the finally block can still report the tree as gone after an
        // early return.
        SmbConnection conn = session.connection();
        try {
            if (!conn.isConnected() || !session.isOpen()) {
                // A dead transport or a closed session cannot take a TREE_DISCONNECT, so skip it.
                return;
            }
            // Uses the short teardown timeout, not the request timeout, so closing a share on a
            // stalled server does not block for a full request wait.
            conn.send(new Smb2TreeDisconnectRequest(), session, treeId, "TREE_DISCONNECT " + unc(""),
                    SmbConnection.teardownTimeoutMs());
        } catch (SmbTimeoutException e) {
            // The server did not answer within the teardown budget; hand the connection off for teardown.
            LOG.debug("TREE_DISCONNECT of {0} timed out: {1}", unc(""), String.valueOf(e));
            // The return sits inside try, so the finally block still runs: local bookkeeping and
            // the close hook happen even after a timeout.
            conn.teardownTimedOut("TREE_DISCONNECT " + unc(""), e);
            return;
        } catch (IOException | RuntimeException e) {
            LOG.debug("TREE_DISCONNECT of {0} failed: {1}", unc(""), String.valueOf(e));
        } finally {
            // Whatever happened to the disconnect, the tree is gone locally.
            conn.treeDisconnected(session.sessionId(), treeId);
            // Runs after treeDisconnected so the connection has forgotten the tree before the
            // session drops this share.
            session.shareClosed(this);
            runCloseHook();
        }
    }

    /**
     * Registers a hook that runs once when this share is finally {@linkplain #close() closed}.
     */
    void onClosed(Runnable hook) {
        // A later call replaces an earlier hook; only the last one registered runs.
        this.closeHook = hook;
    }

    private void runCloseHook() {
        // Read into a local and cleared first so the hook runs at most once even if runCloseHook
        // is reached again.
        Runnable hook = closeHook;
        closeHook = null;
        if (hook == null) {
            return;
        }
        // A release failure must never propagate out of close().
        try {
            hook.run();
        } catch (RuntimeException e) {
            LOG.warn("releasing the connection behind " + unc("") + " failed", e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + unc("") + " tree=0x" + Integer.toHexString(treeId)
                + (encrypted ? " encrypted" : "") + (dfs ? " dfs" : "")
                + (closed.get() ? " closed" : "") + "]";
    }
}
