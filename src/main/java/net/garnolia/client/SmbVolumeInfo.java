package net.garnolia.client;

/**
 * Information about a share's volume, as reported by the server.
 */
public final class SmbVolumeInfo {

    private final String label;
    private final long serialNumber;
    private final String fileSystemName;
    private final int fileSystemAttributes;
    private final int maxComponentLength;
    private final long totalBytes;
    private final long freeBytes;
    private final long availableBytes;
    private final int blockSize;

    public SmbVolumeInfo(String label, long serialNumber, String fileSystemName,
                         int fileSystemAttributes, int maxComponentLength, long totalBytes,
                         long freeBytes, long availableBytes, int blockSize) {
        this.label = label;
        this.serialNumber = serialNumber;
        this.fileSystemName = fileSystemName;
        this.fileSystemAttributes = fileSystemAttributes;
        this.maxComponentLength = maxComponentLength;
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        this.availableBytes = availableBytes;
        this.blockSize = blockSize;
    }

    /** The volume label, possibly {@code null} or empty. */
    public String label() {
        return label;
    }

    /** The volume serial number. */
    public long serialNumber() {
        return serialNumber;
    }

    /** The file-system name, eg {@code "NTFS"}, {@code "FAT32"}, or {@code "exFAT"}. */
    public String fileSystemName() {
        return fileSystemName;
    }

    /** The raw {@code FILE_*} file-system attribute bit field. */
    public int fileSystemAttributes() {
        return fileSystemAttributes;
    }

    /** The longest supported file-name component length, eg {@code 255}. */
    public int maxComponentLength() {
        return maxComponentLength;
    }

    /** Total bytes on the volume. */
    public long totalBytes() {
        return totalBytes;
    }

    /** All free bytes on the volume. */
    public long freeBytes() {
        return freeBytes;
    }

    /** Free bytes available to this user (after per-user quotas). */
    public long availableBytes() {
        return availableBytes;
    }

    /** The block size in bytes. */
    public int blockSize() {
        return blockSize;
    }

    /** Whether the volume's file names are case-sensitive ({@code FILE_CASE_SENSITIVE_SEARCH}). */
    public boolean isCaseSensitive() {
        // Bit 0x00000001 of the attribute field is FILE_CASE_SENSITIVE_SEARCH.
        return (fileSystemAttributes & 0x00000001) != 0;
    }

    /** The bytes in use, {@link #totalBytes()} minus {@link #freeBytes()}. */
    public long usedBytes() {
        // Plain subtraction with no clamp: if a server reports more free bytes than total bytes,
        // the result is negative.
        return totalBytes - freeBytes;
    }

    @Override
    public String toString() {
        // A null or empty label prints as "(no label)"; the serial number prints in hex.
        return "SmbVolumeInfo[" + (label == null || label.isEmpty() ? "(no label)" : label)
                + " " + fileSystemName
                + " serial=" + Long.toHexString(serialNumber)
                + " " + usedBytes() + "/" + totalBytes + " used avail=" + availableBytes
                + " block=" + blockSize
                + (isCaseSensitive() ? " case-sensitive" : "") + "]";
    }
}
