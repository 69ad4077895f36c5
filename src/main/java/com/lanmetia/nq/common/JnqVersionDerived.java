/*
 * Reports version details in which version, build time and build-environment text are hard-coded
 * literals. Only the add-on list is fetched, from AddOnsManager, on each call.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class JnqVersionDerived implements JnqVersionInterface {

    @Override
    public String getJnqVersion() {
        return "JNQ-2.7.6";
    }

    @Override
    public String getJnqBuildTime() {
        return "16-September-2026 09:21:37";
    }

    @Override
    public String getJnqMiscInfo() {
        return "created-By = /opt/jdk1.8.0_271, Built-By = root";
    }

    /**
     * The result is not cached, so it reflects whatever AddOnsManager returns at the moment of the
     * call.
     */
    @Override
    public String getJnqAddOns() {
        return AddOnsManager.getAddOns();
    }
}
