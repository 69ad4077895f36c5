package com.lanmetia.nq.config;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's settings: named parameters with a type and a default value. Config.jnq holds the
 * settings of the library; add-ons merge their own definitions in with set(Map). A class can ask
 * to be told of a change of a parameter (setCallBacks): its static setProperty(String, Object) is
 * called with the new value.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class Config {

	/**
	 * One parameter: its name, the type of its value and the value (the default until set).
	 */
	public static class Param {
		private final String name;
		private final Class<?> type;
		/**
		 * Volatile so a value stored by set on one thread is seen by readers on others.
		 */
		private volatile Object value;

		public Param(String name, Class<?> type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
	}

	/**
	 * The only instance; the constructor is private.
	 */
	public static final Config jnq = new Config();

	private final Map<String, Param> params = new ConcurrentHashMap<>();
	/**
	 * One class per parameter: a second setCallBacks for the same name replaces the first.
	 */
	private final Map<String, String> callBacks = new ConcurrentHashMap<>();

	private Config() {
		// Null defaults (KDC_PROXY_URL, TRUSTSTORE_PATH, TRUSTSTORE_PASSWORD) may later be set
		// back to null. Parameters with a non-null default can never be unset.
		define("TRANSPORT", String.class, "");
		define("TRANSPORTTIMEOUT", Integer.class, 5000);
		define("CONNECTION_TIMEOUT", Integer.class, 4000);
		define("DNS", String.class, "");
		define("DNS_TIMEOUT", Integer.class, 1000);
		define("DNS_RETRY", Integer.class, 2);
		define("DNSCACHETTL", Integer.class, 10);
		define("DEFAULTDOMAIN", String.class, "WORKGROUP");
		define("DISABLEINTERNALLLMNR", Boolean.class, false);
		define("DISABLEINTERNALNETBIOSRESOLVER", Boolean.class, false);
		define("USE_OLD_RESOLVER", Boolean.class, false);
		define("SMBEXCEPTION_MAPPING", Boolean.class, true);
		define("DFSENABLE", Boolean.class, true);
		define("RETRYCOUNT", Integer.class, 3);
		define("ENABLE_ANONYMOUS_LDAP", Boolean.class, false);
		define("ENUMERATE_SERVERS_SCAN_TIMEOUT", Integer.class, 30);
		define("KDC_PROXY_URL", String.class, null);
		define("TRUSTSTORE_PATH", String.class, null);
		define("TRUSTSTORE_PASSWORD", String.class, null);
		define("SUPPORTED_ADD_ONS", String.class, "");
		define("CAPTUREFILE", String.class, "");
	}

	private void define(String name, Class<?> type, Object value) {
		params.put(name, new Param(name, type, value));
	}

	/**
	 * Adds parameter definitions (those of an add-on); an existing name is replaced.
	 */
	public void set(Map<String, Param> newParams) {
		// A replaced Param loses any value set before. Callback registrations are kept, since they
		// are keyed by name.
		params.putAll(newParams);
	}

	/**
	 * Sets a parameter's value and tells the class registered for it.
	 *
	 * @throws NqException if the name is unknown, the value is not of the parameter's type, or it
	 *             is null for a parameter that has a value (readers unbox those without a check)
	 */
	public void set(String name, Object value) throws NqException {
		Param param = find(name);
		// Keeps non-null parameters non-null, so getInt and getBool can unbox them.
		if (null == value && null != param.value) {
			throw new NqException("Parameter " + name + " cannot be unset", -20);
		}
		if (null != value && !param.type.isInstance(value)) {
			throw new NqException("Wrong type for " + name + ": " + value.getClass().getName(), -20);
		}
		// Stored before the callback runs: if the callback fails, the new value stays and the
		// caller gets -23.
		param.value = value;
		String className = callBacks.get(name);
		if (null != className) {
			try {
				// Looked up on every change; the class must have a public static
				// setProperty(String, Object).
				Method method = Class.forName(className).getMethod("setProperty", String.class, Object.class);
				method.invoke(null, name, value);
			} catch (ReflectiveOperationException e) {
				throw new NqException("Callback for " + name + " failed", e, -23);
			}
		}
	}

	/**
	 * Registers the class whose static setProperty(String, Object) is called when the parameter
	 * changes.
	 */
	public void setCallBacks(String name, String className) {
		callBacks.put(name, className);
	}

	/**
	 * Returns the value, or null for an unknown or unset parameter (no exception).
	 */
	public Object getNE(String name) {
		Param param = params.get(name);
		// Null both for an unknown name and for a known parameter whose value is null.
		return null == param ? null : param.value;
	}

	public String getString(String name) throws NqException {
		return (String) get(name, String.class);
	}

	public int getInt(String name) throws NqException {
		return (Integer) get(name, Integer.class);
	}

	public boolean getBool(String name) throws NqException {
		return (Boolean) get(name, Boolean.class);
	}

	private Object get(String name, Class<?> type) throws NqException {
		Object value = find(name).value;
		// isInstance(null) is false, so an unset parameter also throws -20, e.g.
		// getString("KDC_PROXY_URL") with its null default.
		if (!type.isInstance(value)) {
			throw new NqException("Parameter " + name + " is not set or not a " + type.getSimpleName(), -20);
		}
		return value;
	}

	private Param find(String name) throws NqException {
		Param param = params.get(name);
		if (null == param) {
			throw new NqException("Unknown parameter " + name, -20);
		}
		return param;
	}
}
