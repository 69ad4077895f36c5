/*
 * Adapts the SSH library's logging to Common.log, mapping TRACE to level 3, DEBUG to 2 and every
 * other level to 1. isLogging reports TRACE and DEBUG as enabled according to the boolean
 * Common.log returns for an empty message at that level, and reports all other levels as enabled.
 * log() skips two kinds of message by substring, expands arguments with format, logs any exception
 * at level 2, and uses setupNoise to demote setup chatter. The console, file, raw and lifecycle
 * methods do nothing, and getProperty always returns the given default.
 */
package com.branevik.client;

import com.sshtools.common.logger.Log;
import com.sshtools.common.logger.RootLoggerContext;

import java.io.File;

public class SFTPSynergyLog implements RootLoggerContext {
	public void reset() {}
	public void close() {}
	public void shutdown() {}
	public boolean isLogging(Log.Level level) {
		if (level == Log.Level.TRACE) {
			return Common.log("SSH_CLIENT", 3, "");
		}
		if (level == Log.Level.DEBUG) {
			return Common.log("SSH_CLIENT", 2, "");
		}
		return true;
	}
	public void enableConsole(Log.Level level) {}
	public void enableFile(Log.Level level, String log_file_path) {}
	public void enableFile(Log.Level level, File log_file) {}
	public void enableFile(Log.Level level, File log_file, int max_files, long max_file_size) {}
	public void newline() {}
	public void log(Log.Level level, String msg, Throwable exception, Object... args) {
		if (msg != null && msg.indexOf("SSH_MSG_IGNORE") >= 0) {
			return; // ignore keep-alive messages
		}
		if (msg != null && msg.indexOf("There are now ") >= 0) {
			return; // ignore channel activity reporting
		}
		msg = format(msg, args);
		if (exception != null) {
			Common.log("SSH_CLIENT", 2, exception);
		}
		if (level == Log.Level.TRACE) {
			Common.log("SSH_CLIENT", 3, msg);
		} else if (level == Log.Level.DEBUG || setupNoise(msg)) {
			Common.log("SSH_CLIENT", 2, msg);
		} else {
			Common.log("SSH_CLIENT", 1, msg);
		}
	}
	static boolean setupNoise(String msg) {
		if (msg != null && 
				(msg.indexOf(" will be supported using ") >= 0 || 
				 msg.indexOf(" will not be supported") >= 0 || 
				 msg.startsWith("Initializing "))) {
			return true;
		}
		return false;
	}
	// Expand SLF4J-style {} placeholders with the argument values.
	static String format(String msg, Object[] args) {
		if (msg == null || args == null || args.length == 0) {
			return msg;
		}
		if (msg.indexOf("{}") < 0) {
			// Fall back to printf-style only if conversion specifiers are present.
			if (msg.indexOf("%") < 0) {
				return msg;
			}
			try {
				// String.format throws on a specifier that does not fit the arguments; in that
				// case the message is returned unexpanded.
				return String.format(msg, args);
			} catch (Exception ignored) {
				return msg;
			}
		}
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		// Placeholders beyond the argument count are left as they are. For example, "a {} b {}"
		// with args [1] becomes "a " + "1", then pos moves to 4, the loop ends, and " b {}" is
		// appended, giving "a 1 b {}".
		for (int x = 0; x < args.length; x++) {
			int loc = msg.indexOf("{}", pos);
			if (loc < 0) {
				break;
			}
			sb.append(msg.substring(pos, loc)).append(String.valueOf(args[x]));
			pos = loc + 2;
		}
		sb.append(msg.substring(pos));
		return sb.toString();
	}
	public void raw(Log.Level level, String msg) {}
	public String getProperty(String key, String def_value) {
		return def_value;
	}
}
