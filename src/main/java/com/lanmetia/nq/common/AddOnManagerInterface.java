/*
 * The contract an add-on manager class fulfils: version, build and misc strings, and
 * getConfigName, which configAddOn resolves in the manager's own package.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface AddOnManagerInterface {
    String getAddOnVersion();

    String getAddOnBuildTime();

    String getAddOnMiscInfo();

    String getMinRequiredJnqVersion();

    String getMaxSupportedJnqVersion();

    String getConfigName();
}
