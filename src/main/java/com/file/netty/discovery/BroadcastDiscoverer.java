/*
 * Listens for UDP broadcasts on a fixed port until one carries the requested session ID, then
 * records the host and port that message names. waitForSessionId resets the shared state, opens
 * the socket and starts a receiver thread, then polls a one-count latch until there is a match or
 * the timeout passes. The receiver thread parses each datagram as colon-separated fields, and on a
 * match it stores host and port before releasing the latch. The running flag, the socket and the
 * result fields are shared by both threads, and stop closes the socket to unblock the receiver.
 */
package com.file.netty.discovery;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP广播发现器
 * 
 * 功能:
 * 1. 监听UDP广播消息
 * 2. 解析广播消息格式: sessionId:portNumber
 * 3. 根据sessionId获取对应的主机地址和端口号
 * 
 * 支持的消息格式:
 * - sessionId:port
 * - sessionId:port:deviceName (扩展格式)
 * - sessionId:port:deviceName:ip (完整格式)
 */
public class BroadcastDiscoverer {
    
    private static final Logger logger = LoggerFactory.getLogger(BroadcastDiscoverer.class);
    
    /** UDP广播端口 */
    private static final int BROADCAST_PORT = 8901;
    
    /** Socket超时时间(毫秒) */
    private static final int SOCKET_TIMEOUT_MS = 1000;
    
    // UDP接收相关
    private DatagramSocket socket;
    /**
     * Set true just before the receiver thread starts and false by stop. The receiver checks it on
     * every pass and uses it to tell a deliberate close from a real receive error.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    // 发现状态
    private volatile String discoveredRelayHost;
    /**
     * Written by the receiver thread and read by the waiting thread and the getters. Being
     * volatile makes the receiver's writes visible to the other threads without locking.
     */
    private volatile int discoveredRelayPort;
    /**
     * Set before the latch is counted down, so a waiter released by the latch sees it as true.
     */
    private volatile boolean serviceFound = false;
    /**
     * A new one-count latch is made for each call, and countDown from the receiver wakes the
     * waiter. Later matches count down a latch already at zero, which has no effect.
     */
    private CountDownLatch discoveryLatch;
    
    // 目标会话ID过滤
    private String targetSessionId;
    
    /**
     * 等待并发现指定sessionId的转发服务
     * 
     * @param sessionId 目标会话ID
     * @param timeout 超时时间(毫秒)
     * @return 是否成功发现服务
     */
    public boolean waitForSessionId(String sessionId, long timeout) {
        try {
            this.targetSessionId = sessionId;
            this.serviceFound = false;
            // Resetting these lets one instance be used for another call. Host and port from a
            // previous call are not cleared, so the getters mean something only after a true
            // return.
            this.discoveryLatch = new CountDownLatch(1);
            
            logger.info("开始广播发现会话ID: {}", sessionId);
            
            // 启动UDP监听
            if (!startListening()) {
                logger.info("未通过广播发现匹配的服务");
                return false;
            }
            
            // 等待发现结果
            long startTime = System.currentTimeMillis();
            boolean discovered = false;
            
            // 显示进度指示
            int dotCount = 0;
            // Each pass waits at most 500 ms, and elapsed time is checked only at the top, so the
            // total wait can exceed the timeout by up to 500 ms; 8000 gives about 16 passes. A
            // timeout of zero or less skips the loop and returns false, and at most ten dots are
            // printed.
            while (System.currentTimeMillis() - startTime < timeout) {
                discovered = discoveryLatch.await(500, TimeUnit.MILLISECONDS);
                if (discovered && serviceFound) {
                    break;
                }
                
                // 显示搜索进度
                if (dotCount < 10) {
                    System.out.print(".");
                    dotCount++;
                }
            }
            
            if (discovered && serviceFound) {
                logger.info("通过广播发现服务: {}:{}", discoveredRelayHost, discoveredRelayPort);
                return true;
            } else {
                logger.info("未通过广播发现匹配的服务");
                return false;
            }
            
        } catch (Exception e) {
            logger.error("广播发现过程中发生异常", e);
            return false;
        } finally {
            // Stops on every path, including success, so the socket is closed and the receiver
            // thread winds down.
            stop();
        }
    }
    
    /**
     * 启动UDP监听
     */
    private boolean startListening() {
        try {
            // 创建UDP socket - 尝试特定端口，如果被占用则使用动态端口
            try {
                // 允许多个发现者共用广播端口
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(BROADCAST_PORT));
            } catch (BindException e) {
                logger.warn("端口 {} 已被占用，使用动态端口", BROADCAST_PORT);
                socket = new DatagramSocket(0);
            }
            // The one-second receive timeout wakes the receiver regularly, so it notices running
            // turning false even when no traffic arrives.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            
            running.set(true);
            
            // 启动接收线程
            new Thread(this::receiveLoop, "BroadcastReceiver").start();
            
            logger.info("广播监听已启动，端口: {}", BROADCAST_PORT);
            return true;
            
        } catch (SocketException e) {
            logger.error("启动广播监听失败", e);
            return false;
        }
    }
    
    /**
     * 接收循环
     */
    private void receiveLoop() {
        // One 1024-byte buffer is reused for every packet, and longer datagrams are cut to fit it.
        // Each message uses only getLength bytes and is decoded with the platform default charset.
        byte[] buffer = new byte[1024];
        
        while (running.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                
                String message = new String(packet.getData(), 0, packet.getLength());
                String sourceIP = packet.getAddress().getHostAddress();
                
                logger.debug("收到广播消息: {} 来自 {}", message, sourceIP);
                
                // 处理广播消息
                processBroadcastMessage(message, sourceIP);
                
            } catch (SocketTimeoutException e) {
                // 超时是正常的，继续监听
                continue;
            } catch (IOException e) {
                if (running.get()) {
                    logger.error("接收广播消息错误", e);
                }
                // Closing the socket in stop makes receive throw. Because running is already false
                // at that point, the loop exits without logging an error.
                break;
            }
        }
        
        logger.info("广播接收线程已退出");
    }
    
    /**
     * 处理广播消息
     * 
     * 支持的消息格式:
     * 1. sessionId:port
     * 2. sessionId:port:deviceName (扩展格式)
     * 3. sessionId:port:deviceName:ip (完整格式)
     * 
     * @param message 广播消息
     * @param sourceIP 消息来源IP (UDP包的源IP)
     */
    private void processBroadcastMessage(String message, String sourceIP) {
        try {
            String[] parts = message.split(":");
            
            // 至少需要 sessionId:port
            if (parts.length < 2) {
                logger.debug("广播消息格式不正确: {}", message);
                return;
            }
            
            String sessionId = parts[0];
            // A non-numeric port throws NumberFormatException, which the catch below logs at debug
            // level, and the message is skipped.
            int port = Integer.parseInt(parts[1]);
            String deviceName = parts.length > 2 ? parts[2] : "Unknown";
            
            // 检查是否是目标会话ID
            if (!targetSessionId.equals(sessionId)) {
                logger.debug("会话ID不匹配: 期望={}, 收到={}", targetSessionId, sessionId);
                return;
            }
            
            String targetIP = sourceIP;
            String declaredIP = null;
            
            // 处理IPv4地址 - 智能选择最可靠的地址
            if (parts.length >= 4 && !parts[3].trim().isEmpty()) {
                declaredIP = parts[3].trim();
                logger.debug("消息中声明的IP: {}, UDP包源IP: {}", declaredIP, sourceIP);
            }
            
            // 智能IP选择逻辑
            if (isLoopbackAddress(sourceIP) && declaredIP != null && isValidIP(declaredIP)
                    && !isLoopbackAddress(declaredIP)) {
                // UDP包来自回环地址，使用消息中声明的IP
                targetIP = declaredIP;
                logger.info("UDP源IP是回环地址，使用消息声明的IP: {}", targetIP);
            } else if (declaredIP != null && isValidIP(declaredIP)) {
                // 检查两个IP是否在同一子网
                if (isInSameSubnet(sourceIP, declaredIP)) {
                    // 同一子网，使用UDP源IP（更可靠）
                    logger.info("UDP源IP和声明IP在同一子网，使用更可靠的UDP源IP: {}", sourceIP);
                } else {
                    // 不同子网，仍使用UDP源IP
                    logger.warn("UDP源IP({})和声明IP({})不在同一子网，使用UDP源IP", sourceIP, declaredIP);
                }
            } else {
                // 没有有效的声明IP，使用UDP源IP
                logger.info("使用UDP包的真实源IP: {}", sourceIP);
            }
            
            // 验证最终选择的IP
            if (!isValidIP(targetIP)) {
                logger.warn("最终选择的IP地址无效: {}, 回退到UDP源IP: {}", targetIP, sourceIP);
                targetIP = sourceIP;
            }
            
            // 记录发现信息
            this.discoveredRelayHost = targetIP;
            // Host and port are written before serviceFound and the latch. A later matching
            // broadcast that arrives before stop overwrites them.
            this.discoveredRelayPort = port;
            this.serviceFound = true;
            
            logger.info("发现匹配的服务: 会话ID={}, 设备名={}, 最终地址={}:{} (UDP源:{}, 声明:{})", 
                       sessionId, deviceName, targetIP, port, sourceIP, declaredIP);
            
            // 通知等待线程
            discoveryLatch.countDown();
            
        } catch (NumberFormatException e) {
            logger.debug("解析端口号失败: {}", message);
        } catch (Exception e) {
            logger.debug("解析广播消息失败: {} - {}", message, e.getMessage());
        }
    }
    
    /**
     * 检查是否是回环地址
     */
    private boolean isLoopbackAddress(String ip) {
        return ip != null && (
            ip.equals("127.0.0.1") || 
            ip.equals("localhost") ||
            ip.startsWith("127.")
        );
    }
    
    /**
     * 检查两个IP是否在同一子网 (简化实现，假设/24子网)
     */
    private boolean isInSameSubnet(String ip1, String ip2) {
        if (ip1 == null || ip2 == null) {
            return false;
        }
        
        try {
            String[] parts1 = ip1.split("\\.");
            String[] parts2 = ip2.split("\\.");
            
            if (parts1.length != 4 || parts2.length != 4) {
                return false;
            }
            
            // 检查前三段是否相同 (假设/24子网)
            return parts1[0].equals(parts2[0]) && 
                   parts1[1].equals(parts2[1]) && 
                   parts1[2].equals(parts2[2]);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 验证IP地址是否有效
     */
    private boolean isValidIP(String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            return false;
        }
        
        try {
            // getByName also accepts host names and may resolve them through DNS. Only a result
            // that is an IPv4 address passes, and a failed lookup returns false.
            InetAddress addr = InetAddress.getByName(ip.trim());
            // 只支持IPv4
            return addr instanceof Inet4Address;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 停止监听
     */
    public void stop() {
        running.set(false);
        // Can be called more than once, because the closed check skips a second close. The socket
        // is null if listening was never started.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }
    
    /**
     * 获取发现的转发服务器主机地址
     */
    public String getDiscoveredRelayHost() {
        // Holds the value from the last matching message, or null if nothing has ever matched on
        // this instance.
        return discoveredRelayHost;
    }
    
    /**
     * 获取发现的转发服务器端口
     */
    public int getDiscoveredRelayPort() {
        // Stays zero until a matching message has been seen on this instance.
        return discoveredRelayPort;
    }
    
}
