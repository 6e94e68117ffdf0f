/*
 * Bundles a list of files into one archive and restores such archives into a directory. For any
 * non-empty list, compressBatch writes an uncompressed pack: all file bytes back to back, then an
 * index (start magic, version 1, file count, and each entry's UTF-8 path, size and offset), then
 * an 8-byte index offset and a 4-byte end magic. decompressBatch checks that trailer to choose
 * between the pack reader and a ZIP reader. The ZIP reader copies STORED entries as they are and
 * decodes other entries as length-framed LZ4 blocks. Both directions return result objects with
 * sizes and timings, and the static LZ4 instances are shared by every call.
 */
package com.file.netty.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 超极简批量打包/解包工具类
 * 
 * 设计目标：速度极致，开销极小，无额外功能
 * - 纯打包模式：无压缩，最小元数据开销
 * - 快速解包：简化验证，顺序读取
 */
public class BatchCompressor {

    private static final Logger logger = LoggerFactory.getLogger(BatchCompressor.class);

    // 性能优化：预计算文件CRC32值，避免重复计算
    private static class FileEntry {
        File file;
        String entryName;
        long lastModified;
        /**
         * -1 marks a CRC that was never computed; it is filled only when the ZIP writer packs
         * without compression, because STORED entries need their CRC before the entry is opened.
         */
        long crc32 = -1;
    }

    // 核心组件初始化（只用快速压缩）
    private static final LZ4Factory factory = LZ4Factory.fastestInstance();
    /**
     * The compressor is used only by the ZIP writer's LZ4 branch, and the decompressor only by the
     * ZIP reader for entries that are not STORED; both are static and shared by all calls.
     */
    private static final LZ4Compressor compressor = factory.fastCompressor();
    private static final LZ4SafeDecompressor decompressor = factory.safeDecompressor(); // 使用安全解压缩器

    // 性能优化：统一缓冲区大小常量 - 1MB提升IO性能
    private static final int BUFFER_SIZE = 1024 * 1024; // 1MB

    /**
     * 压缩结果类
     */
    public static class CompressionResult {
        private final String compressedFilePath;
        private final long originalSize;
        private final long compressedSize;
        private final double compressionRatio;
        private final String compressionMd5;
        private final long compressionTimeMs;
        /**
         * True for results built by the pack writer and false for results from the ZIP writer.
         */
        private final boolean usedTinyMode; // 标识是否使用了极简模式

        public CompressionResult(String compressedFilePath, long originalSize, long compressedSize,
                String compressionMd5, long compressionTimeMs, boolean usedTinyMode) {
            this.compressedFilePath = compressedFilePath;
            this.originalSize = originalSize;
            this.compressedSize = compressedSize;
            this.compressionMd5 = compressionMd5;
            this.compressionTimeMs = compressionTimeMs;
            this.usedTinyMode = usedTinyMode;
            // Example: 100 MB packed into 102 MB gives a ratio of 1.02; an empty input gives 1.0
            // so that nothing is divided by zero.
            this.compressionRatio = originalSize > 0 ? (double) compressedSize / originalSize : 1.0;
        }

        // Getters
        public String getCompressedFilePath() {
            return compressedFilePath;
        }

        public long getOriginalSize() {
            return originalSize;
        }

        public long getCompressedSize() {
            return compressedSize;
        }

        public double getCompressionRatio() {
            return compressionRatio;
        }

        public String getCompressionMd5() {
            return compressionMd5;
        }

        public long getCompressionTimeMs() {
            return compressionTimeMs;
        }

        public boolean getUsedTinyMode() {
            return usedTinyMode;
        }

        public double getCompressionSpeedMBps() {
            // Timings are in whole milliseconds, so a very fast run can measure 0; returning 0.0
            // avoids dividing by zero.
            if (compressionTimeMs <= 0)
                return 0.0;
            // Example: 200 MB in 500 ms is 200 / 0.5 = 400 MB/s.
            return (originalSize / 1024.0 / 1024.0) / (compressionTimeMs / 1000.0);
        }

        public String getSummary() {
            // A ratio of 0.75 gives 25.0% saved, while a ratio of 1.02 gives -2, which is shown as
            // "+2.0%" growth.
            double savePercentage = (1.0 - compressionRatio) * 100;
            String saveText = savePercentage > 0 ? 
                    String.format("%.1f%%节省", savePercentage) :
                    String.format("+%.1f%%增大", Math.abs(savePercentage));

            return String.format("%s → %s (%s, %.1fMB/s)",
                    FileTransferUtils.formatBytes(originalSize),
                    FileTransferUtils.formatBytes(compressedSize),
                    saveText,
                    getCompressionSpeedMBps());
        }
    }

    /**
     * 批量打包接口
     * 
     * ✅ 打包速度：无压缩，纯IO操作
     * ✅ 格式统一：纯打包格式，包体+索引+大小
     * 
     * @param files        文件列表
     * @param baseDir      基础目录
     * @param outputPath   输出路径
     * @param metadataJson 元数据JSON
     * @return 压缩结果，如果文件不符合条件返回null，建议使用单文件传输
     * @throws IOException IO异常
     */
    public static CompressionResult compressBatch(List<File> files, String baseDir,
            String outputPath, String metadataJson) throws IOException {
        // 快速决策：是否适合纯打包模式
        if (shouldUsePackMode(files)) {
            // 纯打包模式：无压缩开销
            return simplePackBatch(files, baseDir, outputPath, metadataJson);
        } else {
            // 不适合打包，建议使用单文件传输
            logger.info("📄 文件不满足打包条件，建议使用单文件传输: {} 个文件", files.size());
            // shouldUsePackMode accepts any list with at least one file, so this null is returned
            // only for an empty list, and callers must handle it.
            return null; // 返回null表示应该回退到单文件传输
        }
    }

    /**
     * 已废弃：调用即抛出UnsupportedOperationException
     */
    @Deprecated
    public static CompressionResult packageBatch(List<File> files, String baseDir,
            String outputPath, String metadataJson) throws IOException {
        // Always throws and never writes an output file.
        throw new UnsupportedOperationException("已废弃：请使用单文件传输替代普通打包模式");
    }

    /**
     * 内部方法：压缩批次文件（已废弃）
     *
     */
    @Deprecated
    private static CompressionResult compressBatch(List<File> files, String baseDir,
            String outputPath, String metadataJson, boolean enableCompression) throws IOException {
        // Writes a ZIP whose first entry is batch_metadata.json, followed by the files sorted by
        // relative path; decompressZipBatch reads back both the STORED form and the LZ4 block form
        // written here.
        long startTime = System.currentTimeMillis();
        long totalOriginalSize = 0;

        String modeText = enableCompression ? "压缩" : "打包";
        logger.info("开始{}批次: {} 个文件 → {}", modeText, files.size(), outputPath);

        try (FileOutputStream fos = new FileOutputStream(outputPath);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ZipOutputStream zos = new ZipOutputStream(bos)) {

            // 设置打包/压缩模式
            if (!enableCompression) {
                // STORED becomes the default for every later entry, including the metadata entry,
                // so each entry must carry its size and CRC before putNextEntry.
                zos.setMethod(ZipOutputStream.STORED); // 纯打包模式：文件仍以ZIP格式存储，但内容不压缩
            }

            // 首先写入元数据文件
            ZipEntry metadataEntry = new ZipEntry("batch_metadata.json");
            byte[] metadataBytes = metadataJson.getBytes("UTF-8");

            // ZipOutputStream rejects a STORED entry that lacks its size, compressed size and CRC,
            // so all three are set from the in-memory bytes before the entry is opened.
            if (!enableCompression) {
                // STORED模式需要设置大小和CRC32
                metadataEntry.setSize(metadataBytes.length);
                metadataEntry.setCompressedSize(metadataBytes.length);
                CRC32 crc = new CRC32();
                crc.update(metadataBytes);
                metadataEntry.setCrc(crc.getValue());
            }

            zos.putNextEntry(metadataEntry);
            zos.write(metadataBytes);
            zos.closeEntry();

            // 获取基础目录路径
            Path basePath = Paths.get(baseDir);

            // 创建文件条目列表，预计算CRC32
            List<FileEntry> fileEntries = new ArrayList<>();

            // 并行处理文件，预计算CRC32
            files.parallelStream().forEach(file -> {
                // Paths that are missing or not regular files are skipped without a log line, so
                // the archive can hold fewer files than the list.
                if (!file.exists() || !file.isFile()) {
                    return;
                }

                try {
                    // 计算相对路径
                    Path originalPath = file.toPath();
                    // relativize throws when one path is absolute and the other relative; the
                    // catch below logs that as a warning and leaves the file out of the archive.
                    Path relativePath = basePath.relativize(originalPath);
                    String entryName = relativePath.toString().replace('\\', '/'); // 确保使用/分隔符

                    FileEntry entry = new FileEntry();
                    entry.file = file;
                    entry.entryName = entryName;
                    entry.lastModified = file.lastModified();

                    // 仅在打包模式下需要预计算CRC32
                    if (!enableCompression) {
                        entry.crc32 = FileTransferUtils.calculateFileCRC32(file);
                    }

                    // Parallel-stream threads share this ArrayList, so each add is synchronized;
                    // the adds happen in any order, and the sort by entryName afterwards makes the
                    // archive order repeatable.
                    synchronized (fileEntries) {
                        fileEntries.add(entry);
                    }
                } catch (Exception e) {
                    logger.warn("预处理文件失败: {} - {}", file.getAbsolutePath(), e.getMessage());
                }
            });

            // 排序文件列表，确保传输顺序一致
            fileEntries.sort((a, b) -> a.entryName.compareTo(b.entryName));

            // 添加排序后的文件到压缩包
            for (FileEntry fileEntry : fileEntries) {
                File file = fileEntry.file;
                String entryName = fileEntry.entryName;

                ZipEntry entry = new ZipEntry(entryName);
                entry.setTime(fileEntry.lastModified);

                if (enableCompression) {
                    // 压缩模式：使用LZ4流式压缩
                    zos.putNextEntry(entry);

                    // LZ4流式压缩
                    try (FileInputStream fis = new FileInputStream(file);
                            BufferedInputStream bis = new BufferedInputStream(fis)) {

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead;

                        while ((bytesRead = bis.read(buffer)) != -1) {
                            // Each chunk, up to BUFFER_SIZE, is compressed on its own and framed
                            // as an int original length, an int compressed length, then the
                            // compressed bytes; the ZIP reader walks this same framing block by
                            // block.
                            byte[] compressed = compressor.compress(buffer, 0, bytesRead);

                            // 写入压缩块大小和数据
                            DataOutputStream dos = new DataOutputStream(zos);
                            dos.writeInt(bytesRead); // 原始大小
                            dos.writeInt(compressed.length); // 压缩大小
                            zos.write(compressed); // 压缩数据
                        }
                    }
                } else {
                    // 纯打包模式：直接复制，不压缩
                    entry.setSize(file.length());
                    // The size is read here and the CRC was computed earlier, so the file must not
                    // change in between, or the bytes written will not match the declared entry.
                    entry.setCompressedSize(file.length());
                    entry.setCrc(fileEntry.crc32);
                    zos.putNextEntry(entry);

                    try (FileInputStream fis = new FileInputStream(file);
                            BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE)) {

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead;

                        while ((bytesRead = bis.read(buffer)) != -1) {
                            zos.write(buffer, 0, bytesRead); // 直接写入，不压缩
                        }
                    }
                }

                zos.closeEntry();
                // The total sums file.length() after each copy and serves as the minimum size the
                // finished archive must reach.
                totalOriginalSize += file.length();

                logger.debug("已添加文件到压缩包: {} ({})", entryName, FileTransferUtils.formatBytes(file.length()));
            }
        }

        long compressionTime = System.currentTimeMillis() - startTime;
        File compressedFile = new File(outputPath);
        // The archive is closed by this point; the check waits until its size stops changing and
        // is at least the input total.
        long compressedSize = verifyAndGetFileSize(compressedFile, totalOriginalSize);

        // 计算压缩包MD5
        String compressionMd5 = calculateFileHashSafely(compressedFile);

        // The flag is false because this is the ZIP form, not the pack form.
        CompressionResult result = new CompressionResult(outputPath, totalOriginalSize, compressedSize,
                compressionMd5, compressionTime, false); // 普通打包模式

        logger.info("批次{}完成: {}", modeText, result.getSummary());
        return result;
    }

    // ==================== 极简打包决策和实现 ====================

    /**
     * 快速决策：是否适合纯打包模式 - 只要至少有1个文件就用打包模式
     */
    private static boolean shouldUsePackMode(List<File> files) {
        // Any list with one or more files passes, so this method rejects only an empty list.
        int fileCount = files.size();
        // The total is used only in the log line below and does not affect the decision.
        long totalSize = files.stream().mapToLong(File::length).sum();

        // 只要至少有1个文件就用打包模式
        if (fileCount >= 1) {
            logger.info("🚀 符合打包条件: {} 个文件, 总大小 {} (无文件大小限制)", 
                    fileCount, FileTransferUtils.formatBytes(totalSize));
            return true;
        }

        return false; // 无文件时不打包
    }

    /**
     * 纯打包实现：无压缩，最小格式
     */
    private static CompressionResult simplePackBatch(List<File> files, String baseDir,
                                                    String outputPath, String metadataJson) throws IOException {
        // Example layout for a.txt (3 bytes) and dir/b.bin (5 bytes): data at offsets 0 and 3,
        // index at 8, a 12-byte header, entries of 2+5+16 and 2+9+16 bytes, then a 12-byte
        // trailer, 82 bytes in all.
        long startTime = System.currentTimeMillis();
        long totalOriginalSize = 0;

        logger.info("🚀 使用纯打包模式: {} 个文件（无压缩，极小开销）", files.size());
        System.out.printf("📦 开始打包: %d 个文件...\n", files.size());
        System.out.flush();

        // 打包格式：[文件数据] + [文件索引] + [索引偏移量(8字节)] + [魔数(4字节)]
        List<SimplePackEntry> entries = new ArrayList<>();
        int processedCount = 0;
        int totalFiles = files.size();
        
        try (FileOutputStream fos = new FileOutputStream(outputPath);
             BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
             DataOutputStream dos = new DataOutputStream(bos)) {

            long currentOffset = 0;
            // A 64 KB buffer is reused for every file; the 1 MB BufferedOutputStream below
            // collects the writes.
            byte[] buffer = new byte[64 * 1024]; // 64KB缓冲区

            // 第一步：写入所有文件数据
            for (File file : files) {
                String relativePath = getRelativePath(file, baseDir);
                long fileSize = file.length();
                
                // The entry takes currentOffset, the number of data bytes written so far, so each
                // file's offset is counted from the start of the pack file.
                entries.add(new SimplePackEntry(relativePath, fileSize, currentOffset));
                
                // 快速复制文件数据
                try (FileInputStream fis = new FileInputStream(file)) {
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        dos.write(buffer, 0, bytesRead);
                    }
                }
                
                // Offsets advance by the length read before the copy, so a file must keep its size
                // while it is packed, or every later offset will point to the wrong bytes.
                currentOffset += fileSize;
                totalOriginalSize += fileSize;
                
                // 打包进度（每100个文件及最后一个文件输出一次）
                processedCount++;
                // Example: with 250 files, progress is printed after 100, 200 and 250.
                if (processedCount % 100 == 0 || processedCount == totalFiles) {
                    double progress = processedCount * 100.0 / totalFiles;
                    System.out.printf("📦 打包进度: %d/%d (%.1f%%) - 已处理 %s\n", 
                        processedCount, totalFiles, progress,
                        FileTransferUtils.formatBytes(totalOriginalSize));
                    System.out.flush();
                }
            }

            // 第二步：写入文件索引信息
            long indexOffset = currentOffset;
            
            // 魔数 + 版本 + 文件数量
            dos.writeInt(0x5041434B); // "PACK"
            // The reader rejects anything whose start magic or version differs from what is
            // written here, so both ends must change together.
            dos.writeInt(1); // 版本
            // The count is the input list size, and the loop below writes exactly one index entry
            // per listed file.
            dos.writeInt(files.size()); // 文件数量
            
            // 写入每个文件的索引信息
            for (SimplePackEntry entry : entries) {
                byte[] pathBytes = entry.relativePath.getBytes("UTF-8");
                // The path length is a two-byte prefix, and the reader reads it back with
                // readShort before the path bytes.
                dos.writeShort(pathBytes.length);
                dos.write(pathBytes);
                dos.writeLong(entry.fileSize);
                dos.writeLong(entry.offset);
            }
            
            // 写入索引偏移量和结束魔数
            dos.writeLong(indexOffset);
            // The trailer is the last 12 bytes of the file, an 8-byte index offset then the end
            // magic, and isSimplePackFormat finds it by seeking back from the end.
            dos.writeInt(0x00454E44); // "END"
            
            // 强制刷新到磁盘
            dos.flush();
            bos.flush();
            fos.flush();
            // After flushing the stream chain, sync asks the OS to write the data to the device
            // before the size check and the hash read the file.
            fos.getFD().sync();
        }

        long compressionTime = System.currentTimeMillis() - startTime;
        File packedFile = new File(outputPath);
        // The pack must hold at least the raw data bytes, since the index and trailer only add to
        // them.
        long packedSize = verifyAndGetFileSize(packedFile, totalOriginalSize);

        // 计算包文件MD5
        String packedMd5 = calculateFileHashSafely(packedFile);

        CompressionResult result = new CompressionResult(outputPath, totalOriginalSize, packedSize,
                packedMd5, compressionTime, true); // 纯打包模式

        // Example: 10,000,000 data bytes in a 10,050,000-byte pack give an overhead of 0.5%.
        double overhead = (double)(packedSize - totalOriginalSize) / totalOriginalSize * 100;
        logger.info("🚀 纯打包完成: {} 个文件, {} → {} (+{}% 元数据开销), 耗时: {}ms",
                files.size(),
                FileTransferUtils.formatBytes(totalOriginalSize),
                FileTransferUtils.formatBytes(packedSize),
                String.format("%.1f", overhead),
                compressionTime);

        return result;
    }

    /**
     * 统一的文件大小验证工具方法
     * 确保文件完全写入后再进行大小比较
     */
    private static long verifyAndGetFileSize(File file, long expectedMinSize) throws IOException {
        // Polls up to 10 times, about 5 ms apart (10 ms while the file is missing), and returns
        // once the same size of at least expectedMinSize has been seen 4 times in a row.
        int maxRetries = 10;
        long lastSize = -1;
        int stableCount = 0;

        for (int i = 0; i < maxRetries; i++) {
            if (!file.exists()) {
                if (i < maxRetries - 1) {
                    try {
                        // A missing file on the last attempt skips the sleep and throws right
                        // away.
                        Thread.sleep(10); // 文件不存在时稍微多等一会儿
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before the method gives up with an
                        // IOException.
                        Thread.currentThread().interrupt();
                        throw new IOException("文件验证被中断");
                    }
                    continue;
                }
                throw new IOException("文件不存在: " + file.getAbsolutePath());
            }

            long currentSize = file.length();

            // Example: readings 500, 500, 500, 500 give counts 0, 1, 2, 3, and it returns on the
            // fourth; any change, or a size below the minimum, resets the count.
            if (currentSize == lastSize && currentSize >= expectedMinSize) {
                stableCount++;
                // 需要连续3次相同大小才认为稳定
                if (stableCount >= 3) {
                    logger.debug("文件大小验证成功: {} bytes (预期最小: {} bytes)", currentSize, expectedMinSize);
                    return currentSize;
                }
            } else {
                stableCount = 0; // 重置稳定计数
            }

            lastSize = currentSize;

            // No sleep follows the last reading, since the method throws next.
            if (i < maxRetries - 1) {
                try {
                    Thread.sleep(5); // 5ms间隔检查
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("文件验证被中断");
                }
            }
        }

        // lastSize is the final reading, or -1 if the file never appeared.
        throw new IOException(String.format("文件大小验证失败: 当前大小=%d, 预期最小=%d, 文件=%s",
                lastSize, expectedMinSize, file.getAbsolutePath()));
    }

    /**
     * 安全的文件MD5计算，使用统一的验证机制
     */
    public static String calculateFileHashSafely(File file) {
        // 统一使用UnifiedHashCalculator进行计算
        return UnifiedHashCalculator.calculateFileHash(file);
    }

    // ==================== 极简打包数据结构 ====================

    /**
     * 极简打包条目
     */
    private static class SimplePackEntry {
        /**
         * The path always uses '/' separators, and the offset is counted from byte 0 of the pack
         * file.
         */
        final String relativePath;
        final long fileSize;
        final long offset;
        
        SimplePackEntry(String relativePath, long fileSize, long offset) {
            this.relativePath = relativePath;
            this.fileSize = fileSize;
            this.offset = offset;
        }
    }

    /**
     * 获取文件的相对路径
     */
    private static String getRelativePath(File file, String baseDir) {
        try {
            // Both paths are made absolute and normalized before relativizing; example: base
            // /data/in and file /data/in/sub/x.txt give "sub/x.txt".
            Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            Path relativePath = basePath.relativize(filePath);
            return relativePath.toString().replace('\\', '/');
        } catch (Exception e) {
            // 如果获取相对路径失败，使用文件名
            logger.warn("计算相对路径失败: {}, 使用文件名", file.getName(), e);
            // On failure, such as two paths on different roots, only the bare file name is kept,
            // so two such files with the same name share one index path.
            return file.getName();
        }
    }

    // ==================== 解压缩结果类和解压逻辑 ====================

    /**
     * 解压缩结果类
     */
    public static class DecompressionResult {
        /**
         * Null for pack archives, and for ZIP archives that have no batch_metadata.json entry.
         */
        private final String metadataJson;
        private final int processedFiles;
        private final long totalSize;
        private final long decompressionTimeMs;

        public DecompressionResult(String metadataJson, int processedFiles, long totalSize, long decompressionTimeMs) {
            this.metadataJson = metadataJson;
            this.processedFiles = processedFiles;
            this.totalSize = totalSize;
            this.decompressionTimeMs = decompressionTimeMs;
        }

        public String getMetadataJson() {
            return metadataJson;
        }

        public int getProcessedFiles() {
            return processedFiles;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getDecompressionTimeMs() {
            return decompressionTimeMs;
        }

        public double getDecompressionSpeedMBps() {
            if (decompressionTimeMs <= 0)
                return 0.0;
            // Based on the bytes written out, with the same zero-time guard as the compression
            // result.
            return (totalSize / 1024.0 / 1024.0) / (decompressionTimeMs / 1000.0);
        }
    }

    /**
     * 解压缩批次文件
     *
     * @param compressedFilePath 压缩文件路径
     * @param outputDir          输出目录
     * @return 解压缩结果
     * @throws IOException IO异常
     */
    public static DecompressionResult decompressBatch(String compressedFilePath, String outputDir)
            throws IOException {

        // Creates the output directory first, then picks a reader by checking the file's trailer;
        // anything without the pack trailer is treated as a ZIP.
        logger.info("开始解压缩批次: {} → {}", compressedFilePath, outputDir);

        // 创建输出目录
        Files.createDirectories(Paths.get(outputDir));

        // 🚀 检测文件格式：纯打包 vs 传统ZIP
        if (isSimplePackFormat(compressedFilePath)) {
            logger.info("🚀 检测到纯打包格式，使用SimplePack解包器");
            return decompressSimplePackBatch(compressedFilePath, outputDir);
        } else {
            logger.info("🗃️ 检测到ZIP格式，使用ZIP解压器");
            return decompressZipBatch(compressedFilePath, outputDir);
        }
    }

    /**
     * 解压ZIP格式批次
     */
    private static DecompressionResult decompressZipBatch(String compressedFilePath, String outputDir)
            throws IOException {
        // Reads entries in order: the metadata entry becomes a string, and every other entry
        // becomes a file under outputDir.
        long startTime = System.currentTimeMillis();

        String metadataJson = null;
        int processedFiles = 0;
        long totalSize = 0;

        try (FileInputStream fis = new FileInputStream(compressedFilePath);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ZipInputStream zis = new ZipInputStream(bis)) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();

                // The metadata entry is matched by its exact name and is neither written to disk
                // nor counted in processedFiles.
                if ("batch_metadata.json".equals(entryName)) {
                    // 读取元数据
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    metadataJson = baos.toString("UTF-8");
                    logger.debug("读取元数据: {} 字节", baos.size());
                } else {
                    // 解压文件（路径必须位于输出目录之内）
                    File outputFile = FileTransferUtils.resolveInside(new File(outputDir), entryName);

                    // 确保父目录存在
                    File parentDir = outputFile.getParentFile();
                    // Parent directories are created as needed, so entry names with subdirectories
                    // can be written.
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    try (FileOutputStream fos = new FileOutputStream(outputFile);
                            BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                        // 检查是否为纯打包模式（不压缩）
                        if (entry.getMethod() == ZipEntry.STORED) {
                            // 纯打包模式：直接复制数据，无LZ4解压
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int bytesRead;
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // the end of the archive.
                            while ((bytesRead = zis.read(buffer)) != -1) {
                                bos.write(buffer, 0, bytesRead);
                                totalSize += bytesRead;
                            }
                        } else {
                            // 压缩模式：流式LZ4解压缩
                            DataInputStream dis = new DataInputStream(zis);

                            try {
                                int first;
                                // One byte is read first so that the end of the entry, which
                                // returns -1 here, is seen only between blocks; a header that
                                // stops partway through throws EOFException instead.
                                while ((first = dis.read()) != -1) {
                                    // 读取压缩块元数据（块头被截断时抛出EOFException）
                                    int originalLength = (first << 24) | (dis.readUnsignedByte() << 16) | dis.readUnsignedShort();
                                    int compressedLength = dis.readInt();

                                    // 读取压缩数据
                                    byte[] compressedData = new byte[compressedLength];
                                    int totalRead = 0;
                                    // read may return fewer bytes than asked, so it loops until
                                    // the block is full or the entry ends.
                                    while (totalRead < compressedLength) {
                                        int read = zis.read(compressedData, totalRead, compressedLength - totalRead);
                                        if (read == -1)
                                            break;
                                        totalRead += read;
                                    }

                                    if (totalRead != compressedLength) {
                                        throw new IOException("压缩数据读取不完整: 期望=" + compressedLength + ", 实际=" + totalRead);
                                    }

                                    // 解压缓冲区块 - 使用安全解压缩器
                                    byte[] decompressed = decompressor.decompress(compressedData, originalLength);

                                    bos.write(decompressed);
                                    totalSize += originalLength;
                                }
                            } catch (EOFException e) {
                                throw new IOException("压缩数据被截断: " + entryName, e);
                            }
                        }
                    }

                    // 设置文件时间
                    outputFile.setLastModified(entry.getTime());
                    // Only non-metadata entries are counted, and their modification time is taken
                    // from the ZIP entry.
                    processedFiles++;

                    logger.debug("已解压文件: {} ({})", entryName, FileTransferUtils.formatBytes(outputFile.length()));
                }

                // Closing the entry skips any unread bytes so that the next getNextEntry starts at
                // the following entry.
                zis.closeEntry();
            }
        }

        long decompressionTime = System.currentTimeMillis() - startTime;

        DecompressionResult result = new DecompressionResult(metadataJson, processedFiles, totalSize,
                decompressionTime);

        logger.info("批次解压缩完成: {} 文件, {}, 耗时: {}ms",
                processedFiles, FileTransferUtils.formatBytes(totalSize), decompressionTime);

        return result;
    }

    // ==================== 格式检测与纯打包解包 ====================

    /**
     * 检测文件是否为纯打包格式
     */
    private static boolean isSimplePackFormat(String filePath) throws IOException {
        // Only the trailer and the start magic are checked; the version and index are validated
        // later by the pack reader.
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            
            // 检查文件大小是否足够
            if (raf.length() < 20) { // 至少需要20字节的尾部
                // Files shorter than 20 bytes cannot hold the trailer the seeks below need.
                return false;
            }
            
            // 从文件尾部读取结束魔数
            raf.seek(raf.length() - 4);
            int endMagic = raf.readInt();
            if (endMagic != 0x00454E44) { // "END"
                return false;
            }
            
            // 读取索引偏移量并验证头部魔数
            raf.seek(raf.length() - 12);
            // The 8 bytes just before the end magic hold the index offset written by the pack
            // writer.
            long indexOffset = raf.readLong();
            raf.seek(indexOffset);
            int magic = raf.readInt();
            
            // Both the end magic and the start magic at the index must match before the file is
            // treated as a pack.
            return magic == 0x5041434B; // "PACK"
        }
    }

    /**
     * 纯打包格式解包实现
     */
    private static DecompressionResult decompressSimplePackBatch(String packedFilePath, String outputDir) 
            throws IOException {
        long startTime = System.currentTimeMillis();
        
        int processedFiles = 0;
        long totalSize = 0;
        
        logger.info("🚀 使用纯打包解包模式: {}", packedFilePath);
        
        // 创建输出目录
        Files.createDirectories(Paths.get(outputDir));
        
        try (RandomAccessFile raf = new RandomAccessFile(packedFilePath, "r")) {
            
            // 从文件尾部读取索引偏移量
            raf.seek(raf.length() - 12);
            // The trailer is read again here, since this method opens the file independently of
            // the format check.
            long indexOffset = raf.readLong();
            
            // 读取索引信息
            raf.seek(indexOffset);
            
            // 读取文件头
            int magic = raf.readInt();
            if (magic != 0x5041434B) { // "PACK"
                throw new IOException("无效的纯打包格式");
            }
            
            int version = raf.readInt();
            // Only version 1, the version the writer emits, is accepted.
            if (version != 1) {
                throw new IOException("不支持的版本: " + version);
            }
            
            int fileCount = raf.readInt();
            logger.debug("读取文件头: {} 个文件", fileCount);
            
            // 读取文件索引
            List<SimplePackEntry> entries = new ArrayList<>();
            for (int i = 0; i < fileCount; i++) {
                // Each index entry is a two-byte path length, the UTF-8 path, an 8-byte size and
                // an 8-byte offset, read in the order they were written.
                short pathLength = raf.readShort();
                byte[] pathBytes = new byte[pathLength];
                raf.readFully(pathBytes);
                
                String relativePath = new String(pathBytes, "UTF-8");
                long fileSize = raf.readLong();
                long offset = raf.readLong();
                
                entries.add(new SimplePackEntry(relativePath, fileSize, offset));
            }
            
            // 解包文件（路径兼容：统一使用当前系统分隔符，并创建父目录）
            byte[] buffer = new byte[64 * 1024]; // 64KB缓冲区
            for (SimplePackEntry entry : entries) {
                // Stored '/' separators become the local separator before the path is resolved
                // under outputDir.
                String normalized = entry.relativePath.replace('/', File.separatorChar);
                
                File outputFile = FileTransferUtils.resolveInside(new File(outputDir), normalized);
                File parentDir = outputFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    
                    // 移动到文件数据位置
                    raf.seek(entry.offset);
                    
                    // 复制文件数据
                    long remaining = entry.fileSize;
                    // Exactly fileSize bytes are copied from the entry's offset; if the file ends
                    // sooner, an IOException is thrown and the output file stays partly written.
                    while (remaining > 0) {
                        // Example: 100,000 bytes are copied as 65,536 and then 34,464.
                        int toRead = (int) Math.min(buffer.length, remaining);
                        int bytesRead = raf.read(buffer, 0, toRead);
                        if (bytesRead == -1) {
                            throw new IOException("意外的文件末尾: " + entry.relativePath);
                        }
                        
                        bos.write(buffer, 0, bytesRead);
                        remaining -= bytesRead;
                    }
                }
                
                processedFiles++;
                totalSize += entry.fileSize;
                
                logger.debug("解包文件: {} ({})", entry.relativePath, FileTransferUtils.formatBytes(entry.fileSize));
            }
        }
        
        long decompressionTime = System.currentTimeMillis() - startTime;
        
        logger.info("🚀 纯打包解包完成: {} 个文件, {}, 耗时: {}ms",
                processedFiles, FileTransferUtils.formatBytes(totalSize), decompressionTime);
        
        // The pack format stores no metadata, so the metadata field is null.
        return new DecompressionResult(null, processedFiles, totalSize, decompressionTime);
    }

}
