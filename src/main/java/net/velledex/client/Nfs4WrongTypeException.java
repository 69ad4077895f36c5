package net.velledex.client;

/**
 * A status reporting that the filehandle named an object of the wrong type for the operation
 * asked of it, such as a data operation aimed at a directory.
 */
public class Nfs4WrongTypeException extends Nfs4Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The status and operation are passed through unchanged to the base exception.
     */
    public Nfs4WrongTypeException(int status, int operation, String message) {
        super(status, operation, message);
    }
}
