/*
 * Runs a TCP token server on Netty 3. Each connection's pipeline cuts the byte stream into frames
 * that start with a 2-byte length and decodes each frame as a UTF-8 string. It passes that string
 * to the given RequestHandler's getToken and writes the reply back with its own 2-byte length
 * prefix. service returns only once the bound server channel closes.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService.provider;

import com.bj58.fang.hugopenapi.sdk.TokenService.runnable.RequestHandler;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;

public class Netty3Provider {

    public void service(int port, RequestHandler handler) {
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory());
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                // The decoder takes frames of at most 65535 bytes whose length field sits at
                // offset 0 and is 2 bytes long, with no adjustment. It strips those 2 bytes, so
                // StringDecoder sees only the payload. This matches the 2-byte length prefix of
                // DataOutputStream.writeUTF and readUTF.
                return Channels.pipeline(
                        new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2),
                        new LengthFieldPrepender(2),
                        new StringDecoder(CharsetUtil.UTF_8),
                        new StringEncoder(CharsetUtil.UTF_8),
                        new SimpleChannelUpstreamHandler() {
                            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                                // The cast holds because StringDecoder runs upstream first. The
                                // reply travels downstream in reverse order, through StringEncoder
                                // and then LengthFieldPrepender.
                                e.getChannel().write(handler.getToken((String) e.getMessage()));
                            }
                        });
            }
        });
        // This blocks the calling thread, ignoring interrupts, until the server channel closes, so
        // callers run it on a thread of its own.
        bootstrap.bind(new InetSocketAddress(port)).getCloseFuture()
                .awaitUninterruptibly();
    }
}
