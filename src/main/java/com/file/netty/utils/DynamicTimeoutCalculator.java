/*
 * Estimates a network timeout in seconds from a payload size, a transfer type, and either a
 * measured speed or a coarse network class. The four-argument calculateTimeout does the work: it
 * picks a base and a ceiling per type, derives a speed, turns size into seconds, multiplies by a
 * per-type safety factor and clamps the result; the three-argument form delegates with no history.
 * assessNetworkCondition maps measured speeds back onto the enum and formatTimeout renders seconds
 * for display. BatchTransferTimeout is a mutable builder that gathers these inputs for a batch and
 * inflates the size when the batch holds many files.
 */
package com.file.netty.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态超时时间计算器
 * 根据数据量大小和传输类型计算超时时间
 */
public class DynamicTimeoutCalculator {
    
    private static final Logger logger = LoggerFactory.getLogger(DynamicTimeoutCalculator.class);
    
    // 基础超时时间配置（秒）
    private static final int BASE_TIMEOUT = 30;           // 基础超时30秒
    private static final int MIN_TIMEOUT = 15;            // 最小超时15秒
    private static final int MAX_TIMEOUT = 300;           // 最大超时5分钟
    private static final int COMPRESSED_BATCH_MAX_TIMEOUT = 600; // 压缩包最大超时10分钟
    
    // 网络速度估算（MB/s）- 保守估算
    private static final double FAST_NETWORK_SPEED = 10.0;    // 快速网络: 10MB/s
    private static final double MEDIUM_NETWORK_SPEED = 1.0;   // 中等网络: 1MB/s  
    private static final double SLOW_NETWORK_SPEED = 0.1;     // 慢速网络: 0.1MB/s
    
    /**
     * 传输类型枚举
     */
    public enum TransferType {
        SINGLE_FILE,      // 单文件传输
        BATCH_FILE,       // 批次文件传输
        COMPRESSED_BATCH, // 压缩批次传输
        FOLDER_INFO,      // 文件夹信息传输
        HEARTBEAT        // 心跳包
    }
    
    /**
     * 网络状况枚举
     */
    public enum NetworkCondition {
        FAST,      // 快速网络
        MEDIUM,    // 中等网络
        SLOW,      // 慢速网络
        UNKNOWN    // 未知网络条件
    }
    
    /**
     * 计算动态超时时间
     * 
     * @param dataSize 数据大小（字节）
     * @param transferType 传输类型
     * @param networkCondition 网络状况
     * @return 超时时间（秒）
     */
    public static int calculateTimeout(long dataSize, TransferType transferType, NetworkCondition networkCondition) {
        // Passing 0.0 as history makes the speed come from networkCondition alone, because only a
        // positive history is used.
        return calculateTimeout(dataSize, transferType, networkCondition, 0.0);
    }
    
    /**
     * 计算动态超时时间（带历史速度）
     * 
     * @param dataSize 数据大小（字节）
     * @param transferType 传输类型
     * @param networkCondition 网络状况
     * @param historicalSpeedMBps 历史平均速度（MB/s）
     * @return 超时时间（秒）
     */
    public static int calculateTimeout(long dataSize, TransferType transferType, 
                                     NetworkCondition networkCondition, double historicalSpeedMBps) {
        
        // 1. 确定基础和最大限制
        int baseTimeout = BASE_TIMEOUT;
        // transferType must not be null, because switching on a null enum throws
        // NullPointerException. Every non-heartbeat type keeps the 300-second ceiling except
        // COMPRESSED_BATCH, which raises it to 600 below.
        int maxTimeout = MAX_TIMEOUT;
        
        // 特殊情况处理
        switch (transferType) {
            case COMPRESSED_BATCH:
                baseTimeout = 60;  // 压缩包基础60秒
                maxTimeout = COMPRESSED_BATCH_MAX_TIMEOUT; // 最大10分钟
                break;
            case BATCH_FILE:
                baseTimeout = 45;  // 批次传输基础45秒
                break;
            case SINGLE_FILE:
                baseTimeout = 30;  // 单文件基础30秒
                break;
            case FOLDER_INFO:
                baseTimeout = 20;  // 文件夹信息较小，20秒足够
                break;
            case HEARTBEAT:
                // Heartbeats return before size or speed are looked at, so dataSize,
                // networkCondition and the clamps below play no part for them.
                return 10; // 心跳包固定10秒
        }
        
        // 2. 确定网络速度
        double estimatedSpeedMBps;
        // A positive historical speed wins over networkCondition and is scaled to 70% as a margin;
        // zero, negative or NaN history falls through to the enum, where UNKNOWN gets the medium 1
        // MB/s guess.
        if (historicalSpeedMBps > 0) {
            // 使用历史速度，但打个折保守处理
            estimatedSpeedMBps = historicalSpeedMBps * 0.7;
        } else {
            // 根据网络状况估算速度
            switch (networkCondition) {
                case FAST:
                    estimatedSpeedMBps = FAST_NETWORK_SPEED;
                    break;
                case MEDIUM:
                    estimatedSpeedMBps = MEDIUM_NETWORK_SPEED;
                    break;
                case SLOW:
                    estimatedSpeedMBps = SLOW_NETWORK_SPEED;
                    break;
                default:
                    estimatedSpeedMBps = MEDIUM_NETWORK_SPEED; // 默认中等速度
            }
        }
        
        // 3. 计算数据传输时间
        double dataSizeMB = dataSize / (1024.0 * 1024.0);
        // Seconds are rounded up, so any non-empty payload costs at least one second; an empty
        // payload gives 0 and the result is then just the base. Very large sizes saturate the int
        // cast at Integer.MAX_VALUE instead of wrapping, and the ceiling below caps them.
        int estimatedTransferTime = (int) Math.ceil(dataSizeMB / estimatedSpeedMBps);
        
        // 4. 计算安全系数（处理网络波动、系统延迟等）
        double safetyFactor;
        // FOLDER_INFO and SINGLE_FILE share the default factor of 2.5; HEARTBEAT never reaches
        // this switch.
        switch (transferType) {
            case COMPRESSED_BATCH:
                safetyFactor = 4.0; // 压缩包传输安全系数最高
                break;
            case BATCH_FILE:
                safetyFactor = 3.0; // 批次传输安全系数较高
                break;
            default:
                safetyFactor = 2.5; // 标准安全系数
        }
        
        // 5. 计算最终超时时间
        int calculatedTimeout = Math.max(baseTimeout, (int)(estimatedTransferTime * safetyFactor));
        // The per-type base acts as a floor, the per-type ceiling as a cap, and MIN_TIMEOUT as a
        // global floor. Example: BATCH_FILE, 50 MiB, MEDIUM, no history gives ceil(50/1)=50 s,
        // times 3 = 150, which lies between 45 and 300, so the result is 150. A 20 MiB SINGLE_FILE
        // on FAST takes 2 s, times 2.5 = 5, which is raised to the base of 30.
        int finalTimeout = Math.max(MIN_TIMEOUT, Math.min(calculatedTimeout, maxTimeout));
        
        // The guard skips the String.format calls when debug logging is off, since the arguments
        // would otherwise be built on every call.
        if (logger.isDebugEnabled()) {
            logger.debug("动态超时计算 - 数据大小: {}MB, 传输类型: {}, 网络状况: {}, " +
                        "历史速度: {}MB/s, 估算速度: {}MB/s, 估算时间: {}s, " +
                        "安全系数: {}, 最终超时: {}s", 
                        String.format("%.2f", dataSizeMB), transferType, networkCondition,
                        String.format("%.2f", historicalSpeedMBps), String.format("%.2f", estimatedSpeedMBps),
                        estimatedTransferTime, String.format("%.1f", safetyFactor), finalTimeout);
        }
        
        return finalTimeout;
    }
    
    /**
     * 根据实际传输速度评估网络状况
     * 
     * @param averageSpeedMBps 平均传输速度（MB/s）
     * @return 网络状况
     */
    public static NetworkCondition assessNetworkCondition(double averageSpeedMBps) {
        // The thresholds sit at 80% of the fast and medium speed constants and at half of the slow
        // one. Speeds below 0.05 MB/s, including zero, negatives and NaN, map to UNKNOWN, which
        // calculateTimeout treats as medium.
        if (averageSpeedMBps >= 8.0) {
            return NetworkCondition.FAST;
        } else if (averageSpeedMBps >= 0.8) {
            return NetworkCondition.MEDIUM;
        } else if (averageSpeedMBps >= 0.05) {
            return NetworkCondition.SLOW;
        } else {
            return NetworkCondition.UNKNOWN;
        }
    }
    
    /**
     * 计算超时时间的人性化显示
     * 
     * @param timeoutSeconds 超时时间（秒）
     * @return 人性化显示字符串
     */
    public static String formatTimeout(int timeoutSeconds) {
        // Example: 45 gives 45s, 150 gives 2m30s, and 3725 gives 1h2m because leftover seconds are
        // dropped once hours are shown; negative input takes this first branch.
        if (timeoutSeconds < 60) {
            return timeoutSeconds + "s";
        } else if (timeoutSeconds < 3600) {
            int minutes = timeoutSeconds / 60;
            int seconds = timeoutSeconds % 60;
            return String.format("%dm%ds", minutes, seconds);
        } else {
            int hours = timeoutSeconds / 3600;
            int minutes = (timeoutSeconds % 3600) / 60;
            return String.format("%dh%dm", hours, minutes);
        }
    }
    
    /**
     * 批次传输超时计算器
     */
    public static class BatchTransferTimeout {
        private final long totalDataSize;
        private final int fileCount;
        private final TransferType transferType;
        /**
         * With these defaults, calling calculate() without either with-method means no history and
         * UNKNOWN, which yields the medium 1 MB/s estimate.
         */
        private double historicalSpeed = 0.0;
        private NetworkCondition networkCondition = NetworkCondition.UNKNOWN;
        
        public BatchTransferTimeout(long totalDataSize, int fileCount, TransferType transferType) {
            this.totalDataSize = totalDataSize;
            this.fileCount = fileCount;
            this.transferType = transferType;
        }
        
        /**
         * Also overwrites the condition with the assessed one. A later withNetworkCondition call
         * replaces it, but a positive historical speed still decides the speed in
         * calculateTimeout, so the explicit condition then only shows in getDescription and the
         * debug log.
         */
        public BatchTransferTimeout withHistoricalSpeed(double speedMBps) {
            this.historicalSpeed = speedMBps;
            this.networkCondition = assessNetworkCondition(speedMBps);
            return this;
        }
        
        public BatchTransferTimeout withNetworkCondition(NetworkCondition condition) {
            this.networkCondition = condition;
            return this;
        }
        
        /**
         * Batches of more than 100 files are treated as larger by fileCount/1000 of their size to
         * cover per-file overhead, so 500 files totalling 100 MB count as 150 MB. Up to 100 files
         * the size is used unchanged, so going from 100 to 101 files jumps the size by about 10%.
         */
        public int calculate() {
            // 根据文件数量调整超时时间
            long adjustedDataSize = totalDataSize;
            if (fileCount > 100) {
                // 文件很多时增加开销
                adjustedDataSize = (long)(totalDataSize * (1.0 + fileCount / 1000.0));
            }
            
            return calculateTimeout(adjustedDataSize, transferType, networkCondition, historicalSpeed);
        }
        
        /**
         * Recomputes the timeout on each call and shows the unadjusted total size, so the
         * displayed megabytes can be lower than the size the timeout was based on.
         */
        public String getDescription() {
            int timeout = calculate();
            double dataSizeMB = totalDataSize / (1024.0 * 1024.0);
            return String.format("批次传输超时: %s (数据: %.1fMB, 文件: %d个, 网络: %s)",
                    formatTimeout(timeout), dataSizeMB, fileCount, networkCondition);
        }
    }
}
