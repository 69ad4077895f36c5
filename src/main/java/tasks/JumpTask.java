/*
 * Splits the incoming items into a "true" and a "false" group by comparing two resolved variable
 * strings with the condition in variableCondition, or into one group per value when the condition
 * is "matches pattern" and variable1 is GROUPBY. In the normal mode each non-empty group is run
 * through the matching target task with parentObj.doTasks. In if/else mode it instead rewrites
 * this task's own connections list so that flow continues to the true or false target. An empty
 * input gets a placeholder item so the condition is still checked once, and the placeholder is
 * removed from the output.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task {

	public JumpTask(Properties prefs, Vector items, Properties info, Vector tasks) {
		super(prefs, items, info, tasks);
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		Properties fake_item = null;
		try {
			String cond = prefs.getProperty("variableCondition", "equals");

			// The groups are keyed by the strings "true" and "false" so that "" + boolean picks
			// the vector directly; GROUPBY adds further keys, which is why the count at the end
			// subtracts two.
			Properties grouped = new Properties();
			grouped.put("true", new Vector());
			grouped.put("false", new Vector());

			// Without this placeholder both loops would run zero times and no condition would be
			// checked or jump made.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}

			{
				// count the items that pass the source filter
				int filtered_count = 0;
				// This first pass only counts items whose URL passes sourceFilter and stores the
				// count in user_info; user_info is created if missing, and the count is stored
				// before the comparison loop runs.
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
						filtered_count++;
					}
				}
				Properties user_info = (Properties) info.get("user_info");
				if (user_info == null)
					user_info = new Properties();
				info.put("user_info", user_info);
				user_info.put("filtered_count", String.valueOf(filtered_count));
			}

			int processed = 0;
			Properties messages = new Properties();
			String perm_var1 = null;
			String perm_var2 = null;
			boolean groupby = false;
			// The loop stops after the first processed item only when both process_first and
			// if_else_scenario are set to something other than "false"; otherwise every item is
			// visited.
			for (int x = 0; x < items.size() && (processed == 0 || prefs.getProperty("process_first", "false").equals("false") || prefs.getProperty("if_else_scenario", "false").equals("false")); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				// The placeholder always sits at index 0, so it is removed from items here while
				// the local reference is still evaluated once.
				if (x == 0 && item == fake_item) {
					items.remove(0);
				}
				lastItem = item;
				String url = item.getProperty("url");
				// With an enterprise_level of zero or less no item is grouped at all, and a notice
				// is logged only if a variable was configured.
				if (Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0) {
					if (!prefs.getProperty("variable1", "").equals("") || !prefs.getProperty("variable2", "").equals("")) {
						msg("Conditionals only apply for Enterprise licenses.");
					}
				} else if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					processed++;
					String var1 = prefs.getProperty("variable1", "");
					// Item-count variables resolve to the list size, minus one if the placeholder
					// is still in the list.
					if (var1.equals("{item_count}") || var1.equals("{items_count}")) {
						var1 = "" + items.size();
						if (fake_item != null && items.indexOf(fake_item) >= 0)
							var1 = "" + (items.size() - 1);
					} else if (var1.startsWith("{load_item_value_no_variable_replacement}")) {
						String key = var1.substring("{load_item_value_no_variable_replacement}".length());
						var1 = item.getProperty(key, "");
					} else {
						// Once a value resolves with last_scope "static" it is cached in perm_var1
						// and reused for every later item without resolving again.
						if (perm_var1 != null)
							var1 = perm_var1;
						else {
							var1 = replace_vars_line(var1, item, info);
							if (info.getProperty("last_scope", "").equals("static")) {
								perm_var1 = var1;
							}
						}
					}
					String var2 = prefs.getProperty("variable2", "");
					if (perm_var2 != null)
						var2 = perm_var2;
					else {
						var2 = replace_vars_line(var2, item, info);
						if (info.getProperty("last_scope", "").equals("static")) {
							perm_var2 = var2;
						} else if (var2.indexOf("{") < 0 && var2.equals(prefs.getProperty("variable2", ""))) {
							perm_var2 = var2;
						}
					}

					// The result shown in the message is derived from whether the false group
					// grew, so any item not added to the false group, including GROUPBY items, is
					// reported as true.
					int false_count_start = ((Vector) grouped.get("false")).size();

					// Under GROUPBY each item goes into a vector keyed by its resolved variable2
					// value. For example, two items resolving to "a" and one to "b" give two
					// groups.
					if (cond.equals("matches pattern") && var1.equals("GROUPBY")) {
						groupby = true;
						Vector v = (Vector) grouped.get(var2);
						if (v == null)
							v = new Vector();
						grouped.put(var2, v);
						v.addElement(item);
					} else if (cond.equals("equals"))
						((Vector) grouped.get("" + var1.equals(var2))).addElement(item);
					else if (cond.equals("contains"))
						((Vector) grouped.get("" + (var1.indexOf(var2) >= 0))).addElement(item);
					else if (cond.equals("matches pattern"))
						((Vector) grouped.get("" + Common.do_search(var2, var1, false, 0, true))).addElement(item);
					else if (cond.equals("doesn't equal") || cond.equals("!equal"))
						((Vector) grouped.get("" + !var1.equals(var2))).addElement(item);
					else if (cond.equals("doesn't contain") || cond.equals("!contain"))
						((Vector) grouped.get("" + (var1.indexOf(var2) < 0))).addElement(item);
					else if (cond.equals("doesn't match pattern") || cond.equals("!match pattern"))
						((Vector) grouped.get("" + !Common.do_search(var2, var1, false, 0, true))).addElement(item);
					else if (cond.equals("greater than")) {
						// Numeric comparisons try long first and fall back to float: "10" and "9"
						// compare as longs (true), "2.5" and "10" fail as longs and compare as
						// floats (false); if both parses fail the item joins no group.
						try {
							((Vector) grouped.get("" + (Long.parseLong(var1.trim()) > Long.parseLong(var2.trim())))).addElement(item);
						} catch (Exception e) {
							try {
								((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) > Float.parseFloat(var2.trim())))).addElement(item);
							} catch (Exception e2) {
							}
						}
					} else if (cond.equals("less than")) {
						try {
							((Vector) grouped.get("" + (Long.parseLong(var1.trim()) < Long.parseLong(var2.trim())))).addElement(item);
						} catch (Exception e) {
							try {
								((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) < Float.parseFloat(var2.trim())))).addElement(item);
							} catch (Exception e2) {
							}
						}
					} else if (cond.equals("greater than or equal")) {
						try {
							((Vector) grouped.get("" + (Long.parseLong(var1.trim()) >= Long.parseLong(var2.trim())))).addElement(item);
						} catch (Exception e) {
							try {
								((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) >= Float.parseFloat(var2.trim())))).addElement(item);
							} catch (Exception e2) {
							}
						}
					} else if (cond.equals("less than or equal")) {
						try {
							((Vector) grouped.get("" + (Long.parseLong(var1.trim()) <= Long.parseLong(var2.trim())))).addElement(item);
						} catch (Exception e) {
							try {
								((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) <= Float.parseFloat(var2.trim())))).addElement(item);
							} catch (Exception e2) {
							}
						}
					}

					// The messages table makes each distinct condition text get logged only once,
					// however many items produce it.
					String s = "Checking the condition " + var1 + " " + cond + " " + var2 + " results in: " + (((Vector) grouped.get("false")).size() != false_count_start ? "false" : "true");
					if (!messages.containsKey(s)) {
						msg(s);
						messages.put(s, "");
					}
					// In if/else mode the first true item ends the loop.
					if (prefs.getProperty("if_else_scenario", "false").equals("true") && ((Vector) grouped.get("true")).size() > 0) {
						break;
					}
				}
			}

			if (groupby)
				msg("Found " + (grouped.size() - 2) + " grouped selections on " + prefs.getProperty("variable2", ""));
			else
				msg("Found " + ((Vector) grouped.get("true")).size() + " matching the condition " + prefs.getProperty("variable1", "") + " " + cond + " " + prefs.getProperty("variable2", ""));

			Vector pending_connections = new Vector();

			// Groups are dispatched here unless if/else mode is on without GROUPBY.
			if (groupby || prefs.getProperty("if_else_scenario", "false").equals("false")) {
				Enumeration keys = grouped.keys();
				while (keys.hasMoreElements()) {
					String key = "" + keys.nextElement();
					Vector grouped_selection = (Vector) grouped.get(key);
					if (grouped_selection.size() > 0) {
						String jump_job = prefs.getProperty("jump_job", "").trim();
						if (jump_job.equals(""))
							jump_job = "(This Job)";
						msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the \"" + key + "\" items (count=" + grouped_selection.size() + ").");
						Vector tasks_2 = this.tasks_2;
						for (int x = 0; x < tasks_2.size(); x++) {
							Properties pp = (Properties) tasks_2.elementAt(x);
							boolean ok = false;
							// The true group matches a task by name or by jump_task_id, the false
							// group only by jump_false_task_id, and GROUPBY groups all go to
							// jump_task_id; the break below means only the first matching task
							// runs.
							if (!groupby && key.equals("true") && (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))))
								ok = true;
							if (!groupby && key.equals("false") && pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", ""))) {
								ok = true;
							}
							if (groupby && pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))) {
								ok = true;
							}
							if (ok) {
								Vector threads = new Vector();
								Vector connections = new Vector();
								Properties p = new Properties();
								p.put("type", "success");
								p.put("connectionID", pp.getProperty("connectionID"));
								connections.addElement(p);
								// The target's connectionID is appended, comma-separated, to the
								// activity's next_id.
								activity.put("next_id", activity.getProperty("next_id") + "," + pp.getProperty("connectionID"));
								Vector pending_connections_tmp = new Vector();
								if (fake_item != null && grouped_selection.contains(fake_item)) {
									grouped_selection.remove(fake_item);
								}
								// The group runs synchronously in the target task, and jumpCount
								// in info is lowered by one after it returns.
								parentObj.doTasks(connections, tasks_2, tracker, grouped_selection, info, threads, d, false, pending_connections_tmp, 500, pools, true);
								info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
								pending_connections.addAll(pending_connections_tmp);
								break;
							}
						}
					}
				}
			}
			// In if/else mode this task's own connections list is cleared and refilled: any true
			// item sends flow to the jump_task target, otherwise to jump_false_task_id, and a stat
			// is recorded against the first item of that group when one exists.
			if (!prefs.getProperty("if_else_scenario", "false").equals("false")) {
				newItems = (Vector) items.clone();
				// Starting over..
				Vector connections = (Vector) prefs.get("connections");
				connections.removeAllElements();

				String jump_job = prefs.getProperty("jump_job", "").trim();
				if (jump_job.equals(""))
					jump_job = "(This Job)";
				msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the true items.");
				Vector tasks_2 = this.tasks_2;
				for (int x = 0; x < tasks_2.size(); x++) {
					Properties pp = (Properties) tasks_2.elementAt(x);
					if (((Vector) grouped.get("true")).size() > 0) {
						if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))) {
							addStat((Properties) ((Vector) grouped.get("true")).elementAt(0), true);
							Properties p = new Properties();
							p.put("type", "success");
							p.put("connectionID", pp.getProperty("connectionID"));
							connections.addElement(p);
							msg("Jumping on true condition to:" + pp.getProperty("connectionID"));
						}
					} else {
						if (pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", ""))) {
							if (((Vector) grouped.get("false")).size() > 0) {
								addStat((Properties) ((Vector) grouped.get("false")).elementAt(0), false);
							}
							Properties p = new Properties();
							p.put("type", "success");
							p.put("connectionID", pp.getProperty("connectionID"));
							connections.addElement(p);
							msg("Jumping on false condition to:" + pp.getProperty("connectionID"));
						}
					}
				}
			} else {
				Vector threads = new Vector();

				// Outside if/else mode doTasks is called with an empty connection list and null
				// items, and all items are then passed on unchanged.
				parentObj.doTasks(new Vector(), tasks_2, tracker, null, info, threads, d, true, pending_connections, 500, pools, true);

				newItems.addAll(items);
			}

			if (fake_item != null) {
				newItems.remove(fake_item);
			}
		} catch (Exception e) {
			this.error = e;
			msg(e);
			log(false, e.toString(), null);
			// On failure the last item examined is added to the output if it is not there already.
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}
}
