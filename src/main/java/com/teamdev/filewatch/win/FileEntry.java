package com.teamdev.filewatch.win;

/**
 * Internal representation of a file for change detection.
 */
final class FileEntry implements Comparable<FileEntry> {

  private final String fileName;
  private final long size;
  private final long attributes;
  private final long lastModified;

  /**
   * Creates a file descriptor object with all necessary data represented in long
   * values.
   *
   * @param fileName Full path to a file
   * @param length file length
   * @param watchingAttributes combination of the salient attributes
   * @param modificationTime last modification time in milliseconds
   */
  FileEntry(String fileName, long length, long watchingAttributes, long modificationTime) {
    // Rejected up front because compareWith dereferences the name first.
    if (fileName == null) {
      throw new IllegalArgumentException("File name cannot be null");
    }

    this.fileName = fileName;
    this.size = length;
    this.attributes = watchingAttributes;
    this.lastModified = modificationTime;
  }

  /**
   * The order is name, then size, attributes and modification time. FATWatcher sorts with this
   * order and searches with it, so both must stay the same.
   */
  private int compareWith(final FileEntry otherFileEntry) {
    // comparing by file names
    long result = fileName.compareTo(otherFileEntry.fileName);
    if (result != 0) {
      return (int) result;
    }

    // comparing by size
    result = size - otherFileEntry.size;
    if (result != 0) {
      return (int) result;
    }

    // comparing by attributes
    result = attributes - otherFileEntry.attributes;
    if (result != 0) {
      return (int) result;
    }

    // comparing by last modification date
    return (int) (lastModified - otherFileEntry.lastModified);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == null) {
      return false;
    }

    if (!(object instanceof FileEntry)) {
      return false;
    }

    // All four fields must match. A size or time change makes two entries with the same name
    // unequal.
    return compareWith((FileEntry) object) == 0;
  }

  final String getFileName() {
    return fileName;
  }

  @Override
  public final String toString() {
    StringBuilder buffer = new StringBuilder(getClass().getSimpleName());
    buffer.append('[');
    buffer
        .append("name=").append(fileName)
        .append(", size=").append(size)
        .append(", attributes=").append(attributes)
        .append(", lastModified=").append(lastModified);
    buffer.append(']');
    return buffer.toString();
  }

  public final int compareTo(final FileEntry obj) {
    return compareWith(obj);
  }

}
