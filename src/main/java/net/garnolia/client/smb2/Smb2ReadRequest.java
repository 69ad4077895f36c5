package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] {@code SMB2 READ Request} (2.2.19): a positioned read at {@link #offset}.
 *
 * <pre>
 * StructureSize(2)=49, Padding(1), Flags(1), Length(4), Offset(8), FileId(16),
 * MinimumCount(4), Channel(4)=0, RemainingBytes(4), ReadChannelInfoOffset(2)=0,
 * ReadChannelInfoLength(2)=0, then one padding byte
 * </pre>
 */
public final class Smb2ReadRequest extends Smb2Request {

  public static final int STRUCTURE_SIZE = 49;

  /** Default Padding: the offset at which the server is asked to place the read data. */
  public static final int DEFAULT_PADDING = 0x50;

  public static final int FLAG_READ_UNBUFFERED = 0x01;
  public static final int FLAG_REQUEST_COMPRESSED = 0x02;

  public int padding = DEFAULT_PADDING;
  public int flags;
  public int length;
  public long offset;
  /** 16-byte FileId. */
  public byte[] fileId;
  public int minimumCount;
  public int remainingBytes;

  public Smb2ReadRequest() {
    super(8);
  }

  public Smb2ReadRequest(byte[] fileId, long offset, int length) {
    this();
    this.fileId = fileId;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public void encodeBody(Buf b) {
    if (fileId == null || fileId.length != 16) {
      throw new IllegalStateException("READ: fileId must be 16 bytes");
    }
    b.writeShort(STRUCTURE_SIZE);
    b.writeByte(padding);
    b.writeByte(flags);
    b.writeInt(length);
    b.writeLong(offset);
    b.writeBytes(fileId, 0, 16);
    b.writeInt(minimumCount);
    b.writeInt(0); // Channel (none)
    b.writeInt(remainingBytes);
    b.writeShort(0); // ReadChannelInfoOffset
    b.writeShort(0); // ReadChannelInfoLength
    // Named fields end at 48 bytes; StructureSize 49 needs this one extra byte.
    b.writeByte(0); // the fixed part floors at 0x31, one byte past the named fields
  }

  /** Decode mirror of the encoder. */
  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "READ request");
    padding = b.readUByte();
    flags = b.readUByte();
    final long len = b.readUInt();
    // Length is unsigned on the wire; values that cannot fit a Java int are rejected rather than
    // wrapped negative.
    if (len > Integer.MAX_VALUE) {
      throw new Smb2DecodeException("READ request: Length " + len + " out of range");
    }
    length = (int) len;
    offset = b.readLong();
    fileId = b.readRaw16();
    minimumCount = b.readInt();
    // Channel and the ReadChannelInfo fields are skipped, matching the zeros the encoder writes.
    b.skip(4); // Channel
    remainingBytes = b.readInt();
    b.skip(2); // ReadChannelInfoOffset
    b.skip(2); // ReadChannelInfoLength
  }

  @Override
  public Smb2Response createResponse() {
    return new Smb2ReadResponse();
  }

  @Override
  public int creditCharge() {
    // Credits follow the requested read length.
    return creditsFor(length);
  }

  @Override
  public int suggestedBufferSize() {
    // 64-byte header plus the fixed body.
    return STRUCTURE_SIZE + 64;
  }

  @Override
  public String toString() {
    return "READ[" + length + " bytes @ " + offset + "]";
  }
}
