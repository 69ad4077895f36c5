package net.velledex.client;

import java.io.IOException;

import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;

/**
 * An NFSv4 operation failed with an {@code nfsstat4}. The subclasses name the statuses a caller
 * commonly handles; every other status arrives as this class.
 */
public class Nfs4Exception extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a raw status so callers can handle statuses that no subclass names.
     */
    private final int status;
    private final int operation;

    /**
     * @param status    the {@code nfsstat4} the server returned
     * @param operation the opcode of the failing operation, 0 when none is known
     */
    public Nfs4Exception(int status, int operation, String message) {
        // Appends the status name and, when the opcode is not 0, the operation's name, in
        // parentheses.
        super(message + " (" + Nfs4Errors.name(status)
                + (operation == 0 ? "" : " at " + Nfs4Const.opName(operation)) + ")");
        this.status = status;
        this.operation = operation;
    }

    /** The {@code nfsstat4} the server returned. */
    public int status() {
        return status;
    }

    /** The opcode of the failing operation, 0 when none is known. */
    public int operation() {
        return operation;
    }
}
