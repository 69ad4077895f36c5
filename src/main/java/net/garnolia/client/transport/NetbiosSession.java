package net.garnolia.client.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * NetBIOS Session Service for SMB over port 139 — [RFC 1002] 4.3.
 * <p>
 *   Before SMB flows, a 139 connection needs the session exchange: send a Session Request
 *   packet naming the server (the "called" name, encoded with first-level encoding — each
 *   name byte splits into two characters from 'A'-'P') and the local host (the "calling"
 *   name), then read the reply packet. This class works directly on whatever streams the
 *   caller has.
 * <p>
 *   Name encoding: the NetBIOS name is padded to 15 significant characters with spaces
 *   followed by a 1-byte <i>name suffix</i> (0x00 = workstation service, 0x20 = file/print
 *   server). The 16-byte block is then first-level encoded into 32 letters and framed as
 *   {@code 0x20 [32 letters] 0x00}. IP-address targets cannot be NetBIOS names, hence the
 *   {@value #SMBSERVER} fallback. A Session Retarget Response is refused rather than
 *   followed, and Keep Alive packets received mid-handshake are skipped.
 */
public final class NetbiosSession
{
  /** Packet type 0x00: a framed SMB message ([RFC 1002] 4.3.1). */
  public static final int SESSION_MESSAGE = 0x00;
  /** Packet type 0x81: session request, sent by the caller. */
  public static final int SESSION_REQUEST = 0x81;
  /** Packet type 0x82: positive session response — the handshake succeeded. */
  public static final int POSITIVE_RESPONSE = 0x82;
  /** Packet type 0x83: negative session response — reason byte trails in the same packet. */
  public static final int NEGATIVE_RESPONSE = 0x83;
  /** Packet type 0x84: session retarget response — not followed by this client. */
  public static final int RETARGET_RESPONSE = 0x84;
  /** Packet type 0x85: keep-alive, skipped during the handshake. */
  public static final int KEEP_ALIVE = 0x85;

  /** The fixed TCP port for NetBIOS-over-TCP session service ([RFC 1002] 4). */
  public static final int PORT = 139;

  /** Field size of the first-level encoding: 2*16 characters + 2 framing bytes. */
  public static final int ENCODED_NAME_SIZE = 34;

  /** Name suffix of the SMB server (file/print) service — the called name of a session. */
  public static final int SUFFIX_SERVER = 0x20;
  /** Name suffix of the workstation service — the calling name's local side. */
  public static final int SUFFIX_WORKSTATION = 0x00;

  /** Conventional called name for SMB server sessions. */
  public static final String SMBSERVER = "*SMBSERVER";

  private NetbiosSession() {}

  /**
   * A well-formed negative session response ([RFC 1002] 4.3.1): the exchange completed and
   * the server deliberately refused the session. Distinguished from plain I/O failures so
   * callers can inspect the reason.
   */
  public static final class NegativeResponseException extends IOException
  {
    private static final long serialVersionUID = 1L;

    private final int reason;

    /** @param reason the RFC 1002 error code trailing type 0x83 (see {@link #reasonText}). */
    public NegativeResponseException(int reason)
    {
      super("NetBIOS session refused: " + reasonText(reason));
      this.reason = reason;
    }

    /** The RFC 1002 error code trailing the negative response type byte. */
    public int reason()
    {
      return reason;
    }

    /**
     * {@code true} iff the reason points at a called-name problem (not listening on that
     * name, or no recipient with that name).
     */
    public boolean isNameProblem()
    {
      return reason == 0x80 || reason == 0x82;
    }
  }

  /**
   * Performs the session-request exchange on an already-connected blocking socket; after
   * the positive response every further byte flows as ordinary length-framed SMB.
   *
   * @param in         socket input (server replies), positioned at the session start
   * @param out        socket output; the request is flushed here
   * @param calledName SMB server name of the target (see {@link #nameFor})
   * @param callingName this client's host name; truncated/padded to the 15-character field
   */
  public static void request(InputStream in, OutputStream out,
                             String calledName, String callingName) throws IOException
  {
    //  SESSION REQUEST: header + called name (server suffix) + calling name (workstation suffix)
    final byte[] called  = encodeName(calledName, SUFFIX_SERVER);
    final byte[] calling = encodeName(callingName, SUFFIX_WORKSTATION);
    final int payload = called.length + calling.length;
    final byte[] req = new byte[4 + payload];
    req[0] = (byte)SESSION_REQUEST;
    // The length field counts only the payload after this 4-byte header; with two 34-byte names it
    // is 68.
    req[1] = (byte)(payload >>> 16);
    req[2] = (byte)(payload >>> 8);
    req[3] = (byte)payload;
    System.arraycopy(called, 0, req, 4, called.length);
    System.arraycopy(calling, 0, req, 4 + called.length, calling.length);
    out.write(req);
    out.flush();

    //  reply loop: positive response ends the handshake; skip keep-alives
    final byte[] hdr = new byte[4];
    for (;;)
    {
      readFully(in, hdr, 0, 4);
      final int type = hdr[0] & 0xFF;
      // Same 24-bit length layout as the request header; the type byte is read separately and is
      // not part of the length.
      final int len = (hdr[1] & 0xFF) << 16 | (hdr[2] & 0xFF) << 8 | hdr[3] & 0xFF;
      switch (type)
      {
        case POSITIVE_RESPONSE:
          // Any body on a positive response is consumed so the next read starts at the first
          // framed SMB message.
          skipFully(in, len);
          return;
        case NEGATIVE_RESPONSE:
          //  1-byte reason ([RFC 1002] 4.3.2); an empty body reports reason 0
          int reason = 0;
          if (len > 0)
          {
            // The whole body is read, not only the reason byte, although the exception ends the
            // exchange anyway.
            final byte[] body = new byte[len];
            readFully(in, body, 0, len);
            reason = body[0] & 0xFF;
          }
          throw new NegativeResponseException(reason);
        case RETARGET_RESPONSE:
          // The retarget body is drained before throwing, so the stream is left at a packet
          // boundary.
          skipFully(in, len);
          throw new IOException("NetBIOS session retarget responses are not followed; "
              + "connect to the target server directly or use port 445");
        case KEEP_ALIVE:
          skipFully(in, len);
          // break leaves only the switch, so the loop reads the next header; keep-alives may
          // arrive any number of times.
          break;
        default:
          throw new IOException(String.format(
              "unexpected NetBIOS session packet type 0x%02X during the handshake", type));
      }
    }
  }

  /**
   * [RFC 1002] 4.3 NetBIOS name encoding: pad/truncate {@code name} to 15 significant
   * characters, append {@code suffix} as the 16th byte, split each byte into two 'A'-'P'
   * letters (high nibble first) and frame the 34-byte result.
   */
  public static byte[] encodeName(String name, int suffix)
  {
    final byte[] raw = new byte[16];
    final String n = name == null ? "" : name.toUpperCase(java.util.Locale.ROOT);
    for (int i = 0; i < 15; i++)
    {
      //  space padding; characters outside printable ASCII (non-ASCII codepoints included)
      //  are replaced so the 16-bit value always fits one name byte
      char c = i < n.length() ? n.charAt(i) : ' ';
      // Anything below 0x20 or above 0x7E becomes '?', so a non-ASCII character never spills into
      // a second byte or changes the 15-byte layout.
      raw[i] = (byte)(c < 0x20 || c > 0x7E ? '?' : c);
    }
    raw[15] = (byte)suffix;
    final byte[] out = new byte[ENCODED_NAME_SIZE];
    // 0x20 here is the label length 32, not a space; the 16 name bytes become 32 letters between
    // this byte and the terminating zero.
    out[0] = 0x20;                    // name length 32
    for (int i = 0; i < 16; i++)
    {
      final int b = raw[i] & 0xFF;
      // High nibble first: a space (0x20) encodes as "CA", and the server suffix 0x20 likewise
      // ends the called name with "CA".
      out[1 + 2 * i] = (byte)('A' + (b >>> 4));
      out[2 + 2 * i] = (byte)('A' + (b & 0x0F));
    }
    out[33] = 0;                      // trailing scope length: none
    return out;
  }

  /**
   * Derives a NetBIOS called name from an SMB server target: the leading label (up to the
   * first dot), truncated to the 15 significant characters, upper-cased. Null, empty and
   * IP-address targets return {@value #SMBSERVER}.
   */
  public static String nameFor(String server)
  {
    // An IP literal cannot serve as a NetBIOS name, so the conventional server name is used
    // instead.
    if (server == null || server.isEmpty() || isIpAddress(server))return SMBSERVER;
    final int dot = server.indexOf('.');
    // dot > 0 keeps a name that starts with a dot whole, rather than reducing it to an empty
    // label.
    String label = dot > 0 ? server.substring(0, dot) : server;
    if (label.length() > 15)label = label.substring(0, 15);
    return label.toUpperCase(java.util.Locale.ROOT);
  }

  /** IPv4 or IPv6 literal check — NetBIOS names cannot be addresses. */
  private static boolean isIpAddress(String s)
  {
    if (s.indexOf(':') >= 0)return true;      // IPv6 literal
    int digits = 0, dots = 0;
    for (int i = 0; i < s.length(); i++)
    {
      final char c = s.charAt(i);
      if (c == '.')
        dots++;
      else if (c >= '0' && c <= '9')
        digits++;
      else
        return false;
    }
    return dots == 3 && digits >= 4;          // dotted quad
  }

  /** Human-readable name for a negative-response reason byte ([RFC 1002] 4.3.2). */
  public static String reasonText(int reason)
  {
    switch (reason)
    {
      case 0x80: return "not listening on called name (0x80)";
      case 0x81: return "not listening for calling name (0x81)";
      case 0x82: return "called name not present (0x82)";
      case 0x83: return "called name present but insufficient resources (0x83)";
      case 0x8F: return "unspecified error (0x8F)";
      default:   return String.format("reason 0x%02X", reason);
    }
  }

  /** Reads exactly {@code len} bytes or throws (a short stream is a dead connection here). */
  private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
  {
    int got = 0;
    while (got < len)
    {
      final int n = in.read(b, off + got, len - got);
      if (n < 0)throw new EOFException("NetBIOS peer closed the connection after "
          + got + " of " + len + " bytes");
      got += n;
    }
  }

  /** Discards {@code n} bytes of an unwanted packet body. */
  private static void skipFully(InputStream in, int n) throws IOException
  {
    if (n <= 0)return;
    // The drain buffer holds at most 512 bytes, so a large announced length never allocates a
    // matching array.
    final byte[] drain = new byte[Math.min(n, 512)];
    for (int left = n; left > 0;)
    {
      final int k = in.read(drain, 0, Math.min(left, drain.length));
      if (k < 0)throw new EOFException("NetBIOS peer closed the connection mid-packet");
      left -= k;
    }
  }
}
