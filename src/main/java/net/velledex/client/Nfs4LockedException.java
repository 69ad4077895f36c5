package net.velledex.client;

/** A lock or share reservation held by another owner conflicts (NFS4ERR_LOCKED, NFS4ERR_DENIED, NFS4ERR_SHARE_DENIED). */
public class Nfs4LockedException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Adds nothing to the base class, so callers can catch lock and share conflicts apart from
     * other failures.
     */
    public Nfs4LockedException(int status, int operation, String message) {
        super(status, operation, message);
    }
}
