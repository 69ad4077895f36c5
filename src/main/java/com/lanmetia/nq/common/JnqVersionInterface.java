/*
 * Declares four text getters describing a build: version, build time, miscellaneous info and
 * add-ons.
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
public interface JnqVersionInterface {
    String getJnqVersion();
    String getJnqBuildTime();
    String getJnqMiscInfo();
    String getJnqAddOns();
}
