/*
 * Stand-in for an outside QUIC library (package net.quic), which no registry serves. It holds only
 * what net.garnolia.client.transport.QuicTransport calls and hands the work to Netty's QUIC codec.
 */
package net.quic.conn;

import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.quic.QuicClientCodecBuilder;
import net.quic.tls.TlsConfig;

/** The settings of a QUIC client connection: TLS, idle timeout and the flow-control limits it grants. */
public final class QuicConfig {

    private TlsConfig tls = new TlsConfig();
    private long idleTimeoutMs = 30_000;
    private long initialMaxData = 10 * 1024 * 1024;
    private long initialMaxStreamData = 1024 * 1024;
    private long initialMaxStreamsBidi = 100;
    private long initialMaxStreamsUni = 100;

    public QuicConfig tls(TlsConfig config) {
        this.tls = config;
        return this;
    }

    public QuicConfig idleTimeoutMs(long ms) {
        this.idleTimeoutMs = ms;
        return this;
    }

    public QuicConfig initialMaxData(long bytes) {
        this.initialMaxData = bytes;
        return this;
    }

    public QuicConfig initialMaxStreamData(long bytes) {
        this.initialMaxStreamData = bytes;
        return this;
    }

    public QuicConfig initialMaxStreamsBidi(int streams) {
        this.initialMaxStreamsBidi = streams;
        return this;
    }

    public QuicConfig initialMaxStreamsUni(int streams) {
        this.initialMaxStreamsUni = streams;
        return this;
    }

    /** Netty's client codec with these settings, for a server on {@code port}. */
    ChannelHandler codec(int port) {
        return new QuicClientCodecBuilder()
                .sslEngineProvider(channel -> tls.newEngine(channel, port))
                .maxIdleTimeout(idleTimeoutMs, TimeUnit.MILLISECONDS)
                .initialMaxData(initialMaxData)
                .initialMaxStreamDataBidirectionalLocal(initialMaxStreamData)
                .initialMaxStreamDataBidirectionalRemote(initialMaxStreamData)
                .initialMaxStreamsBidirectional(initialMaxStreamsBidi)
                .initialMaxStreamsUnidirectional(initialMaxStreamsUni)
                .build();
    }
}
