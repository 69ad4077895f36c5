package net.garnolia.client.auth;

import java.util.Collections;
import java.util.List;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.util.SmbLog;

/**
 * Builds the {@link Authenticator} for an SMB session, given the credentials and the server's NEGOTIATE security
 * buffer.
 *
 * <p>Kerberos credentials get a {@link KerberosAuthenticator}. Other credentials get an {@link NtlmAuthenticator},
 * used directly unless {@link SmbConfig#useSpnego()} is enabled and the server sent an SPNEGO offer, in which case it
 * is wrapped in a {@link SpnegoAuthenticator}. An SPNEGO offer that does not list NTLMSSP is rejected.
 */
public final class Authenticators {

    private static final SmbLog LOG = SmbLog.of(Authenticators.class);

    private Authenticators() {
    }

    /**
     * Creates the authenticator for a session, given the server name and the NEGOTIATE security buffer.
     *
     * @param config         the effective configuration
     * @param credentials    the credentials
     * @param server         the server name, used as the Kerberos host when deriving the service name
     * @param securityBuffer the server's raw security buffer from the NEGOTIATE response
     * @return a fresh authenticator for this session
     * @throws SmbException if no compatible mechanism is available
     */
    public static Authenticator create(SmbConfig config, SmbCredentials credentials, String server,
                                       byte[] securityBuffer) throws SmbException {
        // Only config and credentials are checked; server and securityBuffer may be null.
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }

        // Kerberos credentials never fall back to NTLM: with Kerberos disabled this fails instead.
        if (credentials.isKerberos()) {
            if (!config.kerberosEnabled()) {
                throw new SmbAuthException("the credentials are " + credentials.type()
                        + " but Kerberos is disabled in this configuration");
            }
            LOG.debug("authenticating to {0} with Kerberos", server);
            return new KerberosAuthenticator(config, credentials, server);
        }

        // Other credentials run NTLM, either directly or wrapped in SPNEGO.
        if (!config.ntlmEnabled()) {
            throw new SmbAuthException("the credentials are " + credentials.type()
                    + ", which needs NTLM, but NTLM is disabled in this configuration");
        }
        // Parsed before the NTLMSSP check below, even when useSpnego is off, so a server whose
        // SPNEGO offer lacks NTLMSSP is rejected either way.
        SpnegoNegTokenInit offer = parseOffer(securityBuffer, server);
        // Raw NTLMSSP is used when SPNEGO is disabled in config or when the server sent no usable
        // SPNEGO offer.
        boolean spnego = config.useSpnego() && offer != null;
        // NTLMSSP mechanism OID, the only one advertised.
        List<String> mechs = Collections.singletonList("1.3.6.1.4.1.311.2.2.10");

        // A server whose SPNEGO offer lacks NTLMSSP cannot take an NTLM exchange.
        if (offer != null && !offer.offersNtlm()) {
            throw new SmbAuthException("the server " + server + " offers " + offer
                    + " in its NEGOTIATE response and does not list NTLMSSP; supply Kerberos credentials or enable NTLM on the server");
        }

        // The same NTLM authenticator is either returned directly or wrapped, so NTLM state lives
        // in one object.
        NtlmAuthenticator ntlm = new NtlmAuthenticator(config, credentials, server);
        if (!spnego) {
            LOG.debug("authenticating to {0} with raw NTLMSSP", server);
            return ntlm;
        }
        LOG.debug("authenticating to {0} with NTLMSSP inside SPNEGO", server);
        return new SpnegoAuthenticator(config, ntlm, mechs);
    }

    /** Parses the NEGOTIATE security buffer as an SPNEGO init, or {@code null} if it isn't one (raw NTLMSSP). */
    private static SpnegoNegTokenInit parseOffer(byte[] securityBuffer, String server) {
        if (securityBuffer == null || securityBuffer.length == 0) {
            LOG.debug("{0} sent no NEGOTIATE security buffer; assuming raw NTLMSSP", server);
            return null;
        }
        try {
            SpnegoNegTokenInit offer = SpnegoNegTokenInit.parse(securityBuffer);
            // An offer with no mechanisms is treated as raw NTLMSSP, so it cannot fail the NTLMSSP
            // check in create().
            if (offer.mechTypes.isEmpty()) {
                // An offer without mechanisms is treated as no SPNEGO offer at all.
                LOG.debug("{0} sent a NegTokenInit with no mechanisms; assuming raw NTLMSSP", server);
                return null;
            }
            LOG.debug("{0} offers {1}", server, offer);
            return offer;
        } catch (RuntimeException e) {
            // Not SPNEGO: proceed raw.
            LOG.debug("the NEGOTIATE security buffer from {0} is not SPNEGO ({1}); assuming raw NTLMSSP", server, e.toString());
            return null;
        }
    }
}
