package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * [MS-SMB2] {@code SMB2 NEGOTIATE Response} (2.2.4): the dialect, the server's limits and
 * capabilities, the security token and, for 3.1.1, the negotiate contexts.
 *
 * <p>{@code SystemTime}/{@code ServerStartTime} are read and written as FILETIME.
 */
public final class Smb2NegotiateResponse extends Smb2Response {

  public static final int STRUCTURE_SIZE = 65;

  public int securityMode;
  public int dialectRevision;
  public int negotiateContextCount;
  public byte[] serverGuid = new byte[16];
  public int capabilities;
  public long maxTransactSize;
  public long maxReadSize;
  public long maxWriteSize;
  public long systemTime;
  public long serverStartTime;
  public int securityBufferOffset;
  public int securityBufferLength;
  public int negotiateContextOffset;

  /** The GSS/SPNEGO token blob; may be empty. */
  public byte[] securityBuffer = new byte[0];

  /** SMB 3.1.1 negotiate contexts (preauth hash, encryption ciphers, …). */
  public final List<Smb2NegotiateContext> contexts = new ArrayList<>();

  public Smb2NegotiateResponse() {
    super(0);
  }

  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "NEGOTIATE response");
    securityMode = b.readUShort();
    dialectRevision = b.readUShort();
    final int contextCount = b.readUShort();
    serverGuid = b.readRaw16();
    capabilities = b.readInt();
    maxTransactSize = b.readUInt();
    maxReadSize = b.readUInt();
    maxWriteSize = b.readUInt();
    systemTime = b.readFileTime();
    serverStartTime = b.readFileTime();
    securityBufferOffset = b.readUShort();
    securityBufferLength = b.readUShort();
    final long ncOfs = b.readUInt(); // union: NegotiateContextOffset or Reserved2

    // NegotiateContextCount and NegotiateContextOffset only carry meaning for 3.1.1; for any other
    // dialect both fields are forced to 0, so no contexts are parsed from what is then
    // Reserved/Reserved2 data.
    final boolean is311 = dialectRevision == Smb2Dialect.SMB_3_1_1.value();
    this.negotiateContextCount = is311 ? contextCount : 0;
    // The unsigned offset is narrowed to int; checkRange below then rejects anything past the PDU
    // limit.
    this.negotiateContextOffset = is311 ? (int) ncOfs : 0;

    // Reset so a reused instance never keeps an earlier token when this PDU carries none.
    securityBuffer = new byte[0];
    if (securityBufferLength > 0) {
      checkRange(b, securityBufferOffset, securityBufferLength, "security buffer");
      b.position(securityBufferOffset);
      securityBuffer = b.readBytes(securityBufferLength);
    }
    // Cleared before decoding so contexts never accumulate across repeated decodes of one
    // instance.
    contexts.clear();
    // Contexts are parsed only when both a count and a nonzero offset are present; either being 0
    // leaves the list empty.
    if (negotiateContextCount > 0 && negotiateContextOffset > 0) {
      // At least one 8-byte context header must fit.
      checkRange(b, negotiateContextOffset, 8, "negotiate contexts");
      b.position(negotiateContextOffset);
      contexts.addAll(Smb2NegotiateContext.decodeList(b, negotiateContextCount));
    }
  }

  /**
   * Encode the negotiate response body. The security blob follows the fixed structure and the
   * negotiate contexts are 8-aligned after it.
   */
  @Override
  public void encodeBody(Buf b) {
    if (serverGuid == null || serverGuid.length != 16) {
      throw new IllegalStateException("ServerGuid must be exactly 16 bytes, was "
          + (serverGuid == null ? "null" : String.valueOf(serverGuid.length)));
    }
    // A null token is encoded as empty, giving SecurityBufferLength 0.
    final byte[] token = securityBuffer == null ? new byte[0] : securityBuffer;
    final boolean is311 = dialectRevision == Smb2Dialect.SMB_3_1_1.value();
    // Contexts are written only for 3.1.1; for lower dialects the list is ignored and count and
    // offset stay 0.
    final boolean hasContexts = is311 && !contexts.isEmpty();

    b.writeShort(STRUCTURE_SIZE);
    b.writeShort(securityMode);
    b.writeShort(dialectRevision);
    b.writeShort(hasContexts ? contexts.size() : 0); // NegotiateContextCount (0 below 3.1.1)
    b.writeBytes(serverGuid, 0, 16);
    b.writeInt(capabilities);
    b.writeUInt(maxTransactSize);
    b.writeUInt(maxReadSize);
    b.writeUInt(maxWriteSize);
    b.writeFileTime(systemTime);
    b.writeFileTime(serverStartTime);
    // Offsets are unknown until the token is placed, so both slots are reserved here and patched
    // once the real positions exist.
    final int securityOffsetPos = b.position();
    b.writeShort(0); // SecurityBufferOffset, patched below
    b.writeShort(token.length);
    final int ncOffsetPos = b.position();
    b.writeInt(0); // NegotiateContextOffset / Reserved2, patched below

    // The security blob follows the fixed structure directly.
    securityBufferOffset = b.position();
    // The public offset and length fields are refreshed so they match what was just written.
    securityBufferLength = token.length;
    b.writeShortAt(securityOffsetPos, securityBufferOffset);
    b.writeBytes(token);

    negotiateContextCount = hasContexts ? contexts.size() : 0;
    negotiateContextOffset = 0;
    if (hasContexts) {
      // Padding goes between the token and the first context; e.g. a token ending at 190 moves the
      // contexts to 192.
      b.align(8); // negotiate contexts start 8-aligned
      negotiateContextOffset = b.position();
      b.writeIntAt(ncOffsetPos, negotiateContextOffset);
      Smb2NegotiateContext.encodeList(b, contexts);
    }
  }

  @Override
  public int suggestedBufferSize() {
    // header + fixed body + token + contexts with per-context 8-byte padding slack.
    int extra = securityBuffer == null ? 0 : securityBuffer.length;
    for (final Smb2NegotiateContext c : contexts) {
      extra += c.size() + 8;
    }
    // Reserves 64 header bytes, the fixed body, the token, 8 bytes of slack per context plus 8
    // more, and never less than 512.
    return Math.max(512, 64 + STRUCTURE_SIZE + extra + 8);
  }

  private static void checkRange(Buf b, int offset, int length, String what) {
    // Variable-length data must lie after the 64-byte header and within the PDU.
    if (offset < 64 || (long) offset + length > b.limit()) {
      throw new Smb2DecodeException("NEGOTIATE response " + what + " at offset " + offset
          + " length " + length + " lies outside the " + b.limit() + "-byte PDU");
    }
  }

  public Smb2Dialect dialect() {
    return Smb2Dialect.of(dialectRevision);
  }

  public boolean signingEnabled() {
    // Bit 0x01 of SecurityMode is signing enabled, 0x02 signing required.
    return (securityMode & 1) != 0;
  }

  public boolean signingRequired() {
    return (securityMode & 2) != 0;
  }

  public boolean supportsDfs() {
    return (capabilities & 1) != 0;
  }

  public boolean supportsLargeMtu() {
    return (capabilities & 4) != 0;
  }

  public boolean supportsLeasing() {
    return (capabilities & 2) != 0;
  }

  public boolean supportsEncryptionCapability() {
    return (capabilities & 0x40) != 0;
  }

  /**
   * True if the server's transport capabilities context (type 6) sets the accept
   * transport-level-security flag; false when the context is absent.
   */
  public boolean acceptsTransportLevelSecurity() {
    // Type 6 is the transport capabilities context; bit 1 of its flags is the
    // accept-transport-level-security flag.
    final Smb2NegotiateContext c = context(6);
    return c != null
        && (Smb2NegotiateContext.transportFlags(c.data) & 1) != 0;
  }

  /** Finds a negotiate context by type, or null when absent (always absent below 3.1.1). */
  public Smb2NegotiateContext context(int type) {
    for (final Smb2NegotiateContext c : contexts) {
      if (c.type == type) {
        return c;
      }
    }
    return null;
  }

  /** The server-chosen preauth-integrity hash, or 0 if the context is absent. */
  public int hashAlgorithm() {
    // Type 1 is the preauth-integrity context, type 2 below the encryption context.
    final Smb2NegotiateContext c = context(1);
    return c == null ? 0 : c.hashAlgorithm();
  }

  /** The server-chosen cipher (3.1.1 encryption context), or 0 if the context is absent. */
  public int cipherId() {
    final Smb2NegotiateContext c = context(2);
    return c == null ? 0 : c.cipherId();
  }

  @Override
  public String toString() {
    final Smb2Dialect d = dialect();
    // Falls back to the raw hex revision when the dialect is not a known Smb2Dialect.
    return "Smb2NegotiateResponse[" + (d != null ? d.toString() : String.format("0x%04X", dialectRevision))
        + " guid=" + Hex.guid(serverGuid) + " maxRead=" + maxReadSize
        + " maxWrite=" + maxWriteSize + " maxTrans=" + maxTransactSize
        + (signingRequired() ? " signingRequired" : (signingEnabled() ? " signingEnabled" : ""))
        + (cipherId() != 0 ? " cipher=0x" + Integer.toHexString(cipherId()) : "")
        + " token=" + securityBuffer.length + "B]";
  }
}
