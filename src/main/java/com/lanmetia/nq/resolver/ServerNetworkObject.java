/*
 * Holds one server's IP address, host name and computer flag, plus a delete flag. The IP and
 * computer flag are set only at construction, while the host name can be replaced later.
 */
package com.lanmetia.nq.resolver;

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
public class ServerNetworkObject {

    private String serverIP;
    private String serverHost;
    /**
     * Starts false in the constructor and changes only through setIsDeleteFlag; nothing in this
     * class reads it except the getter and toString.
     */
    private boolean deleteFlag;
    private boolean isComputer;

    public ServerNetworkObject(String serverIP, String serverHost, boolean isComputer) {

        this.serverIP = serverIP;
        this.serverHost = serverHost;
        this.isComputer = isComputer;
        deleteFlag = false;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;

    }

    public boolean isComputer() {
        return isComputer;
    }

    public void setIsDeleteFlag(boolean status) {
        this.deleteFlag = status;
    }

    /**
     * Shows all four fields, including the delete flag's current value.
     */
    @Override
    public String toString() {
        return "ServerNetworkObject [serverIP=" + serverIP + ", serverHost=" + serverHost + ", deleteFlag="
                + deleteFlag + ", isComputer=" + isComputer + "]";
    }
}
