/*
 * Computes MD5 hashes for a list of files on a fixed-size thread pool and gathers the outcome into
 * a HashResult. calculateHashesParallel copies and sorts the input, then submits one task per
 * file. Each task retries the hash up to three times and writes into one of two shared concurrent
 * maps, success or error. An atomic counter drives the progress callbacks, which run on worker
 * threads, so callback implementations must tolerate concurrent calls. The caller blocks until
 * every future finishes or times out, and the pool is shut down before the totals are computed.
 */
package com.file.netty.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 并行MD5计算工具类
 * 支持多线程并行计算文件MD5值，大幅提升大量文件的MD5计算性能
 */
public class ParallelHashCalculator {

    private static final Logger logger = LoggerFactory.getLogger(ParallelHashCalculator.class);

    // 默认线程池大小（CPU核心数的2-3倍）
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 cores the default is 16 threads and the cap is 24; with 1 core the floors of 4 and 16
     * apply.
     */
    private static final int DEFAULT_THREAD_COUNT = Math.max(4, CPU_CORES * 2);
    private static final int MAX_THREAD_COUNT = Math.max(16, CPU_CORES * 3);

    // 大文件阈值（1MB）
    private static final long LARGE_FILE_THRESHOLD = 1024 * 1024;

    /**
     * MD5计算进度回调接口
     */
    public interface ProgressCallback {
        /**
         * Called from pool threads before and after each file, so several calls can overlap and
         * completed counts may arrive out of order.
         */
        void onProgress(int completed, int total, String currentFile, long fileSize, long elapsedTime);
        void onFileCompleted(File file, String md5Hash, long calculationTime);
        void onFileError(File file, Exception error);
    }

    /**
     * 并行计算结果
     */
    public static class HashResult {
        /**
         * Both maps are the live concurrent maps the workers filled, handed over without copying;
         * a file appears in at most one of them in the normal flow.
         */
        private final Map<File, String> hashMap;
        private final Map<File, Exception> errorMap;
        private final long totalTimeMs;
        /**
         * Counts every input file, failures included, divided by wall-clock seconds.
         */
        private final double avgSpeed; // 文件/秒

        public HashResult(Map<File, String> hashMap, Map<File, Exception> errorMap,
                         long totalTimeMs, double avgSpeed) {
            this.hashMap = hashMap;
            this.errorMap = errorMap;
            this.totalTimeMs = totalTimeMs;
            this.avgSpeed = avgSpeed;
        }

        public Map<File, String> getHashMap() { return hashMap; }
        public Map<File, Exception> getErrorMap() { return errorMap; }
        public long getTotalTimeMs() { return totalTimeMs; }
        public double getAvgSpeed() { return avgSpeed; }
        public boolean hasErrors() { return !errorMap.isEmpty(); }
        public int getSuccessCount() { return hashMap.size(); }
        public int getErrorCount() { return errorMap.size(); }
    }

    /**
     * 并行计算文件MD5值
     * @param files 要计算MD5的文件列表
     * @param callback 进度回调
     * @return 计算结果
     */
    public static HashResult calculateHashesParallel(List<File> files, ProgressCallback callback) {
        return calculateHashesParallel(files, DEFAULT_THREAD_COUNT, callback);
    }

    /**
     * 并行计算文件MD5值
     * @param files 要计算MD5的文件列表
     * @param threadCount 线程数量
     * @param callback 进度回调
     * @return 计算结果
     */
    public static HashResult calculateHashesParallel(List<File> files, int threadCount, ProgressCallback callback) {
        // Null or empty input returns empty maps, zero time and zero speed without creating a
        // pool, so callbacks never see a total of zero.
        if (files == null || files.isEmpty()) {
            return new HashResult(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), 0, 0.0);
        }

        // 限制线程数量
        threadCount = Math.min(threadCount, MAX_THREAD_COUNT);
        // threadCount must end up at least 1, since ThreadPoolExecutor rejects a maximum pool size
        // below 1.
        threadCount = Math.min(threadCount, files.size()); // 线程数不超过文件数

        long startTime = System.currentTimeMillis();
        // 按文件大小排序，优先处理小文件（快速反馈）
        List<File> sortedFiles = new ArrayList<>(files);
        // Files of 1024 bytes or less go first; the rest are in ascending size order. A missing
        // file reports length 0 and so sorts among the small ones.
        sortedFiles.sort((a, b) -> {
            if (a.length() <= 1024L && b.length() > 1024L) {
                return -1;
            } else if (b.length() <= 1024L && a.length() > 1024L) {
                return 1;
            } else {
                return Long.compare(a.length(), b.length());
            }
        });

        // 并发容器存储结果
        ConcurrentHashMap<File, String> hashMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<File, Exception> errorMap = new ConcurrentHashMap<>();
        AtomicInteger completedCount = new AtomicInteger(0);
        AtomicLong totalHashTime = new AtomicLong(0);

        // 创建线程池
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            threadCount, threadCount, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                // The suffix is the id of whichever thread triggers worker creation, not a
                // per-worker number, so workers can share a name.
                Thread t = new Thread(r, "HashCalculator-" + Thread.currentThread().getId());
                // Daemon workers do not keep the JVM alive if a task hangs after the pool is
                // abandoned.
                t.setDaemon(true);
                return t;
            }
        );

        try {
            // 提交所有MD5计算任务
            List<Future<Void>> futures = new ArrayList<>();

            for (File file : sortedFiles) {
                Future<Void> future = executor.submit(() -> {
                    try {
                        long fileStartTime = System.currentTimeMillis();

                        // 进度回调
                        if (callback != null) {
                            // This pre-hash report passes the count before this file is done, so
                            // the same count can be reported by several files.
                            callback.onProgress(completedCount.get(), files.size(),
                                file.getName(), file.length(), System.currentTimeMillis() - startTime);
                        }

                        // 计算MD5，最多重试3次
                        String md5Hash = null;
                        Exception lastException = null;

                        // Up to three attempts, with a 100 ms pause after the first failure and a
                        // 200 ms pause after the second; no pause follows the last attempt.
                        for (int retry = 0; retry < 3; retry++) {
                            try {
                                md5Hash = FileTransferUtils.calculateFileMD5(file);
                                break;
                            } catch (Exception e) {
                                lastException = e;
                                if (retry < 2) {
                                    try {
                                        Thread.sleep(100 * (retry + 1)); // 递增延迟
                                    } catch (InterruptedException ie) {
                                        // Restores the interrupt flag and stops retrying, so the
                                        // file falls through to the error path with the last
                                        // exception.
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                            }
                        }

                        if (md5Hash != null) {
                            hashMap.put(file, md5Hash);
                            long fileTime = System.currentTimeMillis() - fileStartTime;
                            totalHashTime.addAndGet(fileTime);

                            if (callback != null) {
                                callback.onFileCompleted(file, md5Hash, fileTime);
                            }

                            // The counter is bumped only after the hash is stored, so a progress
                            // report with completed equal to total follows the last stored result.
                            int completed = completedCount.incrementAndGet();
                            if (callback != null) {
                                callback.onProgress(completed, files.size(),
                                    file.getName(), file.length(), System.currentTimeMillis() - startTime);
                            }
                        } else {
                            // The throw is caught just below, which routes retry exhaustion into
                            // errorMap through the same path as any other failure.
                            throw lastException != null ? lastException : new RuntimeException("MD5计算失败");
                        }

                    } catch (Exception e) {
                        errorMap.put(file, e);
                        if (callback != null) {
                            callback.onFileError(file, e);
                        }
                        // Failures also advance the counter, so completed reaches files.size()
                        // even when some hashes fail.
                        completedCount.incrementAndGet();
                        logger.warn("计算文件MD5失败: {} - {}", file.getAbsolutePath(), e.getMessage());
                    }
                    return null;
                });

                futures.add(future);
            }

            // 等待所有任务完成
            for (Future<Void> future : futures) {
                try {
                    // The timeout applies to each get separately, so waits add up across futures;
                    // a timeout cancels only that one task and the loop moves on.
                    future.get(5, TimeUnit.MINUTES); // 每个任务最多等待5分钟
                } catch (TimeoutException e) {
                    logger.error("文件MD5计算超时，取消剩余任务");
                    future.cancel(true);
                } catch (ExecutionException e) {
                    logger.error("文件MD5计算异常", e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("文件MD5计算被中断");
                    future.cancel(true);
                }
            }

        } finally {
            // 关闭线程池
            executor.shutdown();
            try {
                // Waits up to 30 seconds for running tasks after the orderly shutdown, then
                // interrupts whatever is left.
                if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        long totalTime = System.currentTimeMillis() - startTime;
        // Example: 200 files in 4000 ms gives 200 × 1000.0 / 4000 = 50.0 files per second.
        double avgSpeed = totalTime > 0 ? (files.size() * 1000.0 / totalTime) : 0.0;

        logger.info("🔐 并行MD5计算完成: {}个文件, 成功:{}, 失败:{}, 耗时:{}ms, 速度:{}文件/秒, 线程数:{}",
            files.size(), hashMap.size(), errorMap.size(), totalTime, String.format("%.1f", avgSpeed), threadCount);

        return new HashResult(hashMap, errorMap, totalTime, avgSpeed);
    }

    /**
     * 简单的进度回调实现，输出到控制台
     */
    public static class ConsoleProgressCallback implements ProgressCallback {
        private final String prefix;
        /**
         * Starting at 0 makes the first onProgress call always print.
         */
        private long lastProgressTime = 0;
        private static final long PROGRESS_INTERVAL = 2000; // 2秒更新一次进度

        public ConsoleProgressCallback(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public synchronized void onProgress(int completed, int total, String currentFile, long fileSize, long elapsedTime) {
            long now = System.currentTimeMillis();
            // Output is throttled to one line per 2 seconds, but the final call with completed
            // equal to total always prints.
            if (now - lastProgressTime < PROGRESS_INTERVAL && completed < total) {
                return; // 限制更新频率
            }
            lastProgressTime = now;

            double percentage = completed * 100.0 / total;
            // Example: 50 files done after 10000 ms gives 5.0 files per second; with total 200,
            // 150 remain, the estimate is 30 seconds and is printed in seconds because it is under
            // 60.
            double speed = elapsedTime > 0 ? (completed * 1000.0 / elapsedTime) : 0.0;

            // 计算预计剩余时间
            String etaString = "";
            if (speed > 0 && completed > 0) {
                int remaining = total - completed;
                double etaSeconds = remaining / speed;
                if (etaSeconds < 60) {
                    etaString = String.format("| 预计剩余:%.0f秒", etaSeconds);
                } else {
                    etaString = String.format("| 预计剩余:%.1f分钟", etaSeconds / 60);
                }
            }

            System.out.printf("🔐 %s: MD5并行计算 [%d/%d] (%.1f%%) | 速度:%.1f文件/秒 %s\n",
                prefix, completed, total, percentage, speed, etaString);
            System.out.flush();
        }

        @Override
        public void onFileCompleted(File file, String md5Hash, long calculationTime) {
            // Only files whose hash took longer than 1000 ms are reported, which keeps runs with
            // many small files quiet.
            if (calculationTime > 1000) { // 超过1秒的文件输出详细信息
                System.out.printf("🔐 %s: MD5完成 %s (耗时:%.1fs)\n",
                    prefix, file.getName(), calculationTime / 1000.0);
                System.out.flush();
            }
        }

        @Override
        public void onFileError(File file, Exception error) {
            System.out.printf("❌ %s: MD5计算失败 %s - %s\n",
                prefix, file.getName(), error.getMessage());
            System.out.flush();
        }
    }
}
