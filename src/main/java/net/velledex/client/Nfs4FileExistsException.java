package net.velledex.client;

/** The target name already exists (NFS4ERR_EXIST). */
public class Nfs4FileExistsException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Adds nothing to the base class, so callers can catch this type to tell an existing name
     * apart from other failures.
     */
    public Nfs4FileExistsException(int status, int operation, String message) {
        super(status, operation, message);
    }
}
