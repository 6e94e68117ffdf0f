/*
 * Answers a compressed batch manifest by telling the sender which files still have to be sent,
 * which were skipped as already present, and which failed. It can also turn down the whole batch
 * with a reason. The required and skipped counts are cached from the lists by the constructor and
 * by the matching setters. The byte totals are not derived at all and must be supplied through
 * setStatistics or their setters. The transfer and summary helpers read these fields to decide
 * whether anything is sent and to report the deduplication saving.
 */
package com.file.netty.protocol;

import java.util.List;
import java.util.Map;

/**
 * 压缩批量文件清单确认消息
 * 包含去重后需要传输的文件列表
 */
public class CompressedBatchManifestAckMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private int batchId;
    private List<String> requiredFiles;     // 需要传输的文件列表（去重后）
    private List<String> skippedFiles;      // 跳过的文件列表
    private Map<String, String> errorFiles; // 处理出错的文件
    
    // 统计信息
    private long requiredTotalSize;         // 需要传输文件的总大小
    private long skippedTotalSize;          // 跳过文件的总大小
    private int requiredCount;              // 需要传输的文件数量
    private int skippedCount;               // 跳过的文件数量
    
    // 处理决策
    private boolean acceptBatch = true;     // 是否接受此批次
    /**
     * Starts as true for both constructors, so only createReject or an explicit
     * setAcceptBatch(false) turns a batch down.
     */
    private String rejectReason;            // 拒绝原因（如果拒绝）
    
    public CompressedBatchManifestAckMessage() {
        super(MessageType.COMPRESSED_BATCH_MANIFEST_ACK);
    }
    
    public CompressedBatchManifestAckMessage(String sessionId, int batchId, 
                                           List<String> requiredFiles, 
                                           List<String> skippedFiles, 
                                           Map<String, String> errorFiles) {
        super(MessageType.COMPRESSED_BATCH_MANIFEST_ACK, sessionId);
        this.batchId = batchId;
        this.requiredFiles = requiredFiles;
        this.skippedFiles = skippedFiles;
        this.errorFiles = errorFiles;
        // Counts are cached at construction, and a null list counts as 0 files.
        this.requiredCount = requiredFiles != null ? requiredFiles.size() : 0;
        this.skippedCount = skippedFiles != null ? skippedFiles.size() : 0;
    }
    
    /**
     * 设置统计信息
     */
    public void setStatistics(long requiredTotalSize, long skippedTotalSize) {
        // The byte totals are taken as given and are not checked against the file lists.
        this.requiredTotalSize = requiredTotalSize;
        this.skippedTotalSize = skippedTotalSize;
    }
    
    /**
     * 创建拒绝消息
     */
    public static CompressedBatchManifestAckMessage createReject(String sessionId, int batchId, String reason) {
        // Uses the no-argument constructor, so a rejection carries null lists and zero counts, and
        // hasFilesToTransfer is false.
        CompressedBatchManifestAckMessage msg = new CompressedBatchManifestAckMessage();
        msg.setSessionId(sessionId);
        msg.setBatchId(batchId);
        msg.setAcceptBatch(false);
        msg.setRejectReason(reason);
        return msg;
    }
    
    /**
     * 判断是否有文件需要传输
     */
    public boolean hasFilesToTransfer() {
        // A rejected batch reports nothing to transfer even when requiredFiles is non-empty.
        return acceptBatch && requiredFiles != null && !requiredFiles.isEmpty();
    }
    
    /**
     * 获取需要传输的文件列表
     */
    public List<String> getFilesToTransfer() {
        // Returns null, not an empty list, whenever there is nothing to transfer, so callers must
        // check for null.
        return hasFilesToTransfer() ? requiredFiles : null;
    }
    
    /**
     * 获取去重统计摘要
     */
    public String getDeduplicationSummary() {
        // Error files are left out of this total; only required and skipped files count.
        int totalFiles = requiredCount + skippedCount;
        if (totalFiles == 0) {
            return "无文件";
        }
        
        // Example: 3 skipped and 1 required give 75.0%, shown as 3/4 files alongside the formatted
        // skippedTotalSize.
        double skipPercentage = (double) skippedCount / totalFiles * 100;
        return String.format("去重: %d/%d文件 (%.1f%%), 节省: %s", 
                           skippedCount, totalFiles, skipPercentage, formatBytes(skippedTotalSize));
    }
    
    /**
     * Same unit steps as the summary in the data message: values below 1024 print as bytes, then
     * KB, MB and GB with one decimal.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / 1024.0 / 1024.0);
        return String.format("%.1fGB", bytes / 1024.0 / 1024.0 / 1024.0);
    }
    
    // Getters and Setters
    public int getBatchId() { 
        return batchId; 
    }
    
    public void setBatchId(int batchId) { 
        this.batchId = batchId; 
    }
    
    public List<String> getRequiredFiles() { 
        return requiredFiles; 
    }
    
    public void setRequiredFiles(List<String> requiredFiles) { 
        this.requiredFiles = requiredFiles;
        // The setter refreshes the cached count so getRequiredCount keeps matching the list.
        this.requiredCount = requiredFiles != null ? requiredFiles.size() : 0;
    }
    
    public List<String> getSkippedFiles() { 
        return skippedFiles; 
    }
    
    public void setSkippedFiles(List<String> skippedFiles) { 
        this.skippedFiles = skippedFiles;
        this.skippedCount = skippedFiles != null ? skippedFiles.size() : 0;
    }
    
    public Map<String, String> getErrorFiles() { 
        return errorFiles; 
    }
    
    public void setErrorFiles(Map<String, String> errorFiles) { 
        this.errorFiles = errorFiles; 
    }
    
    public long getRequiredTotalSize() { 
        return requiredTotalSize; 
    }
    
    public void setRequiredTotalSize(long requiredTotalSize) { 
        this.requiredTotalSize = requiredTotalSize; 
    }
    
    public long getSkippedTotalSize() { 
        return skippedTotalSize; 
    }
    
    public void setSkippedTotalSize(long skippedTotalSize) { 
        this.skippedTotalSize = skippedTotalSize; 
    }
    
    public int getRequiredCount() { 
        return requiredCount; 
    }
    
    public int getSkippedCount() { 
        return skippedCount; 
    }
    
    /**
     * Unlike the required and skipped counts, the error count is read live from the map on each
     * call.
     */
    public int getErrorCount() { 
        return errorFiles != null ? errorFiles.size() : 0; 
    }
    
    public boolean isAcceptBatch() { 
        return acceptBatch; 
    }
    
    public void setAcceptBatch(boolean acceptBatch) { 
        this.acceptBatch = acceptBatch; 
    }
    
    public String getRejectReason() { 
        return rejectReason; 
    }
    
    public void setRejectReason(String rejectReason) { 
        this.rejectReason = rejectReason; 
    }
}
