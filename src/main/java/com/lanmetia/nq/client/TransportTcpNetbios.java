/*
 * Opens a client transport to a server over NetBIOS on TCP by racing one connection thread per
 * candidate IP address, with 139 as the default port. connect resolves the two timeouts, resets
 * the shared connection flags, builds the NetBIOS name and starts the threads, then waits on
 * connectionGuard. The first thread to open a socket and complete the session request installs its
 * streams and socket, notifies the waiter and sets the connected flag, while any later thread
 * closes its own socket. connect returns true only if that flag is set when the wait ends.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;
import com.lanmetia.nq.netbios.NetbiosException;
import com.lanmetia.nq.netbios.NetbiosName;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@Corporate @Standalone @Iot @Lite 
/*
 * This implements the TCP transport services using NETBIOS over TCP (port 139 by default).
 */
class TransportTcpNetbios extends TransportTcp {

	public TransportTcpNetbios() {}
	
	/**
	 * Returns a fresh, unconnected instance rather than duplicating this one, so the copy starts
	 * with none of this transport's flags or socket.
	 */
	@Override
	public TransportTcpNetbios copy() {
		return new TransportTcpNetbios();
	}

	/**
	 * Fails at once, starting no thread, when the IP list is null, empty or has a null first
	 * entry; entries after the first are not null-checked, and initialMount, bytes and responseCb
	 * are not read here.
	 */
	@Override
	public boolean connect(InetAddress[] inputIps, final String serverName, ResponseCallback responseCb, 
			ConnectionBrokenCallback connectionBrokenCb, boolean initialMount, byte[] bytes, int port, MountParams mountParams) {
		TraceLog.get().enter(this + "; port = " + port + "; ips = " + Arrays.toString(inputIps), 700);
		if (null == inputIps || inputIps.length == 0 || null == inputIps[0]) {
			TraceLog.get().error("ip list is empty, cannot connect");
			TraceLog.get().exit(700);
			return false;
		}
		// Since we will be running on separate threads we need to get a copy of the array
		// of IPs 
		InetAddress[] ips = inputIps.clone();
    	
        // choosePort is given 139 as the NetBIOS fallback port.
        final int currentPort = choosePort(port, 139);
	    // Loads appropriate config parameters unless given by the mount parameters
	    long timeoutMillisTemp;
	    try {
	    	// A mount value of -1 means "read the configuration": -1 loads TRANSPORTTIMEOUT, while
	    	// 3000 is used as given; an NqException from the config falls back to 5000 ms.
	    	timeoutMillisTemp = (-1 == mountParams.transportTimeout) ? 
	    			Config.jnq.getInt("TRANSPORTTIMEOUT") : mountParams.transportTimeout;
	    }
	    catch (NqException ex) {
	    	TraceLog.get().error("Failed to get the value of TRANSPORTTIMEOUT, default will be used. Exception = ", ex);
	    	timeoutMillisTemp = 5000;
	    }
	    
	    // timeoutMillis bounds the whole wait for any thread to win, whereas connectionTimeout
	    // bounds each thread's own socket connect.
	    final long timeoutMillis = timeoutMillisTemp;

	    int connectionTimeoutTmp;
	    try {
	    	// The same -1 rule applies to the per-socket connect timeout, with 4000 ms as the
	    	// fallback.
	    	connectionTimeoutTmp = (-1 == mountParams.connectionTimeout) ? 
	    	    	Config.jnq.getInt("CONNECTION_TIMEOUT") : mountParams.connectionTimeout;
	    }
		catch (NqException ex) {
			TraceLog.get().error("Failed to get the value of CONNECTION_TIMEOUT, default will be used. Exception = ", ex);
			connectionTimeoutTmp = 4000;
	   	}
	    final int connectionTimeout = connectionTimeoutTmp;
	    
		// With a single transport type the outer loop runs once, so exactly one thread is tried
		// per IP.
		TransportType[] transportTypes = new TransportType[] {
				new TransportType(TYPE_NETBIOS, currentPort)
		};
	    // The flags are cleared before any thread starts, so that a connected flag left from an
	    // earlier session can neither skip the wait nor make each new thread discard its socket.
	    this.setConnected(false);	  // starting off assuming that not connected   
	    this.doDisconnect = false;
	    this.waitingDisconnect = false;
	    this.connectionBrokenCallback =  connectionBrokenCb;
        // The broken-connection callback must be a Server, or this cast throws ClassCastException;
        // the threads read this field for the SMB read timeout.
        this.server =  (Server)connectionBrokenCb;

	    NetbiosName name = null;
		try {
			// A name that NetbiosName rejects ends connect with false before any thread is
			// started.
			name = new NetbiosName(serverName, 32);
		} catch (final NetbiosException e) {
			TraceLog.get().error("NetbiosException = ",e);
			TraceLog.get().message("Transport hashCode = ", this.hashCode(), 2000);
			TraceLog.get().exit(700);
			return false;
		}		
		for (int x = 0; x < transportTypes.length; x++) {
			for (int z = 0; z < ips.length; z++) {
				try {
					TraceLog.get().message("Initializing ConnectionThread for ", ips[z], 700);
					// A thread that cannot be created or started is only logged, and the threads
					// for the remaining IPs still run.
					new Thread(
							new ConnectionThread(transportTypes[x], ips[z], name, connectionTimeout),
							"ConnectionThread-NETBIOS-" + getServer().getName() + "-" + z).start();
				} catch(Exception ex) {
					TraceLog.get().error("Unable to create thread: ", ex, 10, 0);
				}	    			
			}
		}
		try {
		synchronized (this.connectionGuard) {
			// Checking the flag under the lock before waiting means a thread that already won and
			// notified is not missed; the flag is checked again because wait also returns on
			// timeout or a spurious wakeup.
			if (!this.connected) {
				this.connectionGuard.wait(timeoutMillis);	
			}
			if (!this.connected) {
				TraceLog.get().exit("Transport " + this.getClass().getName() + " didn't connect", 2000);
				return false;
			}
			TraceLog.get().message("We connected. Transport hashCode = ", this.hashCode(), 2000);  
			TraceLog.get().exit(700);
			return true;
		}
		}
		catch(InterruptedException e) {
			TraceLog.get().message("Interrupted; Transport hashCode = ", this.hashCode(), 2000);
			   this.setConnected(false);
			   TraceLog.get().exit(700);
			   return false;		    
		}
	}

	
	/**
	 * Marks a transport type whose thread must run a NetBIOS session request after the TCP
	 * connect.
	 */
	static final int TYPE_NETBIOS               = 0x01;
	
	static final int SLEEP_WHEN_USING_PORT_139  = 250;
	
	static final int SLEEP_WHEN_NOT_USING_PORT_139  = 500;
	
	/**
	 * Runs one connection attempt against one IP and then competes with its sibling threads to
	 * become the transport's socket.
	 */
	private class ConnectionThread implements Runnable {
		TransportType transportType;
		InetAddress ip;
		NetbiosName name;
		int connectionTimeout;

	    public ConnectionThread(TransportType transportType, InetAddress ip, 
	    		NetbiosName name, int connectionTimeout) {
	    	TraceLog.get().message("ConnectionThread constructor; ip=", ip, 700);
	        this.transportType = transportType;
	        this.ip = ip;
	        this.name = name;
	        this.connectionTimeout = connectionTimeout;
	    }
	
	    public void run() {
	    	TraceLog.get().enter(this + "; ip = " + this.ip + "; port = " + this.transportType.port, 700);
	        Socket socket = null;
	        try {
		        socket = new Socket();		           
		    	socket.connect(new InetSocketAddress(ip, this.transportType.port),
		    			    connectionTimeout);
			    // The read timeout is taken from the server's SMB timeout and narrowed to int.
			    socket.setSoTimeout((int)  server.getSmbTimeout());
				
		    	if (this.transportType.type == TYPE_NETBIOS) {
		    		TraceLog.get().message("Starting SessionService with socket=" + socket + 
		    				", on ip=" + ip, 2000);
		    		// The session request runs before the socket is claimed, so a socket whose
		    		// session fails never becomes the transport socket; its exception leads to the
		    		// close below.
		    		SessionService.startSession(socket, ip, name);
		    	}  
	        	socket.setTcpNoDelay(true);
	        	socket.setPerformancePreferences(0,10,8);
	        	// Under the guard, the first thread to arrive while the flag is false wins; every
	        	// later thread sees connected and closes its own socket.
	        	synchronized (connectionGuard) {                 
	        		if (connected) { 
	        			socket.close();
	        			TraceLog.get().exit(700);
	        			return;
	        		}
	        		receiveStream = socket.getInputStream();
	        		sendStream = socket.getOutputStream();	                		
	    			setReceiving(true);
	                setSocket(new JnqSocket(socket));
	                TraceLog.get().message("Local socket=" + getSocket() + 
	                		"; receiveStream=" + receiveStream, 2000);
	        		
	                // Notifying before the flag is set still works, because the waiter cannot
	                // leave wait until this synchronized block exits, and by then connected is
	                // true.
	                connectionGuard.notify();
	                setConnected(true);
	                server.connectionBroke = false;
	            }
			} catch (final SocketTimeoutException ste) {
				TraceLog.get().error("Timeout trying to connect to ", ip, 10);
				setConnectionTimedout(true);
	        	TraceLog.get().caught(ste, 10);
	        	TraceLog.get().exit(700);
	        	return;
			} catch (final IOException e) {
				TraceLog.get().error("Invalid socket - not an error");
		        if (null != socket) {
		        	try {
		        		socket.close();
		        	} catch (final IOException ee) {}
		        }
	            TraceLog.get().exit(700);
	            return;
	        } catch (final Exception e) {
	            TraceLog.get().error("Exception = ", e, 10);
		        if (null != socket) {
		        	try {
		        		socket.close();				        		
		        	} catch (final IOException ee) {}
		        }
	        }        
	        TraceLog.get().exit(700);	        
	    }
	}

	@Override
	public String getShortTransportName() {
		return "NETBIOS";
	}	
	
	@Override
	public String toString() {
		return "TransportTcpNetbios [DestinationIp=" + getDestinationIp() + ""
				+ "; SourceIp=" + getSourceIp() + "; hashcode=" + hashCode() + "]";
	}
}
