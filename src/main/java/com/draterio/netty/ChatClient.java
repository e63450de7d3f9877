/*
 * Wraps one Netty 3 client connection. start builds a ClientBootstrap, or reuses one, whose
 * pipeline holds a single handler that forwards each channel event to the listener; it then
 * connects without waiting. The channel field is shared between caller threads and Netty's I/O
 * thread: start and the connect event write it, while sendMessage and isConnect read it. closeTcp
 * ends both the connection and the bootstrap's threads, so start must run again before further
 * sends go out.
 */
package com.draterio.netty;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * One TCP connection (Netty 3), to a board on the LAN or to the cloud server. Its events go to
 * the MessageListener given to start.
 */
public class ChatClient {

    public interface MessageListener {
        void onMessageReceived(MessageEvent e);

        void channelConnected();

        void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

        void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);

        void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e);
    }

    private ClientBootstrap bootstrap;
    /**
     * Volatile because the I/O thread sets it in channelConnected while other threads read it in
     * sendMessage and isConnect.
     */
    private volatile Channel channel;

    /**
     * Connects in the background; the listener hears channelConnected, or exceptionCaught when
     * the connection fails.
     */
    public void start(String host, int port, final MessageListener listener) {
        if (bootstrap == null) {
            // Created lazily, so a start after closeTcp gets a fresh bootstrap with new NIO
            // threads.
            bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory());
        }
        // Replaced on every start, so connections opened after this call report to this call's
        // listener.
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new SimpleChannelHandler() {
                    @Override
                    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                        listener.onMessageReceived(e);
                    }

                    @Override
                    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
                        // Stores the channel again from the event, at the point where it has
                        // actually connected.
                        channel = e.getChannel();
                        listener.channelConnected();
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
                        listener.exceptionCaught(ctx, e);
                    }

                    @Override
                    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
                        listener.channelDisconnected(ctx, e);
                    }

                    @Override
                    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
                        listener.writeComplete(ctx, e);
                    }
                });
            }
        });
        // connect returns a future at once. Its channel is stored before connecting finishes, and
        // isConnect stays false until the channel is connected.
        channel = bootstrap.connect(new InetSocketAddress(host, port)).getChannel();
    }

    /**
     * Bytes sent while the connection is not up are dropped.
     */
    public void sendMessage(byte[] data) {
        if (isConnect()) {
            // copiedBuffer copies the bytes, so the caller may reuse the array once this returns.
            channel.write(ChannelBuffers.copiedBuffer(data));
        }
    }

    public void closeChannel() {
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Closes the connection and stops its threads; a later start makes new ones.
     */
    public void closeTcp() {
        closeChannel();
        if (bootstrap != null) {
            // Stops the NIO thread pools behind the factory; since the bootstrap cannot serve
            // again, the field is cleared.
            bootstrap.releaseExternalResources();
            bootstrap = null;
        }
    }

    public boolean isConnect() {
        // Requires a non-null channel that is connected right now; a channel that is still
        // connecting or already closed counts as not connected.
        return channel != null && channel.isConnected();
    }
}
