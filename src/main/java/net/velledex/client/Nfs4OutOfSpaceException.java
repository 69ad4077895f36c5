/*
 * Defines an Nfs4Exception subtype whose constructor hands status, operation and message to its
 * parent unchanged.
 */
package net.velledex.client;

/** The volume is full (NFS4ERR_NOSPC). */
public class Nfs4OutOfSpaceException extends Nfs4Exception {
    /**
     * A fixed serialization version keeps serialized instances of this class compatible.
     */
    private static final long serialVersionUID = 1L;
    public Nfs4OutOfSpaceException(int status, int operation, String message) { super(status, operation, message); }
}
