/*
 * Keeps the relay host and port in static fields that start at the public defaults and can be
 * overridden at runtime. isUsingCustomRelay compares the current values against those defaults.
 */
package com.file.netty.config;

/**
 * 中继服务器配置类
 */
public class RelayConfig {
    
    /** 默认公网中继服务器地址 */
    public static final String DEFAULT_PUBLIC_RELAY_HOST = "transfer-node.example";
    
    /** 默认公网中继服务器端口 */
    public static final int DEFAULT_PUBLIC_RELAY_PORT = 8001;
    
    /** 当前使用的中继服务器地址（可动态修改） */
    private static String customRelayHost = DEFAULT_PUBLIC_RELAY_HOST;
    
    /** 当前使用的中继服务器端口（可动态修改） */
    private static int customRelayPort = DEFAULT_PUBLIC_RELAY_PORT;
    
    /**
     * 设置自定义中继服务器地址和端口
     */
    public static void setCustomRelayInfo(String host, int port) {
        // Host and port are checked separately. For example, setCustomRelayInfo(null, 9000) keeps
        // the host but changes the port, and a port of 0 or less is ignored.
        if (host != null && !host.isEmpty()) {
            customRelayHost = host;
        }
        if (port > 0) {
            customRelayPort = port;
        }
    }
    
    /**
     * 获取当前使用的公网中继服务器地址
     */
    public static String getPublicRelayHost() {
        return customRelayHost;
    }
    
    /**
     * 获取当前使用的公网中继服务器端口
     */
    public static int getPublicRelayPort() {
        return customRelayPort;
    }
    
    /**
     * 检查是否使用了自定义中继服务器
     */
    public static boolean isUsingCustomRelay() {
        // True when either value differs from its default; the host comparison is exact and
        // case-sensitive.
        return !customRelayHost.equals(DEFAULT_PUBLIC_RELAY_HOST) || 
               customRelayPort != DEFAULT_PUBLIC_RELAY_PORT;
    }
}
