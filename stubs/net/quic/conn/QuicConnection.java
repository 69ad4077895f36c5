/*
 * Stand-in for an outside QUIC library (package net.quic), which no registry serves. It holds only
 * what net.garnolia.client.transport.QuicTransport calls and hands the work to Netty's QUIC codec.
 */
package net.quic.conn;

import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicStreamType;
import io.netty.util.concurrent.Future;
import net.quic.stream.QuicStream;

/** An established QUIC connection. Used on its client's event-loop thread. */
public final class QuicConnection {

    /** What the owner of a connection is told; every call comes on the event-loop thread. */
    public interface Handler {
        void onStreamReadable(QuicStream stream);

        /** The peer opened a stream. */
        void onStreamOpened(QuicStream stream);

        void onHandshakeComplete();

        /** The connection ended; error code 0 for an orderly close. */
        void onClosed(long errorCode, String reason);
    }

    private final QuicChannel channel;
    private final QuicClient client;

    QuicConnection(QuicChannel channel, QuicClient client) {
        this.channel = channel;
        this.client = client;
    }

    /** The application protocol the server chose in the TLS handshake, or null. */
    public String negotiatedAlpn() {
        return channel.sslEngine() == null ? null : channel.sslEngine().getApplicationProtocol();
    }

    /**
     * Opens a stream; bytes written before the stack has set it up are sent once it is.
     *
     * @throws IllegalStateException when the stack refuses the stream at once
     */
    public QuicStream openStream(boolean bidirectional) {
        QuicStream stream = client.newStream();
        Future<?> created = channel.createStream(
                bidirectional ? QuicStreamType.BIDIRECTIONAL : QuicStreamType.UNIDIRECTIONAL, stream.handler());
        if (created.isDone() && !created.isSuccess()) {
            throw new IllegalStateException("the QUIC stack refused a new stream", created.cause());
        }
        created.addListener(f -> {
            if (!f.isSuccess()) {
                client.failed("could not open a QUIC stream: " + f.cause());
            }
        });
        return stream;
    }
}
