package net.garnolia.client.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.quic.conn.QuicClient;
import net.quic.conn.QuicConfig;
import net.quic.conn.QuicConnection;
import net.quic.stream.QuicStream;
import net.quic.tls.TlsConfig;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * SMB over QUIC ({@link SmbTransportType#QUIC}). After the QUIC handshake a single
 * bidirectional stream carries ordinary SMB2 messages behind the same 4-byte framing as
 * {@link Transport}.
 * <p>
 *   Stack calls are dispatched to the client's network thread via
 *   {@link net.quic.conn.QuicClient#execute(Runnable)}. Outbound data is written to the stream
 *   by a per-loop hook; a stream-readable event drains the stream, reassembles the framed
 *   packets and hands each to a delivery thread, which invokes the listener.
 * <p>
 *   Back-pressure: {@link #send(byte[])} blocks while more than
 *   {@code max(4 MiB, 2 x largest-message)} bytes wait in the local outbound queue, and the
 *   event-loop pump stops writing while the stream holds that much unsent data.
 *
 * @see SmbTransports
 */
public final class QuicTransport implements SmbTransport
{
  private static final SmbLog LOG = SmbLog.of(QuicTransport.class);

  /** The ALPN protocol id offered in the TLS handshake. */
  public static final String ALPN = "smb";

  /** Poison pill ending the delivery loop on disconnect. */
  private static final byte[] POISON = new byte[0];

  private final String host;
  private final int port;
  private final SmbConfig config;

  /** Queued bytes above which {@link #send} blocks (see class doc). */
  private final long sendWatermark;

  /** Lock + wake for {@link #send}/abort vs the event-loop pump. */
  private final Object sendLock = new Object();

  /** Framing headers and message copies waiting for the event loop (guarded by {@link #sendLock}). */
  private final java.util.ArrayDeque<byte[]> outbound = new java.util.ArrayDeque<>();

  /** Bytes held in {@link #outbound} (guarded by {@link #sendLock}). */
  private long outboundBytes;

  /** Reassembled inbound PDUs in arrival order; {@link #POISON} after the last one. */
  private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();

  private final AtomicBoolean disconnected = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();

  /** The client peer; set by {@link #connect}. */
  private volatile QuicClient client;

  /** The single bidirectional SMB stream; set on the event loop during connect. */
  private volatile QuicStream stream;

  /** Set by {@link #connect} for the delivery thread and disconnect notification. */
  private volatile SmbTransport.Listener listener;
  /** Delivery thread (invoking listeners); daemon, joined on close. */
  private volatile Thread delivery;
  /** Recorded connection-level failure; reported once as the disconnect cause. */
  private volatile Throwable failure;

  /** Event-loop-thread-only accumulator reassembling framed packets across stream events. */
  private byte[] accumulator = new byte[65536];
  private int accumulated;

  /**
   * @param host   server DNS name or IP literal — also the TLS server name
   *               unless {@link SmbConfig#quicServerName()} overrides it
   * @param port   server UDP port
   * @param config tunables: {@code connectTimeoutMs} (handshake and stream open),
   *               {@code socketTimeoutMs} (idle timeout), {@code pipelineDepth} (flow-control
   *               window sizing) and the {@code quic*} TLS fields
   */
  public QuicTransport(String host, int port, SmbConfig config)
  {
    if (host == null || host.isEmpty())throw new IllegalArgumentException("host is required");
    if (port <= 0 || port > 65535)throw new IllegalArgumentException("bad port " + port);
    if (config == null)throw new IllegalArgumentException("config == null");
    this.host = host;
    this.port = port;
    this.config = config;
    // The floor is 4 MiB; with 1 MiB reads and writes, largestMessage is 1 MiB + 64 KiB and twice
    // that stays under the floor.
    this.sendWatermark = Math.max(4L * 1024 * 1024, 2L * largestMessage(config));
  }

  /** The largest message the session will ever send; sizes the flow-control budgets. */
  private static long largestMessage(SmbConfig config)
  {
    long max = Math.max(config.maxReadSize(), config.maxWriteSize());
    max = Math.max(max, config.transactBufferSize());
    return max + 64 * 1024;       // protocol overhead headroom
  }

  @Override
  public void connect(SmbTransport.Listener l) throws IOException
  {
    if (l == null)throw new IllegalArgumentException("listener == null");
    if (client != null)throw new IOException("transport to " + host + ":" + port
        + " is already connected");
    this.listener = l;
    final QuicClient c = new QuicClient(new InetSocketAddress(host, port),
        quicConfig(), new Events());
    this.client = c;
    // The pump runs on every event-loop pass, which is why send only has to wake the loop with an
    // empty task.
    c.onEachLoop(this::pumpOutbound);

    boolean ok = false;
    try
    {
      c.connect(Math.max(0, config.connectTimeoutMs()));
      openStream(c);

      delivery = new Thread(this::deliveryLoop, "smb3-quic-recv-" + host + ":" + port);
      delivery.setDaemon(true);
      delivery.start();
      LOG.debug("SMB over QUIC established to {0}:{1} (ALPN {2})",
          host, port, String.valueOf(c.connection().negotiatedAlpn()));
      ok = true;
    }
    finally
    {
      if (!ok)
      {
        //  partially set-up client must not outlive a failed connect
        closed.set(true);
        c.close();
      }
    }
  }

  /** Builds the stack configuration from the config's TLS fields and size-derived limits. */
  private QuicConfig quicConfig()
  {
    final TlsConfig tls = new TlsConfig()
        .alpn(new String[]{ALPN})           // offer ALPN "smb"
        .serverName(config.quicServerName() == null ? host : config.quicServerName())
        .verifyPeerCertificate(config.quicVerifyCertificate());
    if (config.quicTrustStore() != null)tls.trustStore(config.quicTrustStore());

    final long perMessage = largestMessage(config);
    // The window is at least four messages deep and never above 64 MiB; 1 MiB + 64 KiB at depth 8
    // gives about 8.5 MiB.
    final long window = Math.min(64L * 1024 * 1024,
        perMessage * Math.max(4, config.pipelineDepth()));
    return new QuicConfig()
        .tls(tls)
        .idleTimeoutMs(Math.max(30_000, (long)config.socketTimeoutMs()))
        .initialMaxData(window)
        .initialMaxStreamData(window)
        .initialMaxStreamsBidi(1)
        .initialMaxStreamsUni(0);
  }

  /** Opens the SMB stream on the event-loop thread and waits up to the connect timeout. */
  private void openStream(QuicClient c) throws IOException
  {
    final Object flag = new Object();
    final IOException[] fail = new IOException[1];
    c.execute(() -> {
      try
      {
        stream = c.connection().openStream(true);
      }
      catch (RuntimeException e)
      {
        fail[0] = new IOException("could not open the SMB stream to " + host + ":" + port, e);
      }
      // The flag is notified on both success and failure, so the waiting thread leaves its loop
      // without running to the timeout.
      synchronized (flag)
      {
        flag.notifyAll();
      }
    });
    // The wait lasts at least 5 seconds even when the connect timeout is shorter or zero.
    final long deadline = System.currentTimeMillis() + Math.max(5000, config.connectTimeoutMs());
    synchronized (flag)
    {
      // The loop polls every 100 ms, so a notify sent before this thread starts waiting is not
      // lost.
      while (stream == null && fail[0] == null && System.currentTimeMillis() < deadline)
      {
        try
        {
          flag.wait(100);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new IOException("interrupted while opening the SMB stream to " + host);
        }
      }
    }
    if (fail[0] != null)throw fail[0];
    if (stream == null)throw new IOException("timed out opening the SMB stream to "
        + host + ":" + port);
  }

  @Override
  public void send(byte[] pdu) throws IOException
  {
    send(pdu, 0, pdu.length);
  }

  @Override
  public void send(byte[] pdu, int off, int len) throws IOException
  {
    if (pdu == null)throw new IllegalArgumentException("pdu == null");
    if (off < 0 || len < 0 || off + len > pdu.length)throw new IndexOutOfBoundsException(
        "off=" + off + " len=" + len + " cap=" + pdu.length);
    // Checked before any queueing, so an oversized PDU never produces a header that would truncate
    // its length to 24 bits.
    if (len > MAX_PDU_SIZE)throw new SmbProtocolException(
        "PDU of " + len + " bytes exceeds the 24-bit transport length prefix; split the request");
    final QuicClient c = client;
    if (c == null || closed.get())throw new IOException("transport to " + host + ":" + port
        + " is not connected");
    if (SmbLog.traceEnabled())
      LOG.trace("send {0}:{1} {2} bytes\n{3}", host, port, len,
          Hex.dump(pdu, off, len, 512));

    //  zero high byte + 24-bit length, queued ahead of a copy of the message
    final byte[] framing = new byte[4];
    framing[0] = 0x00;
    framing[1] = (byte)(len >>> 16);
    framing[2] = (byte)(len >>> 8);
    framing[3] = (byte)len;
    final byte[] payload = new byte[len];
    // The message is copied, so the caller may reuse its buffer as soon as send returns.
    System.arraycopy(pdu, off, payload, 0, len);

    synchronized (sendLock)
    {
      //  back-pressure: block while too much data waits in the outbound queue
      while (outboundBytes > sendWatermark && !closed.get() && failure == null)
      {
        try
        {
          sendLock.wait(250);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new IOException("interrupted while sending to " + host + ":" + port);
        }
      }
      // After the wait the connection may be gone; this check keeps data from being queued after
      // stop() cleared the queue.
      failIfDead();
      outbound.addLast(framing);
      outbound.addLast(payload);
      outboundBytes += framing.length + payload.length;
    }
    c.execute(() -> {});          // wake the event loop; the pump itself runs in onEachLoop
  }

  private void failIfDead() throws IOException
  {
    final Throwable f = failure;
    if (f != null)
    {
      if (f instanceof IOException)throw (IOException)f;
      throw new IOException("the QUIC connection to " + host + ":" + port + " failed", f);
    }
    if (closed.get())throw new IOException("transport to " + host + ":" + port + " is closed");
  }

  /** Event-loop-thread callback (registered via onEachLoop): drains queued chunks into the stream. */
  private void pumpOutbound()
  {
    final QuicStream s = stream;
    if (s == null)return;
    try
    {
      // The stack's own unsent backlog limits the pump as well, so the local queue is not moved
      // wholesale into the stream.
      while (s.bytesQueuedToSend() < sendWatermark)
      {
        final byte[] message;
        synchronized (sendLock)
        {
          message = outbound.pollFirst();
          if (message == null)break;
          outboundBytes -= message.length;
          // Waking senders once per dequeued chunk lets them recheck the watermark while the pump
          // goes on.
          sendLock.notifyAll();           // release blocked senders
        }
        // The write happens outside sendLock, so a send blocked on the lock never holds up the
        // event loop.
        s.write(message);
      }
    }
    catch (Exception e)
    {
      fail(e);
    }
  }

  /** Connection event hooks handed to the {@link QuicClient}. */
  private final class Events implements QuicConnection.Handler
  {
    @Override
    public void onStreamReadable(QuicStream s)
    {
      try
      {
        drain(s);
      }
      catch (Exception e)
      {
        fail(e);
      }
    }

    @Override
    public void onStreamOpened(QuicStream s)
    {
    }

    @Override
    public void onHandshakeComplete()
    {
    }

    @Override
    public void onClosed(long errorCode, String reason)
    {
      // A close that follows a local stop() is reported as orderly even if the peer gave an error
      // code.
      if (errorCode == 0 || closed.get())stop(null);          // local close or clean end
      else fail(new IOException("the QUIC connection to " + host + ":" + port
          + " closed with error " + errorCode + (reason == null || reason.isEmpty()
          ? "" : ": " + reason)));
    }
  }

  /** Drains the stream, reassembles the framed packets and hands each to the delivery thread. */
  private void drain(QuicStream s) throws Exception
  {
    int n;
    while ((n = s.available()) > 0)
    {
      // Growing before each read means the accumulator always has room for everything available at
      // that moment.
      ensureCapacity(accumulated + n);
      final int got = s.read(accumulator, accumulated, n);
      if (got <= 0)break;
      accumulated += got;
    }
    // A FIN with bytes still waiting is not taken as the end of the stream; those bytes go through
    // extraction first.
    if (s.isFinReceived() && accumulated == 0)
    {
      //  orderly end of stream
      stop(null);
      return;
    }
    extractPdus();
  }

  /** Grows the accumulator (event-loop thread only). */
  private void ensureCapacity(int needed)
  {
    if (needed <= accumulator.length)return;
    int size = accumulator.length;
    while (size < needed)size <<= 1;
    final byte[] bigger = new byte[size];
    System.arraycopy(accumulator, 0, bigger, 0, accumulated);
    accumulator = bigger;
  }

  /** Copies every complete framed packet out of the accumulator into the delivery queue. */
  private void extractPdus() throws IOException
  {
    int off = 0;
    while (accumulated - off >= 4)
    {
      final int type = accumulator[off] & 0xFF;
      if (type != 0x00)throw new SmbProtocolException(String.format(
          "unexpected transport packet type 0x%02X from %s:%d", type, host, port));
      final int len = (accumulator[off + 1] & 0xFF) << 16
          | (accumulator[off + 2] & 0xFF) << 8 | (accumulator[off + 3] & 0xFF);
      // An incomplete message stays in the accumulator with its header and is parsed again on the
      // next readable event.
      if (accumulated - off - 4 < len)break;      // partial message — wait for more data
      off += 4;
      // A zero-length frame is consumed but not delivered, so the listener never receives an empty
      // array.
      if (len > 0)
      {
        final byte[] pdu = new byte[len];
        System.arraycopy(accumulator, off, pdu, 0, len);
        off += len;
        if (SmbLog.traceEnabled())
          LOG.trace("recv {0}:{1} {2} bytes\n{3}", host, port, len, Hex.dump(pdu));
        inbound.add(pdu);
      }
    }
    if (off > 0)
    {
      // Remaining partial bytes move to the front so the next read appends after them.
      System.arraycopy(accumulator, off, accumulator, 0, accumulated - off);
      accumulated -= off;
    }
  }

  /** Single delivery thread: hands each reassembled packet to the listener, in arrival order. */
  private void deliveryLoop()
  {
    for (;;)
    {
      final byte[] pdu;
      try
      {
        pdu = inbound.take();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
      // The identity check matters: a real zero-length PDU is never queued, so only the sentinel
      // can match.
      if (pdu == POISON)return;
      final SmbTransport.Listener l = listener;
      if (l == null)return;
      try
      {
        l.onPacket(pdu);
      }
      catch (RuntimeException e)
      {
        // The loop logs listener exceptions and keeps going, so one bad packet does not stop the
        // delivery of later ones.
        LOG.warn("listener threw while handling a packet from " + host + ":" + port, e);
      }
    }
  }

  @Override
  public boolean isConnected()
  {
    final QuicClient c = client;
    return c != null && !c.isClosed() && stream != null && !closed.get() && failure == null;
  }

  @Override
  public String host()
  {
    return host;
  }

  @Override
  public int port()
  {
    return port;
  }

  @Override
  public void close()
  {
    stop(null);
  }

  /** Connection-level failure: remember it, then shut down as disconnected. */
  private void fail(Throwable cause)
  {
    if (failure == null)failure = cause;
    LOG.debug("QUIC transport to {0}:{1} failing: {2}", host, port, String.valueOf(cause));
    stop(cause);
  }

  /** Idempotent shutdown: close the client, poison the delivery queue, notify the listener once. */
  private void stop(Throwable cause)
  {
    // Cleanup of the outbound queue runs on every call, but client close, poison and join happen
    // once only.
    final boolean firstClose = closed.compareAndSet(false, true);
    synchronized (sendLock)
    {
      outbound.clear();
      outboundBytes = 0;
      sendLock.notifyAll();               // blocked senders see closed/failure and throw
    }
    if (firstClose)
    {
      final QuicClient c = client;
      if (c != null)
      {
        // Inside the event loop a direct close could block on the loop itself, so it is queued to
        // run after the current callback.
        if (!c.inEventLoop())c.close();
        else c.execute(c::close);         // never block the event loop on itself
      }
      inbound.add(POISON);
      final Thread t = delivery;
      // The delivery thread does not join itself when a listener callback triggers the shutdown.
      if (t != null && t != Thread.currentThread())
      {
        try
        {
          t.join(2000);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }
    }
    // Called on every stop; the disconnected flag keeps onDisconnect to at most one call.
    notifyDisconnect(cause);
  }

  private void notifyDisconnect(Throwable cause)
  {
    if (!disconnected.compareAndSet(false, true))return;
    final SmbTransport.Listener l = listener;
    if (l == null)return;
    try
    {
      l.onDisconnect(cause);
    }
    catch (RuntimeException e)
    {
      LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, e);
    }
  }

  @Override
  public String toString()
  {
    return "QuicTransport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
  }
}
