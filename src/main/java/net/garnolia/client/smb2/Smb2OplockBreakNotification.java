package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] {@code SMB2 OPLOCK_BREAK Notification} (2.2.23.1): an unsolicited break the server
 * sends for a file whose oplock this client holds. The client answers with an
 * {@link Smb2OplockBreakAcknowledgment} carrying the new level.
 */
public final class Smb2OplockBreakNotification extends Smb2Response {

  public static final int STRUCTURE_SIZE = 24;

  /** Oplock level carried by the break. */
  public int oplockLevel;

  /** 16-byte FileId of the file whose break this is. */
  public byte[] fileId = new byte[16];

  public Smb2OplockBreakNotification() {
    // Same command code as the acknowledgment; this message is unsolicited, so the client decodes
    // it rather than requesting it.
    super(18);
  }

  @Override
  public void decodeBody(Buf b) {
    expectStructureSize(b, STRUCTURE_SIZE, "oplock break notification");
    oplockLevel = b.readUByte();
    b.skip(1); // Reserved
    b.skip(4); // Reserved2
    // Replaces the default zero FileId with the one from the wire.
    fileId = b.readRaw16();
  }

  /** Encode the notification body. */
  @Override
  public void encodeBody(Buf b) {
    // Encoding follows the same 24-byte layout that decodeBody reads, so both stay in step.
    if (fileId == null || fileId.length != 16) {
      throw new IllegalStateException("oplock break notification: FileId must be 16 bytes");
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
    return "OPLOCK_BREAK notification[level=" + oplockLevel + "]";
  }
}
