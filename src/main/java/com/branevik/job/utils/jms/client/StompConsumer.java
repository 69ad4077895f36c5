/*
 * Receives messages for the client's destination. Constructing it sends a SUBSCRIBE, so messages
 * start arriving right away. loadMessage() takes the next queued frame from the client, parses its
 * headers into job properties and keeps its body. consumeMessage() then writes that body to a
 * stream and clears it, so the two are meant to be called in that order for each message.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.jms.CrushFTPJMSConsumer;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class StompConsumer extends CrushFTPJMSConsumer{	
	String header = null;
	byte[] currentBody = null;
	StompClient client = null;
	
	public StompConsumer(StompClient client) throws Exception {
		super(client.task_tools);
		this.client = client;
		client.writeData(this.getStompSubscribeCommand(client.destination).getBytes("UTF-8"));
		client.msg("STOMP Subscribed to " + client.destination);
	}
	
	/**
	 * The fixed id sub-1 and ack:auto mean the broker expects no ACK frames from this consumer.
	 */
	public String getStompSubscribeCommand(String destination) {
		String command_header =	"SUBSCRIBE\n"
								+ "id:sub-1\n"
								+ "destination:" + destination + "\n"
								+ "ack:auto\n"
								+ "\n" + (char)0;
	
		if (client.context.getProperty("log_stomp_command_header", "false").equals("true"))
			client.msg("Subscribe command header: " + command_header);
	
		return command_header;
	}

	
	@Override
	public Properties loadMessage() throws Exception {
		// A wait that times out gives an empty header, and null is returned. A frame without a
		// body, such as a RECEIPT, also returns null.
		Properties p = client.readResponse();
		String headerString = p.getProperty("header", "");
		String bodyString = "";
		Properties headers = new Properties();
		if(headerString.equals(""))
			return null;
		
		// The first line is the frame command; header values are trimmed, and lines without a
		// colon or starting with one are ignored.
		StringTokenizer st = new StringTokenizer(headerString, "\n");
		if(st.hasMoreTokens())
			st.nextToken(); //skip command due to other headers are key/value pairs
		
		while(st.hasMoreTokens()){
			String header = st.nextToken();
			int colon = header.indexOf(':');
			
			if(colon > 0){
				String key = header.substring(0, colon).trim();
				String val = header.substring(colon + 1).trim();
				headers.put(key, val);
			}
		}
		
		// validate content-length
		String contentLengthStr = headers.getProperty("content-length");
		Properties m_info = null;
		if(p.containsKey("body")){
			currentBody = (byte[])p.get("body");
			// A stated length that differs from the body is only logged. Without one, the body
			// length is filled in so message_size is set.
			if(!headers.getProperty("content-length", "").equals("")){
				long expectedLength = Long.parseLong(contentLengthStr);
				if(currentBody.length != expectedLength)
					client.msg("WARNING: STOMP content-length mismatch. Expected: " + expectedLength + ", Actual: " + currentBody.length);
			} else headers.put("content-length", String.valueOf(currentBody.length));
			
			//get properties
		    m_info = getMessageInfo(headers);			
			m_info.put("message_log", "Message info: Message id=" + headers.getProperty("message-id", "N/A") + " Destination=" + headers.getProperty("destination", "N/A") + " Length=" + currentBody.length);
		}
		
		return m_info;
	}
	
	
	@Override
	public void consumeMessage(OutputStream out) throws Exception {
		if(currentBody != null && currentBody.length > 0){
			// 10485760 is 10 × 1024 × 1024 bytes.
			if(currentBody.length > 10485760) // 10 MB limit
				throw new Exception("Error: Message size limit exceeded 10 MB. Actual size: " + currentBody.length + " bytes.");

			// check job status
			task_tools.checkJobStatus();

			// write bytes to stream
			out.write(currentBody);
		}
		// reset current stored body
		currentBody = null;
	}
	
	
	/**
	 * Maps message-id, destination, content-type and subscription to fixed keys. Every other
	 * header becomes "message_" plus its name with hyphens turned to underscores, e.g.
	 * content-length becomes message_content_length.
	 */
	Properties getMessageInfo(Properties headers) throws Exception{
		Properties p = new Properties();
		if(headers != null){
			p.put("message_id", headers.getProperty("message-id", ""));
			p.put("message_destination", headers.getProperty("destination", ""));
			p.put("message_content_type", headers.getProperty("content-type", ""));
			p.put("message_subscription", headers.getProperty("subscription", ""));
			String contentLengthHeader = headers.getProperty("content-length", "0");
			p.put("message_size", contentLengthHeader);

			Enumeration e = headers.propertyNames();
			while(e.hasMoreElements()){
				String key = (String)e.nextElement();
				if(!key.equalsIgnoreCase("message-id") && !key.equalsIgnoreCase("destination") && !key.equalsIgnoreCase("content-type") && !key.equalsIgnoreCase("subscription")){
					p.put("message_"+key.replaceAll("-", "_"), headers.getProperty(key));
				}
			}
			
		}
		return p;
	}

	
	@Override
	public void close() throws Exception {}
}
