package com.branevik.test;

import java.util.Properties;

/**
 * The base of the server tests: the config a test runs from, set before a subclass's constructor
 * body reads it. test() runs the test; a subclass overrides it.
 */
public class TestBraneVik {

	/**
	 * Null only until the constructor runs. A subclass's constructor body runs after
	 * super(config), so it can already read this field.
	 */
	protected Properties config = null;

	public TestBraneVik(Properties config) throws Exception {
		this.config = config;
	}

	/**
	 * The base test does nothing and returns an empty string. Subclasses override this with the
	 * real test.
	 */
	public String test() throws Exception {
		return "";
	}
}
