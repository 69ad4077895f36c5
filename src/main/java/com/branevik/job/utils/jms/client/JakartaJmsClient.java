/*
 * Wraps a Jakarta Messaging provider behind the base client, reaching every API call through
 * reflection so the jakarta.jms jar is only needed at run time. Subclasses supply the connection
 * factory, the destination and a log prefix. connect() builds the connection, a non-transacted
 * session and the destination, and stores them in shared fields. getConsumer() and getProducer()
 * read those fields, so they must come after connect(). disconnect() closes the session and then
 * the connection.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Common part of the Jakarta Messaging (JMS) clients (produce and consume) that use the
 * 'jakarta.jms' package.
 * <p>
 * All Messaging interfaces are called through reflection helpers, so the return values are
 * cast explicitly.
 */
public abstract class JakartaJmsClient extends CrushFTPJMSClient {

	/**
	 * Set by connect() and cleared by disconnect(). The consumer and producer wrappers read this
	 * field when they are built and while they are in use.
	 */
	protected Object session = null;
	protected Object connection = null;
	/**
	 * Built by createDestination() from the jms_destination setting. disconnect() does not clear
	 * it, so a reconnect overwrites it.
	 */
	protected Object dest = null;

	/**
	 * Fully qualified API names, loaded through ReflectionHelper when needed. The message type
	 * check in consumeMessage() uses only the part after the last dot.
	 */
	protected static final String CONNECTION_CLASS = "jakarta.jms.Connection";
	protected static final String DESTINATION_CLASS = "jakarta.jms.Destination";
	protected static final String MESSAGE_CLASS = "jakarta.jms.Message";
	protected static final String TEXT_MESSAGE_CLASS = "jakarta.jms.TextMessage";
	protected static final String BYTES_MESSAGE_CLASS = "jakarta.jms.BytesMessage";
	protected static final String DELIVERY_MODE_CLASS = "jakarta.jms.DeliveryMode";

	/** True for the connection made with an OAuth access token as the password (oauth_profile). */
	protected boolean oauth_token_in_use = false;

	public JakartaJmsClient(Properties context, Properties config,
			TaskTools task_tools) throws Exception {
		super(context, config, task_tools);
	}

	/** Create the provider specific connection factory instance. */
	public abstract Object createConnectionFactory() throws Exception;

	/** Create the destination (queue or topic) object called dest. */
	public abstract Object createDestination(String destName) throws Exception;

	/** The log prefix, for example "ActiveMQ". */
	public abstract String getLogPrefix();

	/**
	 * Runs in a fixed order: check the API class, create the factory, resolve credentials, open
	 * the connection, then create the session and destination. If a step after the connection
	 * opens fails, disconnect() runs before the error is rethrown so the connection is released.
	 */
	@Override
	public void connect() throws Exception {
		try{
			// Loading the Connection interface first gives a clear missing-jar message instead of
			// a reflection failure deep inside the provider factory.
			ReflectionHelper.getClass(CONNECTION_CLASS);
		} catch (Throwable t) {
			throw new Exception("Error: " + CONNECTION_CLASS + " not found. " +
					"The Jakarta Messaging API jar is missing from plugins/lib. (" + t + ")");
		}
		Object connectionFactory = createConnectionFactory();
		if(connectionFactory == null) {
			throw new Exception("Error: no connection factory could be created for this JMS provider.");
		}

		// A null result means no credentials are configured, and the no-argument
		// createConnection() is used. Otherwise the (user, password) overload is used.
		String[] credentials = resolveCredentials();
		Class<?>[] createConnectionTypes;
		Object[] createConnectionArgs;
		if(credentials != null) {
			createConnectionTypes = new Class<?>[] { String.class, String.class };
			createConnectionArgs = new Object[] { credentials[0], credentials[1] };
		}else {
			createConnectionTypes = new Class<?>[] {};
			createConnectionArgs = new Object[] {};
		}
		try{
			connection = ReflectionHelper.invoke(connectionFactory, "createConnection", createConnectionTypes, createConnectionArgs);
		} catch (Exception e) {
			// The provider hook can replace the generic message, for example to explain a rejected
			// login. It receives the credentials that were actually tried.
			throw explainConnectFailure(e, credentials);
		}
		try{
			try{
				// The arguments are transacted = false and acknowledge mode 1, which is
				// AUTO_ACKNOWLEDGE in the Jakarta Messaging API. Received messages are
				// acknowledged without an explicit call.
				session = ReflectionHelper.invoke(connection, "createSession",
						new Class<?>[] { boolean.class, int.class }, new Object[] { Boolean.valueOf(false), Integer.valueOf(1) });
			} catch (Exception e) {
				throw describeFailure("creating the session", e);
			}
			String destName = config.getProperty("jms_destination", "");
			dest = createDestination(destName);
			if(dest == null){
				throw new Exception("Error: Could not find destination!");
			}
		} catch (Throwable e) {
			try{
				// A failure while closing is only logged, so the caller still sees the original
				// connect error.
				disconnect();
			} catch (Throwable t) {
				msg("Warning: closing the connection after the failed connect also failed: " + t);
			}
			throw e;
		}
	}

	/**
	 * Resolves the credentials that connectionFactory.createConnection(user, password) gets.
	 * With the oauth_profile job setting an OAuth connection profile is used and its access token
	 * is sent as the password with the username. The plain job settings username/password are the
	 * fallback.
	 *
	 * @return String[] of {username, password} or null when no credentials are configured.
	 */
	protected String[] resolveCredentials() throws Exception {
		// Reset on every call so a later connect without OAuth does not report a stale token.
		oauth_token_in_use = false;
		String profile = context.getProperty("oauth_profile", "").trim();
		// A value that is only the connect_start and connect_end markers with nothing between them
		// counts as no profile, and processing falls through to username and password.
		if(!profile.equals("") && !isBlankProfileReference(profile)) {
			GenericClient oauth = null;
			try{
				oauth = OAuthClient.getClient(profile);
			} catch (Throwable t) {
				throw new Exception("Error: could not load the OAuth connection profile referenced by oauth_profile. " +
						"Check that the profile exists and is an OAuth profile: " + profile + " (" + t + ")");
			}
			// A null client means the profile loaded but is not an OAuth profile, and the code
			// falls back to the plain credentials below.
			if(oauth != null) {
				String token = "";
				try{
					// The token is read from the access_token property that the OAuth client
					// returns for stat(""). A missing property gives an empty string, which the
					// check below turns into an error.
					Properties oauthInfo = oauth.stat("");
					if(oauthInfo != null){
						token = oauthInfo.getProperty("access_token", "");
					}
				} finally {
					try{
						// Runs even when stat() throws. Logout errors are swallowed so they cannot
						// hide the stat() failure or the token result.
						oauth.logout();
					} catch (Exception e) {
					}
				}
				if(token.equals("")){
					// never fall back to unauthenticated access
					throw new Exception("Error: the OAuth connection profile did not return an access token, " +
							"refusing to fall back to unauthenticated access.");
				}
				msg("OAuth: access token obtained from the connection profile, sending it as the password.");
				oauth_token_in_use = true;
				// The username may be empty when only a token is configured. The broker receives
				// ("", token) in that case.
				return new String[] { context.getProperty("username", ""), token };
			}
			// the profile is not an oauth profile, fall back to the plain credentials.
			msg("oauth_profile is not an OAuth connection profile, using username and password instead. "
					+ "(Connection profiles need BraneVik 12, or the v12_beta flag on 11.)");
		}
		// Both keys must be present, but either value may be empty. With only one key set, the
		// method returns null and the connection is unauthenticated.
		if(context.containsKey("username") && context.containsKey("password")) {
			return new String[] { context.getProperty("username", ""), context.getProperty("password", "") };
		}
		return null;
	}

	/**
	 * Builds the exception for a failed connection attempt, preferring the provider specific
	 * explanation when there is one.
	 */
	protected Exception explainConnectFailure(Exception e, String[] credentials) {
		// The flattened chain is computed once and passed to the provider hook, so subclasses can
		// match on nested causes without walking the chain again.
		String message = flattenChain(e);
		Exception extended = explainProviderConnectFailure(e, message, credentials);
		if(extended != null){
			return extended;
		}
		return new Exception("Error: could not connect. " + message, e);
	}

	/** Provider specific diagnosis for a failed connection attempt, null when there is none. */
	protected Exception explainProviderConnectFailure(Exception e, String message, String[] credentials) {
		return null;
	}

	/**
	 * Adds the context (the failed action and the full cause chain) to a messaging exception.
	 * The exception is returned unchanged when its chain adds nothing to its own message.
	 */
	protected Exception describeFailure(String action, Exception e) {
		String chain = flattenChain(e);
		// Example: a single exception with message "refused" flattens to "refused", which equals
		// its first line, so it is returned as is instead of being wrapped.
		if(chain.equals(firstLine(e))){
			return e;
		}
		return new Exception("Error: " + action + " failed. " + chain, e);
	}

	/** Walks the cause chain, concise one line summaries, no stack traces. */
	protected static String flattenChain(Throwable e) {
		StringBuilder chain = new StringBuilder();
		int depth = 0;
		Throwable t = e;
		// The chain is capped at six levels so a cyclic chain that never points directly back to
		// itself still ends.
		while(t != null && depth < 6){
			String m = firstLine(t);
			// A message already contained in the summary is skipped. Example: "connect failed:
			// refused" caused by "refused" yields only "connect failed: refused".
			if(chain.indexOf(m) < 0){
				chain.append(chain.length() == 0 ? "" : " <- ").append(m);
			}
			Throwable next = t.getCause();
			if(next == null){
				// JMS exceptions may carry the nested exception as the linked exception instead of the cause.
				try{
					// Reflection keeps this working for any provider exception type. If the method
					// is missing or returns something other than a Throwable, the error is ignored
					// and the walk ends.
					next = (Throwable) t.getClass().getMethod("getLinkedException").invoke(t);
				} catch (Throwable ignore) {
				}
			}
			// Stops on an exception whose cause points back to itself. Without this check the same
			// message would repeat until the depth cap.
			if(next == t){
				break;
			}
			t = next;
			depth++;
		}
		return chain.toString();
	}

	private static String firstLine(Throwable t) {
		// A null message falls back to toString(), which still gives the class name.
		String m = t.getMessage() == null ? t.toString() : t.getMessage();
		int nl = m.indexOf('\n');
		// The text is cut only when the newline is after the first character. Example: "a\nb"
		// becomes "a", but "\nb" is kept whole.
		if(nl > 0){
			m = m.substring(0, nl);
		}
		return m;
	}

	private boolean isBlankProfileReference(String profile) {
		if(profile.startsWith("{connect_start}") && profile.endsWith("{connect_end}") &&
				profile.substring("{connect_start}".length(), profile.length() - "{connect_end}".length()).trim().equals("")){
			return true;
		}
		return false;
	}

	/**
	 * Gets the consumer to consume a message from the destination
	 *
	 * @return CrushFTPJMSConsumer to consume message
	 * @throws Exception
	 */
	@Override
	public CrushFTPJMSConsumer getConsumer() throws Exception {
		// Local class that captures this client, so it uses the session, dest and connection
		// fields as they are when it is built.
		class ConsumerWrapper extends CrushFTPJMSConsumer {
			private Object mc = null;
			private Object message = null;

			public ConsumerWrapper(TaskTools task_tools) throws Exception {
				super(task_tools);
				try{
					// now start to receive messages
					ReflectionHelper.invoke(connection, "start", new Class<?>[] {}, new Object[] {});
					Class<?> destinationClass = ReflectionHelper.getClass(DESTINATION_CLASS);
					mc = ReflectionHelper.invoke(session, "createConsumer",
							new Class<?>[] { destinationClass }, new Object[] { dest });
				} catch (Exception e) {
					throw describeFailure("creating the consumer", e);
				}
			}

			@Override
			public Properties loadMessage() throws Exception {
				// The timeout is in milliseconds, with a default of 1000. A non-numeric setting
				// throws NumberFormatException on every call.
				long timeout = Long.parseLong(JakartaJmsClient.this.config
						.getProperty("jms_consumer_timeout", "1000"));
				// get the next message from the queue
				try{
					// The result is kept in the message field for consumeMessage(), so
					// loadMessage() must be called before each consumeMessage(). A null result
					// means the timeout passed with no message.
					message = ReflectionHelper.invoke(mc, "receive",
							new Class<?>[] { long.class }, new Object[] { Long.valueOf(timeout) });
				} catch (Exception e) {
					throw describeFailure("receiving a message", e);
				}
				if(message == null)
					return null;
				String message_id = (String) ReflectionHelper.invoke(message, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
				if(message_id == null )
					message_id = "";
				// The casts rely on the API returning int and long, which reflection boxes as
				// Integer and Long.
				int priority = ((Integer) ReflectionHelper.invoke(message, "getJMSPriority", new Class<?>[] {}, new Object[] {})).intValue();
				int deliveryMode = ((Integer) ReflectionHelper.invoke(message, "getJMSDeliveryMode", new Class<?>[] {}, new Object[] {})).intValue();
				long expiration = ((Long) ReflectionHelper.invoke(message, "getJMSExpiration", new Class<?>[] {}, new Object[] {})).longValue();
				Properties m_info = getMessageInfo(message);
				m_info.put("message_log", "Message info: Message id=" + message_id + " Priority= " + priority + " Delivery Mode=" + deliveryMode + " Expiration=" + expiration);

				return m_info;
			}

			@Override
			public void consumeMessage(OutputStream out) throws Exception {
				// Writes nothing when the last loadMessage() found no message.
				if(message == null){
					return;
				}
				String messageClassName = message.getClass().getName();
				// the message type is checked by its simple class name
				if(messageClassName.contains(BYTES_MESSAGE_CLASS.substring(BYTES_MESSAGE_CLASS.lastIndexOf('.') + 1))){
					Object bm = message;
					long message_length = ((Long) ReflectionHelper.invoke(bm, "getBodyLength", new Class<?>[] {}, new Object[] {})).longValue();
					// The limit is 10 × 1024 × 1024 bytes. A larger body is rejected before any
					// output is written.
					if(message_length > 10485760L){
						throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB. Actual message size: " + message_length + " bytes.");
					}
					byte[] buffer = new byte[32768];
					Class<?> bytesMessageClass = ReflectionHelper.getClass(BYTES_MESSAGE_CLASS);
					Method readBytesMethod = bytesMessageClass.getMethod("readBytes", new Class<?>[] { byte[].class });
					// readBytes fills up to 32768 bytes per call and returns -1 once the body is
					// used up. The Method lookup is done once, outside the loop.
					int n = ((Integer) readBytesMethod.invoke(bm, new Object[] { buffer })).intValue();
					while(n != -1){
						// Checked once per chunk so a cancelled job stops in the middle of a large
						// body.
						task_tools.checkJobStatus();
						out.write(buffer, 0, n);
						n = ((Integer) readBytesMethod.invoke(bm, new Object[] { buffer })).intValue();
					}
				}else if(messageClassName.contains(TEXT_MESSAGE_CLASS.substring(TEXT_MESSAGE_CLASS.lastIndexOf('.') + 1))){
					Object tm = message;
					String messageText = (String) ReflectionHelper.invoke(tm, "getText", new Class<?>[] {}, new Object[] {});
					if(messageText != null){
						// Text is written as UTF-8 bytes. A null body writes nothing.
						out.write(messageText.getBytes("UTF8"));
					}
				}else{
					// The caller's output stays empty, which gives the empty file the warning
					// mentions.
					JakartaJmsClient.this.msg("Warning: message body not read, unsupported message type: " + messageClassName + ". Only text and bytes messages are supported, an empty file will be written.");
				}
			}

			Properties getMessageInfo(Object m) throws Exception {
				Properties p = new Properties();

				p.put("message_priority",
						ReflectionHelper.invoke(m, "getJMSPriority", new Class<?>[] {}, new Object[] {}) + "");
				p.put("message_timestamp",
						ReflectionHelper.invoke(m, "getJMSTimestamp", new Class<?>[] {}, new Object[] {}) + "");
				p.put("message_expiration",
						ReflectionHelper.invoke(m, "getJMSExpiration", new Class<?>[] {}, new Object[] {}) + "");

				String jmsType = (String) ReflectionHelper.invoke(m, "getJMSType", new Class<?>[] {}, new Object[] {});
				if(jmsType != null)
					p.put("message_type", jmsType);

				String jmsMessageId = (String) ReflectionHelper.invoke(m, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
				if(jmsMessageId != null)
					p.put("message_id", jmsMessageId);

				String jmsCorrelationId = (String) ReflectionHelper.invoke(m, "getJMSCorrelationID", new Class<?>[] {}, new Object[] {});
				if(jmsCorrelationId != null)
					p.put("message_correlation_id", jmsCorrelationId);

				Object replyToDest = ReflectionHelper.invoke(m, "getJMSReplyTo", new Class<?>[] {}, new Object[] {});
				if(replyToDest != null)
					p.put("message_reply_to", replyToDest.toString());

				Enumeration<?> keys = (Enumeration<?>) ReflectionHelper.invoke(m, "getPropertyNames", new Class<?>[] {}, new Object[] {});
				if(keys == null)
					return p;

				while(keys.hasMoreElements()){
					String key = (String) keys.nextElement();
					// Each application property becomes "message_" plus its name. Example:
					// region=eu becomes message_region=eu. A property whose name clashes with the
					// fixed keys above, such as "id", overwrites that key.
					Object propValue = ReflectionHelper.invoke(m, "getObjectProperty", new Class<?>[] { String.class }, new Object[] { key });
					if(propValue != null)
						p.put("message_" + key, propValue.toString());
				}
				return p;
			}

			@Override
			public void close() throws Exception {
				if(mc != null){
					ReflectionHelper.invoke(mc, "close", new Class<?>[] {}, new Object[] {});
				}
			}
		}

		return new ConsumerWrapper(task_tools);
	}

	/**
	 * Gets the producer for sending a message to the destination
	 *
	 * @return CrushFTPJMSProducer to send message
	 * @throws Exception
	 */
	@Override
	public CrushFTPJMSProducer getProducer() throws Exception {
		// Built against the current session and dest. Delivery mode, time to live and priority are
		// fixed for every message this producer sends.
		class ProducerWrapper extends CrushFTPJMSProducer {
			private Object mp = null;
			public ProducerWrapper(TaskTools task_tools) throws Exception {
				super(task_tools);
				Class<?> destinationClass = ReflectionHelper.getClass(DESTINATION_CLASS);
				try{
					mp = ReflectionHelper.invoke(session, "createProducer", new Class<?>[] { destinationClass }, new Object[] { dest });
				} catch (Exception e) {
					throw describeFailure("creating the producer", e);
				}
				Class<?> longClass = long.class;
				Class<?> intClass = int.class;
				String persistent = JakartaJmsClient.this.config.getProperty("jms_persistent_message", "false");
				// Only the exact string "true" selects PERSISTENT. Any other value, including
				// "TRUE", selects NON_PERSISTENT.
				Object deliveryMode = ReflectionHelper.getStaticField(DELIVERY_MODE_CLASS, persistent.equals("true") ? "PERSISTENT" : "NON_PERSISTENT");
				ReflectionHelper.invoke(mp, "setDeliveryMode", new Class<?>[] { intClass }, new Object[] { deliveryMode });

				String ttlStr = JakartaJmsClient.this.config.getProperty("jms_message_time_to_live", "0");
				long ttl = 0L;
				if(!"0".equals(ttlStr) && !"".equals(ttlStr)){
					// The setting is in seconds and is converted to milliseconds. Example: "30"
					// gives 30000. "0" or empty leaves the provider default, which means no
					// expiry.
					ttl = Long.parseLong(ttlStr) * 1000L;
					ReflectionHelper.invoke(mp, "setTimeToLive", new Class<?>[] { longClass }, new Object[] { Long.valueOf(ttl) });
				}

				String priorityStr = JakartaJmsClient.this.config.getProperty("jms_message_priority", "4");
				int priority = 4;
				// 4 is the API default priority, so the setter is called only for other values. A
				// non-numeric value throws NumberFormatException and the producer is not built.
				if(!"4".equals(priorityStr) && !"".equals(priorityStr)){
					priority = Integer.parseInt(priorityStr);
					ReflectionHelper.invoke(mp, "setPriority", new Class<?>[] { intClass }, new Object[] { Integer.valueOf(priority) });
				}
			}

			@Override
			public void send(String message) throws Exception {
				Object tm = ReflectionHelper.invoke(session, "createTextMessage", new Class<?>[] {}, new Object[] {});
				ReflectionHelper.invoke(tm, "setText", new Class<?>[] { String.class }, new Object[] { message });

				try{
					ReflectionHelper.invoke(mp, "send",
							new Class<?>[] { ReflectionHelper.getClass(MESSAGE_CLASS) }, new Object[] { tm });
				} catch (Exception e) {
					throw describeFailure("sending the message", e);
				}
				// The message ID and destination are set by the provider during send(), so they
				// are read afterwards for the log line.
				String msgId = (String) ReflectionHelper.invoke(tm, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
				Object destObj = ReflectionHelper.invoke(tm, "getJMSDestination", new Class<?>[] {}, new Object[] {});
				int deliveryMode = ((Integer) ReflectionHelper.invoke(tm, "getJMSDeliveryMode", new Class<?>[] {}, new Object[] {})).intValue();
				JakartaJmsClient.this.msg("JMS: Sent: Id=" + msgId + ", topic: " + destObj + ", DeliveryMode: " + deliveryMode);
			}

			@Override
			public void sendBytes(byte[] message) throws Exception {
				Object bm = ReflectionHelper.invoke(session, "createBytesMessage", new Class<?>[] {}, new Object[] {});
				ReflectionHelper.invoke(bm, "writeBytes", new Class<?>[] { byte[].class }, new Object[] { message });

				try{
					ReflectionHelper.invoke(mp, "send",
							new Class<?>[] { ReflectionHelper.getClass(MESSAGE_CLASS) }, new Object[] { bm });
				} catch (Exception e) {
					throw describeFailure("sending the message", e);
				}
			}

			@Override
			public void sendBytes(InputStream in, Properties item) throws Exception {

				Object bm = null;
				try{
					// The stream is copied into the message in chunks of up to 65535 bytes, with a
					// job status check between chunks. The loop stops on a read of 0 or -1.
					byte[] b = new byte[65535];
					int read_b = 0;
					bm = ReflectionHelper.invoke(session, "createBytesMessage", new Class<?>[] {}, new Object[] {});
					Class<?> bytesMessageClass = ReflectionHelper.getClass(BYTES_MESSAGE_CLASS);
					Method writeBytesMethod = bytesMessageClass.getMethod("writeBytes", new Class<?>[] { byte[].class, int.class, int.class });
					while((read_b = in.read(b)) > 0){
						task_tools.checkJobStatus();
						writeBytesMethod.invoke(bm, new Object[] { b, Integer.valueOf(0), Integer.valueOf(read_b) });
					}
					in.close();
					ReflectionHelper.invoke(mp, "send",
							new Class<?>[] { ReflectionHelper.getClass(MESSAGE_CLASS) }, new Object[] { bm });
					String msgId = (String) ReflectionHelper.invoke(bm, "getJMSMessageID", new Class<?>[] {}, new Object[] {});
					Object destObj = ReflectionHelper.invoke(bm, "getJMSDestination", new Class<?>[] {}, new Object[] {});
					int deliveryMode = ((Integer) ReflectionHelper.invoke(bm, "getJMSDeliveryMode", new Class<?>[] {}, new Object[] {})).intValue();
					JakartaJmsClient.this.msg("JMS: Sent: Id=" + msgId + ", topic: " + destObj + ", DeliveryMode: " + deliveryMode);
				} catch (Exception e) {
					// The failure is wrapped with its cause chain, logged with the item details
					// from VRL.safe, then rethrown to the caller.
					e = describeFailure("sending the file", e);
					JakartaJmsClient.this.msg(e + " File: " + VRL.safe(item));
					throw e;
				} finally{
					// The finally block closes the stream on the error path too.
					if(in != null)
						in.close();
				}
			}

			@Override
			public void close() throws Exception {
				if(mp != null){
					ReflectionHelper.invoke(mp, "close", new Class<?>[] {}, new Object[] {});
				}
			}
		}
		return new ProducerWrapper(task_tools);
	}

	/**
	 * Disconnects from the messaging service
	 *
	 * @throws Exception
	 */
	@Override
	public void disconnect() throws Exception {
		// detach the handles first, a failed close must not leave us to close the same objects again
		Object s = session;
		Object c =connection;
    	session = null;
    	connection = null;
    	try{
    		if(s != null){
    			ReflectionHelper.invoke(s, "close", new Class<?>[] {}, new Object[] {});
    		}
    	} finally {
    		if(c != null){
    			ReflectionHelper.invoke(c, "close", new Class<?>[] {}, new Object[] {});
    		}
    	}
    }

    @Override
    public void msg(String s) {
    	// Every message gets the provider prefix. Example: "ActiveMQ: Warning: …".
    	s = getLogPrefix() + ": " + s;
    	super.msg(s);
    }
}
