/*
 * Describes one relay endpoint with a fixed host, port, priority and name, plus mutable failure
 * and health tracking. getConnectionScore folds the priority weight and that health state into one
 * number for ranking, while identity rests on host and port only.
 */
package com.file.netty.config;

/**
 * 中继服务器信息
 */
public class RelayInfo {
    
    /** 中继服务器地址 */
    private final String host;
    
    /** 中继服务器端口 */
    private final int port;
    
    /** 优先级 */
    private final RelayPriority priority;
    
    /** 服务器名称 */
    private final String name;
    
    /** 最后一次连接成功时间 */
    private long lastConnectTime = 0;
    
    /** 连接失败次数 */
    private int failureCount = 0;
    
    /** 是否健康 */
    private boolean isHealthy = true;
    
    public RelayInfo(String host, int port, RelayPriority priority) {
        this(host, port, priority, host + ":" + port);
    }
    
    public RelayInfo(String host, int port, RelayPriority priority, String name) {
        this.host = host;
        this.port = port;
        this.priority = priority;
        this.name = name;
    }
    
    // Getters
    public String getHost() { return host; }
    public int getPort() { return port; }
    public RelayPriority getPriority() { return priority; }
    public String getName() { return name; }
    public long getLastConnectTime() { return lastConnectTime; }
    public int getFailureCount() { return failureCount; }
    public boolean isHealthy() { return isHealthy; }
    
    /**
     * 更新连接成功状态
     */
    public void updateLastConnectTime() {
        this.lastConnectTime = System.currentTimeMillis();
    }
    
    /**
     * 增加失败次数
     */
    public void incrementFailureCount() {
        this.failureCount++;
        // The third failure marks the relay unhealthy, and it stays unhealthy until
        // resetFailureCount. updateLastConnectTime does not clear failures.
        if (failureCount >= 3) {
            this.isHealthy = false;
        }
    }
    
    /**
     * 重置失败次数
     */
    public void resetFailureCount() {
        this.failureCount = 0;
        this.isHealthy = true;
    }
    
    /**
     * 获取连接优先级评分（用于排序）
     */
    public int getConnectionScore() {
        // A MEDIUM relay (600) with three failures is unhealthy and scores 600 - 100 - 30 = 470. A
        // DEFAULT relay (200) with ten failures scores 200 - 100 - 100 = 0, and any lower result
        // is clamped to 0.
        int score = priority.getWeight();
        if (!isHealthy) {
            score -= 100; // 不健康的服务器降低优先级
        }
        score -= failureCount * 10; // 失败次数影响评分
        return Math.max(score, 0);
    }
    
    @Override
    public String toString() {
        return String.format("RelayInfo{%s, priority=%s, healthy=%s, failures=%d}", 
                           name, priority, isHealthy, failureCount);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RelayInfo relayInfo = (RelayInfo) o;
        // Priority, name and health are ignored, so entries with the same host and port but
        // different priorities are equal. hashCode uses the same two fields to stay consistent
        // with this.
        return port == relayInfo.port && host.equals(relayInfo.host);
    }
    
    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }
}
