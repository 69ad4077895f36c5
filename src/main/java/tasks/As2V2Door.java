package tasks;

import com.branevik.client.Common;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Entry point for the v2 AS2 tasks (as2_encrypt_sign / as2_decrypt_verify). In a DMZ, on a
 * Java older than 17, or without a TaskBridge in this process the task fails CLOSED: the
 * source item is marked with the error and routed to newItems, never dropped. Otherwise the
 * task is handed to the v2 runner, which is loaded reflectively.
 */
public class As2V2Door {

    public static void run(As2Task t) {
        try {
            String reason = null;

            // The checks run in order and the first one that fails supplies the only reason
            // reported, so a DMZ host never gets as far as the Java version test.
            if (Common.dmz_mode)
                reason = "AS2 v2 tasks do not run in a DMZ";
            else if (Common.javaFeatureVersion() < 17)
                reason = "AS2 v2 needs Java 17 or later; this JVM is " + System.getProperty("java.version");
            else if (t.task_bridge == null)
                reason = "AS2 v2 tasks need the BraneVik server (no TaskBridge in this process)";

            if (reason != null) {
                failClosed(t, "AS2 v2 not available: " + reason);
                return;
            }

            // Loaded lazily off the door's own loader so the v2 classes are only touched
            // once the checks above have passed.
            Class c = Class.forName("tasks.as2v2.As2V2TaskRunner", true,
                    As2V2Door.class.getClassLoader());
            // The runner's static run is looked up by its Task parameter, so the As2Task is passed
            // as a plain Task.
            c.getMethod("run", new Class[] { Task.class }).invoke(null, new Object[] { t });
        } catch (Throwable e) {
            // InvocationTargetException wraps the real cause - unwrap it so the error shows
            // WHAT failed, not a reflection wrapper.
            Throwable cause = (e instanceof InvocationTargetException
                    && e.getCause() != null) ? e.getCause() : e;
            String msg = cause.getClass().getName();    // clean classname, no stack trace
            // A class loading / linkage failure usually carries the specific cause in its
            // message - keep it.
            if ((cause instanceof LinkageError || cause instanceof ClassNotFoundException)
                    && cause.getMessage() != null)
                msg += ": " + cause.getMessage();
            // Errors while reporting the failure are swallowed so run itself never throws.
            try {
                if (t.error == null)   // leave an error the runner already set alone
                    failClosed(t, "AS2 v2 task failed: " + msg);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fail-closed guard: mark the current (or first) source item errored and route it to
     * newItems so it is never dropped, then set the task error and report it.
     */
    static void failClosed(As2Task t, String msgText) {
        Exception err = new Exception(msgText);
        try {
            // Prefer the item that was in progress; otherwise fall back to the first input. With
            // no items, nothing is routed, but the task error is still set.
            Properties first = t.lastItem != null ? t.lastItem
                    : ((t.items != null && t.items.size() > 0) ? (Properties) t.items.elementAt(0) : null);
            if (first != null) {
                t.lastItem = first;
                first.put("error", "" + err);
                // The contains check keeps an item that the runner already routed from being added
                // twice.
                if (!t.newItems.contains(first))
                    t.newItems.addElement(first);
            }
        } catch (Throwable ignored) { }
        // This is set outside the try, so the task is marked failed even if marking the item
        // threw.
        t.error = err;
        try {
            t.msg("" + err);
            t.log(false, "" + err, null);
        } catch (Throwable ignored) { }
    }
}
