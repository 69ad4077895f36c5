/*
 * Worker thread that tries each credential in turn to enumerate either servers or domains through
 * the Rap methods. It publishes the first non-empty result into a shared ResultContext and wakes
 * the waiting thread. Several such threads can share one context: whichever publishes first sets
 * the finished flag, and the others stop at their next loop check. A failure with the supplied
 * credentials is kept and stored in the context after the loop.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;

@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class RapThread extends Thread{
    private String threadName;
    private String domainName;
    private String serverName;
    private ArrayList<Credentials> credsList;
    private Credentials suppliedCreds;
    private boolean enumServers;
    private ResultContext rc;

    public RapThread(String threadName,
    String domainName,
    String serverName,
    ArrayList<Credentials> credsList,
    Credentials suppliedCreds,
    boolean enumServers,
    ResultContext rc){
        this.threadName = threadName;
        this.domainName = domainName;
        this.serverName = serverName;
        this.credsList = credsList;
        this.suppliedCreds = suppliedCreds;
        this.enumServers = enumServers;
        this.rc = rc;
    }
    @Override
    public void run(){
        TraceLog.get().enter("Thread: " + this.threadName + ": domainName = " + this.domainName,
        ", serverName = " + this.serverName + ", credsList = " + this.credsList + ", suppliedCreds = " + this.suppliedCreds,
        200);

        Iterator<String> res = null;
        NqException savedException = null;
        for (Credentials cred : credsList) {
            // Checked before each attempt so that a thread stops as soon as another one has
            // published results.
            if (rc.isFinished()) {
                TraceLog.get().exit("Terminating thread: " + threadName + ", enumaration was finished",
                    200);
                return;
            }
            try{
                if (this.enumServers){
                    res = (Iterator<String>)RapClassInfo.RAP_ENUMERATE_SERVER.invokeMethod(null, domainName, serverName, cred);
                }
                else{
                    res = (Iterator<String>)RapClassInfo.RAP_ENUMERATE_DOMAINS.invokeMethod(null, domainName, serverName, cred);
                }
            }
            catch (NqException e) {
                TraceLog.get().message("Thread: " + this.threadName + "Error = ", e, 2000);
                // This is a reference comparison, so only failures of the supplied credentials
                // object are kept; failures with other list entries are only logged.
                if (cred == this.suppliedCreds) {
                    savedException = Network.saveException(e);
                }
                continue;
            }
            if (res != null && res.hasNext()){
                TraceLog.get().message("Thread: " + this.threadName + " got results",
                2000);
                synchronized (rc.resultsLock) {
                    // Rechecked under the lock because another thread may have published between
                    // the unlocked isFinished check and here; the loop then reaches that check and
                    // returns.
                    if (rc.isEnumFinished) {
                        continue;
                    }
                    rc.isEnumFinished = true;
                    rc.resultsIterator = res;
                    // Wake up the main thread.
                    rc.resultsLock.notifyAll();
                    TraceLog.get().exit("Thread: " + this.threadName + ", " + res,
                    200);
                    return;
                }
            }
        }
        if (null != savedException) {
            // Written whether or not another thread already published results, and only when the
            // supplied credentials failed.
            synchronized (rc.resultsLock){
                rc.savedException = Network.saveException(savedException);
            }
        }
        TraceLog.get().exit(200);
    }
}
