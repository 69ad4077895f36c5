package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * {@code [MS-FSCC] 2.5.9} &mdash; FileFsVolumeInformation: the volume serial number and label.
 *
 *   <pre>
 *   offset  size  field
 *   0       8     VolumeCreationTime    FILETIME
 *   8       4     VolumeSerialNumber    ULONG
 *   12      4     VolumeLabelLength     ULONG (bytes)
 *   16      1     SupportsObjects       BOOLEAN
 *   17      1     Reserved
 *   18      *     VolumeLabel           UTF-16LE (length bytes)
 *   </pre>
 */
public final class FsVolumeInformation
{
  /** Bytes before the label payload. */
  public static final int FIXED_SIZE = 18;

  /** The volume creation time as read by {@link Buf#readFileTime()}. */
  public long volumeCreationTime;
  /** The volume's serial number. */
  public long volumeSerialNumber;
  /** Label byte length as reported by the share. */
  public long volumeLabelLength;
  /** Supports file objects. */
  public boolean supportsObjects;
  /** The volume label; possibly truncated to the bytes actually present in the buffer. */
  public String volumeLabel = "";

  /** Parses the [MS-FSCC] 2.5.9 structure from {@code b}. */
  public static FsVolumeInformation decode(Buf b)
  {
    // The check covers only the fixed fields; the label is bounded separately below, so a short
    // label never fails the decode.
    if (b.remaining() < FIXED_SIZE)throw new Smb2DecodeException(
        "FsVolumeInformation needs " + FIXED_SIZE + " bytes but only " + b.remaining() + " remain");
    final FsVolumeInformation v = new FsVolumeInformation();
    v.volumeCreationTime = b.readFileTime();
    v.volumeSerialNumber = b.readUInt();
    v.volumeLabelLength  = b.readUInt();
    v.supportsObjects    = b.readUByte() != 0;
    b.skip(1);                                  // Reserved
    //  byte length of the label as reported, bounded by what the buffer actually carries
    final int bytes = (int)Math.min(v.volumeLabelLength > Integer.MAX_VALUE
        ? Integer.MAX_VALUE : v.volumeLabelLength, b.remaining()) & ~1;
    // The & ~1 above drops an odd trailing byte so UTF-16LE decoding sees whole code units; a
    // reported length of 5 with 7 bytes left reads 4 bytes, two characters.
    v.volumeLabel = bytes == 0 ? "" : b.readUnicode(bytes);
    return v;
  }

  /** Parses the structure from a standalone byte array. */
  public static FsVolumeInformation decode(byte[] data)
  {
    return decode(new Buf(data));
  }

  /** {@code true} if the decoded label holds fewer characters than the reported byte length. */
  public boolean isTruncated()
  {
    // Compares in long because volumeLabelLength is an unsigned 32-bit value; a label of 3
    // characters against a reported 8 bytes is truncated.
    return volumeLabel.length() * 2L < volumeLabelLength;
  }

  @Override
  public String toString()
  {
    return "FsVolumeInformation[" + volumeLabel + " serial=0x"
        + Long.toHexString(volumeSerialNumber) + "]";
  }
}
