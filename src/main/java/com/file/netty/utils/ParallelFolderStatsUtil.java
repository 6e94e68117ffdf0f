/*
 * Counts the regular files under a folder and sums their sizes, returning both in a FolderStats.
 * One way delegates to FileTransferUtils.getBasicStats. The other walks the tree on the calling
 * thread and sends each Files.size lookup to a fixed thread pool, then adds the results.
 */
package com.file.netty.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

/**
 * 并行文件夹统计工具 - 计算文件夹总大小和文件数
 */
public class ParallelFolderStatsUtil {
    
    /**
     * 文件夹统计结果
     */
    public static class FolderStats {
        private final long totalSize;
        private final int fileCount;
        
        public FolderStats(long totalSize, int fileCount) {
            this.totalSize = totalSize;
            this.fileCount = fileCount;
        }
        
        public long getTotalSize() { return totalSize; }
        public int getFileCount() { return fileCount; }
    }
    
    /**
     * 使用并行流统计（一次遍历同时计算大小和文件数）
     */
    public static FolderStats calculateStatsParallelStream(String folderPath) {
        FileTransferUtils.FolderBasicStats stats = FileTransferUtils.getBasicStats(folderPath);
        return new FolderStats(stats.getTotalSize(), stats.getFileCount());
    }
    
    /**
     * 使用线程池统计，适合大型文件夹
     */
    public static FolderStats calculateStatsThreadPool(String folderPath) {
        ExecutorService pool = Executors.newFixedThreadPool(FileTransferUtils.DEFAULT_THREAD_COUNT);
        try (Stream<Path> paths = Files.walk(Paths.get(folderPath))) {
            List<Future<Long>> sizes = new ArrayList<>();
            // The walk and filtering run on the calling thread; only the size lookups run on the
            // pool, one task per regular file.
            paths.filter(Files::isRegularFile).forEach(file -> sizes.add(pool.submit(() -> Files.size(file))));
            
            long totalSize = 0;
            for (Future<Long> size : sizes) {
                // Futures are read in submission order; if any lookup failed, get throws
                // ExecutionException and the whole call fails with a RuntimeException.
                totalSize += size.get();
            }
            // The file count is the number of submitted tasks, which is the number of regular
            // files found.
            return new FolderStats(totalSize, sizes.size());
        } catch (IOException | ExecutionException e) {
            throw new RuntimeException("计算文件夹统计信息失败: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("计算文件夹统计信息被中断", e);
        } finally {
            // shutdown accepts no new tasks but lets submitted lookups finish, even after an
            // exception.
            pool.shutdown();
        }
    }
}
