package net.velledex.client;

/** The resource does not exist (NFS4ERR_NOENT). */
public class Nfs4NoSuchFileException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Carries the status and operation codes through to Nfs4Exception unchanged.
     */
    public Nfs4NoSuchFileException(int status, int operation, String message) { super(status, operation, message); }
}
