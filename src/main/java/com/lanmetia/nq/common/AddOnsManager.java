/*
 * Discovers add-ons once, when the class loads: it splits the comma-separated SUPPORTED_ADD_ONS
 * setting into lowercased names, builds a manager class name from each, and keeps only the names
 * whose class resolves. The results live in static state shared by getAddOnsList and getAddOns.
 * configAddOn works separately: it instantiates a manager by class name, takes that manager's
 * getConfigName, builds the config-definition class name in the same package, and loads its
 * parameters into the given Config.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;
import com.lanmetia.nq.config.ConfigDefinitionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class is used for handling client add-ons. add-on is consisted of an
 * "AddOnManager" class which implements AddOnManagerInterface
 */

@Corporate
@Standalone
@Iot
@Lite
public abstract class AddOnsManager {

	private static final String COMMA = ",";
	private static final String DOT = ".";
	private static final String PACKAGE_PREFIX = "com.lanmetia.";
	private static final String ADD_ON_MANAGER_CLASS_NAME = "AddOnManager";
	private static final String SUPPORTED_ADD_ONS_CONFIG_PARAM = "SUPPORTED_ADD_ONS";
	/**
	 * Filled only by the static initializer. Names are lowercased but not trimmed, so "Foo, Bar"
	 * gives "foo" and " bar".
	 */
	private static List<String> addOnNames = new ArrayList<String>();
	/**
	 * The keys are add-on names. Because this is a HashMap, getAddOns lists them in no defined
	 * order, and a repeated name keeps a single entry.
	 */
	private static Map<String, Class<?>> addOnClasses = new HashMap<String, Class<?>>();

	static {
		// This order matters, because findAddOnManagerClasses reads the list that parseAddOnsNames
		// fills.
		parseAddOnsNames();
		findAddOnManagerClasses();
	}

	private AddOnsManager() {
	}

	/**
	 * Supply the add-ons manager classes
	 * 
	 * @return map of add-on name to its add-on manager class
	 */
	public static Map<String, Class<?>> getAddOnsList() {
		// Returns the live static map, not a copy, so any change a caller makes is seen by every
		// later caller.
		return addOnClasses;
	}

	private static void parseAddOnsNames() {
		String addOnsNamesString = (String) Config.jnq
				.getNE(SUPPORTED_ADD_ONS_CONFIG_PARAM);
		// A missing or empty setting leaves the name list empty, so no add-ons are found.
		if (null != addOnsNamesString && 0 < addOnsNamesString.length()) {
			String[] addOns = addOnsNamesString.split(COMMA);
			for (String name : addOns) {
				addOnNames.add(name.toLowerCase());
			}
		}
	}

	private static void findAddOnManagerClasses() {
		for (String name : addOnNames) {
			Class<?> addOnClass = null;
			// For an add-on named "foo" this gives com.lanmetia.foo.FooAddOnManager.
			String addOnClassName = PACKAGE_PREFIX + name + DOT
					+ stringCapitalize(name) + ADD_ON_MANAGER_CLASS_NAME;
			addOnClass = Utility.isClassForName(addOnClassName);
			// A name whose class does not resolve is skipped without any report.
			if (null == addOnClass)
				continue;

			addOnClasses.put(name, addOnClass);
		}
	}

	private static String stringCapitalize(String string) {
		// Expects a non-empty string: an empty name, such as the middle entry of "a,,b", makes
		// substring(0, 1) throw.
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	public static String getAddOns() {
		StringBuilder addOnStringBuilder = new StringBuilder();

		for (String addOnName : addOnClasses.keySet()) {
			// Every name gets a leading comma, and the first one is stripped below. For foo and
			// bar this builds ",foo,bar", which is returned as "foo,bar".
			addOnStringBuilder.append(COMMA);
			addOnStringBuilder.append(addOnName);
		}

		String addOnsString = addOnStringBuilder.toString();
		return 0 < addOnsString.length() ? addOnsString.substring(1)
				: "No add-ons";
	}

	public static void configAddOn(Config jnq, String clsName) {

		try {
			Class<?> cls = Utility.isClassForName(clsName);
			if (null == cls) {
				System.err.println(clsName + " class could not be found.");
				return;
			}

			// This needs a no-argument constructor and a class that implements
			// AddOnManagerInterface; otherwise the exception is caught below.
			AddOnManagerInterface configMgr = (AddOnManagerInterface) cls
					.getDeclaredConstructor().newInstance();
			String configFileName = configMgr.getConfigName();
			int indx = clsName.lastIndexOf('.');
			// For example, "com.lanmetia.foo.FooAddOnManager" with config name "FooConfig" gives
			// "com.lanmetia.foo.FooConfig".
			configFileName = clsName.substring(0, indx) + "." + configFileName;

			cls = Utility.isClassForName(configFileName);
			if (null == cls) {
				System.err.println(clsName + " class could not be found.");
				return;
			}

			ConfigDefinitionInterface configDef = (ConfigDefinitionInterface) cls.getDeclaredConstructor().newInstance();

			Map<String, Config.Param> params = configDef.getProperties();
			// Passes the add-on's whole parameter map to the given Config in one call.
			jnq.set(params);
		} catch (Exception e) {
			// Any reflection, cast or config failure is printed to stderr, and the method then
			// returns normally without rethrowing.
			System.err.println("Unable to load config file from " + clsName);
		}
	}

}
