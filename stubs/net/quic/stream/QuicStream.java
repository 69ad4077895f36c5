/*
 * Stand-in for an outside QUIC library (package net.quic), which no registry serves. It holds only
 * what net.garnolia.client.transport.QuicTransport calls and hands the work to Netty's QUIC codec.
 */
package net.quic.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.handler.codec.quic.QuicStreamChannel;

/**
 * One QUIC stream. Received bytes wait here until read; written bytes count as queued until the
 * stack has sent them. Used on the connection's event-loop thread.
 */
public final class QuicStream {

    private final Consumer<QuicStream> onReadable;
    private final Runnable onProgress;
    private final ByteBuf received = Unpooled.buffer();
    private final AtomicLong queued = new AtomicLong();
    /** Writes made before the stream's channel existed. */
    private final List<ByteBuf> early = new ArrayList<>();
    private QuicStreamChannel channel;
    private boolean finReceived;

    /**
     * @param onReadable called when bytes arrive or the peer ends the stream
     * @param onProgress called after each event, and when queued bytes have gone out
     */
    public QuicStream(Consumer<QuicStream> onReadable, Runnable onProgress) {
        this.onReadable = onReadable;
        this.onProgress = onProgress;
    }

    /** The bytes that can be read without waiting. */
    public int available() {
        return received.readableBytes();
    }

    public int read(byte[] b, int off, int len) {
        int n = Math.min(len, received.readableBytes());
        received.readBytes(b, off, n);
        received.discardReadBytes();
        return n;
    }

    /** Whether the peer has ended its side of the stream. */
    public boolean isFinReceived() {
        return finReceived;
    }

    /** Bytes written but not yet handed to the network. */
    public long bytesQueuedToSend() {
        return queued.get();
    }

    public void write(byte[] data) {
        queued.addAndGet(data.length);
        ByteBuf buf = Unpooled.wrappedBuffer(data);
        if (channel == null) {
            early.add(buf);
        } else {
            send(buf);
        }
    }

    private void send(ByteBuf buf) {
        int length = buf.readableBytes();
        channel.writeAndFlush(buf).addListener(f -> {
            queued.addAndGet(-length);
            onProgress.run();
        });
    }

    /** The handler to put on this stream's Netty channel. */
    public ChannelHandler handler() {
        return new ChannelInboundHandlerAdapter() {
            @Override
            public void handlerAdded(ChannelHandlerContext ctx) {
                channel = (QuicStreamChannel) ctx.channel();
                early.forEach(QuicStream.this::send);
                early.clear();
            }

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                ByteBuf buf = (ByteBuf) msg;
                try {
                    received.writeBytes(buf);
                } finally {
                    buf.release();
                }
                onReadable.accept(QuicStream.this);
                onProgress.run();
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
                if (event instanceof ChannelInputShutdownEvent) {
                    ended();
                }
                ctx.fireUserEventTriggered(event);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                ended();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                ctx.close();
            }
        };
    }

    private void ended() {
        if (!finReceived) {
            finReceived = true;
            onReadable.accept(this);
            onProgress.run();
        }
    }
}
