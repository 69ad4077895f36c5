package com.lanmetia.nq.client;

import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.common.CaptureInternal;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.IOException;
import java.util.LinkedList;

@Corporate
@Standalone
@Iot
@Lite
public abstract class TransportBase implements Transport {
    /**
     * Time to wait for polling the spooler queue for new entries.  After this 
     * time, the spooler will check again if it should exit.
     */ 
    public static final int SPOOLER_QUEUE_WAIT_TIME = 10000;
    /**
     * Uninterruptible time to wait for the transport to exit. 
     */
    public static final int TRANSPORT_TIME_TO_WAIT = 5000;
    
    /**
     * Uninterruptible time to wait for the socket connection to establish successfuly.
     */
    public static final int CONNECTION_TIME_TO_WAIT = 4000;
    
    // Description of the transport.  Set up in derived classes.
    protected String description;
    /**
     * Guarded by synchronizing on the queue object itself. Producers add and notify under that
     * monitor, and the spooler polls or waits under it.
     */
    protected java.util.Queue<SpoolerConsumer> queue = new LinkedList<SpoolerConsumer>();
	protected boolean receiving = false;
	protected CaptureInternal capture;
	protected int receivingRemain = 0;
    protected Server server = null;
    protected java.io.InputStream receiveStream;
    protected java.io.OutputStream sendStream;
    /**
     * Holds the fixed 4-byte session header that receivePacketLength reads before each packet.
     */
    protected byte[] recvHeaderdata = new byte[4];
    protected JnqSocket socket;
    /**
     * Only set through setConnectionTimedout. This class never resets it on reconnect.
     */
    protected boolean isConnectionTimedout = false; //is true if connection is disconnected due to ttl timeout
    protected volatile boolean supportsEncryption;

    protected boolean doReceive = false; //If this is set to true, then transport will spawn a receive
    //thread, which will listen for incoming requests
    
    protected int port = -1; //port number that transport should use, -1 means default

    /**
     * Every transport instance gets its own capture, and construction makes sure the shared
     * cleanup thread has been started.
     */
    protected TransportBase() {
        capture = new CaptureInternal();
        ServerCleanup.initializeCleanupThread();
    }
    
    public java.io.InputStream getInputStream() {
    	return receiveStream;
    }
    
	public void setDescription(String description) {
	    this.description = description;
	}

	public String getDescription() {
        return description;
    }

    /*
     * If this is set to true, then transport will spawn a receive thread, which will listen for incoming 
     * requests.
     */
    public void setDoReceive(boolean doReceive) {
        this.doReceive = doReceive;
    }

    public boolean getDoReceive() {
        return doReceive;
    }

    /**
     * One pending completion for the spooler. It holds the arguments to AsyncConsumer.complete so
     * that the call can run on the spooler thread rather than on the thread that received the
     * data.
     */
    static class SpoolerConsumer {
		AsyncConsumer consumer;
		Throwable status;
		int len;
		Object context;
		
		SpoolerConsumer (AsyncConsumer consumer, Throwable status, int len, Object context) {
			this.consumer = consumer;
			this.status = status;
			this.len = len;
			this.context = context;
		}
	}

    /**
     * Spooler.  Asynchronously calls clients when receiving a packet from server in asynchronous mode.  
     */
    public class Spooler implements Runnable {
    	/**
	     * Exit variable for spooler.  If this is set to true, then spooler thread will exit
	     */
	    private volatile boolean spoolerThreadExit = false;
	    
    	SpoolerConsumer spoolerObj = null;
    	
    	public void setSpoolerThreadExit(boolean spoolerThreadExit) {
    		TraceLog.get().enter("Setting spoolerThread to ", spoolerThreadExit, 700);
    		this.spoolerThreadExit = spoolerThreadExit;
    		TraceLog.get().exit(700);
    	}

		public void run() {
			TraceLog.get().enter(this, 700);
			// The loop only checks the exit flag between entries. After an idle wait, a stop
			// request is noticed within SPOOLER_QUEUE_WAIT_TIME (10 s).
			while (false == spoolerThreadExit) {
				spoolerObj = null; 
				//synch with respect to queue because more entries could have been added or removed
				//to out list
				synchronized (queue) { 
					//if queue has entries, continue processing them without going to sleep
					if (!queue.isEmpty()) {
						// Polling while holding the lock means each entry is taken by exactly one
						// spooler, even if several spoolers share this queue.
						spoolerObj = queue.poll(); //return the head of the queue AND REMOVE IT
					} else {	//no entries in queue, so we should sleep until another 
						//thread places an entry in the queue and notifies us
						try {
							// The timed wait lets the loop recheck spoolerThreadExit even when no
							// producer ever notifies. An interrupt is swallowed and the loop
							// simply goes round again.
							queue.wait(TransportBase.SPOOLER_QUEUE_WAIT_TIME);
						} catch (InterruptedException ex) {
							//restart
						}
					}
				}
				// The consumer is called outside the queue lock, so a slow complete() does not
				// block producers calling addToSpoolerQueue.
				if ((null != spoolerObj) && (false == spoolerThreadExit)) { //now process entry
					try {
						spoolerObj.consumer.complete(spoolerObj.status, spoolerObj.len, spoolerObj.context);
					} catch (NqException ex) {
						// A failing consumer is only logged, so one bad completion does not stop
						// the spooler thread.
						TraceLog.get().error("Unable to call complete()", ex, 10);
					}
				} else if ((null != spoolerObj) && ((true == spoolerThreadExit))) {
        			// An entry dequeued after exit was requested is dropped without calling its
        			// consumer.
        			TraceLog.get().message("Exiting Spooler with extra data = ", spoolerObj.context, 2000);
        		} 
			}
			TraceLog.get().exit(this, 700);
		}
	}

    /**
     * Adds an entry to the spooler queue.   
     *
     * @param consumer - the consumer to be associated with this operation
     * @param status - the status of the operation (usually null)
     * @param len - the amount of data read/written
     * @param context - method specific context 
     */
    public void addToSpoolerQueue(AsyncConsumer consumer, Throwable status, int len, Object context) {
        synchronized (queue) {
            queue.add(new SpoolerConsumer(consumer, status, len, context));
            // notifyAll wakes any spooler blocked in queue.wait, so the new entry is handled at
            // once rather than after the timeout.
            queue.notifyAll();
        }
    }
    
    public void setSupportsEncryption(boolean supportsEncryption) {
        this.supportsEncryption = supportsEncryption; 
        TraceLog.get().message("Setting initial encryption support flag for QUIC to " + this.supportsEncryption, 2000);
    }

	public boolean supportsEncryption() {
		return supportsEncryption;
	}
    
	/**
	 * Only clears the flag. Unread bytes of the current packet stay on the stream, and
	 * receivingRemain is left unchanged.
	 */
	public synchronized void discardReceive() {
		receiving = false;
	}
	
	public CaptureInternal getCapture() {
		return capture;
	}
	
	synchronized public int getReceivingRemain() {
		return receivingRemain;
	}
    
    public Server getServer() {
        return server;
    }

    public synchronized int receiveBytes(Buffer buffer, int offset, int count) throws NetbiosException {
        return receiveBytes(true, buffer, offset, count, false, false);
    }

    
    public synchronized int receiveBytes(Buffer buffer, int offset, int count, boolean isReadWrite, boolean isSmb100) throws NetbiosException {
        return receiveBytes(true, buffer, offset, count, isReadWrite, isSmb100);
    }
    
    /**
     * Capture is written per chunk. The end-of-packet capture marker is written only when
     * receivingRemain reaches exactly zero, so chunk counts must add up to the length from
     * receivePacketLength.
     */
    public synchronized int receiveBytes(boolean toCapture, Buffer buffer, int offset, int count, boolean isReadWrite, boolean isSmb100) throws NetbiosException {
    	try {
    		checkUserAccess();
    	} catch (NqException nq) {
    	    // A license block is reported to the caller as a NetbiosException with code -18.
    	    throw new NetbiosException("User access denied: " + nq.getMessage(), -18);
    	}
        SessionService.recvIntoBuffer( receiveStream, buffer.data, offset, count );
        // Both counters are reduced by the requested count, not by a measured byte count.
        // recvIntoBuffer is relied on to fill the full count or throw.
        receivingRemain -= count;
        buffer.remaining -= count;
        if (toCapture) {
            capture.capturePacketWritePacket(buffer.data, offset, count, isReadWrite, isSmb100, true);
    
            if(0 == receivingRemain) {
                capture.capturePacketWriteEnd();
            }
        }
        return count;
    }
    
    /**
     * Receives the 4 bytes of the smb header which contains the length of the packet received.
     * @throws NqException
     */
    public synchronized int receivePacketLength() throws NqException {
        // The receiving flag is set before the read, so it stays true even when the header read
        // fails and 0 is returned.
        receiving = true;
		int len;
		try {
			len = SessionService.recvHeader( receiveStream, recvHeaderdata );
		} catch (NqException ex) {
			//if the receive was cancelled or the socket has been closed, then locally we
			//get an error on the read from the socket, which is expected
			if (((-505 == ex.getErrCode()) || (false == isConnected()))) {
				return 0;
			} else { //otherwise, there was a different error
    			TraceLog.get().error("Cannot receive header: ", ex,
    									ex.getErrCode());
    			TraceLog.get().caught( ex );
				throw ex;
			}
		}
		// Seeds the byte countdown that receiveBytes and receiveEnd consume for this packet.
		receivingRemain = len;
		return len;
    }
    
    /**
     * Skip all the rest of the packet 
     * @param buffer
     * @throws NetbiosException 
     */
    public synchronized void receiveEnd(Buffer buffer ) throws NetbiosException {
            // Discards the unread bytes of the current packet so the next header read starts at a
            // packet boundary.
            SessionService.recvSkip( receiveStream, receivingRemain );
            receivingRemain = 0;
            if ( null != buffer ) {
            	buffer.remaining = 0;
            }
            receiving = false;
    }
    
    public synchronized void setReceivingRemaining(int remain) {
    	receivingRemain = remain;
    }

    /**
     * Checks whether this connection has been idle for longer than the given time
     * @param idleTime - allowed idle time in milliseconds
     */
    public boolean isTimeoutExpired(long idleTime) {
    	if ((null != server) && (server.getTtl() != 0)) {
    		return ( server.getTtl() + idleTime < System.currentTimeMillis());
    	} 
    	else {
    		return false;
    	}
    }
    
    /**
     * Receive all. Use in synchronized code only!!
     * @return allocated buffer to be deallocated by caller
     */
    public synchronized Buffer receiveAll() throws NqException {
    	checkUserAccess();
        // A 0 from a cancelled or closed receive goes on to allocate an empty buffer, and receives
        // zero bytes into it.
        int packetLen = receivePacketLength();
        
        Buffer buffer = Buffer.getNewBuffer( packetLen );
        		
        
        buffer.dataLen = packetLen;
        buffer.remaining = packetLen;
        // Reads the whole packet in one call. receivingRemain then reaches 0, which also closes
        // the capture record.
        receiveBytes( buffer, 0, buffer.dataLen );
        receiving = false;
        return buffer;
    }
    
    /**
     * Synchronously send the bytes to the server.
     *
     * In async applications, no other Client method should be called
     * during this Connection::send, ie this method should be enclosed
     * within a synchronized block.
     * 
     * @param buffer - intermediate send buffer
     * @param offset - offset of the start of data within smb packet, can be the
     * 	position where to write new data(reads) or position from where to get new data(writes)
     * @param packetLen - complete packet length
     * @param dataLen - length of the data to be transmitted
     * @param isReadWrite - true if this is a read or write, false otherwise
     * @throws NqException
     */
    public void send(byte[] buffer, int offset, int packetLen, int dataLen, boolean isReadWrite ) throws NqException {
        send(true, buffer, offset, packetLen, dataLen, isReadWrite);
    }

    public abstract boolean isSocketAlive();
    
    /**
     * Whether the connection was disconnected due to ttl timeout
     */
    public boolean isConnectionTimedout() {
		return isConnectionTimedout;
	}

	public void setConnectionTimedout(boolean isConnectionTimedout) {
		this.isConnectionTimedout = isConnectionTimedout;
	}

    /**
     * Writes the session header into the buffer and places the buffer on the stream
     * intended for this connection. A dead socket causes a disconnect.
     * 
     * @param toCapture - if the packet is to be captured
     * @param buffer - buffer to be sent
     * @param offset - buffer offset
     * @param packetLen - length of a new packet
     * @param dataLen - length of a data to sent
     * @param isReadWrite - true if this is a read or write, false otherwise
     * @throws NqException
     */
    public void send( boolean toCapture, byte[] buffer, int offset, int packetLen, int dataLen, boolean isReadWrite) throws NqException {
    	// A dead socket disconnects the transport before the -16 error is thrown, so callers get
    	// an already torn-down connection.
    	if( isSocketAlive() == false )
    	{
    		disconnect();
    		throw new NqException( "Socket is dead", -16 );
    	}
        if(toCapture) {
            // Captures from offset 4, the data after the session header that makeHeader fills in
            // next. The offset parameter is not used here.
            capture.capturePacketWritePacket(buffer, 4, dataLen, isReadWrite, false);
        }  
        // makeHeader returns the total length to put on the wire, which replaces dataLen.
        dataLen = SessionService.makeHeader( buffer, packetLen, dataLen );           
        SessionService.sendFromBuffer( sendStream, buffer, dataLen );            

        // Refreshes the server's last-activity time that isTimeoutExpired compares against. server
        // must be set before the first send.
        server.updateTtl();
    }

	// Sends remaining data without writing the header again. This 
    // method should be called after send is already done.
	public void sendTail(byte[] data, int offset, int dataLen, boolean isReadWrite, boolean isSmb100) throws NqException {
    	if( isSocketAlive() == false )
    	{
    		disconnect();
    		throw new NqException( "Socket is dead", -16 );
    	}
    	
    	try {
			// Writes the raw bytes with no session header. The length must already have been
			// counted in the packetLen given to the earlier send.
			sendStream.write(data, offset, dataLen);
		} catch (IOException ioe) {
			TraceLog.get().error("Socket error: ", ioe, 10, 0);
			throw new NetbiosException("Invalid socket: " + ioe.getMessage(), -504 );
		}

        // Copies the slice so the capture gets a zero-based array of exactly dataLen bytes.
        byte[] captureData = new byte[dataLen];
        System.arraycopy(data, offset, captureData, 0, dataLen);
        capture.capturePacketWritePacket(captureData, dataLen, isReadWrite, isSmb100);
	}
	
    public boolean isConnected() {
    	// Both the logical flag and a live socket are required. Clearing the flag reports the
    	// transport as disconnected even while the socket is open.
    	return connected && isSocketConnected();
    }
    
    public void setConnected(boolean isConnected) {
    	connected = isConnected;
    }
    
    volatile boolean connected = false;
    
    private boolean isSocketConnected() {
		if(getSocket() == null) {
			TraceLog.get().exit("Socket check: tcpSocket is null.", 700);
			return false;
		} else {
			if(getSocket().isConnected() == false) {
				TraceLog.get().exit("Socket check: tcpSocket is not connected.", 700);
				return false;
			}else {
				if(isSocketAlive() == false) {
					TraceLog.get().exit("Socket check: tcpSocket is connected but not alive:" + getSocket(), 700);
					return false;
				}else {
					TraceLog.get().exit("Socket check: tcpSocket is connected and alive." + getSocket(), 700);
					return true;
				}
			}
		}
	}
	
	public void setServer(Server server) {
		this.server = server;
	}
	
	public JnqSocket getSocket() {
		return socket;
	}
	
	public void setSocket(JnqSocket newSocket) {
		this.socket = newSocket;
	}

	public boolean isReceiving() {
		return receiving;
	}

	public void setReceiving(boolean receiving) {
		this.receiving = receiving;
	}

	/**
	 * Used to set a port number
     * @param port - port number
     */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Used to retrieve a given port number, usually on devices that have multiple ways of connecting to servers
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Returns the given port, or the default port if the given port is -1
	 * @param port
	 * @param defaultPort
	 */
	protected int choosePort(int port, int defaultPort) {
		return -1 == port?defaultPort:port;
	}
	
	/**
	 * Does a hard server disconnect only when isDisconnect is true. Failures are logged and not
	 * thrown.
	 */
	protected void serverHardDisconnect(Server server, boolean isDisconnect) {
		TraceLog.get().enter("isDisconnect=", isDisconnect, 700);
		if( isDisconnect )
        {
			try{
			server.disconnect( null, false,Boolean.TRUE/*hard*/ );
			} catch(NqException ex){
			TraceLog.get().error("Error disconnecting from server: ", ex, 2000, ex.getErrCode());
			}
        }
		TraceLog.get().exit(700);
	}
	

	/**
	 * checkUserAccess - checks if the user has access to the system
	 * 
	 * @throws NqException - thrown if user has no access due to expired trial period
	 */
	protected void checkUserAccess() throws NqException {
		// Called before every receive. When the user is blocked, it prints the notice and throws
		// -18.
		boolean isBlocked = com.lanmetia.nq.license.LicenseManager.getInstance().isUserBlocked();
        if (isBlocked) {
        	TraceLog.get().error("User access denied - trial period expired", 10);
        	System.err.println("================================================================");
        	System.err.println("                    TRIAL PERIOD EXPIRED                        ");
        	System.err.println("                                                                ");
        	System.err.println("  Your trial period has ended. Please contact support for     ");
        	System.err.println("  licensing information or to extend your trial period.       ");
        	System.err.println("================================================================");
        	throw new NqException("User access denied - user is blocked", -18);
        }
	}
	
	@Override
    public String toString() {
        return "TransportBase [class=" + this.getClass().getName() + ", connected=" + isConnected()
                + ", socket=" + socket
                + ", port=" + port
                + "]";
    }
}
