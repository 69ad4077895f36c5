/*
 * Carries a resolved symbolic link target: the server, the share and the path within the share
 * that the link points to, set once at construction and read through getters.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Lite
@Iot
@Standalone
@Corporate

@Keep
public class SymbolicLinkTargetResult {
    

    private String server;
    private String share;
    private String localPath;
    
    /**
     * Protected, so built within the package or by subclasses; values are stored unchecked, and
     * localPath is empty when the target is a share root.
     */
    protected SymbolicLinkTargetResult(String server, String share, String localPath) {
        this.server = server;
        this.share = share;
        this.localPath = localPath;
    }

    public String getServer() {
        return server;
    }
    
    public String getShare() {
        return share;
    }
    
    public String getLocalPath() {
        return localPath;
    }
    
    @Override
    public String toString() {
        return "SymbolicLinkTargetResult [server=" + server + ", share=" + share + ", localPath=" + localPath + "]";
    }
}
