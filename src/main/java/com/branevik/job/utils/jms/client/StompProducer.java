/*
 * Sends messages to the client's destination as STOMP SEND frames. Text is sent as UTF-8
 * text/plain. Byte arrays and streams are sent as application/octet-stream, with streams first
 * buffered in memory up to 10 MB. Each frame is built whole and handed to the client's writeData,
 * which writes it under the shared write lock.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class StompProducer extends CrushFTPJMSProducer{
	StompClient client = null;
	
	public StompProducer(StompClient client){
		super(client.task_tools);
		this.client = client;
	}

	/**
	 * Returns only the header block ending in a blank line; send() appends the body and the
	 * closing NUL. Priority is always sent, defaulting to 0. Persistence is sent only when
	 * enabled.
	 */
	public String getStompSendCommand(String destination, String contentType, long length) {
		String advanced_settings = "";
		
		//jms_persistent_message
		if(client.config.getProperty("jms_persistent_message", "false").equals("true"))
			advanced_settings += "persistent:true\n";
		
		//jms_message_priority
		advanced_settings += "priority:" + client.config.getProperty("jms_message_priority", "0") + "\n";
		
		//jms_message_time_to_live
		if(!client.config.getProperty("jms_message_time_to_live", "0").equals("0")){
			// The time to live is in seconds and expires is epoch millis, e.g. 60 gives the
			// current time plus 60000.
			long expire_time = System.currentTimeMillis() + Long.parseLong(client.config.getProperty("jms_message_time_to_live", "0")) * 1000 ;
			advanced_settings += "expires:" + expire_time + "\n";
		}
		
		String command_header =	"SEND\n"
								+ "destination:" + destination + "\n"
								+ "content-type:" + contentType + "\n"
								+ "content-length:" + length + "\n"
								+ advanced_settings
								+ "\n";
	
		if (client.context.getProperty("log_stomp_command_header", "false").equals("true"))
			client.msg("Send command header: " + command_header);
	
		return command_header;
	}

	
	@Override
	public void send(String message) throws Exception{
		byte[] messageBytes = message.getBytes("UTF-8");
		send(client.destination, "text/plain", messageBytes);
	}
		  
	
	@Override
	public void sendBytes(byte[] message) throws Exception{
		send(client.destination, "application/octet-stream", message);
	}


	@Override
	public void sendBytes(InputStream in, Properties item) throws Exception {
		// buffer the stream and send bytes
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The check before each write fails once the buffer would pass 10 MB. For example, a full
		// 10 MB buffer plus a 1-byte read throws.
		long limit = 1024*1024*10; // 10 MB limit
		try {

			byte b[] = new byte[65535]; // 64K block size
			int read_b = 0;
			
			// Reading stops when read returns 0 or -1. The job status is checked once per block.
			while((read_b = in.read(b)) > 0){
				// check job status
				task_tools.checkJobStatus();

				// check if size is exceeded
				if((baos.size() + read_b) > limit)
					throw new Exception("Error: File size exceeds the 10 MB limit! VRL: " + com.branevik.client.VRL.safe(item));
				baos.write(b, 0, read_b);
			}

			// send buffered message over jms
			byte[] messageBytes = baos.toByteArray();
			send(client.destination, "application/octet-stream", messageBytes);
			client.msg("STOMP: Sent stream message to: " + client.destination + ", size: " + messageBytes.length);
		} finally {
			// The caller's stream is always closed, whether or not the send succeeds.
			if(in != null)
				in.close();
		}
	}

	
	/**
	 * The whole frame goes out in one write. The content-length equals the body's byte count, so
	 * receivers can accept NUL bytes inside the body.
	 */
	private void send(String destination, String contentType, byte[] message) throws Exception{
		// HEADERS + BODY + TERMINATION
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String headers = getStompSendCommand(destination, contentType, message.length);
		baos.write(headers.getBytes("UTF-8"));
		baos.write(message);
		baos.write(0);
		client.writeData(baos.toByteArray());
		client.msg("Sent message to: " + destination + ", size: " + message.length);
	}
	
	
	@Override
	public void close() throws Exception {}
}
