package com.teamdev.filewatch;

/**
 * The licence gate of the file watcher: every watcher is created and started only past it.
 */
final class LicenseManager {
    /**
     * Holds only a static check, so it is never instantiated.
     */
    private LicenseManager() {
    }

    /**
     * Throws the licence refusal unless a valid licence for this product and platform is found.
     */
    static void checkLicensed() {
        // Every watcher must pass this check before it is created and started.
        PlatformLicense.check();
    }
}
