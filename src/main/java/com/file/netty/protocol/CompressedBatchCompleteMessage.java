/*
 * Carries the outcome of one compressed batch: which batch it was, whether it succeeded, file and
 * byte counts, elapsed time, per-file failure reasons and an error text. The three static
 * factories fill in different subsets of these fields. getProcessingSummary reads the success flag
 * and the failed-file count to choose its text. It calls getProcessingSpeedMBps for the
 * all-success line and getSuccessRate for the partial-success line.
 */
package com.file.netty.protocol;

import java.util.Map;

/**
 * 压缩批量处理完成消息
 */
public class CompressedBatchCompleteMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private int batchId;
    private boolean success;
    private int processedFiles;
    private int failedFiles;
    private long processedSize;
    private long processingTimeMs;
    private Map<String, String> failedFileReasons; // 失败文件及原因
    private String errorMessage;
    
    /**
     * Sets only the message type; every counter stays at zero, success stays false and both the
     * reason map and error text stay null until setters run.
     */
    public CompressedBatchCompleteMessage() {
        super(MessageType.COMPRESSED_BATCH_COMPLETE);
    }
    
    public CompressedBatchCompleteMessage(String sessionId, int batchId, boolean success) {
        super(MessageType.COMPRESSED_BATCH_COMPLETE, sessionId);
        this.batchId = batchId;
        this.success = success;
    }
    
    /**
     * 创建成功处理的消息
     */
    public static CompressedBatchCompleteMessage createSuccess(String sessionId, int batchId, 
                                                              int processedFiles, long processedSize, 
                                                              long processingTimeMs) {
        // failedFiles is left at zero here, so getProcessingSummary takes the all-success branch
        // for messages built this way.
        CompressedBatchCompleteMessage msg = new CompressedBatchCompleteMessage(sessionId, batchId, true);
        msg.setProcessedFiles(processedFiles);
        msg.setProcessedSize(processedSize);
        msg.setProcessingTimeMs(processingTimeMs);
        return msg;
    }
    
    /**
     * 创建失败处理消息
     */
    public static CompressedBatchCompleteMessage createFailure(String sessionId, int batchId, 
                                                              String errorMessage) {
        // Counts, size and time stay zero, so the speed and success-rate helpers return 0.0 and
        // 1.0 for such a message.
        CompressedBatchCompleteMessage msg = new CompressedBatchCompleteMessage(sessionId, batchId, false);
        msg.setErrorMessage(errorMessage);
        return msg;
    }
    
    /**
     * 创建部分成功的消息
     */
    public static CompressedBatchCompleteMessage createPartialSuccess(String sessionId, int batchId,
                                                                     int processedFiles, int failedFiles,
                                                                     long processedSize, long processingTimeMs,
                                                                     Map<String, String> failedFileReasons) {
        // success is true even though some files failed; only failedFiles being non-zero separates
        // this case from a full success in getProcessingSummary.
        CompressedBatchCompleteMessage msg = new CompressedBatchCompleteMessage(sessionId, batchId, true);
        msg.setProcessedFiles(processedFiles);
        msg.setFailedFiles(failedFiles);
        msg.setProcessedSize(processedSize);
        msg.setProcessingTimeMs(processingTimeMs);
        msg.setFailedFileReasons(failedFileReasons);
        return msg;
    }
    
    /**
     * 计算处理速度 (MB/s)
     */
    public double getProcessingSpeedMBps() {
        // Guards the division so a zero elapsed time never divides by zero; an empty batch reports
        // 0.0. For example, 5242880 bytes in 2000 ms gives 5.0 MB over 2.0 s, which is 2.5 MB/s.
        if (processingTimeMs > 0 && processedSize > 0) {
            double sizeInMB = processedSize / 1024.0 / 1024.0;
            double timeInSeconds = processingTimeMs / 1000.0;
            return sizeInMB / timeInSeconds;
        }
        return 0.0;
    }
    
    /**
     * 获取处理成功率
     */
    public double getSuccessRate() {
        // With no files counted at all the rate is reported as 1.0 rather than dividing by zero; 3
        // processed and 1 failed gives 3 / 4 = 0.75.
        int totalFiles = processedFiles + failedFiles;
        return totalFiles > 0 ? (double) processedFiles / totalFiles : 1.0;
    }
    
    /**
     * 获取处理摘要
     */
    public String getProcessingSummary() {
        // The success flag is checked before any count, so a failed message never shows counts or
        // speed, even if they were set.
        if (!success) {
            return errorMessage != null ? "处理失败: " + errorMessage : "处理失败";
        }
        
        if (failedFiles == 0) {
            return String.format("全部成功: %d文件, %.1fMB/s", 
                               processedFiles, getProcessingSpeedMBps());
        } else {
            // The rate is scaled to a percentage and "%%" prints a literal percent sign, so 0.75
            // becomes "75.0%".
            return String.format("部分成功: %d成功/%d失败, %.1f%%成功率", 
                               processedFiles, failedFiles, getSuccessRate() * 100);
        }
    }
    
    // Getters and Setters
    public int getBatchId() { 
        return batchId; 
    }
    
    public void setBatchId(int batchId) { 
        this.batchId = batchId; 
    }
    
    public boolean isSuccess() { 
        return success; 
    }
    
    public void setSuccess(boolean success) { 
        this.success = success; 
    }
    
    public int getProcessedFiles() { 
        return processedFiles; 
    }
    
    public void setProcessedFiles(int processedFiles) { 
        this.processedFiles = processedFiles; 
    }
    
    public int getFailedFiles() { 
        return failedFiles; 
    }
    
    public void setFailedFiles(int failedFiles) { 
        this.failedFiles = failedFiles; 
    }
    
    public long getProcessedSize() { 
        return processedSize; 
    }
    
    public void setProcessedSize(long processedSize) { 
        this.processedSize = processedSize; 
    }
    
    public long getProcessingTimeMs() { 
        return processingTimeMs; 
    }
    
    public void setProcessingTimeMs(long processingTimeMs) { 
        this.processingTimeMs = processingTimeMs; 
    }
    
    public Map<String, String> getFailedFileReasons() { 
        return failedFileReasons; 
    }
    
    /**
     * The map is stored as the given reference, so later changes by the caller show through this
     * message.
     */
    public void setFailedFileReasons(Map<String, String> failedFileReasons) { 
        this.failedFileReasons = failedFileReasons; 
    }
    
    public String getErrorMessage() { 
        return errorMessage; 
    }
    
    public void setErrorMessage(String errorMessage) { 
        this.errorMessage = errorMessage; 
    }
}
