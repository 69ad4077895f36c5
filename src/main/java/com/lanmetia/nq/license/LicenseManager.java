package com.lanmetia.nq.license;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.license.regular.RegularLicenseProvider;
import com.lanmetia.nq.license.trial.TrialProviderImpl;

import java.util.concurrent.atomic.AtomicBoolean;

@Corporate
@Standalone
@Iot
@Lite
public class LicenseManager {

    /**
     * Volatile so the double-checked lock below never publishes a half-built instance.
     */
    private static volatile LicenseManager INSTANCE;

    private volatile LicenseProvider licenseProvider;

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private final AtomicBoolean userBlocked = new AtomicBoolean(false);

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        if (INSTANCE == null) {
            // Second null check under the class lock stops two threads from both constructing.
            synchronized ( LicenseManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LicenseManager();
                }
            }
        }

        return INSTANCE;
    }

    private void initialize() {
        if (initialized.get()) {
            return;
        }

        // Locking on the instance lets only one thread build and initialize the provider.
        synchronized (this) {
            if (initialized.get()) {
                return;
            }

            LicenseProvider newProvider = createLicenseProvider();
            // The provider is initialized before it is published, so other readers never see it
            // uninitialized.
            newProvider.initialize();

            this.licenseProvider = newProvider;
            // The flag is set before syncing; otherwise isUserBlocked would call initialize again
            // and re-enter.
            this.initialized.set(true);

            // Runs inside the lock, so the local flag is copied before any other thread reads it.
            syncWithLicenseState();
        }
    }

    private LicenseProvider createLicenseProvider() {
        try {
            // If the regular class cannot be loaded, this throws NoClassDefFoundError and the
            // trial provider is used.
            return new RegularLicenseProvider();
        } catch (NoClassDefFoundError e) {
            // Regular provider not available in this build, fall back to the trial one
            return new TrialProviderImpl();
        } catch (Exception e) {
            // Any other exception propagates unchanged.
            throw e;
        }
    }
    /**
     * Returns the userBlocked flag. For trial providers, this comes from the provider.
     * For regular providers, this is the local flag.
     */
    public boolean isUserBlocked() {
        if (!initialized.get()) {
            initialize();
        }
        // For trial providers, use provider's method
        if(licenseProvider.isTrialProvider()){
            // Trial providers are the source of truth, so calls to setUserBlocked before
            // initialization are not reflected here.
            return licenseProvider.isUserBlocked();
        }
        // For regular license providers, use the local flag
        return userBlocked.get();
    }

    /**
     * Synchronizes the local userBlocked flag with the license provider state.
     * Only called once during initialization.
     */
    private void syncWithLicenseState() {
        // With a regular provider this copies the local flag back onto itself, so the value is
        // unchanged.
        userBlocked.set(isUserBlocked());
    }

    /**
     * Sets the userBlocked flag and optionally forwards to provider if initialized.
     *
     * @param blocked the value to set for userBlocked
     */
    public void setUserBlocked(boolean blocked) {
        // Always update our local flag
        userBlocked.set(blocked);

        // If provider is already initialized, forward the call
        if (initialized.get()) {
            // Before initialization only the local flag changes; the provider never sees that
            // earlier value.
            licenseProvider.setUserBlocked(blocked);
        }
    }

    public void shutdown() {
        // Shutdown does nothing if the provider was never created.
        if (initialized.get()) {
            licenseProvider.shutdown();
        }
    }
}
