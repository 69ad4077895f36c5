/*
 * Sends one AS2 item per call to send. send substitutes task variables into the task prefs and
 * parses the result into a config, crypto policy, keys and outbound settings, which are cached
 * under a SHA-256 of the settings. It then packages the payload into a body file, either beside a
 * local source or in a job spool, records the message on the server, and posts it in a retry loop,
 * reporting every attempt. Each server RPC and each POST runs on its own thread, so the task's
 * cancel status can be polled while the caller waits; in_flight lets a closing report wait for the
 * last RPC. The last_* fields are reset at the start of each send and read through the accessors
 * afterwards.
 */
package tasks.as2v2;

import QualaLor.Start;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.As2Version;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.ClientOptions;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.RawMdn;
import com.branevik.as2core.client.RetryPolicy;
import com.branevik.as2core.client.SendResult;
import com.branevik.as2core.compat.LegacyItemProperties;
import com.branevik.as2core.compat.LegacyTaskSettings;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.OutboundPackager;
import com.branevik.as2core.outbound.OutboundSettings;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.outbound.Payload;
import com.branevik.as2core.outbound.PayloadSource;
import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import branevik.server.as2v2.As2V2Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import tasks.Task;

/**
 * Sends one AS2 v2 item: packages the message, records it on the server over RPC, posts it to the
 * partner with retries and reports the result of every attempt back to the server.
 */
public class As2V2Sender {

  /** The outcome of one sent item. */
  public static final class Sent {
    public String uuid = "";
    public String message_id = "";
    public String outcome = "";
    public String state = "";
    public String detail = "";
    public int http_status = 0;
    /**
     * False only when the outcome is ASYNC_PENDING; any other outcome, including a failure
     * verdict, counts as settled.
     */
    public boolean settled = false;
    /**
     * True for DELIVERED, DELIVERED_WITH_WARNING and ACCEPTED, judged on the server's outcome when
     * it gave one.
     */
    public boolean success = false;
    /** Bytes were written to the recipient. */
    public boolean body_sent = false;
    /** item.* properties of the server answer, plus mdn_http_response. */
    public Properties item_props = new Properties();
    /** The receipt bytes, capped at MAX_RAW_RECEIPT bytes. */
    public byte[] raw_receipt = null;
    /**
     * The item returned by lastEncryptedItem; it stays null when the source was remote.
     */
    public Properties encrypted_item = null;
    /**
     * Written only for a settled, local send whose outcome passes receiptVerdict and that carried
     * receipt bytes.
     */
    public Properties mdn_item = null;
    /**
     * Epoch milliseconds; set only when the send is not settled. It is the recorded deadline for
     * an ASYNC receipt, otherwise now plus the MDN wait.
     */
    public long async_deadline = 0L;
    /** set only for a file-backed item, for asyncMdnItem */
    Properties source_item = null;
    String source_url = null;
  }

  /**
   * call makes rpc_retries + 1 tries. With 3 that is four RPCs and three pauses of rpc_pause_ms, 2
   * s each.
   */
  static int rpc_retries = 3;
  static long rpc_pause_ms = 2 * 1000L;

  /** Extra time on top of the RPC timeout when waiting for an answer. */
  static final long RPC_GRACE_MS = 30 * 1000L;
  /** Cap for a Retry-After hint. */
  static final long MAX_RETRY_AFTER_SECONDS = 60L;
  /**
   * Resolved against the user.dir system property, or "." when it is unset.
   */
  static final String SPOOL_DIR = "as2v2_jobspool";
  /** Cap for the receipt text placed in the item properties. */
  static final int MAX_HTTP_RESPONSE_TEXT = 64 * 1024;
  /** Cap for the receipt bytes kept locally. */
  static final int MAX_RAW_RECEIPT = 1024 * 1024;
  /** Cap for the task and item labels sent with the record. */
  static final int MAX_CONTEXT = 1024;
  /** LRU size for the prepared settings and the loaded keys. */
  static final int CACHE_SIZE = 64;
  /** Keys whose values are used raw, without the task-var substitution. */
  static final String[] RAW_KEYS = new String[] {"use_dmz", "acceptAnyCert", "as2_mic_alg", "as2_engine"};

  /**
   * Supplies prefs, info, tracker, variable replacement and the msg log sink.
   */
  private final Task t;
  private final As2V2RpcClient rpc;
  /**
   * A private copy read for task_version, policy_floor and product_version.
   */
  private final Properties gate;
  private final File spool_dir;

  /**
   * One cache entry: the parsed config, the effective policy, the partner certificate and the
   * built outbound settings, all derived from the same substituted prefs.
   */
  private static final class Prepared {
    LegacyTaskSettings.Config c = null;
    CryptoPolicy policy = null;
    X509Certificate partner_cert = null;
    OutboundSettings settings = null;
  }

  /** Ends the send with a message meant for the user. */
  private static final class Stop extends Exception {
    Stop(String detail) {
      super(detail);
    }
  }

  /** The task was cancelled. */
  private static final class Cancelled extends Exception {
    Cancelled() {
      super("Task cancelled!");
    }
  }

  /** One RPC running on its own thread; the caller waits for it with a time limit. */
  private static final class Rpc implements Runnable {
    private final As2V2RpcClient rpc;
    private final boolean record;
    private final Properties req;
    /**
     * answer and done are written and read only under this object's monitor; run publishes both,
     * then wakes await.
     */
    private Properties answer = null;
    private boolean done = false;

    /**
     * record selects rpc.record; otherwise rpc.result is called with the same request.
     */
    Rpc(As2V2RpcClient rpc, boolean record, Properties req) {
      this.rpc = rpc;
      this.record = record;
      this.req = req;
    }

    /**
     * A throwing RPC leaves the answer null, which await hands back just as it does for a timeout;
     * issue then reports "no answer from the server".
     */
    public void run() {
      Properties a = null;
      try {
        a = record ? rpc.record(req) : rpc.result(req);
      }
      catch(Throwable e) {
      }
      synchronized(this) {
        answer = a;
        done = true;
        notifyAll();
      }
    }

    /** The answer, or null when none came within ms. */
    synchronized Properties await(long ms) throws InterruptedException {
      // The remaining time is recomputed after every wake-up, so spurious wake-ups do not stretch
      // the total wait beyond ms.
      long end = System.currentTimeMillis() + ms;
      while(!done) {
        long left = end - System.currentTimeMillis();
        if(left <= 0)
          return null;
        wait(left);
      }
      return answer;
    }

    /**
     * bestEffort uses this to decide whether a result can go out at once or must wait for this
     * RPC.
     */
    synchronized boolean done() {
      return done;
    }
  }

  /**
   * The third constructor argument true makes iteration access-ordered, so the eldest entry is the
   * least recently used one; after a put that leaves 65 entries, that entry is dropped.
   */
  private final Map<String, Prepared> prepared = new LinkedHashMap<String, Prepared>(16, 0.75F, true) {
    protected boolean removeEldestEntry(Map.Entry<String, Prepared> e) {
      return size() > CACHE_SIZE;
    }
  };
  /**
   * Holds both signers and partner certificates. Their keys are SHA-256 hashes of a "sign" or
   * "partner" prefix plus the keystore path, format, alias and passwords, so the two kinds never
   * share a key.
   */
  private final Map<String, Object> keys = new LinkedHashMap<String, Object>(16, 0.75F, true) {
    protected boolean removeEldestEntry(Map.Entry<String, Object> e) {
      return size() > CACHE_SIZE;
    }
  };
  /**
   * Settings keys already logged, so each distinct configuration is logged once; prepare clears
   * the set once it holds more than 10000 keys.
   */
  private final HashSet<String> logged = new HashSet<String>();
  /**
   * Spool body files handed out by spoolFile and not yet removed by deleteSpool.
   */
  private final Vector spool_files = new Vector();
  private Properties last_encrypted_item = null;
  private Properties last_mdn_item = null;
  /**
   * The last report request and whether it was final; send2's error path resends it unchanged when
   * that final report may not have reached the server.
   */
  private Properties last_report = null;
  private boolean last_report_final = false;
  private String last_mdn_http_response = null;
  private int last_http_status = 0;
  private boolean last_body_sent = false;
  /**
   * Makes the bad delay_interval warning appear once per sender.
   */
  private boolean warned_delay = false;
  /** The last RPC started, so a final result can wait until it has finished. */
  private Rpc in_flight = null;

  /**
   * Old spool files are purged here, once per sender, using the current time.
   */
  public As2V2Sender(Task t, As2V2RpcClient rpc, Properties gate) {
    this.t = t;
    this.rpc = rpc;
    // A null gate becomes empty properties, so every gate lookup falls back to its default.
    this.gate = gate == null ? new Properties() : (Properties) gate.clone();
    this.spool_dir = new File(System.getProperty("user.dir", ".") + "/" + SPOOL_DIR);
    purgeSpool(System.currentTimeMillis());
  }

  /** Sends one item; every failure comes back as an Exception with a user-readable text. */
  public Sent send(Properties item) throws Exception {
    // Clears the previous send's state so the accessors describe only this send, even when it
    // fails early.
    last_encrypted_item = null;
    last_mdn_item = null;
    last_mdn_http_response = null;
    last_report = null;
    last_report_final = false;
    last_http_status = 0;
    last_body_sent = false;
    in_flight = null;
    // A one-slot holder that send2 fills with a remote body file; the finally block can then
    // delete it even when send2 throws.
    File[] spool = new File[1];
    try {
      return send2(item, spool);
    }
    catch(Stop ss) {
      // Stop texts are already user-readable; they are rethrown as a plain Exception with the same
      // text.
      throw new Exception(ss.getMessage());
    }
    catch(Cancelled ccc) {
      throw new Exception("Task cancelled!");
    }
    catch(InterruptedException ie) {
      // The interrupt flag is restored so the caller still sees the cancellation.
      Thread.currentThread().interrupt();
      throw new Exception("Task cancelled!");
    }
    catch(Throwable e) {
      // Any other throwable is turned into a message naming the credential-free URL and the
      // exception class and message.
      String w = "AS2 v2 could not send " + safeUrl(item == null ? "" : item.getProperty("url", "")) + ": " + reason(e);
      throw new Exception(text(w));
    }
    finally {
      // Only the remote spool file is deleted here; the encrypted file beside a local source is
      // kept and offered through lastEncryptedItem.
      if(spool[0] != null)deleteSpool(spool[0]);
    }
  }

  /** The encrypted body file written beside a local source; null for a remote source. */
  public Properties lastEncryptedItem() {
    return last_encrypted_item;
  }

  /** The HTTP status of the last send. */
  int lastHttpStatus() {
    return last_http_status;
  }

  /** Whether the last send put message bytes on the wire. */
  boolean lastBodySent() {
    return last_body_sent;
  }

  /** The receipt file written after a failed send, or null. */
  public Properties lastMdnItem() {
    return last_mdn_item;
  }

  /** The receipt text after a failed send, or null. */
  public String lastMdnHttpResponse() {
    return last_mdn_http_response;
  }

  /** Writes the receipt file of an asynchronous MDN beside the source; null when that is not possible. */
  public Properties asyncMdnItem(Sent s, byte[] raw) {
    try {
      // source_item and source_url are set only for local sends, so a remote send yields null
      // here.
      if(s == null || raw == null || raw.length == 0 || s.source_item == null || s.source_url == null)
        return null;
      return writeMdn(s.source_item, s.source_url, s.message_id, raw, safeUrl(s.source_url));
    }
    catch(Throwable e) {
      return null;
    }
  }

  /** Deletes the job spool files still left. */
  public void cleanup() {
    try {
      // deleteSpool removes the element before trying the file, so every pass shrinks the vector
      // and the loop ends.
      while(spool_files.size() > 0)
        deleteSpool((File) spool_files.elementAt(0));
    }
    catch(Throwable e) {
    }
  }

  private Sent send2(Properties item, File[] spool) throws Exception {
    if(item == null)
      throw new Stop("AS2 v2: there is no item to send");
    // An untouched copy of the item, used as the template for the encrypted-body and receipt
    // items.
    Properties in = (Properties) item.clone();

    String url = item.getProperty("url", "");
    String safe = safeUrl(url);
    if(url.trim().equals(""))
      throw new Stop("AS2 v2: the item has no url");

    // The raw keys are not substituted.
    Properties vars = (Properties) t.prefs.clone();
    vars.putAll(item);
    // substitute walks only the keys of t.prefs, so item-only keys act as variables but never
    // become settings.
    Properties props = substitute(vars);

    // Identical substituted settings give the same key, so prepare reuses the parsed config, keys
    // and settings from the cache.
    String key = cacheKey(props);
    Prepared p = prepare(props, key, safe);
    LegacyTaskSettings.Config c = p.c;
    // Null unless the Basic password is stored in a form that needs host decryption.
    String basic_pw = basicPassword(c);
    ClientOptions options;
    try {
      options = LegacyTaskSettings.clientOptions(c, basic_pw);
    }
    catch(Exception e) {
      throw new Stop(text("AS2 v2 cannot use the Basic credentials of as2RecipientUrl: " + reason(e)));
    }
    MdnTrust trust = LegacyTaskSettings.mdnTrust(c, p.partner_cert, p.policy);
    RetryPolicy rp = LegacyTaskSettings.retryPolicy();
    VRL vrl = new VRL(url);
    // A file: URL is read directly and gets its body file beside it; any other protocol is
    // streamed through a client.
    boolean local = "file".equalsIgnoreCase(vrl.getProtocol());

    // This id names the spool file and the server record, and is passed to the packager, whose
    // pm.uuid() is used from here on.
    String uuid = UUID.randomUUID().toString();
    Payload payload;
    File body;
    if(local) {
      File_U src = fileU(vrl.getPath(), "the source " + safe);
      try {
        payload = LegacyTaskSettings.payload(c, src.toPath());
      }
      catch(Exception e) {
        throw new Stop(text("AS2 v2 cannot read " + safe + ": " + reason(e)));
      }
      // The body file name is the source path as cut by Common.all_but_last, followed by "as2_",
      // an 11-character boundary and ".encrypted".
      String beside = Common.all_but_last(src.getPath()) + "as2_" + Common.makeBoundary(11) + ".encrypted";
      body = fileU(beside, "the body file beside " + safe);
    }
    else {
      // a remote source is streamed into a body file in the job spool
      payload = new Payload(vrl.getName(), null, -1L, remoteSource(url, vars), LegacyTaskSettings.payloadHeaders(c));
      body = spoolFile(uuid);
      // Set right away so the spool file is deleted by send even if packaging fails.
      spool[0] = body;
    }

    PackagedMessage pm;
    try {
      pm = new OutboundPackager(new SecureRandom()).packageTo(body.toPath(), Collections.singletonList(payload), p.settings, uuid, null);
    }
    catch(Throwable e) {
      // A failure caused by an interrupt or a cancel is reported as a cancellation, not as a
      // packaging error.
      if(e instanceof InterruptedException)Thread.currentThread().interrupt();
      if(Thread.currentThread().isInterrupted() || cancelled())
        throw new Cancelled();
      throw new Stop(text("AS2 v2 could not package " + safe + ": " + reason(e)));
    }
    // For a local source the item describing the encrypted file is built; a remote body in the
    // spool is limited to its owner.
    if(local)
      last_encrypted_item = encryptedItem(in, body);
    else
      ownerOnly(body.toPath(), false);

    if(cancelled())
      throw new Cancelled();

    // Taken before recording; for an ASYNC receipt the same deadline goes to the server and into
    // Sent.async_deadline.
    long deadline = System.currentTimeMillis() + c.mdnWaitSeconds() * 1000L;
    // The message is recorded on the server before the first POST.
    Properties rec = recordRequest(pm, c, trust, safe, deadline);
    Properties ra;
    try {
      ra = call(true, rec);
    }
    catch(Cancelled e) {
      // The record may have been stored even though no answer came, so a final FATAL attempt 1 is
      // sent to close it.
      finalBestEffort(pm, 1, "the task was cancelled");
      throw e;
    }
    // call returns the last failed answer or empty properties, so the error text may be empty.
    if(!ok(ra)) {
      String w = text("AS2 v2: the message could not be recorded on the server: " + ra.getProperty("error", ""));
      finalBestEffort(pm, 1, w);
      throw new Stop(w);
    }

    // reported is the last attempt whose report was started, closed means a final report was
    // accepted, and unreported holds a result whose report has not succeeded yet.
    CancellableSupplier supplier = null;
    int attempt = 0;
    int reported = 0;
    boolean closed = false;
    SendResult r = null;
    SendResult unreported = null;//answer received but not yet reported
    Properties answer = null;
    String outcome = "";
    try {
      supplier = new CancellableSupplier(new CrushSocketSupplier(c));
      // One client and socket supplier serve every attempt; the supplier is the handle that a
      // cancel closes.
      As2Client client = new As2Client(supplier, options);

      long start = System.currentTimeMillis();
      for(;;) {
        attempt++;
        if(cancelled())
          throw new Cancelled();
        // Runs the POST on another thread, polling for a cancel every second.
        r = sendOnce(client, pm, c.url(), trust, supplier);
        unreported = r;
        last_http_status = r.httpStatus();
        last_body_sent = r.bodySent();
        Duration wait = null;
        // Only a RETRYABLE result asks the retry policy for a delay; a null delay means no retry
        // is left, which makes this attempt final.
        if(r.outcome() == Outcome.RETRYABLE) {
          Duration retry_after = r.retryAfter();
          // A Retry-After over 60 s is capped; for example, 300 s becomes 60 s before the policy
          // sees it.
          if(retry_after != null && retry_after.getSeconds() > MAX_RETRY_AFTER_SECONDS)
            retry_after = Duration.ofSeconds(MAX_RETRY_AFTER_SECONDS);
          // The policy gets the attempt number, the capped hint and the time elapsed since the
          // first attempt.
          wait = rp.delayBefore(attempt, retry_after, Duration.ofMillis(System.currentTimeMillis() - start));
        }
        boolean fin = wait == null;
        reported = attempt;
        // report throws Stop when the server does not accept the result; the catch below then
        // repeats or closes the record.
        answer = report(pm, attempt, r, fin);
        unreported = null;
        closed = fin;
        // The server's verdict takes precedence; the local outcome is used only when the server
        // gave none.
        outcome = answer.getProperty("outcome", "");
        if(outcome.equals(""))
          outcome = r.outcome().name();
        logAttempt(attempt, r, outcome, text(answer.getProperty("detail", "")), safe);
        // The loop also ends when the server's outcome is not RETRYABLE, so the server can stop
        // retries that the client would still make.
        if(fin || !outcome.equals(Outcome.RETRYABLE.name()))
          break;
        // The delay_interval seconds are added to the policy delay. The log rounds up to whole
        // seconds, so 1500 ms shows as 2 s.
        long ms = wait.toMillis() + delayInterval() * 1000L;
        log("Retrying (" + attempt + ") AS2 POST for " + safe + " in " + ((ms + 999) / 1000) + " s.");
        if(!pause(ms))
          throw new Cancelled();
      }
    }
    catch(Throwable e) {
      // An InterruptedException is treated like Cancelled, and the interrupt flag is set again.
      boolean cancel = e instanceof Cancelled || e instanceof InterruptedException;
      if(e instanceof InterruptedException) Thread.currentThread().interrupt();
      String w = cancel ? "the task was cancelled"
          : e instanceof Stop ? e.getMessage()
          : text("AS2 v2 could not send " + safe + ": " + reason(e));
      // Closing the current connection unblocks a POST that may still be running on its own
      // thread.
      if(supplier != null && cancel)
        supplier.cancel();
      // Keeps a receipt that arrived but was never reported, so lastMdnHttpResponse and
      // lastMdnItem still show it.
      keepReceipt(unreported, local, in, url, pm.messageId(), safe);
      // Close the record on the server: repeat a final report that may not have arrived,
      // otherwise report a FATAL outcome for the next attempt.
      if(!closed) {
        // If the final report for the last attempt was built but not confirmed, it is repeated
        // unchanged. Otherwise the next attempt number is closed as FATAL: a cancel during attempt
        // 3, before its report, gives reported 2 and a FATAL attempt 3.
        if(last_report_final && last_report != null && reported == attempt)
          bestEffort(pm, (Properties) last_report.clone());
        else
          finalBestEffort(pm, reported + 1, w);
      }
      if(cancel)
        throw new Cancelled();
      throw new Stop(w);
    }
    Sent s = new Sent();
    s.uuid = pm.uuid();
    s.message_id = pm.messageId();
    s.outcome = outcome;
    s.state = answer.getProperty("state", "");
    s.detail = text(answer.getProperty("detail", ""));
    s.http_status = r.httpStatus();
    s.body_sent = r.bodySent();
    // Only ASYNC_PENDING leaves the message open, waiting for a later receipt.
    s.settled = !outcome.equals(Outcome.ASYNC_PENDING.name());
    s.success = outcome.equals(Outcome.DELIVERED.name()) || outcome.equals(Outcome.DELIVERED_WITH_WARNING.name())
        || outcome.equals(Outcome.ACCEPTED.name());
    s.encrypted_item = last_encrypted_item;
    if(local) {
      s.source_item = in;
      s.source_url = url;
    }
    RawMdn raw = r.rawMdn();
    // Both the Sent field and the item text use the capped bytes.
    byte[] raw_bytes = raw == null ? null : capReceipt(raw.body());
    s.raw_receipt = raw_bytes;
    if(s.settled) {
      // Server properties prefixed "item." are copied without the prefix; "item.mic" becomes
      // "mic". A bare "item." is skipped.
      Enumeration en = answer.propertyNames();
      while(en.hasMoreElements()) {
        String k = (String) en.nextElement();
        if(k.startsWith("item.") && k.length() > "item.".length())
          s.item_props.put(k.substring("item.".length()), answer.getProperty(k));
      }
      if(raw_bytes != null)
        s.item_props.put("mdn_http_response", httpResponseText(raw_bytes));
      if(local && raw_bytes != null && receiptVerdict(outcome))
        s.mdn_item = writeMdn(in, url, pm.messageId(), raw_bytes, safe);
    }
    else {
      // A non-ASYNC pending result gets a fresh deadline counted from now with the same MDN wait.
      s.async_deadline = pm.mdnMode() == MdnMode.ASYNC ? deadline
          : System.currentTimeMillis() + c.mdnWaitSeconds() * 1000L;
    }
    // The "Sent file" line appears only for a 2xx answer that either carried the body or reached a
    // success outcome.
    if(s.http_status / 100 == 2 && (s.body_sent || s.success)) {
      // The server's mic wins; otherwise the first expected MIC in AS2 micalg style is used, or an
      // empty string when none is expected.
      String mic = s.item_props.getProperty("mic", pm.expectedMics().isEmpty() ? "" : ((Mic) pm.expectedMics().get(0)).format(DigestAlg.MicalgStyle.AS2));
      log("Sent file:" + safe + ", MIC=" + mic + " (AS2 v2 " + outcome + ")");
    }
    return s;
  }

  /**
   * Returns the same array when it is within the cap; a 3 MiB receipt is cut to its first 1 MiB.
   */
  static byte[] capReceipt(byte[] raw) {
    if(raw == null || raw.length <= MAX_RAW_RECEIPT)
      return raw;
    byte[] b = new byte[MAX_RAW_RECEIPT];
    System.arraycopy(raw, 0, b, 0, b.length);
    return b;
  }

  /** The receipt text: decoded byte for byte, masked and capped. */
  static String httpResponseText(byte[] raw) {
    // ISO-8859-1 turns each byte into one char, so the first cut keeps 64 KiB of bytes; masking
    // can lengthen the text, so it is cut again.
    String s = maskAliases(new String(raw, 0, Math.min(raw.length, MAX_HTTP_RESPONSE_TEXT), StandardCharsets.ISO_8859_1));
    return s.length() > MAX_HTTP_RESPONSE_TEXT ? s.substring(0, MAX_HTTP_RESPONSE_TEXT) : s;
  }

  /** Keeps the receipt of an attempt that was not reported, for lastMdnHttpResponse and lastMdnItem. */
  private void keepReceipt(SendResult r, boolean local, Properties in, String url, String message_id, String safe) {
    try {
      RawMdn raw = r == null ? null : r.rawMdn();
      if(raw == null)
        return;
      byte[] b = capReceipt(raw.body());
      last_mdn_http_response = httpResponseText(b);
      // A receipt file is written only for a local source and for outcomes that carry a verdict.
      if(local && receiptVerdict(r.outcome().name()))
        last_mdn_item = writeMdn(in, url, message_id, b, safe);
    }
    catch(Throwable e) {
    }
  }

  /** The task prefs with the task vars replaced, except for the raw keys. */
  private Properties substitute(Properties vars) {
    // Missing task info is replaced by empty properties for the variable replacement.
    Properties info = t.info == null ? new Properties() : t.info;
    Properties props = new Properties();
    for (Iterator it = t.prefs.keys().asIterator(); it.hasNext();) {
      Object k = it.next();
      if (k instanceof String) {
        Object v = t.prefs.get(k);
        if (v instanceof String) {
          String s = (String) v;
          // Raw keys keep their exact stored text; every other value goes through
          // replace_vars_line.
          if (!isRaw((String) k))
            s = t.replace_vars_line(s, vars, info);
          // A key whose replacement yields null is left out of the settings.
          if (s != null)
            props.put(k, s);
        }
      }
    }
    return props;
  }

  /**
   * A linear scan of the four raw keys.
   */
  static boolean isRaw(String key) {
    for(int x = 0; x < RAW_KEYS.length; x++)
      if(RAW_KEYS[x].equals(key))
        return true;
    return false;
  }

  /** SHA-256 over the sorted, length-prefixed settings. */
  static String cacheKey(Properties props) throws Exception {
    TreeMap<String, String> sorted = new TreeMap<String, String>();
    Enumeration en = props.propertyNames();
    while(en.hasMoreElements()) {
      String k = (String) en.nextElement();
      sorted.put(k, props.getProperty(k));
    }
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    for (Iterator<Map.Entry<String, String>> it = sorted.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> en2 = it.next();
      md.update((en2.getKey().length() + ":" + en2.getKey() + "=" + en2.getValue().length() + ":" + en2.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
    }
    return hex(md.digest());
  }

  /**
   * Returns the cached entry for the key, or parses, validates and loads everything and caches it
   * only once every step has succeeded; a failing configuration is therefore tried again on the
   * next send.
   */
  private Prepared prepare(Properties props, String key, String safe) throws Exception {
    Prepared p = prepared.get(key);
    if(p != null)
      return p;

    LegacyTaskSettings.Config c = LegacyTaskSettings.parse(props);
    // the settings are logged once per distinct key; the set is bounded
    if(logged.size() > 10000)
      logged.clear();
    if(logged.add(key)) {
      // Settings and warnings pass through maskConfig, which hides the part of AS2 names and the
      // Basic user after "-_-".
      log("AS2 v2 settings: " + maskConfig(c.toString(), c));
      List<String> w = c.warnings();
      for(int x = 0; x < w.size(); x++)
        log("AS2 v2 settings warning: " + maskConfig(w.get(x), c));
    }
    if(!c.usable()) {
      List<String> refusals = c.refusals();
      StringBuffer sb = new StringBuffer();
      for(int x = 0; x < refusals.size(); x++)
        sb.append(x == 0 ? "" : "; ").append(maskConfig(refusals.get(x), c));
      // When the config gives no refusal text, a generic reason is used so the message is never
      // empty.
      if(sb.length() == 0)
        sb.append("the recipient URL or an AS2 name is missing");
      throw new Stop(text("AS2 v2 cannot use the task settings: " + sb));
    }

    CryptoPolicy policy = effectivePolicy(c);

    LegacyKeystores.Signer signer = null;
    if(c.signDigest() != null) {
      LegacyTaskSettings.KeystoreRef k = c.signKey();
      if(k == null)
        throw new Stop(text("AS2 v2 cannot sign: the task names no signing keystore"));
      // The passwords are part of the hashed key, so a changed password loads the key again
      // instead of reusing the cached signer.
      String kk = digest("sign\n" + k.path() + "\n" + k.format() + "\n" + k.alias() + "\n" + k.password() + "\n" + k.keyPassword());
      signer = (LegacyKeystores.Signer) keys.get(kk);
      if(signer == null) {
        try {
          signer = LegacyKeystores.signer(k.path(), k.format(), k.password(), k.keyPassword(), k.alias());
        }
        catch(Throwable e) {
          throw new Stop(text("AS2 v2 could not load the signing key for " + safe + ": " + reason(e)));
        }
        // A signer without a key or certificate is refused and not cached.
        if(signer == null || signer.key == null || signer.certificate == null)
          throw new Stop(text("AS2 v2 could not load the signing key for " + safe + ": the keystore " + k.path() + " has no key " + k.alias()));
        keys.put(kk, signer);
      }
    }
    X509Certificate partner = null;
    if(c.partnerCertificate() != null) {
      LegacyTaskSettings.KeystoreRef k = c.partnerCertificate();
      String kk = digest("partner\n" + k.path() + "\n" + k.format() + "\n" + k.alias() + "\n" + k.password());
      partner = (X509Certificate) keys.get(kk);
      if(partner == null) {
        try {
          partner = LegacyKeystores.partnerCertificate(k.path(), k.format(), k.password(), k.alias());
        }
        catch(Throwable e) {
          throw new Stop(text("AS2 v2 could not load the partner certificate for " + safe + ": " + reason(e)));
        }
        if(partner == null)
          throw new Stop(text("AS2 v2 could not load the partner certificate for " + safe + ": the keystore " + k.path() + " has no certificate " + k.alias()));
        keys.put(kk, partner);
      }
    }

    // Only the exact gate value "1.3", after trimming, selects AS2 1.3; anything else sends 1.2.
    boolean v13 = "1.3".equals(gate.getProperty("task_version", "").trim());

    OutboundSettings settings;
    try {
      OutboundSettings.Builder b = LegacyTaskSettings.toBuilder(c, signer == null ? null : signer.key, signer == null ? null : signer.certificate, partner, policy);
      b.version(v13 ? As2Version.V1_3 : As2Version.V1_2);
      b.messageIdDomain(messageIdDomain(c.as2From()));
      if(v13) {
        String pv = gate.getProperty("product_version", "").trim();
        // With 1.3 the product is announced, using "unknown" when the gate gives no product
        // version.
        b.product(null, "branevik", pv.equals("") ? "unknown" : pv);
      }
      settings = b.build();
    }
    catch(Exception e) {
      throw new Stop(text("AS2 v2 cannot use the task settings: " + maskConfig(reason(e), c)));
    }

    p = new Prepared();
    p.c = c;
    p.policy = policy;
    p.partner_cert = partner;
    p.settings = settings;
    prepared.put(key, p);
    return p;
  }

  /** The crypto policy to send with. AS2 1.3 and the policy floor "modern" force MODERN;
   *  the floor "compat" refuses LEGACY. */
  private CryptoPolicy effectivePolicy(LegacyTaskSettings.Config c) throws Exception {
    CryptoPolicy p = LegacyTaskSettings.policyNeeded(c);
    if(p == null)
      throw new Stop("AS2 v2 cannot use the task settings: they name an algorithm no crypto policy sends");
    boolean v13 = "1.3".equals(gate.getProperty("task_version", "").trim());
    String floor = gate.getProperty("policy_floor", "").trim().toLowerCase(Locale.ROOT);
    String legacy_why = "the task signs with SHA-1 or encrypts with 3DES (the LEGACY crypto policy)";
    if(v13 || floor.equals("modern")) {
      if(p == CryptoPolicy.LEGACY)
        throw new Stop("AS2 v2 cannot use the task settings: " + (v13
            ? "AS2 1.3 (as2v2_task_version) needs the MODERN crypto policy" : "as2v2_task_policy_floor is modern") + ", but " + legacy_why);
      return CryptoPolicy.MODERN;
    }
    if(floor.equals("compat") && p == CryptoPolicy.LEGACY)
      throw new Stop("AS2 v2 cannot use the task settings: as2v2_task_policy_floor is compat, but " + legacy_why);
    return p;
  }

  /** The Message-ID domain: the AS2 From name before any "-_-", reduced to letters, digits, '.' and '-'. */
  static String messageIdDomain(String as2_from) {
    if(as2_from == null)
      return null;
    int x = as2_from.indexOf("-_-");
    if(x >= 0)
      as2_from = as2_from.substring(0, x);
    StringBuffer sb = new StringBuffer();
    for(int y = 0; y < as2_from.length(); y++) {
      char ch = as2_from.charAt(y);
      if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-')
        sb.append(ch);
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  /**
   * The first four characters are dropped before decryption; a failure reports only the
   * exception's class name.
   */
  static String basicPassword(LegacyTaskSettings.Config c) throws Exception {
    String pw = c.basicPassword();
    if(pw == null || !LegacyTaskSettings.needsHostDecryption(pw))
      return null;
    try {
      return Common.encryptDecrypt(pw.substring(4), false);
    }
    catch(Throwable e) {
      throw new Stop("AS2 v2 cannot decrypt the Basic password of as2RecipientUrl (" + e.getClass().getSimpleName() + ")");
    }
  }

  /**
   * A negative value counts as 0; a non-number also counts as 0 and is warned about once.
   */
  private int delayInterval() {
    String v = t.prefs.getProperty("delay_interval", "0");
    try {
      int n = Integer.parseInt(v.trim());
      return n < 0 ? 0 : n;
    }
    catch(Exception e) {
      if(!warned_delay)
        log("AS2 v2: delay_interval '" + As2V2Log.clean(v) + "' is not a number of seconds; 0 is used.");
      warned_delay = true;
      return 0;
    }
  }

  /**
   * A RuntimeException from the File_U constructor becomes a Stop naming what the path was for.
   */
  static File_U fileU(String path, String what) throws Exception {
    try {
      return new File_U(path);
    }
    catch(RuntimeException e) {
      throw new Stop(text("AS2 v2 cannot use " + what + ": " + reason(e)));
    }
  }

  /** A copy of the item that points at the encrypted body file. */
  static Properties encryptedItem(Properties original, File f) {
    Properties e = (Properties) original.clone();
    try {
      e.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
    }
    catch(Exception ex) {
      e.put("url", "file://" + f.getPath().replace('\\', '/'));
    }
    e.put("size", f.length() + "");
    e.put("name", f.getName());
    e.put("the_file_name", f.getName());
    // path and the_file_path are rewritten only if the item already has them, keeping their folder
    // and using the new file name.
    if(e.containsKey("path"))
      e.put("path", Common.all_but_last(e.getProperty("path")) + f.getName());
    if(e.containsKey("the_file_path"))
      e.put("the_file_path", Common.all_but_last(e.getProperty("the_file_path")) + f.getName());
    return e;
  }

  /** Writes the receipt next to the source and returns an item for it; null when it cannot be written. */
  private Properties writeMdn(Properties original, String url, String message_id, byte[] raw, String safe) {
    String filename = "";
    try {
      filename = LegacyItemProperties.mdnFileName(message_id);
      String mdn_url = Common.all_but_last(url) + filename;
      File_U f = new File_U(new VRL(mdn_url).getPath());
      FileOutputStream out = new FileOutputStream(f);
      try {
        out.write(raw);
      }
      finally {
        out.close();
      }
      Properties m = (Properties) original.clone();
      m.put("url", mdn_url);
      m.put("size", raw.length + "");
      m.put("name", filename);
      m.put("the_file_name", filename);
      if(m.containsKey("path"))
        m.put("path", Common.all_but_last(m.getProperty("path")) + filename);
      if(m.containsKey("the_file_path"))
        m.put("the_file_path", Common.all_but_last(m.getProperty("the_file_path")) + filename);
      return m;
    }
    catch(Throwable e) {
      log("AS2 v2 could not write the receipt file " + filename + " beside " + safe + ": " + reason(e));
      return null;
    }
  }

  /** Outcomes that come with a receipt worth writing to a file. */
  static boolean receiptVerdict(String outcome) {
    return outcome.equals(Outcome.DELIVERED.name()) || outcome.equals(Outcome.DELIVERED_WITH_WARNING.name())
        || outcome.equals(Outcome.REJECTED.name()) || outcome.equals(Outcome.MIC_MISMATCH.name());
  }

  /**
   * Creates the spool folder owner-only where POSIX is supported and tightens an existing one. The
   * returned file is only named, not created, and is registered for deletion.
   */
  private File spoolFile(String uuid) throws Exception {
    try {
      Path dir = spool_dir.toPath();
      if(!Files.isDirectory(dir)) {
        // owner-only from the start where POSIX permissions are supported
        try {
          Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        }
        catch(UnsupportedOperationException uoe) {
          Files.createDirectories(dir);
        }
      }
      ownerOnly(dir, true);
    }
    catch(Exception e) {
      throw new Stop(text("AS2 v2 cannot create the job spool " + spool_dir.getPath() + ": " + reason(e)));
    }
    File f = new File(spool_dir, "job-" + uuid + ".body");
    spool_files.addElement(f);
    return f;
  }

  /**
   * Any failure, such as a file system without POSIX permissions, leaves the permissions as they
   * are.
   */
  static void ownerOnly(Path p, boolean dir) {
    try {
      Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(dir ? "rwx------" : "rw-------"));
    }
    catch(Throwable e) {
      // not a POSIX file system
    }
  }

  /**
   * The file is unregistered before the delete; a failed delete is logged, and the file is left
   * for purgeSpool.
   */
  private void deleteSpool(File f) {
    try {
      spool_files.removeElement(f);
      if(f.exists() && !f.delete())
        log("AS2 v2 could not delete the job spool file " + f.getName() + ".");
    }
    catch(Throwable e) {
    }
  }

  /** Spool files older than this are deleted when a sender is created. */
  static final long SPOOL_MAX_AGE_MS = 48L * 60 * 60 * 1000;

  /**
   * Only job-*.body files older than 48 hours are removed; a missing folder gives a null list and
   * nothing happens.
   */
  void purgeSpool(long now) {
    try {
      File[] list = spool_dir.listFiles();
      for(int x = 0; list != null && x < list.length; x++) {
        File f = list[x];
        String n = f.getName();
        if(n.startsWith("job-") && n.endsWith(".body") && f.isFile() && (now - f.lastModified()) > SPOOL_MAX_AGE_MS)
          f.delete();
      }
    }
    catch(Throwable e) {
    }
  }

  /** Streams a remote source through its own client; closing the stream logs the client out. */
  private PayloadSource remoteSource(String url, Properties vars) {
    return new PayloadSource() {
      public InputStream open() throws IOException {
        GenericClient gc = null;
        try {
          VRL vrl = new VRL(url);
          // A null client means the protocol has no client, which is reported as an IOException.
          gc = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
          if(gc == null)
            throw new IOException("no client for the protocol " + vrl.getProtocol());
          // setClientConfig receives a clone of the prefs, not the task's own prefs object.
          Properties prefs_copy = (Properties) t.prefs.clone();
          t.setClientConfig(prefs_copy, gc, vrl);
          gc.setupConfig(GenericClient.copyConnectionItems(vars), vars);
          // S3 clients log in to the folder of the file
          if(gc instanceof S3CrushClient)
            gc.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
          else
            gc.login(vrl.getUsername(), vrl.getPassword(), "");
          // A cancelled task throws here, before any download starts.
          checkStatus();
          InputStream in = gc.download(vrl.getPath(), 0L, -1L, true);
          if(in == null)
            throw new IOException("the source could not be opened");
          final GenericClient client = gc;
          // Clearing gc means the catch blocks below no longer log out a client that the stream
          // now owns.
          gc = null;//the stream now owns the logout
          return new FilterInputStream(in) {
            private boolean closed = false;

            // close is idempotent, so the client logs out once even if close is called again.
            public void close() throws IOException {
              if(closed)
                return;
              closed = true;
              try {
                super.close();
              }
              finally {
                logout(client);
              }
            }
          };
        }
        catch(IOException ioe) {
          // Any failure before the stream is handed over logs the client out, and the error is
          // reported as an IOException.
          logout(gc);
          throw ioe;
        }
        catch(Throwable e) {
          logout(gc);
          // The message is cleaned and stripped of user info before it goes into the exception.
          throw new IOException(e.getClass().getSimpleName()
              + (e.getMessage() == null ? "" : ": " + As2V2Log.stripUserInfo(As2V2Log.clean(e.getMessage()))));
        }
      }
    };
  }

  static void logout(GenericClient gc) {
    try {
      if(gc != null)
        gc.logout();
    }
    catch(Throwable e) {
    }
  }

  /**
   * Builds the record request from the packaged message's attributes, the trust settings and short
   * task and item labels.
   */
  private Properties recordRequest(PackagedMessage pm, LegacyTaskSettings.Config c, MdnTrust trust, String safe, long deadline) throws Exception {
    Properties req = new Properties();
    req.put("uuid", pm.uuid());
    Map<String, String> attrs = pm.toAttributes();
    // The header count drives the pm_header_b64 entries below.
    int count = Integer.parseInt(attrs.get("pm.header_count"));
    // pm.body is sent empty; the header lines go separately below
    for(Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String k = (String) e.getKey();
      if(k.startsWith("pm.header."))
        continue;
      // The body is stored empty, so the record carries only the message metadata.
      req.put(k, k.equals("pm.body") ? "" : (String) e.getValue());
    }
    // header lines redacted and base64-encoded
    for(int x = 0; x < count; x++)
      req.put("pm_header_b64." + x,
          Base64.getEncoder().encodeToString(redactHeader(attrs.get("pm.header." + x)).getBytes(StandardCharsets.UTF_8)));
    req.put("as2_from", c.as2From());
    req.put("as2_to", c.as2To());
    // A null certificate list is recorded as a count of 0.
    List<X509Certificate> certs = trust.partnerCertificates();
    int n = certs == null ? 0 : certs.size();
    req.put("trust.cert_count", n + "");
    for(int x = 0; x < n; x++)
      req.put("trust.cert." + x, Base64.getEncoder().encodeToString(certs.get(x).getEncoded()));
    req.put("trust.policy", trust.policy().name().toLowerCase(Locale.ROOT));
    req.put("trust.pin_by_key", trust.pinByKey() + "");
    req.put("trust.accept_unsigned", trust.acceptUnsignedMdn() + "");
    req.put("trust.require_mic", trust.requireMicOnSuccess() + "");
    req.put("trust.lenient_omid", trust.lenientOriginalMessageId() + "");
    req.put("task", cut(t.prefs.getProperty("name", ""), MAX_CONTEXT));
    req.put("item", cut(safe, MAX_CONTEXT));
    // An empty value means the receipt is not asynchronous.
    req.put("async_deadline", pm.mdnMode() == MdnMode.ASYNC ? deadline + "" : "");
    return req;
  }

  /** A header line safe to store: x-, authorization and cookie values are hidden, receipt URLs
   *  are reduced and AS2 names masked. */
  static String redactHeader(String line) {
    if(line == null)
      return "";
    int x = line.indexOf(": ");
    if(x < 0)
      return maskAliases(line);
    String name = line.substring(0, x);
    String value = line.substring(x + 2);
    String n = name.toLowerCase(Locale.ROOT);
    if(n.startsWith("x-") || n.equals("authorization") || n.equals("cookie")) {
      value = "***";
    }
    else if(n.equals("receipt-delivery-option") || n.equals("disposition-notification-to")) {
      value = reduceUrl(value);
    }
    else if(n.equals("as2-from") || n.equals("as2-to")) {
      value = maskAs2Header(value);
    }
    return name + ": " + value;
  }

  /** A URL without user info, query and fragment. */
  static String reduceUrl(String v) {
    String s = v.trim();
    int x = s.indexOf("://");
    // A value without a scheme separator is not treated as a URL and is only alias-masked.
    if(x <= 0)
      return maskAliases(s);
    try {
      URI u = new URI(s);
      if(u.getScheme() != null && u.getHost() != null) {
        String path = u.getRawPath() == null ? "" : u.getRawPath();
        return u.getScheme() + "://" + (u.getHost().indexOf(':') >= 0 && !u.getHost().startsWith("[") ? "[" + u.getHost() + "]" : u.getHost())
            + (u.getPort() >= 0 ? ":" + u.getPort() : "") + path;
      }
    }
    catch(Exception e) {
    }
    // not parseable: strip the user info and cut at the query, fragment or a space
    String clean = As2V2Log.stripUserInfo(s);
    int hostStart = clean.indexOf("://") + 3;
    // If stripping left a "***@" marker right after the scheme, the marker is removed too.
    if(clean.startsWith("***@", hostStart)) clean = clean.substring(0, hostStart) + clean.substring(hostStart + 4);
    for(int y = hostStart; y < clean.length(); y++) {
      char q = clean.charAt(y);
      if(q == '?' || q == '#' || q == ' ') {
        clean = clean.substring(0, y);
        break;
      }
    }
    return maskAliases(clean);
  }

  /** An AS2-From/AS2-To value with the part after "-_-" masked. */
  static String maskAs2Header(String value) {
    if(value.indexOf("-_-") < 0)
      return value;
    try {
      String name = As2Ids.parse(value);
      return As2Ids.format(maskName(name));
    }
    catch(Throwable e) {
      return maskAliases(value);
    }
  }

  /**
   * For example, "acme-_-east" becomes "acme-_-***"; a name without "-_-" is returned unchanged.
   */
  static String maskName(String name) {
    if(name == null)
      return null;
    int x = name.indexOf("-_-");
    return x < 0 ? name : name.substring(0, x) + "-_-***";
  }

  static String maskAliases(String s) {
    return As2V2Log.maskAliases(s);
  }

  /** Masks the AS2 names and the Basic user of the settings in a text, then the aliases. */
  static String maskConfig(String text, LegacyTaskSettings.Config c) {
    if(text == null) return "";
    String[] names = new String[] {c.as2From(), c.as2To(), c.basicUser()};
    for(int x = 0; x < names.length; x++)
      if(names[x] != null && names[x].indexOf("-_-") >= 0)
        text = text.replace(names[x], maskName(names[x]));
    return maskAliases(text);
  }

  /** Reports one attempt to the server; the last one with final=true. */
  private Properties report(PackagedMessage pm, int attempt, SendResult r, boolean fin) throws Exception {
    Properties req = new Properties();
    req.put("uuid", pm.uuid());
    req.put("attempt", attempt + "");
    req.put("outcome", r.outcome().name());
    req.put("http_status", r.httpStatus() + "");
    req.put("detail", text(r.detail()));
    // A negative Retry-After is sent as 0.
    req.put("retry_after_secs", r.retryAfter() == null ? "" : Math.max(0L, r.retryAfter().getSeconds()) + "");
    req.put("body_sent", r.bodySent() + "");
    RawMdn raw = r.rawMdn();
    if(raw != null) {
      if(raw.contentType() != null)
        req.put("raw_ct", raw.contentType());
      req.put("raw_b64", Base64.getEncoder().encodeToString(raw.body()));
    }
    req.put("final", fin + "");
    last_report = req;
    last_report_final = fin;
    Properties answer = call(false, req);
    if(ok(answer))
      return answer;
    // The text states that the partner already answered, so the user knows the message went out
    // even though recording failed.
    String w = "AS2 message " + pm.messageId() + " was sent (partner answer: " + r.outcome().name()
        + ") but its result could not be recorded on the server: " + answer.getProperty("error", "");
    throw new Stop(text(w));
  }

  /** Reports a final FATAL outcome without waiting and without failing. */
  private void finalBestEffort(PackagedMessage pm, int attempt, String detail) {
    try {
      Properties req = new Properties();
      req.put("uuid", pm.uuid());
      req.put("attempt", attempt + "");
      req.put("outcome", Outcome.FATAL.name());
      req.put("http_status", "0");
      req.put("detail", text(detail));
      req.put("retry_after_secs", "");
      req.put("body_sent", "false");
      req.put("final", "true");
      bestEffort(pm, req);
    }
    catch(Throwable e) {
    }
  }

  /** Sends a result without failing; when an earlier RPC is still running, it is sent on a
   *  background thread after that RPC has finished. */
  private void bestEffort(final PackagedMessage pm, final Properties req) {
    try {
      final Rpc before = in_flight;
      if(before == null || before.done()) {
        rpc.result(req);
        return;
      }
      startThread(new Runnable() {
        public void run() {
          try {
            before.await(As2V2RpcClient.call_timeout_ms + RPC_GRACE_MS);
          }
          catch(Throwable e) {
          }
          try {
            rpc.result(req);
          }
          catch(Throwable e) {
          }
        }
      }, "AS2 v2 out_result FINAL " + pm.uuid());
    }
    catch(Throwable e) {
    }
  }

  /** An RPC with up to rpc_retries retries; returns the last answer when none was ok. */
  private Properties call(boolean record, Properties req) throws Cancelled {
    Properties last = null;
    for(int x = 0; x <= rpc_retries; x++) {
      if(x > 0 && !pause(rpc_pause_ms))
        throw new Cancelled();
      last = issue(record, req);
      if(ok(last))
        return last;
    }
    return last == null ? new Properties() : last;
  }

  /** One RPC on its own thread, waited for at most the RPC timeout plus the grace. */
  private Properties issue(boolean record, Properties req) throws Cancelled {
    Rpc one = new Rpc(rpc, record, req);
    in_flight = one;
    startThread(one, "AS2 v2 " + (record ? "out_record" : "out_result") + " " + req.getProperty("uuid", ""));
    Properties a;
    try {
      a = one.await(As2V2RpcClient.call_timeout_ms + RPC_GRACE_MS);
    }
    catch(InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new Cancelled();
    }
    if(a != null)
      return a;
    a = new Properties();
    a.put("ok", "false");
    a.put("error", "no answer from the server");
    return a;
  }

  /** Starts r on a worker, or on a daemon thread when no worker could be started. */
  static void startThread(Runnable r, String name) {
    boolean started = false;
    try {
      started = Worker.startWorker(r, name);
    }
    catch(Throwable e) {
    }
    if(!started) {
      Thread th = new Thread(r, name);
      th.setDaemon(true);
      th.start();
    }
  }

  /**
   * Only the exact text "true" counts; a missing answer or a missing ok value fails.
   */
  static boolean ok(Properties a) {
    if(a != null) {
      String ok = a.getProperty("ok");
      if("true".equals(ok))
        return true;
    }
    return false;
  }

  /** One POST on its own thread, so the task can be cancelled while it runs. */
  private SendResult sendOnce(As2Client client, PackagedMessage pm, URI url, MdnTrust trust, CancellableSupplier supplier) throws Exception {
    Object lock = new Object();
    SendResult[] box = new SendResult[1];
    Runnable run = new Runnable() {
      public void run() {
        SendResult res;
        try {
          res = client.send(pm, url, trust);
        }
        catch(Throwable e) {
          res = new SendResult(Outcome.FATAL, 0, null, "the message cannot be sent: " + reason(e), null, false);
        }
        synchronized(lock) {
          box[0] = res;
          lock.notifyAll();
        }
      }
    };
    startThread(run, "AS2 v2 send " + pm.uuid());
    while(true) {
      synchronized(lock) {
        if(box[0] != null)
          return box[0];
        try {
          lock.wait(1000);
        }
        catch(InterruptedException ie) {
          Thread.currentThread().interrupt();
          // Closing the socket helps the POST thread end, which is otherwise left running.
          supplier.cancel();
          throw new Cancelled();
        }
        if(box[0] != null)
          return box[0];
      }
      if(cancelled()) {
        supplier.cancel();
        throw new Cancelled();
      }
    }
  }

  /** Sleeps ms, checking for a cancel every second; false when cancelled. */
  private boolean pause(long ms) {
    long end = System.currentTimeMillis() + ms;
    for(;;) {
      long left = end - System.currentTimeMillis();
      if(left <= 0) {
        if(cancelled()) return false;
        return true;
      }
      try {
        Thread.sleep(Math.min(1000, left));
      }
      catch(InterruptedException ie) {
        Thread.currentThread().interrupt();
        return false;
      }
      if(cancelled()) return false;
    }
  }

  /**
   * Any throwable from checkStatus counts as a cancel.
   */
  private boolean cancelled() {
    try {
      checkStatus();
      return false;
    }
    catch(Throwable e) {
      return true;
    }
  }

  /**
   * A task without a tracker is never reported as cancelled.
   */
  private void checkStatus() throws Exception {
    if(t.tracker != null)
      Start.checkStatus(t.tracker, t);
  }

  /** A socket supplier whose current connection can be closed when the task is cancelled. */
  static final class CancellableSupplier implements SocketSupplier {
    final CrushSocketSupplier inner;
    volatile boolean cancelled = false;

    CancellableSupplier(CrushSocketSupplier inner) {
      this.inner = inner;
    }

    void cancel() {
      cancelled = true;
      try {
        inner.closeCurrent();
      }
      catch(Throwable e) {
      }
    }

    @Override
    public Socket connect(URI url, InetAddress address, int timeout) throws IOException {
      if(cancelled)
        throw new IOException("the task was cancelled");
      Socket s = inner.connect(url, address, timeout);
      // A cancel that arrives while the connection is being opened closes the new socket instead
      // of returning it.
      if(cancelled) {
        try {
          s.close();
        }
        catch(Throwable e) {
        }
        throw new IOException("the task was cancelled");
      }
      return s;
    }
  }

  /**
   * A success outcome logs no reason; otherwise the server's detail is used, or the local detail
   * when the server gave none.
   */
  private void logAttempt(int attempt, SendResult r, String outcome, String detail, String safe) {
    boolean fine = outcome.equals(Outcome.DELIVERED.name()) || outcome.equals(Outcome.DELIVERED_WITH_WARNING.name())
        || outcome.equals(Outcome.ACCEPTED.name())
        || outcome.equals(Outcome.ASYNC_PENDING.name());
    // the server's detail first, the local one when the server gave none
    String why = fine ? "" : detail.equals("") ? text(r.detail()) : detail;
    if(r.httpStatus() / 100 == 2) {
      log("AS2 item (" + attempt + ") POST completed for " + safe + " (AS2 v2 " + outcome + ")"
          + (why.equals("") ? "" : ": " + why));
    }
    else {
      // For a non-2xx answer, the local outcome is logged and the server's outcome is added in
      // parentheses when it differs.
      log("AS2 v2 POST (" + attempt + ") for " + safe + ": " + r.outcome().name()
          + (outcome.equals(r.outcome().name()) ? "" : " (server: " + outcome + ")")
          + (r.httpStatus() > 0 ? ", HTTP " + r.httpStatus() : "") + ": " + why);
    }
  }

  /**
   * Logging errors are swallowed so that a failed log never breaks a send.
   */
  private void log(String s) {
    try {
      t.msg(As2V2Log.stripUserInfo(line(maskAliases(s))));
    }
    catch(Throwable e) {
    }
  }

  /** Masks aliases, cleans and strips user info from a text. */
  static String text(String s) {
    return As2V2Log.stripUserInfo(As2V2Log.clean(maskAliases(s)));
  }

  /** One log line: control characters and line separators become spaces, at most 8000 chars. */
  static String line(String s) {
    if(s == null) return "";
    StringBuffer sb = new StringBuffer();
    for(int x = 0; x < s.length() && x < 8000; x++) {
      char ch = s.charAt(x);
      boolean c1 = ch >= 0x7f && ch <= 0x9f;
      sb.append(ch < ' ' || c1 || ch == 0x2028 || ch == 0x2029 ? ' ' : ch);
    }
    if(s.length() > 8000) sb.append("...");
    return sb.toString();
  }

  /** Class name and message of a throwable, plus its cause when the message does not already contain it. */
  static String reason(Throwable e) {
    if(e == null) return "";
    if(e instanceof InvocationTargetException && e.getCause() != null) e = e.getCause();
    String s = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
    Throwable c = e.getCause();
    if(c != null && c != e && c.getMessage() != null && (e.getMessage() == null || e.getMessage().indexOf(c.getMessage()) < 0))
      s = s + " (" + c.getClass().getSimpleName() + ": " + c.getMessage() + ")";
    return s;
  }

  /** The URL without credentials, for logs and messages. */
  static String safeUrl(String url) {
    if(url == null)
      return "";
    String s;
    try {
      s = new VRL(url).safe();
    }
    catch(Throwable e) {
      s = url;
    }
    return As2V2Log.stripUserInfo(s);
  }

  /**
   * A null text gives an empty string; otherwise at most max chars are kept.
   */
  static String cut(String s, int max) {
    if(s == null) return "";
    return s.length() <= max ? s : s.substring(0, max);
  }

  static String digest(String s) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
   */
  static String hex(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for(int x = 0; x < b.length; x++) {
      sb.append(Character.forDigit((b[x] >> 4) & 0xf, 16));
      sb.append(Character.forDigit(b[x] & 0xf, 16));
    }
    return sb.toString();
  }
}
