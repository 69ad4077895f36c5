package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.SyncObject;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base for direct TCP transports. initTransport creates one receive thread and one spooler thread,
 * and start runs them. connectionGuard is the monitor that connection attempts use, both to
 * publish a socket and to wait for one.
 */
@Corporate
@Standalone
@Iot
@Lite
abstract class TransportTcp extends TransportBase {

    protected Transport.ConnectionBrokenCallback connectionBrokenCallback;

    /**
     * spooler body
     */
    protected Spooler spooler;

    /**
     * spooler thread, receive thread body and receive thread
     */
    protected Thread spoolThread;
    protected ReceiveThreadBody receiveThreadBody;
    protected Thread receiveThread;
    /**
     * Counter for naming threads
     */
    private static int threadCounter = 0;
    /**
     * Used for synchronization of connection attempts
     */
    protected final Object connectionGuard = new Object();

    /**
     * Creates a TCP transport.
     */
    protected TransportTcp() {
        /*
         * By default support encryption
         */
        setSupportsEncryption(true);
    }

    /**
     * Initializes the transport: creates the receive and spooler threads.
     *
     */
    @Override
    public void initTransport() {
        TraceLog.get().enter(700);

        TraceLog.get().message("Creating ReceiveThread and Spooler thread",
                               700);
        this.receiveThreadBody = new ReceiveThreadBody();
        // The static counter is pre-incremented, so the first receive thread name ends in "-1",
        // and each later initTransport gets a new suffix even for the same server.
        this.receiveThread =
                new Thread(this.receiveThreadBody,
                           "ReceiveThread-TCP-" + getServer().getName() + "-"
                                   + (++threadCounter));
        this.spooler = new Spooler();
        // The spooler thread name has no counter, so repeated initTransport calls for one server
        // reuse the same name.
        this.spoolThread = new Thread(this.spooler, "SpoolerThread-TCP-" + getServer().getName());

        TraceLog.get().exit(700);
    }

    /**
     * Get source IP address (IP address of the computer where JNQ SDK runs)
     *
     * @return source IP address
     */
    @Override
    public String getSourceIp() {
        // Returns null when there is no socket or it reports no remote address. Otherwise it
        // returns the local address.
        if (null == getSocket() || null == getSocket().getInetAddress()) {
            return null;
        }
        return getSocket().getLocalAddress().getHostAddress();
    }
    
    /**
     * Get destination IP address (IP address of remote file server used for
     * connection)
     *
     * @return destination IP address
     */
    @Override
    public String getDestinationIp() {
        if (getSocket() == null) { 
            return null; 
        }
         if (null == getSocket().getInetAddress()) {
             return null;
         }
         return getSocket().getInetAddress().getHostAddress(); 
    }

    /**
     * Returns port used by transport to connect
     *
     * @return port used by transport
     */
    public int getTransportPort() { return getSocket().getLocalPort(); }
    
    /**
     * Set by receiveThread on a socket error while connected; stops receiving
     * and makes the receive thread close the connection.
     */
    protected boolean doDisconnect = false;
    /**
     * Used when disconnection is desired to wait response if it is still pending.
     */
    protected boolean waitingDisconnect = false;

    /**
     * Class to hold transport information
     *
     */
    static class TransportType {
        /**
         * transport type
         */
        protected int type;
        /**
         * port of connection
         */
        protected int port;

        /**
         * CTOR
         *
         * @param type
         * @param port
         */
        protected TransportType(final int type, final int port) {
            this.type = type;
            this.port = port;
        }
    }

    /**
     * initTransport must run first, or both thread fields are still null. Both threads are
     * daemons, so they never keep the JVM alive on their own.
     */
    @Override
    public void start() {
        TraceLog.get().enter(this, 700);
        this.receiveThread.setDaemon(true);
        this.receiveThread.start(); // start Receiver thread
        this.spoolThread.setDaemon(true);
        this.spoolThread.start(); // start spooler thread
        TraceLog.get().exit(700);
    }

    /**
     * Method performs:
     * <ol>
     * <li>Receive SMB or NetBIOS packet length - first 4 bytes of data received
     * <li>Pass the transport to the SMB layer's response handling to release pending request.
     * </ol>
     */
    class ReceiveThreadBody implements Runnable {

        /**
         * flag to control exit from Run method
         */
        private volatile boolean receiveThreadExit = false;

        /**
         * an object to perform sync with transport being disconnected temporarily
         */
        public final SyncObject syncObj = new SyncObject();

        /**
         * this function is called on thread termination(manual or automatic)
         */
        protected void terminateReceiverAndSpoolerThreads() {
            // Stops this loop and the spooler together, so neither thread keeps running after the
            // other has ended.
            TraceLog.get().enter(700);
            setReceiveThreadExit(true);
            /*
             * in case, the receive Thread is dead before spooler
             */
            if (null != TransportTcp.this.spooler) {
                TransportTcp.this.spooler.setSpoolerThreadExit(true);
            }
            TraceLog.get().exit(700);
        }

        /**
         * Called from other threads, such as disconnect. The field is volatile, so the loop sees
         * the change at its next check.
         */
        protected void setReceiveThreadExit(boolean receiveThreadExit) {
            TraceLog.get().enter(receiveThreadExit, 700);
            this.receiveThreadExit = receiveThreadExit;
            TraceLog.get().exit(700);
        }

        @Override
        public void run() {
            TraceLog.get()
                    .enter("Starting ReceiveThread with socket=" + TransportTcp.this.getSocket()
                                   + "; hashcode=" + this.hashCode(),
                           700);
            // The flag is reset when the thread starts, so an exit requested before start is
            // discarded.
            this.receiveThreadExit = false;
            while (!this.receiveThreadExit) {
                try {
                    // The whole iteration holds this object's monitor, including the blocking
                    // length read and the SMB dispatch.
                    synchronized (this) {
                        // Receives while the socket is open and no disconnect was requested.
                        // Otherwise the else branch closes the connection and ends the thread.
                        if (isSocketAlive() && !TransportTcp.this.doDisconnect) {
                            try {
                                final Server serverRef = TransportTcp.this.getServer();
                                // Without a server nothing can be dispatched, so the transport is
                                // marked disconnected and the loop is left. The code after the
                                // loop then stops the spooler.
                                if (null == serverRef) {
                                    TransportTcp.this.connected = false;
                                    break;
                                }
                                // The read timeout is re-applied on every pass, so a changed SMB
                                // timeout takes effect on the next read. The value is narrowed to
                                // int.
                                TransportTcp.this.getSocket()
                                                 .setTimeout((int) (serverRef.getSmbTimeout()));
                                int len = receivePacketLength();
                                // A zero length means no packet, so receiving is cleared and the
                                // loop polls again without dispatching.
                                if (0 == len) {
                                    setReceiving(false);
                                    continue;
                                }
                            } catch (Exception ex) {
                                TraceLog.get()
                                        .error("Exception caught while reading packet length; ex = ",
                                               ex,
                                               700,
                                               0);
                                // These two error codes restart the loop and leave the connection
                                // untouched. Any other exception falls through to the checks
                                // below.
                                if (ex instanceof NetbiosException) {
                                    NetbiosException nbEx = (NetbiosException) ex;
                                    if (-507 == nbEx.getErrCode()) {
                                        continue;
                                    }
                                } else if (ex instanceof NqException) {
                                    NqException nqEx = (NqException) ex;
                                    if (-505 == nqEx.getErrCode()) {
                                        continue; // timeout on socket read,
                                                  // continue
                                    }
                                }
                                // Only a transport still marked connected escalates. doDisconnect
                                // makes the next pass take the close branch.
                                if (TransportTcp.this.connected) {
                                    TraceLog.get().error("Socket error: ",
                                                         ex,
                                                         10,
                                                         0);
                                    TransportTcp.this.doDisconnect = true;
                                    final Server serverRef = TransportTcp.this.getServer();
                                    if (null == serverRef) {
                                        TransportTcp.this.connected = false;
                                        break;
                                    }
                                    // When the server is already reconnecting or is not findable,
                                    // connected stays true, so the close branch will still close
                                    // the TCP socket.
                                    if (!serverRef.isReconnecting && serverRef.isFindable()) {
                                        TransportTcp.this.connected = false;
                                        serverRef.smb.signalAllMatch(TransportTcp.this);
                                        serverRef.connectionBroke = true;
                                    }
                                }
                            }
                            Thread.yield(); // potentially disconnected Transport can check flags

                            final Server serverRef = TransportTcp.this.getServer();
                            if (null == serverRef) {
                                TransportTcp.this.connected = false;
                                break;
                            }
                            // Reached after a nonzero length, or after an error that did not
                            // restart the loop. The SMB layer gets the transport to handle the
                            // response.
                            serverRef.smb.response(TransportTcp.this);

                        } else {
                            // Close branch: the callback is told first, then the raw TCP socket is
                            // closed, but only if the transport is still marked connected.
                            if (null != TransportTcp.this.connectionBrokenCallback) {
                                TransportTcp.this.connectionBrokenCallback.connectionBroken(TransportTcp.this);
                            }
                            // Disconnect socket
                            try {
                                if (TransportTcp.this.connected) {
                                    TransportTcp.this.getSocket().getTcpSocket().close();
                                    TransportTcp.this.connected = false;
                                }
                            } catch (Exception e) {
                                // A failed close stops both threads and returns without notifying
                                // a waiter on syncObj.
                                terminateReceiverAndSpoolerThreads();
                                TraceLog.get().exit("Caught exception = ",
                                                    e,
                                                    10);
                                return;
                            }
                            // A disconnect waiting for a pending response is woken only when
                            // waitingDisconnect is set.
                            if (TransportTcp.this.waitingDisconnect) {
                                this.syncObj.syncNotify();
                            }
                            terminateReceiverAndSpoolerThreads();
                            TraceLog.get().exit("Terminating receiveThread for ",
                                                                this,
                                                700);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Any other exception is only logged. The thread keeps looping until the exit
                    // flag is set or a branch returns.
                    TraceLog.get().error(ex.getClass().getName() + ", ", ex);
                }
            } /*
             * while
             */

            /*
             * in case, the receive Thread is dead before spooler
             */
            if (null != TransportTcp.this.spooler) {
                // Reached by break or by the exit flag. This path stops the spooler but does not
                // close the socket.
                TransportTcp.this.spooler.setSpoolerThreadExit(true);
            }
            TraceLog.get().exit(700);
        } /*
         * run
         */
    }

    /**
     * Disconnect session.<br>It terminates the receiveThread,
     *
     * @return true of disconnected
     * @throws NetbiosException
     * @see ReceiveThreadBody
     */
    @Override
    public boolean disconnect() throws NetbiosException {
        // Order matters: response dispatch is blocked first, then both threads are asked to exit
        // and a thread waiting on queue is woken, and only then is the socket closed. SMB waiters
        // are signalled either way. The result is true only if the transport was connected.
        TraceLog.get().enter(this, 700);
        boolean result = false;
        setDoReceive(false); // prevent call to response()
        if (null != this.receiveThreadBody) {
            this.receiveThreadBody.setReceiveThreadExit(true);
        }
        if (null != this.spooler) {
            this.spooler.setSpoolerThreadExit(true);
        }
        // notify wakes at most one thread waiting on queue.
        synchronized (this.queue) { // Release threads
            this.queue.notify();
        }
        if (this.connected) {
            setConnected(false);
            try {
                // connected is already false here, so when close fails with -504 the transport
                // stays marked disconnected.
                getSocket().close();
            } catch (IOException e) {
                TraceLog.get().error("Invalid socket: ",
                                     e,
                                     10,
                                     0);
                TraceLog.get().exit(700);
                throw new NetbiosException("Invalid socket: "
                    + e.getMessage(), -504); //$NON-NLS-1$
            }
            // inform SMB layer about disconnect
            if (null != getServer() && null != getServer().smb) {
                getServer().smb.signalAllMatch(this);
            }
            result = true;
        } else {
            if (null != getServer() && null != getServer().smb) {
                getServer().smb.signalAllMatch(this);
            }
        }
        TraceLog.get().exit(700);
        return result;
    }

    /**
     * Checks if the socket is still alive.
     *
     * @return true if the socket is alive
     */
    @Override
    public boolean isSocketAlive() {
        try {
            // Any exception, including one from a missing socket, counts as not alive.
            return !getSocket().isClosed() && !getSocket().isInputShutdown() && !getSocket().isOutputShutdown();
        } catch (Exception e) {
            TraceLog.get().caught(e);
        }
        return false;
    }

    /**
     * Hard disconnect. Close socket. Set connected and doReceive to false.
     *
     * @throws IOException
     * @throws ClientException
     */
    @Override
    public void hardDisconnect() throws IOException,
                              ClientException {
        hardDisconnect(true);
    }

    /**
     * Hard disconnect. Close socket. Set connected and doReceive to false.
     * Optionally disconnect SMB session.
     *
     * @param isDisconnect - disconnect from SMB session.
     * @throws IOException
     * @throws ClientException
     */
    @Override
    public void hardDisconnect(final boolean isDisconnect) throws IOException,
                                                   ClientException {
        // The server lock is held across the SMB disconnect and the socket close, and the finally
        // block always releases it. An SMB disconnect failure is only logged, so the socket is
        // still closed afterwards.
        TraceLog.get().enter("isDisconnect=", isDisconnect, 700);
        final Server server = getServer();

        try {
            Server.lock(server);
            if (isDisconnect) {
                try {
                    server.disconnect(null, false, Boolean.valueOf(true));
                } catch (NqException e) {
                    TraceLog.get().error("Error disconnecting from server: ",
                                         e,
                                         2000,
                                         e.getErrCode());
                }
            }
            setConnected(false);
            setDoReceive(false);
            if (null != this.socket) {
                this.socket.close();
            } else if (!this.equals(server.transport)) {
                TraceLog.get().error("Socket = null, should never happen; this.ransport "
                    + "and server.transport are not the same; Transport: "
                    + this + ", Server: " + server
                    + ", Server transport: " + server.transport);
            } else {
                TraceLog.get().error("Socket = null, should never happen; Transport: "
                    + this + ", Server: " + server);
            }
        } finally {
            Server.releaseLock(server);
        }
        TraceLog.get().exit(700);
    }

    /**
     * Check if transport supports signing.
     *
     * @return always true.
     */
    @Override
    public boolean supportsSigning() {
        return true;
    }

    /**
     * toString
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // server.getTtl() is called without a null check, so server must be set before this
        // transport is printed.
        return "TransportTcp [class=" + this.getClass().getName() + ", connectionBrokenCallback="
                + this.connectionBrokenCallback + ", server="
                + this.server + ", connected=" + this.connected + ", getTtl="
                + this.server.getTtl() + ", doReceive=" + this.getDoReceive()
                + ", recvHeaderdata="
                + Arrays.toString(this.recvHeaderdata) + ", socket=" + this.getSocket()
                + ", doDisconnect=" + this.doDisconnect + ", waitingDisconect="
                + this.waitingDisconnect + "]";
    }

}
