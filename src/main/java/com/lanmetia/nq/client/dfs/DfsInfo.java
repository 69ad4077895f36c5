package com.lanmetia.nq.client.dfs;

import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * JNQ interface to DFS information.
 *
 */
@Corporate
@Keep
public class DfsInfo {
    
    /**
     * Prevent a creation of instances.
     */
    private DfsInfo() { }

    /**
     * Get referral information for JNQ internal MountParams
     *
     * @return list of referral entries
     */
    public static List<Entry> getReferralInfo() {
        List<Entry> res;
        
        try {
            // Static method, so no target object is passed.
            res = (List<Entry>)DfsClassInfo.GET_REFERRAL_INFO_EMPTY.invokeMethod(null);
        } catch (NqException e) {
            // Any reflection failure, including a build without DfsCache, yields an empty list
            // rather than an exception.
            res = new ArrayList<Entry>();
        }
        
        return res;
    } 
    
    /**
     * Get referral information for the given MountParams
     *
     * @param params Mount parameters
     * @return list of referral entries
     */
    public static List<Entry> getReferralInfo(MountParams params) {
        List<Entry> res;
        
        try {
            // The params are handed on as given; null handling is up to the target method.
            res = (List<Entry>)DfsClassInfo.GET_REFERRAL_INFO_MOUNTPARAMS.invokeMethod(null, params);
        } catch (NqException e) {
            // On failure callers get an empty list, never null from this path.
            res = new ArrayList<Entry>();
        }
        
        return res;
    }
}
