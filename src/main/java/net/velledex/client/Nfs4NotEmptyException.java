package net.velledex.client;

/** A directory could not be removed because it is not empty (NFS4ERR_NOTEMPTY). */
public class Nfs4NotEmptyException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Carries the status and operation codes through to Nfs4Exception unchanged.
     */
    public Nfs4NotEmptyException(int status, int operation, String message) { super(status, operation, message); }
}
