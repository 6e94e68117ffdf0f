/*
 * Creates 50 directories, each with an empty child, and puts one file in d0. It then checks what
 * getEmptyDirectories and countFiles return, comparing open file descriptors before and after the
 * scan.
 */
package com.file.netty.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 文件夹扫描：找出空目录，且不留下打开的目录句柄
 */
class FileTransferUtilsTest {

    @TempDir
    Path tmp;

    private static long openDescriptors() throws IOException {
        // /proc/self/fd lists this process's open descriptors, so this works only on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @Test
    void scanningAFolderFindsEmptyDirectoriesAndLeavesNoDirectoryOpen() throws Exception {
        for (int i = 0; i < 50; i++) {
            Files.createDirectories(tmp.resolve("d" + i + "/e"));
        }
        Files.writeString(tmp.resolve("d0/a.txt"), "a");

        long before = openDescriptors();
        // 99 is the 50 leaf directories e plus d1 to d49, which contain only an empty directory;
        // d0 holds a.txt and is not counted.
        assertEquals(99, FileTransferUtils.getEmptyDirectories(tmp.toFile(), tmp).size());
        assertEquals(1, FileTransferUtils.countFiles(tmp.toString()));
        // Up to 9 extra descriptors are tolerated; a leaked handle per directory would add about
        // 100.
        assertTrue(openDescriptors() - before < 10, "目录句柄未关闭");
    }
}
