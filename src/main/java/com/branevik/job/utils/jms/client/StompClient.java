/*
 * Implements a STOMP 1.2 client over a plain or TLS socket. The JMS client base class supplies the
 * context and config properties that drive it. connect() opens the socket, sends CONNECT, starts a
 * listener thread that splits incoming bytes into frames and queues them as Properties, then waits
 * for CONNECTED before starting an optional heartbeat thread. readResponse() hands queued frames
 * to callers in arrival order. writeData() serializes all outgoing frames and heartbeats under one
 * lock and records the time of the last write, which drives the heartbeat schedule. The running
 * flag is shared by both threads, and clearing it in disconnect() or after a listener error stops
 * them.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Returns StompConsumer and StompProducer instances that share this client's socket, queue and
 * destination.
 */
public class StompClient extends CrushFTPJMSClient{
	/**
	 * Replaced on each connect and reconnect, and nulled by disconnect; the listener keeps its own
	 * reference to the socket it started with.
	 */
	Socket socket = null;
	OutputStream stomp_out = null;
	private InputStream reader = null;
	String destination = "";
	String broker_url = "";
	boolean tls_required = false;
	/**
	 * Milliseconds; 0 or less means no heartbeats are offered or sent.
	 */
	long heartbeat_interval = 0;
	/**
	 * Read and written by the listener, heartbeat and caller threads; false stops both loops and
	 * ends readResponse waits.
	 */
	boolean running = false;
	/**
	 * Epoch millis of the last frame or heartbeat written, used by the heartbeat thread to decide
	 * when the next beat is due.
	 */
	long last_wrote_data = 0;
	
	public StompClient(java.util.Properties context, java.util.Properties config, TaskTools task_tools) throws Exception{
		super(context, config, task_tools);
	}

	/**
	 * The heart-beat header offers the same interval for both directions, e.g. 10000 gives
	 * "heart-beat:10000,10000". It is omitted when the interval is 0. A blank line and a NUL end
	 * the frame because the frame has no body.
	 */
	public String getStompConnectCommand(String username, String password, String host, long heartbeat_interval) {
		String command_header =	"CONNECT\n"
								+ "accept-version:1.2\n"
								+ "host:" + host + "\n"
								+ "login:" + username + "\n"
								+ "passcode:" + password + "\n"
								+ (heartbeat_interval > 0 ? "heart-beat:" + heartbeat_interval + "," + heartbeat_interval + "\n" : "")
								+ "\n" + (char)0;
	
		if (context.getProperty("log_stomp_command_header", "false").equals("true"))
			msg("Connect command header: " + command_header);
	
		return command_header;
	}
	
	public String getStompDisconnectCommand() {
		String command_header =	"DISCONNECT\n\n" + (char)0;
		
		if (context.getProperty("log_stomp_command_header", "false").equals("true"))
			msg("Disconnect command header: " + command_header);
		
		return command_header;
	}
   
   
	@Override
	public void connect() throws Exception{
		// The destination is read on every connect, so a reconnect picks up the current config
		// value.
		destination = config.getProperty("jms_destination", "/queue/default");
		// The stomp schemes, in any case, are rewritten to https or http in broker_url so that VRL
		// can parse host and port; the context keeps the stomp url for a reconnect. tls_required
		// remembers the original scheme. Any other scheme is rejected before a socket is opened.
		if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ssl://")) {
			broker_url = "https://" + context.getProperty("url", "").substring(("stomp+ssl://").length());
			tls_required = true;
		}
		else if (context.getProperty("url", "").toLowerCase().startsWith("stomp://")) {
			broker_url = "http://" + context.getProperty("url", "").substring(("stomp://").length());
		}
		else throw new Exception("Error: Invalid URL! URL: "+context.getProperty("url", ""));

		// Counting starts at connect time so the first heartbeat is not sent right away.
		last_wrote_data = System.currentTimeMillis();
		if (context.containsKey("heartbeat_interval")) {
			try {
				// A value that fails to parse is logged and leaves the previous interval in place.
				heartbeat_interval = Long.parseLong(context.getProperty("heartbeat_interval", "0"));
			} catch (Exception e) {
				msg(e);
			}
		}
		
		if (tls_required)
			socket = getStompSSLSocket();
		else socket = getSocket();
	      
		BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
		BufferedReader in = new BufferedReader(new InputStreamReader(bis));

		stomp_out = socket.getOutputStream();
		// The listener reads raw bytes, so frame bodies (UTF-8 text or binary) arrive unchanged.
		reader = new BufferedInputStream(socket.getInputStream());

		VRL vrl = new VRL(broker_url);
		// writeData runs checkAndReconnect first, but that returns at once here because the socket
		// was just opened. The listener is started only after CONNECT is written and before
		// readResponse waits for the reply.
		writeData(getStompConnectCommand(context.getProperty("username"), context.getProperty("password", ""), vrl.getHost(), heartbeat_interval).getBytes("UTF-8"));
		runStompListener();
		  
		Properties p = readResponse();
		String response = p.getProperty("header", "");
		// A non-CONNECTED reply, or an empty one after the wait in readResponse, tears the
		// connection down and fails the connect.
		if (response != null && response.startsWith("CONNECTED")) {
			msg("Connected successfully.");
			startHeartbeatSender();
		}
		else {
			disconnect();
			throw new IOException("Failed to connect: " + response);
		}
	}
   
	/**
	 * An open socket makes this a no-op. Otherwise it makes up to 5 connect attempts 1 s apart,
	 * with no wait after the fifth, and then throws with the last failure as the cause.
	 */
	public void checkAndReconnect() throws Exception {
		if (socket != null && socket.isConnected() && !socket.isClosed())
			return;			
		disconnect();

		Exception lastException = null;
		for (int i = 1; i <= 5; i++) {	// try 5 times to reconnect
			try {
				msg("Attempting reconnect (Attempt " + i + ")...");
				connect();
				msg("Reconnect successful.");
				return;
			} catch (Exception ce) {
				lastException = ce;
				if (i < 5) {
					msg("Reconnect failed (Attempt " + i + "): " + ce.getMessage() + ". Waiting 1 s.");
					Thread.sleep(1000);
				}
			}
		}
		throw new Exception("Failed to reconnect to STOMP server.", lastException);
	}

	/**
	 * When use_dmz is unset or negative and the JVM-wide proxy flag is on, use_dmz is replaced by
	 * a proxy URL. The HTTPS proxy host takes precedence over the HTTP one. The timeout defaults
	 * to 20000 ms.
	 */
	public Socket getSocket() throws Exception {
		String use_dmz = context.getProperty("use_dmz", "false");
		if((use_dmz.equalsIgnoreCase("false") || use_dmz.equals("") || use_dmz.equalsIgnoreCase("null") || use_dmz.equalsIgnoreCase("no")) && System.getProperty("branevik.use_proxy_setings_for_all_http_call", "false").equals("true")) {
			if(!System.getProperty("https.proxyHost", "").equals("")) {
				use_dmz = "http://lookup:lookup@" + System.getProperty("https.proxyHost", "") + ":" + System.getProperty("https.proxyPort", "");
			} else if(!System.getProperty("http.proxyHost", "").equals("")) {
				use_dmz = "http://lookup:lookup@" + System.getProperty("http.proxyHost", "") + ":" + System.getProperty("http.proxyPort", "");
			}
		}
		return Common.getSocket(config.getProperty("protocol", "DAV"), new VRL(broker_url), use_dmz, context.getProperty("crushAuth", ""), Integer.parseInt(context.getProperty("timeout", "20000")));
	}


	/**
	 * Layers TLS over the socket from getSocket, so any proxy routing applies beneath the TLS
	 * session.
	 */
	public SSLSocket getStompSSLSocket() throws Exception{
		  boolean acceptAnyCert = context.getProperty("acceptAnyCert", "false").equalsIgnoreCase("true");
		  Socket socket = getSocket();
		  
		  // generate ssl socket re-using io socket
		  String broker_host = new VRL(broker_url).getHost();
		  new Common();
		  // The keystore is "builtin" unless keystore_path is set. The stored passwords pass
		  // through Common.encryptDecrypt before use.
		  SSLContext ssl_context = Common.getSSLContext(!context.getProperty("keystore_path", "").equals("") ? context.getProperty("keystore_path") : "builtin", context.getProperty("trustore_path", "builtin"),
				  											Common.encryptDecrypt(context.getProperty("keystore_pass"), false), Common.encryptDecrypt(context.getProperty("key_pass"), false),
				  											"TLS", !context.getProperty("keystore_path", "").equals(""), acceptAnyCert);
		  SSLSocketFactory ssl_factory = ssl_context.getSocketFactory();
		  // With autoClose true, closing the SSL socket also closes the socket underneath.
		  SSLSocket ss = (SSLSocket)ssl_factory.createSocket(socket, broker_host, socket.getPort(), true);
		  if(!acceptAnyCert) {
			  SSLParameters sslp = ss.getSSLParameters();
			  // HTTPS endpoint identification makes the handshake check the certificate against
			  // the broker host name. This is skipped only when acceptAnyCert is on.
			  sslp.setEndpointIdentificationAlgorithm("HTTPS");
			  ss.setSSLParameters(sslp);
		  }
		  Common.configureSSLTLSSocket(ss, System.getProperty("branevik.tls_version_client", Common.DEFAULT_TLS_VERSION));
		  Common.setEnabledCiphers(context.getProperty("disabled_ciphers", ""), ss, null);
		  ss.setUseClientMode(true);
		  // The handshake runs here, so TLS failures surface from connect() rather than from the
		  // first write.
		  ss.startHandshake();

		  return ss;
	  }


	/**
	 * Starts one background thread that writes a single newline whenever no data has been written
	 * for heartbeat_interval ms.
	 */
	protected void startHeartbeatSender() throws Exception {		
		if (heartbeat_interval <= 0)
			return;

		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					while (running) {
						try {
							// The first check skips a beat if the clock reads earlier than the
							// last write.
							if (System.currentTimeMillis() > last_wrote_data && System.currentTimeMillis() - last_wrote_data >= heartbeat_interval) {
								sendHeartbeatMessage();
								msg("Sent STOMP Heartbeat.");
							}
							// Sleeps until the next beat is due (at least 50 ms), so the loop
							// does not spin between beats.
							Thread.sleep(Math.max(50, heartbeat_interval - (System.currentTimeMillis() - last_wrote_data)));
						} catch (Exception e) {
							// Errors are logged with the last write time and the loop keeps going
							// while running is true.
							String last_message_date = last_wrote_data + "";
							try {last_message_date = new Date(last_wrote_data).toString();} catch (Exception e1) {}
							msg("Error in heartbeat sender thread: " + e.getMessage() + " Last message sent: " + last_message_date);
						}
					}
				}
			}, "Stomp Heartbeat Sender");
		} catch (Exception e) {
			msg("Failed to start heartbeat sender thread: " + e.getMessage());
			throw e;
		}
	}


	/**
	 * Shared with writeData so a heartbeat newline is never written inside a frame.
	 */
	final Object message_write_lock = new Object();
	void sendHeartbeatMessage() throws Exception{
			synchronized(message_write_lock) {
				if(stomp_out != null) {
					stomp_out.write('\n');
					stomp_out.flush();
					last_wrote_data = System.currentTimeMillis();
				}
			}
	}


	InputStream stomp_in = null;
	/**
	 * Frames in arrival order; the listener appends and readResponse removes from the head, both
	 * under message_lock.
	 */
	Vector message_queue = new Vector();
	Object message_lock = new Object();
	private void runStompListener() throws Exception{ 
		running = true;
		// A captured reference, so an error in this listener closes only the socket it read from,
		// not one opened later by a reconnect.
		final Socket listener_socket = socket;
		Worker.startWorker(new Runnable() {
			public void run() {
				while (running) {
					try {
						if(reader == null)
							break;

						int charCode = reader.read();
						if(charCode == -1)
							throw new IOException("Connection closed by remote host while waiting for frame.");
						
                    	// A lone newline between frames is a server heartbeat and is not queued.
                    	if(charCode == '\n'){
							msg("Received STOMP Heartbeat.");
							continue;
						}
						
						ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
						frameBuffer.write(charCode);
						// Stays -1 until a content-length header is seen, so until then the first
						// NUL ends the frame.
						long body_end = -1;
						boolean header_done = false;
						int last = charCode;
                    	while(true) {
							charCode = reader.read();
							if(charCode == -1) 
								break;
							
							frameBuffer.write(charCode);
							// With a content-length the body may hold NUL bytes, so only the NUL
							// after the body ends the frame.
							if(charCode == 0 && frameBuffer.size() - 1 >= body_end)
								break;
							// The header ends at the first blank line. Its content-length is
							// parsed once from everything buffered so far.
							if(!header_done && last == '\n' && charCode == '\n') {
								header_done = true;
								long content_length = StompClient.getContentLength(new String(frameBuffer.toByteArray(), "UTF-8"));
								if(content_length >= 0)
									body_end = frameBuffer.size() + content_length;
							}
							last = charCode;

							// The 10 MB cap applies to header and body together. Exceeding it ends
							// the listener through the catch below.
							if(frameBuffer.size()>1024*1024*10){
								frameBuffer.reset();
								throw new IOException("Incoming STOMP message exceeded memory limit (10MB)");
							}
						}

						// A frame cut short by end of stream still reaches parseResponse, which
						// may reject it.
						byte[] response = frameBuffer.toByteArray();
						frameBuffer.reset();
						Properties p = StompClient.this.parseResponse(response);
						synchronized(message_lock) {
							message_queue.add(p);
						}
					} catch (Exception e) {
						// Any read or parse error ends the listener and closes its socket. After that
						// readResponse stops waiting, since running is false.
						if(running)
							msg("STOMP Listener error: " + e.getMessage());
						running = false;
						try {listener_socket.close();} catch (IOException e1){}
					}
				}
			}
		}, "Stomp Listener (TCP/TLS)");
	}


	/**
	 * Blocks up to about 18 s (60 polls of 300 ms). It returns the oldest queued frame, or an
	 * empty Properties with no "header" key if none arrived or the listener stopped.
	 */
	public Properties readResponse() throws Exception{
		// Poll for a received message up to 60 times, 300 ms apart
		Properties message = new Properties();
		for(int x = 0; message_queue.isEmpty() && running && x < 60; x++)
			Thread.sleep(300);
		
		// checkAndReconnect only reconnects when the socket is closed. An open but silent
		// connection is left as is.
		if(message_queue.isEmpty() && running)
			this.checkAndReconnect();
		
		if(!message_queue.isEmpty()){ //information available
			synchronized(message_lock) {
				message = (Properties)message_queue.remove(0);
			}
		}
		
		return message;
	}


	/**
	 * Every outgoing frame goes through here. A closed socket is reopened first, and the bytes are
	 * written and flushed under the write lock.
	 */
	protected void writeData(byte[] data) throws Exception {
		if(stomp_out == null)
			throw new IOException("Output stream is null. Not connected.");

		try {
      	  	// check if connection is still alive
			this.checkAndReconnect();
       	} catch (Exception e) {
      	  	throw new Exception("Failed to establish connection before sending frame.", e);
       	}
      	
		synchronized(message_write_lock) {
			if(stomp_out != null) {
				stomp_out.write(data);
				stomp_out.flush();
				last_wrote_data = System.currentTimeMillis();
			}
		}
	}


	@Override
	public CrushFTPJMSConsumer getConsumer() throws Exception {
		return new StompConsumer(this);
	}
	
	@Override
	public CrushFTPJMSProducer getProducer() throws Exception {
		return new StompProducer(this);
	}


	/**
	 * Clearing running first stops both threads. DISCONNECT is sent and the fields are cleared
	 * only when a socket is still open. The finally block closes and nulls everything even if
	 * sending fails.
	 */
	@Override
	public void disconnect(){
		running = false;

		if(socket != null && !socket.isClosed()){
			try {
				writeData(getStompDisconnectCommand().getBytes("UTF-8"));
      		} catch (Exception e) {
				return;
	      	} finally {
				// close socket
				try {socket.close();} catch (IOException e){}
				running = false;
				socket = null;
				stomp_out = null;
				reader = null;
			}
		}
	}


	@Override
	public void msg(String s) {
		s = "STOMP" + (this.tls_required ? " TLS: " : ":") + s;
		super.msg(s);
	}


	/**
	 * Splits one frame at the first blank line. "header" holds the command and header lines,
	 * including the first newline of the separator. "body" holds the raw body bytes and is omitted
	 * when the body is empty.
	 */
	public static Properties parseResponse(byte[] response) throws Exception{
		// Find header end (\n\n)
		int separator_index = -1;
		int null_index = -1;
		for(int x = 0; x < response.length; x++){
			if(x < response.length - 1){
				if(response[x]=='\n' && response[x + 1]=='\n'){
					separator_index = x;
					break;
				}
			}
		}
		
		int headers_length = separator_index + 1;
		byte[] headerBytes = new byte[headers_length];
		System.arraycopy(response, 0, headerBytes, 0, headers_length);
		String header = new String(headerBytes, "UTF-8");
		
		// Put headers into Properties
		Properties p = new Properties();
		p.put("header", header);
		
		// Extract raw body
		long contentLength = getContentLength(header);
		// The body starts after both separator newlines.
		int bodyStartIndex = separator_index + 2;
		
		if(contentLength == -1){
   	    	// Terminate body at null byte (0)
			for(int i = bodyStartIndex; i < response.length; i++){
				if(response[i] == 0){
					null_index = i;
					break;
				}
			}
			
			// With no content-length and no NUL, the body runs to the end of the buffer.
			if(null_index == -1)
				null_index = response.length; // not found
		} else {
			// terminate body length based on content-length
			int expected_null_index = bodyStartIndex + (int)contentLength;
			// Validate closing null character
			if(expected_null_index < response.length && response[expected_null_index] == 0)
				null_index = expected_null_index;
			else throw new IOException("STOMP protocol error: Content-length mismatch. Expected byte " + expected_null_index + " to be NULL.");
		}
		
		// Extract raw body
		int rawBodyLength = null_index - bodyStartIndex;
		if(rawBodyLength > 0){
			byte[] rawBodyBytes = new byte[rawBodyLength];
			System.arraycopy(response, bodyStartIndex, rawBodyBytes, 0, rawBodyLength);
			p.put("body", rawBodyBytes);
		}
		
		return p;
	}


	/**
	 * Returns -1 when no content-length line exists. Only the first such line counts, and a value
	 * that fails to parse also gives -1. Lines with no colon, such as the command line, are
	 * skipped.
	 */
	public static long getContentLength(String header){
		long contentLength = -1;
		StringTokenizer st = new StringTokenizer(header, "\n");
		while(st.hasMoreTokens()){
			String line = st.nextToken();
			int colon = line.indexOf(':');
			if(colon <= 0)
				continue;
			
			String key = line.substring(0, colon).trim();
			if(key.equalsIgnoreCase("content-length")){
				try {
					contentLength = Long.parseLong(line.substring(colon + 1).trim());
		        } catch (Exception e){}
				break;
			}
		}
		return contentLength;
	}
}
