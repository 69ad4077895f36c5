/*
 * Connects over AMQP by building a JNDI context from the context properties and looking up its
 * connection factory, then creates topics or queues through reflective calls on the inherited
 * session. It also rejects an OAuth token without a username.
 */
package com.branevik.job.utils.jms.client;

import com.branevik.job.utils.ReflectionHelper;
import com.branevik.job.utils.TaskTools;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class AmqpClient extends JakartaJmsClient {

	public AmqpClient(Properties context, Properties config, TaskTools task_tools) throws Exception {
		super(context, config, task_tools);
	}

	@Override
	public Object createConnectionFactory() throws Exception {
		Context jndi_context = new InitialContext(context);
		// Under the Qpid JNDI convention, this name maps to the
		// connectionfactory.qpidConnectionfactory key holding the AMQP connection URL.
		return jndi_context.lookup("qpidConnectionfactory");
	}

	@Override
	protected String[] resolveCredentials() throws Exception {
		// Index 0 holds the username read by the check below.
		String[] credentials = super.resolveCredentials();
		// An OAuth token is only sent as the password when a username
		// is set, so reject an empty username here.
		if (oauth_token_in_use && credentials[0].trim().equals("")) {
			throw new Exception("Error: oauth_profile on AMQP needs a username. Qpid only sends the token (as the SASL PLAIN password) when username is set; with an empty username it connects anonymously, or fails. Set username to what the broker expects together with a token.");
		}
		return credentials;
	}

	@Override
	public Object createDestination(String destName) throws Exception {
		// A destination needs a topic.<name> or queue.<name> key. The topic key wins when both
		// exist, and with neither the method returns null.
		if (context.containsKey("topic." + destName)) {
			return ReflectionHelper.invoke(session, "createTopic", new Class[] { String.class }, new Object[] { destName });
		} else if (context.containsKey("queue." + destName)) {
			return ReflectionHelper.invoke(session, "createQueue", new Class[] { String.class }, new Object[] { destName });
		}
		return null;
	}

	@Override
	public String getLogPrefix() {
		return "AMQP";
	}
}
