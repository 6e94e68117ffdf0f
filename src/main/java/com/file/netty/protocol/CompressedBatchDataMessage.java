/*
 * Describes one compressed archive that holds a batch of files: its name, original and compressed
 * sizes, MD5 and file count. It derives a compression ratio from compressed size divided by
 * original size. The constructor and both size setters recompute that ratio, so it stays in step
 * with the sizes. The ratio feeds a readable summary of the space saved and a check of whether
 * compression saved more than 5%.
 */
package com.file.netty.protocol;

/**
 * 压缩批量数据消息
 * 包含压缩包文件信息
 */
public class CompressedBatchDataMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private int batchId;
    private String compressedFileName;  // 压缩文件名
    private long originalSize;          // 原始大小
    private long compressedSize;        // 压缩后大小
    private double compressionRatio;    // 压缩比
    private String compressionMd5;      // 压缩文件的MD5
    private int fileCount;              // 包含的文件数量
    
    public CompressedBatchDataMessage() {
        super(MessageType.COMPRESSED_BATCH_DATA);
    }
    
    public CompressedBatchDataMessage(String sessionId, int batchId, 
                                    String compressedFileName, long originalSize, 
                                    long compressedSize, String compressionMd5, 
                                    int fileCount) {
        super(MessageType.COMPRESSED_BATCH_DATA, sessionId);
        this.batchId = batchId;
        this.compressedFileName = compressedFileName;
        this.originalSize = originalSize;
        this.compressedSize = compressedSize;
        this.compressionMd5 = compressionMd5;
        this.fileCount = fileCount;
        // Example: 1000 original and 400 compressed bytes give 0.4. An original size of 0 gives
        // 1.0 instead of dividing by zero, which reads as no saving.
        this.compressionRatio = originalSize > 0 ? (double) compressedSize / originalSize : 1.0;
    }
    
    /**
     * 获取压缩效果摘要
     */
    public String getCompressionSummary() {
        // With a ratio of 0.4 this is 60.0, shown as 60.0%; a compressed file larger than the
        // original gives a negative saving.
        double savePercentage = (1.0 - compressionRatio) * 100;
        return String.format("%s → %s (%.1f%% 节省)", 
                           formatBytes(originalSize), 
                           formatBytes(compressedSize), 
                           savePercentage);
    }
    
    /**
     * 判断压缩是否有效（节省空间）
     */
    public boolean isCompressionEffective() {
        // A ratio of 0.95 or more, including the 1.0 used for an empty original, counts as not
        // effective.
        return compressionRatio < 0.95; // 节省超过5%认为有效
    }
    
    /**
     * Picks the largest unit the value reaches: 512 gives 512B, 1536 gives 1.5KB, and 3145728
     * gives 3.0MB.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        // The int product 1024*1024*1024 fits in an int, so the comparison with the long value is
        // exact.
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
    
    public String getCompressedFileName() { 
        return compressedFileName; 
    }
    
    public void setCompressedFileName(String compressedFileName) { 
        this.compressedFileName = compressedFileName; 
    }
    
    public long getOriginalSize() { 
        return originalSize; 
    }
    
    public void setOriginalSize(long originalSize) { 
        this.originalSize = originalSize;
        // Recomputes the ratio with the current compressedSize, so setting the two sizes in either
        // order ends with a matching ratio.
        this.compressionRatio = originalSize > 0 ? (double) compressedSize / originalSize : 1.0;
    }
    
    public long getCompressedSize() { 
        return compressedSize; 
    }
    
    public void setCompressedSize(long compressedSize) { 
        this.compressedSize = compressedSize;
        this.compressionRatio = originalSize > 0 ? (double) compressedSize / originalSize : 1.0;
    }
    
    public double getCompressionRatio() { 
        return compressionRatio; 
    }
    
    public void setCompressionRatio(double compressionRatio) { 
        // A ratio set directly holds only until the next call to setOriginalSize or
        // setCompressedSize, which overwrites it.
        this.compressionRatio = compressionRatio; 
    }
    
    public String getCompressionMd5() { 
        return compressionMd5; 
    }
    
    public void setCompressionMd5(String compressionMd5) { 
        this.compressionMd5 = compressionMd5; 
    }
    
    public int getFileCount() { 
        return fileCount; 
    }
    
    public void setFileCount(int fileCount) { 
        this.fileCount = fileCount; 
    }
}
