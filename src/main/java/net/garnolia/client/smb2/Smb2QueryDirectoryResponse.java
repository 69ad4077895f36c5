/*
 * Reads and writes the QUERY_DIRECTORY response body: a 16-bit offset and a 32-bit length that
 * locate one opaque block of directory entries, copied whole into buffer. Decoding checks that the
 * block lies inside the PDU before seeking to it. Encoding places the block right after the 8
 * fixed bytes and back-patches the offset.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** [MS-SMB2] {@code SMB2 QUERY_DIRECTORY Response} (2.2.34): the buffer of directory entries. */
public final class Smb2QueryDirectoryResponse extends Smb2Response {

  private static final int STRUCTURE_SIZE = 9;

  private static final byte[] EMPTY = new byte[0];

  public int outputBufferOffset;
  public int outputBufferLength;

  public byte[] buffer = EMPTY;

  public Smb2QueryDirectoryResponse() {
    super(14);
  }

  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "QUERY_DIRECTORY response");
    outputBufferOffset = b.readUShort();
    // Read unsigned into a long, so the bounds sum below is done in long arithmetic and cannot
    // wrap.
    final long len = b.readUInt();
    if (len == 0) {
      outputBufferLength = 0;
      buffer = EMPTY;
      return;
    }
    // Offsets count from the start of the 64-byte header, so a value below 64 would point back
    // into the header.
    if (outputBufferOffset < 64 || outputBufferOffset + len > b.limit()) {
      throw new Smb2DecodeException("QUERY_DIRECTORY response: buffer at "
          + outputBufferOffset + " length " + len + " runs past the " + b.limit() + "-byte PDU");
    }
    outputBufferLength = (int) len;
    b.position(outputBufferOffset);
    buffer = b.readBytes(outputBufferLength);
  }

  /** Encode the query-directory response body. */
  @Override
  public void encodeBody(Buf b) {
    final int len = buffer == null ? 0 : buffer.length;
    b.writeShort(STRUCTURE_SIZE);
    final int offsetPos = b.position();
    b.writeShort(0);
    b.writeInt(len);
    final int dataAt = b.position();
    // If the body follows a 64-byte header that starts at position 0, dataAt is 72.
    b.writeShortAt(offsetPos, dataAt);
    outputBufferOffset = dataAt;
    outputBufferLength = len;
    if (len == 0) {
      b.writeByte(0); // the variable part floors at one byte
    } else {
      b.writeBytes(buffer, 0, len);
    }
  }

  @Override
  public int suggestedBufferSize() {
    // 64 header bytes plus 8 fixed body bytes, plus at least the one floor byte. For example, an
    // empty buffer gives 73.
    return 72 + Math.max(1, buffer == null ? 0 : buffer.length);
  }

  @Override
  public String toString() {
    return "QUERY_DIRECTORY response[" + buffer.length + " bytes]";
  }
}
