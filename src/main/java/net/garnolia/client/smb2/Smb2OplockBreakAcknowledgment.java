package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] {@code SMB2 OPLOCK_BREAK Acknowledgment} (2.2.24.2): the client's answer to an
 * {@link Smb2OplockBreakNotification}. Echoes the same wire layout (StructureSize 24,
 * OplockLevel, Reserved, Reserved2, FileId); the server answers with a plain
 * {@link Smb2OplockBreakResponse}.
 */
public final class Smb2OplockBreakAcknowledgment extends Smb2Request {

  public static final int STRUCTURE_SIZE = 24;

  /** The oplock level the client retains after the break (0 for none). */
  public int oplockLevel = 0;

  /** 16-byte FileId of the downgraded file/directory handle. */
  public byte[] fileId;

  public Smb2OplockBreakAcknowledgment() {
    // 18 is the OPLOCK_BREAK command code, shared by the notification, acknowledgment and
    // response.
    super(18);
  }

  public Smb2OplockBreakAcknowledgment(byte[] fileId, int oplockLevel) {
    this();
    this.fileId = fileId;
    this.oplockLevel = oplockLevel;
  }

  @Override
  public void encodeBody(Buf b) {
    // FileId must be exactly 16 bytes; a null or wrong-length id fails here before any byte is
    // written.
    if (fileId == null || fileId.length != 16) {
      throw new IllegalStateException("OPLOCK_BREAK ack: FileId must be 16 bytes");
    }
    b.writeShort(STRUCTURE_SIZE);
    b.writeByte(oplockLevel);
    b.writeByte(0); // Reserved
    b.writeInt(0); // Reserved2
    b.writeBytes(fileId, 0, 16);
  }

  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "oplock break acknowledgment");
    oplockLevel = b.readUByte();
    b.skip(1); // Reserved
    b.skip(4); // Reserved2
    fileId = b.readRaw16();
  }

  @Override
  public Smb2Response createResponse() {
    return new Smb2OplockBreakResponse();
  }

  @Override
  public int suggestedBufferSize() {
    // 64-byte header plus the 24-byte body.
    return 88;
  }

  @Override
  public String toString() {
    return "OPLOCK_BREAK ack[level=" + oplockLevel + "]";
  }
}
