package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of reusable objects.
 * When created with a validation interval, a monitor thread keeps the pool size
 * between the given minimum and maximum at the given intervals.
 * 
 * Implementing classes must define {@link #createObject()}.
 * An implementing class may return <code>null</code> from {@link #createObject()};
 * in that case {@link #borrowObject()} fails. Attempting to {@link #returnObject(Object)}
 * with <code>null</code> will return instantly.
 * 
 * @param <T> - object generic type.
 */
@Standalone
@Iot
@Lite
@Corporate
public abstract class ObjectPool<T> {

	//===========================================
	// Members
	//===========================================
	private ConcurrentLinkedQueue<T> pool;
	
	private CheckPoolConditions checkPoolThread;
	
	//===========================================
	// Methods
	//===========================================
	
	/**
	 * fixed pool creator
	 * create pool with minIdle objects
	 * @throws NqException
	 */
	protected ObjectPool(int minIdle) throws NqException{
		
		// The constructor calls the abstract createObject() before the subclass constructor has
		// run, so createObject() must not rely on subclass fields.
		initialize(minIdle);
	}
	
	/**
	 * dynamic pool creator
	 * create pool with minIdle objects and begin an idle monitor thread 
	 * that will manage the pool size
	 * @param minIdle: minimum pool size
	 * @param maxIdle: maximum pool size
	 * @param validationInterval: number of *seconds* between pool size checks  
	 */
	protected ObjectPool(int minIdle, int maxIdle, long validationInterval) throws NqException{
	
		// The pool is filled before the monitor starts, so its first check sees the initial
		// objects.
		initialize(minIdle);
		
		//create thread that check pool conditions
		this.checkPoolThread = new CheckPoolConditions(minIdle, maxIdle, validationInterval);
		this.checkPoolThread.start();	
	}
	
	/**
	 * thread that checks the pool size at given intervals
	 */
	private class CheckPoolConditions extends Thread{
		
		public final SyncObject  syncObj = 	new SyncObject();
		
		private volatile boolean threadStop;
		
		private int minIdle;
		private int maxIdle;
		private long validationInterval;
		
		/**
		 * create a pool monitor
		 * @param minIdle: minimum pool size
		 * @param maxIdle: maximum pool size
		 * @param validationInterval: number of *seconds* between pool size checks
		 */
		CheckPoolConditions(int minIdle, int maxIdle, long validationInterval){
			
			super();
			//save parameters
			this.minIdle = minIdle;
			this.maxIdle = maxIdle;
			this.validationInterval = validationInterval;
				
			//give thread meaningful name
			setName("ObjectPool");
			
			//let JVM exit if this thread remains alive
			setDaemon(true);			
		}

		/**
		 * stop check pool thread
		 */
		protected void stopCheckPoolThread() {
			
			this.threadStop = true;
		}

		@Override
		public void run() {
		
			TraceLog.get().enter("Starting CheckPoolThread: ", hashCode(), 700);		
			
			// Set here at start, a stop requested before the thread began running would be
			// overwritten and the loop would not end.
			this.threadStop = false;
		
			//loop until stopped  
			while (!this.threadStop) {
				
				try {											
						
					//sleep until next check (in milliseconds)
					syncObj.syncWait(this.validationInterval*1000);
						
				}				
				catch (InterruptedException e) {
					
				}								
				
				// The size is read once, so objects borrowed or returned during this pass are not
				// counted; the pool can briefly sit outside the min/max range until the next
				// check.
				int size = pool.size();
				
				if(size < this.minIdle){//need to add objects to pool
					
					// ====================
					//size = 7, min 9 max12  : 9-7 = 2
					//size = 10, min 9: no need to do anything
					
					int sizeToBeAdded = this.minIdle - size;
					
					for(int i=0;i<sizeToBeAdded;i++ ){
						
						// create object and put it in the queue
						T object = createObject();
						
						// check if we were able to create objects.
						if (null == object) {
							// A null from createObject() ends the monitor for good; the pool keeps
							// working, but its size is no longer managed.
							TraceLog.get().error("CheckPoolConditions stopped, createObject() failed", -23);
							
							// stop the pool from running.
							threadStop=true;
							
							break;
						}
						
						pool.add(object);												
					}				
				}
				else if (size > this.maxIdle) { // we have too much objects in the pool - remove some.
					
					// =================
					//size = 10, min = 7 max =8  : 10-8 = 2
					//size = 8, max 10 : no need to do anything
					
					int sizeToBeRemoved = size - this.maxIdle;
					
					// The queue is FIFO, so poll() drops the objects that have waited longest;
					// e.g. size 10, max 8 drops the two oldest.
					for(int i = 0;i < sizeToBeRemoved;i++ ){
						
						// poll will remove the most senior objects.
						pool.poll();
					}
				}
			}						
			
			TraceLog.get().exit(700);
		}
	}
	
	//=====================================================================================

	/**
	 * Get an idle object from the pool.
	 * If no idle object is available in the pool, one will be created.
	 * 
	 * Note: Implementation must accept a <code>null</code> object from {@link #createObject()}.
	 * 
	 * @return object instance - can not be <code>null</code>.
	 */
	public T borrowObject() {
		
		T object;
		
		// Idle objects are reused first; a new one is created only when the queue is empty, and it
		// is not counted against maxIdle.
		if (null != (object = this.pool.poll())) {
			return object;
		}

		object = this.createObject();
		
		if (null == object) {
			String err = "No object was returned from ObjectPool.";
			
			TraceLog.get().error(err, 10);
			// A null from createObject() is reported as a NullPointerException, so callers never
			// receive null.
			throw new NullPointerException(err);
		}
		
 		return object;
	}
	
	/**
	 * Return an object to the pool.
	 * 
	 * @param object The object to return to the pool.
	 */
	public void returnObject(T object) {
		
		// A null is dropped so the queue, which rejects nulls, never throws here.
		if (null == object) {
			return;
		}	
		
		this.pool.offer(object);
	}

	/**
	 * Shut down the ObjectPool
	 */
	public void shutdown() {
		
		TraceLog.get().enter(2000);
				
		// Only pools built with a validation interval have a monitor thread; a fixed pool has
		// nothing to stop.
		if (this.checkPoolThread != null) {
						
			// disable pool condition thread
			this.checkPoolThread.stopCheckPoolThread();	
			this.checkPoolThread.syncObj.syncNotify();
		}
		
		TraceLog.get().exit(2000);
	}

	/**
	 * Create a new instance of objects to be used by the ObjectPool.
	 * If object creation fails, this method should return <code>null</code>.
	 * This will cause {@link #borrowObject()} to fail with a {@link NullPointerException}.
	 * 
	 * @return An object feasible for the pool
	 */
	protected abstract T createObject();
	
	/**
	 * initialize
	 * sets the queue and creates minIdle number of objects
	 * 
	 * @param minIdle: pool initial size
	 * @throws NqException
	 */
	private void initialize(int minIdle) throws NqException{

		// initialize the queue
		this.pool =  new ConcurrentLinkedQueue<T>();

		// by default create the minimal number of objects (can grow if needed)
		for (int i = 0; i < minIdle; i++) {

			T object = createObject();
			
			// check if we were able to create object
			if (null == object) {
				// One failed creation aborts construction; objects already created are left to the
				// garbage collector.
				throw new NqException("Could not initialize objects pool, createObject() failed", -23);
			}

			pool.add(object);
		}
	}
}
