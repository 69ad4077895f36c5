package net.garnolia.client.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.auth.spnego.SpnegoNegTokenResp;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.SmbLog;

/**
 * The SPNEGO wrapper: offers a list of mechanisms, wraps whatever the inner mechanism produces in
 * SPNEGO envelopes, and handles the mechListMIC round trip.
 *
 * <p>On the wire it is usually:
 *
 * <pre>
 * client  -&gt;  server   NegTokenInit    mechTypes + the first mechanism token
 * server  -&gt;  client   NegTokenResp    negState + the next mechanism token
 * client  -&gt;  server   NegTokenResp    the final mechanism token + the mechListMIC
 * server  -&gt;  client   NegTokenResp    negState=accept
 * </pre>
 *
 * The mechListMIC is an NTLM signature keyed by the authentication's session key, over the mech
 * list the client actually sent, so it proves the list was not altered in transit. Only an
 * {@link NtlmAuthenticator} delegate can compute or verify one.
 */
public final class SpnegoAuthenticator implements Authenticator {

    private static final SmbLog LOG = SmbLog.of(SpnegoAuthenticator.class);

    private final SmbConfig config;

    /** The inner mechanism this exchange runs. */
    private final Authenticator delegate;

    /** The mech list the client offers and puts in the NegTokenInit; the MIC is taken over it. */
    private final List<String> mechTypes;

    /** Its exact encoding, kept because the MIC is computed over the same bytes. */
    private byte[] mechTypeList;

    /** True once the NegTokenInit has gone out. */
    private boolean sentInit;

    /** True once our mechListMIC has gone out. */
    private boolean micSent;

    /** The server asked for a MIC; set while reading response tokens. */
    private boolean micRequested;

    private boolean complete;
    private boolean closed;

    /**
     * Wrap {@code delegate} in SPNEGO, offering the mechanisms in {@code mechs}.
     */
    public SpnegoAuthenticator(SmbConfig config, Authenticator delegate, List<String> mechs) {
        if (config == null || delegate == null) {
            throw new IllegalArgumentException("config and delegate are required");
        }
        if (mechs == null || mechs.isEmpty()) {
            throw new IllegalArgumentException("SPNEGO must offer at least one mechanism");
        }
        this.config = config;
        this.delegate = delegate;
        this.mechTypes = Collections.unmodifiableList(new ArrayList<>(mechs));
    }

    /** Wrap an NTLM exchange with a mech list of NTLMSSP alone. */
    public SpnegoAuthenticator(SmbConfig config, NtlmAuthenticator ntlm) {
        this(config, ntlm, Collections.singletonList("1.3.6.1.4.1.311.2.2.10"));
    }

    @Override
    public String mechanismName() {
        return "SPNEGO/" + delegate.mechanismName();
    }

    /** The mech list this exchange offers, in wire order. */
    public List<String> mechTypes() {
        return mechTypes;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        if (closed) {
            throw new SmbAuthException("this SPNEGO authenticator has already been closed");
        }
        return sentInit ? continueExchange(serverToken) : initialToken();
    }

    private byte[] initialToken() throws SmbException {
        // The inner mechanism is asked first with no server token. Its completion state then
        // decides whether the MIC can go out in the NegTokenInit itself.
        byte[] mechToken = delegate.nextToken(null);

        SpnegoNegTokenInit init = new SpnegoNegTokenInit(mechTypes);
        init.mechToken = mechToken;
        // These exact bytes are kept because both our MIC and the server's MIC are computed over
        // the encoding that was sent, not over a re-encoding of mechTypes.
        this.mechTypeList = init.mechTypeListBytes();
        // Set before the MIC is attempted so that every later call goes to continueExchange.
        sentInit = true;

        // A mechanism that completes on its first token gets its MIC in the NegTokenInit.
        if (delegate.isComplete()) {
            byte[] mic = mechListMic();
            if (mic != null) {
                init.mechListMic = mic;
                micSent = true;
            }
            complete = true;
        }

        LOG.debug("SPNEGO NegTokenInit: {0}", init);
        return init.toGssToken();
    }

    private byte[] continueExchange(byte[] serverToken) throws SmbException {
        if (serverToken == null || serverToken.length == 0) {
            // No token from the server is fine only once the exchange is done.
            if (complete) {
                return null;
            }
            throw new SmbAuthException("the SPNEGO exchange is unfinished but the server "
                    + "returned an empty security buffer");
        }

        SpnegoNegTokenResp resp;
        try {
            resp = SpnegoNegTokenResp.parse(serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException(
                    "the SPNEGO NegTokenResp could not be parsed: " + e.getMessage(), e);
        }
        LOG.debug("SPNEGO {0}", resp);

        // reject is terminal.
        if (resp.isRejected()) {
            throw new SmbAuthException("the server rejected the SPNEGO exchange (negState="
                    + SpnegoNegTokenResp.negStateName(resp.negState) + ") for mechanism "
                    + Oids.name(resp.supportedMech != null ? resp.supportedMech : mechTypes.get(0)));
        }

        // The mechanism the server selected must be one we offered.
        checkSupportedMech(resp);

        // This is sticky: once any response asks for a MIC, the flag stays set for the rest of the
        // exchange.
        if (resp.isMicRequested()) {
            micRequested = true;
        }

        // Verification runs before the delegate consumes the response token. A tampered mech list
        // therefore fails the exchange before anything further is sent.
        verifyServerMic(resp);

        if (!delegate.isComplete()) {
            // The normal middle round: the inner mechanism answers, we wrap its token again.
            return respond(delegate.nextToken(resp.responseToken));
        }

        // The inner mechanism has finished, but the server still wants a MIC we have not sent.
        if (micRequested && !micSent) {
            // An extra round carrying only the MIC is sent. If no MIC can be made, the exchange
            // fails here instead of sending an empty reply.
            if (mechListMic() == null) {
                throw new SmbAuthException("the server asked for a SPNEGO mechListMIC but "
                        + delegate.mechanismName() + " produced no key that can compute one; "
                        + "an anonymous logon cannot satisfy a server that requires a MIC");
            }
            LOG.debug("SPNEGO acceptor asked for a mechListMIC; sending it on its own");
            return respond(null);
        }

        // Done: the server must have accepted, or left negState unspecified (-1).
        if (!resp.isAccepted() && resp.negState != -1) {
            throw new SmbAuthException("the SPNEGO exchange ended in negState="
                    + SpnegoNegTokenResp.negStateName(resp.negState) + " with no further token to send");
        }
        complete = true;
        return null;
    }

    /**
     * Wrap an inner mechanism token in a client NegTokenResp, attaching the mechListMIC once the
     * inner mechanism is complete and a MIC can be computed.
     */
    private byte[] respond(byte[] mechToken) {
        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        resp.responseToken = mechToken;
        // complete is set as soon as the inner mechanism finishes, whether or not a MIC was
        // attached. Any later server round can then end with a null token.
        if (delegate.isComplete()) {
            byte[] mic = mechListMic();
            if (mic != null) {
                resp.mechListMic = mic;
                micSent = true;
            }
            complete = true;
        }
        LOG.debug("SPNEGO {0}", resp);
        return resp.encode();
    }

    /**
     * The MIC to offer for the mech list we sent, or {@code null} when none should go out - it is
     * neither configured nor requested, the delegate is not NTLM, or NTLM has no key to compute
     * one with.
     */
    private byte[] mechListMic() {
        // Nothing is computed unless the configuration asks for a MIC or the server has requested
        // one.
        if (!config.sendMechListMic() && !micRequested) {
            return null;
        }
        if (!(delegate instanceof NtlmAuthenticator)) {
            return null;
        }
        NtlmAuthenticator ntlm = (NtlmAuthenticator) delegate;
        return ntlm.mechListMic(mechTypeList);
    }

    /**
     * Verify the server's mechListMIC, if it sent one, once we have sent ours or the inner
     * mechanism is complete. Only an NTLM delegate can verify it; a mismatch fails the exchange.
     */
    private void verifyServerMic(SpnegoNegTokenResp resp) throws SmbException {
        if (resp.mechListMic == null) {
            return;
        }
        // Before we sent our MIC and before the inner mechanism finished there is no key, so the
        // server's MIC is skipped and not treated as a failure.
        if (!micSent && !delegate.isComplete()) {
            return;
        }
        // A delegate other than NTLM cannot verify the MIC, so it is silently accepted.
        if (!(delegate instanceof NtlmAuthenticator)) {
            return;
        }
        NtlmAuthenticator ntlm = (NtlmAuthenticator) delegate;
        if (!ntlm.verifyMechListMic(mechTypeList, resp.mechListMic)) {
            throw new SmbAuthException("the server's SPNEGO mechListMIC does not verify; the "
                    + "mechanism list was altered in transit or the session keys disagree");
        }
    }

    private void checkSupportedMech(SpnegoNegTokenResp resp) throws SmbException {
        // A response without supportedMech, which is normal after the first round, is not checked.
        if (resp.supportedMech == null) {
            return;
        }
        if (!mechTypes.contains(resp.supportedMech)) {
            throw new SmbAuthException("the server selected mechanism " + Oids.name(resp.supportedMech)
                    + ", which this client did not offer (offered: " + describeMechs() + ")");
        }
    }

    private String describeMechs() {
        StringBuilder sb = new StringBuilder();
        for (String mech : mechTypes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(Oids.name(mech));
        }
        return sb.toString();
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] sessionKey() {
        // The key is always the delegate's; SPNEGO adds none of its own.
        return delegate.sessionKey();
    }

    @Override
    public byte[] fullSessionKey() {
        return delegate.fullSessionKey();
    }

    /** True once our mechListMIC has gone out. */
    public boolean micSent() {
        return micSent;
    }

    @Override
    public void close() {
        closed = true;
        // The delegate is closed together with this wrapper, which therefore owns it.
        delegate.close();
        if (mechTypeList != null) {
            java.util.Arrays.fill(mechTypeList, (byte) 0);
        }
        mechTypeList = null;
    }

    @Override
    public String toString() {
        return "SpnegoAuthenticator[" + describeMechs() + ", " + delegate
                + (complete ? ", complete" : ", in progress") + "]";
    }
}
