/*
 * Stand-in for an outside QUIC library (package net.quic), which no registry serves. It holds only
 * what net.garnolia.client.transport.QuicTransport calls and hands the work to Netty's QUIC codec.
 */
package net.quic.tls;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicSslEngine;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

/** The TLS 1.3 settings of a QUIC client: ALPN, server name and how the server's certificate is checked. */
public final class TlsConfig {

    private String[] alpn = new String[0];
    private String serverName;
    private boolean verifyPeerCertificate = true;
    /** Trusted certificates; null means the JDK's default trust store. */
    private KeyStore trustStore;
    private QuicSslContext context;

    public TlsConfig alpn(String[] protocols) {
        this.alpn = protocols.clone();
        return this;
    }

    public TlsConfig serverName(String name) {
        this.serverName = name;
        return this;
    }

    public TlsConfig verifyPeerCertificate(boolean verify) {
        this.verifyPeerCertificate = verify;
        return this;
    }

    public TlsConfig trustStore(KeyStore store) {
        this.trustStore = store;
        return this;
    }

    /** A TLS engine for one connection to {@code port}, sending the server name for SNI. */
    public QuicSslEngine newEngine(QuicChannel channel, int port) {
        if (context == null) {
            QuicSslContextBuilder builder = QuicSslContextBuilder.forClient().applicationProtocols(alpn);
            if (verifyPeerCertificate) {
                try {
                    TrustManagerFactory trust = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    trust.init(trustStore);
                    builder.trustManager(trust).endpointIdentificationAlgorithm("HTTPS");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("cannot use the trust store: " + e.getMessage(), e);
                }
            } else {
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
            }
            context = builder.build();
        }
        return context.newEngine(channel.alloc(), serverName, port);
    }
}
