package tasks.as2v2;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import branevik.server.ServerStatus;
import branevik.server.as2v2.As2V2Log;

import java.net.URI;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/**
 * The AS2 v2 sender task. It maps each BraneVik job item onto one send through
 * the AS2 v2 server and maps the outcome back onto task errors, newItems, stats
 * and the asynchronous receipt flow.
 *
 * <p>The work is split over delegated classes:</p>
 * <ul>
 * <li>{@link As2V2Sender} -- one send and its result;</li>
 * <li>{@link As2V2Log} -- the shared log-masking helpers;</li>
 * <li>{@link As2V2RpcClient} -- the client for the server calls (gate, poll,
 * receipt lookup).</li>
 * </ul>
 *
 * <p>Asynchronous sends are polled for their settlement after the item loop,
 * up to {@code mdnWaitSeconds}; for a local item the {@code .mdn} item is built
 * from the receipt the server archived.</p>
 */
public class As2V2TaskRunner {

	static final String ASYNC_PENDING = "ASYNC_PENDING";
	/** Outcomes that count as a successful delivery. */
	static final String[] SUCCESS = { "DELIVERED", "DELIVERED_WITH_WARNING", "ACCEPTED" };
	/**
	 * Outcomes that settle the item like a success does but are reported as an
	 * MDN error at the end of the run instead of stopping it at once. Every
	 * outcome not listed in SUCCESS or CONTINUE stops the run.
	 */
	static final String[] CONTINUE = { "REJECTED", "MIC_MISMATCH", "NO_MDN" };
	/** Settled outcomes that carry a receipt worth building an .mdn item from. */
	static final String[] RECEIPT = { "DELIVERED", "DELIVERED_WITH_WARNING", "REJECTED", "MIC_MISMATCH" };
	/** Maximum number of raw receipt bytes accepted from an out_receipt response. */
	static final int MAX_RAW_RECEIPT = 1048576;

	static final String TIMEOUT = "java.lang.Exception: Timeout reached while waiting for MDN responses.";
	/** Prefix of the result given to a pending item when the run stops before its receipt is awaited. */
	static final String NOT_AWAITED = "java.lang.Exception: the receipt was not awaited: " + "the run stopped at a later item (";
	static final String CANCELLED = "Task cancelled!";

	/** An asynchronous send awaiting its settlement. */
	static final class Pending {
		Properties original; // the item as the loop read it, before sending
		String url;
		As2V2Sender.Sent s; // the send result: message_id, uuid, encrypted item
	}

	/** Ends the run early (cancel or failure) carrying the sanitized error. */
	static final class Stop extends Exception {
		final Exception err;
		Stop(Exception err) {
			super(err.getMessage());
			this.err = err;
		}
	}

	final Task task;
	As2V2RpcClient rpc = null;
	Properties gate = new Properties();
	As2V2Sender sender = null;

	// items that reached the loop without a final outcome yet; errorShape()
	// emits them when the run ends with an error
	final Vector reached = new Vector();
	boolean any_reached = false;

	// asynchronous sends awaiting their settlement
	final Vector pending = new Vector();
	// the MDN error lines collected during the run
	final StringBuffer mdn_errors = new StringBuffer();

	// the point of failure for the error shape
	Properties failing_item = null;
	String failing_mdn_result = null;
	Properties failing_encrypted = null;
	Properties failing_mdn = null;
	String failing_http_response = null;

	// asynchronous MDN URLs already checked in this run, so each is warned about once
	final HashSet checked_urls = new HashSet();
	boolean logged_no_receipt = false;

	As2V2TaskRunner(Task t) {
		task = t;
	}

	/** Dispatcher entry: runs the task; nothing thrown propagates. */
	public static void run(Task t) {
		try {
			new As2V2TaskRunner(t).go();
		} catch (final Throwable e) {
			// last resort: record the failure as the task error if none is set
			try {
				if (t.error == null) {
					t.error = new Exception(As2V2Log.describe(e));
				}
			} catch (final Throwable ignored) {
			}
		}
	}

	/**
	 * The whole run: the gate check, the item loop and the wait for receipts.
	 * Any early stop goes through stopRun(), and the sender is always cleaned up.
	 */
	void go() {
		try {
			if (task.items == null || task.items.size() == 0) {
				return;
			}
			rpc = new As2V2RpcClient(task);
			// the startup gate: fail fast when the AS2 v2 side is not ready
			Properties g = rpc.gate();
			if (g != null) {
				gate = g;
			}
			// Both ok and ready must be "true". A null gate response leaves the empty default in
			// place, which fails this check.
			if (!"true".equals(gate.getProperty("ok")) || !"true".equals(gate.getProperty("ready"))) {
				// When ok is true the server is up but not ready, so "reason" explains why. When
				// ok is false, "error" is used.
				final String reason = "true".equals(gate.getProperty("ok"))
						? gate.getProperty("reason", "")
						: gate.getProperty("error", "");
				errorShape(new Exception("AS2 v2 not available: " + safeText(reason.trim().equals("") ? "the server is not ready" : reason)));
				return;
			}
			sender = new As2V2Sender(task, rpc, gate);
			loop();
			waitForReceipts();
			if (mdn_errors.length() > 0) {
				errorShape(new Exception(mdn_errors.toString()));
			}
		} catch (final Stop st) {
			// cancel or a failed item
			stopRun(st.err);
		} catch (final Throwable e) {
			// anything else: stop the run with the described error
			stopRun(new Exception(As2V2Log.describe(e)));
		} finally {
			try {
				if (sender != null) {
					sender.cleanup();
				}
			} catch (final Throwable ignored) {
			}
		}
	}

	/** The item loop: one send per matching item. */
	void loop() throws Exception {
		final long delay = delayInterval(); // seconds between sends
		final boolean recent = task.prefs.getProperty("recent", "").equals("true");
		final boolean first_only = task.prefs.getProperty("process_first", "false").equals("true");
		String filter = task.prefs.getProperty("sourceFilter");
		if (filter == null) {
			filter = "*"; // no filter configured: every item matches
			task.msg("AS2 v2: the task has no sourceFilter; every item matches (*).");
		}
		for (int x = 0; x < task.items.size(); x++) {
			// The delay is paused only between items, never before the first one. pause() also
			// checks for a cancel while it waits.
			if (x > 0) {
				pause(delay * 1000L);
			}
			check();
			if (recent) {
				// With "recent" set, the index jumps to the last item, so only that item is
				// processed. The loop then ends because x is already at the end.
				x = task.items.size() - 1; // only the most recent one, then stop
			}
			final Properties item = (Properties) task.items.elementAt(x);
			task.lastItem = item;
			reached.addElement(item);
			any_reached = true;
			// the per-item variables: the item properties over the task's own properties
			final Properties vars = vars(item);
			final String url = item.getProperty("url", "");
			final String test_url = Common.url_decode(task.replace_vars_line(filter, vars, task.info));
			if (!Common.do_search(test_url, Common.url_decode(url), false, 0)) {
				continue; // filtered out
			}
			// the item as it was before the send, used as the base of the result items
			final Properties original = (Properties) item.clone();
			check();
			As2V2Sender.Sent s = null;
			try {
				s = sender.send(item);
				if (s == null) {
					throw new Exception("the AS2 v2 sender gave no result");
				}
			} catch (final Throwable e) {
				// one sanitized error for anything the send threw
				final Exception err = safeError(e);
				// The send threw, but the body may already have been accepted with a 2xx. The stat
				// is still counted so delivered bytes are not lost from the stats.
				if (lastSentWith2xx()) {
					task.addStat(vars, true); // the body still reached the partner
				}
				failing_item = item;
				failing_mdn_result = err.toString();
				failing_encrypted = lastEncryptedItem();
				failing_mdn = lastMdnItem();
				failing_http_response = lastMdnHttpResponse();
				// The failing fields are set before the Stop is thrown, because errorShape() reads
				// them when it builds the error items.
				throw new Stop(err);
			}
			verdict(item, original, vars, url, s);
			if (first_only) {
				break;
			}
		}
	}

	/** Maps one item's outcome onto the result items, the pending list or a run stop. */
	void verdict(Properties item, Properties original, Properties vars, String url, As2V2Sender.Sent s) throws Stop {
		final String outcome = s.outcome == null ? "" : s.outcome;
		// The stat counts any 2xx that carried the body, whatever the outcome. An item that ends
		// in a stop can therefore still count as sent.
		if (is2xx(s.http_status) && (s.body_sent || s.success)) {
			task.addStat(vars, true);
		}
		if (outcome.equals(ASYNC_PENDING)) {
			// the item is settled later, when its receipt has arrived
			removeReached(item);
			final Pending p = new Pending();
			p.original = original;
			p.url = url;
			p.s = s;
			pending.addElement(p);
			checkAsyncUrl(vars);
			task.log(true, "true", logVars(item));
			return;
		}
		if (in(outcome, SUCCESS)) {
			// a synchronous success settles immediately
			removeReached(item);
			settle(original, s.item_props, s.encrypted_item, s.mdn_item, outcome, s.detail, url);
			task.log(true, "true", logVars(item));
			return;
		}
		if (in(outcome, CONTINUE)) {
			// REJECTED, MIC_MISMATCH, NO_MDN: the item settles and the run goes on;
			// its error line is reported at the end of the run
			removeReached(item);
			settle(original, s.item_props, s.encrypted_item, s.mdn_item, outcome, s.detail, url);
			task.log(true, "true", logVars(item));
			return;
		}
		// any other outcome stops the run with this item as the failing one
		final String state = (s.state == null || s.state.equals("")) ? outcome : s.state;
		final String text = mdnResult(s.item_props, false, state, s.detail);
		micStat(merge(original, s.item_props, text), outcome, text, url);
		failing_item = item;
		failing_mdn_result = text;
		failing_encrypted = s.encrypted_item != null ? s.encrypted_item : lastEncryptedItem();
		// The item stays in reached, so errorShape() emits it followed by its encrypted item.
		throw new Stop(new Exception(safe(text + " for file " + safeUrl(url))));
	}

	/** Emits the result items for one settled outcome and reports it. */
	void settle(Properties original, Properties props, Properties encrypted_item, Properties mdn_item, String state, String detail, String url) {
		// CONTINUE outcomes reach this point with success false. They get an MDN error line but do
		// not stop the run.
		final boolean success = in(state, SUCCESS);
		final String text = mdnResult(props, success, state, detail);
		final Properties out = merge(original, props, text);
		task.newItems.addElement(out);
		// the encrypted and MDN files of the send, one item each
		if (encrypted_item != null && encrypted_item.size() > 0) {
			task.newItems.addElement(merge(encrypted_item, props, text));
		}
		if (mdn_item != null && mdn_item.size() > 0) {
			task.newItems.addElement(merge(mdn_item, props, text));
		}
		// the MIC as an AS2 console stat
		micStat(out, state, text, url);
		if (verified(state)) {
			task.msg(verifiedText(out, url));
		} else if (success) {
			task.msg(safe("AS2 send successful for file " + safeUrl(url) + " (" + state + ")."));
		} else {
			// a failed outcome: collected as an MDN error for the end of the run
			final String line = safe(text + " for file " + safeUrl(url));
			// The CRLF separates the lines when all MDN errors are joined into one task error at
			// the end of the run.
			mdn_errors.append(line).append("\r\n");
			task.msg(line);
		}
	}

	// one bounded wait phase for the receipts of this run's asynchronous sends
	void waitForReceipts() {
		task.msg("Waiting for " + pending.size() + " MDN responses.");
		if (pending.size() == 0) {
			return;
		}
		try {
			final long wait = mdnWaitSeconds();
			final long now = System.currentTimeMillis();
			// Capping the wait keeps now + wait * 1000 from overflowing a long; a huge
			// mdnWaitSeconds gives a deadline that never passes. Example: with now near 1.7e12 ms,
			// any wait above roughly 9.2e15 seconds gets Long.MAX_VALUE.
			final long deadline = wait > (Long.MAX_VALUE - now) / 1000L ? Long.MAX_VALUE : now + wait * 1000L;
			for (;;) {
				check();
				pollOnce();
				if (pending.size() == 0) {
					return;
				}
				// The deadline is checked only after a poll, so one poll always runs even when the
				// wait is 0 or negative. Receipts that have already arrived are still settled
				// before the timeout fails the rest.
				if (System.currentTimeMillis() >= deadline) {
					final StringBuffer ids = new StringBuffer();
					for (int x = 0; x < pending.size(); x++) {
						ids.append(x == 0 ? "" : ", ").append(((Pending) pending.elementAt(x)).s.message_id);
					}
					failPending(safe(TIMEOUT + "[" + ids + "]"));
					return;
				}
				pause(2000L);
			}
		} catch (final Stop st) {
			// cancel or failure: every item left gets the same error
			failPending(st.err.toString());
		} catch (final Throwable e) {
			failPending(As2V2Log.describe(e));
		}
	}

	/** Marks every item still pending as failed with the same text and emits it once. */
	void failPending(String text) {
		if (pending.size() == 0) {
			return;
		}
		task.msg(text);
		// No separator is appended here; this text is the last thing added to mdn_errors in a run.
		mdn_errors.append(text);
		emitPending(text, false);
	}

	/** Emits the pending items to newItems with the given result and empties the list. */
	void emitPending(String text, boolean not_awaited) {
		while (pending.size() > 0) {
			final Pending p = (Pending) pending.remove(0);
			String r = text;
			if (not_awaited) {
				// the stop reason, shortened, followed by the item's message id
				final String failure = text.length() > 300 ? text.substring(0, 300) + "..." : text;
				// The message id is cleaned separately and appended after safe() has been applied
				// to the prefix and failure text.
				r = safe(NOT_AWAITED + failure + ") ") + As2V2Log.clean(p.s.message_id);
			}
			final Properties out = (Properties) p.original.clone();
			out.put("mdn_result", r);
			task.newItems.addElement(out);
			if (p.s.encrypted_item != null && p.s.encrypted_item.size() > 0) {
				final Properties enc = (Properties) p.s.encrypted_item.clone();
				enc.put("mdn_result", r);
				task.newItems.addElement(enc);
			}
		}
	}

	// one poll pass over the pending uuids, at most 100 per call
	void pollOnce() {
		Vector batch = new Vector();
		// The loop works on a snapshot because pollBatch() removes settled entries from pending
		// while the loop runs. Duplicate and empty uuids are skipped.
		final Vector all = (Vector) pending.clone();
		for (int x = 0; x < all.size(); x++) {
			final String uuid = ((Pending) all.elementAt(x)).s.uuid;
			if (uuid == null || uuid.equals("") || batch.contains(uuid)) {
				continue;
			}
			batch.addElement(uuid);
			// Each poll call carries at most 100 uuids. Example: 250 pending uuids give three
			// calls of 100, 100 and 50.
			if (batch.size() >= 100) {
				pollBatch(batch);
				batch = new Vector();
			}
		}
		if (batch.size() > 0) {
			pollBatch(batch);
		}
	}

	/** One poll round trip; every settled row settles its pending items. */
	void pollBatch(Vector uuids) {
		final Properties resp = rpc.poll(uuids);
		if (resp == null || !"true".equals(resp.getProperty("ok"))) {
			// A failed or non-ok poll settles nothing. The items stay pending until the next pass
			// or the deadline.
			return; // everything stays pending, the wait loop goes on
		}
		for (int x = 0; x < uuids.size(); x++) {
			final String uuid = (String) uuids.elementAt(x);
			final String pre = "r." + uuid + ".";
			if (!"true".equals(resp.getProperty(pre + "settled"))) {
				continue;
			}
			// the row's item properties ("r.<uuid>.item.*")
			final Properties props = new Properties();
			final String item_pre = pre + "item.";
			final Enumeration keys = resp.propertyNames();
			while (keys.hasMoreElements()) {
				final Object k = keys.nextElement();
				// A key like "r.<uuid>.item.mic" becomes "mic" in the item properties of that row.
				if (k instanceof String && ((String) k).startsWith(item_pre)) {
					props.put(((String) k).substring(item_pre.length()), resp.getProperty((String) k, ""));
				}
			}
			final String state = resp.getProperty(pre + "state", "");
			final String detail = resp.getProperty(pre + "detail", "");
			// settle every pending item carrying this uuid
			for (int y = pending.size() - 1; y >= 0; y--) {
				final Pending p = (Pending) pending.elementAt(y);
				if (uuid.equals(p.s.uuid)) {
					pending.removeElementAt(y);
					settle(p.original, props, p.s.encrypted_item, asyncMdnItem(p, state), state, detail, p.url);
				}
			}
		}
	}

	/**
	 * The .mdn item for an asynchronous local item, built from the receipt the
	 * server archived. Returns null when the outcome carries no receipt, the item
	 * is not local, or the receipt is missing, too large or cannot be built; a
	 * missing receipt is logged once per run.
	 */
	Properties asyncMdnItem(Pending p, String state) {
		try {
			if (!in(state, RECEIPT) || !local(p.url)) {
				return null;
			}
			final Properties req = new Properties();
			req.put("op", "out_receipt");
			req.put("uuid", p.s.uuid);
			final Properties resp = rpc.call(req);
			byte[] raw = null;
			String why = resp == null ? "" : resp.getProperty("error", "");
			if (resp != null && "true".equals(resp.getProperty("ok"))) {
				final String b64 = resp.getProperty("raw_b64", "").trim();
				if (!b64.equals("")) {
					raw = Base64.getMimeDecoder().decode(b64);
				}
				// A receipt over the cap is treated as missing. Its reason is logged on the
				// once-per-run message.
				if (raw != null && raw.length > MAX_RAW_RECEIPT) {
					raw = null;
					why = "the receipt is larger than " + MAX_RAW_RECEIPT + " bytes";
				}
			}
			if (raw == null || raw.length == 0) {
				if (!logged_no_receipt) {
					task.msg(safeText("AS2 v2: no archived receipt for message " + p.s.message_id
							+ (why.trim().equals("") ? "" : " (" + why + ")")
							+ ": its item gets no .mdn file and no mdn_item (logged once per run)."));
				}
				// The flag is set after the first missing receipt, so later missing receipts in
				// the same run are not logged again.
				logged_no_receipt = true;
				return null;
			}
			return sender == null ? null : sender.asyncMdnItem(p.s, raw);
		} catch (final Throwable e) {
			// Any failure here only costs the .mdn item; the settle still goes ahead.
			return null;
		}
	}

	/**
	 * Ends the run early: one last poll picks up receipts that already arrived,
	 * the remaining pending items are emitted as not awaited, then the error
	 * shape runs.
	 */
	void stopRun(Exception err) {
		try {
			// The last poll runs before the pending items are marked not awaited, so receipts that
			// already arrived settle normally. rpc is null when the stop happened before the gate.
			if (pending.size() > 0 && rpc != null) {
				pollOnce();
			}
		}
		catch (final Throwable ignored) {
		}
		try {
			emitPending(err.toString(), true);
		}
		catch (final Throwable ignored) {
		}
		errorShape(err);
	}

	/**
	 * The error shape in one place: every item that reached the loop without a
	 * final outcome lands in newItems, the last item is stamped with the error,
	 * and the failing item carries the MDN result and HTTP response, followed by
	 * the sender's encrypted and MDN items. Sets the task error and logs it.
	 */
	void errorShape(Exception err) {
		final String text = err.toString();
		try {
			// When the stop comes before any item reached the loop (for example at the gate), the
			// first item carries the error so the result is not empty.
			if (!any_reached && task.items != null && task.items.size() > 0) {
				// no item reached the loop; use the first one so the error has an item
				final Properties first = (Properties) task.items.elementAt(0);
				task.lastItem = first;
				reached.addElement(first);
				any_reached = true;
			}
			if (task.lastItem != null) {
				task.lastItem.put("error", text);
			}
			if (failing_item != null && failing_mdn_result != null) {
				failing_item.put("mdn_result", failing_mdn_result);
			}
			// A mdn_http_response the item already carries is kept and not overwritten.
			if (failing_item != null && failing_http_response != null && !failing_item.containsKey("mdn_http_response")) {
				failing_item.put("mdn_http_response", failing_http_response);
			}
			while (reached.size() > 0) {
				final Properties item = (Properties) reached.remove(0);
				if (item == null || item.size() == 0) {
					continue;
				}
				task.newItems.addElement(item);
				// The comparison is by reference: only the exact failing Properties object is
				// followed by the sender's files.
				if (item == failing_item) {
					// the sender's files for the failing item follow it
					emitFailing(failing_encrypted);
					emitFailing(failing_mdn);
				}
			}
		}
		catch (final Throwable ignored) {
		}
		// The task error is set outside the try, so it is recorded even if building the items
		// failed.
		task.error = err;
		try {
			task.msg(safe(text));
			// inert() is applied so the logged text cannot be expanded as variables later.
			task.log(false, inert(safe(text)), logVars(task.lastItem));
		}
		catch (final Throwable ignored) {
		}
	}

	/** Adds a copy of one of the sender's items to newItems, stamped with the failure details. */
	void emitFailing(Properties p) {
		if (p == null || p.size() == 0) {
			return;
		}
		final Properties o = (Properties) p.clone();
		if (failing_mdn_result != null) {
			o.put("mdn_result", failing_mdn_result);
		}
		if (failing_http_response != null && !o.containsKey("mdn_http_response")) {
			o.put("mdn_http_response", failing_http_response);
		}
		task.newItems.addElement(o);
	}

	/**
	 * Records the MIC status as an AS2 console stat: verified outcomes as
	 * success, REJECTED / MIC_MISMATCH / MDN_INVALID as failure; other
	 * outcomes record nothing.
	 */
	void micStat(Properties out, String state, String text, String url) {
		try {
			boolean ok = false;
			String s = null;
			if (verified(state)) {
				ok = true;
				s = verifiedText(out, url);
			} else if (state.equals("REJECTED") || state.equals("MIC_MISMATCH") || state.equals("MDN_INVALID")) {
				s = safe(text + " for file " + safeUrl(url));
			}
			if (s == null) {
				return;
			}
			// The stat is only added on version 9 or later, and only when the stat tools exist.
			if (Common.V() >= 9 && ServerStatus.thisObj != null && ServerStatus.thisObj.statTools != null) {
				ServerStatus.thisObj.statTools.add_item_stat("127.0.0.2", task.tracker.getProperty("id") + "_" + task.parentObj.getSettings().getProperty("scheduleName", "job"),
						task.tracker.getProperty("SESSION_RID"), task.parentObj.getStatItem(out, s.trim(), ok), "JOB:AS2:MIC");
			}
		} catch (final Throwable t) {
		}
	}

	/**
	 * Warns once per distinct asynchronous MDN URL when its path does not start
	 * with this server's AS2 v2 path, since a receipt sent there does not reach
	 * this task.
	 */
	void checkAsyncUrl(Properties vars) {
		try {
			final String v2_path = gate.getProperty("path", "");
			if (v2_path.equals("")) {
				return;
			}
			final String url = task.replace_vars_line(task.prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), vars, task.info).trim();
			// add() returns false for a URL already seen, so each distinct URL is warned about at
			// most once per run.
			if (url.equals("") || !checked_urls.add(url)) {
				return;
			}
			String path = new URI(url).getPath();
			if (path == null) {
				path = "";
			}
			if (!path.startsWith(v2_path)) {
				task.msg(safe("AS2 v2: the asynchronous MDN URL path " + path
						+ " does not start with this server's AS2 v2 path " + v2_path
						+ "; a receipt sent there does not reach this task."));
			}
		} catch (final Throwable t) {
		}
	}

	// --- configuration ---

	/** Delay in seconds between sends; a value that is not a whole non-negative number gives 0 with a message. */
	long delayInterval() {
		final String raw = task.prefs.getProperty("delay_interval", "0");
		try {
			// parseInt limits the delay to the int range; a larger value falls back to 0 with the
			// message.
			final long d = Integer.parseInt(raw.trim());
			if (d >= 0) {
				return d;
			}
		}
		catch (final Exception e) {
		}
		task.msg("AS2 v2: the task setting delay_interval is not a whole number of seconds; 0 is used.");
		return 0;
	}

	/** mdnWaitSeconds after variable replacement; a value that does not parse gives 600 with a message. */
	long mdnWaitSeconds() {
		final String raw = task.prefs.getProperty("mdnWaitSeconds", "600");
		try {
			// The value is expanded against the last item's variables, so a per-item expression
			// uses the item processed last. A negative result is not rejected here.
			return Long.parseLong(task.replace_vars_line(raw, vars(task.lastItem), task.info).trim());
		} catch (final Exception e) {
		}
		task.msg("AS2 v2: the task setting mdnWaitSeconds is not a whole number of seconds; 600 is used.");
		return 600;
	}

	Properties vars(Properties item) {
		// The item's keys override prefs with the same name.
		final Properties v = (Properties) task.prefs.clone();
		if (item != null) {
			v.putAll(item);
		}
		return v;
	}

	/**
	 * The item variables for the log: names containing pass, secret or token are
	 * left out, and string values have userinfo stripped and aliases masked.
	 */
	Properties logVars(Properties item) {
		final Properties v = vars(item);
		final Properties out = new Properties();
		final Enumeration en = v.keys();
		while (en.hasMoreElements()) {
			final Object k = en.nextElement();
			final Object o = v.get(k);
			final String name = String.valueOf(k).toLowerCase();
			// The key match is a substring check on the lower-cased name. For example, "bypass" is
			// also dropped.
			if (name.indexOf("pass") >= 0 || name.indexOf("secret") >= 0 || name.indexOf("token") >= 0) {
				continue;
			}
			if (o instanceof String) {
				out.put(k, As2V2Log.maskAliases(As2V2Log.stripUserInfo((String) o)));
			} else if (o != null) {
				out.put(k, o);
			}
		}
		return out;
	}

	// --- loop control ---

	/**
	 * Checks the tracker status; an interrupt becomes a cancel, any other
	 * failure a Stop with a sanitized error.
	 */
	void check() throws Stop {
		try {
			if (task.tracker != null) {
				Start.checkStatus(task.tracker, task);
			}
		} catch (final InterruptedException e) {
			// An interrupt becomes a cancel, and cancelled() sets the interrupt flag again.
			throw cancelled();
		} catch (final Throwable e) {
			throw new Stop(safeError(e));
		}
	}

	/** Sleeps in slices of at most a second, checking the tracker before each. */
	void pause(long ms) throws Stop {
		final long end = System.currentTimeMillis() + ms;
		for (;;) {
			check();
			final long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return;
			}
			try {
				Thread.sleep(Math.min(1000L, left));
			} catch (final InterruptedException e) {
				throw cancelled();
			}
		}
	}

	/** The cancel Stop; the thread's interrupt flag is set again. */
	static Stop cancelled() {
		// The interrupt flag is restored so code further up the call stack still sees the cancel.
		Thread.currentThread().interrupt();
		return new Stop(new Exception(CANCELLED));
	}

	// --- sender glue ---

	/** Null-safe sender accessors for the error paths. */
	Properties lastEncryptedItem() {
		try {
			return sender == null ? null : sender.lastEncryptedItem();
		} catch (final Throwable t) {
			return null;
		}
	}

	Properties lastMdnItem() {
		try {
			return sender == null ? null : sender.lastMdnItem();
		} catch (final Throwable t) {
			return null;
		}
	}

	String lastMdnHttpResponse() {
		try {
			return sender == null ? null : sender.lastMdnHttpResponse();
		} catch (final Throwable t) {
			return null;
		}
	}

	boolean lastSentWith2xx() {
		try {
			return sender != null && is2xx(sender.lastHttpStatus()) && sender.lastBodySent();
		} catch (final Throwable t) {
			return false;
		}
	}

	/** Removes one item from the reached list by reference. */
	void removeReached(Properties item) {
		// Every entry holding this reference is removed, not only the first.
		for (int x = reached.size() - 1; x >= 0; x--) {
			if (reached.elementAt(x) == item) {
				reached.removeElementAt(x);
			}
		}
	}

	/**
	 * A copy of base with the keys of props it does not have yet added, and
	 * mdn_result set to the given verdict.
	 */
	static Properties merge(Properties base, Properties props, String mdn_result) {
		final Properties out = (Properties) base.clone();
		if (props != null) {
			final Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				final Object k = keys.nextElement();
				// The base keys win; mdn_result from props is ignored and always replaced by the
				// given verdict.
				if (!k.equals("mdn_result") && !out.containsKey(k)) {
					out.put(k, props.get(k));
				}
			}
		}
		out.put("mdn_result", mdn_result);
		return out;
	}

	/**
	 * The verdict text of an item: its own mdn_result when present, otherwise
	 * (for a failure) a line naming the state and detail. Always masked.
	 */
	static String mdnResult(Properties props, boolean success, String state, String detail) {
		final String r = props == null ? null : props.getProperty("mdn_result");
		if (success) {
			// On success with no mdn_result, the text is empty instead of a failure line.
			return r == null ? "" : safeText(r);
		}
		if (r != null && !r.trim().equals("")) {
			return safeText(r);
		}
		return safeText("AS2 v2: the message ended as " + state + ": " + (detail == null ? "" : detail));
	}

	/**
	 * A sanitized exception for the task error: an Exception without a cause
	 * whose text needs no masking passes unchanged; anything else becomes a new
	 * message-only Exception with the masked text.
	 */
	static Exception safeError(Throwable e) {
		final String raw = e.toString();
		final String s = safeText(raw);
		// An unchanged plain Exception with no cause is returned as the same object. A cause or
		// masked text forces a new Exception so no unmasked cause is carried along.
		if (e instanceof Exception && e.getCause() == null && s.equals(raw)) {
			return (Exception) e;
		}
		// For a plain Exception only the message is kept, which avoids the "java.lang.Exception: "
		// prefix that toString() would add.
		if (e.getClass() == Exception.class) {
			return new Exception(safeText(e.getMessage() == null ? "" : e.getMessage()));
		}
		return new Exception(s);
	}

	// --- small predicates ---

	static boolean is2xx(int status) {
		return status >= 200 && status <= 299;
	}

	/** The MIC-verified outcomes. */
	static boolean verified(String state) {
		return "DELIVERED".equals(state) || "DELIVERED_WITH_WARNING".equals(state);
	}

	/** The success line for a verified MDN, with the item's mic text. */
	static String verifiedText(Properties out, String url) {
		return safe("AS2 send successful for file " + safeUrl(url)
				+ ", MDN received and verified. " + out.getProperty("mic", ""));
	}

	/** Whether a URL is a local file. */
	static boolean local(String url) {
		try {
			return "file".equalsIgnoreCase(new VRL(url).getProtocol());
		} catch (final Throwable t) {
			return false;
		}
	}

	/**
	 * Neutralizes variable syntax ({, }, %) in a text for the log, through
	 * Common.inertValue when enabled.
	 */
	static String inert(String s) {
		if (s == null) {
			return "";
		}
		try {
			if (Common.inertValuesEnabled()) {
				return Common.inertValue(s);
			}
		} catch (final Throwable ignored) {
		}
		// The fallback swaps the braces and percent sign for their fullwidth forms, so the text
		// keeps its look but no longer matches variable syntax.
		return s.replace('{', '\uFF5B').replace('}', '\uFF5D').replace('%', '\uFF05');
	}

	static boolean in(String s, String[] set) {
		for (int x = 0; x < set.length; x++) {
			if (set[x].equals(s)) {
				return true;
			}
		}
		return false;
	}

	/** Cleans a text and strips URL userinfo from it before it is shown or logged. */
	static String safe(String s) {
		return As2V2Log.stripUserInfo(As2V2Log.clean(s));
	}

	/**
	 * Masks every client alias ("-_-" followed by a token) as "-_-***" in a
	 * single forward pass, then applies safe(). An existing "***" after the
	 * marker is skipped, so the mask is not masked again.
	 */
	static String safeText(String s) {
		if (s == null) {
			return "";
		}
		if (s.indexOf("-_-") < 0) {
			return safe(s);
		}
		final StringBuffer sb = new StringBuffer();
		int from = 0;
		while (true) {
			final int x = s.indexOf("-_-", from);
			if (x < 0) {
				sb.append(s.substring(from));
				s = sb.toString();
				break;
			}
			sb.append(s.substring(from, x)).append("-_-***");
			// skip an existing *** and the token up to a space or delimiter
			int y = x + 3;
			// A marker already masked as "-_-***" is skipped over, so masking the text twice gives
			// the same text.
			if (s.startsWith("***", y)) {
				y += 3;
			}
			// The token ends at a control character, a space or one of these delimiters. Example:
			// "x -_-abc, y" becomes "x -_-***, y".
			while (y < s.length() && s.charAt(y) > ' ' && ",;)]}\"'<>".indexOf(s.charAt(y)) < 0) {
				y++;
			}
			from = y;
		}
		return safe(s);
	}

	/** The masked VRL form of a URL; falls back to stripping the userinfo. */
	static String safeUrl(String url) {
		try {
			return new VRL(url).safe();
		} catch (final Throwable t) {
			return As2V2Log.stripUserInfo(url);
		}
	}
}
