/*
 * Callback interface whose single method is handed the list of ServerNetworkObject entries for
 * servers that were found.
 */
package com.lanmetia.nq.resolver;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.List;

@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface ServerCallback {
    void retrieve(List<ServerNetworkObject> foundServers);
}
