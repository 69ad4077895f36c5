/*
 * Shared result slot for enumeration threads: the first thread to finish sets the flag and the
 * iterator, and waiters block on resultsLock.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

import java.util.Iterator;

/**
 * Contains result of an enumeration
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class ResultContext {
    protected Iterator<String> resultsIterator = null;
    protected boolean isEnumFinished = false;
    protected NqException savedException = null;
    protected final Object resultsLock = new Object();

    /**
     * Reads the flag under the same lock its writers hold.
     */
    public boolean isFinished(){
        synchronized(resultsLock){
            return isEnumFinished;
        }
    }
}
