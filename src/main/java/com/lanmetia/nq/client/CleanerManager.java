/*
 * Runs one daemon thread that cleans up Mount, File and Directory objects after the garbage
 * collector finds them unreachable. addPhantomReference wraps each such object in a phantom
 * reference tied to the shared queue. It stores that reference in a map keyed by the object's hash
 * code. run takes references off the queue and cleans only those still in the map, removing each
 * from the map first. stopRunning ends the loop at a later poll.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Corporate
@Standalone
@Iot
@Lite
public class CleanerManager extends Thread {
    private boolean stopRunning = false;
    private static CleanerManager singleInstance;
    public static final ReferenceQueue<Object> REF_QUEUE = new ReferenceQueue<>();
    /**
     * Keeping the references here keeps them reachable, and a phantom reference that is itself
     * collected is never enqueued. A second resource with the same hash code replaces the earlier
     * entry.
     */
    private static final Map<Integer, JnqPhantomReference> PHANTOM_MAP = new ConcurrentHashMap<>();
    private static final int TIME_OUT = 200; // ms

    private CleanerManager() {
        //Daemon thread so that it does not keep the application alive
        setDaemon(true);
        // The thread starts inside the constructor, so the first getInstance call launches the
        // cleaner.
        start();       
    }

    public static synchronized CleanerManager getInstance() {
        if(null == singleInstance) {
            singleInstance = new CleanerManager();
        }
        
        return singleInstance;
    }

    public void addPhantomReference(Object resource) {
        TraceLog.get().enter("resource = " + resource, 2000);
        try {
            // Objects of any other type are ignored without logging.
            if(resource instanceof Mount) {
                PHANTOM_MAP.put(resource.hashCode(), new MountPhantomReference((Mount)resource, REF_QUEUE));
            }
            else if(resource instanceof File) {
                PHANTOM_MAP.put(resource.hashCode(), new FilePhantomReference((File)resource, REF_QUEUE));
            }
            else if(resource instanceof Directory) {
                PHANTOM_MAP.put(resource.hashCode(), new DirectoryPhantomReference((Directory)resource, REF_QUEUE));
            }
        } catch(Exception e) {
            TraceLog.get().caught(e, 2000);
            TraceLog.get().error(e.toString(), 2000);
        }
        TraceLog.get().exit(2000);
    }
    
    public void stopRunning() {
        stopRunning = true;
    }
    
    @Override
    public void run() {
        TraceLog.get().enter(2000);
        while(!stopRunning) {
            try {
                // The 200 ms timeout lets the loop recheck the stop flag instead of blocking
                // forever on an empty queue.
                JnqPhantomReference phantomRef = (JnqPhantomReference) CleanerManager.REF_QUEUE.remove(TIME_OUT);
                if(null == phantomRef) {
                    continue;
                }
                TraceLog.get().message("REF_QUEUE returned " + phantomRef, 2000);
                
                if(CleanerManager.PHANTOM_MAP.containsKey(phantomRef.getReferentHashCode())) {
                    CleanerManager.PHANTOM_MAP.remove(phantomRef.getReferentHashCode());
                    TraceLog.get().message("Cleaning " + phantomRef.getReferentHashCode());
                    phantomRef.clean();
                }
            } catch (Exception e) {
                TraceLog.get().caught(e);
                TraceLog.get().error(e.getMessage());
            }
        }
        TraceLog.get().exit(2000);
    }

    public static Map<Integer, JnqPhantomReference> getPhantomList() {
        return PHANTOM_MAP;
    }
}
