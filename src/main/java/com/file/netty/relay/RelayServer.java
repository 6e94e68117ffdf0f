/*
 * Runs the TCP relay: a Netty server that gives each accepted connection a relay decoder, an
 * encoder with encryption off, and a RelayServerHandler. All handlers share one session map, so a
 * connection can find the session registered by another. start blocks until the server channel
 * closes, then shuts both event loop groups down; main takes the port from the first argument or a
 * default.
 */
package com.file.netty.relay;

import com.file.netty.codec.MessageEncoder;
import com.file.netty.codec.RelayMessageDecoder;
import com.file.netty.config.RelayConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中继服务器
 * 接收发送端的注册和接收端的加入，并在两端之间转发消息（不解密）
 */
public class RelayServer {
    private static final Logger logger = LoggerFactory.getLogger(RelayServer.class);
    
    private final int port;
    
    /** 所有中继处理器共享的会话映射表 */
    private final Map<String, TransferSession> sessions = new ConcurrentHashMap<>();
    
    public RelayServer(int port) {
        this.port = port;
    }
    
    /**
     * 启动中继服务器，阻塞直到服务器通道关闭
     */
    public void start() throws InterruptedException {
        // One boss thread accepts connections; the worker thread count comes from
        // RelayServerConfig.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup(RelayServerConfig.getIoThreads());
        try {
            ServerBootstrap b = new ServerBootstrap();
            // TCP_NODELAY sends small messages without waiting to batch them; the water mark makes
            // a child channel unwritable once queued bytes pass the high mark and writable again
            // below the low mark.
            b.group(bossGroup, workerGroup)
             .channel(NioServerSocketChannel.class)
             .childOption(ChannelOption.TCP_NODELAY, true)
             .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(
                     RelayServerConfig.getBufferLowWatermark(), RelayServerConfig.getBufferHighWatermark()))
             .childHandler(new ChannelInitializer<SocketChannel>() {
                 @Override
                 protected void initChannel(SocketChannel ch) {
                     // 中继不持有密钥：只反序列化，原样转发加密消息
                     MessageEncoder encoder = new MessageEncoder();
                     // Switched off explicitly so relayed messages are written out without being
                     // encrypted a second time.
                     encoder.setEncryptionEnabled(false);
                     // Order matters: inbound bytes pass the decoder before reaching the handler,
                     // and messages the handler writes pass back through the encoder.
                     ch.pipeline().addLast(new RelayMessageDecoder(), encoder, new RelayServerHandler(sessions));
                 }
             });
            
            // sync rethrows a bind failure, such as a port already in use, before the startup log
            // line is reached.
            Channel serverChannel = b.bind(port).sync().channel();
            logger.info("中继服务器已启动，监听端口: {}", port);
            serverChannel.closeFuture().sync();
        } finally {
            // Runs on normal close and on failure alike, so the event loop threads are released
            // either way.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
    
    /**
     * 独立运行中继服务器（公网中继或自定义中继）
     */
    public static void main(String[] args) throws Exception {
        // A non-numeric first argument throws NumberFormatException before the server starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : RelayConfig.DEFAULT_PUBLIC_RELAY_PORT;
        System.out.println("🚀 启动中继服务器，端口: " + port);
        new RelayServer(port).start();
    }
}
