package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.client.AmqpClient;
import com.branevik.job.utils.jms.client.MqClient;
import com.branevik.job.utils.jms.client.StompClient;
import com.branevik.job.utils.jms.client.StompWssClient;

import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;

/**
 * Base for the broker clients. The no-op connect, disconnect and null-returning getters are meant
 * to be overridden; createClient picks the subclass from the JNDI context.
 */
public class CrushFTPJMSClient {

	public Properties context = null;
	public Properties config = null;
	public TaskTools task_tools = null;

	public static final String QPID_CONTEXT_FACTORY = "org.apache.qpid.jms.jndi.JmsInitialContextFactory";

	public CrushFTPJMSClient(Properties context, Properties config, TaskTools task_tools) {
		this.context = context;
		this.config = config;
		this.task_tools = task_tools;
	}

	public void connect() throws Exception {
	}

	public CrushFTPJMSConsumer getConsumer() throws Exception {
		return null;
	}

	public CrushFTPJMSProducer getProducer() throws Exception {
		return null;
	}

	/**
	 * Opens and closes one connection. An exception from connect skips disconnect and reaches the
	 * caller.
	 */
	public void testConnection() throws Exception {
		connect();
		disconnect();
	}

	public void disconnect() throws Exception {
	}

	public void msg(String s) {
		task_tools.msg(s);
	}

	public void msg(Exception e) {
		task_tools.msg(e);
	}

	/** Masks a context value for log output if its key looks
	 * secret-bearing. The `sasl.jaas.config` entry has the password
	 * embedded, so only the part from `password=` on is masked. Keys
	 * ending in URL-, path-, file-, type-, store- or id-like suffixes
	 * are shown as they are. */
	public static String maskIfSecret(String key, String value) {
		if (key == null || value == null || value.equals("")) {
			return value;
		}
		// A fixed locale keeps lowercasing stable whatever the default locale is, so the suffix
		// and word checks match.
		String k = key.toLowerCase(java.util.Locale.ENGLISH);
		if (k.equals("sasl.jaas.config")) {
			// Keep the text before `password=` and mask the rest.
			int i = value.indexOf("password=");
			// With no `password=` the whole value is masked. Otherwise a closing quote is appended
			// after the mask, so `user="a" password="x";` becomes `user="a" password=****"`.
			return i < 0 ? "****" : (value.substring(0, i) + "password=****\"");
		}
		// Key endings that mark URL/file/type/id/store values, not
		// secrets. A name like `password_file` is about a file, not a
		// password.
		if (k.endsWith("url") || k.endsWith("uri") || k.endsWith("endpoint") || k.endsWith("path") || k.endsWith("file") || k.endsWith("type") || k.endsWith("store") || k.endsWith("id")) {
			return value;
		}
		if (k.contains("password") || k.contains("passwd") || k.contains("passphrase") || k.contains("secret") || k.contains("token") || k.contains("credential") || k.contains("apikey") || k.contains("api_key") || k.contains("privatekey") || k.contains("private_key")) {
			return "****";
		}
		// Default: show the value.
		return value;
	}

	/** Detects the IBM MQ path. A known IBM MQ provider name selects it;
	 * any other non-empty provider rules it out. Without a provider, a
	 * queue manager setting selects it (on the Qpid factory only when the
	 * AMQP connection URL is blank), as does the FSContext factory. */
	public static boolean isIbmMq(Properties context) {
		String provider = normalizedProvider(context);
		if (provider.equals("mq") || provider.equals("wmq") || provider.indexOf("ibm") >= 0 || provider.indexOf("websphere") >= 0 || provider.indexOf("mqseries") >= 0) {
			return true;
		}
		// A provider that names anything else, such as "activemq", rules out IBM MQ even when a
		// queue manager is set.
		if (!provider.equals("")) {
			return false;
		}
		String factory = context.getProperty(Context.INITIAL_CONTEXT_FACTORY, "");
		if (factory.equals(QPID_CONTEXT_FACTORY)) {
			// Qpid factory with a queue manager but no AMQP target is
			// treated as IBM MQ.
			if (hasQueueManager(context) && isQpidUrlBlank(context)) {
				return true;
			}
			return false;
		}
		// Not an AMQP context; a queue manager setting means IBM MQ.
		if (hasQueueManager(context)) {
			return true;
		}
		return factory.equals("com.sun.jndi.fscontext.RefFSContextFactory");
	}

	/** The lowercased provider name. Separators (whitespace, `-`, `_`,
	 * and the like) are dropped so the substring checks match however
	 * the user wrote the name. */
	private static String normalizedProvider(Properties context) {
		String provider = context.getProperty("provider", "").toLowerCase(java.util.Locale.ENGLISH);
		// For example "IBM-MQ" becomes "ibmmq" and "Web Sphere" becomes "websphere", so both match
		// the checks in isIbmMq.
		return provider.replaceAll("[^a-z0-9]", "");
	}

	private static boolean hasQueueManager(Properties context) {
		return context.containsKey("queueManager") || context.containsKey("queue_manager");
	}

	private static boolean isQpidUrlBlank(Properties context) {
		return context.getProperty("connectionfactory.qpidConnectionfactory", "").trim().equals("");
	}

	/**
	 * Order matters: IBM MQ detection runs first, so a Qpid or STOMP setup that also names an IBM
	 * MQ provider goes to MqClient.
	 */
	public static CrushFTPJMSClient createClient(Properties context, Properties settings, TaskTools t) throws Exception {
		CrushFTPJMSClient jms = null;
		if (isIbmMq(context)) {
			jms = new MqClient(context, settings, t);
		} else if (context.getProperty(Context.INITIAL_CONTEXT_FACTORY, "").equals(QPID_CONTEXT_FACTORY)) {
			// Only reached when isIbmMq returned false, meaning the provider named something
			// unknown. That conflicts with the queue-manager-only signal, so it fails instead of
			// building an AMQP client with no URL.
			if (!normalizedProvider(context).equals("") && hasQueueManager(context) && isQpidUrlBlank(context)) {
				throw new Exception("Error: provider=" + context.getProperty("provider", "") + " is not a provider name this task knows, but queueManager is set and the AMQP connection URL is empty. For IBM MQ use provider=ibmmq.");
			}
			jms = new AmqpClient(context, settings, t);
		} else if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ssl://") || context.getProperty("url", "").toLowerCase().startsWith("stomp://")) {
			jms = new StompClient(context, settings, t);
		} else if (context.getProperty("url", "").toLowerCase().startsWith("stomp+ws://") || context.getProperty("url", "").toLowerCase().startsWith("stomp+wss://")) {
			jms = new StompWssClient(context, settings, t);
		} else {
			// Lists only the context keys; the values could hold secrets.
			throw new Exception("Error: Invalid JNDI config! Could not create JMS client." + " AMQP = " + (context.getProperty(Context.INITIAL_CONTEXT_FACTORY, "").equals(QPID_CONTEXT_FACTORY)) + " ContextFactory: " + context.getProperty(Context.INITIAL_CONTEXT_FACTORY, "") + " STOMP = " + (context.getProperty("url", "").toLowerCase().startsWith("stomp+ssl://") || context.getProperty("url", "").toLowerCase().startsWith("stomp://")) + " URL: " + context.getProperty("url", "") + " IBM MQ = " + isIbmMq(context) + " (set provider=ibmmq and queueManager)" + " Settings:" + context.keySet());
		}
		return jms;
	}
}
