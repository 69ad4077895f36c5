package net.garnolia.client.transport;

/**
 * SMB transport selection for {@link SmbTransport}.
 * <p>
 *   SMB2 messages are datagram-agnostic and a connection moves opaque PDUs, so the transport
 *   is pluggable:
 *   <ul>
 *     <li>{@link #TCP} — Direct TCP (port 445) via {@link Transport}. Always present.</li>
 *     <li>{@link #QUIC} — SMB over QUIC (ALPN {@value QuicTransport#ALPN}, UDP 443)
 *         via {@link QuicTransport}, built on the {@code net.quic} stack.</li>
 *   </ul>
 * <p>
 *   Selecting {@link #QUIC} without the QUIC stack on the classpath makes
 *   {@link SmbTransports#create(String, int, net.garnolia.client.SmbConfig)} fail with an actionable
 *   message rather than at class-load time — the QUIC transport is only referenced by name.
 *
 * @see SmbTransports
 */
public enum SmbTransportType
{
  /** Direct TCP, port 445 ({@link Transport}); always available. */
  TCP(445),
  /** SMB over QUIC, UDP 443 ({@link QuicTransport}); needs the QUIC stack on the classpath. */
  QUIC(443);

  private final int defaultPort;

  /**
   * The port is fixed per constant and used by the factory to tell the TCP default apart from an
   * explicit port.
   */
  SmbTransportType(int defaultPort)
  {
    this.defaultPort = defaultPort;
  }

  /** The transport's default port (445 TCP, 443 QUIC). */
  public int defaultPort()
  {
    // SmbTransports compares a requested port with the TCP value to decide when to swap in the
    // QUIC default.
    return defaultPort;
  }
}
