package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] {@code SMB2 QUERY_DIRECTORY Request} (2.2.33): the directory-listing request.
 *
 * <pre>
 * StructureSize(2)=33, FileInformationClass(1), Flags(1), FileIndex(4), FileId(16),
 * FileNameOffset(2), FileNameLength(2), OutputBufferLength(4), FileName(var, UTF-16LE)
 * </pre>
 *
 * <p>Defaults search everything ({@code "*"}) with information class 37
 * ({@code FileIdBothDirectoryInformation}) and a 64KB output buffer.
 */
public final class Smb2QueryDirectoryRequest extends Smb2Request {

  public static final int STRUCTURE_SIZE = 33;

  /**
   * StructureSize 33 counts one byte of the variable part, so the fixed fields take 32 bytes.
   */
  private static final int FIXED_SIZE = 32; // fixed part without the variable byte

  public int fileInformationClass = 37;
  public int flags;
  public int fileIndex;
  public byte[] fileId;
  public String searchPattern = "*";
  public int outputBufferLength = 65536;

  public Smb2QueryDirectoryRequest() {
    super(14);
  }

  public Smb2QueryDirectoryRequest(byte[] fileId, int fileInformationClass, String searchPattern,
      int outputBufferLength) {
    this();
    this.fileId = fileId;
    this.fileInformationClass = fileInformationClass;
    this.searchPattern = searchPattern;
    this.outputBufferLength = outputBufferLength;
  }

  @Override
  public void encodeBody(Buf b) {
    if (fileId == null || fileId.length != 16) {
      throw new IllegalStateException("QUERY_DIRECTORY: FileId must be 16 bytes");
    }
    b.writeShort(STRUCTURE_SIZE);
    b.writeByte(fileInformationClass);
    b.writeByte(flags);
    b.writeInt(fileIndex);
    b.writeBytes(fileId, 0, 16);

    final int offsetsAt = b.position();
    b.writeShort(0);               // FileNameOffset, patched below
    b.writeShort(0);               // FileNameLength, patched below
    b.writeInt(outputBufferLength);

    final int nameAt = b.position();
    // The pattern is written as UTF-16LE, so nameLen is twice the char count, e.g. "*" gives 2.
    b.writeUnicode(searchPattern);
    final int nameLen = b.position() - nameAt;
    // Offsets are patched only after the name is written, because its byte length is known only
    // then.
    b.writeShortAt(offsetsAt, nameAt);
    b.writeShortAt(offsetsAt + 2, nameLen);

    if (nameLen == 0) {
      // With an empty pattern the body would be 32 bytes, one short of StructureSize 33, so one
      // filler byte is added.
      b.writeByte(0); // the variable part floors at one byte
    }
  }

  /** Decode mirror of the encoder. */
  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "QUERY_DIRECTORY request");
    fileInformationClass = b.readUByte();
    flags = b.readUByte();
    fileIndex = b.readInt();
    fileId = b.readRaw16();
    final int nameOffset = b.readUShort();
    final int nameLength = b.readUShort();
    outputBufferLength = b.readInt();
    if (nameLength == 0) {
      // The encoder writes one floor byte here; no offset is meaningful for an empty name.
      searchPattern = "";
    } else {
      // UTF-16 names must have an even byte count.
      if ((nameLength & 1) != 0) {
        throw new Smb2DecodeException("QUERY_DIRECTORY request: odd FileNameLength " + nameLength);
      }
      // Offsets below 64 would point into the header; both ints come from unsigned shorts, so the
      // sum cannot overflow.
      if (nameOffset < 64 || nameOffset + nameLength > b.limit()) {
        throw new Smb2DecodeException("QUERY_DIRECTORY request: search pattern at " + nameOffset
            + " length " + nameLength + (" runs past the " + b.limit() + "-byte PDU"));
      }
      b.position(nameOffset);
      searchPattern = b.readUnicode(nameLength);
    }
  }

  @Override
  public Smb2Response createResponse() {
    return new Smb2QueryDirectoryResponse();
  }

  @Override
  public int creditCharge() {
    // The mask reads OutputBufferLength as unsigned, so a negative int charges for up to 4 GiB
    // rather than a negative size.
    return creditsFor(outputBufferLength & 0xffffffffL);
  }

  @Override
  public int suggestedBufferSize() {
    // Two bytes per UTF-16 char, with a floor of one byte as in encodeBody.
    int nameBytes = searchPattern == null ? 0 : 2 * searchPattern.length();
    // An empty name still writes one real byte.
    nameBytes = Math.max(1, nameBytes);
    return 64 + FIXED_SIZE + nameBytes;
  }

  @Override
  public String toString() {
    return "QUERY_DIRECTORY[class=" + fileInformationClass + " flags=0x"
        + Integer.toHexString(flags) + " pattern=" + searchPattern
        + " out=" + outputBufferLength + "]";
  }
}
