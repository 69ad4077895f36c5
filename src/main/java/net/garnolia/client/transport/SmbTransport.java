package net.garnolia.client.transport;

import java.io.Closeable;
import java.io.IOException;

/**
 * Seam between the SMB2 layer and the byte transport: SMB2 PDUs go out as opaque byte arrays
 * and come back the same way, each wrapped in whatever transport framing the implementation
 * uses (a 4-byte length prefix for the TCP and QUIC transports).
 * <p>
 *   Contract:
 *   <ul>
 *     <li>One {@link #connect(SmbTransport.Listener)} per instance; {@link #send} is
 *         callable from any thread.</li>
 *     <li>{@link SmbTransport.Listener#onPacket} runs on the transport's delivery thread, one
 *         notification at a time, in arrival order. Implementations deliver each PDU as a
 *         fresh array the listener may retain.</li>
 *     <li>{@link SmbTransport.Listener#onDisconnect} fires when the connection dies or is
 *         closed. Never throw out of {@code close()}.</li>
 *   </ul>
 */
public interface SmbTransport extends Closeable
{
  /**
   * The 24-bit transport length prefix caps a single PDU at this size; {@link #send} rejects
   * anything larger with a protocol error instead of emitting a header that drops the high byte.
   */
  int MAX_PDU_SIZE = 0x00FFFFFF;

  /**
   * Receives inbound PDUs and disconnect notifications (see
   * {@link SmbTransport#connect(SmbTransport.Listener)}).
   */
  interface Listener
  {
    /** One complete SMB2 PDU (header + body, transport framing stripped) — a fresh array the listener may keep. */
    void onPacket(byte[] pdu);

    /**
     * The transport is gone. Fires at most once per instance.
     *
     * @param cause why it died; {@code null} for an orderly close
     */
    void onDisconnect(Throwable cause);
  }

  /**
   * Establishes the connection and starts delivering packets to the listener.
   * Blocking: returns once the transport is ready to accept {@link #send} calls.
   *
   * @param l the packet/disconnect sink; must not be null
   * @throws IOException if the transport cannot be established
   */
  void connect(Listener l) throws IOException;

  /**
   * Sends one complete SMB2 PDU.
   * May block until the PDU is accepted by the transport (back-pressure).
   *
   * @param pdu exactly one SMB2 message (the transport adds its own framing)
   * @throws IOException on I/O failure; an {@code SmbProtocolException} when the PDU exceeds {@link #MAX_PDU_SIZE}
   */
  void send(byte[] pdu) throws IOException;

  /**
   * Offset-range variant, so callers can hand over a region of their own buffer.
   * Semantics identical to {@link #send(byte[])}.
   *
   * @param pdu exactly one SMB2 message in {@code pdu[off .. off+len)}
   */
  void send(byte[] pdu, int off, int len) throws IOException;

  /** {@code true} between a successful {@link #connect} and the disconnect/close. */
  boolean isConnected();

  /** Peer host as configured at construction. */
  String host();

  /** Peer port as configured at construction; exposed for diagnostics/UNC path building. */
  int port();

  /**
   * Tears the connection down. Idempotent; never throws. After close
   * {@link SmbTransport.Listener#onDisconnect} has fired (with {@code null} when the local
   * side initiated the close).
   */
  @Override
  void close();
}
