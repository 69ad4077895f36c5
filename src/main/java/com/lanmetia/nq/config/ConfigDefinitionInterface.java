/*
 * Contract for types that expose their configuration parameters as a map from String names to
 * Config.Param values.
 */
package com.lanmetia.nq.config;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Map;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface ConfigDefinitionInterface {
	public Map<String, Config.Param> getProperties();
}
