/*
 * Singleton license checker for this product; its name, version and license resource come from
 * decoded strings. It adds a platform test to the base validation: the OS and the normalized
 * os.arch form a key such as linux/x64 that must appear in a license field. Log output appears
 * only when the system property teamdev.filewatch.license.info is true. check() runs the shared
 * check.
 */
package com.teamdev.filewatch;

import java.util.Date;

final class PlatformLicense extends LicenseChecker
{
  private static final boolean printInfo = Boolean.getBoolean("teamdev.filewatch.license.info");
  private static final PlatformLicense INSTANCE = new PlatformLicense();

  private PlatformLicense()
  {
    super(LicenseDocument.decode("99wkexwhubanuma4opyq"),
          LicenseDocument.decode("4dks8"),
          new LibraryResourceFinder(LicenseDocument.decode("-15haqf53w43jnvtf9dxu9fwaxzx")));
  }

  protected final void validate( LicenseDocument document, Date currentDate )
  {
    super.validate(document, currentDate);

    String platform;
    switch(OperatingSystem.detectCurrent())
    {
      case Windows:
        platform = "win32";
        break;
      case Linux:
        platform = "linux";
        break;
      case MacOSX:
        platform = "mac";
        break;
      default:
        throw licenseError(productName, "Unsupported OS: " + OperatingSystem.detectCurrent());
    }

    // Normalizes os.arch: amd64 and x86_64 become x64, names ending in 86 such as i386 or i686
    // become x86, and ppc, ppc64 and any other value stay unchanged.
    String arch = System.getProperty("os.arch");
    if (arch.equals("amd64") || arch.equals("x86_64"))
    {
      arch = "x64";
    }
    else
    {
      if (arch.endsWith("86"))
      {
        arch = "x86";
      }
      else if (arch.equals("ppc"))
      {
        arch = "ppc";
      }
      else if (arch.equals("ppc64"))
      {
        arch = "ppc64";
      }
    }

    String platform_arch = platform + "/" + arch;
    String license_platform = document.getValue(LicenseDocument.decode("-bb4dw1s9uscwb1"));
    // Substring match, so the key may appear anywhere in the field and one field can name several
    // platforms.
    boolean suitable = (license_platform.indexOf(platform_arch) != -1);
    if (!suitable)
    {
      throw licenseError(productName, "The license file is not suitable for this OS: " + OperatingSystem.detectCurrent());
    }
  }

  protected final void log(String message)
  {
    if (printInfo)
    {
      super.log(message);
    }
  }

  static void check()
  {
    INSTANCE.checkLicense();
  }
}
