package com.lanmetia.nq.client;

import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.common.CaptureInternal;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

@Lite
@Iot
@Standalone
@Corporate

public interface Transport {

    public static final String CONFIG_TRANSPORT = "TRANSPORT";

    /**
     * Transport type identifiers. Values are compared as plain ints.
     */
    public int TYPE_NETBIOS = 1;
    public int TYPE_IPV4 = 2;
    public int TYPE_IPV6 = 3;
    public int TYPE_QUIC = 4;
    /**
     * Direct SMB uses 445, NetBIOS session service uses 139, and QUIC uses 443.
     */
    public int PORT_IPV4 = 445;
    public int PORT_IPV6 = 445;
    public int PORT_QUIC = 443;
    public int PORT_DEFAULT = 445;
    public int PORT_NETBIOS = 139;

    /**
     * Get short transport name
     */
    String getShortTransportName();

    /**
     * Get local address
     */
    String getSourceIp();

    /**
     * Get remote address
     */
    String getDestinationIp();

    /**
     * Get socket
     */
    JnqSocket getSocket();

    /**
     * Disconnect
     */
    boolean disconnect() throws NetbiosException;
    
    /**
     * Hard Disconnect
     */
    void hardDisconnect() throws IOException, ClientException;
    
    /**
     * wasDisconnected tells the implementation whether an orderly disconnect already happened.
     */
    void hardDisconnect(boolean wasDisconnected) throws IOException, ClientException;

    /**
     * Connect to a server
     */
    boolean connect(InetAddress serverIp[], String destName,
            ResponseCallback responseCallback, ConnectionBrokenCallback connectionBrokenCallback,
            boolean requestSigningConnection, byte[] sessionKey, int sessionKeyLength,
            MountParams mountParams);

    /**
     * Start the transport
     */
    void start();

    /**
     * @return connected server.
     */
    Server getServer();

    /**
     * Initialize transport before usage
     */
    void initTransport();

    /**
     * Return capture object
     */
    CaptureInternal getCapture();

    /**
     * Return receive stream object
     */
    InputStream getInputStream();

    /**
     * Queues a received buffer or failure for asynchronous delivery to the consumer. exception and
     * buffer describe the same receive event.
     */
    void addToSpoolerQueue(AsyncConsumer ac, Throwable exception, int receivedSize, Object buffer);

    /**
     * Check if the transport is connected
     * 
     * @return true if connected, false otherwise
     */
    boolean isConnected();

    /**
     * Set the transport to connected or disconnected.<br>
     * <b>Caution</b> is advised when using this function.
     * 
     * @param connected true if connected, false otherwise
     */
    void setConnected(boolean connected);

    /**
     * Is timeout expired.
     * 
     * @param timeout 
     * @return 
     */
    boolean isTimeoutExpired(long timeout);
    
    /**
     * Reports whether the connection itself has timed out, as opposed to checking a
     * caller-supplied timeout.
     */
    boolean isConnectionTimedout();

    /**
     * Wait for bytes to be available. Does not read them
     * 
     * @return
     * @throws NqException
     */
    Buffer receiveAll() throws NqException;

    /**
     * Read bytes from connected transport.
     * 
     * @param buffer
     * @param offset
     * @param maxSize
     * @return
     * @throws NetbiosException
     */
    int receiveBytes(Buffer buffer, int offset, int maxSize) throws NetbiosException;
    /**
     * The full form of receiveBytes. bReady says whether data is already known to be available,
     * and the two timeout flags control whether the read waits with a timeout and whether expiry
     * is checked.
     */
    int receiveBytes(boolean bReady, Buffer buffer, int offset, int maxSize, boolean doTimeout, boolean checkTimeout) throws NetbiosException;

    /**
     * Read bytes from connected transport.<br>
     * If not ready for ever, return after timeout
     * 
     * @param buffer
     * @param offset
     * @param maxSize
     * @param retry
     * @param flags
     * @return number of bytes read
     * @throws NetbiosException
     */
    int receiveBytes(Buffer buffer, int offset, int maxSize, boolean retry, boolean flags)
            throws NetbiosException;

    /**
     * Bytes of the current message not yet read. Use with receiveEnd or discardReceive to finish
     * or drop a message.
     */
    int getReceivingRemain();

    void receiveEnd( Buffer buffer) throws NetbiosException;

    void discardReceive();

    /**
     * Set/unset transport to perform receive
     * 
     * @param doReceive
     */
    void setDoReceive(boolean doReceive);

    /**
     * Is transport does receiver job
     * 
     * @return
     */
    boolean getDoReceive();

    /**
     * seqNum ties the send to its request for signing. With doNotCopy the caller must not modify
     * buf until the send completes.
     */
    void send(byte[] buf, int from, int length, int seqNum, boolean doNotCopy)
            throws NqException;

    void send(boolean bSign, byte[] buf, int from, int length, int seqNum, boolean doNotCopy)
            throws NqException;
    /**
     * Sends trailing data of a compound message. With doNotSend the data is only buffered.
     */
    void sendTail(byte[] buf, int from, int length, boolean doNotCopy, boolean doNotSend) throws NqException;

    void setServer(Server server);

    /**
     *
     * @return Returns true if transport supports signing.
     */
    boolean supportsSigning();

    /**
     * @return true when transport supports encryption
     */
    boolean supportsEncryption();

    /**
     * set transport encyption support
     *
     * @param supportsEncryption true when supporting encryption
     */
    void setSupportsEncryption(boolean supportsEncryption);

    /**
     * Create transport copy
     * 
     * @return
     */
    Transport copy();

    /**
     * Set transport description
     * 
     * @param description
     *            - transport description
     */
    void setDescription(String description);

    /**
     * Get transport description
     * 
     * @return transport description
     */
    @Override
    String toString();

    /**
     * Called when a response arrives on this transport.
     */
    interface ResponseCallback {

        void response(Transport transport) throws NqException;
    }

    /**
     * Called once the connection is found broken so dependent objects can clean up.
     */
    interface ConnectionBrokenCallback {

        void connectionBroken(Transport transport);
    }

}
