/*
 * Supplies fixed version details. Each getter of the version interface returns a constant literal,
 * with no lookup and no shared state.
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
public class JnqVersionBase implements JnqVersionInterface {
    @Override
    public String getJnqVersion() {
        return "1.0.2 - interactive debug";
    }

    @Override
    public String getJnqBuildTime() {
        return "Mon Dec 16 12:00:00 IST 2018";
    }

    @Override
    public String getJnqMiscInfo() {
        return "No additional information available";
    }

    /**
     * Add-ons are reported as fixed text here, whereas the derived class asks AddOnsManager at
     * call time.
     */
    @Override
    public String getJnqAddOns() {
        return "No add-ons";
    }
}
