package net.garnolia.client.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * TCP transport for SMB3. Owns a dedicated reader
 * thread that reassembles length-prefixed PDUs and hands each one to the
 * {@link Listener}.
 *
 * Write serialization: {@link #send} guards the output stream plus the 4-byte length
 * prefix with a write lock, so concurrent sends can never interleave and corrupt the
 * framing. Large PDUs are sent in a single locked write.
 *
 * Direct hosting (port 445) speaks the transport header directly on the TCP
 * stream. Port-139 servers speak NetBIOS Session Service first: the
 * SESSION REQUEST/positive-response handshake runs before SMB.
 */
public final class Transport implements SmbTransport {

    /** The largest PDU the 24-bit transport length prefix can announce: 16777215. */
    public static final int MAX_PDU_SIZE = 0x00FFFFFF;

    private static final SmbLog LOG = SmbLog.of(Transport.class);

    private final String host;
    private final int    port;
    private final SmbConfig config;
    /** The already-connected socket, for server-side instances. Null on the client side. */
    private volatile Socket preAccepted;
    /** Server side: answer the NetBIOS Session Service handshake (SESSION REQUEST). */
    private final boolean serverSide;
    /**
     * The inbound PDU ceiling: the largest PDU this transport will accept.
     * Server side it is derived from the configured I/O sizes plus framing
     * headroom, floored at 1 MiB, and never above 16777215.
     */
    private final int maxInboundPdu;
    private final Object writeLock = new Object();
    private final AtomicBoolean disconnected = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile Socket socket;
    private volatile InputStream in;
    private volatile OutputStream out;
    private volatile Thread reader;
    private volatile Listener listener;
    /** The SO_TIMEOUT currently applied to the socket; avoids a redundant syscall per read. */
    private int currentSoTimeout = -1;

    /** Build an un-connected transport for a direct host. {@code config} must not be null. */
    public Transport(String host, int port, SmbConfig config) {
        if (host == null || host.isEmpty()) throw new IllegalArgumentException("host is required");
        if (port <= 0 || port > 65535) throw new IllegalArgumentException("bad port " + port);
        if (config == null) throw new IllegalArgumentException("config == null");
        this.host   = host;
        this.port   = port;
        this.config = config;
        this.serverSide = false;
        this.preAccepted = null;
        this.maxInboundPdu = MAX_PDU_SIZE;
    }

    /**
     * Server-side transport wrapping an already-accepted, already-connected
     * socket: {@link #connect} adopts it instead of dialling out.
     */
    public Transport(Socket preAccepted, SmbConfig config) throws IOException {
        if (preAccepted == null) throw new IllegalArgumentException("socket == null");
        if (config == null) throw new IllegalArgumentException("config == null");
        if (!preAccepted.isConnected() || preAccepted.isClosed()) {
            throw new IOException("the accepted socket is not connected");
        }
        InetAddress peer = preAccepted.getInetAddress();
        this.host   = peer == null ? "unknown" : peer.getHostAddress();
        this.port   = preAccepted.getPort();
        this.config = config;
        this.serverSide = true;
        this.preAccepted = preAccepted;
        // Accept the larger of the configured I/O ceilings and the transact
        // buffer, plus 64 KiB of headroom, floored at 1 MiB and capped at the
        // 16777215 transport ceiling.
        long asked = Math.max((long) Math.max(config.maxReadSize(), config.maxWriteSize()),
                              (long) config.transactBufferSize()) + 64 * 1024;
        // With 1 MiB read and write sizes and a 64 KiB transact buffer this gives 1114112; small
        // configurations still get 1048576, and huge ones stop at 16777215.
        this.maxInboundPdu = (int) Math.max(1024L * 1024, Math.min(asked, MAX_PDU_SIZE));
    }

    @Override
    public void connect(Listener listener) throws IOException {
        if (listener == null) throw new IllegalArgumentException("listener == null");
        if (socket != null) throw new IOException("transport to " + host + ":" + port
                                                  + " is already connected");
        this.listener = listener;
        if (preAccepted != null) {
            adoptAcceptedSocket();
        } else if (port == 139) {
            connectNetbios();
        } else {
            openSocket();
        }
        // The reader starts only after the socket and any NetBIOS handshake are in place, so it
        // never races the handshake reads.
        Thread t = new Thread(this::readLoop,
                (serverSide ? "smb3-conn-" : "smb3-reader-") + host + ":" + port);
        t.setDaemon(true);
        this.reader = t;
        t.start();
    }

    /**
     * Client side, port 139: NetBIOS Session Service handshake, trying the
     * true called name first and falling back to the wildcard "*SMBSERVER"
     * once -- but only when the refusal was a name problem, done on a
     * replacement socket.
     */
    private void connectNetbios() throws IOException {
        String called = NetbiosSession.nameFor(host);
        String calling = callingName();
        openSocket();
        try {
            NetbiosSession.request(in, out, called, calling);
            return;
        } catch (NetbiosSession.NegativeResponseException ex) {
            // Only a name refusal is worth a second try, and never when the wildcard was already
            // the called name, so there is at most one retry.
            if (!ex.isNameProblem() || "*SMBSERVER".equals(called)) {
                closeSocketQuietly();
                throw ex;
            }
            LOG.debug("NetBIOS called name {0} refused by {1} ({2}); retrying as {3}",
                      called, host, NetbiosSession.reasonText(ex.reason()),
                      "*SMBSERVER");
            // A refused session request leaves that TCP connection unusable, so the retry needs a
            // fresh socket.
            closeSocketQuietly();
            openSocket();
            try {
                NetbiosSession.request(in, out, "*SMBSERVER", calling);
            } catch (IOException second) {
                closeSocketQuietly();
                throw second;
            }
        } catch (IOException ex) {
            closeSocketQuietly();
            throw ex;
        }
    }

    /** The NetBIOS calling name: the configured workstation name, or "JAVA" when none is set. */
    private String callingName() {
        String workstation = config.workstationName();
        // An empty workstation name is treated like none, so the calling name is never empty.
        return (workstation == null || workstation.isEmpty()) ? "JAVA" : workstation;
    }

    /** Server side: adopt the pre-accepted socket, configured like the dialled one. */
    private void adoptAcceptedSocket() throws IOException {
        Socket accepted = preAccepted;
        // Cleared before any setup so a second connect() can never adopt the same socket twice.
        preAccepted = null;
        boolean adopted = false;
        try {
            accepted.setTcpNoDelay(config.tcpNoDelay());
            if (config.soSndBuf() > 0) accepted.setSendBufferSize(config.soSndBuf());
            int soTimeout = Math.max(0, config.socketTimeoutMs());
            accepted.setSoTimeout(soTimeout);
            this.currentSoTimeout = soTimeout;
            this.socket = accepted;
            this.in  = new BufferedInputStream(accepted.getInputStream(), 64 * 1024);
            this.out = new BufferedOutputStream(accepted.getOutputStream(), 8192);
            adopted = true;
        } finally {
            if (!adopted) {
                // The socket field is still null here, so it is set first to let the shared close
                // path release the accepted socket.
                socket = accepted;        // register so closeSocketQuietly() closes it
                closeSocketQuietly();
            }
        }
    }

    /** Server side: answer a SESSION REQUEST with the positive response (packet type 0x82, length 0). */
    private void sendNetbiosPositiveResponse() throws IOException {
        OutputStream o = this.out;
        if (o == null) throw new IOException("transport to " + host + ":" + port + " is closed");
        // Type 0x82 (POSITIVE SESSION RESPONSE), followed by a zero length.
        byte[] header = new byte[]{(byte) 0x82, 0, 0, 0};
        synchronized (writeLock) {
            o.write(header, 0, header.length);
            o.flush();
        }
    }

    private void openSocket() throws IOException {
        Socket s = new Socket();
        boolean connected = false;
        try {
            if (config.soRcvBuf() > 0) s.setReceiveBufferSize(config.soRcvBuf());
            if (config.soSndBuf() > 0) s.setSendBufferSize(config.soSndBuf());
            s.setTcpNoDelay(config.tcpNoDelay());
            s.connect(new InetSocketAddress(host, port), Math.max(0, config.connectTimeoutMs()));
            s.setSoTimeout(Math.max(0, config.socketTimeoutMs()));
            // Recorded so the reader's first setSoTimeout(0) knows the socket's actual state.
            this.currentSoTimeout = Math.max(0, config.socketTimeoutMs());
            this.socket = s;
            this.in  = new BufferedInputStream(s.getInputStream(), 64 * 1024);   // big reads -> few syscalls
            this.out = new BufferedOutputStream(s.getOutputStream(), 8 * 1024);
            connected = true;
        } finally {
            if (!connected) { try { s.close(); } catch (IOException ignored) { /* best effort */ } }
        }
    }

    private void closeSocketQuietly() {
        Socket s = this.socket;
        this.socket = null;
        this.in = null;
        this.out = null;
        // Forget the applied SO_TIMEOUT so it is set afresh on the next socket.
        this.currentSoTimeout = -1;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { /* best effort */ }
        }
    }

    /** Frame and write one PDU. The whole packet goes out in one locked write. */
    @Override
    public void send(byte[] pdu) throws IOException {
        send(pdu, 0, pdu.length);
    }

    /** Frame and write {@code len} bytes of {@code pdu} starting at {@code off}. */
    @Override
    public void send(byte[] pdu, int off, int len) throws IOException {
        if (pdu == null) throw new IllegalArgumentException("pdu == null");
        if (off < 0 || len < 0 || off + len > pdu.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + pdu.length);
        }
        // The check keeps the length within three bytes; larger values would be truncated silently
        // by the shifts below.
        if (len > MAX_PDU_SIZE) {
            throw new SmbProtocolException("PDU of " + len + " bytes exceeds the 24-bit transport "
                                           + "length prefix; split the request");
        }
        OutputStream o = out;
        if (o == null || closed.get()) {
            throw new IOException("transport to " + host + ":" + port + " is not connected");
        }
        if (SmbLog.traceEnabled()) {
            LOG.trace("send {0}:{1} {2} bytes\n{3}", host, port, len, Hex.dump(pdu, off, len, 512));
        }
        // Type byte 0 (session message) then the length big-endian in three bytes; len 65600 gives
        // 00 01 00 40.
        byte[] header = new byte[]{ 0, (byte) (len >>> 16), (byte) (len >>> 8), (byte) len };
        // Header and body go out under one lock and one flush so another thread's PDU cannot land
        // between them.
        synchronized (writeLock) {
            o.write(header, 0, header.length);
            o.write(pdu, off, len);
            o.flush();
        }
    }

    @Override public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed() && !closed.get();
    }

    @Override public String host() { return host; }
    @Override public int    port() { return port; }

    @Override
    public void close() {
        // Only the first caller proceeds; repeated or concurrent calls return at once.
        if (!closed.compareAndSet(false, true)) return;     // idempotent
        Socket s = socket;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { /* best effort */ }
        }
        Thread r = reader;
        // The reader may itself call close() from a listener, and joining its own thread would
        // just wait out the timeout.
        if (r != null && r != Thread.currentThread()) {
            // The join is bounded so a reader stuck in a callback cannot hang close() for ever;
            // the interrupt status is restored for the caller.
            try { r.join(2_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        notifyDisconnect(null);
    }

    /** Notify the listener exactly once for a local or remote disconnect. */
    private void notifyDisconnect(Throwable cause) {
        if (!disconnected.compareAndSet(false, true)) return;
        Listener l = listener;
        if (l == null) return;
        try {
            l.onDisconnect(cause);
        } catch (RuntimeException ex) {
            // A misbehaving listener must not take the transport down with it.
            LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, ex);
        }
    }

    /** Reader loop: read the 4-byte length prefix, then exactly that many bytes, until closed. */
    private void readLoop() {
        Throwable cause = null;
        try {
            byte[] lenBuf = new byte[4];
            while (!closed.get()) {
                // Idle-block for the next packet with no read timeout. Once
                // it arrives, drop back to the bounded timeout so a wedged
                // peer cannot stall mid-PDU forever.
                setSoTimeout(0);
                int first = in.read();
                if (first < 0) {
                    throw new EOFException(host + ":" + port + " closed the connection");
                }
                // Restored right after the first byte so a peer that stops mid-header or mid-body
                // raises SocketTimeoutException, which ends the loop as a disconnect.
                setSoTimeout(Math.max(0, config.socketTimeoutMs()));
                lenBuf[0] = (byte) first;
                readFully(lenBuf, 1, 3);
                // The length is the low 24 bits of the 4-byte header; the first byte is the packet
                // type, not part of the size. Bytes 00 01 00 40 give 65600.
                int length = ((lenBuf[1] & 0xFF) << 16) | ((lenBuf[2] & 0xFF) << 8) | (lenBuf[3] & 0xFF);

                if (first == 0x85) {
                    // Keep-alive bytes are consumed so the next read starts on a packet boundary.
                    skipFully(length);    // keep-alive: no payload, but honour the length if non-zero
                    continue;
                }
                if (serverSide && first == 0x81) {
                    // 139: answer the SESSION REQUEST with a positive response,
                    // then carry on speaking SMB on this socket. 68 bytes is
                    // the largest request (34-byte called name plus 34-byte
                    // calling name); reject anything bigger as malformed.
                    if (length > 68) {
                        throw new SmbProtocolException("oversized NetBIOS SESSION REQUEST of "
                                                       + length + " bytes from " + host + ":" + port);
                    }
                    skipFully(length);
                    sendNetbiosPositiveResponse();
                    continue;
                }
                if (first != 0) {
                    throw new SmbProtocolException(String.format(
                            "unexpected transport packet type 0x%02X from %s:%d", first, host, port));
                }
                // A zero-length session message carries no PDU and is not passed to the listener.
                if (length == 0) continue;                          // tolerate a zero-length frame
                // The pre-allocation bound: an announcement larger than the
                // inbound limit is hostile or broken, and honouring it would
                // let one header force a 16 MiB allocation.
                if (length > maxInboundPdu) {
                    throw new SmbProtocolException(String.format(
                            "%s:%d announced a %d-byte PDU, above the %d-byte inbound limit",
                            host, port, length, maxInboundPdu));
                }
                byte[] pdu = new byte[length];
                readFully(pdu, 0, length);
                if (SmbLog.traceEnabled()) {
                    LOG.trace("recv {0}:{1} {2} bytes\n{3}", host, port, length, Hex.dump(pdu));
                }
                Listener l = listener;
                // Packets are delivered on the reader thread, in arrival order; a slow listener
                // delays all further reads.
                if (l != null) l.onPacket(pdu);
            }
        } catch (Throwable t) {
            // close() sets the flag before closing the socket, so the exception thrown by the
            // reader's pending read is recognised here and reported as a clean close with a null
            // cause.
            cause = closed.get() ? null : t;        // a deliberate close is not an error
        } finally {
            if (cause != null) {
                LOG.debug("reader for {0}:{1} stopping: {2}", host, port, String.valueOf(cause));
                // Marked closed before the socket is shut so later send() calls fail at once
                // instead of writing into a dead stream.
                closed.set(true);
                Socket s = socket;
                if (s != null) {
                    try { s.close(); } catch (IOException ignored) { /* best effort */ }
                }
            }
            // Runs on every exit path; the flag inside makes this and close() together notify the
            // listener once only.
            notifyDisconnect(cause);
        }
    }

    private void setSoTimeout(int ms) throws IOException {
        // Skipped when unchanged, since the loop switches the timeout twice per packet.
        if (currentSoTimeout == ms) return;
        Socket s = socket;
        if (s == null) throw new IOException("transport to " + host + ":" + port + " is closed");
        s.setSoTimeout(ms);
        currentSoTimeout = ms;
    }

    private void readFully(byte[] buf, int off, int len) throws IOException {
        int got = 0;
        while (got < len) {
            int n = in.read(buf, off + got, len - got);
            if (n < 0) {
                throw new EOFException(host + ":" + port + " closed the connection after "
                                       + got + " of " + len + " bytes");
            }
            got += n;
        }
    }

    /** Read and discard {@code len} bytes (keep-alive / session-request payloads). */
    private void skipFully(int len) throws IOException {
        if (len <= 0) return;
        // A small reusable buffer bounds the memory used to discard a payload whatever length the
        // peer announces.
        byte[] sink = new byte[Math.min(len, 512)];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(sink, 0, Math.min(remaining, sink.length));
            if (n < 0) {
                throw new EOFException(host + ":" + port + " closed the connection mid-packet");
            }
            remaining -= n;
        }
    }

    @Override public String toString() {
        return "Transport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
    }
}
