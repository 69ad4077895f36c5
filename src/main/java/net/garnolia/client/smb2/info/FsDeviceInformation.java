package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The result of {@code SMB2_0_INFO_FILESYSTEM} {@code FileFsDeviceInformation}
 * (MS-FSCC) -- what kind of device backs the share, and whether it is
 * read-only, removable and the like.
 */
public final class FsDeviceInformation {

    /** Bytes on the wire. */
    public static final int SIZE = 8;

    // -- DeviceType -------------------------------------------------------

    public static final int FILE_DEVICE_CD_ROM = 0x00000002;
    /**
     * DeviceType values are compared whole, not as bits, unlike the Characteristics below.
     */
    public static final int FILE_DEVICE_DISK = 0x00000007;

    // -- Characteristics --------------------------------------------------

    public static final int REMOVABLE_MEDIA = 0x00000001;
    public static final int READ_ONLY_DEVICE = 0x00000002;
    public static final int FLOPPY_DISKETTE = 0x00000004;
    public static final int WRITE_ONCE_MEDIA = 0x00000008;
    public static final int REMOTE_DEVICE = 0x00000010;
    public static final int DEVICE_IS_MOUNTED = 0x00000020;
    public static final int VIRTUAL_VOLUME = 0x00000040;
    public static final int DEVICE_SECURE_OPEN = 0x00000100;
    public static final int CHARACTERISTIC_TS_DEVICE = 0x00001000;
    public static final int CHARACTERISTIC_WEBDAV_DEVICE = 0x00002000;
    public static final int DEVICE_ALLOW_APPCONTAINER_TRAVERSAL = 0x00020000;
    public static final int PORTABLE_DEVICE = 0x00040000;

    /** Device type -- see the {@code FILE_DEVICE_*} constants. */
    public int deviceType;
    /** Characteristic bit set -- see the constants above. */
    public int characteristics;

    /**
     * Reads DeviceType then Characteristics, 4 bytes each, after the length check.
     */
    public static FsDeviceInformation decode(Buf in) {
        if (in.remaining() < SIZE) {
            throw new Smb2DecodeException("FsDeviceInformation needs " + SIZE
                    + " bytes but only " + in.remaining() + " remain");
        }
        FsDeviceInformation info = new FsDeviceInformation();
        info.deviceType = in.readInt();
        info.characteristics = in.readInt();
        return info;
    }

    public static FsDeviceInformation decode(byte[] data) {
        return decode(new Buf(data));
    }

    /** True when {@code bits} are all set in the characteristic bit set. */
    public boolean has(int bits) {
        // Needs every bit in the mask, so has(A | B) is true only when both are set.
        return (characteristics & bits) == bits;
    }

    /** True when the device is read-only. */
    public boolean isReadOnly() {
        return has(READ_ONLY_DEVICE);
    }

    /** True when the media is removable. */
    public boolean isRemovable() {
        return has(REMOVABLE_MEDIA);
    }

    @Override
    public String toString() {
        return "FsDeviceInformation[type=0x" + Integer.toHexString(deviceType)
                + " characteristics=0x" + Integer.toHexString(characteristics) + "]";
    }
}
