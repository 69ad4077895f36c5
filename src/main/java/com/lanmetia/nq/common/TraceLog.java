/*
 * Single shared trace writer: every enter, exit, message, error and caught call goes through log,
 * which drops the record unless TRACE is enabled, then prefixes the level, the record type and the
 * calling class and method. The level is only written into the text; it never decides whether a
 * record is logged.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's trace. Each record has a level (lower is more important: 10 for errors up to
 * 2000 for details) and goes to the SLF4J logger "com.lanmetia.nq" at TRACE, with the method
 * that wrote it.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class TraceLog {

	public enum RecordType {
		ENTER, EXIT, MESSAGE, ERROR, CAUGHT
	}

	private static final TraceLog INSTANCE = new TraceLog();

	/**
	 * One logger for all records, so its TRACE setting switches the whole trace on or off.
	 */
	private final Logger logger = LoggerFactory.getLogger("com.lanmetia.nq");

	private TraceLog() {
	}

	public static TraceLog get() {
		return INSTANCE;
	}

	/**
	 * Ignores level: the answer is the same for every level.
	 */
	public boolean canLog(int level) {
		return logger.isTraceEnabled();
	}

	public void enter(int level) {
		log(RecordType.ENTER, level, "", null);
	}

	public void enter(Object value, int level) {
		log(RecordType.ENTER, level, String.valueOf(value), null);
	}

	public void enter(String text, Object value, int level) {
		log(RecordType.ENTER, level, text + value, null);
	}

	public void exit(int level) {
		log(RecordType.EXIT, level, "", null);
	}

	public void exit(Object value, int level) {
		log(RecordType.EXIT, level, String.valueOf(value), null);
	}

	public void exit(String text, Object value, int level) {
		log(RecordType.EXIT, level, text + value, null);
	}

	public void message(String text) {
		// Level 1000 when the caller gives none.
		log(RecordType.MESSAGE, 1000, text, null);
	}

	public void message(Object value, int level) {
		log(RecordType.MESSAGE, level, String.valueOf(value), null);
	}

	public void message(String text, Object value, int level) {
		log(RecordType.MESSAGE, level, text + value, null);
	}

	public void error(String text) {
		log(RecordType.ERROR, 10, text, null);
	}

	public void error(String text, int level) {
		log(RecordType.ERROR, level, text, null);
	}

	public void error(String text, Throwable t) {
		log(RecordType.ERROR, 10, text, t);
	}

	public void error(String text, Object value, int level) {
		// A Throwable passed as value also goes to the logger, so its stack is printed besides its
		// text.
		log(RecordType.ERROR, level, text + value, value instanceof Throwable ? (Throwable) value : null);
	}

	public void error(String text, Throwable t, int level, int errCode) {
		// The code is printed as a plain decimal here, unlike in NqException.toString.
		log(RecordType.ERROR, level, text + " [errCode=" + errCode + "]", t);
	}

	public void caught(Throwable t) {
		log(RecordType.CAUGHT, 10, "caught", t);
	}

	public void caught(Throwable t, int level) {
		log(RecordType.CAUGHT, level, "caught", t);
	}

	private void log(RecordType type, int level, String text, Throwable t) {
		// Checked first so that the stack walk and string building below cost nothing when tracing
		// is off.
		if (!logger.isTraceEnabled()) {
			return;
		}
		// Index 0 is log itself and 1 the public TraceLog method, so 2 is the code that called
		// TraceLog; this holds only while log is called directly from those public methods.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String line = "[" + level + "] " + type + " " + caller.getClassName() + "."
				+ caller.getMethodName() + ": " + text;
		if (null == t) {
			logger.trace(line);
		} else {
			// The two-argument form hands the throwable to SLF4J, which prints its stack after the
			// line.
			logger.trace(line, t);
		}
	}
}
