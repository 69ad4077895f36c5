/*
 * Starts the shared Samba peer and puts a QUIC-to-TCP bridge in front of its port. A client set to
 * the QUIC transport then opens the share through the bridge's UDP port and lists it. The test
 * expects the hello.txt seeded by SambaPeer and exactly one bridged stream. The try nesting closes
 * the client and share before the bridge.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import net.garnolia.client.transport.SmbTransportType;

/**
 * SMB over QUIC: no server here speaks it, so a QUIC listener on UDP 127.0.0.1 (self-signed
 * certificate, ALPN {@code smb}) pipes each stream to Samba's TCP port; the framing is the same.
 */
class SmbOverQuicTest {

    @Test
    void aShareIsListedOverQuic() throws Exception {
        SambaPeer peer = SambaPeer.start();
        try (QuicToTcpBridge bridge = new QuicToTcpBridge(peer.port())) {
            // Verification is off because the bridge uses a self-signed certificate.
            SmbConfig config = SmbConfig.defaults().transport(SmbTransportType.QUIC).quicVerifyCertificate(false);
            try (SmbClient client = new SmbClient(config);
                 SmbDiskShare share = client.openShare(peer.host() + ":" + bridge.port(), peer.share(),
                         SmbCredentials.of(peer.user(), peer.password()))) {
                assertTrue(share.list("").stream().anyMatch(f -> f.name().equals("hello.txt")));
            }
            // A count of one means the client carried its whole session over a single
            // bidirectional stream.
            assertEquals(1, bridge.streams.get());
        }
    }

    /** A QUIC server on an ephemeral UDP port of 127.0.0.1 whose streams each become a TCP connection. */
    private static final class QuicToTcpBridge implements AutoCloseable {
        /**
         * Incremented on the event-loop thread and read from the test thread, hence atomic.
         */
        final AtomicInteger streams = new AtomicInteger();
        /**
         * A single event-loop thread runs the UDP channel and the QUIC streams. The TCP
         * connections run on it too, because pipe uses the stream's event loop.
         */
        private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        private final Channel udp;

        QuicToTcpBridge(int tcpPort) throws Exception {
            SelfSignedCertificate cert = new SelfSignedCertificate("localhost");
            // Binding to port 0 picks a free UDP port, which port() reads back.
            udp = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                    .handler(new QuicServerCodecBuilder()
                            .sslContext(QuicSslContextBuilder.forServer(cert.key(), null, cert.cert())
                                    .applicationProtocols("smb").build())
                            .maxIdleTimeout(30, TimeUnit.SECONDS)
                            .initialMaxData(64 << 20)
                            .initialMaxStreamDataBidirectionalRemote(16 << 20)
                            .initialMaxStreamDataBidirectionalLocal(16 << 20)
                            .initialMaxStreamsBidirectional(4)
                            .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
                            .handler(new ChannelInboundHandlerAdapter())
                            .streamHandler(new ChannelInitializer<QuicStreamChannel>() {
                                @Override
                                protected void initChannel(QuicStreamChannel stream) {
                                    streams.incrementAndGet();
                                    pipe(stream, tcpPort);
                                }
                            })
                            .build())
                    .bind(new InetSocketAddress(SambaPeer.HOST, 0)).sync().channel();
        }

        int port() {
            return ((InetSocketAddress) udp.localAddress()).getPort();
        }

        /** Reads from the stream only once the TCP connection is up, then relays both ways. */
        private static void pipe(QuicStreamChannel stream, int tcpPort) {
            // Auto-read is off so no client bytes are read before a relay to TCP exists; otherwise
            // those bytes would reach no handler. On success, a relay toward TCP is added and
            // reading resumes. On failure the stream is closed, which ends the client's stream.
            stream.config().setAutoRead(false);
            // This TCP channel's own Relay writes what Samba sends back onto the QUIC stream.
            new Bootstrap().group(stream.eventLoop()).channel(NioSocketChannel.class).handler(new Relay(stream))
                    .connect(SambaPeer.HOST, tcpPort).addListener(f -> {
                        if (f.isSuccess()) {
                            stream.pipeline().addLast(new Relay(((io.netty.channel.ChannelFuture) f).channel()));
                            stream.config().setAutoRead(true);
                        } else {
                            stream.close();
                        }
                    });
        }

        @Override
        public void close() throws Exception {
            udp.close().sync();
            // No quiet period and at most 2 seconds to shut down, then wait for the shutdown to
            // finish.
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS).sync();
        }
    }

    /** Writes what one channel reads to another, and closes the other when this one ends. */
    private static final class Relay extends ChannelInboundHandlerAdapter {
        private final Channel to;

        Relay(Channel to) {
            this.to = to;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The message is handed on to the other channel's write, which takes charge of
            // releasing the buffer, so it is not released here.
            to.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // When either side closes, the other is closed too, so a stream and its TCP connection
            // end together.
            to.close();
        }
    }
}
