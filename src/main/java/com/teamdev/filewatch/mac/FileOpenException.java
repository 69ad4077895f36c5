package com.teamdev.filewatch.mac;

/**
 * Is thrown when failed to open a file.
 */
final class FileOpenException extends RuntimeException {

  /**
   * Thrown by FileHandle when fstat on the newly opened descriptor fails.
   */
  public FileOpenException() {
  }
}
