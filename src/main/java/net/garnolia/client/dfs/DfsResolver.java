package net.garnolia.client.dfs;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbPipeShare;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShare;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.util.SmbLog;

/**
 * Turns a (possibly DFS) UNC path into the storage target the path lands on, caching referrals
 * per their TTL. The referral is requested with a DFS referral FSCTL on the session's IPC share and
 * parsed by {@link DfsReferralResponse}. Cached referrals match any later path under them, and
 * {@link SmbConfig#dfsCacheTtlMs()} caps every lifetime.
 */
public final class DfsResolver {

    private static final SmbLog LOG = SmbLog.of(DfsResolver.class);

    /** Injectable millisecond clock so cache expiry is deterministic in tests. */
    public interface Clock {
        long millis();
    }

    private static final Clock SYSTEM_CLOCK = System::currentTimeMillis;

    // Bounds for the maximum output size of a referral request; the configured transact buffer
    // size is clamped into this range.
    private static final int MIN_OUTPUT = 4 * 1024;

    private static final int MAX_OUTPUT = 64 * 1024;

    private final SmbConfig config;

    private final Clock clock;

    /** normalized dfs path (lowercased) -> cache entry. */
    private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

    public DfsResolver(final SmbConfig config) {
        this(config, SYSTEM_CLOCK);
    }

    public DfsResolver(final SmbConfig config, final Clock clock) {
        if (config == null) {
            throw new IllegalArgumentException("null config");
        }
        if (clock == null) {
            throw new IllegalArgumentException("null clock");
        }
        this.config = config;
        this.clock = clock;
    }

    /**
     * Resolves {@code path} (a UNC name, {@code \\server\share\...}) to the path on its first DFS
     * storage target, from the cache or via a referral request over {@link SmbSession#connectIpc()}.
     * Returns {@code null} when DFS is disabled, the path is not a UNC name, the path is not DFS,
     * or the response holds no usable storage target.
     *
     * @return the rewritten path, or {@code null}
     * @throws SmbException for referral failures other than "not a DFS path"
     */
    public String resolve(final SmbSession session, final String path) throws IOException {
        if (!config.dfsEnabled()) {
            return null;
        }
        final String norm = normalizeUnc(path);
        if (norm == null) {
            return null;
        }
        // Only after normalizing is the cache keyed, so forward slashes or doubled separators in
        // the input do not cause misses.
        final String cached = cachedTarget(norm);
        if (cached != null) {
            LOG.trace("DFS cache hit: {0} -> {1}", norm, cached);
            return cached;
        }
        final DfsReferralResponse response = request(session, norm);
        if (response == null) {
            return null;
        }
        final DfsReferral referral = response.firstStorageTarget();
        if (referral == null) {
            // e.g. a name-list referral - nothing to redirect to.
            LOG.debug("no DFS storage target for {0}: {1}", norm, response);
            return null;
        }
        // The address is normalized before it is returned or cached, so a target without leading
        // separators still starts with two.
        final String target = cleanTarget(referral.networkAddress());
        if (target == null) {
            return null;
        }
        // The consumed prefix is cached against the target and the unconsumed remainder is
        // re-appended to the target.
        final String[] split = splitConsumed(norm, response);
        final String consumed = split[0];
        final String remainder = split[1];
        // The consumed prefix is the cache key, so later paths that share it resolve with no round
        // trip; if ttlMillis yields 0, nothing is cached.
        cacheReferral(consumed, target, referral.timeToLive());
        final String rewritten = target + remainder;
        LOG.debug("DFS {0} -> {1} (consumed {2} bytes, ttl {3}s)",
                norm, rewritten, response.pathConsumed(), referral.timeToLive());
        return rewritten;
    }

    /**
     * The request file name of a referral request: the normalized path with a single leading
     * separator, or {@code null} if the path is not a UNC name.
     */
    public static String requestFileName(final String uncPath) {
        final String norm = normalizeUnc(uncPath);
        // Drops one of the two leading backslashes; for example, \\srv\share\dir becomes
        // \srv\share\dir.
        return norm == null ? null : norm.substring(1);
    }

    /**
     * Splits a UNC path into the prefix the server consumed (without a trailing separator) and the
     * remainder (leading separator included) to re-append onto the target. The remainder is empty
     * for a fully consumed path.
     */
    public static String[] splitConsumed(final String uncPath, final DfsReferralResponse response) {
        final String norm = normalizeUnc(uncPath);
        if (norm == null) {
            throw new IllegalArgumentException("not a UNC path: " + uncPath);
        }
        // If the path has no third separator this is -1, and every backing-up step below then
        // treats the cut as invalid.
        final int serverSep = norm.indexOf('\\', 2);
        int cut = response.pathConsumedChars();
        if (cut > 0) {
            // PathConsumed counts from the request file name, which has one leading separator
            // fewer than the normalized path.
            cut++;
        }
        // The cut is clamped because the server may report more than was sent.
        if (cut > norm.length()) {
            cut = norm.length();
        }
        if (cut <= 0) {
            // No PathConsumed: fall back to the length of the target's DfsPath, else the whole path.
            final DfsReferral target = response.firstStorageTarget();
            final String dfsPath = target == null ? null : target.dfsPath();
            cut = dfsPath != null && !dfsPath.isEmpty() && dfsPath.length() <= norm.length()
                    ? dfsPath.length() : norm.length();
        }
        // The cut must land on a separator; if it cannot be backed up past the server name, the
        // whole path is taken as consumed.
        if (cut < norm.length() && norm.charAt(cut) != '\\') {
            // Cut mid-component: back up to the previous separator past the server name.
            final int sep = norm.lastIndexOf('\\', cut);
            cut = sep > serverSep ? sep : norm.length();
        }
        String prefix = norm.substring(0, cut);
        // The loop keeps at least the two leading separators.
        while (prefix.length() > 2 && prefix.charAt(prefix.length() - 1) == '\\') {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        // The remainder starts with a separator unless it is empty, so target + remainder forms a
        // valid path.
        return new String[] {prefix, norm.substring(prefix.length())};
    }

    /**
     * Returns the cached rewrite for {@code uncPath} - the longest cached entry that prefixes it
     * on a path boundary, with the deeper remainder re-appended - or {@code null} on a miss.
     * Expired entries met on the way are removed.
     */
    public String cachedTarget(final String uncPath) {
        final String norm = normalizeUnc(uncPath);
        if (norm == null) {
            return null;
        }
        final int serverSep = norm.indexOf('\\', 2);
        if (serverSep < 0) {
            return null;
        }
        // The lookup walks from the full path upward one component at a time, so the first hit is
        // the longest matching prefix; the server name alone is never looked up.
        String candidate = norm;
        while (true) {
            // Keys are lower-cased with Locale.ROOT so matching ignores case the same way on any
            // default locale.
            final Entry hit = cache.get(candidate.toLowerCase(Locale.ROOT));
            if (hit != null) {
                if (hit.expiresAt > clock.millis()) {
                    // The lookup uses the lower-cased key, but the remainder keeps the caller's
                    // original case.
                    return hit.target + norm.substring(candidate.length());
                }
                // The two-argument remove deletes only this expired entry, so a fresh entry put by
                // another thread in the meantime is kept.
                cache.remove(candidate.toLowerCase(Locale.ROOT), hit);
            }
            final int sep = candidate.lastIndexOf('\\');
            if (sep <= serverSep) {
                return null;
            }
            candidate = candidate.substring(0, sep);
        }
    }

    /**
     * Caches {@code dfsPath} -> {@code target} for the referral TTL (seconds, capped by the
     * configured cache TTL): subsequent paths under it resolve without a round trip.
     */
    public void cacheReferral(final String dfsPath, final String target, final int ttlSeconds) {
        final String key = normalizeUnc(dfsPath);
        final String clean = cleanTarget(target);
        // Both the key and the target must normalize; otherwise the call quietly does nothing.
        if (key == null || clean == null) {
            return;
        }
        final long ttlMs = ttlMillis(ttlSeconds);
        if (ttlMs <= 0) {
            return;
        }
        // The expiry is stored as an absolute clock time; for example, now 1000 with a 300 s TTL
        // capped at 60000 ms expires at 61000.
        cache.put(key.toLowerCase(Locale.ROOT), new Entry(clean, clock.millis() + ttlMs));
    }

    /** Drops all cached referrals. */
    public void clear() {
        cache.clear();
    }

    /** Number of cached referral entries, including expired ones not yet removed. */
    public int cacheSize() {
        return cache.size();
    }

    /**
     * Sends one referral request over the session's IPC share. Returns {@code null} when the
     * server answers that the path is not DFS or the output is too short to hold a response;
     * other failures are thrown.
     */
    private DfsReferralResponse request(final SmbSession session, final String uncPath)
        throws IOException {
        final String requestFileName = requestFileName(uncPath);
        final byte[] input = DfsReferralResponse.encodeRequest(requestFileName);
        final byte[] out;
        // The IPC share is closed after each request, including when ioctl throws.
        try (SmbPipeShare pipe = session.connectIpc()) {
            out = pipe.ioctl(
                    0x00060194, // FSCTL_DFS_GET_REFERRALS
                    SmbShare.NO_FILE_ID,
                    input,
                    maxOutput(),
                    true);
        } catch (SmbException e) {
            if (isNotDfs(e.status())) {
                LOG.trace("{0} is not a DFS path: {1}", uncPath, NtStatus.name(e.status()));
                return null;
            }
            // Other statuses propagate, so a real failure is not mistaken for "not DFS".
            throw e;
        }
        // A short output returns null rather than throwing, while decode on its own would reject
        // it.
        if (out == null || out.length < DfsReferralResponse.HEADER_SIZE) {
            return null;
        }
        return DfsReferralResponse.decode(out);
    }

    /** Configured transact buffer size, clamped into [4 KB, 64 KB]. */
    private int maxOutput() {
        // For example, a configured size of 1 KB becomes 4 KB and 1 MB becomes 64 KB.
        return Math.max(MIN_OUTPUT, Math.min(config.transactBufferSize(), MAX_OUTPUT));
    }

    /** NT statuses that mean "this path is not a DFS path" rather than an error to surface. */
    private static boolean isNotDfs(final int status) {
        switch (status) {
            case 0xC000000E: // STATUS_NO_SUCH_DEVICE
            case 0xC000000F: // STATUS_NO_SUCH_FILE
            case 0xC0000010: // STATUS_INVALID_DEVICE_REQUEST
            case 0xC0000034: // STATUS_OBJECT_NAME_NOT_FOUND
            case 0xC000003A: // STATUS_OBJECT_PATH_NOT_FOUND
            case 0xC00000BB: // STATUS_NOT_SUPPORTED
            case 0xC0000225: // STATUS_NOT_FOUND
                return true;
            default:
                return false;
        }
    }

    /**
     * Cache lifetime for a referral with the given TTL in seconds: 0 when caching is disabled, the
     * configured cache TTL when the referral has none, otherwise the referral TTL capped by it.
     */
    private long ttlMillis(final int ttlSeconds) {
        final long configured = config.dfsCacheTtlMs();
        if (configured <= 0) {
            return 0;
        }
        // A TTL of zero or less from the server falls back to the configured lifetime.
        if (ttlSeconds <= 0) {
            return configured;
        }
        // The multiplication is done in long, so large TTLs cannot overflow.
        return Math.min(configured, ttlSeconds * 1000L);
    }

    /** The normalized target UNC path, or {@code null} if it is missing or empty. */
    private static String cleanTarget(final String target) {
        if (target == null) {
            return null;
        }
        final String norm = normalizeUnc(target);
        // A length of at most 2 would be just the separators; normalizeUnc already returns null
        // then, so this guards the same case twice.
        return (norm == null || norm.length() <= 2) ? null : norm;
    }

    /**
     * Normalizes a UNC path: forward slashes converted to backslashes, exactly two leading
     * separators, repeated separators collapsed and trailing separators stripped. Returns
     * {@code null} for a null path or one with nothing after the leading separators.
     */
    public static String normalizeUnc(final String uncPath) {
        if (uncPath == null) {
            return null;
        }
        String s = uncPath.replace('/', '\\');
        int lead = 0;
        // Leading separators of any count, zero included, are replaced with exactly two; for
        // example, srv/share/ becomes \\srv\share.
        while (lead < s.length() && s.charAt(lead) == '\\') {
            lead++;
        }
        s = s.substring(lead);
        final StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append("\\\\");
        boolean lastSep = false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\\') {
                if (lastSep) {
                    continue;
                }
                lastSep = true;
            } else {
                lastSep = false;
            }
            sb.append(c);
        }
        int end = sb.length();
        while (end > 2 && sb.charAt(end - 1) == '\\') {
            sb.setLength(--end);
        }
        // A path of only separators, or an empty one, returns null.
        return end > 2 ? sb.toString() : null;
    }

    private static final class Entry {

        final String target;

        final long expiresAt;

        Entry(final String target, final long expiresAt) {
            this.target = target;
            this.expiresAt = expiresAt;
        }
    }
}
