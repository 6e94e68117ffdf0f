package com.file.netty.utils;

import java.io.IOException;

/**
 * 文件哈希计算工具类
 */
public class FileHashUtil {
    
    /**
     * 计算文件的哈希值
     * 
     * @param filePath 文件路径
     * @return 哈希值
     * @throws IOException 读取失败时抛出
     */
    public static long calculateFileHash(String filePath) throws IOException {
        // 委托给优化版本的文件哈希计算
        return OptimizedFileHashUtil.calculateFileHashOptimized(filePath);
    }
    
    /**
     * 计算文件哈希并返回十六进制字符串形式
     * 
     * @param filePath 文件路径
     * @return 16进制哈希字符串
     * @throws IOException 读取失败时抛出
     */
    public static String calculateFileHashHex(String filePath) throws IOException {
        long hash = calculateFileHash(filePath);
        // Long.toHexString treats the hash as unsigned and drops leading zeros, so the string is 1
        // to 16 lowercase characters, e.g. 255 gives "ff".
        return Long.toHexString(hash);
    }
}
