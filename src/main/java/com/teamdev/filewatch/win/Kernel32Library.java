/*
 * Single shared kernel32 binding, created once when the class loads and returned by loadLibrary.
 */
package com.teamdev.filewatch.win;

import com.teamdev.filewatch.NativeLibrary;

final class Kernel32Library extends NativeLibrary {

  private static final Kernel32Library instance = new Kernel32Library();

  private Kernel32Library() {
    super("kernel32");
  }

  static Kernel32Library loadLibrary() {
    return instance;
  }

}
