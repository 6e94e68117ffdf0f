/*
 * Prints console progress for batches of files in one size category. startBatch announces a batch,
 * updateCurrentFile rewrites a single status line, completeBatch replaces that line with the batch
 * result, and complete prints the batch count. Calls should follow that order, since completeBatch
 * reports the index stored by the last startBatch.
 */
package com.file.netty.utils;

/**
 * 批次进度跟踪器 - 在控制台显示批量文件处理进度
 */
public class BatchProgressTracker {
    
    private final FileSizeCategory category;
    private int totalBatches;
    private int completedBatches = 0;
    private int currentBatchIndex;
    private int currentBatchFileCount;
    
    public BatchProgressTracker(FileSizeCategory category, int totalBatches) {
        this.category = category;
        this.totalBatches = totalBatches;
    }
    
    public FileSizeCategory getCategory() {
        return category;
    }
    
    /**
     * 开始一个批次
     */
    public void startBatch(int batchIndex, int fileCount) {
        this.currentBatchIndex = batchIndex;
        this.currentBatchFileCount = fileCount;
        // The total grows when a batch index exceeds it, e.g. starting batch 5 with a total of 4
        // prints 5/5 rather than 5/4.
        totalBatches = Math.max(totalBatches, batchIndex);
        System.out.printf("%s %s批次 %d/%d: %d 个文件%n",
                category.getIcon(), category.getDisplayName(), batchIndex, totalBatches, fileCount);
    }
    
    /**
     * 更新当前处理的文件
     */
    public void updateCurrentFile(int fileIndex, String fileName) {
        // The leading carriage return moves to the start of the line, so each file name overwrites
        // the previous one.
        System.out.printf("\r   处理中 (%d/%d): %s", fileIndex, currentBatchFileCount, fileName);
        System.out.flush();
    }
    
    /**
     * 完成当前批次
     */
    public void completeBatch(int acceptedCount, int skippedCount, int errorCount, long totalBytes) {
        completedBatches++;
        // The erase-line sequence clears leftovers from a longer status line before the summary is
        // printed.
        System.out.printf("\r\033[K✅ 批次 %d 完成: 接受 %d, 跳过 %d, 错误 %d, %s%n",
                currentBatchIndex, acceptedCount, skippedCount, errorCount,
                FileTransferUtils.formatBytes(totalBytes));
    }
    
    /**
     * 完成该类别的所有批次
     */
    public void complete() {
        System.out.printf("%s %s批次处理完成: %d 个批次%n",
                category.getIcon(), category.getDisplayName(), completedBatches);
    }
}
