/*
 * Writes the same seeded random content to two files and checks that they hash equal, then changes
 * one byte and checks that the hash differs. This runs for a 1000-byte file and for a 3 MiB file
 * changed near its start or near its end.
 */
package com.file.netty.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * 文件哈希：相同内容相同哈希，哈希范围内改动一个字节则哈希不同
 */
class OptimizedFileHashUtilTest {

    @TempDir
    Path dir;

    private long hash(Path file) throws Exception {
        return OptimizedFileHashUtil.calculateFileHashOptimized(file.toString());
    }

    /**
     * 3145728 bytes is 3 * 1024 * 1024; index 3145000 is 728 bytes before the end.
     */
    @ParameterizedTest
    @CsvSource({
        "1000, 500",          // 小文件：全文哈希
        "3145728, 10",        // 大文件：头部
        "3145728, 3145000"    // 大文件：尾部
    })
    void sameContentSameHashAndChangedByteDifferentHash(int size, int changedIndex) throws Exception {
        byte[] content = new byte[size];
        // Seed 42 gives the same bytes for every case, so a and b are identical.
        new Random(42).nextBytes(content);
        Path original = Files.write(dir.resolve("a.bin"), content);
        Path copy = Files.write(dir.resolve("b.bin"), content);
        assertEquals(hash(original), hash(copy));

        // A byte increment wraps 127 to -128, so the byte always changes.
        content[changedIndex]++;
        Path changed = Files.write(dir.resolve("c.bin"), content);
        assertNotEquals(hash(original), hash(changed));
    }
}
