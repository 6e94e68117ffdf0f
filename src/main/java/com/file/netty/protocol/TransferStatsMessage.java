/*
 * Reports transfer totals, a batch count and a single-file count, tagged TRANSFER_STATS. Both
 * counts are final and set by one of two constructors, one of which also binds a session id.
 * toString prints both counts but not the session id.
 */
package com.file.netty.protocol;

/**
 * 传输统计信息消息
 */
public class TransferStatsMessage extends Message {
    
    private final int totalBatches;
    private final int totalSingleFiles;
    
    /**
     * 构造函数 - 用于创建统计消息（不带sessionId）
     */
    public TransferStatsMessage(int totalBatches, int totalSingleFiles) {
        super(MessageType.TRANSFER_STATS);
        this.totalBatches = totalBatches;
        this.totalSingleFiles = totalSingleFiles;
    }
    
    /**
     * 构造函数 - 用于创建统计消息（带sessionId）
     */
    public TransferStatsMessage(String sessionId, int totalBatches, int totalSingleFiles) {
        super(MessageType.TRANSFER_STATS, sessionId);
        this.totalBatches = totalBatches;
        this.totalSingleFiles = totalSingleFiles;
    }

    public int getTotalBatches() {
        return totalBatches;
    }

    public int getTotalSingleFiles() {
        return totalSingleFiles;
    }

    /**
     * For counts 3 and 5 this yields TransferStatsMessage{totalBatches=3, totalSingleFiles=5}.
     */
    @Override
    public String toString() {
        return String.format("TransferStatsMessage{totalBatches=%d, totalSingleFiles=%d}", 
            totalBatches, totalSingleFiles);
    }
}
