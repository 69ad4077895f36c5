/*
 * Handles the QUERY_INFO response body, laid out like the directory response: a 16-bit offset and
 * a 32-bit length locating one information buffer, which is copied into buffer. It also asks to be
 * decoded under STATUS_BUFFER_OVERFLOW, so the caller still receives the truncated data.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** [MS-SMB2] {@code SMB2 QUERY_INFO Response} (2.2.38): the information buffer. */
public final class Smb2QueryInfoResponse extends Smb2Response {

  private static final int STRUCTURE_SIZE = 9;

  private static final byte[] EMPTY = new byte[0];

  public int outputBufferOffset;
  public int outputBufferLength;

  public byte[] buffer = EMPTY;

  public Smb2QueryInfoResponse() {
    super(16);
  }

  /**
   * Returns true for that one status value only.
   */
  @Override
  public boolean decodesOnStatus(int status) {
    // STATUS_BUFFER_OVERFLOW (0x80000005) still carries a truncated buffer in the body.
    return status == 0x80000005;
  }

  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "QUERY_INFO response");
    outputBufferOffset = b.readUShort();
    final long len = b.readUInt();
    if (len == 0) {
      outputBufferLength = 0;
      buffer = EMPTY;
      return;
    }
    // An offset below 64 would overlap the header. The sum is done in long, so lengths near 4 GiB
    // cannot wrap past the limit check.
    if (outputBufferOffset < 64 || outputBufferOffset + len > b.limit()) {
      throw new Smb2DecodeException("QUERY_INFO response: buffer at " + outputBufferOffset
          + " length " + len + " runs past the " + b.limit() + "-byte PDU");
    }
    outputBufferLength = (int) len;
    b.position(outputBufferOffset);
    buffer = b.readBytes(outputBufferLength);
  }

  /** Encode the query-info response body. */
  @Override
  public void encodeBody(Buf b) {
    final int len = buffer == null ? 0 : buffer.length;
    b.writeShort(STRUCTURE_SIZE);
    final int offsetPos = b.position();
    b.writeShort(0);
    b.writeInt(len);
    final int dataAt = b.position();
    b.writeShortAt(offsetPos, dataAt);
    outputBufferOffset = dataAt;
    outputBufferLength = len;
    if (len == 0) {
      // The floor byte keeps the body at its 9-byte StructureSize, and the patched offset points
      // at it.
      b.writeByte(0);
    } else {
      b.writeBytes(buffer, 0, len);
    }
  }

  @Override
  public int suggestedBufferSize() {
    // 64 header bytes plus 8 fixed body bytes, plus at least one byte. For example, a 100-byte
    // buffer gives 172.
    return 72 + Math.max(1, buffer == null ? 0 : buffer.length);
  }

  @Override
  public String toString() {
    return "QUERY_INFO response[" + buffer.length + " bytes]";
  }
}
