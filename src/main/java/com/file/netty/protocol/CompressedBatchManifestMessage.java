/*
 * Lists the files of a batch before compression and transfer, giving for each file its relative
 * path, size, MD5, last-modified time and a text-or-binary flag, without any file content. The
 * main constructor adds up the sizes and estimates the compression ratio from the mix of text and
 * binary bytes. It multiplies the two into an estimated compressed size. It also marks the
 * manifest as batch 1 of 1 unless the six-argument constructor supplies a position within a split
 * set. These totals are computed once and are not refreshed by later setters.
 */
package com.file.netty.protocol;

import java.io.Serializable;
import java.util.List;

/**
 * 压缩批量文件清单消息
 * 传输文件的元数据，不包含文件内容
 */
public class CompressedBatchManifestMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private int batchId;
    private String batchName;
    private List<BatchFileManifest> files;
    private long totalOriginalSize;         // 批次文件总大小
    private long estimatedCompressedSize;   // 预估压缩后大小
    private double estimatedCompressionRatio; // 预估压缩比
    private int currentBatchIndex;          // 当前批次索引
    private int totalBatches;               // 总批次数
    
    /**
     * 批次文件清单项 - 只包含元数据，不包含实际内容
     */
    public static class BatchFileManifest implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String relativePath;    // 相对路径
        private long fileSize;          // 文件大小（字节）
        private String md5;             // 文件MD5
        private long lastModified;      // 文件最后修改时间
        /**
         * Only this flag steers the estimate: text bytes are weighted at 0.3 and other bytes at
         * 0.8.
         */
        private boolean isTextFile;     // 是否为文本文件（用于压缩预估）
        
        public BatchFileManifest() {}
        
        public BatchFileManifest(String relativePath, long fileSize, String md5, 
                               long lastModified, boolean isTextFile) {
            this.relativePath = relativePath;
            this.fileSize = fileSize;
            this.md5 = md5;
            this.lastModified = lastModified;
            this.isTextFile = isTextFile;
        }
        
        // Getters and Setters
        public String getRelativePath() { return relativePath; }
        public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
        
        public long getFileSize() { return fileSize; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }
        
        public String getMd5() { return md5; }
        public void setMd5(String md5) { this.md5 = md5; }
        
        public long getLastModified() { return lastModified; }
        public void setLastModified(long lastModified) { this.lastModified = lastModified; }
        
        public boolean isTextFile() { return isTextFile; }
        public void setTextFile(boolean textFile) { isTextFile = textFile; }
    }
    
    public CompressedBatchManifestMessage() {
        super(MessageType.COMPRESSED_BATCH_MANIFEST);
    }
    
    public CompressedBatchManifestMessage(String sessionId, int batchId, String batchName, 
                                        List<BatchFileManifest> files) {
        super(MessageType.COMPRESSED_BATCH_MANIFEST, sessionId);
        this.batchId = batchId;
        this.batchName = batchName;
        this.files = files;
        
        // 计算批次统计信息
        this.totalOriginalSize = files.stream().mapToLong(BatchFileManifest::getFileSize).sum();
        this.estimatedCompressionRatio = estimateCompressionRatio(files);
        // The cast drops the fraction: 2000 bytes at a ratio of 0.55 give 1100, and 999 bytes at
        // 0.3 give 299.
        this.estimatedCompressedSize = (long) (totalOriginalSize * estimatedCompressionRatio);
        
        // 默认为单批次
        this.currentBatchIndex = 1;
        this.totalBatches = 1;
    }
    
    public CompressedBatchManifestMessage(String sessionId, int batchId, String batchName, 
                                        List<BatchFileManifest> files, int currentBatchIndex, int totalBatches) {
        // Runs the four-argument constructor first so the totals and estimate are computed before
        // the index and count are overwritten.
        this(sessionId, batchId, batchName, files);
        this.currentBatchIndex = currentBatchIndex;
        this.totalBatches = totalBatches;
    }
    
    /**
     * 基于文件大小和类型预估压缩比
     */
    private double estimateCompressionRatio(List<BatchFileManifest> files) {
        long textFileSize = 0;
        // Splits the total into text and binary bytes so the two can be weighted separately.
        long binaryFileSize = 0;
        
        for (BatchFileManifest file : files) {
            if (file.isTextFile()) {
                textFileSize += file.getFileSize();
            } else {
                binaryFileSize += file.getFileSize();
            }
        }
        
        // 文本文件压缩比约0.3，二进制文件压缩比约0.8
        long totalSize = textFileSize + binaryFileSize;
        // An empty list, or one with only zero-size files, falls back to 0.5, and the estimated
        // size then becomes 0.
        if (totalSize == 0) return 0.5; // 默认压缩比
        
        // Weighted average by bytes: 1000 text and 1000 binary bytes give (300 + 800) / 2000 =
        // 0.55.
        double avgRatio = (textFileSize * 0.3 + binaryFileSize * 0.8) / totalSize;
        // Clamps the result to the range 0.1 to 0.9; with non-negative sizes the average already
        // falls between 0.3 and 0.8.
        return Math.max(0.1, Math.min(0.9, avgRatio)); // 限制在10%-90%之间
    }
    
    // Getters and Setters
    public int getBatchId() { 
        return batchId; 
    }
    
    public void setBatchId(int batchId) { 
        this.batchId = batchId; 
    }
    
    public String getBatchName() { 
        return batchName; 
    }
    
    public void setBatchName(String batchName) { 
        this.batchName = batchName; 
    }
    
    public List<BatchFileManifest> getFiles() { 
        return files; 
    }
    
    public void setFiles(List<BatchFileManifest> files) { 
        // Replacing the list leaves totalOriginalSize, the estimate and the ratio as they were
        // computed for the old list.
        this.files = files; 
    }
    
    public long getTotalOriginalSize() { 
        return totalOriginalSize; 
    }
    
    public void setTotalOriginalSize(long totalOriginalSize) { 
        this.totalOriginalSize = totalOriginalSize; 
    }
    
    public long getEstimatedCompressedSize() { 
        return estimatedCompressedSize; 
    }
    
    public void setEstimatedCompressedSize(long estimatedCompressedSize) { 
        this.estimatedCompressedSize = estimatedCompressedSize; 
    }
    
    public double getEstimatedCompressionRatio() { 
        return estimatedCompressionRatio; 
    }
    
    public void setEstimatedCompressionRatio(double estimatedCompressionRatio) { 
        this.estimatedCompressionRatio = estimatedCompressionRatio; 
    }
    
    public int getCurrentBatchIndex() { 
        return currentBatchIndex; 
    }
    
    public void setCurrentBatchIndex(int currentBatchIndex) { 
        this.currentBatchIndex = currentBatchIndex; 
    }
    
    public int getTotalBatches() { 
        return totalBatches; 
    }
    
    public void setTotalBatches(int totalBatches) { 
        this.totalBatches = totalBatches; 
    }
    
    /**
     * Read live from the list, so unlike the size totals it follows setFiles, and it is 0 for a
     * null list.
     */
    public int getFileCount() {
        return files != null ? files.size() : 0;
    }
}
