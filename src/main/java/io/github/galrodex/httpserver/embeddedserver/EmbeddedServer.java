/*
 * Starts a Netty server whose connections decode HTTP, gather each request into one full message
 * and pass it to a fresh DefaultHttpRequestHandler. Every handler shares the Configuration and one
 * executor group for running handler methods. start must run before stop, because stop uses the
 * channel and groups that start creates. stop closes the listening channel first and then shuts
 * the three thread groups down.
 */
package io.github.galrodex.httpserver.embeddedserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

/**
 * Embedded http server - binds a port and hands every
 * request to a DefaultHttpRequestHandler of its connection.
 */
public class EmbeddedServer {

    private final Configuration configuration;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private EventExecutorGroup eventExecutors;
    private Channel channel;

    public EmbeddedServer(Configuration configuration) {
        this.configuration = configuration;
    }

    public void start(int port) throws InterruptedException {
        // One thread accepts connections, while the worker group, left at Netty's default size,
        // does their I/O.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        // handler methods run on this group, shared by all connections
        eventExecutors = new DefaultEventExecutorGroup(configuration.getMaxEventExecutorsThreads());

        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // the handler keeps request state in fields, so one per connection
                        ch.pipeline().addLast(new HttpServerCodec(),
                                new HttpObjectAggregator(1048576),
                                new DefaultHttpRequestHandler(configuration, eventExecutors));
                    }
                });
        // sync blocks until the port is bound and rethrows a bind failure; start then returns
        // while the server keeps running on its own threads.
        channel = bootstrap.bind(port).sync().channel();
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        eventExecutors.shutdownGracefully();
    }
}
