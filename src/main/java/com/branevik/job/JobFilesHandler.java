package com.branevik.job;

import com.branevik.client.File_S;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** The job history files. */
public class JobFilesHandler {

    /**
     * The summary of one finished run that the server's job list keeps instead of the whole
     * history file: the tracker's text values (id, scheduleName, status, start, end, log_file ...),
     * the counts of its task steps and errors, and where its history file is.
     */
    public static Properties makeSummaryJob(File_S history, Properties tracker, String id) {
        Properties summary = new Properties();
        Enumeration keys = tracker.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (tracker.get(key) instanceof String)
                summary.put(key, tracker.get(key));
        }
        summary.put("id", id);
        Vector active_items = (Vector) tracker.get("active_items");
        Vector errors = (Vector) tracker.get("errors");
        summary.put("task_count", "" + (active_items == null ? 0 : active_items.size()));
        summary.put("error_count", "" + (errors == null ? 0 : errors.size()));
        summary.put("history_file", history.getPath());
        summary.put("history_size", "" + history.length());
        summary.put("history_modified", "" + history.lastModified());
        return summary;
    }
}
