/*
 * Stateless provider that LicenseManager tries first: every lifecycle call does nothing and it
 * never reports a block, so blocking rests on the manager's local flag.
 */
package com.lanmetia.nq.license.regular;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.license.LicenseProvider;

@Corporate
@Standalone
@Iot
@Lite
public class RegularLicenseProvider implements LicenseProvider {

    @Override
    public void initialize() {

    }

    @Override
    public boolean isUserBlocked() {
        return false;
    }

    @Override
    public void setUserBlocked(boolean blocked) {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public boolean isTrialProvider() {
        // Returning false makes LicenseManager skip this provider's isUserBlocked.
        return false;
    }
}
