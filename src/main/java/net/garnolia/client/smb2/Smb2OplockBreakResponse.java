package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] {@code SMB2 OPLOCK_BREAK Response} (2.2.25): the server's confirmation of an
 * {@link Smb2OplockBreakAcknowledgment}. Same fixed layout as the notification.
 */
public final class Smb2OplockBreakResponse extends Smb2Response {

  public static final int STRUCTURE_SIZE = 24;

  public int oplockLevel;

  public byte[] fileId = new byte[16];

  public Smb2OplockBreakResponse() {
    // Command code 18, the same as the acknowledgment it answers.
    super(18);
  }

  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "oplock break response");
    oplockLevel = b.readUByte();
    b.skip(1); // Reserved
    b.skip(4); // Reserved2
    // The layout matches the notification byte for byte.
    fileId = b.readRaw16();
  }

  /** Encode the response body. */
  @Override
  public void encodeBody(Buf b) {
    if (fileId == null || fileId.length != 16) {
      throw new IllegalStateException("oplock break response: FileId must be 16 bytes");
    }
    b.writeShort(STRUCTURE_SIZE);
    b.writeByte(oplockLevel);
    b.writeByte(0); // Reserved
    b.writeInt(0); // Reserved2
    b.writeBytes(fileId, 0, 16);
  }

  @Override
  public int suggestedBufferSize() {
    // 64-byte header plus the 24-byte body.
    return 88;
  }

  @Override
  public String toString() {
    return "OPLOCK_BREAK response[level=" + oplockLevel + "]";
  }
}
