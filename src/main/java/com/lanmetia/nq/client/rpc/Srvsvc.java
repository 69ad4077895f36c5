package com.lanmetia.nq.client.rpc;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Iterator;
import java.util.List;

/**
 *
 * The Srvsvc class is the JNQ entry-point class for the Server Service RPC interface. It can be used for browsing the
 * shares provided by a server.<br>
 *
 * A Srvsvc instance can be constructed as follows: <br>
 * &nbsp; Srvsvc(String server) - Constructor uses the default credentials. <br>
 * &nbsp; Srvsvc(String server, Credentials creds) - Constructor uses the specified credentials. <br>
 *
 */

@Corporate
@Standalone
@Keep
public class Srvsvc extends SrvsvcInternal {
    /**
     * Used as a sentinel meaning "to the end of the list", not as a real count.
     */
    private static final int MAX_NUM_OF_SHARES = -1;

    /**
     * Srvsvc constructor
     *
     * @param server to perform the connection to. The server could be either dns name or IP.
     * @throws NqException if there is an error constructing the mount object
     */
    public Srvsvc(String server) throws NqException {
        super(server);
    }

    /**
     * Srvsvc constructor
     *
     * @param server to perform the connection to. The server could be either dns name or IP.
     * @param creds credentials
     * @throws NqException if there is an error constructing the mount object
     */
    public Srvsvc(String server, Credentials creds) throws NqException {
        super(server, creds);
    }

    /**
     * Srvsvc constructor
     *
     * @param server to perform the connection to. The server could be either dns name or IP.
     * @param creds credentials
     * @param mountParams mount parameters
     * @throws NqException if there is an error constructing the mount object
     */
    public Srvsvc(String server, Credentials creds, MountParams mountParams) throws NqException {
        super(server, creds, mountParams);
    }

    /**
     * shareEnum
     *
     * @return iterator to iterate through the list of shares on this server.
     * @throws NqException if an error occurs
     */
    @Override
    public Iterator shareEnum() throws NqException {
        return super.shareEnum();
    }

    /**
     * getSharesList
     *
     * @return list of shares on this server.
     * @throws NqException if an error occurs
     */
    public List<Share.Info> getSharesList() throws NqException {
        TraceLog.get().enter(200);
        List<Share.Info> sharesList = getInternalShareList();
        TraceLog.get().exit("Number of shares returned: ", sharesList.size(), 200);
        return sharesList;
    }

    /**
     * getSharesList
     *
     * @param startShare start index
     * @return list of shares on this server.
     * @throws NqException if an error occurs
     */
    public List<Share.Info> getSharesList(int startShare) throws NqException {
        return getSharesList(startShare, MAX_NUM_OF_SHARES);
    }

    /**
     * getSharesList
     *
     * @param startIndex start index
     * @param endIndex end index
     * @return list of shares on this server.
     * @throws NqException if an error occurs
     */
    public List<Share.Info> getSharesList(int startIndex, int endIndex) throws NqException {
        TraceLog.get().enter("startIndex = " + startIndex + ", endIndex = " + endIndex,
                200);

        List<Share.Info> sharesList = getInternalShareList();
        // Clamping to the list size keeps an end index past the last share from failing; a
        // negative end index stays negative.
        endIndex = Math.min(sharesList.size(), endIndex);
        List<Share.Info> subList = null;
        try {
            // With one argument the end index arrives as -1 and survives the clamp, so this branch
            // returns every share from the start index on.
            if(endIndex == MAX_NUM_OF_SHARES)
                subList = sharesList.subList(startIndex, sharesList.size());
            else
                subList = sharesList.subList(startIndex, endIndex);
        } catch (IndexOutOfBoundsException|IllegalArgumentException e) {
            // A negative start, a start past the end, or a start greater than the end (including
            // ends below -1) becomes an NqException with code -20 instead of a runtime exception.
            throw new NqException(e.getMessage(), e, -20);
        }
        TraceLog.get().exit("Number of shares returned: ", subList.size(), 200);
        // The result is a view of the list returned by getInternalShareList, not an independent
        // copy.
        return subList;
    }
}
