/*
 * Opens a client transport over socket channels by racing connection threads across the candidate
 * IPs, with 445 as the default port. connect pairs each IPv4 address with the IPv4 transport type
 * and every other address with the IPv6 type, starts one ConnectionThread per pair, then waits on
 * connectionGuard for up to the transport timeout. Each thread connects its channel within the
 * connection timeout. Under connectionGuard, the first thread to find the transport unconnected
 * installs its streams and JnqSocket, notifies the waiter and sets connected, and later threads
 * close their channels. No session request is made after the connect.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Corporate @Standalone @Iot @Lite 
 class TransportTcpNio extends TransportTcp {

	/**
	 * Makes one connect attempt to one address and port, then competes under connectionGuard to
	 * become the transport's socket.
	 */
	class ConnectionThread implements Runnable {
		TransportType transportType;
		InetAddress ip;
		int connectionTimeout;

        public ConnectionThread(TransportType transportType, InetAddress ip, int connectionTimeout) {
        	TraceLog.get().message("ConnectionThread constructor; ip=", ip, 700);
            this.transportType = transportType;
            this.ip = ip;
            this.connectionTimeout = connectionTimeout;
        }

        /**
         * Closes the channel while tolerating null and ignoring IOException, so each failure path
         * can release the channel without a second exception.
         */
        private void closeChannel(JnqSocketChannel channel) {
            if (null != channel) {
                try {
                    channel.close();
                } catch (final IOException e) {}
            }
        }

        public void run() {
        	TraceLog.get().enter(this + "; ip = " + ip + "; port = " + transportType.port, 700);
	        JnqSocketChannel  socketChannel = null;
	        InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, transportType.port);
	        try {
	            socketChannel = new JnqSocketChannel();
	            // The connect returns a Future, and waiting on it for connectionTimeout
	            // milliseconds turns the asynchronous connect into a blocking one with a time
	            // limit.
	            Future<Void> connectFuture = socketChannel.get().connect(inetSocketAddress);
	            connectFuture.get(connectionTimeout/*milliseconds*/, TimeUnit.MILLISECONDS);
	        } 
	        catch (IOException ioe) {
	        	closeChannel(socketChannel);
	        	String err = "Unable to connect to socket channel; ip=" + ip; 
	        	TraceLog.get().error(err, 10);
	        	throw new RuntimeException(err);
	        }
	        catch (InterruptedException e) {	        	
	        	closeChannel(socketChannel);
	        	String err = "Unable to connect to socket channel; ip=" + ip; 
	        	TraceLog.get().error(err, 10);
	        	throw new RuntimeException(err);
	        }
	        catch (ExecutionException ee) {
	        	closeChannel(socketChannel);
	        	   throw new RuntimeException(ee);
	        }
	        catch (TimeoutException toe) {
	        	closeChannel(socketChannel);
		           throw new RuntimeException(toe);
		    }

	        try {
	        	TraceLog.get().message("socket = " + socketChannel + ", timeout=" + connectionTimeout, 700);        	
	        	// Only the first thread to get here while connected is false installs its channel;
	        	// any later one finds the flag set and closes its channel.
	        	synchronized (connectionGuard) {                   
	                if (connected) {
	                	socketChannel.close();
	                	TraceLog.get().exit(700);
	                	return;
	                }
	                receiveStream = socketChannel.getInputStream();
	                sendStream = socketChannel.getOutputStream();
	                setReceiving(true);
	                setSocket(new JnqSocket(socketChannel));
	                TraceLog.get().message("Local socket=" + getSocket() + 
            		"; receiveStream=" + receiveStream, 2000);
	                
	                // The notify is safe before connected is set, because the waiter wakes only
	                // after this synchronized block releases the lock.
	                connectionGuard.notify();
	                connected = true;
	                server.connectionBroke = false;
	            }	        
			} catch (final SocketTimeoutException ste) {
	        	TraceLog.get().error(this + "; Timeout trying to connect to " + ip + 
	        			"; exception=" + ste, 10); 
	        	setConnectionTimedout(true);
	        	TraceLog.get().exit(700);
	        	return;
			} catch (final IOException e) {
	            TraceLog.get().error("Invalid socket; e=" + e);
	            try {
	            	socketChannel.close();
				} catch (final IOException e1) {}
	            TraceLog.get().exit(e, 700);
	            return;
	        } catch (final Exception e) {
	            TraceLog.get().error("Exception = ", e, 10);
	            try {
	            	socketChannel.close();				        		
				} catch (final IOException e1) {}
	        }
	        
	        TraceLog.get().exit(700);
        }
    }

	public TransportTcpNio() {}
	
	/**
	 * Returns a new, unconnected transport that shares no channel or flags with this one.
	 */
	@Override
	public TransportTcpNio copy() {
		return new TransportTcpNio();
	}
 
	/**
	 * Returns false without starting any thread when the IP list is null, empty or has a null
	 * first entry.
	 */
	@Override
	public boolean connect(InetAddress[] inputIps, String serverName, ResponseCallback responseCallback,
			ConnectionBrokenCallback connectionBrokenCallback, final boolean initialMount, 
			byte[] bytes, final int port, MountParams mountParams) {
		TraceLog.get().enter(700);
		TraceLog.get().message(this + "; port = " + port + "; ips = " + Arrays.toString(inputIps), 2000);
		if (null == inputIps || inputIps.length == 0 || null == inputIps[0]) {
			TraceLog.get().error("ip list is empty, cannot connect");
			TraceLog.get().exit(700);
			return false;
		}
		// Since we will be running on separate threads we need to get a copy of the array
		// of IPs
        InetAddress[] ips = inputIps.clone();
    	
        // choosePort is given 445 as the fallback port for direct TCP.
        final int currentPort = choosePort(port, 445);
	    // Loads appropriate config parameters unless given by the mount parameters
	    long timeoutMillisTemp;
	    try {
	    	// A mount value of -1 defers to TRANSPORTTIMEOUT in the configuration, with 5000 ms
	    	// used if that lookup throws; any other value is used directly.
	    	timeoutMillisTemp = (-1 == mountParams.transportTimeout) ? 
	    			Config.jnq.getInt("TRANSPORTTIMEOUT") : mountParams.transportTimeout;
	    }
	    catch (NqException ex) {
	    	TraceLog.get().error("Failed to get the value of TRANSPORTTIMEOUT, default will be used. Exception = ", ex);
	    	timeoutMillisTemp = 5000;
	    }
	    
	    final long timeoutMillis = timeoutMillisTemp;

	    int connectionTimeoutTmp;
	    try {
	    	// The same -1 rule gives the per-channel connect timeout, with 4000 ms as the
	    	// fallback.
	    	connectionTimeoutTmp = (-1 == mountParams.connectionTimeout) ? 
	    	    	Config.jnq.getInt("CONNECTION_TIMEOUT") : mountParams.connectionTimeout;
	    }
		catch (NqException ex) {
			TraceLog.get().error("Failed to get the value of CONNECTION_TIMEOUT, default will be used. Exception = ", ex);
			connectionTimeoutTmp = 4000;
	   	}
	    final int connectionTimeout = connectionTimeoutTmp;
	    
		// 2 = TCP over IPv4, 3 = TCP over IPv6
		TransportType[] transportTypes = new TransportType[] {
				new TransportType(2, currentPort),
				new TransportType(3, currentPort)
		};
	    // The flags are reset before the threads start so that state left from an earlier session
	    // cannot decide this race.
	    this.connected = false;	  // starting off assuming that not connected   
	    this.doDisconnect = false;
	    this.waitingDisconnect = false;
	    this.connectionBrokenCallback = connectionBrokenCallback;
        // The callback has to be a Server, because the threads read server for its connectionBroke
        // flag.
        this.server =  (Server)connectionBrokenCallback;

        Thread[] threads = new Thread[transportTypes.length];

		for (int x = 0; x < transportTypes.length; x++) {
			for (int z = 0; z < ips.length; z++) {
				// For example, an Inet4Address gives addrType 2, which skips the type 3 entry and
				// starts a thread only for type 2, while an IPv6 address pairs only with type 3;
				// each IP therefore gets exactly one thread.
				final boolean isIpv4 = ips[z] instanceof Inet4Address;
				final int addrType = isIpv4? 2 : 3;
				if((2 == addrType && 3 == transportTypes[x].type) ||
						(3 == addrType && 3 != transportTypes[x].type)) {
					// Will not allow to correspond an IPv6 address with an IPv4 transport
					// or the oppposite
					continue;
				}
				try {
					TraceLog.get().message("Initializing ConnectionThread for ", ips[z], 700);
					threads[x] =
							new Thread(
								new ConnectionThread(transportTypes[x], ips[z], connectionTimeout),
										"ConnectionThread-TCP-" + getServer().getName() + "-" + z) ;
					threads[x].start();
				} catch(Exception ex) {
					TraceLog.get().error("Unable to create thread: ", ex, 10, 0);
					// A failure to create or start a thread returns false at once, with no wait on
					// connectionGuard for the threads already running.
					return false;
				}	    			
			}
		}

		try {
		synchronized (connectionGuard) {
			// The flag is checked under the lock before waiting so that an earlier notify is not
			// lost, and checked again afterwards because wait can also end on timeout.
			if (!connected) {
				TraceLog.get().message("Waiting for connectionGuard=", timeoutMillis, 2000);
				connectionGuard.wait(timeoutMillis);	
			}
			if (!connected) {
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
			// An interrupted wait clears the flag and reports failure.
			connected = false;		    
			TraceLog.get().exit(700);
			return false;		    
		}
	}
	
	@Override
	public String getShortTransportName() {
		return "TCPNIO";
	}	
	
	@Override
	public String toString() {
		return "TransportTcpNio [DestinationIp=" + getDestinationIp() + ""
				+ "; SourceIp=" + getSourceIp() + "; hashcode=" + hashCode() + "]";
	}
}
