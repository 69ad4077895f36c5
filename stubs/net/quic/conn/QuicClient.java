/*
 * Stand-in for an outside QUIC library (package net.quic), which no registry serves. It holds only
 * what net.garnolia.client.transport.QuicTransport calls and hands the work to Netty's QUIC codec.
 */
package net.quic.conn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicConnectionCloseEvent;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import net.quic.stream.QuicStream;

/**
 * A QUIC client for one connection, with one event-loop thread of its own. Every handler call
 * and every task given to {@link #execute} runs on that thread, and the {@link #onEachLoop} hooks
 * run after each of them.
 */
public final class QuicClient {

    private final InetSocketAddress server;
    private final QuicConfig config;
    private final QuicConnection.Handler handler;
    private final EventLoopGroup group;
    private final EventLoop loop;
    private final List<Runnable> loopHooks = new CopyOnWriteArrayList<>();

    private volatile Channel udp;
    private volatile QuicChannel quic;
    private volatile QuicConnection connection;
    private volatile boolean closed;
    private volatile boolean closeReported;
    private long closeError;
    private String closeReason = "";

    public QuicClient(InetSocketAddress server, QuicConfig config, QuicConnection.Handler handler) {
        this.server = server;
        this.config = config;
        this.handler = handler;
        this.group = new MultiThreadIoEventLoopGroup(1, new DefaultThreadFactory("quic-client", true),
                NioIoHandler.newFactory());
        this.loop = group.next();
    }

    /** Runs {@code hook} after every event and task on the event loop. */
    public void onEachLoop(Runnable hook) {
        loopHooks.add(hook);
    }

    /**
     * Performs the handshake.
     *
     * @param timeoutMs how long to wait; 0 waits as long as it takes
     */
    public void connect(int timeoutMs) throws IOException {
        try {
            udp = new Bootstrap().group(loop).channel(NioDatagramChannel.class).handler(config.codec(server.getPort()))
                    .bind(0).sync().channel();
            Future<QuicChannel> handshake = QuicChannel.newBootstrap(udp)
                    .handler(new Events())
                    .streamHandler(new ChannelInitializer<QuicStreamChannel>() {
                        @Override
                        protected void initChannel(QuicStreamChannel channel) {
                            QuicStream stream = newStream();
                            channel.pipeline().addLast(stream.handler());
                            handler.onStreamOpened(stream);
                        }
                    })
                    .remoteAddress(server)
                    .connect();
            quic = timeoutMs > 0 ? handshake.get(timeoutMs, TimeUnit.MILLISECONDS) : handshake.get();
        } catch (TimeoutException e) {
            throw new IOException("QUIC handshake with " + server + " timed out after " + timeoutMs + " ms");
        } catch (ExecutionException e) {
            throw new IOException("QUIC handshake with " + server + " failed: " + e.getCause(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while connecting to " + server);
        }
        connection = new QuicConnection(quic, this);
        execute(handler::onHandshakeComplete);
    }

    /** The connection, once {@link #connect} has succeeded. */
    public QuicConnection connection() {
        return connection;
    }

    /** Runs {@code task} on the event loop, followed by the loop hooks. */
    public void execute(Runnable task) {
        try {
            loop.execute(() -> {
                task.run();
                runLoopHooks();
            });
        } catch (RejectedExecutionException e) {
            // the event loop is gone after close; nothing is left to run the task on
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean inEventLoop() {
        return loop.inEventLoop();
    }

    /** Closes the connection and stops the event loop; does not wait for either. */
    public void close() {
        closed = true;
        QuicChannel q = quic;
        if (q != null) {
            q.close().addListener(f -> shutdown());
        } else {
            shutdown();
        }
    }

    private void shutdown() {
        Channel u = udp;
        if (u != null) {
            u.close();
        }
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS);
    }

    QuicStream newStream() {
        return new QuicStream(handler::onStreamReadable, this::runLoopHooks);
    }

    /** Ends the connection with an error the handler is told of. */
    void failed(String reason) {
        closeError = -1;
        closeReason = reason;
        QuicChannel q = quic;
        if (q != null) {
            q.close();
        }
    }

    private void runLoopHooks() {
        for (Runnable hook : loopHooks) {
            hook.run();
        }
    }

    /** Connection events from Netty, handed on to the {@link QuicConnection.Handler}. */
    private final class Events extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
            if (event instanceof QuicConnectionCloseEvent close && closeError == 0) {
                closeError = close.error();
                closeReason = new String(close.reason(), StandardCharsets.UTF_8);
            }
            ctx.fireUserEventTriggered(event);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closed = true;
            if (!closeReported) {
                closeReported = true;
                handler.onClosed(closeError, closeReason);
                runLoopHooks();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            failed(String.valueOf(cause));
        }
    }
}
