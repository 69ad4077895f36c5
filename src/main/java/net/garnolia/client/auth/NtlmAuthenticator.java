package net.garnolia.client.auth;

import java.util.Arrays;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmNegotiateMessage;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.auth.ntlm.NtlmV2;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.SmbLog;

/**
 * One NTLM authentication attempt: drives a single NEGOTIATE -> CHALLENGE -> AUTHENTICATE
 * exchange and then keeps hold of the derived session key for signing the connection.
 *
 * <p>The response is computed by {@link NtlmV2}. Kerberos credentials are refused.
 *
 * <p>The connection can ask this for its {@link #negotiatedFlags() negotiated flags}, the flags
 * of the AUTHENTICATE message, which the signing looks at.
 */
public final class NtlmAuthenticator implements Authenticator {

    /**
     * The mechanism name: {@code NTLMSSP}.
     */
    public static final String MECHANISM = "NTLMSSP";

    private static final SmbLog LOG = SmbLog.of(NtlmAuthenticator.class);

    private final SmbConfig config;
    private final SmbCredentials credentials;
    /** The server's name, used in log and error messages. */
    private final String serverName;
    /** An anonymous logon: no MIC. */
    private final boolean anonymous;

    /** The NEGOTIATE we sent, kept because the AUTHENTICATE is computed over it. */
    private NtlmNegotiateMessage negotiate;
    /** The CHALLENGE we received, kept for the same reason. */
    private NtlmChallengeMessage challenge;

    /** {@code ExportedSessionKey}: what the connection actually signs with. */
    private byte[] sessionKey;
    /** The flags from the AUTHENTICATE message, i.e. what was actually agreed. */
    private int authenticateFlags;
    /** True once the AUTHENTICATE token has been produced; nothing more is to come. */
    private boolean complete;
    /** True once {@link #close()} has run; the key material is gone. */
    private boolean closed;

    /**
     * Create an authenticator that logs on as the account {@code credentials} resolve to.
     *
     * @param serverName the server's name, or {@code null}, which is taken as empty
     */
    public NtlmAuthenticator(SmbConfig config, SmbCredentials credentials, String serverName) {
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        if (credentials.isKerberos()) {
            throw new IllegalArgumentException(
                    "NTLM cannot use " + credentials.type() + " credentials");
        }
        this.config = config;
        this.credentials = credentials;
        this.serverName = serverName != null ? serverName : "";
        this.anonymous = credentials.isAnonymous();
    }

    @Override
    public String mechanismName() {
        return MECHANISM;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        // Once closed, the key material is gone, so no further token can be computed.
        if (closed) {
            throw new SmbAuthException("this NTLM authenticator has already been closed");
        }
        if (complete) {
            // Having answered the CHALLENGE with an AUTHENTICATE there is nothing further to send.
            return null;
        }
        // A null negotiate marks the first call. The server token is ignored here, and the
        // NEGOTIATE is kept because the AUTHENTICATE is computed over it.
        if (negotiate == null) {
            // The first call: the NEGOTIATE needs no server token to answer.
            negotiate = new NtlmNegotiateMessage(negotiateFlags());
            byte[] token = negotiate.encode();
            LOG.debug("NTLM NEGOTIATE to {0}: {1}", serverName, negotiate);
            return token;
        }
        return authenticate(serverToken);
    }

    /**
     * Second and final step of the exchange. It requires a non-empty server token holding a
     * CHALLENGE, and on success records the session key and the agreed flags and marks the attempt
     * complete. Every failure is reported as SmbAuthException.
     */
    private byte[] authenticate(byte[] serverToken) throws SmbException {
        if (serverToken == null || serverToken.length == 0) {
            throw new SmbAuthException("the server accepted the NTLM NEGOTIATE message but sent no "
                    + "CHALLENGE back");
        }

        // Check what it is before parsing it; message type 2 is CHALLENGE.
        int messageType = NtlmFlags.messageType(serverToken);
        // A negative type means the buffer does not start with an NTLMSSP token at all. It is
        // reported separately from a token of the wrong message type, so the two cases give
        // different messages.
        if (messageType != 2) {
            throw new SmbAuthException("expected an NTLM CHALLENGE message from " + serverName
                    + " but the security buffer holds "
                    + (messageType < 0 ? "no NTLMSSP token at all"
                            : "message type " + messageType));
        }

        try {
            challenge = NtlmChallengeMessage.decode(serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException(
                    "the NTLM CHALLENGE from " + serverName + " could not be parsed: " + e.getMessage(), e);
        }
        LOG.debug("NTLM CHALLENGE from {0}: {1}", serverName, challenge);

        NtlmV2.Result result;
        // NtlmV2 failures surface as runtime exceptions. They are rewrapped so that callers only
        // have to handle SmbException; who() keeps the secret out of the message.
        try {
            result = NtlmV2.authenticate(negotiate, challenge, parameters());
        } catch (RuntimeException e) {
            throw new SmbAuthException("the NTLMv2 response for " + who() + " could not be computed: "
                    + e, e);
        }

        // State is assigned only after NtlmV2 succeeds, so a failed attempt leaves complete false
        // and sessionKey unset. requireComplete then keeps rejecting key requests.
        this.sessionKey = result.exportedSessionKey;
        // The AUTHENTICATE flags, not the ones we offered in the NEGOTIATE, are what signing and
        // the mechListMIC use.
        this.authenticateFlags = result.message.flags;
        this.complete = true;

        LOG.debug("NTLM AUTHENTICATE for {0}: {1}", who(), result.message);
        return result.token;
    }

    /**
     * The flags to put in our NEGOTIATE message: a fixed client set, plus
     * {@code NEGOTIATE_ANONYMOUS} (0x800) for an anonymous logon.
     */
    private int negotiateFlags() {
        // The fixed client set is taken as a whole; changing it changes what the server is offered
        // and so what comes back in the CHALLENGE and the AUTHENTICATE flags. The anonymous bit is
        // OR-ed on top, so it is added only when the account is anonymous and never removed.
        int flags = -494370251;
        if (anonymous) {
            flags |= 0x800;
        }
        return flags;
    }

    /**
     * The per-authentication inputs to {@link NtlmV2}, taken from the credentials and the
     * configuration.
     */
    private NtlmV2.Parameters parameters() {
        NtlmV2.Parameters params;
        // Each credential kind supplies a different secret: an NT hash is passed on as it is,
        // while PASSWORD and GUEST both pass the password.
        switch (credentials.type()) {
            case ANONYMOUS:
                params = NtlmV2.Parameters.anonymous();
                break;
            case NT_HASH:
                params = new NtlmV2.Parameters(credentials.domain(), credentials.username(),
                        credentials.ntHash());
                break;
            case PASSWORD:
            case GUEST:
                params = new NtlmV2.Parameters(credentials.domain(), credentials.username(),
                        credentials.password());
                break;
            default:
                // Kerberos credentials are refused in the constructor.
                throw new IllegalStateException("unreachable credential type " + credentials.type());
        }

        // A missing workstation name is sent as an empty string.
        params.workstation = config.workstationName() != null ? config.workstationName() : "";

        // The MIC goes out when configured, but never for an anonymous logon.
        params.sendMic = config.sendNtlmMic() && !params.anonymous;
        params.servicePrincipalName = credentials.servicePrincipalName();
        return params;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    /**
     * A copy of the {@code ExportedSessionKey}.
     */
    @Override
    public byte[] sessionKey() {
        requireComplete();
        // A copy is returned, so callers cannot alter the stored key, and close() can still wipe
        // its own array.
        return sessionKey.clone();
    }

    @Override
    public byte[] fullSessionKey() {
        // NTLM has only the one session key, so the full key and the plain key are the same.
        return sessionKey();
    }

    // ---------------------------------------------------------------------------------------------
    // NTLM-specific extras.
    // ---------------------------------------------------------------------------------------------

    /**
     * The flags from the AUTHENTICATE message.
     */
    public int negotiatedFlags() {
        requireComplete();
        return authenticateFlags;
    }

    /**
     * True when there is a non-zero session key to compute a MIC with: a completed, non-anonymous
     * logon.
     */
    public boolean supportsMic() {
        // An all-zero key, as an anonymous logon yields, cannot key a meaningful MIC. It is
        // therefore treated like having no key.
        return complete && !anonymous && sessionKey != null && !isZero(sessionKey);
    }

    /**
     * The {@code mechListMIC} this mechanism contributes through {@link SpnegoAuthenticator}:
     * the NTLM signature over the mech list the client sent.
     *
     * @return null when there is no key to compute one with, or no mech list
     */
    public byte[] mechListMic(byte[] mechList) {
        if (!supportsMic() || mechList == null) {
            return null;
        }
        return NtlmSigning.mechListMic(authenticateFlags, sessionKey, mechList);
    }

    /**
     * Check the MIC the acceptor returned over the same mech list.
     */
    public boolean verifyMechListMic(byte[] mechList, byte[] mic) {
        if (!supportsMic() || mechList == null || mic == null) {
            return false;
        }
        // The false argument selects the verifying direction of NtlmSigning, as opposed to the
        // signing direction used by mechListMic.
        return new NtlmSigning(authenticateFlags, sessionKey, false).verify(mechList, 0,
                mechList.length, mic);
    }

    /** Wipe the key material. Idempotent; the authenticator is spent afterwards. */
    @Override
    public void close() {
        // Clearing complete makes requireComplete and supportsMic refuse afterwards. Calling close
        // again is harmless because sessionKey is already null.
        closed = true;
        if (sessionKey != null) {
            java.util.Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
        negotiate = null;
        challenge = null;
        complete = false;
    }

    private void requireComplete() {
        if (!complete || sessionKey == null) {
            throw new IllegalStateException(
                    "the NTLM exchange has not produced a session key yet");
        }
    }

    /** Who this attempt is for, without the secret. */
    private String who() {
        String domain = credentials.domain();
        String user = credentials.username();
        // An empty user name is also shown as the null session. For example, domain "CORP" and
        // user "bob" give "CORP/bob", and an empty domain gives just "bob".
        if (anonymous || user.isEmpty()) {
            return "the null session";
        }
        return domain.isEmpty() ? user : domain + "/" + user;
    }

    private static boolean isZero(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "NtlmAuthenticator[" + who() + " -> " + serverName
                + (complete ? ", complete" : ", in progress") + "]";
    }
}
