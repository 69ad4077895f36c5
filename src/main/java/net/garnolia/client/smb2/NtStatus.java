/*
 * Keeps part of the NT status table as int constants, sorts any status into success, warning or
 * error by its top two bits, and turns a code into readable text. When the class is initialized, a
 * static block reflects over the class's own public static int fields and fills a shared
 * code-to-name map once. After that, name and describe only read the map and fall back to plain
 * hex for codes it lacks. Everything is static, and the class cannot be instantiated.
 */
package net.garnolia.client.smb2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * NT status codes used by SMB2 as the per-response status field.
 *
 * <p>The codes are 32-bit values whose top two bits encode the severity:
 * {@code 00} (0x0) success, {@code 01} informational, {@code 10} (0x2)
 * warning and {@code 11} (0x3) error, so {@code status >>> 30 == 3} is an
 * error. Warnings and errors are negative as signed ints (e.g.
 * {@code 0xC0000001} {@code == -1073741823}).
 *
 * <p>This class carries only a subset of the NT status table.
 */
public final class NtStatus {

    /**
     * Private so the class is only a holder of static constants and helpers.
     */
    private NtStatus() {
    }

    // --- success / informational / warnings --------------------------------

    public static final int SUCCESS                    = 0x00000000;
    /**
     * Its top two bits are 00 but the value is nonzero, so isSuccess, isError and isWarning all
     * return false for it; the same holds for the two NOTIFY codes below.
     */
    public static final int PENDING                    = 0x00000103;
    public static final int NOTIFY_CLEANUP             = 0x0000010B;
    public static final int NOTIFY_ENUM_DIR            = 0x0000010C;
    /**
     * The leading 0x8 gives top bits 10, so isWarning is true, and read as a signed int the value
     * is negative.
     */
    public static final int BUFFER_OVERFLOW            = 0x80000005; // WARNING
    public static final int NO_MORE_FILES              = 0x80000006; // WARNING

    // --- warnings / errors -------------------------------------------------

    public static final int UNSUCCESSFUL               = 0xC0000001; // ERROR
    public static final int NOT_IMPLEMENTED            = 0xC0000002;
    public static final int INVALID_DEVICE_REQUEST     = 0xC0000010;
    public static final int INVALID_INFO_CLASS         = 0xC0000003;
    public static final int INFO_LENGTH_MISMATCH       = 0xC0000004;
    public static final int ACCESS_VIOLATION           = 0xC0000005;
    public static final int INVALID_HANDLE             = 0xC0000008;
    public static final int INVALID_PARAMETER          = 0xC000000D;
    public static final int NO_SUCH_DEVICE             = 0xC000000E;
    public static final int NO_SUCH_FILE               = 0xC000000F;
    public static final int END_OF_FILE                = 0xC0000011;
    public static final int MORE_PROCESSING_REQUIRED   = 0xC0000016;
    public static final int ACCESS_DENIED              = 0xC0000022;
    public static final int BUFFER_TOO_SMALL           = 0xC0000023;
    public static final int OBJECT_TYPE_MISMATCH       = 0xC0000024;
    public static final int OBJECT_NAME_INVALID        = 0xC0000033;
    public static final int OBJECT_NAME_NOT_FOUND      = 0xC0000034;
    public static final int OBJECT_NAME_COLLISION      = 0xC0000035;
    public static final int OBJECT_PATH_INVALID        = 0xC0000039;
    public static final int OBJECT_PATH_NOT_FOUND      = 0xC000003A;
    public static final int OBJECT_PATH_SYNTAX_BAD     = 0xC000003B;
    public static final int SHARING_VIOLATION          = 0xC0000043;
    public static final int EAS_NOT_SUPPORTED          = 0xC000004F;
    public static final int FILE_LOCK_CONFLICT         = 0xC0000054;
    public static final int LOCK_NOT_GRANTED           = 0xC0000055;
    public static final int DELETE_PENDING             = 0xC0000056;
    public static final int PRIVILEGE_NOT_HELD         = 0xC0000061;
    public static final int WRONG_PASSWORD             = 0xC000006A;
    public static final int LOGON_FAILURE              = 0xC000006D;
    public static final int ACCOUNT_RESTRICTION        = 0xC000006E;
    public static final int INVALID_LOGON_HOURS        = 0xC000006F;
    public static final int INVALID_WORKSTATION        = 0xC0000070;
    public static final int PASSWORD_EXPIRED           = 0xC0000071;
    public static final int ACCOUNT_DISABLED           = 0xC0000072;
    public static final int NONE_MAPPED                = 0xC0000073;
    public static final int RANGE_NOT_LOCKED           = 0xC000007E;
    public static final int DISK_FULL                  = 0xC000007F;
    public static final int DFS_EXIT_PATH_FOUND        = 0xC000009B;
    public static final int FILE_INVALID               = 0xC0000098;
    public static final int DEVICE_DATA_ERROR          = 0xC000009C;
    public static final int MEDIA_WRITE_PROTECTED      = 0xC00000A2;
    public static final int INSUFFICIENT_RESOURCES     = 0xC000009A;
    public static final int BAD_IMPERSONATION_LEVEL    = 0xC00000A5;
    public static final int INVALID_PIPE_STATE         = 0xC00000AD;
    public static final int PIPE_BUSY                  = 0xC00000AE;
    public static final int PIPE_DISCONNECTED          = 0xC00000B0;
    public static final int PIPE_CLOSING               = 0xC00000B1;
    public static final int PIPE_LISTENING             = 0xC00000B3;
    public static final int IO_TIMEOUT                 = 0xC00000B5;
    public static final int FILE_IS_A_DIRECTORY        = 0xC00000BA;
    public static final int NOT_SUPPORTED              = 0xC00000BB;
    public static final int REMOTE_NOT_LISTENING       = 0xC00000BC;
    public static final int BAD_NETWORK_PATH           = 0xC00000BE;
    public static final int NETWORK_BUSY               = 0xC00000BF;
    public static final int DEVICE_DOES_NOT_EXIST      = 0xC00000C0;
    public static final int NETWORK_ACCESS_DENIED      = 0xC00000CA;
    public static final int NETWORK_NAME_DELETED       = 0xC00000C9;
    public static final int BAD_NETWORK_NAME           = 0xC00000CC;
    public static final int TOO_MANY_SESSIONS          = 0xC00000CE;
    public static final int REQUEST_NOT_ACCEPTED       = 0xC00000D0;
    public static final int DIRECTORY_NOT_EMPTY        = 0xC0000101;
    public static final int NOT_A_DIRECTORY            = 0xC0000103;
    public static final int TOO_MANY_OPENED_FILES      = 0xC000011F;
    public static final int CANCELLED                  = 0xC0000120;
    /**
     * It is listed among the errors, but its top bits are 10, so isWarning is true and isError is
     * false; the class methods judge a code only by its bits, never by where the constant sits.
     */
    public static final int STOPPED_ON_SYMLINK         = 0x8000002D; // WARNING
    public static final int CANNOT_DELETE              = 0xC0000121;
    public static final int FILE_CLOSED                = 0xC0000128;
    public static final int LOGON_TYPE_NOT_GRANTED     = 0xC000015B;
    public static final int NO_TRUST_SAM_ACCOUNT       = 0xC000018B;
    public static final int TRUSTED_RELATIONSHIP_FAILURE = 0xC000018D;
    public static final int NO_LOGON_SERVERS           = 0xC000005E;
    public static final int USER_SESSION_DELETED       = 0xC0000203;
    public static final int INSUFF_SERVER_RESOURCES    = 0xC0000205;
    public static final int CONNECTION_DISCONNECTED    = 0xC000020C;
    public static final int CONNECTION_RESET           = 0xC000020D;
    public static final int NOT_FOUND                  = 0xC0000225;
    public static final int ACCOUNT_LOCKED_OUT         = 0xC0000234;
    public static final int CONNECTION_REFUSED         = 0xC0000236;
    public static final int USER_MAPPED_FILE           = 0xC0000243;
    public static final int PATH_NOT_COVERED           = 0xC0000257;
    public static final int DFS_UNAVAILABLE            = 0xC000026D;
    public static final int VOLUME_DISMOUNTED          = 0xC000026E;
    public static final int NOT_A_REPARSE_POINT        = 0xC0000275;
    public static final int NETWORK_SESSION_EXPIRED    = 0xC000035C;
    public static final int SMB_TOO_MANY_UIDS          = 0xC000205A;
    public static final int SERVER_UNAVAILABLE         = 0xC0000466;
    public static final int FILE_NOT_AVAILABLE         = 0xC0000467;
    public static final int INVALID_SIGNATURE          = 0xC000A000;
    public static final int HASH_NOT_SUPPORTED         = 0xC000A100;

    /** True only for {@code STATUS_SUCCESS}. */
    public static boolean isSuccess(int status) {
        // This is an exact comparison with zero, so other nonerror codes such as PENDING return
        // false.
        return status == SUCCESS;
    }

    /** True for an error code (top two bits {@code 11}). */
    public static boolean isError(int status) {
        // The unsigned shift leaves only the top two bits as a value from 0 to 3, while a signed
        // shift of 0xC0000034 would give -1 instead of 3. Example: 0xC0000034 >>> 30 = 3, so this
        // returns true; 0x80000005 >>> 30 = 2, so it returns false.
        return (status >>> 30) == 3;
    }

    /** True for a warning code (top two bits {@code 10}). */
    public static boolean isWarning(int status) {
        // 0x80000006 >>> 30 = 2, so NO_MORE_FILES counts as a warning; codes starting 0xC give 3
        // and return false.
        return (status >>> 30) == 2;
    }

    /**
     * Code-to-name map, written only by the static block below and then only read. At the default
     * load factor, a capacity of 256 holds the 95 int constants without rehashing.
     */
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>(256);
    static {
        for (Field f : NtStatus.class.getDeclaredFields()) {
            // Only public static int fields qualify, which excludes the NAMES map itself. Each
            // qualifying name gets a STATUS_ prefix, so PENDING is stored as STATUS_PENDING.
            if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())
                    && Modifier.isPublic(f.getModifiers())) {
                // getInt(null) reads a static field, so no instance is needed. If a read fails it
                // is swallowed, and that code later prints as hex. No two of the constants shown
                // share a value, so each one gets its own entry.
                try {
                    // First name seen for a code wins.
                    NAMES.putIfAbsent(f.getInt(null), "STATUS_" + f.getName());
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /** The constant name (e.g. {@code STATUS_OBJECT_NAME_NOT_FOUND}) or the hex code. */
    public static String name(int status) {
        // The int is boxed for the lookup; negative codes such as 0xC0000034 box to the same
        // Integer key the initializer stored, so signed values match.
        String n = NAMES.get(status);
        // An unlisted code falls back to eight hex digits, and %X prints a negative int in
        // unsigned form, so 0xC0001234 comes out as 0xC0001234 with no minus sign.
        return n != null ? n : String.format("0x%08X", status);
    }

    /** {@code "STATUS_X (0xC0000034)"} built from the name + hex. */
    public static String describe(int status) {
        // Same map as name, but a hit also carries the hex code.
        String n = NAMES.get(status);
        // Example: 0xC0000034 gives STATUS_OBJECT_NAME_NOT_FOUND (0xC0000034); a miss returns only
        // the hex, the same as name.
        return n != null
                ? n + " (0x" + String.format("%08X", status) + ")"
                : String.format("0x%08X", status);
    }
}
