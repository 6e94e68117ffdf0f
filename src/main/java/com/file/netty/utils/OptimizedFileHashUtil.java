/*
 * Computes an XXHash64 fingerprint of a file with seed 0. Files up to 1 MB are hashed whole;
 * larger files hash only the first 1 MB, the last 1 MB and the file length, so a change only in
 * the middle gives the same value.
 */
package com.file.netty.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/**
 * 优化的文件哈希计算工具 - XXHash64
 * 小文件（<=1MB）全文哈希，大文件（>1MB）头尾各1MB加文件长度哈希
 */
public class OptimizedFileHashUtil {
    
    private static final int SAMPLE_SIZE = 1024 * 1024; // 1MB
    private static final long SEED = 0;
    private static final XXHashFactory FACTORY = XXHashFactory.fastestInstance();
    
    /**
     * 计算文件的XXHash64值
     */
    public static long calculateFileHashOptimized(String filePath) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r");
             StreamingXXHash64 hash = FACTORY.newStreamingHash64(SEED)) {
            long fileLength = raf.length();
            // Sized to min(length, 1 MB), so an empty file reads and hashes zero bytes.
            byte[] buffer = new byte[(int) Math.min(fileLength, SAMPLE_SIZE)];
            
            raf.readFully(buffer);
            hash.update(buffer, 0, buffer.length);
            
            if (fileLength > SAMPLE_SIZE) {
                // 大文件：再加入尾部1MB和文件长度
                raf.seek(fileLength - SAMPLE_SIZE);
                raf.readFully(buffer);
                hash.update(buffer, 0, buffer.length);
                
                // Adding the length separates large files whose first and last megabytes match but
                // whose sizes differ.
                byte[] lengthBytes = UnifiedHashCalculator.longToBytes(fileLength);
                hash.update(lengthBytes, 0, lengthBytes.length);
            }
            return hash.getValue();
        }
    }
}
