/*
 * Packs one file with compressBatch and unpacks it with decompressBatch into a target directory
 * that does not exist yet. It then checks that unpacking refuses with an IOException both a plain
 * pack and a ZIP file whose entry path leads outside the target.
 */
package com.file.netty.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 批次包解包：文件写回输出目录，目录之外的路径被拒绝
 */
class BatchCompressorTest {

    @TempDir
    Path tmp;

    @Test
    void packRoundTripsAndEntriesOutsideTheOutputDirectoryAreRefused() throws Exception {
        Path shared = Files.createDirectories(tmp.resolve("shared"));
        Path inside = Files.writeString(shared.resolve("in.txt"), "inside");
        Path outside = Files.writeString(tmp.resolve("out.txt"), "outside");
        // target/dir does not exist yet; the round trip below shows decompressBatch creates it.
        Path target = tmp.resolve("target/dir");

        Path pack = tmp.resolve("ok.pack");
        // Paths in the pack are taken relative to shared, so in.txt comes back as
        // target/dir/in.txt.
        BatchCompressor.compressBatch(List.of(inside.toFile()), shared.toString(), pack.toString(), "{}");
        BatchCompressor.decompressBatch(pack.toString(), target.toString());
        assertArrayEquals(Files.readAllBytes(inside), Files.readAllBytes(target.resolve("in.txt")));

        // 纯打包格式：索引中的路径为 ../out.txt
        Path climbing = tmp.resolve("climbing.pack");
        // Packing accepts a file outside shared; only unpacking is expected to refuse it.
        BatchCompressor.compressBatch(List.of(outside.toFile()), shared.toString(), climbing.toString(), "{}");
        assertThrows(IOException.class, () -> BatchCompressor.decompressBatch(climbing.toString(), target.toString()));

        // ZIP 格式：条目名为 ../zip.txt
        Path zip = tmp.resolve("climbing.zip");
        // An entry with no content is enough; decompressBatch must read ZIP input too and still
        // refuse the name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("../zip.txt"));
        }
        assertThrows(IOException.class, () -> BatchCompressor.decompressBatch(zip.toString(), target.toString()));
        // dir/../out.txt would land at target/out.txt; neither that file nor target/zip.txt may
        // exist after the refusals.
        assertFalse(Files.exists(tmp.resolve("target/out.txt")));
        assertFalse(Files.exists(tmp.resolve("target/zip.txt")));
    }
}
