/*
 * Serves the same length-prefixed UTF-8 protocol as the Netty 3 provider, on Netty 4. Each
 * accepted channel strips the 2-byte length, decodes the text, asks the RequestHandler for a token
 * and writes the encoded, length-prefixed reply. service blocks until the server channel closes
 * and then shuts down its event loop threads.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.provider;

import com.bj58.fang.hugopenapi.sdk.TokenService.runnable.RequestHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

public class Netty4Provider {

    public void service(int port, RequestHandler handler)
            throws InterruptedException {
        // This single group is passed as the only argument to group(), so it both accepts
        // connections and handles the I/O of each child channel.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            new ServerBootstrap().group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        protected void initChannel(SocketChannel ch) {
                            // Inbound bytes pass the decoders in the order they are added here.
                            // Outbound writes skip them, because LengthFieldBasedFrameDecoder and
                            // StringDecoder are inbound-only.
                            ch.pipeline().addLast(
                                    new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2),
                                    new LengthFieldPrepender(2),
                                    new StringDecoder(CharsetUtil.UTF_8),
                                    new StringEncoder(CharsetUtil.UTF_8),
                                    new SimpleChannelInboundHandler<String>() {
                                        protected void channelRead0(
                                                ChannelHandlerContext ctx, String line) {
                                            // ctx.writeAndFlush starts from this last handler and
                                            // moves toward the head. The reply therefore passes
                                            // StringEncoder and then LengthFieldPrepender, which
                                            // adds the 2-byte length.
                                            ctx.writeAndFlush(handler.getToken(line));
                                        }
                                    });
                        }
                    }).bind(port).sync().channel().closeFuture().sync();
        } finally {
            // This runs whether bind fails, sync is interrupted or the server closes normally, so
            // the group's threads are always released.
            group.shutdownGracefully();
        }
    }
}
