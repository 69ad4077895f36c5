package tasks.as2v2;

import com.branevik.client.Worker;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/**
 * The core side of the AS2 v2 RPC. It passes a request to the TaskBridge and gets one
 * answer back.
 *
 * Every call runs on its own worker thread and this class waits for it at most
 * call_timeout_ms. When the deadline passes, the call is answered with a failure at once and
 * a reply that comes later is dropped. Each request carries a job id made of the task's id
 * and a random part.
 */
public class As2V2RpcClient{

	/** How long to wait for an answer, in milliseconds. */
	static long call_timeout_ms = 30000l;

	/** The start of every failure text for a call that got no usable answer. */
	static final String NO_ANSWER = "no answer from the server";

	private final Task task;

	/** The job id, carried by every call of this client. */
	private final String job;

	public As2V2RpcClient(Task task){
		this.task = task;
		this.job = makeJob(task);
	}

	public String job(){
		return this.job;
	}

	/** Send one request and return the answer.
	 *
	 * @param request the op and its fields. The job is written here and overwrites anything a
	 *        caller might put on a field called job.
	 * @return the answer, or a failure that names the fault. */
	public Properties call(Properties request){

		String op = "";
		try{
			Properties req = new Properties();
			if (request != null){
				req = strings(request);
			}
			op = req.getProperty("op", "");
			// The job is put after the copy, so a caller cannot send another job id. Unlike
			// withOp, the op stays as the caller set it.
			req.put("job", this.job);
			return invoke(req, op);
		}catch(Throwable e){
			return failure(op, NO_ANSWER + " (" + e.getClass().getSimpleName() + ")");
		}
	}

	/** The gate op. */
	public Properties gate(){
		return withOp(new Properties(), "gate");
	}

	/** The out_record op. */
	public Properties record(Properties scope){
		return withOp(scope, "out_record");
	}

	/** The out_result op. */
	public Properties result(Properties submission){
		return withOp(submission, "out_result");
	}

	/** out_poll, several uuids per call, at most 100. */
	public Properties poll(Vector uuids){
		try{
			int count = 0;
			if (uuids != null){
				count = uuids.size();
			}
			// Checked before any element is read, so an oversized list is refused whole and
			// nothing is sent.
			if (count > 100){
				return failure("out_poll", "out_poll refused: " + count + " uuids, at most " + 100 + " per call");
			}
			StringBuffer joined = new StringBuffer();
			for(int i = 0; i < count; i++){
				Object element = uuids.elementAt(i);
				String uuid = "";
				if (element instanceof String){
					uuid = ((String)element).trim();
				}
				// A comma would split one uuid into two in the joined list, so it is refused; a
				// non-String element trims to "" and is refused too.
				if (uuid.equals("") || uuid.indexOf(',') >= 0){
					return failure("out_poll", "out_poll refused: uuid " + (i + 1) + " of " + count + " is empty or not a uuid");
				}
				if (joined.length() > 0){
					joined.append(',');
				}
				joined.append(uuid);
			}
			Properties request = new Properties();
			request.put("uuids", joined.toString());
			return withOp(request, "out_poll");
		}catch(Throwable e){
			return failure("out_poll", NO_ANSWER + " (" + e.getClass().getSimpleName() + ")");
		}
	}

	/** Set the op and the job, run invoke, and turn a thrown error into a NO_ANSWER failure. */
	private Properties withOp(Properties request, String op){
		try{
			Properties req = new Properties();
			if (request != null){
				req = strings(request);
			}
			// op and job are put after the copy, so they override any values with those names in
			// the caller's fields.
			req.put("op", op);
			req.put("job", this.job);
			return invoke(req, op);
		}catch(Throwable e){
			return failure(op, NO_ANSWER + " (" + e.getClass().getSimpleName() + ")");
		}
	}

	/** Call the TaskBridge's as2v2 method on its own worker and wait for it at most
	 * call_timeout_ms. A reply that arrives after the wait gave up is dropped. */
	private Properties invoke(Properties req, String op){

		Object bridge = (this.task == null) ? null : this.task.task_bridge;
		if (bridge == null){
			return failure(op, NO_ANSWER + " (the TaskBridge is not available)");
		}

		final java.lang.reflect.Method method;
		try{
			// Looked up by reflection so this class still loads and answers with a failure when
			// the TaskBridge has no as2v2 method.
			method = bridge.getClass().getDeclaredMethod("as2v2", Properties.class);
		}catch(Throwable e){
			return failure(op, NO_ANSWER + " (this BraneVik has no AS2 v2 RPC)");
		}

		// The worker and the waiting caller hand the outcome over under one lock.
		Object[] reply = new Object[2];
		Object lock = new Object();
		final boolean[] done = new boolean[1];
		Runnable call = new Runnable(){
			public void run(){
				Object r = null;
				String err = null;
				try{
					r = method.invoke(bridge, req);
				}catch(java.lang.reflect.InvocationTargetException e){
					// Report the error thrown inside as2v2, not the reflection wrapper around it.
					Throwable t = (e.getCause() == null) ? e : e.getCause();
					err = NO_ANSWER + " (the call failed: " + t.getClass().getSimpleName() + ")";
				}catch(Throwable e){
					err = NO_ANSWER + " (the call failed: " + e.getClass().getSimpleName() + ")";
				}
				// Writing all three fields under the lock means the waiting side never sees done
				// without the reply and error that belong to it.
				synchronized(lock){
					reply[0] = r;
					reply[1] = err;
					done[0] = true;
					lock.notifyAll();
				}
			}
		};

		try{
			if (Worker.startWorker(call, "AS2 v2 RPC " + safeOp(op)) == false){
				return failure(op, NO_ANSWER + " (no thread for the call)");
			}
		}catch(Throwable e){
			return failure(op, NO_ANSWER + " (no thread for the call)");
		}

		long deadline = System.currentTimeMillis() + call_timeout_ms;
		Object value = null;
		String error = null;
		boolean answered = false;
		boolean interrupted = false;
		synchronized(lock){
			// The loop also guards against spurious wakeups: it waits again until done is set, the
			// deadline passes or an interrupt arrives.
			while (done[0] == false && interrupted == false){
				// The time left is computed again on each pass, so several wakeups never stretch
				// the wait past the one deadline.
				long left = deadline - System.currentTimeMillis();
				if (left <= 0){
					break;
				}
				try{
					lock.wait(left);
				}catch(InterruptedException e){
					interrupted = true;
				}
			}
			if (interrupted){
				// Hand the interrupt flag back to the caller.
				Thread.currentThread().interrupt();
			}
			// done is read under the same lock the worker sets it under, so an answer that lands
			// just at the deadline is still taken, while one that lands after this block is
			// dropped.
			if (done[0]){
				answered = true;
				value = reply[0];
				error = (String)reply[1];
			}
		}
		if (answered == false){
			String how = interrupted ? " (the wait was interrupted)" : (" (no answer within " + (call_timeout_ms / 1000l) + " s)");
			return failure(op, NO_ANSWER + how);
		}
		if (error != null){
			return failure(op, error);
		}

		if (value instanceof Properties){
			// Copy the answer so that a later change by the bridge cannot reach what the caller
			// gets, and so that non-String entries are dropped.
			Properties answer = strings((Properties)value);
			if (answer.getProperty("ok") == null){
				// An answer without ok counts as a failure.
				answer.put("ok", "false");
				if (answer.getProperty("error") == null){
					answer.put("error", "the server answer has no ok");
				}
			}
			return answer;
		}

		// Anything but a Properties is not an answer.
		String what = (value == null) ? "" : " (an answer of the wrong type)";
		return failure(op, NO_ANSWER + what);
	}

	/** A copy with only String keys and String values, defaults included, into a table without
	 * defaults. */
	static Properties strings(Properties source){
		Properties out = new Properties();
		if (source == null){
			return out;
		}
		for(Enumeration keys = source.propertyNames(); keys.hasMoreElements(); ){
			Object key = keys.nextElement();
			// Non-String keys cannot be read with getProperty and are skipped; a String key with a
			// non-String value gives null and is skipped too.
			if ((key instanceof String) == false){
				continue;
			}
			String value = source.getProperty((String)key);
			if (value != null){
				out.put(key, value);
			}
		}
		return out;
	}

	/** A failure that names the fault. */
	static Properties failure(String op, String error){
		Properties out = new Properties();
		out.put("ok", "false");
		out.put("error", error);
		// A gate caller reads ready and reason, so a failed gate fills them too instead of leaving
		// them unset.
		if ("gate".equals(op)){
			// A failed gate also says it is not ready, and why.
			out.put("ready", "false");
			out.put("reason", error);
		}
		return out;
	}

	/** Only letters, digits and underscore, at most 32 chars. Used in the worker's name. */
	static String safeOp(String op){
		StringBuffer out = new StringBuffer();
		// A null op gives "", so the worker name is then just "AS2 v2 RPC ".
		for(int i = 0; op != null && i < op.length() && i < 32; i++){
			char c = op.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'){
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The task's id, filtered to safe characters and cut at 143 chars (or "job" if empty),
	 * then ':' and 16 random hex digits. */
	static String makeJob(Task task){
		String name = "";
		try{
			if (task != null && task.tracker != null){
				name = task.tracker.getProperty("id", "");
			}
		}catch(Throwable e){
			name = "";
		}
		StringBuffer token = new StringBuffer();
		// The cap of 143 applies to kept characters only, so the whole id is at most 143 + 1 + 16
		// = 160 chars.
		for(int i = 0; name != null && i < name.length() && token.length() < 143; i++){
			char c = name.charAt(i);
			// ':' may appear in the name itself, so the last ':' is the one that starts the random
			// part.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == ':' || c == '-'){
				token.append(c);
			}
		}
		if (token.length() == 0){
			token.append("job");
		}
		// The random part makes the job id hard to guess.
		byte[] rand = new byte[8];
		// SecureRandom rather than Random, since the random part is what keeps one task's job id
		// from being guessed by another.
		new java.security.SecureRandom().nextBytes(rand);
		token.append(':');
		for(int i = 0; i < rand.length; i++){
			// Each byte gives two lowercase hex digits, high nibble first; the mask drops the sign
			// bits that the shift keeps, so byte 0xA3 becomes "a3". Eight bytes give 16 digits.
			token.append(Character.forDigit((rand[i] >> 4) & 0x0f, 16));
			token.append(Character.forDigit(rand[i] & 0x0f, 16));
		}
		return token.toString();
	}
}
