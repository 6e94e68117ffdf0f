/*
 * Configures the Netty relay's memory use and exposes its sizing limits. The static initializer
 * runs once when the class is first loaded: it writes Netty allocator system properties, records
 * the direct-memory cap and logs the result. Netty reads these properties when its allocator and
 * platform classes initialize, so they take effect only if this class loads first. The getters
 * return static values that keep their defaults, except chunkSize, which setChunkSize can change.
 * hasEnoughDirectMemory instead queries Netty's live counters.
 */
package com.file.netty.relay;

import io.netty.util.internal.PlatformDependent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中继服务器配置类
 * 用于处理Netty直接内存配置和监控
 */
public class RelayServerConfig {
    private static final Logger logger = LoggerFactory.getLogger(RelayServerConfig.class);
    
    // 默认最大直接内存：256MB
    private static final long DEFAULT_MAX_DIRECT_MEMORY = 256L * 1024 * 1024;
    
    // 默认传输缓冲区大小
    private static final int DEFAULT_BUFFER_LOW_WATERMARK = 64 * 1024;    // 64KB
    private static final int DEFAULT_BUFFER_HIGH_WATERMARK = 256 * 1024;  // 256KB
    
    // 最大消息大小：20MB
    private static final int DEFAULT_MAX_MESSAGE_SIZE = 20 * 1024 * 1024;
    
    // 默认块大小：1MB
    private static final int DEFAULT_CHUNK_SIZE = 1024 * 1024; // 1MB
    
    // 默认IO线程数
    private static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() * 2;
    
    /**
     * Holds the parsed io.netty.maxDirectMemory value when that property was already set and
     * parses; otherwise it keeps the 256MB default. hasEnoughDirectMemory does not read it.
     */
    private static long maxDirectMemory = DEFAULT_MAX_DIRECT_MEMORY;
    private static int bufferLowWatermark = DEFAULT_BUFFER_LOW_WATERMARK;
    private static int bufferHighWatermark = DEFAULT_BUFFER_HIGH_WATERMARK;
    private static int maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
    /**
     * Public and mutable, so callers can change it directly as well as through setChunkSize, with
     * no bound check either way.
     */
    public static int chunkSize = DEFAULT_CHUNK_SIZE;
    /**
     * Must stay declared above the static block: static initializers run in textual order, and the
     * block sizes the arena counts from this field, which would still be 0 if the block came
     * first.
     */
    private static int ioThreads = DEFAULT_IO_THREADS;
    
    static {
        try {
            // 设置Netty最大直接内存限制
            if (System.getProperty("io.netty.maxDirectMemory") == null) {
                // The default is written only when the property is absent, so a value supplied
                // beforehand wins.
                System.setProperty("io.netty.maxDirectMemory", 
                    String.valueOf(DEFAULT_MAX_DIRECT_MEMORY));
                logger.info("设置Netty最大直接内存为: {}MB", DEFAULT_MAX_DIRECT_MEMORY / (1024 * 1024));
            } else {
                // 如果系统属性已设置，更新读取到的值
                String strValue = System.getProperty("io.netty.maxDirectMemory");
                try {
                    maxDirectMemory = Long.parseLong(strValue);
                    logger.info("使用系统设置的Netty直接内存上限: {}MB", maxDirectMemory / (1024 * 1024));
                } catch (NumberFormatException e) {
                    // An unparsable value leaves the field at the default, but the property is not
                    // rewritten, so Netty still sees the original string.
                    logger.warn("无法解析io.netty.maxDirectMemory: {}, 使用默认值: {}MB", 
                        strValue, DEFAULT_MAX_DIRECT_MEMORY / (1024 * 1024));
                }
            }
            
            // 设置内存池配置
            System.setProperty("io.netty.allocator.type", "pooled");
            // One heap arena and one direct arena per IO thread, so an 8-processor machine gets 16
            // of each.
            System.setProperty("io.netty.allocator.numHeapArenas", String.valueOf(ioThreads));
            System.setProperty("io.netty.allocator.numDirectArenas", String.valueOf(ioThreads));
            System.setProperty("io.netty.allocator.tinyCacheSize", "0");
            System.setProperty("io.netty.allocator.smallCacheSize", "0");
            System.setProperty("io.netty.allocator.normalCacheSize", "0");
            System.setProperty("io.netty.allocator.maxCachedBufferCapacity", "1024");
            System.setProperty("io.netty.allocator.cacheTrimIntervalMillis", "5000");
            
            logger.info("中继服务器配置: 最大直接内存={}MB, 最大消息大小={}MB, 块大小={}KB",
                maxDirectMemory / (1024 * 1024),
                maxMessageSize / (1024 * 1024),
                chunkSize / 1024);
            
            logger.info("系统内存信息: 最大堆内存={}MB, 可用处理器={}",
                Runtime.getRuntime().maxMemory() / (1024 * 1024),
                Runtime.getRuntime().availableProcessors());
                
        } catch (Exception e) {
            // Any failure is logged and swallowed so class loading still succeeds, with the fields
            // at their defaults and any properties not yet reached left unset.
            logger.error("初始化内存配置时出错", e);
        }
    }
    
    /**
     * 检查是否有足够的直接内存
     * 
     * @param needSize 需要的内存大小(字节)
     * @return 是否有足够内存
     */
    public static boolean hasEnoughDirectMemory(int needSize) {
        // Uses Netty's own counters and cap rather than the maxDirectMemory field, which this
        // local shadows.
        long usedDirectMemory = PlatformDependent.usedDirectMemory();
        long maxDirectMemory = PlatformDependent.maxDirectMemory();
        long availableDirectMemory = maxDirectMemory - usedDirectMemory;
        
        // With a 256MB cap, 200MB used and 60MB needed, 56MB is available, so the result is false
        // and a warning is logged.
        boolean hasEnough = availableDirectMemory >= needSize;
        if (!hasEnough) {
            logger.warn("直接内存不足: 需要{}KB, 可用{}KB, 已用{}KB, 最大{}KB",
                needSize / 1024,
                availableDirectMemory / 1024,
                usedDirectMemory / 1024,
                maxDirectMemory / 1024);
        }
        
        return hasEnough;
    }
    
    /**
     * 获取最大直接内存
     */
    public static long getMaxDirectMemory() {
        return maxDirectMemory;
    }
    
    /**
     * 获取缓冲区低水位线
     */
    public static int getBufferLowWatermark() {
        return bufferLowWatermark;
    }
    
    /**
     * 获取缓冲区高水位线
     */
    public static int getBufferHighWatermark() {
        return bufferHighWatermark;
    }
    
    /**
     * 获取最大消息大小
     */
    public static int getMaxMessageSize() {
        return maxMessageSize;
    }
    
    /**
     * 获取块大小
     */
    public static int getChunkSize() {
        return chunkSize;
    }
    
    /**
     * 获取IO线程数
     */
    public static int getIoThreads() {
        return ioThreads;
    }

    public static void setChunkSize(int newChunkSize) {
        // Affects every later read of chunkSize, and the value is stored as given, including zero
        // or negative.
        chunkSize = newChunkSize;
    }
}
