/*
 * Ranks relay sources by fixed weights, from 1000 for LOCAL down to 200 for DEFAULT in steps of
 * 200. RelayInfo.getConnectionScore starts from these weights.
 */
package com.file.netty.config;

/**
 * 中继服务器优先级
 */
public enum RelayPriority {
    /** 本地中继 - 最高优先级 */
    LOCAL(1000, "本地中继"),
    
    /** 高优先级 */
    HIGH(800, "高优先级"),
    
    /** 中等优先级 - 默认优先级 */
    MEDIUM(600, "中等优先级"),
    
    /** 低优先级 */
    LOW(400, "低优先级"),
    
    /** 默认公网中继 - 最低优先级 */
    DEFAULT(200, "默认公网中继");
    
    private final int weight;
    private final String description;
    
    RelayPriority(int weight, String description) {
        this.weight = weight;
        this.description = description;
    }
    
    public int getWeight() {
        return weight;
    }
    
    public String getDescription() {
        return description;
    }
    
    @Override
    public String toString() {
        // Prints the description followed by the weight, e.g. "本地中继(1000)" for LOCAL.
        return description + "(" + weight + ")";
    }
}
