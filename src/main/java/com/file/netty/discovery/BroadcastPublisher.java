/*
 * Announces a relay on the local network by sending the same UDP datagram, sessionId:port:hostname
 * in UTF-8, to port 8901 about once a second from a daemon thread. publishService builds the
 * packet once, opens the socket and starts the thread. stop clears the shared running flag and
 * closes the socket, which ends the loop.
 */
package com.file.netty.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP广播发布器
 * 
 * 约每秒广播一次 sessionId:port:deviceName，供 BroadcastDiscoverer 发现本地中继，
 * IP由发现端取自UDP包的源地址。
 * 广播地址由系统属性 croc.broadcast.address 指定，默认 255.255.255.255。
 */
public class BroadcastPublisher {
    
    private static final Logger logger = LoggerFactory.getLogger(BroadcastPublisher.class);
    
    /** UDP广播端口 */
    private static final int BROADCAST_PORT = 8901;
    
    /** 广播间隔(毫秒) */
    private static final long BROADCAST_INTERVAL_MS = 1000;
    
    /** 广播地址的系统属性名 */
    private static final String BROADCAST_ADDRESS_PROPERTY = "croc.broadcast.address";
    
    private DatagramSocket socket;
    /**
     * Shared between the caller and the sender thread; the loop keeps sending only while it is
     * true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    /**
     * 开始广播服务信息
     * 
     * @param port 中继服务端口
     * @param sessionId 会话ID
     * @return 是否成功启动广播
     */
    public boolean publishService(int port, String sessionId) {
        try {
            // Uses the system property when set, otherwise the limited broadcast address; an
            // unknown name throws UnknownHostException, an IOException, so the method returns
            // false.
            InetAddress address = InetAddress.getByName(System.getProperty(BROADCAST_ADDRESS_PROPERTY, "255.255.255.255"));
            String deviceName = InetAddress.getLocalHost().getHostName();
            // For example session abc, port 9000 on host box1 gives the payload abc:9000:box1; no
            // IP is included.
            byte[] data = (sessionId + ":" + port + ":" + deviceName).getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(data, data.length, address, BROADCAST_PORT);
            
            socket = new DatagramSocket();
            // Without SO_BROADCAST, sends to a broadcast address are refused.
            socket.setBroadcast(true);
            // Set before the thread starts so the loop's first check passes.
            running.set(true);
            
            Thread sender = new Thread(() -> {
                while (running.get()) {
                    try {
                        socket.send(packet);
                    } catch (IOException e) {
                        // After stop the closed socket makes send fail; this check keeps that
                        // expected failure out of the warning log.
                        if (running.get()) {
                            logger.warn("发送广播消息失败: {}", e.getMessage());
                        }
                    }
                    try {
                        Thread.sleep(BROADCAST_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                logger.info("广播发送线程已退出");
            }, "BroadcastPublisher");
            // Daemon, so the broadcast thread alone never keeps the JVM running.
            sender.setDaemon(true);
            sender.start();
            
            logger.info("开始广播服务: 会话ID={}, 端口={}, 广播地址={}", sessionId, port, address.getHostAddress());
            return true;
            
        } catch (IOException e) {
            logger.error("启动广播发布失败", e);
            return false;
        }
    }
    
    /**
     * 停止广播
     */
    public void stop() {
        running.set(false);
        if (socket != null) {
            socket.close();
        }
    }
}
