package net.garnolia.client;

/**
 * The operation failed because a file or directory did exist.
 */
public class SmbFileExistsException extends SmbException {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the server's status code alongside the message.
   */
  public SmbFileExistsException(int status, String message) {
    super(status, message);
  }

  public SmbFileExistsException(String message) {
    super(message);
  }
}
