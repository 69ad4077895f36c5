package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;

/**
 * Raised when an SMB operation fails. Carries the NT status code returned by
 * the server (or {@code -1} when the failure originated on the client).
 *
 * <p>Specific status codes can be matched via {@link #is(int)} or by
 * subclass-of-{@code SmbException} types (e.g. {@link SmbNoSuchFileException}).
 */
public class SmbException extends IOException {

    private static final long serialVersionUID = 1L;

    /** Sentinel for client-side failures (no NT status from the server). */
    public static final int NO_STATUS = -1;

    /**
     * Either a server NT status or NO_STATUS (-1); -1 is also what a raw status of 0xFFFFFFFF
     * reads as, and such a value gets no status suffix in the message.
     */
    private final int status;

    public SmbException(String message) {
        this(NO_STATUS, message, null);
    }

    public SmbException(String message, Throwable cause) {
        this(NO_STATUS, message, cause);
    }

    public SmbException(int status, String message) {
        this(status, message, null);
    }

    public SmbException(int status, String message, Throwable cause) {
        super(buildMessage(status, message), cause);
        this.status = status;
    }

    /**
     * With NO_STATUS the message is used unchanged; otherwise the status description is appended
     * after ": ".
     */
    private static String buildMessage(int status, String message) {
        if (status == NO_STATUS) return message;
        return message + ": " + NtStatus.describe(status);
    }

    /** The NT status code, or {@link #NO_STATUS} for client-side errors. */
    public int status() {
        return status;
    }

    public boolean is(int ntStatus) {
        return this.status == ntStatus;
    }

    /** Builds the most specific {@code SmbException} subclass for a known NT status. */
    public static SmbException forStatus(int ntStatus, String message) {
        // Each case maps a status to a subclass so callers can catch by type; a status not listed
        // yields a plain SmbException that still keeps the code.
        switch (ntStatus) {
            case 0xC000000F: // NO_SUCH_FILE
            case 0xC0000034: // OBJECT_NAME_NOT_FOUND
            case 0xC000003A: // OBJECT_PATH_NOT_FOUND
            // DELETE_PENDING is grouped with the not-found codes, so a file being deleted is
            // reported as missing.
            case 0xC0000056: // DELETE_PENDING
            case 0xC0000225: // NOT_FOUND
                return new SmbNoSuchFileException(ntStatus, message);

            case 0xC0000022: // ACCESS_DENIED
            case 0xC0000061: // PRIVILEGE_NOT_HELD
            // Write-protected media and CANNOT_DELETE are reported as access denied.
            case 0xC00000A2: // MEDIA_WRITE_PROTECTED
            case 0xC00000CA: // NETWORK_ACCESS_DENIED
            case 0xC0000121: // CANNOT_DELETE
                return new SmbAccessDeniedException(ntStatus, message);

            case 0xC0000035: // OBJECT_NAME_COLLISION
                return new SmbFileExistsException(ntStatus, message);

            case 0xC0000043: // SHARING_VIOLATION
            // Lock conflicts share the sharing-violation type with SHARING_VIOLATION.
            case 0xC0000054: // FILE_LOCK_CONFLICT
            case 0xC0000055: // LOCK_NOT_GRANTED
                return new SmbSharingViolationException(ntStatus, message);

            case 0xC000005E: // NO_LOGON_SERVERS
            case 0xC000006A: // WRONG_PASSWORD
            case 0xC000006D: // LOGON_FAILURE
            case 0xC000006E: // ACCOUNT_RESTRICTION
            case 0xC000006F: // INVALID_LOGON_HOURS
            case 0xC0000070: // INVALID_WORKSTATION
            case 0xC0000071: // PASSWORD_EXPIRED
            case 0xC0000072: // ACCOUNT_DISABLED
            case 0xC000015B: // LOGON_TYPE_NOT_GRANTED
            case 0xC000018B: // NO_TRUST_SAM_ACCOUNT
            case 0xC000018D: // TRUSTED_RELATIONSHIP_FAILURE
            case 0xC0000234: // ACCOUNT_LOCKED_OUT
                return new SmbAuthException(ntStatus, message);

            case 0xC00000BE: // BAD_NETWORK_PATH
            // NETWORK_NAME_DELETED counts as a missing share, not as an expired session.
            case 0xC00000C9: // NETWORK_NAME_DELETED
            case 0xC00000CC: // BAD_NETWORK_NAME
                return new SmbShareNotFoundException(ntStatus, message);

            case 0xC0000101: // DIRECTORY_NOT_EMPTY
                return new SmbNotEmptyException(ntStatus, message);

            case 0xC0000203: // USER_SESSION_DELETED
            case 0xC000035C: // NETWORK_SESSION_EXPIRED
                return new SmbSessionExpiredException(ntStatus, message);

            default:
                return new SmbException(ntStatus, message);
        }
    }
}
