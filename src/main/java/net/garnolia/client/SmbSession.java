package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.dfs.DfsResolver;
import net.garnolia.client.msrpc.ShareEnumerator;
import net.garnolia.client.smb2.Smb2LogoffRequest;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;

/**
 * An authenticated SMB session on a connection: share access, share enumeration, logoff.
 */
public final class SmbSession implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbSession.class);

    /** The {@code IPC$} share name. */
    private static final String IPC_SHARE = "IPC$";

    private final SmbConnection connection;
    private final long sessionId;

    /** SESSION_SETUP response flags. */
    private final int sessionFlags;
    private final boolean guest;
    private final boolean anonymous;
    private final boolean encrypted;

    /** Open shares, closed on logoff; a closed share removes itself through {@link #shareClosed}. */
    private final Set<SmbShare> shares = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Idempotent logoff guard. */
    private final AtomicBoolean loggingOff = new AtomicBoolean();
    private volatile boolean loggedOff;

    /** The session's DFS resolver, created on first use. */
    private volatile DfsResolver dfsResolver;

    SmbSession(SmbConnection connection, long sessionId, int sessionFlags) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.sessionFlags = sessionFlags;
        // Flag bit 1 means guest and bit 2 means anonymous, as tested here.
        this.guest = (sessionFlags & 1) != 0;
        this.anonymous = (sessionFlags & 2) != 0;
        this.encrypted = connection.sessionEncrypts(sessionId);
    }

    /** @return the 8-byte SMB3 session id */
    public long sessionId() { return sessionId; }

    /** @return the connection this session runs over */
    public SmbConnection connection() { return connection; }

    /** @return true when the server authenticated this session as a guest */
    public boolean isGuest() { return guest; }

    /** @return true when the server accepted the session with no credentials */
    public boolean isAnonymous() { return anonymous; }

    /** @return true when the connection encrypts this session's traffic */
    public boolean isEncrypted() { return encrypted; }

    /** @return the raw SESSION_SETUP response flags */
    int sessionFlags() { return sessionFlags; }

    /** @return true until {@link #logoff()} completes */
    boolean isOpen() { return !loggedOff; }

    // --- share access -------------------------------------------------------

    /**
     * Connect to a disk share such as {@code data}, named without the {@code \\host\} prefix.
     *
     * @param shareName the share name
     * @return the connected disk share
     * @throws IOException if the connection or session is dead, the name is malformed, or the share is not a disk share
     */
    public SmbDiskShare connectShare(String shareName) throws IOException {
        SmbShare share = connectAny(shareName);
        if (share instanceof SmbDiskShare) {
            return (SmbDiskShare) share;
        }
        share.close();
        throw new SmbException(unc(shareName) + " is not a disk share");
    }

    /**
     * Connect to the special {@code IPC$} share for named-pipe work.
     *
     * @return the connected pipe share
     * @throws IOException if the connection or session is dead, or {@code IPC$} is not a pipe share
     */
    public SmbPipeShare connectIpc() throws IOException {
        SmbShare share = connectAny(IPC_SHARE);
        if (share instanceof SmbPipeShare) {
            return (SmbPipeShare) share;
        }
        share.close();
        throw new SmbException(unc(IPC_SHARE) + " is not a pipe share");
    }

    /**
     * Tree-connect to {@code \\host\shareName} and return the matching share type: a pipe share
     * maps to SmbPipeShare and everything else to SmbDiskShare; printer shares are refused.
     */
    SmbShare connectAny(String shareName) throws IOException {
        if (shareName == null || shareName.isEmpty()) {
            throw new IllegalArgumentException("share name is required");
        }
        // Checking the start of logoff rather than its end stops new tree connects while shares
        // are still being closed.
        if (loggingOff.get()) {
            throw new SmbSessionExpiredException(0xC0000203,
                    "TREE_CONNECT " + unc(shareName) + " on a session that has been logged off");
        }
        String unc = unc(shareName);

        Smb2TreeConnectRequest request = new Smb2TreeConnectRequest(unc);
        Smb2TreeConnectResponse response =
                (Smb2TreeConnectResponse) send(request, "TREE_CONNECT " + unc);

        int treeId = response.header.treeId;
        boolean shareEncrypted = response.encryptData();
        boolean dfs = response.isDfs();
        connection.treeEncryption(sessionId, treeId, shareEncrypted);

        SmbShare share;
        if (response.isPipe()) {
            share = new SmbPipeShare(this, shareName, treeId, shareEncrypted, dfs);
        } else {
            share = new SmbDiskShare(this, shareName, treeId, shareEncrypted, dfs);
        }
        // The share is tracked before the printer and encryption checks, so the close below
        // removes it through shareClosed.
        shares.add(share);

        if (response.isPrint()) {
            share.close();
            throw new SmbException(unc + " is a printer share; this client handles disk shares and IPC$ only");
        }
        // A share that demands encryption cannot be used without a cipher negotiated for the session.
        if (shareEncrypted && !connection.sessionCanEncrypt(sessionId)) {
            share.close();
            throw new SmbException(unc + " requires encryption but no cipher was negotiated for this session");
        }

        LOG.debug("tree 0x{0} connected to {1}{2}{3}", Integer.toHexString(treeId), unc,
                shareEncrypted ? " encrypted" : "", dfs ? " dfs" : "");
        return share;
    }

    // --- share enumeration --------------------------------------------------

    /**
     * Enumerate the server's shares over the srvsvc pipe on a fresh IPC$ tree connect.
     *
     * @return the server's visible shares
     * @throws IOException if IPC$ cannot be opened or the server refuses to enumerate
     */
    public List<SmbShareInfo> listShares() throws IOException {
        SmbPipeShare ipc = connectIpc();
        try {
            SmbNamedPipe srvsvc = ipc.openPipe("srvsvc");
            try {
                return ShareEnumerator.enumerate(srvsvc, connection.host());
            } finally {
                srvsvc.close();
            }
        } finally {
            ipc.close();
        }
    }

    // --- teardown -----------------------------------------------------------

    /**
     * Close the session's shares, send LOGOFF if the connection is alive, and forget the session
     * on the connection.  Idempotent.
     *
     * @throws IOException if the logoff could not be sent or timed out
     */
    public void logoff() throws IOException {
        // Only the first caller performs the logoff. Later or concurrent callers return at once,
        // even while it is still running.
        if (!loggingOff.compareAndSet(false, true)) {
            return;
        }
        try {
            closeShares();
            // Only a live connection can be asked to log off.
            if (connection.isConnected()) {
                // LOGOFF waits no longer than the teardown timeout.
                try {
                    connection.send(new Smb2LogoffRequest(), this, 0, "LOGOFF",
                            SmbConnection.teardownTimeoutMs());
                } catch (SmbTimeoutException e) {
                    // Let the connection deal with the unanswered teardown request.
                    connection.teardownTimedOut("LOGOFF", e);
                    throw e;
                }
            }
        } finally {
            // The session is forgotten even when share closing or LOGOFF throws, so a failed
            // logoff is not retried.
            loggedOff = true;
            connection.sessionClosed(sessionId);
        }
    }

    /** {@link #logoff()}, swallowing failures.  Idempotent. */
    @Override
    public void close() {
        try {
            logoff();
        } catch (IOException | RuntimeException e) {
            LOG.debug("LOGOFF of session 0x{0} on {1} failed: {2}",
                    Long.toHexString(sessionId), connection.host(), String.valueOf(e));
        }
    }

    /** Close all open shares. */
    private void closeShares() {
        // The loop runs over a copy because each close calls shareClosed, which removes the share
        // from the set.
        for (SmbShare share : new ArrayList<>(shares)) {
            share.close();
        }
        shares.clear();
    }

    /** A share reports its own close so the session does not track stale handles. */
    void shareClosed(SmbShare share) {
        shares.remove(share);
    }

    /** This session's DFS resolver, created on first use and kept for its life. */
    DfsResolver dfsResolver() {
        // This is double-checked locking on a volatile field, so at most one resolver is created
        // even under races.
        DfsResolver resolver = dfsResolver;
        if (resolver == null) {
            synchronized (this) {
                resolver = dfsResolver;
                if (resolver == null) {
                    resolver = new DfsResolver(connection.config());
                    dfsResolver = resolver;
                }
            }
        }
        return resolver;
    }

    // --- helpers ------------------------------------------------------------

    private String unc(String shareName) {
        return SmbPaths.toUnc(connection.host(), shareName, "");
    }

    /** Send on this session, surface failures as {@link SmbException} with decoded status. */
    private Smb2Response send(Smb2Request request, String operation) throws IOException {
        try {
            return connection.send(request, this, 0);
        } catch (SmbException e) {
            // An exception without a status is rethrown as it is; otherwise it is rebuilt
            // from the status for this operation.
            throw e.status() == -1
                    ? e : SmbException.forStatus(e.status(), operation);
        }
    }

    @Override
    public String toString() {
        return "SmbSession[0x" + Long.toHexString(sessionId) + " on " + connection.host()
                + (guest ? " guest" : "") + (anonymous ? " anonymous" : "")
                + (encrypted ? " encrypted" : "") + " shares=" + shares.size()
                + (loggedOff ? " closed" : "") + ']';
    }
}
