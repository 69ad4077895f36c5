/*
 * Builds and parses the QUERY_INFO request body: the fixed fields, the 16-byte FileId, then an
 * optional input buffer whose offset is patched in once its position is known. Decoding reads the
 * same layout and copies the input buffer only after checking that it lies between the header and
 * the PDU end. The request pairs with Smb2QueryInfoResponse and charges credits for whichever of
 * its two buffers is larger.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] {@code SMB2 QUERY_INFO Request} (2.2.37): asks for a file's or file-system's
 * attributes or security descriptor.
 *
 * <pre>
 * StructureSize(2)=41, InfoType(1), FileInfoClass(1), OutputBufferLength(4),
 * InputBufferOffset(2), Reserved(2), InputBufferLength(4), AdditionalInformation(4),
 * Flags(4), FileId[16], Buffer(var)
 * </pre>
 */
public final class Smb2QueryInfoRequest extends Smb2Request {

  public static final int STRUCTURE_SIZE = 41;

  /**
   * StructureSize 41 minus the one variable byte it counts; used only for the size estimate.
   */
  private static final int FIXED_SIZE = 40; // fixed part without the variable byte
  private static final byte[] EMPTY = new byte[0];

  /**
   * Defaults to 1 with a 64KB output buffer; the four-argument constructor overwrites both.
   */
  public int infoType = 1;
  public int fileInfoClass;
  public int outputBufferLength = 65536;
  public int additionalInformation;
  public int flags;
  public byte[] fileId;
  /** Optional request buffer. */
  public byte[] input = EMPTY;

  public Smb2QueryInfoRequest() {
    super(16);
  }

  public Smb2QueryInfoRequest(byte[] fileId, int infoType, int fileInfoClass,
      int outputBufferLength) {
    this();
    this.fileId = fileId;
    this.infoType = infoType;
    this.fileInfoClass = fileInfoClass;
    this.outputBufferLength = outputBufferLength;
  }

  @Override
  public void encodeBody(Buf b) {
    // Checked before anything is written, so a bad FileId leaves no partial body in b.
    if (fileId == null || fileId.length != 16) {
      throw new IllegalStateException("QUERY_INFO: FileId must be 16 bytes");
    }
    final int inputLength = input == null ? 0 : input.length;

    b.writeShort(STRUCTURE_SIZE);
    b.writeByte(infoType);
    b.writeByte(fileInfoClass);
    b.writeInt(outputBufferLength);
    final int bufferOffsetAt = b.position();
    b.writeShort(0); // InputBufferOffset, patched below
    b.writeShort(0); // Reserved
    b.writeInt(inputLength);
    b.writeInt(additionalInformation);
    b.writeInt(flags);
    b.writeBytes(fileId, 0, 16);

    // With no input, InputBufferOffset stays 0 as written above, and the single zero byte makes
    // the body 40 + 1 = 41 bytes, matching StructureSize.
    if (inputLength == 0) {
      b.writeByte(0); // variable part floors at one byte
    } else {
      // The input starts right after FileId, so the current position is its offset.
      b.writeShortAt(bufferOffsetAt, b.position());
      b.writeBytes(input, 0, inputLength);
    }
  }

  /** Decode mirror of the encoder. */
  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "QUERY_INFO request");
    infoType = b.readUByte();
    fileInfoClass = b.readUByte();
    outputBufferLength = b.readInt();
    final int inputOffset = b.readUShort();
    b.skip(2); // Reserved
    // Read unsigned into a long, so inputOffset + inputLength is summed as long and bounded by
    // limit() before the int cast below.
    final long inputLength = b.readUInt();
    additionalInformation = b.readInt();
    flags = b.readInt();
    fileId = b.readRaw16();
    if (inputLength == 0) {
      input = EMPTY;
    } else {
      if (inputOffset < 64 || inputOffset + inputLength > b.limit()) {
        throw new Smb2DecodeException("QUERY_INFO request: input buffer at " + inputOffset
            + " length " + inputLength + (" runs past the " + b.limit() + "-byte PDU"));
      }
      b.position(inputOffset);
      input = b.readBytes((int) inputLength);
    }
  }

  @Override
  public Smb2Response createResponse() {
    return new Smb2QueryInfoResponse();
  }

  @Override
  public int creditCharge() {
    // Charge for the larger of the output and input buffers.
    return creditsFor(Math.max(outputBufferLength & 0xffffffffL, input == null ? 0L : input.length));
  }

  @Override
  public int suggestedBufferSize() {
    // An empty input still costs the floor byte: 64 + 40 + 1 = 105. A 20-byte input gives 124.
    return 64 + FIXED_SIZE + Math.max(1, input == null ? 0 : input.length);
  }

  @Override
  public String toString() {
    return "QUERY_INFO[type=" + infoType + " class=" + fileInfoClass
        + " out=" + outputBufferLength + "]";
  }
}
