package net.garnolia.client.smb1;

/**
 * Decoding of an SMB1 reply's DOS error fields into NT status, so every caller above this class
 * sees one thing: an NT status code. A server that does not set the 32-bit status bit in Flags2
 * answers with a DOS error class/code pair, which is decoded here.
 *
 * <p>Note the unmapped fallback is {@code STATUS_UNSUCCESSFUL}, never {@code STATUS_SUCCESS}: a
 * decoder must not report an error it could not name as a success. Error class 0 stays success.
 */
public final class Smb1Status {

    private Smb1Status() {}

    /** STATUS_INVALID_LEVEL, for ERRDOS ERRunknownlevel. */
    public static final int INVALID_LEVEL = 0xc0000148;

    /** STATUS_BAD_DEVICE_TYPE, for ERRSRV ERRinvdevice. */
    public static final int BAD_DEVICE_TYPE = 0xc00000cb;

    private static final int ERRDOS = 1;
    private static final int ERRSRV = 2;
    private static final int ERRHRD = 3;

    /** Decode an (error class, error code) pair, as read from an SMB1 header, into an NT status. */
    public static int fromDos(final int errClass, final int code) {
        // Only classes 0 to 3 are known. Any other class maps to STATUS_UNSUCCESSFUL whatever the
        // code.
        switch (errClass) {
            // Class 0 is success regardless of the code value.
            case 0: // SUCCESS
                return 0;

            case ERRDOS:
                switch (code) {
                    case 1:  return 0xC0000002;   // ERRbadfunc -> STATUS_NOT_IMPLEMENTED
                    case 2:  return 0xC0000034;   // ERRbadfile -> STATUS_OBJECT_NAME_NOT_FOUND
                    case 3:  return 0xC000003A;   // ERRbadpath -> STATUS_OBJECT_PATH_NOT_FOUND
                    case 4:  return 0xC000011F;   // ERRnofids -> STATUS_TOO_MANY_OPENED_FILES
                    case 5:  return 0xC0000022;   // ERRnoaccess -> STATUS_ACCESS_DENIED
                    case 6:  return 0xC0000008;   // ERRbadfid -> STATUS_INVALID_HANDLE
                    case 8:  return 0xC000009A;   // ERRnomem -> STATUS_INSUFFICIENT_RESOURCES
                    // Several DOS codes share one NT status, so this mapping cannot be reversed
                    // uniquely.
                    case 12: return 0xC0000022;   // ERRbadaccess -> STATUS_ACCESS_DENIED
                    case 16: return 0xC0000101;   // ERRremcd -> STATUS_DIRECTORY_NOT_EMPTY
                    // This maps to a warning-severity status (0x8...), not an error. succeeded()
                    // is still false for it, because it tests only for 0.
                    case 18: return 0x80000006;   // ERRnofiles -> STATUS_NO_MORE_FILES
                    case 32: return 0xC0000043;   // ERRbadshare -> STATUS_SHARING_VIOLATION
                    case 33: return 0xC0000054;   // ERRlock -> STATUS_FILE_LOCK_CONFLICT
                    case 50: return 0xC00000BB;   // ERRunsup -> STATUS_NOT_SUPPORTED
                    case 80: return 0xC0000035;   // ERRfilexists -> STATUS_OBJECT_NAME_COLLISION
                    case 87: return 0xC000000D;   // ERRinvalidparam -> STATUS_INVALID_PARAMETER
                    case 112: return 0xC000007F;  // ERRdiskfull -> STATUS_DISK_FULL
                    case 123: return 0xC0000033;  // ERRinvalidname -> STATUS_OBJECT_NAME_INVALID
                    case 124: return INVALID_LEVEL;                   // ERRunknownlevel
                    // This is the same NT status as ERRremcd (16).
                    case 145: return 0xC0000101;  // ERRdirnotempty -> STATUS_DIRECTORY_NOT_EMPTY
                    case 183: return 0xC0000035;  // ERRalreadyexists -> STATUS_OBJECT_NAME_COLLISION
                    case 230: return 0xC00000AD;  // ERRbadpipe -> STATUS_INVALID_PIPE_STATE
                    case 231: return 0xC00000AE;  // ERRpipebusy -> STATUS_PIPE_BUSY
                    case 233: return 0xC00000B0;  // ERRnotconnected -> STATUS_PIPE_DISCONNECTED
                    // This is also a warning status. Callers testing succeeded() see it as a
                    // failure even though more data may be present.
                    case 234: return 0x80000005;  // ERRmoredata -> STATUS_BUFFER_OVERFLOW
                    default:  return 0xC0000001;  // STATUS_UNSUCCESSFUL
                }

            case ERRSRV:
                switch (code) {
                    case 1:  return 0xC0000001;   // ERRerror -> STATUS_UNSUCCESSFUL
                    case 2:  return 0xC000006D;   // ERRbadpw -> STATUS_LOGON_FAILURE
                    case 4:  return 0xC0000022;   // ERRaccess -> STATUS_ACCESS_DENIED
                    case 5:  return 0xC00000C9;   // ERRinvtid -> STATUS_NETWORK_NAME_DELETED
                    case 6:  return 0xC00000CC;   // ERRinvnetname -> STATUS_BAD_NETWORK_NAME
                    case 7:  return BAD_DEVICE_TYPE;                  // ERRinvdevice
                    case 91: return 0xC0000203;   // ERRbaduid -> STATUS_USER_SESSION_DELETED
                    // 0xffff is the largest value the 16-bit code field can carry.
                    case 0xffff: return 0xC00000BB; // ERRnosupport -> STATUS_NOT_SUPPORTED
                    default: return 0xC0000001;   // STATUS_UNSUCCESSFUL
                }

            case ERRHRD:
                switch (code) {
                    case 19: return 0xC00000A2;   // ERRnowrite -> STATUS_MEDIA_WRITE_PROTECTED
                    case 31: return 0xC0000001;   // ERRgeneral -> STATUS_UNSUCCESSFUL
                    // ERRHRD codes 32 and 33 map the same way as the ERRDOS codes with those
                    // numbers.
                    case 32: return 0xC0000043;   // ERRbadshare -> STATUS_SHARING_VIOLATION
                    case 33: return 0xC0000054;   // ERRlock -> STATUS_FILE_LOCK_CONFLICT
                    case 39: return 0xC000007F;   // ERRdiskfull -> STATUS_DISK_FULL
                    default: return 0xC0000001;   // STATUS_UNSUCCESSFUL
                }

            default:
                return 0xC0000001; // STATUS_UNSUCCESSFUL
        }
    }
}
