package net.velledex.rpc.auth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code AUTH_SYS} / {@code AUTH_UNIX} ({@code flavor} {@code 1}): the classic "trust the kernel" credential. It carries a
 * machine name, the numeric UID and primary GID of the asserted user, and up to 16 supplementary GIDs.
 * <p>
 * It asserts an <em>identity</em> without proving an <em>authenticated principal</em>. An AUTH_SYS call is trusted only as
 * much as the network path to the server. The asserted UID still buys the server's file access checks, so a client allowed
 * to claim {@code uid 0} <em>is</em> root over there unless the server squashes it.
 * <p>
 * It is {@link RpcSecurity.Call stateless}: the credential is a fixed body, the verifier is empty, and there is no handshake.
 * Each call stands on its own. The credential's stamp is wall-clock seconds taken when the credential is built, which does
 * not defend against replay.
 *
 * @see RpcSecurity
 */
public final class AuthSys implements RpcSecurity, RpcSecurity.Call {

    /** RFC 5531 limit. A machine name may not exceed it. */
    public static final int MAX_MACHINE_NAME = 255;

    /** The userspace convention for "nobody". */
    public static final int NOBODY_UID = 65534, NOBODY_GID = 65534;

    private final OpaqueAuth credential; // the marshalled body; constant for the life of this instance
    private final String machineName;
    private final int uid, gid;
    private final int[] auxGids;

    private AuthSys(String machineName, int uid, int gid, int[] auxGids) {
        this.machineName = machineName;
        this.uid = uid;
        this.gid = gid;
        this.auxGids = auxGids;
        // The credential is encoded once here, so its stamp is the construction time and every
        // call from this instance repeats it.
        this.credential = new OpaqueAuth(1, encodeBody(machineName, uid, gid, auxGids));
    }

    /**
     * @param machineName the host name to assert (clipped to {@value #MAX_MACHINE_NAME}); {@code null} is sent as empty
     * @param uid the numeric uid that the server will resolve through <em>its own</em> user database
     * @param gid the primary GID of the asserted user
     * @param auxGids up to 16 supplementary GIDs (extras are dropped); may be {@code null} or empty
     */
    public static AuthSys of(String machineName, int uid, int gid, int[] auxGids) {

        // A null name becomes empty, so encodeBody never sees null.
        String name = machineName == null ? "" : machineName;
        if (name.length() > MAX_MACHINE_NAME) {
            // Clipped by UTF-16 length; a name of 255 chars with non-ASCII letters may still
            // encode to more than 255 bytes.
            name = name.substring(0, MAX_MACHINE_NAME);
        }

        int[] gids = auxGids == null ? new int[0] : auxGids;
        // More than 16 groups would make decode on the server side reject the credential, so
        // extras are cut here with a warning.
        if (gids.length > 16) {
            NfsLog.warn("AUTH_SYS: truncating %d supplementary groups to the %d that RFC 5531 allows", gids.length, 16);
            // copyOf keeps the first 16 in their given order; a caller's array of 16 or fewer is
            // kept as is, not copied.
            gids = Arrays.copyOf(gids, 16);
        }

        return new AuthSys(name, uid, gid, gids);
    }

    public static AuthSys of(String machineName, int uid, int gid) {
        return of(machineName, uid, gid, null);
    }

    /**
     * The local host name, asserting {@link #NOBODY_UID} and {@link #NOBODY_GID} with no supplementary groups.
     */
    public static AuthSys ofCurrentUser() {
        // Despite the name, this asserts nobody, not the JVM user's uid.
        return of(localHostName(), NOBODY_UID, NOBODY_GID, null);
    }

    /** The local host name asserting {@code uid 0}, {@code gid 0} and group {@code 0}. */
    public static AuthSys root() {
        return of(localHostName(), 0, 0, new int[] { 0 });
    }

    private static String localHostName() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // Falls back to "java" when the host name is null, empty or unresolvable, so the
            // machine name is never empty from here.
            return h == null || h.isEmpty() ? "java" : h;
        } catch (UnknownHostException e) {
            return "java";
        }
    }

    /**
     * Lay out the credential body: the current wall-clock seconds as the stamp, then machine name, uid, gid, aux gids.
     */
    private static byte[] encodeBody(String machineName, int uid, int gid, int[] auxGids) {
        Xdr x = new Xdr(64);
        // The cast keeps the low 32 bits; decode reads it back unsigned, so values past 2^31
        // seconds still round-trip.
        x.putInt((int) (System.currentTimeMillis() / 1000L)); // seconds since the epoch, truncated to 32 bits
        x.putString(machineName);
        x.putInt(uid);
        x.putInt(gid);
        x.putIntArray(auxGids);
        return x.toByteArray();
    }

    /** The fields of a decoded {@code AUTH_SYS} credential, as a server sees them. */
    public record Decoded(long stamp, String machineName, int uid, int gid, int[] auxGids) {

        /** {@code true} when the asserted uid is root, the case root squashing exists for. */
        public boolean isRoot() {
            return uid == 0;
        }

        /** {@code true} when {@code g} is the primary group or one of the supplementary groups. */
        public boolean hasGroup(int g) {
            if (gid == g) {
                return true;
            }
            for (int aux : auxGids) {
                if (aux == g) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "AUTH_SYS[" + machineName + " uid=" + uid + " gid=" + gid + " groups=" + java.util.Arrays.toString(auxGids)
                    + "]";
        }
    }

    /**
     * Parse an {@code AUTH_SYS} credential body back into its fields. It applies the 16-group limit on input too.
     *
     * @throws XdrException when the body is truncated, oversized, or names more than 16 aux gids
     */
    public static Decoded decode(byte[] body) throws XdrException {
        Xdr x = new Xdr(body);
        // Read unsigned into a long so a stamp with the top bit set stays positive.
        long stamp = x.getUnsigned();
        // A name longer than 255 is expected to fail in getString, matching the limit applied on
        // the encode side.
        String machine = x.getString(MAX_MACHINE_NAME);
        int uid = x.getInt(), gid = x.getInt();
        int[] gids = x.getIntArray();
        // Checked after the whole array is read, so an oversized list is rejected rather than
        // truncated as of() does.
        if (gids.length > 16) {
            throw new XdrException("AUTH_SYS credential lists " + gids.length + " supplementary groups, more than the "
                    + 16 + " allowed");
        }
        return new Decoded(stamp, machine, uid, gid, gids);
    }

    /** The asserted machine name. */
    public String machineName() {
        return machineName;
    }

    /** The asserted uid. */
    public int uid() {
        return uid;
    }

    /** The asserted primary gid. */
    public int gid() {
        return gid;
    }

    /** A copy of the asserted supplementary groups. */
    public int[] auxGids() {
        // Cloned so callers cannot change the groups behind the fixed credential.
        return auxGids.clone();
    }

    // RpcSecurity

    @Override
    public int flavor() {
        return 1;
    }

    @Override
    public RpcSecurity.Call beginCall() {
        // Stateless, so one instance serves every call at once.
        return this;
    }

    @Override
    public OpaqueAuth credential() {
        return credential;
    }

    @Override
    public OpaqueAuth verifier(byte[] callHeader) {
        return OpaqueAuth.NONE; // AUTH_SYS sends an empty verifier
    }

    @Override
    public byte[] wrapArgs(byte[] plain) {
        return plain; // no protection of the arguments
    }

    @Override
    public byte[] unwrapResults(byte[] wire) {
        return wire;
    }

    @Override
    public void verifyReply(OpaqueAuth replyVerifier) {
        // The server has nothing to prove to us, so its verifier is ignored.
    }

    @Override
    public String toString() {
        return "AUTH_SYS[" + machineName + " uid=" + uid + " gid=" + gid + "]";
    }
}
