/*
 * Keeps the test run's log: each message is formatted, printed to the console and queued, and a
 * single background thread drains the queue into BraneVikTest.log. Creating the instance rotates
 * any earlier log into the log folder first, so each run starts a fresh file. The config name and
 * section name are shared static state stamped onto every line, and the section setter writes
 * start and end markers around each section. Whole session logs are written separately, into
 * timestamped folders sorted by success or failure.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class Log {

    public static final String log_dir = Utils.dir(System.getProperty("branevik.test.log_dir","./"));
    public static final String sessions_dir = Utils.dir(System.getProperty("branevik.test.sessions_dir","./sessions/"));
    /**
     * Lines waiting for the writer thread; msg adds at the end and the writer removes from the
     * front, so lines reach the file in the order they were logged.
     */
    public static final Vector<String> logDisk = new Vector<String>();
    public static SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yyyy_hh:mm:ss.SSS_aa", Locale.US);
    public static String current_config = "";
    public static String log_section = "";
	public static String server_name = "localhost";
	static long max_log_size = 10L;
	/**
	 * Number of rotated logs kept, numbered _0 to max_log_count - 1.
	 */
	static int max_log_count = 100;
	/**
	 * Creating the single instance while the class loads rotates the old log and starts the writer
	 * thread before the first message is queued. It is declared after the fields it uses, since
	 * static fields are set in the order they are declared.
	 */
	private static Log instance = new Log();


	public Log() {


		backup_log();
        try {
			Worker.startWorker(new Runnable() {

				public void run() {
					Thread.currentThread().setName("BraneVik Test Logger.");
					// Runs for the life of the process, checking the queue every 300 ms when it is
					// empty and writing one line per pass otherwise.
					while (true) {
						if (logDisk.size() <= 0) {
							try {
								Thread.sleep(300);
							} catch (Exception ignore) {
							}
						} else {
							append_log(logDisk.remove(0).toString());
						} // if
					} // while
				}

			}, "BraneVik Test Logger.");
		} catch (IOException e) {
			e.printStackTrace();
		}

    }

    /**
     * Logs every line under the "Client log" section, then empties the vector so the same lines
     * are not logged twice, and puts the caller's section back.
     */
    public static void msg(Vector<String> log) {
        String current_section = getLogSection();
            setLogSection("Client log");
            for(int x = 0; x < log.size(); x++) {
                msg("" + log.get(x));
            } // for
            log.clear();
            setLogSection(current_section);
    } // msg for Vector

	/**
	 * Writes the thread name and exception, then one line per stack frame as class.method_:_line.
	 */
	public static void msg(Exception e) {
		StackTraceElement[] ste = e.getStackTrace();
		msg(Thread.currentThread().getName() + "_:_" + e.toString());
		for (int x = 0; x < ste.length; x++) {
			msg(ste[x].getClassName() + "." + ste[x].getMethodName() + "_:_" + ste[x].getLineNumber());
		} // for
	} // end of msg

    public static synchronized void msg(String s) {
        // With no config and no section set, a message "hi" becomes "|_BraneVik_Test_|_" + time +
        // "_|_hi"; a section adds its name and "_|_" before the message.
        String log = "|_" + (current_config.equals("") ? "BraneVik_Test" : current_config) + "_|_" + logDateFormat.format(new Date()) + "_|_" + (log_section.equals("") ? "" : log_section + "_|_") + s;

		logDisk.add(log);
		System.out.println(log);
    }

    public static void backup_log() {
    	int x = 0;
        if (!new File(log_dir+"log/").exists())
        	new File(log_dir+"log/").mkdirs();

        File f =new File(log_dir + "BraneVikTest.log");
        // With max_log_count 100, _99 is deleted, _98 to _0 each move up one number, and the
        // current log becomes _0.
        if (f.exists()) { // rotate the old log into the log folder
			x = max_log_count - 1;
			for (; x < 100; x++) {
				new File(log_dir + "log/BraneVikTest_" + x + ".log").delete();
			} // for
			x = max_log_count - 1;
			// Counting down moves each file before its number is reused, so no rotated log
			// overwrites the next one.
			for (; x > 0; x--) {
				new File(log_dir + "log/BraneVikTest_" + (x - 1) + ".log").renameTo(new File(log_dir + "log/BraneVikTest_" + x + ".log"));
			} // for
        	f.renameTo(new File(log_dir + "log/BraneVikTest" + "_0.log"));
        } // if
    } // end of backup_log

    /**
     * Opens, appends to and closes the file for every line. A failed write is printed and that
     * line is not retried.
     */
    public static synchronized void append_log(String s) {
        RandomAccessFile logFile = null;
        try {
            logFile = new RandomAccessFile(log_dir + "BraneVikTest.log", "rw");
            logFile.seek(logFile.length());
            logFile.write((s + "\r\n").getBytes("UTF8"));
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (Exception e) {
					e.printStackTrace();
                }
            } // if
        } // finally
    } // end of append_log

    public static String store_session_log(Vector<String> log, Properties p) {
    	String f_session_log = "";
        RandomAccessFile logFile = null;
        try {
            // Characters '/', ':' and '.' in the timestamp are replaced with '_' so it can serve
            // as a folder name.
            String session_log_path = sessions_dir + server_name + "/test_" + logDateFormat.format(new Date()).replace('/', '_').replace(':', '_').replace('.', '_') + "/" + (p.getProperty("success", "false").equals("true") ? "success" : "failed") + "/";
            File_S f = new File_S(session_log_path);
            f.mkdirs();
            // Without an "index" property the name falls back to Common.makeBoundary(10).
            String base_name = "session_" + p.getProperty("index", Common.makeBoundary(10)) + ".log";
            if (new File_S(session_log_path + base_name).exists())
            	new File_S(session_log_path + base_name).delete();

            logFile = new RandomAccessFile(session_log_path + base_name, "rw"); 
            for(int x = 0; x < log.size(); x++) {
                logFile.write((log.get(x) + "\r\n").getBytes("UTF8"));
            } // for
            // copy the session log to another location if a success or failed folder
            if (p.getProperty("success", "false").equals("true")) {
            	File_S fs = new File_S(sessions_dir + server_name + "_success/");
            	if (!fs.exists())
            		fs.mkdirs();
            	String fs_path = fs.getPath();
            	if (!fs_path.endsWith("/"))
            		fs_path += "/";
            	Common.copy(session_log_path + base_name, fs_path + base_name, true);
            } else {
            	File_S ff = new File_S(sessions_dir + server_name + "_failed/");
            	if (!ff.exists())
            		ff.mkdirs();
            	String ff_path = ff.getPath();
            	if (!ff_path.endsWith("/"))
            		ff_path += "/";
            	Common.copy(session_log_path + base_name, ff_path + base_name, true);
            }

            // Only set once every step has succeeded, so any failure returns an empty string.
            f_session_log = session_log_path + base_name;
        } catch (Exception e) {
        	msg(e);
        }
        finally {
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (Exception e) {
                	msg(e);
                }
            } // if
        } // finally
        return f_session_log;
    } // end of store_session_log

    
    
    public static String getCurrentConfig() {
        return current_config;
    }

    public static synchronized void setCurrentConfig(String new_config) {
        current_config = new_config;
    }

    public static String getLogSection() {
        return log_section;
    }

    /**
     * Synchronized like msg, so the "end" marker, the change of section and the "start" marker are
     * not interleaved with lines from other threads that log through msg.
     */
    public static synchronized void setLogSection(String new_section) {
        if (! log_section.equals("")) {
            msg("end");
        } // if
        log_section = new_section;
        if (! new_section.equals("")) {
            msg("start");
        } // if
    }

} // end of Log
