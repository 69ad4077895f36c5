package com.lanmetia.nq.license.trial;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.license.LicenseProvider;

/**
 * The trial licence provider, used by LicenseManager only when the regular provider is missing
 * from the build. It is fail-closed: it reports the user as blocked, holds no trial period and
 * nothing lifts the block.
 */
@Corporate
@Standalone
@Iot
@Lite
public class TrialProviderImpl implements LicenseProvider {

    /**
     * Nothing to prepare; the answers below are fixed.
     */
    @Override
    public void initialize() {
    }

    @Override
    public boolean isUserBlocked() {
        // Always true, so every user of a trial build is blocked.
        return true;
    }

    /**
     * The block cannot be lifted: the user stays blocked whatever the argument.
     */
    @Override
    public void setUserBlocked(boolean blocked) {
    }

    /**
     * Holds nothing to release.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public boolean isTrialProvider() {
        // Always true for this provider.
        return true;
    }
}
