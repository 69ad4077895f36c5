package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.CrushFTPJMSClient;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * IBM MQ provider for the JMS plugin. The IBM MQ client classes are reached through reflection; the connection
 * factory is either looked up through JNDI or built from the JNDI Config settings.
 */
public class MqClient extends JakartaJmsClient {
	public static final String JAVAX_CONNECTION_FACTORY_CLASS = "com.ibm.mq.jms.MQConnectionFactory";
	public static final String CONNECTION_FACTORY_INTERFACE = "jakarta.jms.ConnectionFactory";
	/** Transport type values passed to setTransportType. */
	private static final int WMQ_CM_BINDINGS = 0;
	private static final int WMQ_CM_CLIENT = 1;
	/** Longest password IBM MQ carries in the MQCSP password field when a username is set. */
	protected static final int MQCSP_PASSWORD_MAX = 256;
	/** Longest authentication token the IBM MQ client sends, longer ones are refused with JMSWMQ2027. */
	protected static final int MQCSP_TOKEN_MAX = 8192;

	public MqClient( Properties context, Properties config, TaskTools task_tools ) throws Exception {
		super( context, config, task_tools );
	}

	public void connect() throws Exception {
		/**
		 * A destination is required, check it before connecting.
		 */
		if( config.getProperty( "jms_destination", "" ).trim().equals( "" ) ) throw new Exception( NO_DESTINATION );

		super.connect();
	}

	public Object createConnectionFactory() throws Exception {
		/**
		 * The Qpid context factory is left over from the AMQP template and is treated as empty.
		 * Any other value is looked up through JNDI.
		 */
		String factory = context.getProperty( "java.naming.factory.initial", "" );
		Object cf = null;
		// The Qpid factory is handled separately from the empty value, so an AMQP template copied
		// across still builds the factory directly rather than failing a JNDI lookup.
		if( factory.equals( "org.apache.qpid.jms.jndi.JmsInitialContextFactory" ) ){
			msg( "Ignoring java.naming.factory.initial=" + factory + ", it is left over from the AMQP template and IBM MQ does not use it." );
			cf = buildConnectionFactory();
		}else if( !factory.equals( "" ) ){
			cf = lookupConnectionFactory();
		}else{
			cf = buildConnectionFactory();
		}

		/**
		 * The factory must be a jakarta.jms.ConnectionFactory, a javax build of the IBM MQ client is reported here.
		 */
		Class jakartaCf = ReflectionHelper.getClass( CONNECTION_FACTORY_INTERFACE );
		// This check runs on both the JNDI and the built factory, so a javax factory is caught
		// whichever way it was obtained.
		if( !jakartaCf.isInstance( cf ) ) throw new Exception( "Error: " + cf.getClass().getName() + " is not a " + CONNECTION_FACTORY_INTERFACE + ". " + "This is almost always the javax.jms build of the IBM MQ client. " + "Replace com.ibm.mq.allclient.jar with com.ibm.mq.jakarta.client.jar from IBM MQ 9.3 or later in plugins/lib." );
		return cf;
	}

	/** Look the connection factory up through the JNDI provider set in java.naming.factory.initial. */
	private Object lookupConnectionFactory() throws Exception {
		requireOrgJson();
		String cf_name = context.getProperty( "connectionFactory", "ConnectionFactory" );
		msg( "Looking up connection factory '" + cf_name + "' via " + context.getProperty( "java.naming.factory.initial", "" ) + "..." );

		Context jndi_context = new InitialContext( context );
		Object cf = jndi_context.lookup( cf_name );
		if( cf == null ) throw new Exception( "Error: JNDI lookup of connection factory '" + cf_name + "' returned nothing." );
		return cf;
	}

	/** Create the class named by connection_factory_class and apply the JNDI Config settings to it. */
	private Object buildConnectionFactory() throws Exception {
		String cf_class_name = context.getProperty( "connection_factory_class", DEFAULT_CONNECTION_FACTORY_CLASS );
		Class cf_class = null;
		try{
			cf_class = ReflectionHelper.getClass( cf_class_name );
		}catch( Throwable t ){
			/** A javax build of the client gets its own message. */
			if( isClassPresent( JAVAX_CONNECTION_FACTORY_CLASS ) ) throw new Exception( "Error: found " + JAVAX_CONNECTION_FACTORY_CLASS + " but not " + cf_class_name + ". " + "That is the javax.jms build of the IBM MQ client. " + "Replace com.ibm.mq.allclient.jar with com.ibm.mq.jakarta.client.jar from IBM MQ 9.3 or later " + "in plugins/lib." );
			throw new Exception( "Error: IBM MQ client class " + cf_class_name + " not found. Put com.ibm.mq.jakarta.client.jar from IBM MQ 9.3 or later, " + "and the org.json jar it needs (json-<version>.jar), in plugins/lib and restart BraneVik." );
		}
		// The org.json check runs after the class is resolved, so a missing client jar is reported
		// ahead of a missing org.json.
		requireOrgJson();

		Object cf = null;
		try{
			cf = cf_class.getDeclaredConstructor().newInstance();
		}catch( InvocationTargetException e ){
			// Constructor failures are unwrapped so the message shows the client's own exception.
			// When there is no cause, the wrapper itself is shown.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new Exception( "Error: could not create " + cf_class_name + ": " + cause, cause );
		}

		/** queue_manager, host, ccdtURL and clientID are accepted as alternative spellings. */
		String queue_manager = context.getProperty( "queueManager", context.getProperty( "queue_manager", "" ) );
		String host = context.getProperty( "hostname", context.getProperty( "host", "" ) );
		String connection_name_list = context.getProperty( "connectionNameList", "" );
		String ccdt_url = context.getProperty( "ccdtUrl", context.getProperty( "ccdtURL", "" ) );
		String channel = context.getProperty( "channel", "SYSTEM.DEF.SVRCONN" );
		String ssl_cipher_suite = context.getProperty( "sslCipherSuite", "" ).trim();
		String client_id = context.getProperty( "clientId", context.getProperty( "clientID", "" ) );
		String port = context.getProperty( "port", "1414" ).trim();

		int transport_type = context.getProperty( "transport", "client" ).equalsIgnoreCase( "bindings" ) ? WMQ_CM_BINDINGS : WMQ_CM_CLIENT;

		// Bindings mode connects without a host, so the missing-host check only applies when
		// transport is client. Any transport value other than "bindings", in any case, counts as
		// client.
		if( host.equals( "" ) && connection_name_list.equals( "" ) && ccdt_url.equals( "" ) && transport_type == WMQ_CM_CLIENT ) throw new Exception( "Error: no IBM MQ host to connect to. Set hostname, or connectionNameList, or ccdtUrl in the JNDI Config." );

		/** A missing setter is an error rather than being skipped. */
		applySetter( cf, "setTransportType", int.class, transport_type, "transport" );

		/** A CCDT replaces the connection name list, host, port and channel. */
		if( !queue_manager.equals( "" ) ) applySetter( cf, "setQueueManager", String.class, queue_manager, "queueManager" );
		// The order of precedence is ccdtUrl first, then connectionNameList, then hostname/port.
		// Only one of them is applied, even when more than one is set. URI.create throws on a
		// malformed ccdtUrl before any setter is called.
		if( !ccdt_url.equals( "" ) ){
			applySetter( cf, "setCCDTURL", URL.class, URI.create( ccdt_url ).toURL(), "ccdtUrl" );
		}else if( !connection_name_list.equals( "" ) ){
			applySetter( cf, "setConnectionNameList", String.class, connection_name_list, "connectionNameList" );
		}else if( !host.equals( "" ) ){
			/** setPort takes an int. */
			applySetter( cf, "setHostName", String.class, host, "hostname" );
			applySetter( cf, "setPort", int.class, parseInt( "port", port ), "port" );
		}
		// Channel is set whenever there is no CCDT. When no channel is configured it defaults to
		// SYSTEM.DEF.SVRCONN.
		if( ccdt_url.equals( "" ) ) applySetter( cf, "setChannel", String.class, channel, "channel" );

		/** Setting a cipher suite turns on TLS. */
		if( !ssl_cipher_suite.equals( "" ) ) applySetter( cf, "setSSLCipherSuite", String.class, ssl_cipher_suite, "sslCipherSuite" );

		String peer_name = context.getProperty( "sslPeerName", "" ).trim();
		if( !peer_name.equals( "" ) ) applySetter( cf, "setSSLPeerName", String.class, peer_name, "sslPeerName" );

		if( !client_id.equals( "" ) ) applySetter( cf, "setClientID", String.class, client_id, "clientId" );

		/** An oauth_profile setting turns on MQCSP user authentication. */
		if( !context.getProperty( "oauth_profile", "" ).trim().equals( "" ) ) applySetter( cf, "setUserAuthenticationMQCSP", boolean.class, Boolean.TRUE, "oauth_profile" );

		/** Key and trust stores, if set, go into the factory's socket factory. */
		boolean stores = applyTls( cf );

		/** mq.* / mq_int.* / mq_bool.* settings are passed to the factory as properties (eg. mq.WMQ_SSL_PEER_NAME). */
		applyPassthroughProperties( cf );

		/** Report the TLS settings in effect on the factory. A peer name without a cipher does nothing,
		 *  nothing goes over TLS so nothing is checked, flag it instead of letting it look like verification is on. */
		String cipher = factoryCipher( cf );
		String peer = factoryString( cf, "getSSLPeerName", peer_name );
		if( !ccdt_url.equals( "" ) ){
			/** With a CCDT, IBM MQ takes SSLCIPH and SSLPEER from the channel definition. */
			if( !cipher.equals( "" ) || !peer.equals( "" ) ){
				msg( "Warning: ccdtUrl is set, so IBM MQ takes SSLCIPH / SSLPEER from the CCDT channel definition " + "and ignores the cipher suite / peer name set here." );
			}else{
				if( stores ) msg( "TLS: cipher suite and peer name come from the CCDT channel definition." );
			}
		}else{
			/** Without a cipher suite IBM MQ does not use TLS, so stores without one are an error. */
			if( stores && cipher.equals( "" ) ) throw new Exception( "Error: sslTrustStore / sslKeyStore are set but no cipher suite is in effect. " + "IBM MQ only uses TLS when a cipher suite is set, so this connection would not be encrypted. " + "Set sslCipherSuite to the CipherSuite matching the channel's SSLCIPH, ie. *TLS12ORHIGHER for " + "SSLCIPH(ANY_TLS12_OR_HIGHER), or TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 for SSLCIPH(ECDHE_RSA_AES_128_GCM_SHA256)." );
			if( !cipher.equals( "" ) ){
				msg( "TLS: on, cipher suite " + cipher + ( peer.equals( "" ) ? ". No sslPeerName set: the queue manager certificate is only checked against " + "the trust store, IBM MQ does no host name check." : ", peer name " + peer ) );
			}else if( !peer.equals( "" ) ){
				msg( "Warning: sslPeerName is set but sslCipherSuite is not, so the connection does not use TLS and " + "the peer name is not checked." );
			}
		}

		// The passthrough properties run after the sslPeerName setter. An mq.* entry can therefore
		// replace the peer name, and this warning is the only sign of that.
		if( !peer_name.equals( "" ) && !peer_name.equals( peer ) ) msg( "Warning: sslPeerName=" + peer_name + " was overridden by an mq. setting, " + "the peer name in effect is '" + peer + "'." );

		msg( "Connection factory: " + cf_class_name + " queueManager=" + queue_manager + " " + ( !ccdt_url.equals( "" ) ? "ccdtUrl=" + ccdt_url : ( !connection_name_list.equals( "" ) ? "connectionNameList=" + connection_name_list : "hostname=" + host + " port=" + port ) ) + ( ccdt_url.equals( "" ) ? " channel=" + channel : "" ) + " transportType=" + transport_type );
		return cf;
	}

	/** Load the key store / trust store from disk and hand the resulting socket factory to the connection
	 *  factory. Returns true when a key or trust store is set. */
	private boolean applyTls( Object cf ) throws Exception {
		String trust_store = context.getProperty( "sslTrustStore", "" );
		String key_store = context.getProperty( "sslKeyStore", "" );
		// Returns false only when neither store is set. Either store on its own still builds an
		// SSLContext, with the JVM defaults used for the missing side.
		if( trust_store.equals( "" ) && key_store.equals( "" ) ) return false;

		KeyManager[] key_managers = null;
		if( !key_store.equals( "" ) ){
			// An absent password becomes an empty char array, not null. The same array is used
			// both to open the store and to unlock its private key.
			char[] pass = context.getProperty( "sslKeyStorePassword", "" ).toCharArray();
			KeyStore ks = loadStore( "sslKeyStore", key_store, context.getProperty( "sslKeyStoreType", "PKCS12" ), pass );
			KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			try{
				kmf.init( ks, pass );
			}catch( Exception e ){
				throw new Exception( "Error: could not read the private key in sslKeyStore " + key_store + ": " + e.getMessage() + ". The key password must match sslKeyStorePassword.", e );
			}
			key_managers = kmf.getKeyManagers();
			msg( "TLS: client key store " + key_store + " (" + ks.size() + " entries)" );
		}
		TrustManager[] trust_managers = null;
		if( !trust_store.equals( "" ) ){
			char[] pass = context.getProperty( "sslTrustStorePassword", "" ).toCharArray();
			KeyStore ts = loadStore( "sslTrustStore", trust_store, context.getProperty( "sslTrustStoreType", "PKCS12" ), pass );
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			tmf.init( ts );
			trust_managers = tmf.getTrustManagers();
			msg( "TLS: trust store " + trust_store + " (" + ts.size() + " entries)" );
		}

		SSLContext ssl_context = SSLContext.getInstance( context.getProperty( "sslProtocol", "TLS" ) );
		// Passing null SecureRandom lets the SSLContext pick its default source of randomness.
		ssl_context.init( key_managers, trust_managers, null );
		SSLSocketFactory socket_factory = ssl_context.getSocketFactory();

		/** Use setSSLSocketFactory(SSLSocketFactory) or setSSLSocketFactory(Object), whichever the factory has. */
		Method setter = null;
		try{
			// The typed overload is tried first. The Object overload is only looked up when the
			// typed one does not exist.
			setter = cf.getClass().getMethod( "setSSLSocketFactory", new Class[] { SSLSocketFactory.class } );
		}catch( NoSuchMethodException e ){
			try{
				setter = cf.getClass().getMethod( "setSSLSocketFactory", new Class[] { Object.class } );
			}catch( NoSuchMethodException e2 ){
				throw new Exception( "Error: " + cf.getClass().getName() + " has no setSSLSocketFactory(SSLSocketFactory) or " + "setSSLSocketFactory(Object), cannot apply the TLS key/trust store settings." );
			}
		}
		invokeSetter( setter, cf, new Object[] { socket_factory }, "sslTrustStore / sslKeyStore" );
		msg( "TLS: key / trust stores loaded into the socket factory, protocol " + ssl_context.getProtocol() );
		return true;
	}

	private KeyStore loadStore( String setting_name, String path, String type, char[] pass ) throws Exception {
		KeyStore ks = null;
		try{
			ks = KeyStore.getInstance( type );
			FileInputStream in = new FileInputStream( path );
			try{
				ks.load( in, pass );
			}finally{
				in.close();
			}
		}catch( Exception e ){
			throw new Exception( "Error: could not open " + setting_name + " " + path + " (type " + type + "): " + e.getMessage(), e );
		}
		return ks;
	}

	/** Cipher suite in effect on the factory: the XMSC_WMQ_SSL_CIPHER_SPEC property, or getSSLCipherSuite()
	 *  when that property cannot be read. */
	private String factoryCipher( Object cf ){
		try{
			// The XMSC_WMQ_SSL_CIPHER_SPEC property is preferred because an mq.* passthrough entry
			// may have set it directly. Any error here falls back to getSSLCipherSuite().
			Object spec = cf.getClass().getMethod( "getStringProperty", new Class[] { String.class } ).invoke( cf, "XMSC_WMQ_SSL_CIPHER_SPEC" );
			if( spec != null ) return spec.toString().trim();
		}catch( Throwable t ){
			/** fall through to the dedicated getter. */
		}
		return factoryString( cf, "getSSLCipherSuite", "" );
	}

	/** Read a string off the connection factory, returning the fallback when the getter is absent or throws. */
	private String factoryString( Object cf, String getter, String fallback ){
		try{
			Object value = cf.getClass().getMethod( getter ).invoke( cf );
			// A null from the getter reads as "" and not as the fallback. The fallback is returned
			// only when the getter is absent or throws.
			return value == null ? "" : value.toString().trim();
		}catch( Throwable t ){
			return fallback;
		}
	}

	/** Keys starting with mq. are set on the factory as string properties, mq_int. as integer properties
	 *  (eg. mq_int.WMQ_CLIENT_RECONNECT_OPTIONS) and mq_bool. as boolean properties. */
	private void applyPassthroughProperties( Object cf ) throws Exception {
		// The keys are copied into a list first, so that setting properties on the factory cannot
		// disturb the enumeration of context. Iteration order follows the Properties hash, so two
		// keys mapping to the same property have no defined winner.
		Vector names = new Vector();
		Enumeration keys = context.keys();
		while( keys.hasMoreElements() ) names.addElement( keys.nextElement().toString() );

		/** Each prefix goes to the setter for its value type. */
		for( int x = 0; x < names.size(); x++ ){
			String key = ( String )names.elementAt( x );
			String value = context.getProperty( key, "" );
			if( key.startsWith( "mq." ) ){
				// Strings are passed through untrimmed. For mq_int. and mq_bool. values,
				// surrounding whitespace is trimmed before parsing.
				applyProperty( cf, "setStringProperty", String.class, key.substring( "mq.".length() ), value, value );
			}else if( key.startsWith( "mq_int." ) ){
				applyProperty( cf, "setIntProperty", int.class, key.substring( "mq_int.".length() ), parseInt( key, value ), value.trim() );
			}else if( key.startsWith( "mq_bool." ) ){
				String v = value.trim();
				// Only "true" or "false" in any case are accepted, because Boolean.valueOf would
				// silently turn any other text into false.
				if( !v.equalsIgnoreCase( "true" ) && !v.equalsIgnoreCase( "false" ) ) throw new Exception( "Error: " + key + " must be true or false, not '" + CrushFTPJMSClient.maskIfSecret( key, value ) + "'." );
				applyProperty( cf, "setBooleanProperty", boolean.class, key.substring( "mq_bool.".length() ), Boolean.valueOf( v ), v );
			}
		}
	}

	/** A value that is not a whole number gets a plain error naming the setting. */
	private int parseInt( String setting_name, String value ) throws Exception {
		try{
			return Integer.parseInt( value.trim() );
		}catch( NumberFormatException e ){
			// The bad value is passed through maskIfSecret, so a secret setting is never echoed in
			// the error.
			throw new Exception( "Error: " + setting_name + " must be a whole number, not '" + CrushFTPJMSClient.maskIfSecret( setting_name, value ) + "'." );
		}
	}

	/** One (property, value) setter on the connection factory, resolved as method(String, value_type). */
	private void applyProperty( Object cf, String method, Class value_type, String property_name, Object value, String raw ) throws Exception {
		try{
			Method m = cf.getClass().getMethod( method, new Class[] { String.class, value_type } );
			invokeSetter( m, cf, new Object[] { property_name, value }, property_name );
			// Only the raw text is logged, after masking, never the converted value.
			msg( "Connection factory: " + property_name + " = " + CrushFTPJMSClient.maskIfSecret( property_name, raw ) );
			return;
		}catch( NoSuchMethodException e ){
			throw new Exception( "Error: " + cf.getClass().getName() + " has no " + method + "(String," + value_type.getName() + "), cannot set " + property_name + "." );
		}
	}

	/** Call a one-argument setter on the connection factory, a missing method is an error. */
	private void applySetter( Object cf, String method, Class value_type, Object value, String setting_name ) throws Exception {
		try{
			Method m = cf.getClass().getMethod( method, new Class[] { value_type } );
			invokeSetter( m, cf, new Object[] { value }, setting_name );
		}catch( NoSuchMethodException e ){
			throw new Exception( "Error: " + cf.getClass().getName() + " has no " + method + "(" + value_type.getName() + "), cannot apply the '" + setting_name + "' setting." );
		}
	}

	/** Turn a setter failure into a message naming the setting, a LinkageError points at the client jars. */
	private void invokeSetter( Method m, Object cf, Object[] args, String setting_name ) throws Exception {
		try{
			m.invoke( cf, args );
		}catch( InvocationTargetException e ){
			Throwable cause = e.getCause() == null ? e : e.getCause();
			// A LinkageError from inside the client points to a missing or mismatched jar, not a
			// bad value, so it gets its own message and its nested cause.
			if( cause instanceof LinkageError ){
				throw new Exception( "Error: a class the IBM MQ client needs is missing or failed to load " + "while applying the '" + setting_name + "' setting: " + cause + ( cause.getCause() != null ? " <- " + cause.getCause() : "" ) + ". " + "Check the IBM MQ client jars in plugins/lib.", cause );
			}
			/** a message from the queue manager is worth keeping, but not when the setting holds a secret. */
			if( CrushFTPJMSClient.maskIfSecret( setting_name, "x" ).equals( "****" ) ) throw new Exception( "Error: IBM MQ rejected the '" + setting_name + "' setting (" + cause.getClass().getName() + ", value not shown)." );
			throw new Exception( "Error: IBM MQ rejected the '" + setting_name + "' setting: " + ( cause.getMessage() == null ? cause.toString() : cause.getMessage() ), cause );
		}
	}

	/** The IBM MQ client needs org.json on the classpath, checked on every path that creates a connection factory. */
	private void requireOrgJson() throws Exception {
		if( !isClassPresent( "org.json.JSONObject" ) ) throw new Exception( "Error: org.json not found. The IBM MQ client needs it: " + "put json-<version>.jar (org.json) next to com.ibm.mq.jakarta.client.jar in " + "plugins/lib and restart BraneVik." );
	}

	private boolean isClassPresent( String name ){
		try{
			ReflectionHelper.getClass( name );
			return true;
		}catch( Throwable t ){
			return false;
		}
	}

	public Object createDestination( String destName ) throws Exception {
		/**
		 * A topic:/queue: prefix or a topic.<name>/queue.<name> key decides whether the destination is a
		 * topic or a queue, otherwise the destination type setting does.
		 */
		if( destName == null || destName.trim().equals( "" ) ) throw new Exception( NO_DESTINATION );
		destName = destName.trim();

		boolean is_topic = false;
		// The prefix check ignores case, but the prefix itself stays part of the name passed to
		// createTopic or createQueue.
		if( destName.toLowerCase().startsWith( "topic:" ) ){
			is_topic = true;
		}else if( destName.toLowerCase().startsWith( "queue:" ) ){
			is_topic = false;
		}else if( context.containsKey( "topic." + destName ) ){
			is_topic = true;
		}else if( context.containsKey( "queue." + destName ) ){
			is_topic = false;
		}else{
			// The job's jms_destination_type takes priority over the context destination_type.
			// Anything other than "topic" means a queue.
			is_topic = config.getProperty( "jms_destination_type", context.getProperty( "destination_type", "queue" ) ).equalsIgnoreCase( "topic" );
		}
		msg( "Resolving destination '" + destName + "' as a " + ( is_topic ? "topic" : "queue" ) + "..." );
		if( is_topic ) return ReflectionHelper.invoke( session, "createTopic", new Class[] { String.class }, new Object[] { destName } );
		return ReflectionHelper.invoke( session, "createQueue", new Class[] { String.class }, new Object[] { destName } );
	}

	/** With a username the password goes in the MQCSP password field, which holds at most MQCSP_PASSWORD_MAX
	 *  characters. Without a username the password is sent as an authentication token, which the client
	 *  refuses past MQCSP_TOKEN_MAX characters (JMSWMQ2027) and which the queue manager may not support
	 *  (MQRC 2298). Explain which case it was; the password text is never printed. */
	protected Exception explainProviderConnectFailure( Exception e, String flat, String[] credentials ){
		// Returning null means this provider has nothing to add and the caller keeps its own
		// message. credentials[0] is the username and credentials[1] the password or token, and
		// both are assumed non-null when the array is present.
		if( credentials == null ) return null;
		boolean has_user = !credentials[ 0 ].trim().equals( "" );
		boolean has_secret = !credentials[ 1 ].trim().equals( "" );
		boolean not_authorized = hasReason( flat, "2035", "MQRC_NOT_AUTHORIZED" );
		boolean refused_by_client = flat.contains( "JMSWMQ2027" );

		// The 256 limit applies only with a username, where the password travels in the MQCSP
		// password field. It is reported only when the failure looks like an authorization refusal
		// (2035) or a client refusal (JMSWMQ2027), so a long password that failed for another
		// reason falls through to the base handling.
		if( has_user && credentials[ 1 ].length() > MQCSP_PASSWORD_MAX && ( not_authorized || refused_by_client ) ){
			String hint = oauth_token_in_use ? " For token authentication (oauth_profile) leave username empty, " + "the client then sends the token in its own field (needs IBM MQ 9.3.4 or later)." : "";
			return new Exception( "Error: the password is " + credentials[ 1 ].length() + " characters, but with a username IBM MQ sends it in the MQCSP password field, " + "which holds at most " + MQCSP_PASSWORD_MAX + " (MQRC 2035 MQRC_NOT_AUTHORIZED)." + hint + " Detail: " + flat, e );
		}
		if( !has_user && has_secret ){
			String plain_password_hint = oauth_token_in_use ? "" : " If this is a password rather than a token, set username as well.";

			/** The client refuses it, nothing was sent to the queue manager. */
			if( refused_by_client && credentials[ 1 ].length() > MQCSP_TOKEN_MAX ) return new Exception( "Error: with an empty username the IBM MQ client sends the password as an authentication " + "token, and it refuses one longer than " + MQCSP_TOKEN_MAX + " characters " + "(this one is " + credentials[ 1 ].length() + "), so nothing was sent to the queue manager (JMSWMQ2027)." + plain_password_hint + " Detail: " + flat, e );

			/** Token authentication not supported. */
			boolean function_not_supported = hasReason( flat, "2298", "MQRC_FUNCTION_NOT_SUPPORTED" ) || flat.contains( "setTokenLen" );
			// The bindings check comes before the general 2298 message, so that a bindings
			// connection is told to switch to transport=client rather than to upgrade the queue
			// manager.
			if( function_not_supported && context.getProperty( "transport", "client" ).equalsIgnoreCase( "bindings" ) ) return new Exception( "Error: with an empty username the IBM MQ client sends the password as an authentication " + "token, which only works with transport=client, not bindings " + "(MQRC 2298 MQRC_FUNCTION_NOT_SUPPORTED)." + plain_password_hint + " Detail: " + flat, e );
			if( function_not_supported ) return new Exception( "Error: with an empty username the IBM MQ client sends the password as an authentication " + "token, and this queue manager does not accept tokens (MQRC 2298 MQRC_FUNCTION_NOT_SUPPORTED). " + "Token authentication needs IBM MQ 9.3.4 or later." + plain_password_hint + " Detail: " + flat, e );

			/** A token that reached the queue manager and was refused. */
			if( not_authorized && !refused_by_client ) return new Exception( "Error: the queue manager rejected the authentication token (MQRC 2035 MQRC_NOT_AUTHORIZED). " + "With an empty username the IBM MQ client sends the password as a token. " + "Check that the token has not expired, that its issuer and audience match the queue manager's " + "token authentication settings (AuthToken stanza in qm.ini), and that its user is authorized; " + "the queue manager's error log (AMQERR01.LOG) gives the reason." + plain_password_hint + " Detail: " + flat, e );
		}
		return null;
	}

	/** True when the text names the MQ reason code as "reason '<code>'" or "RC=<code>;", or by its name. */
	private static boolean hasReason( String flat, String code, String name ){
		// The code is matched with its surrounding text, "reason '2035'" or "RC=2035;", so that
		// other numbers in the message that happen to contain the same digits do not count as a
		// match.
		return flat.contains( "reason '" + code + "'" ) || flat.contains( "RC=" + code + ";" ) || flat.contains( name );
	}

	public String getLogPrefix(){
		return "IBM MQ";
	}

	public static final String DEFAULT_CONNECTION_FACTORY_CLASS = "com.ibm.mq.jakarta.jms.MQConnectionFactory";
	private static final String NO_DESTINATION = "Error: no destination set. Fill in the Destination (Topic or Queue) Name field.";
}
