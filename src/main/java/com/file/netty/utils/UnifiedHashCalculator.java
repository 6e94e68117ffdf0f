/*
 * Produces a hex fingerprint string for a regular file, with results kept in a static cache shared
 * by all callers. calculateFileHash rejects missing paths and directories and returns a fixed
 * constant for empty files. Otherwise it hex-encodes the 64-bit value from OptimizedFileHashUtil
 * and caches it under a key built from path, length and modification time. If that call throws
 * IOException, calculateTraditionalMD5Hash checks the cache, then picks an MD5 scheme by size:
 * whole content up to 64KB, five contiguous segments up to 10MB, and a 256KB head plus 256KB tail
 * beyond that, the last two also mixing in the length. getProcessingStrategy reports the size tier
 * as text without reading content.
 */
package com.file.netty.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一哈希计算工具
 * 优先使用XXHash64算法，失败时降级为按文件大小分层的MD5算法：
 * 1. 小文件：完整内容MD5哈希
 * 2. 中等文件：分段MD5哈希
 * 3. 大文件：头尾采样MD5哈希
 */
public class UnifiedHashCalculator {

    private static final Logger logger = LoggerFactory.getLogger(UnifiedHashCalculator.class);

    // 哈希算法阈值配置
    private static final long TINY_FILE_THRESHOLD = 512; // 512字节：完整MD5哈希（极小文件）
    /**
     * Each threshold is an inclusive upper bound, since every comparison uses <=; a file of
     * exactly 65,536 bytes still takes the full-content branch, while 65,537 bytes moves to
     * segments.
     */
    private static final long SMALL_FILE_THRESHOLD = 64 * 1024; // 64KB：完整MD5哈希（小文件）
    private static final long MEDIUM_FILE_THRESHOLD = 10 * 1024 * 1024; // 10MB：中等文件使用分段算法

    // 性能优化配置
    private static final int BUFFER_SIZE = 64 * 1024; // 64KB缓冲区
    /**
     * Bytes read from each end in the header/tail scheme; files reaching that scheme exceed 10MB,
     * so the two 256KB windows never overlap there.
     */
    private static final int HEADER_TAIL_SIZE = 256 * 1024; // 头尾各256KB采样（大文件使用）
    private static final int SEGMENT_COUNT = 5; // 分段算法段数

    // 预计算哈希缓存（避免重复计算）
    private static final ConcurrentHashMap<String, String> hashCache = new ConcurrentHashMap<>();
    /**
     * Soft cap checked by putCache before each insert; the map itself has no bound.
     */
    private static final long CACHE_MAX_SIZE = 1000; // 最大缓存条目数

    // 0字节文件的预计算MD5哈希值（避免重复计算）
    private static final String EMPTY_FILE_HASH = "d41d8cd98f00b204e9800998ecf8427e";

    /**
     * 计算文件哈希 - 使用XXHash64算法
     *
     * @param file 目标文件
     * @return XXHash64十六进制字符串
     */
    public static String calculateFileHash(File file) {
        // A null file, a missing path or a directory all end here with IllegalArgumentException
        // instead of a hash.
        if (file == null || !file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("无效文件: " + (file != null ? file.getPath() : "null"));
        }

        long fileSize = file.length();

        // 0字节文件的特殊处理 - 使用固定MD5哈希值
        if (fileSize == 0) {
            logger.debug("0字节文件使用固定哈希: {}", file.getName());
            return EMPTY_FILE_HASH;
        }

        // 使用XXHash64算法
        try {
            // Only IOException triggers the MD5 fallback; any runtime exception from this call
            // propagates to the caller.
            long xxhash = OptimizedFileHashUtil.calculateFileHashOptimized(file.getAbsolutePath());
            // Long.toHexString treats the value as unsigned and drops leading zeros, so the result
            // is 1 to 16 characters: 255 becomes "ff", and -1 becomes sixteen 'f' characters.
            String hexHash = Long.toHexString(xxhash);

            // 缓存结果
            String cacheKey = generateCacheKey(file);
            // Stored under the same key format the MD5 fallback reads first, so a later fallback
            // for an unchanged file returns this string.
            putCache(cacheKey, hexHash);

            logger.debug("🚀 XXHash64计算完成: {} -> {}", file.getName(), hexHash);
            return hexHash;

        } catch (IOException e) {
            logger.error("XXHash64计算失败，降级到传统MD5: {}", file.getPath(), e);
            // 降级到传统MD5算法
            return calculateTraditionalMD5Hash(file);
        }
    }

    /**
     * 传统MD5算法 - 作为降级方案
     *
     * @param file 目标文件
     * @return MD5十六进制字符串
     */
    private static String calculateTraditionalMD5Hash(File file) {
        long fileSize = file.length();

        // 检查缓存
        String cacheKey = generateCacheKey(file);
        // Because the key embeds length and modification time, an edited file normally misses and
        // is rehashed rather than served an earlier value.
        String cachedHash = hashCache.get(cacheKey);
        if (cachedHash != null) {
            logger.debug("缓存命中: {}", file.getName());
            return cachedHash;
        }

        // Tiny and small files share calculateFullContentHash and differ only in log wording;
        // their digest is the plain MD5 of the bytes.
        try {
            String hash;

            // 根据文件大小分层处理
            if (fileSize <= TINY_FILE_THRESHOLD) {
                // 极小文件：完整MD5哈希
                hash = calculateFullContentHash(file);
                logger.debug("极小文件完整哈希: {} ({}字节)", file.getName(), fileSize);
            } else if (fileSize <= SMALL_FILE_THRESHOLD) {
                // 小文件：完整MD5哈希
                hash = calculateFullContentHash(file);
                logger.debug("小文件完整哈希: {} ({}KB)", file.getName(), fileSize / 1024);
            } else if (fileSize <= MEDIUM_FILE_THRESHOLD) {
                // 中等文件：分段哈希
                hash = calculateSegmentedHash(file);
                logger.debug("中等文件分段哈希: {} ({}MB)", file.getName(), fileSize / 1024 / 1024);
            } else {
                // 大文件：头尾采样
                hash = calculateHeaderTailHash(file);
                logger.debug("大文件头尾哈希: {} ({}MB)", file.getName(), fileSize / 1024 / 1024);
            }

            // 缓存结果
            putCache(cacheKey, hash);
            return hash;

        } catch (Exception e) {
            // Any failure, I/O or otherwise, yields "error_" plus the current millisecond clock
            // instead of throwing, and nothing is cached, so a retry recomputes.
            logger.error("计算文件哈希失败: {}", file.getPath(), e);
            // 返回基于时间戳的备用哈希
            return "error_" + System.currentTimeMillis();
        }
    }

    /**
     * 判断是否为批次包文件
     */
    private static boolean isBatchTransferFile(File file) {
        String fileName = file.getName();
        // The regex must match the whole name: "batch_42.pack" qualifies, while "batch_.pack" or
        // "x_batch_1.pack" do not.
        return fileName.matches("batch_\\d+\\.pack");
    }

    /**
     * 批次包文件哈希算法
     * <p>
     * 先获取共享文件锁（获取失败时等待50毫秒后重试），再按文件大小选择算法：
     * - 小批次包（≤64KB）：完整MD5哈希
     * - 中批次包（≤10MB）：分段哈希
     * - 大批次包：头尾哈希
     */
    private static String calculateDeterministicHash(File file) {
        long fileSize = file.length();

        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel channel = raf.getChannel();
             FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {

            if (lock == null) {
                logger.warn("无法获取文件锁，等待后重试: {}", file.getName());
                // 短暂等待后重试（同步方式）
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("哈希计算被中断", e);
                }
                return calculateDeterministicHash(file);
            }

            // 根据批次包文件大小选择算法
            if (fileSize <= SMALL_FILE_THRESHOLD) {
                // 小批次包（≤64KB）：完整MD5哈希
                logger.debug("小批次包文件使用完整哈希: {} ({}KB)", file.getName(), fileSize / 1024);
                return calculateFullContentHash(file);
            } else if (fileSize <= MEDIUM_FILE_THRESHOLD) {
                // 中批次包（64KB-10MB）：分段哈希算法
                logger.debug("中批次包文件使用分段哈希: {} ({}MB)", file.getName(), fileSize / 1024 / 1024);
                return calculateSegmentedHash(file);
            } else {
                // 大批次包（>10MB）：头尾哈希算法
                logger.debug("大批次包文件使用头尾哈希: {} ({}MB)", file.getName(), fileSize / 1024 / 1024);
                return calculateHeaderTailHash(file);
            }

        } catch (Exception e) {
            logger.error("计算批次文件哈希失败: {}", file.getPath(), e);
            throw new RuntimeException("批次文件哈希计算失败", e);
        }
    }

    /**
     * 完整内容哈希 - 读取全部内容
     */
    private static String calculateFullContentHash(File file) throws IOException {
        MessageDigest md5 = getMD5Digest();

        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            // read returns -1 only at end of stream; a short read still updates the digest with
            // just the bytes returned.
            while ((bytesRead = bis.read(buffer)) != -1) {
                md5.update(buffer, 0, bytesRead);
            }
        }

        return bytesToHex(md5.digest());
    }

    /**
     * 分段哈希算法
     * <p>
     * 将文件平均分成5段（最后一段包含余下字节），依次定位到每段起始位置读取整段内容，
     * 全部计入同一个MD5摘要，最后附加文件大小。
     */
    private static String calculateSegmentedHash(File file) throws IOException {
        MessageDigest md5 = getMD5Digest();

        long fileSize = file.length();
        // Integer division leaves the remainder to the last segment; for 100,003 bytes segmentSize
        // is 20,000 and the fifth segment spans 80,000 to 100,003.
        long segmentSize = fileSize / SEGMENT_COUNT;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] buffer = new byte[BUFFER_SIZE];

            // 分5段依次读取
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                long segmentStart = i * segmentSize;
                // Each segment ends where the next starts, so the five segments cover every byte
                // in order and the digest input is the full content followed by the 8 length
                // bytes.
                long segmentEnd = (i == SEGMENT_COUNT - 1) ? fileSize : (i + 1) * segmentSize;
                long segmentLength = segmentEnd - segmentStart;

                // 移动到段起始位置
                raf.seek(segmentStart);

                // 读取整段内容
                long bytesToRead = segmentLength;
                while (bytesToRead > 0) {
                    int readSize = (int) Math.min(buffer.length, bytesToRead);
                    int bytesRead = raf.read(buffer, 0, readSize);

                    // Ends the segment early if the file turns out shorter than the length read
                    // before opening.
                    if (bytesRead == -1) {
                        // 文件已到末尾
                        break;
                    }

                    md5.update(buffer, 0, bytesRead);
                    bytesToRead -= bytesRead;
                }
            }
        }

        // 添加文件总大小信息（确保不同大小文件有不同哈希）
        md5.update(longToBytes(fileSize));

        return bytesToHex(md5.digest());
    }

    /**
     * 头尾采样哈希算法
     * 适用于大文件，采样头部和尾部数据
     */
    private static String calculateHeaderTailHash(File file) throws IOException {
        MessageDigest md5 = getMD5Digest();

        long fileSize = file.length();

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] buffer = new byte[BUFFER_SIZE];

            // 1. 读取文件头部
            raf.seek(0);
            // The min keeps header reading within the file; for files above 10MB it is always
            // 262,144 bytes.
            long headerBytes = Math.min(HEADER_TAIL_SIZE, fileSize);

            while (headerBytes > 0) {
                int readSize = (int) Math.min(buffer.length, headerBytes);
                int bytesRead = raf.read(buffer, 0, readSize);

                if (bytesRead == -1) {
                    // 文件已到末尾
                    break;
                }

                md5.update(buffer, 0, bytesRead);
                headerBytes -= bytesRead;
            }

            // 2. 读取文件尾部（仅当头尾不重叠时）
            if (fileSize > HEADER_TAIL_SIZE * 2) {
                // For a 20MB file of 20,971,520 bytes the tail starts at 20,709,376 and runs to
                // the end, so 524,288 sampled bytes plus the 8-byte length form the digest input.
                long tailOffset = fileSize - HEADER_TAIL_SIZE;
                raf.seek(tailOffset);

                long tailBytes = HEADER_TAIL_SIZE;
                while (tailBytes > 0) {
                    int readSize = (int) Math.min(buffer.length, tailBytes);
                    int bytesRead = raf.read(buffer, 0, readSize);

                    if (bytesRead == -1) {
                        // 文件已到末尾
                        break;
                    }

                    md5.update(buffer, 0, bytesRead);
                    tailBytes -= bytesRead;
                }
            }
        }

        // 添加文件大小信息（确保不同大小文件有不同哈希）
        md5.update(longToBytes(fileSize));

        return bytesToHex(md5.digest());
    }


    /**
     * 获取MD5摘要实例
     */
    private static MessageDigest getMD5Digest() {
        try {
            // A fresh instance per call keeps concurrent hashes apart, as MessageDigest holds
            // running state and is not thread-safe.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5算法不可用", e);
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a byte as its unsigned value with zero padding, so -1 gives "ff" and 10
            // gives "0a", making an MD5 digest exactly 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * long转字节数组（低位在前）
     */
    static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Little-endian order: 258 (0x0102) becomes 02 01 followed by six zero bytes.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * 生成缓存键
     */
    private static String generateCacheKey(File file) {
        // Joins absolute path, byte length and modification time with underscores, so the same
        // path after a rewrite gets a new key.
        return file.getAbsolutePath() + "_" + file.length() + "_" + file.lastModified();
    }

    /**
     * 添加到缓存（带大小限制）
     */
    private static void putCache(String key, String hash) {
        // When full, one entry is dropped before the put; the dropped key is whichever the map
        // enumerates first, which follows hash layout rather than insertion time.
        if (hashCache.size() >= CACHE_MAX_SIZE) {
            // 简单清理策略：移除第一个元素
            String oldestKey = hashCache.keys().nextElement();
            hashCache.remove(oldestKey);
        }
        hashCache.put(key, hash);
    }

    /**
     * 清理缓存
     */
    public static void clearCache() {
        hashCache.clear();
        logger.info("哈希缓存已清理");
    }

    /**
     * 获取缓存统计
     */
    public static String getCacheStats() {
        // Shows the current entry count against the cap, for example a count of 12 reads as
        // 12/1000.
        return String.format("缓存大小: %d/%d", hashCache.size(), CACHE_MAX_SIZE);
    }

    /**
     * 获取文件类型和处理策略信息
     *
     * @param file 文件
     * @return 策略描述
     */
    public static String getProcessingStrategy(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return "无效文件";
        }

        long fileSize = file.length();

        // 0字节文件特殊处理
        if (fileSize == 0) {
            return "0字节文件 -> 固定哈希";
        }

        // A batch name only changes the label; both branches use the same 64KB and 10MB
        // boundaries, and the normal branch also separates files up to 512 bytes.
        if (isBatchTransferFile(file)) {
            // 批次包文件
            if (fileSize <= SMALL_FILE_THRESHOLD) {
                return String.format("批次包文件(小) -> 完整MD5哈希 (%s)", formatSize(fileSize));
            } else if (fileSize <= MEDIUM_FILE_THRESHOLD) {
                return String.format("批次包文件(中) -> %d段MD5哈希 (%s)", SEGMENT_COUNT, formatSize(fileSize));
            } else {
                return String.format("批次包文件(大) -> 头尾MD5哈希 (%s)", formatSize(fileSize));
            }
        } else {
            // 普通文件
            if (fileSize <= TINY_FILE_THRESHOLD) {
                return String.format("普通文件(微) -> 完整MD5哈希 (%s)", formatSize(fileSize));
            } else if (fileSize <= SMALL_FILE_THRESHOLD) {
                return String.format("普通文件(小) -> 完整MD5哈希 (%s)", formatSize(fileSize));
            } else if (fileSize <= MEDIUM_FILE_THRESHOLD) {
                return String.format("普通文件(中) -> %d段MD5哈希 (%s)", SEGMENT_COUNT, formatSize(fileSize));
            } else {
                return String.format("普通文件(大) -> 头尾MD5哈希 (%s)", formatSize(fileSize));
            }
        }
    }

    /**
     * 格式化文件大小显示
     */
    private static String formatSize(long size) {
        // Each unit steps at a power of 1024 and keeps one decimal: 1536 gives "1.5KB" and
        // 5,242,880 gives "5.0MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", size / (1024.0 * 1024));
        } else {
            return String.format("%.1fGB", size / (1024.0 * 1024 * 1024));
        }
    }
}
