package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Takes messages off a broker destination, one at a time: loadMessage fetches the next one and
 * returns its details (null when none came), consumeMessage writes its body.
 */
public abstract class CrushFTPJMSConsumer {

	public TaskTools task_tools = null;

	public CrushFTPJMSConsumer(TaskTools task_tools) {
		this.task_tools = task_tools;
	}

	public abstract Properties loadMessage() throws Exception;

	public abstract void consumeMessage(OutputStream out) throws Exception;

	public abstract void close() throws Exception;
}
