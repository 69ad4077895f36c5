/*
 * Connects to a server over direct TCP by racing connection attempts. connect starts one
 * ConnectionThread per address and waits on connectionGuard for up to the transport timeout. The
 * first thread that opens its socket installs the socket and streams into the transport while
 * holding connectionGuard, sets connected, and wakes the waiting caller. Any thread that finishes
 * later finds connected already set and closes its own socket.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.IpAddressHelper;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@Corporate
@Standalone
@Iot
@Lite
class TransportTcpIp extends TransportTcp {

	/**
	 * CTOR
	 */
	public TransportTcpIp() {
		
	}
	
	/**
	 * Returns a new, unconnected instance; it carries over no server, socket or flags from this
	 * one.
	 */
	@Override
	public TransportTcpIp copy() {
		return new TransportTcpIp();
	}
	
	@Override
	public boolean connect(InetAddress[] inputIps, String serverName, Transport.ResponseCallback responseCallback,
            Transport.ConnectionBrokenCallback connectionBrokenCallback, boolean isTemporary, byte[] captureHdr, int port,
            MountParams mountParams) {

	
	    Thread threads[] = null;
		TraceLog.get().enter(700);
		TraceLog.get().message(this + "; port = "
			+ port + "; ips = " + Arrays.toString(inputIps), 2000);
		
       	// Only the array itself and its first entry are checked here; an empty list or a null
       	// first address fails before any thread starts.
       	if (null == inputIps || 0 == inputIps.length || null == inputIps[0]) {
            TraceLog.get().error("ip list is empty, cannot connect");
            TraceLog.get().exit(700);
			return false;
		}

       	// Threads read only this copy, so the caller can change its own array without affecting
       	// addresses still being tried.
       	final InetAddress[] ips = inputIps.clone();
		final int chosenTCPPort = choosePort(port, 445);
		long transportTimeout = 0;
		try {
		    // A value of -1 in the mount parameters means "use the configured value". If the
		    // configuration read fails, 5000 ms is used.
		    if (-1 != mountParams.transportTimeout) {
		        transportTimeout = mountParams.transportTimeout;
		    } else {
		        transportTimeout = Config.jnq.getInt("TRANSPORTTIMEOUT");
		    }
		} catch (NqException e) {
		    TraceLog.get().error("Failed to get the value of TRANSPORTTIMEOUT, default will be used. Exception = ", e);
		    transportTimeout = 5000L;
		}

		// The connection timeout bounds each socket's connect call, while the transport timeout
		// bounds the wait for any thread to win. The fallback is 4000 ms.
		int connectionTimeout = 0;
        try {
            if (-1 != mountParams.connectionTimeout) {
                connectionTimeout = mountParams.connectionTimeout;
            } else {
                connectionTimeout = Config.jnq.getInt("CONNECTION_TIMEOUT");
            }
        } catch (NqException e) {
            TraceLog.get().error("Failed to get the value of CONNECTION_TIMEOUT, default will be used. Exception = ", e);
            connectionTimeout = 4000;
        }

        // type 2: IPv4 direct TCP, type 3: IPv6 direct TCP
        TransportType[] transportTypes = { new TransportType(2, chosenTCPPort),
                new TransportType(3, chosenTCPPort) };

        // initialize connection parameters
		setConnected(false);
		// These flags are reset before threads start, so that state left from an earlier
		// connection cannot stop receiving or trigger a disconnect on the new socket.
		this.doDisconnect = false;
		this.waitingDisconnect = false;
		this.connectionBrokenCallback = connectionBrokenCallback;
		// The server must be set before the threads start, because each ConnectionThread reads the
		// server's SMB timeout and clears its connectionBroke flag.
		this.server = (Server)connectionBrokenCallback; // should be server
		
		// Each slot is overwritten for every address of its type, so it ends up holding only the
		// last thread started for that type; threads are not joined here.
		threads = new Thread[transportTypes.length];

		for (int transportIdx = 0; transportIdx < transportTypes.length; transportIdx++) {
			for (int ipIdx = 0; ipIdx < ips.length; ipIdx++) {
				// Any address that is not an Inet4Address is treated as IPv6 (type 3).
				int addrType = (ips[ipIdx] instanceof Inet4Address ? 2
                        : 3);

				// Pairs each address with exactly one transport type: IPv4 addresses skip type 3
				// and IPv6 addresses skip type 2. For example, two IPv4 addresses and one IPv6
				// address start three threads.
				if ((addrType == 2 && transportTypes[transportIdx].type == 3)
                        ||
						(addrType == 3 && transportTypes[transportIdx].type != 3)) {
					continue;
				}

				try {
					TraceLog.get().message("Initializing ConnectionThread for ", ips[ipIdx], 700);
					threads[transportIdx] = new Thread(
                            new ConnectionThread(transportTypes[transportIdx], ips[ipIdx], connectionTimeout),
							"ConnectionThread-TCP-" + getServer().getName() + "-" + ipIdx);
					threads[transportIdx].start();
				} catch (Exception ex) {
					TraceLog.get().error("Unable to create thread: ",
							ex, 10, 0);
					// Threads already started keep running after this early return.
					return false;
				}
			}
        }

		try {
		    // connected
		    synchronized (connectionGuard) {
		        // Checking the flag first avoids waiting if a thread won the race before this
		        // point. Object.wait(0) waits with no time limit.
		        if (!this.connected) { // wait for thread to set it
		            // Wait till some Connection thread connects us.
		            // Upon connection, the connected thread does notify(); and any pending threads exit.
		            TraceLog.get().message("Waiting for connectionGuard=", transportTimeout, 2000);
		            connectionGuard.wait(transportTimeout);
		        }
		        // The flag is checked again because wait also returns on timeout or on a spurious
		        // wakeup.
		        if (!this.connected) {
		            TraceLog.get().exit("Transport " + this.getClass().getName() + " didn't connect",
						2000);
		            return false;
		        }

				TraceLog.get().message("We connected. Transport hashCode = ",
						        hashCode(), 2000);
		        TraceLog.get().exit(700);
		    }
            
			return true;
		} catch (InterruptedException e) {
			TraceLog.get().message("Interrupted; Transport hashCode = ", 
					hashCode(), 2000);
			setConnected(false);
			TraceLog.get().exit(700);
			return false;
		}
	}
	
	/**
	 * Helper class to connect to server
	 *
	 */
	class ConnectionThread implements Runnable {
		
        TransportType transportType;
		InetAddress ip;
		int connectionTimeout;
		
		/**
		 * CTOR
		 * 
		 * @param _transportType - transport type and port to connect
		 * @param _ip - InetAddress of the resource
		 * @param _connectionTimeout - connection timeout
		 */
        public ConnectionThread(final TransportType _transportType, InetAddress _ip, final int _connectionTimeout) {
            TraceLog.get().message("ConnectionThread constructor; ip=",	_ip, 700);
            this.transportType = _transportType;
			this.ip = _ip;
			this.connectionTimeout = _connectionTimeout;
		}
		
		
		@Override
		public void run() {
			TraceLog.get().enter(this + "; ip = " + ip + "; port = " + transportType.port,
					700);
			Socket localSocket = new Socket();
			try {
			    connectToSocket(localSocket);
				TraceLog.get().message("socket = " + localSocket
				                       + ", timeout=" + connectionTimeout,
						700);
				
				// Reads on the winning socket time out after the server's SMB timeout.
				localSocket.setSoTimeout((int) TransportTcpIp.this.server.getSmbTimeout());
				localSocket.setTcpNoDelay(true);
				// Ranks latency highest, bandwidth next and connection time lowest.
				localSocket.setPerformancePreferences(0, 10, 8);
				// Holding the guard makes the check-and-install atomic, so only one thread's
				// socket becomes the transport socket.
				synchronized (connectionGuard) {
					if (TransportTcpIp.this.connected) {
						localSocket.close();
						TraceLog.get().exit(700);
						return;
					}
					TransportTcpIp.this.receiveStream = localSocket.getInputStream();
					TransportTcpIp.this.sendStream = localSocket.getOutputStream();
					setReceiving(true);
					TransportTcpIp.this.setSocket(new JnqSocket(localSocket));
					TraceLog.get().message("Local socket=" + TransportTcpIp.this.getSocket() + "; receiveStream="
							+ TransportTcpIp.this.receiveStream, 2000);
					// The notify happens before setConnected, but the waiter cannot resume until
					// this block releases the lock, and by then connected is already true.
					connectionGuard.notify(); // makes sure parent won't wait for
							    // connection
					setConnected(true);
					TransportTcpIp.this.server.connectionBroke = false;
				}
			} catch (SocketTimeoutException ste) {
				TraceLog.get().error(this + "; Timeout trying to connect to " + ip
						+ "; exception=" + ste, 10);
                setConnectionTimedout(true);
				TraceLog.get().exit(700);
				return;
			} catch (IOException e) {
				// The socket is closed on any I/O failure, and errors from closing it are ignored;
				// the attempt simply loses the race.
				TraceLog.get().error("Invalid socket; e=" + e); // not so severe
				try {
					localSocket.close();
				} catch (IOException e1) {
				}
				TraceLog.get().exit(e, 700);
				return;
			} catch (Exception e) {
				TraceLog.get().error("Exception = ", e, 10);
				try {
					localSocket.close();
				} catch (IOException e1) {
				}
			}
			TraceLog.get().exit(700);
		}

        /**
         * On Linux with an IPv6 target, binds the socket to a local IPv6 address on port 0 (an
         * ephemeral port) before connecting. If no such local address is found, the operating
         * system chooses the local address.
         */
        private void connectToSocket(Socket localSocket) throws IOException {
            TraceLog.get().enter(localSocket, 250);
            
            // On Linux we need special treatment if the client host is IPv6 (dual stack)
            if (Utility.isLinux() && IpAddressHelper.isIpV6Address(ip.getHostAddress())) {
                TraceLog.get().message("Client host is linux and we're using ipv6", 250);

                // Bind explicitly to ipv6 adress
                InetAddress ipv6Adr = IpAddressHelper.determineLocalIpv6Address();
                if (null != ipv6Adr) {
                    localSocket.bind(new InetSocketAddress(ipv6Adr, 0));
                }
            }
            
            // Connect the socket to the remote host
            final InetSocketAddress socketAddr = new InetSocketAddress(ip, transportType.port);
            // Blocks for up to connectionTimeout ms; Socket.connect treats 0 as no timeout.
            localSocket.connect(socketAddr, connectionTimeout);
            TraceLog.get().message("Successful connection to socket " + localSocket, 250);
            
            TraceLog.get().exit(localSocket, 250);
        }
	}

	@Override
    public String getShortTransportName() {
        return "TCP"; //$NON-NLS-1$
    }
	
	/**
	 * toString
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Both address getters return null when there is no socket, so this can be called before
		// the transport connects.
		return 	"TransportTcpIp [DestinationIp=" + this.getDestinationIp() + "; SourceIp=" + this.getSourceIp()
				+ "; hashcode=" + this.hashCode() + "]";
	}
}
