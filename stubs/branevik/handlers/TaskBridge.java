package branevik.handlers;

import QualaLor.Start;

import branevik.server.ServerStatus;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the file-transfer server's task bridge (the server is a host program that is not
 * here). The job engine reaches the server's services only through this class, loaded by name
 * (tasks.Task) and called by reflection, so each method is declared here with the types its
 * callers ask for. Job files are read and written through Common's XML object format; server
 * settings (SG and BG) are ServerStatus.server_settings; statistics, caches and variables are kept
 * in memory; jobs for agents are queued for the agents registered in ServerStatus, which run them
 * here (serveAgent), jobs for DMZ instances run here (SharedSessionReplicated), reports list the
 * counted transfers; cluster peers and previews answer that there are none.
 */
public class TaskBridge {
	/** Email templates by name. */
	public static Properties email_templates = new Properties();
	/** Login statistics sessions by id, and the item statistics. */
	public static Properties stat_sessions = new Properties();
	public static Vector item_stats = new Vector();
	/** The server's job list cache: job summaries by history file. */
	public static Properties job_cache = new Properties();
	/** Transfers in progress, byte totals, queue sizes, global variables, refreshed tokens. */
	public static Vector current_items = new Vector();
	public static Properties totals = new Properties();
	public static Properties queue_sizes = new Properties();
	public static Properties global_variables = new Properties();
	public static Properties refresh_tokens = new Properties();
	static long last_rid = 0;

	public Properties readJobXMLObject(Properties settings) {
		return settings;
	}

	public Properties readJobXMLObject(File_S f) {
		return (Properties) Common.readXMLObject(f);
	}

	public void writeXMLObject(String path, Object obj, String root) throws Exception {
		Common.writeXMLObject(path, obj, root);
	}

	/** history is "true" for a run's history file. */
	public void writeXMLObject(String path, Object obj, String root, String history) throws Exception {
		Common.writeXMLObject(path, obj, root);
	}

	/** A server setting, or null when it is not set. */
	public String SG(String key) {
		return ServerStatus.server_settings.getProperty(key);
	}

	public Object BG(String key) {
		return ServerStatus.server_settings.getProperty(key, "false").equals("true") ? "true" : "false";
	}

	/** The server's own variables (user and session values) are none here, so the text stays as it is. */
	public Object change_vars_to_values_static(String s, Properties user, Properties session) {
		return s;
	}

	/** Opens a statistics session and returns its id. */
	public Object add_login_stat(String user_name, String user_ip, String session_name) {
		synchronized (stat_sessions) {
			long rid = ++last_rid;
			Properties session = new Properties();
			session.put("user_name", user_name);
			session.put("user_ip", user_ip);
			session.put("session", session_name);
			session.put("start", "" + System.currentTimeMillis());
			stat_sessions.put("" + rid, session);
			return Long.valueOf(rid);
		}
	}

	public void stats_update_sessions(String rid) {
		synchronized (stat_sessions) {
			Properties session = (Properties) stat_sessions.get("" + rid);
			if (session != null)
				session.put("end", "" + System.currentTimeMillis());
		}
	}

	public void add_item_stat(String user_ip, String session_name, String rid, Properties stat_item, String type) {
		Properties stat = (Properties) stat_item.clone();
		stat.put("rid", "" + rid);
		stat.put("type", type);
		item_stats.addElement(stat);
	}

	public void updateSpecificJobCache(Properties summary, String history_path, String add) {
		if (add.equals("true"))
			job_cache.put(history_path, summary);
		else
			job_cache.remove(history_path);
	}

	public void runPluginMessageAlert(String msg, Properties settings) {
		Common.log("SERVER", 0, "ALERT:" + msg);
	}

	public Properties getEmailTemplate(String name) {
		return (Properties) email_templates.get(name);
	}

	/**
	 * Sends through the server's SMTP settings (smtp_server, smtp_user, smtp_pass, smtp_ssl,
	 * smtp_html) with Common.send_mail; an empty from takes smtp_from. Returns its result text.
	 */
	public Object sendEmail(String to, String cc, String bcc, String from, String reply_to, String subject, String body, File_B[] files, Vector mime_types, Vector remote_files) {
		if (from == null || from.equals(""))
			from = ServerStatus.server_settings.getProperty("smtp_from", "");
		return Common.send_mail("127.0.0.1", to, cc, bcc, from, reply_to, subject, body, ServerStatus.server_settings.getProperty("smtp_server", ""), ServerStatus.server_settings.getProperty("smtp_user", ""), ServerStatus.server_settings.getProperty("smtp_pass", ""), ServerStatus.server_settings.getProperty("smtp_ssl", "false").equals("true"), ServerStatus.server_settings.getProperty("smtp_html", "false").equals("true"), files, mime_types, remote_files);
	}

	public void add_current_item(Properties item) {
		current_items.addElement(item);
	}

	public void remove_current_item(Properties item) {
		current_items.remove(item);
	}

	public void addTotalBytesReceived(Properties item, String bytes) {
		addTotal("bytes_received", bytes);
	}

	public void addTotalBytesSent(Properties item, String bytes) {
		addTotal("bytes_sent", bytes);
	}

	void addTotal(String key, String bytes) {
		synchronized (totals) {
			totals.put(key, "" + (Long.parseLong(totals.getProperty(key, "0")) + Long.parseLong(bytes)));
		}
	}

	public void updateQueueSize(String queue, String size) {
		queue_sizes.put(queue, size);
	}

	public void setGlobalVariable(Object key, Object value) {
		global_variables.put(key, value);
	}

	public void updateRefreshToken(String old_token, String new_token, String save) {
		refresh_tokens.put(old_token, new_token);
		// The token services send the latest refresh token they find there.
		Common.refresh_tokens.put(old_token, new_token);
	}

	public void doEventPlugin(Properties info, Properties event, Vector items) throws Exception {
		doEventPlugin(info, event, items, "false", "true");
	}

	/**
	 * Runs the job an event names ("event_plugin_list" = "Job:name") as the server's event runner
	 * does: a Start with the job's settings, run with the items.
	 */
	public void doEventPlugin(Properties info, Properties event, Vector items, String a, String b) throws Exception {
		String job = event.getProperty("event_plugin_list", "");
		if (!job.startsWith("Job:"))
			throw new Exception("No plug-in " + job + " here.");
		Properties settings = Start.loadJob(job.substring("Job:".length()));
		if (settings == null)
			throw new Exception("No job " + job + ".");
		Start s = new Start();
		Properties p = s.getDefaults();
		p.putAll(settings);
		s.setSettings(p);
		info.put("action", "event");
		info.put("event", event);
		info.put("items", items);
		s.run(info);
	}

	/** A registered agent (ServerStatus "registeredAgents": name, queue, responses), or null. */
	static Properties agent(String agent_name) {
		Vector agents = ServerStatus.siVG("registeredAgents");
		for (int x = 0; agents != null && x < agents.size(); x++) {
			Properties agent = (Properties) agents.elementAt(x);
			if (agent.getProperty("name", "").equals(agent_name))
				return agent;
		}
		return null;
	}

	/**
	 * Serves a registered agent as long as the server runs: takes each job from its queue, runs it
	 * here (SharedSessionReplicated.run, no items) and answers with its log ("log", then
	 * "response_received" on the job).
	 */
	public static void serveAgent(final Properties agent) {
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					Vector queue = (Vector) agent.get("queue");
					while (true) {
						try {
							if (queue.size() == 0) {
								Thread.sleep(100);
								continue;
							}
							Properties job = (Properties) queue.remove(0);
							Vector log = new Vector();
							try {
								SharedSessionReplicated.run(job, new Vector(), log);
							} catch (Exception e) {
								log.addElement("" + e);
							}
							job.put("log", String.join("\r\n", log));
							job.put("response_received", "true");
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "Agent:" + agent.getProperty("name"));
		} catch (Exception e) {
			Common.log("SERVER", 0, "Agent " + agent.getProperty("name") + ":" + e);
		}
	}

	/** The job queued for an agent under response_id, or null. */
	static Properties agentJob(String agent_name, String response_id) {
		Properties agent = agent(agent_name);
		return agent == null ? null : (Properties) ((Properties) agent.get("responses")).get(response_id);
	}

	/**
	 * Queues a job for an agent, which takes it from its queue, runs it (serveAgent), and puts its
	 * "log" and "response_received" on it. "" when queued.
	 */
	public String runAgent(String agent_name, String response_id, Properties job) {
		Properties agent = agent(agent_name);
		if (agent == null)
			return "Agent Error: no agent named " + agent_name + ".";
		job.put("response_id", response_id);
		((Properties) agent.get("responses")).put(response_id, job);
		((Vector) agent.get("queue")).addElement(job);
		return "";
	}

	/** "" once the agent has taken the job from its queue. */
	public String checkIfAgentSartedToWorkOnJOb(String agent_name, String response_id) {
		Properties job = agentJob(agent_name, response_id);
		if (job == null)
			return "Agent Error: no job " + response_id + " for agent " + agent_name + ".";
		return ((Vector) agent(agent_name).get("queue")).contains(job) ? "Waiting for agent " + agent_name + "." : "";
	}

	/** The agent's log once it has answered; no log while it works. */
	public Properties getAgentResponse(String agent_name, String response_id) {
		Properties p = new Properties();
		Properties job = agentJob(agent_name, response_id);
		if (job == null)
			p.put("error", "Agent Error: no job " + response_id + " for agent " + agent_name + ".");
		else if (job.containsKey("response_received"))
			p.put("log", job.getProperty("log", ""));
		return p;
	}

	public void removeResponseFromAgent(String agent_name, String response_id) {
		Properties agent = agent(agent_name);
		if (agent != null)
			((Properties) agent.get("responses")).remove(response_id);
	}

	/** No cluster peers answer. */
	public Properties runLinkedJob(Properties request) {
		return null;
	}

	/** Runs a job on a DMZ instance (SharedSessionReplicated): {log, tempItems}. */
	public Properties runOnDmz(Properties job, String dmz_name, Vector items, Vector log) throws Exception {
		Vector dmz_log = new Vector();
		Properties result = new Properties();
		result.put("tempItems", SharedSessionReplicated.runOnDmz(job, dmz_name, items, dmz_log));
		result.put("log", dmz_log);
		return result;
	}

	/** The server's PGP key store (pgp:// key paths): the host keeps no keys here, so it is empty. */
	public com.didisoft.pgp.KeyStore getPGPKeystore() {
		return new com.didisoft.pgp.KeyStore();
	}

	public Object getPreviewPath(Properties item) {
		return null;
	}

	/**
	 * Writes a report of the transfers the server has counted (item statistics, one CSV line each)
	 * to reportFolder + reportFilename through the project's clients, and returns its text.
	 */
	public Object runReport(Properties params) throws Exception {
		StringBuffer report = new StringBuffer("type,name,url,size\r\n");
		synchronized (item_stats) {
			for (int x = 0; x < item_stats.size(); x++) {
				Properties stat = (Properties) item_stats.elementAt(x);
				report.append(stat.getProperty("type")).append(",").append(stat.getProperty("the_file_name")).append(",").append(stat.getProperty("url")).append(",").append(stat.getProperty("the_file_size")).append("\r\n");
			}
		}
		String url = params.getProperty("reportFolder") + params.getProperty("reportFilename");
		VRL vrl = new VRL(url);
		GenericClient c = Common.getClient(url, "REPORT", new Vector());
		c.login(vrl.getUsername(), vrl.getPassword(), "");
		try {
			OutputStream out = c.upload(vrl.getPath(), 0, true, true);
			out.write(report.toString().getBytes("UTF8"));
			out.close();
		} finally {
			c.logout();
		}
		return report.toString();
	}

	/** The server's AS2 v2 RPC (gate, out_record, out_result, out_poll, out_receipt), answered by the AS2 v2 stand-in. */
	public Properties as2v2(Properties request) throws Exception {
		return branevik.server.as2v2.As2V2Store.call(request);
	}
}
