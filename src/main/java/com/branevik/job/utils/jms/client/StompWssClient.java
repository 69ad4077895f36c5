package com.branevik.job.utils.jms.client;

import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

public class StompWssClient extends StompClient{
	
	
	public StompWssClient(final Properties context, final Properties config, TaskTools task_tools) throws Exception {
		super(context, config, task_tools);
	}

	@Override
	public void connect() throws Exception{
		this.destination = this.config.getProperty("jms_destination", "/queue/default");
		// The scheme is matched in any case and the http(s) form goes to broker_url; the context
		// keeps the stomp url for a reconnect.
		String url = context.getProperty("url","");
		if (url.toLowerCase().startsWith("stomp+wss://")) {
			broker_url = "https://" + url.substring("stomp+wss://".length());
			tls_required = true;
		} else if(url.toLowerCase().startsWith("stomp+ws://")) {
			broker_url = "http://" + url.substring("stomp+ws://".length());
		} else {
			throw new Exception("Error: Invalid URL! URL: " + url);
		}
		this.last_wrote_data = System.currentTimeMillis();
		if (context.containsKey("heartbeat_interval")) {
			try {
				// An interval that will not parse is logged, and the inherited heartbeat_interval
				// is kept.
				this.heartbeat_interval = Long.parseLong(context.getProperty("heartbeat_interval", "0"));
			} catch (Exception e) {
				msg(e);
			}
		}
		VRL vrl = new VRL(broker_url);
				
		if (tls_required) {
			this.socket = getStompSSLSocket();
		} else {
			this.socket = getSocket();
		}
		stomp_out = socket.getOutputStream();
		stomp_in = socket.getInputStream();
		//send websocket connect request
		String wsKey = generateWebSocketKey();
		StringBuilder handshakeRequest = new StringBuilder();
		// The url's path names the broker's WebSocket endpoint; without one it is /stomp.
		handshakeRequest.append("GET ").append(vrl.getPath().equals("/") || vrl.getPath().equals("") ? "/stomp" : vrl.getPath()).append(" HTTP/1.1\r\n")
		.append("Host: ").append(vrl.getHost()).append("\r\n")
		.append("Upgrade: websocket\r\n").append("Connection: Upgrade\r\n")
		.append("Sec-WebSocket-Version: 13\r\n").append("Sec-WebSocket-Key: ")
		.append(wsKey).append("\r\n").append("\r\n");
		
		this.stomp_out.write(handshakeRequest.toString().getBytes("UTF-8"));
		this.stomp_out.flush();

		// The response headers are read up to the first blank line and then not checked. This
		// reader may buffer bytes past the headers, and later frames are read from stomp_in
		// directly, so those buffered bytes would be lost.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stomp_in, "UTF-8"));
		String result = "";
		String line = "";
		while((line = reader.readLine())!=null) {
			if(line.trim().isEmpty()) {
				break;
			}
			result +=line;
		}
		this.writeData(getStompConnectCommand(context.getProperty("username"), context.getProperty("password",""), vrl.getHost(), heartbeat_interval).getBytes("UTF-8"));
		// The listener must be running before readResponse, since the CONNECTED reply reaches
		// message_queue only through it.
		runWssStompListener();
		Properties p = this.readResponse();

		String response = p.getProperty("header","");
		// A missing header defaults to "", so this fails with an IOException instead of a null
		// dereference.
		if (response != null && response.startsWith("CONNECTED")) {
			msg("Connected successfully.");
			startHeartbeatSender();
		} else {
			disconnect();
			throw new IOException("Failed to connect: " + response);
		}
	}
	
	@Override
	void sendHeartbeatMessage() throws Exception {
		synchronized (message_write_lock) {
			if (stomp_out != null) {
				
		        byte[] payload = new byte[1];
		        payload[0] = '\n';
		        int payloadLength = payload.length; 
		        // The STOMP heart-beat is one '\n' sent as a masked binary frame, the same as the
		        // frames from writeData.
		        int byte0 = 0x82; //FIN=1, Binary opcode=2
		        stomp_out.write(byte0);
		        // The payload length 1 fits the 7-bit field. Client frames must set the mask bit,
		        // so the second byte is 0x81.
		        int byte1 = (1 << 7) | payloadLength; //mask bit set
		        stomp_out.write(byte1);
		        byte[] mask = new byte[4];
		        new Random().nextBytes(mask);
		        stomp_out.write(mask);

		        byte[] maskedPayload = new byte[payloadLength];
		        for (int x = 0; x < payloadLength; x++) {
		            maskedPayload[x] = (byte) (payload[x] ^ mask[x % 4]);
		        }
		        stomp_out.write(maskedPayload);
		        stomp_out.flush();
		        last_wrote_data = System.currentTimeMillis();
			}
		}
    }

	private String generateWebSocketKey() {
		Random r = new Random();
		byte[] nonce = new byte[16];
		r.nextBytes(nonce);
		return Base64.getEncoder().encodeToString(nonce);
	}
	
    private void sendPingPongFrame(byte opcode, byte[] payload) throws Exception {
        // Control frames cannot be fragmented and must use the 7-bit length, so 125 bytes is the
        // most they can carry.
        if (payload.length > 125) {
            throw new IllegalArgumentException("Control frame payload cannot be larger than 125 bytes.");
        }

        int b1 = 0x80 | opcode; // FIN bit (0x80) set, and opcode (0x09 or 0x0A)
        int b2 = 0x80 | payload.length; 

        // Generate a new random 4-byte mask key for this frame
        byte[] maskingKey = new byte[4];
        SecureRandom random = new SecureRandom();
        random.nextBytes(maskingKey);
        
        // Apply the masking key to the payload
        byte[] maskedPayload = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            // i % 4 is the index within the 4-byte key (0, 1, 2, 3)
            maskedPayload[i] = (byte) (payload[i] ^ maskingKey[i % 4]);
        }

        // Construct the full frame bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(b1); // Header 1
        baos.write(b2); // Header 2
        baos.write(maskingKey); // The 4 mask bytes
        baos.write(maskedPayload); // The masked payload

        // Send the frame and flush
        synchronized(message_write_lock) {
	        stomp_out.write(baos.toByteArray());
	        stomp_out.flush();
	        last_wrote_data = System.currentTimeMillis();
        }
    }
    
	private void runWssStompListener() throws Exception {
		try {
			this.running=true;
			Worker.startWorker(new Runnable() {

				@Override
				public void run() {
					ByteArrayOutputStream binaryMessageFragmentBuffer = new ByteArrayOutputStream(1024 * 1024 * 10); //10MB max message size
					while (running) {
						try {

							if (stomp_in == null) {
								break;
							}
							/*
							
							0                   1                   2                   3
                            0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
                            +-+-+-+-+-------+-+-------------+-------------------------------+
                            | |1|2|3|       |K|             |                               |
                            |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
                           |N|V|V|V|       |S|             |   (if payload len==126/127 )   |
    					   | |1|2|3|       |K|             |                               |
						   +-+-+-+-+-------+-+-------------+-------------------------------+
						   |     Extended payload length continued, if payload len == 127  |
						   + - - - - - - - - - - - - - - - +-------------------------------+
						   | Masking-key, if MASK set to 1 |                               |
						   +-------------------------------+-------------------------------+
						   | Masking-key (continued)       |          Payload Data         |
						   +-------------------------------- - - - - - - - - - - - - - - - +
						   :                     Payload Data continued ...                :
						   + - - - - - - - - - - - - - - - +-------------------------------+
						   |                     Payload Data continued ...                |
						   +---------------------------------------------------------------+
								
							 * 
							 */
							
					        int b1 = stomp_in.read();
					        if (b1 == -1) {
					        	running = false;
					            // End of stream
					            break;
					        }
					        boolean fin = (b1 & 0x80) != 0; // FIN bit
					        
					        /* 
									| Opcode  | Meaning             |
									|---------|---------------------|
									| 0x0     | Continuation frame  |
									| 0x1     | Text frame          |
									| 0x2     | Binary frame        |
									| 0x8     | Connection close    |
									| 0x9     | Ping (we respond with 0xA Pong frame)               |
									| 0xA     | Pong (we just log it)
							 */
					        int opcode = b1 & 0x0F;

					        // --- Read Length and Masking Key ---
					        int b2 = stomp_in.read();
					        if (b2 == -1) {
					        	Thread.sleep(300);
					        	continue;
					        }
					        boolean isMasked = (b2 & 0x80) != 0; // Mask bit
					        long payloadLen = b2 & 0x7F;          // Initial Payload length

					        // Read extended length if necessary
					        try {
						        if (payloadLen == 126) {
						            // 2-byte extended length (network order)
						            payloadLen = (stomp_in.read() << 8) | (stomp_in.read() & 0xFF);
						        } else if (payloadLen == 127) {
						            // 8-byte extended length (network order)
						            payloadLen = 0;
						            for (int i = 0; i < 8; i++) {
						                payloadLen = (payloadLen << 8) | (stomp_in.read() & 0xFF);
						            }
						        }
					        }catch (Exception e) {
					        	binaryMessageFragmentBuffer.reset();
					            throw new IOException("Error reading extended length.", e);
					        }
					        
					        // A server must never send masked frames.
					        if (isMasked) {
					            throw new IOException("Protocol Error: Received masked server-to-client frame.");
					        }

					        // Check max frame size we allow.
					        if (payloadLen < 0 || payloadLen > 10 * 1024 * 1024) {
					        	binaryMessageFragmentBuffer.reset();
					            throw new IOException("Payload too large: " + payloadLen);
					        }
					        
					        byte[] payload = new byte[(int) payloadLen];
					        int bytesRead = 0;

					        // --- Handle Keepalive/Control Frames Immediately ---
					        
					        // Check for the single byte STOMP Keepalive Ping ('\n')
					        if (payloadLen == 1) {
					            int potentialHeartbeat = stomp_in.read();
					            if (potentialHeartbeat == 0x0A) { // Check for Newline ('\n')
					            	msg("Received STOMP Heartbeat.");
					                continue; //separate STOMP level heartbeats to ensure they are not incorrectly treated
					            }
					            if (potentialHeartbeat != -1) {
					            	// keep the already consumed byte as part of the payload
					            	payload[0] = (byte) potentialHeartbeat;
					            	bytesRead = 1;
					            }
					        }
					        
					        // Read Payload (including control frames like Ping/Pong)
					        while (bytesRead < payloadLen) {
					            int res = stomp_in.read(payload, bytesRead, (int) (payloadLen - bytesRead));
					            if (res == -1) {
					                throw new IOException("Payload read prematurely ended (Read " + bytesRead + " of " + payloadLen + ").");
					            }
					            bytesRead += res;
					        }
					        
					        // Process Control Frames (Close, Ping, Pong)

					        if (opcode == 0x8) { // Close Frame
					        	running = false;
					        	binaryMessageFragmentBuffer.reset();
					            // This stops the loop. The exception is not logged because running
					            // is already false.
					            throw new IOException("WebSocket connection closed by server (Opcode 0x8).");
					        }

					        if (opcode == 0x9) { // Ping Frame: MUST respond with Pong (0xA)
					            try {
					                // The pong echoes the ping payload. A failure to send ends
					                // this frame with an IOException, which the catch below logs
					                // while running.
					                sendPingPongFrame((byte) 0xA, payload); // Echo the payload back
					                msg("Received PING, sent PONG.");
					                continue;
					            } catch (Exception e) {
					            	binaryMessageFragmentBuffer.reset();
					                throw new IOException("Failed to send Pong.", e);
					            }
					        }

					        if (opcode == 0xA) { // Pong Frame: Success, no action required
					        	msg("Received PONG.");
								continue;
					        }

					        // --- Handle Message Fragmentation/Reassembly (for Opcodes 0x1, 0x2, 0x0) ---

					        if (opcode == 0x1 || opcode == 0x0 || opcode == 0x2) { 
								// Append the current frame's payload to the fragment buffer

					        	binaryMessageFragmentBuffer.write(payload);

								// enforce the 10MB memory limit
								if (binaryMessageFragmentBuffer.size() > 10 * 1024 * 1024) {
									binaryMessageFragmentBuffer.reset();
									// Since we already consumed all bytes, we don't need to drain anything
									throw new IOException("Incoming STOMP message exceeded memory limit (10MB)");
								}

								// If FIN bit is set, the message is complete.
								if (fin) {
									byte[] response = binaryMessageFragmentBuffer.toByteArray();
								    // Reset the buffer immediately after copying the data
								    binaryMessageFragmentBuffer.reset();
									
								    // Only a complete message is parsed and queued, under
								    // message_lock, because readResponse on another thread takes
								    // from message_queue.
								    Properties p = parseResponse(response);
								    synchronized (message_lock) {
								    	message_queue.add(p);
									}
								    
								}
								// Continue to the next frame
					        	
					        }
					        
					    } catch (Exception e) {
					    	if(running) {
					    		msg(e);
					    	}
					    }
					}
				}
			},Thread.currentThread().getName() + "JMS WSS:listener");
			
		
		} catch (Exception e) {
			msg(e);
		}
	}
	
	@Override
	protected void writeData(byte[] data) throws Exception {
	    if (stomp_out == null) {
	        throw new IOException("WebSocket output stream is null. Not connected.");
	    }
	    // The lock covers every chunk, so fragments from two writers cannot mix. A continuation
	    // frame must follow its own first frame directly.
	    synchronized(message_write_lock) {
		    final int length = data.length;
		    final int chunkSize = 16384; // Max size per frame
		    int offset = 0;
		
		    while (offset < length) {
		        int remaining = length - offset;
		        int currentChunkSize = Math.min(remaining, chunkSize);
		        
		        boolean isFirstFrame = (offset == 0);
		        // Data of 40000 bytes is sent as 16384 (opcode 2, FIN 0), then 16384 (opcode 0,
		        // FIN 0), then 7232 (opcode 0, FIN 1). Empty data writes no frame at all.
		        boolean isLastFrame = (currentChunkSize == remaining);
		        
		        // --- 1. First Byte (FIN bit + Opcode) ---
		        
	            int opcode = isFirstFrame ? 0x2 : 0x0; // Binary or Continuation
	            int fin = isLastFrame ? 0x80 : 0x00;   // FIN bit (1 for last, 0 for others)
		        stomp_out.write(fin | opcode);
		        
		        // --- 2. Length Encoding (Masked) ---
		        
		        if (currentChunkSize <= 125) {
		            // 7-bit length (Mask bit set: 1 << 7)
		            stomp_out.write((1 << 7) | currentChunkSize);
		        } else if (currentChunkSize <= 65535) {
		            // 16-bit length (126 with mask bit set -> 0xFE)
		            stomp_out.write(0xFE);
		            stomp_out.write((currentChunkSize >> 8) & 0xFF);
		            stomp_out.write(currentChunkSize & 0xFF);
		        }
		        
		        // --- 3. Masking Key (4 Bytes) ---
		        
		        Random random = new Random();
		        final byte[] mask = new byte[4];
		        random.nextBytes(mask);
		        stomp_out.write(mask);
		        
		        // --- 4. Masked Payload Data (Chunk) ---
		    
		        byte[] chunkBuffer = new byte[currentChunkSize];
		        for (int i = 0; i < currentChunkSize; i++) {
		            byte rawByte = data[offset + i];
		            // The payload byte is XORed with the mask byte corresponding to its index
		            chunkBuffer[i] = (byte) (rawByte ^ mask[i % 4]);
		        }
		        stomp_out.write(chunkBuffer);
		    
		        // Move the offset and flush the data to the socket
		        offset += currentChunkSize;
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
	
	@Override
	public void disconnect() {
		if (socket == null || socket.isClosed()) {
			return;
		}
		try {
			try {
				// If the STOMP DISCONNECT or the close frame cannot be written, the method returns
				// early, but the finally block still closes the socket and clears the streams.
				writeData(getStompDisconnectCommand().getBytes("UTF-8"));
				if(stomp_out != null) {
					//closing websocket connection: a client frame is masked, here with an empty payload and a zero key
					stomp_out.write(new byte[] {(byte) 0x88, (byte) 0x80, 0, 0, 0, 0});
					stomp_out.flush();
				}
			}catch (Exception e) {
				return;
			}
			
		}finally {
			try {
				socket.close();
		    } catch (IOException ex){
		    	//ignored
		    }
			// Setting running to false before the streams are cleared means errors from the
			// listener's last read are not logged.
			running = false;
			socket = null;
			stomp_out = null;
			stomp_in = null;
		}
	}

	@Override
	public void msg(String s) {
		s = "STOMP " + (tls_required ? "WSS: " : "WS: ") + s;
		task_tools.msg(s);
	}
}
