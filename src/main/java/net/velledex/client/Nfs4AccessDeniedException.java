package net.velledex.client;

/** The caller lacks permission for the operation (NFS4ERR_ACCESS, NFS4ERR_PERM). */
public class Nfs4AccessDeniedException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This is what Nfs4Connection.require throws for NFS4ERR_ACCESS and NFS4ERR_PERM.
     */
    public Nfs4AccessDeniedException(int status, int operation, String message) {
        super(status, operation, message);
    }
}
