package com.teamdev.filewatch.mac;

import com.teamdev.filewatch.NativeLibrary;

/**
 * Singleton for native <code>System.framework</code> framework.
 */
final class SystemFramework extends NativeLibrary {

  /**
   * Created eagerly when the class loads, so every caller shares one instance.
   */
  private static final SystemFramework instance = new SystemFramework();

  private SystemFramework() {
    super("/System/Library/Frameworks/System.framework/System");
  }

  /**
   * Returns the singleton instance.
   *
   * @return the framework library
   */
  public static SystemFramework loadLibrary() {
    return instance;
  }
}
