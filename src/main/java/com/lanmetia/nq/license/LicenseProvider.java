/*
 * LicenseManager calls initialize once before other calls, reads isUserBlocked only for trial
 * providers, and forwards setUserBlocked and shutdown only after initialization.
 */
package com.lanmetia.nq.license;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public interface LicenseProvider {

    void initialize();

    boolean isUserBlocked();

    void setUserBlocked(boolean blocked);

    void shutdown();

    /**
     * True if this provider is a trial provider.
     */
    boolean isTrialProvider();


}
