/*
 * Disposes native resources once the Java objects they belong to become phantom-reachable, using
 * one daemon thread, and disposes all remaining resources at JVM shutdown. register wraps an
 * object and its resource in a phantom reference that adds itself to a shared synchronized set and
 * is enqueued on a shared queue. The collector thread takes references from the queue and calls
 * cleanUp, which disposes the resource only if it removed the reference from the set, so each
 * reference disposes at most once. The shutdown hook clears the running flag, runs pending tasks,
 * cleans up every remaining reference and unloads the native library.
 */
package com.jniwrapper;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class n 
{
	/**
	 * Without a collector thread, registers a shutdown hook bound to this collector and starts the
	 * thread.
	 */
	private n()
    {
    	if(thread == null)
    	{
	        Runtime.getRuntime().addShutdownHook(new Thread("JNIWrapper.ShutdownHook")
			{
	
				private final n collector;
	
				
	    		{
	    			collector = n.this;
	    		}

				public final void run()
		        {
		            shutdown(collector);
		        }
			});
	        startThread();
    	} else
    	if(!running)
    	{
	        if(thread.isAlive())
	        {
	            try
	            {
	                // Waits at most one second; a thread still alive afterwards is treated like an
	                // interrupt and reported as IllegalStateException.
	                thread.join(1000L);
	                if(thread.isAlive())
	                {
	                    throw new InterruptedException();
	                }
	            }
	            catch(InterruptedException ex)
	            {
	                throw new IllegalStateException("Unnable to restart NativeResourceCollector thread.");
	            }
	        }
	        startThread();
    	}
    }

    /**
     * A null resource is rejected. The new reference adds itself to the set in its constructor,
     * which keeps it reachable until it is enqueued.
     */
    public final void register(Object referent, Disposable resource)
    {
        if(resource == null)
        {
            throw new IllegalArgumentException("Native resource should not be null");
        } else
        {
            new NativeResourceReference(referent, resource);
            return;
        }
    }

    /**
     * Creates the collector on the first call and returns the same instance afterwards.
     */
    public static n getInstance()
    {
        if(instance == null)
        {
            instance = new n();
        }
        return instance;
    }

    private void startThread()
    {
        thread = new Thread()
		{
            private final n collector;

			
            {
            	collector = n.this;
            }

            public final void run()
            {
                // Both loops check the running flag; an interrupt while waiting is logged at debug
                // level, and waiting resumes while the flag stays set.
                while(isRunning(collector)) 
				{
	                try
	                {
	                    while(isRunning(collector)) 
	                    {
	                        NativeResourceReference reference;
	                        if((reference = (NativeResourceReference)getQueue(collector).remove()) != null)
	                        {
	                            try
	                            {
	                                // A failing cleanup is logged and does not stop the thread.
	                                reference.cleanUp();
	                            }
	                            catch(Throwable t)
	                            {
	                                getLogger().error("", t);
	                            }
	                        }
	                    }
	                }
	                catch(InterruptedException ex)
	                {
	                    getLogger().debug("", ex);
	                }
                }
            }
        };
        // As a daemon, the thread does not keep the JVM alive; running is set before start, so the
        // loops begin.
        thread.setDaemon(true);
        thread.setName(getClass().getName());
        running = true;
        thread.start();
    }

    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Runs the pending tasks, disposes all registered resources and unloads the native library
    static void shutdown(n collector)
    {
        // Clearing running first makes the collector loops stop at their next check.
        collector.running = false;
        LinkedList tasks;
        synchronized(collector.pendingTasks)
        {
            // Tasks run on a copy while the list lock is held; a failing task is logged and the
            // rest still run.
            for(Iterator itr = (tasks = new LinkedList(collector.pendingTasks)).iterator(); itr.hasNext(); ) 
            {
                Runnable task = (Runnable) itr.next();
                try
                {
                    task.run();
                }
                catch(Exception exception)
                {
                    LOG.error("", exception);
                }
            }
        }
        Set references;
        synchronized(collector.references)
        {
            // The set is copied under its lock and cleaned up outside it, because cleanUp takes
            // the same lock to remove itself.
            references = new HashSet(collector.references);
        }
        for(Iterator itr2 = references.iterator(); itr2.hasNext();) 
        {
            NativeResourceReference reference = (NativeResourceReference)itr2.next();
            try
            {
                reference.cleanUp();
            }
            catch(Throwable exception)
            {
                LOG.error("", exception);
            }
        }
        synchronized(collector.references)
        {
            collector.references.clear();
        }
        // The native library is unloaded only after every remaining resource has been disposed.
        Library.unloadNativeLibrary();
    }

    static boolean isRunning(n collector)
    {
        return collector.running;
    }

    static ReferenceQueue getQueue(n collector)
    {
        return collector.queue;
    }

    static Logger getLogger()
    {
        return LOG;
    }

    static Set getReferences(n collector)
    {
        return collector.references;
    }

    private Set references;
    private ReferenceQueue queue;
    private boolean running;
    private Thread thread;
    /**
     * Tasks that shutdown runs before it disposes resources.
     */
    private final List pendingTasks = Collections.synchronizedList(new LinkedList());
    private static final Logger LOG = LoggerFactory.getLogger(n.loggerClass == null ? (n.loggerClass = loadClass("com.jniwrapper.n")) : n.loggerClass);
    private static n instance;
    private static Class loggerClass;

    
    {
        references = Collections.synchronizedSet(new HashSet());
        queue = new ReferenceQueue();
        running = false;
        thread = null;
    }

    /**
     * Phantom reference pairing a referent with its resource; it joins the shared set when built
     * and leaves it in cleanUp, called by the collector thread or by shutdown.
     */
    private final class NativeResourceReference
        extends PhantomReference
    {
        private Disposable resource;
        private final n owner;

        public final void cleanUp()
        {
            boolean remove;
            Set set;
            synchronized(set = n.getReferences(owner))
            {
                // Removal under the set lock decides who disposes: only the caller that actually
                // removed the reference calls dispose, so a reference reached by both the thread
                // and shutdown disposes once.
                remove = n.getReferences(owner).remove(this);
            }
            if(remove) 
			{
	            NativeResourceReference resourceReference = this;
	            if(resource != null)
	            {
	                resourceReference.resource.dispose();
	            }
            }
            return;
        }
        
        public NativeResourceReference(Object referent, Disposable resource)
        {
        	// Registered with the collector's queue, onto which it is enqueued once the referent
        	// becomes phantom-reachable.
        	super(referent, getQueue(n.this));
			owner = n.this;
            this.resource = resource;
            Set set;
            synchronized(set = n.getReferences(n.this))
            {
                n.getReferences(n.this).add(this);
            }
        }

    }

}
