/*
 * Thread that makes one attempt, with a single credential, to enumerate the domains known to the
 * server dcName over SAMR, and publishes a non-empty result into a shared ResultContext. It
 * creates a SAMR object, obtains a server handle with OPEN_POLICY, enumerates, and then closes the
 * handle and the pipe. It checks the context both before starting and after cleanup, so a thread
 * that lost the race publishes nothing.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.rpc.Handle;
import com.lanmetia.nq.client.rpc.SamrClassInfo;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;

import java.util.Iterator;

@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class SamrEnumerateDomainsInAServerThread extends Thread {

    private String dcName;
    private Credentials credentials;
    private MountParams mountParams;
    private ResultContext rc;


    public SamrEnumerateDomainsInAServerThread(String dcName, Credentials credentials, MountParams mountParams, ResultContext rc, int threadNumber){
        this.dcName = dcName;
        this.credentials = credentials;
        this.mountParams = mountParams;
        this.rc = rc;
        // threadNumber only distinguishes sibling threads in the name that the trace messages
        // print.
        this.setName("SamrEnumerateDomainaInServerThread (" + threadNumber + ")");
    }

    @Override
    public void run(){
        TraceLog.get().enter("dcName = " + this.dcName,
        ", credentials = " + this.credentials + ", mountParams = " + this.mountParams,
        200);
        if (rc.isFinished()){
            TraceLog.get().exit("Terminating thread: " + this.getName() + ", enumaration was finished",
                200);
            return;
        }

        Object samr = null;
        Handle serverHandle = null;
        Iterator<String> res = null;

        try{
            samr = SamrClassInfo.CONSTRUCTOR_MOUNT_PARAMS.newInstance(dcName, credentials, mountParams);
            // A null samr or handle left by an earlier failure tells the finally block what to
            // close.
            serverHandle = (Handle)SamrClassInfo.OPEN_POLICY.invokeMethod(samr);
            res = (Iterator<String>)SamrClassInfo.ENUMERATE_DOMAIN_IN_A_SERVER.invokeMethod(samr, serverHandle);
        }
        catch (NqException e){
            TraceLog.get().message("Error in samr.enumerateDomainaInServer = ", e, 2000);
        }
        finally{
            // Cleanup runs even after a failure; the handle is closed before the pipe of the samr
            // object that produced it, and each close failure is only logged.
            if (null != samr){
                if  (null != serverHandle){
                    try{
                        SamrClassInfo.CLOSE.invokeMethod(samr, serverHandle);
                    }
                    catch (NqException e){
                        TraceLog.get().message("Failed tp close the server handle: " + serverHandle,
                        2000);
                    }
                }
                try{
                    SamrClassInfo.CLOSE_PIPE.invokeMethod(samr);
                }
                catch (NqException e){
                    TraceLog.get().message("Failed tp close the SAMR pipe: " + samr, 2000);
                }
            }
        }
        // Rechecked after cleanup because another thread may have published while this one was
        // working.
        if (rc.isFinished()){
            TraceLog.get().exit("Terminating thread: " + this.getName() + ", enumaration was finished",
                200);
            return;
        }
        if (res != null && res.hasNext()){
            TraceLog.get().message("got results", 2000);
            synchronized (rc.resultsLock){
                // Another thread may have won between the check above and taking the lock; this
                // result is then dropped.
                if (rc.isEnumFinished){
                    return;
                }
                rc.isEnumFinished = true;
                rc.resultsIterator = res;
                // Wake up the main thread.
                rc.resultsLock.notifyAll();
                TraceLog.get().exit("res = " + res, 200);
                return;
            }
        }
    }
}
