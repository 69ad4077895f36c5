package net.garnolia.client;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.garnolia.client.smb2.NtCreate;

/**
 * Metadata of one file or directory -- times, attributes, sizes and the file id. All times are
 * epoch milliseconds.
 */
public final class SmbFileInfo {

  private final String name;
  private final String path;
  private final long size;
  private final long allocationSize;
  private final int attributes;
  private final long createTime;
  private final long lastAccessTime;
  private final long lastWriteTime;
  private final long changeTime;
  private final long fileId;
  private final String shortName;

  /**
   * Stores the values as given; nothing is checked or copied, and shortName may be null.
   */
  public SmbFileInfo(String name, String path, long size, long allocationSize, int attributes,
      long createTime, long lastAccessTime, long lastWriteTime, long changeTime, long fileId,
      String shortName) {
    this.name = name;
    this.path = path;
    this.size = size;
    this.allocationSize = allocationSize;
    this.attributes = attributes;
    this.createTime = createTime;
    this.lastAccessTime = lastAccessTime;
    this.lastWriteTime = lastWriteTime;
    this.changeTime = changeTime;
    this.fileId = fileId;
    this.shortName = shortName;
  }

  /**
   * @return the plain file or directory name
   */
  public String name() {
    return name;
  }

  /**
   * @return the full share relative path of the file, backslash separated ({@code ""} for the
   *          share root itself)
   */
  public String path() {
    return path;
  }

  /**
   * @return the end of file offset in bytes
   */
  public long size() {
    return size;
  }

  /**
   * @return the allocation size in bytes
   */
  public long allocationSize() {
    return allocationSize;
  }

  /**
   * @return the 32 bit file attributes bits
   */
  public int attributes() {
    return attributes;
  }

  /**
   * @return {@code true} if the file is a directory
   */
  public boolean isDirectory() {
    return (attributes & 0x10) != 0; // FILE_ATTRIBUTE_DIRECTORY
  }

  /**
   * @return {@code true} if the file is marked hidden
   */
  public boolean isHidden() {
    return (attributes & 2) != 0; // FILE_ATTRIBUTE_HIDDEN
  }

  /**
   * @return {@code true} if the file is marked system
   */
  public boolean isSystem() {
    return (attributes & 4) != 0; // FILE_ATTRIBUTE_SYSTEM
  }

  /**
   * @return {@code true} if the file is marked read only
   */
  public boolean isReadOnly() {
    return (attributes & 1) != 0; // FILE_ATTRIBUTE_READONLY
  }

  /**
   * @return {@code true} if the file is marked archive
   */
  public boolean isArchive() {
    return (attributes & 0x20) != 0; // FILE_ATTRIBUTE_ARCHIVE
  }

  /**
   * @return {@code true} if the file is a reparse point -- normally a symbolic link
   */
  public boolean isSymlink() {
    return (attributes & 0x400) != 0; // FILE_ATTRIBUTE_REPARSE_POINT
  }

  /**
   * @return {@code true} if the file's data is compressed on the server
   */
  public boolean isCompressed() {
    return (attributes & 0x800) != 0; // FILE_ATTRIBUTE_COMPRESSED
  }

  /**
   * @return {@code true} if the file's data is encrypted on the server
   */
  public boolean isEncrypted() {
    return (attributes & 0x4000) != 0; // FILE_ATTRIBUTE_ENCRYPTED
  }

  /**
   * @return the creation time in epoch milliseconds
   */
  public long createTime() {
    return createTime;
  }

  /**
   * @return the last access time in epoch milliseconds
   */
  public long lastAccessTime() {
    return lastAccessTime;
  }

  /**
   * @return the last write time in epoch milliseconds
   */
  public long lastWriteTime() {
    return lastWriteTime;
  }

  /**
   * @return the change time of the metadata in epoch milliseconds
   */
  public long changeTime() {
    return changeTime;
  }

  /**
   * @return the file index number as reported by the server, usable as an inode number substitute
   */
  public long fileId() {
    return fileId;
  }

  /**
   * @return the eight dot three short name, or {@code null}
   */
  public String shortName() {
    return shortName;
  }

  private static String isoTime(long epochMillis) {
    // 0 and -1 both mean "no time", so they print as "-" instead of the epoch.
    if (epochMillis == 0 || epochMillis == -1L) {
      return "-";
    }
    // Trimmed to whole seconds so the listing stays fixed-width and compact.
    return Instant.ofEpochMilli(epochMillis).truncatedTo(ChronoUnit.SECONDS).toString();
  }

  /**
   * {@code attributes size lastWriteTime path} -- described attributes, byte size, ISO second
   * precision time and the path, or the name if the path is empty.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(80);
    builder.append(NtCreate.describeAttributes(attributes));
    builder.append(' ').append(size);
    builder.append(' ').append(isoTime(lastWriteTime));
    // The share root has an empty path, so the name is shown instead.
    builder.append(' ').append(path == null || path.isEmpty() ? name : path);
    return builder.toString();
  }
}
