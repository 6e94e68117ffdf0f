/*
 * Provides static helpers used around file transfer: picking a chunk size from a file length and
 * counting chunks, formatting byte counts, hashing files, resolving paths that must stay inside a
 * base directory, and walking folder trees. Folder walks come in two styles. A recursive
 * File-based walk builds a pre-order list of FileEntryInfo entries with forward-slash relative
 * paths. Files.walk streams, run in parallel with atomic counters, total the sizes and file
 * counts. No mutable static state exists beyond the logger, so the methods can be called in any
 * order; loading the class logs the chunk-size banner once.
 */
package com.file.netty.utils;

import com.file.netty.protocol.FileEntryInfo;
import com.file.netty.protocol.FolderInfoMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件传输工具类
 * 提供文件传输过程中需要的一些通用功能，
 * 如计算最优传输块大小、生成会话ID、文件大小格式化、
 * 文件夹大小与文件数量统计等。
 */
public class FileTransferUtils {


    private static final Logger logger = LoggerFactory.getLogger(FileTransferUtils.class);

    /**
     * 默认块大小：256KB
     */
    public static final int DEFAULT_CHUNK_SIZE = 256 * 1024;

    /**
     * 大文件块大小：1MB，用于大文件传输优化
     */
    public static final int LARGE_FILE_CHUNK_SIZE = 1024 * 1024;

    /**
     * 中等文件块大小：512KB
     */
    public static final int MEDIUM_FILE_CHUNK_SIZE = 512 * 1024;

    /**
     * 大文件阈值：100MB
     */
    public static final long LARGE_FILE_THRESHOLD = 100 * 1024 * 1024;

    /**
     * 中等文件阈值：10MB  
     */
    public static final long MEDIUM_FILE_THRESHOLD = 10 * 1024 * 1024;

    /**
     * 默认线程数
     */
    public static final int DEFAULT_THREAD_COUNT = 4;

    /**
     * 性能优化版本标识
     */
    public static final String PERFORMANCE_VERSION = "v1.4.0-OPTIMIZED";

    /**
     * 处理策略说明使用的最大缓冲区大小：1MB
     */
    private static final int DEFAULT_MAX_BUFFER_SIZE = 1024 * 1024;

    /**
     * 处理策略说明使用的最小缓冲区大小：4KB
     */
    private static final int MIN_BUFFER_SIZE = 4096;

    static {
        // Runs once, when the class is first loaded, so the banner appears a single time per JVM
        // however many helpers are called; 256 * 1024 / 1024 prints 256.
        logger.info("🚀 文件传输性能优化版本: {} - 块大小: {}KB", PERFORMANCE_VERSION, DEFAULT_CHUNK_SIZE / 1024);
    }

    /**
     * 根据文件大小推荐最优块大小
     */
    public static int getOptimalChunkSize(long fileSize) {
        // Thresholds are strict. A file of exactly 100 MB (104857600 bytes) falls through to the
        // 512 KB branch, and exactly 10 MB falls to 256 KB. A 50 MB file gets 512 KB, and zero or
        // negative sizes take the default.
        if (fileSize > LARGE_FILE_THRESHOLD) {
            return LARGE_FILE_CHUNK_SIZE;      // 大文件用1MB
        } else if (fileSize > MEDIUM_FILE_THRESHOLD) {
            return MEDIUM_FILE_CHUNK_SIZE;     // 中等文件用512KB  
        } else {
            return DEFAULT_CHUNK_SIZE;         // 小文件用256KB
        }
    }

    /**
     * 生成会话ID
     */
    public static String generateSessionId() {
        // A random UUID without its four hyphens leaves 32 hex characters, so IDs have a fixed
        // length and contain no separators.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 统一路径格式：将所有路径转换为正斜杠格式
     * 确保跨平台兼容性
     */
    public static String normalizePath(String path) {
        // Null is passed through rather than rejected, so callers may still receive null.
        if (path == null) {
            return null;
        }
        // 将Windows反斜杠转换为正斜杠
        return path.replace('\\', '/');
    }

    /**
     * 解析相对路径，要求结果位于指定目录之内
     */
    public static File resolveInside(File baseDir, String relativePath) throws IOException {
        // new File(baseDir, relativePath) only joins the two; '..' segments and symbolic links are
        // resolved by getCanonicalPath below, so the containment check compares resolved
        // locations. getCanonicalPath can itself throw IOException.
        File target = new File(baseDir, relativePath);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as /data/base2 from passing as inside
        // /data/base, while the equals test separately accepts the base itself, e.g. for a
        // relativePath of '.'. A base that already ends with the separator, like '/', is used as
        // is.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("路径超出目标文件夹: " + relativePath);
        }
        // Returns the joined File, not its canonical form, so callers see the path as given.
        return target;
    }

    /**
     * 计算文件需要的块数
     */
    public static int calculateChunks(long fileSize, int chunkSize) {
        // Empty or negative sizes need no chunks. Otherwise the count rounds up: 614400 bytes (600
        // KB) over 262144-byte chunks is about 2.34, giving 3 chunks with the last one partial.
        if (fileSize <= 0) {
            return 0;
        }
        return (int) Math.ceil((double) fileSize / chunkSize);
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = 0;
        double fileSize = size;

        // Divides by 1024 only while the value is strictly above 1024, and stops at TB. So 1024
        // stays '1024 B', 1536 becomes '1.50 KB', and negative sizes always stay in bytes.
        while (fileSize > 1024 && unitIndex < units.length - 1) {
            fileSize /= 1024;
            unitIndex++;
        }

        // 字节级别不显示小数点，其他级别显示两位小数
        if (unitIndex == 0) {
            return String.format("%.0f %s", fileSize, units[unitIndex]);
        } else {
            // The pattern 0.00 always prints two decimals; exactly 1048576 bytes gives '1024.00
            // KB', because the loop stops once the value reaches 1024.
            DecimalFormat df = new DecimalFormat("0.00");
            return df.format(fileSize) + " " + units[unitIndex];
        }
    }

    /**
     * 计算文件MD5
     * 委托给 UnifiedHashCalculator
     */
    public static String calculateFileMD5(File file) {
        // Returns whatever UnifiedHashCalculator.calculateFileHash produces for the file, with no
        // extra error or null handling here.
        return UnifiedHashCalculator.calculateFileHash(file);
    }

    /**
     * 计算文件CRC32校验和
     */
    public static long calculateFileCRC32(File file) throws IOException {
        CRC32 crc32 = new CRC32();
        
        // Streams the file in 64 KB reads and feeds only the bytes actually read into the CRC, so
        // memory use stays constant whatever the file size. try-with-resources closes both streams
        // even if a read throws, and the IOException propagates to the caller.
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis, 65536)) {
            
            byte[] buffer = new byte[65536]; // 64KB 缓冲区
            int bytesRead;
            
            while ((bytesRead = bis.read(buffer)) != -1) {
                crc32.update(buffer, 0, bytesRead);
            }
        }
        
        // getValue returns the 32-bit checksum in the low bits of a long, so it is never negative;
        // an empty file yields 0.
        return crc32.getValue();
    }


    /**
     * 根据文件大小获取适合的处理策略说明
     *
     * @param file 目标文件
     * @return 处理策略的描述字符串
     * <p>
     * 处理策略说明：
     * 1. 小文件（<=1MB）：全文哈希
     * 2. 大文件（>1MB）：头尾哈希
     */
    public static String getProcessingStrategy(File file) {
        // 验证文件有效性
        if (file == null || !file.exists() || !file.isFile()) {
            // Null, missing paths and directories all return this text instead of throwing.
            return "无效文件";
        }

        // 获取文件大小，决定处理策略
        long fileLength = file.length();

        // 特殊处理：空文件
        if (fileLength == 0) {
            // Zero-length files are reported separately, before the size thresholds apply.
            return "空文件处理";
        }

        // Only builds a description; no hashing happens here. The 1 MB boundary is inclusive, so a
        // file of exactly 1048576 bytes is described as small.
        if (fileLength <= DEFAULT_MAX_BUFFER_SIZE) {
            // 小文件处理策略描述
            long bufferSize = Math.max(
                    MIN_BUFFER_SIZE,
                    Math.min(fileLength, DEFAULT_MAX_BUFFER_SIZE)
            );

            // The reported buffer is the file length clamped to 4 KB..1 MB: a 1000-byte file shows
            // 4096, and a 512000-byte file shows 512000.
            return String.format(
                    "小文件全文哈希 (大小: %d 字节, 缓冲区: %d 字节)",
                    fileLength,
                    bufferSize
            );
        } else {
            // 大文件处理策略描述
            return String.format(
                    "大文件头尾哈希 (大小: %d 字节, 缓冲区: %d 字节)",
                    fileLength,
                    DEFAULT_MAX_BUFFER_SIZE
            );
        }
    }

    /**
     * 确保目录存在
     */
    public static boolean ensureDirectoryExists(String directoryPath) {
        // Returns true when something already exists at the path. Otherwise it returns the result
        // of mkdirs, which also creates missing parents and yields false if creation fails.
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            return directory.mkdirs();
        }
        return true;
    }

    /**
     * 获取文件夹内所有文件条目信息
     */
    public static List<FileEntryInfo> getAllFileEntries(File folder, Path basePath) {
        // Returns an empty list, not null, when the folder is missing or is not a directory.
        List<FileEntryInfo> entries = new ArrayList<>();
        // The walk includes the folder itself as a directory entry. Its path is empty when folder
        // and basePath are the same location; with basePath set to the folder's parent, every path
        // starts with the folder's name.
        if (folder.exists() && folder.isDirectory()) {
            // 打印当前处理的文件夹信息
            logger.info("获取文件条目 - 文件夹: {}, 基础路径: {}", folder.getAbsolutePath(), basePath);

            // 递归获取所有文件和文件夹
            getAllFileEntriesRecursive(folder, basePath, entries);

            // 打印获取到的文件条目
            for (FileEntryInfo entry : entries) {
                logger.debug("文件条目: {}, 大小: {}, 是否文件夹: {}",
                        entry.getRelativePath(), formatFileSize(entry.getFileSize()), entry.isDirectory());
            }
        }
        return entries;
    }

    /**
     * 计算FolderInfoMessage序列化后的实际字节长度
     */
    public static long calculateFolderInfoMessageSize(FolderInfoMessage folderInfoMsg) {
        // Measures the length of standard Java serialization output, including the stream header
        // and class descriptors. FolderInfoMessage and everything it references must be
        // Serializable; otherwise writeObject throws an IOException, which is rethrown as a
        // RuntimeException.
        try {
            // 创建一个ByteArrayOutputStream来捕获序列化后的字节流
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(baos);

            // 序列化对象
            oos.writeObject(folderInfoMsg);
            // Flushing before toByteArray pushes any bytes still buffered in the
            // ObjectOutputStream into baos; without it the count could come up short.
            oos.flush();

            // 获取序列化后的字节数组
            byte[] serializedData = baos.toByteArray();

            // 关闭流
            oos.close();
            baos.close();

            // 返回字节数组的长度
            return serializedData.length;
        } catch (IOException e) {
            // 如果序列化失败，抛出运行时异常
            throw new RuntimeException("计算消息大小失败", e);
        }
    }

    /**
     * 递归获取文件夹内所有文件条目信息
     */
    private static void getAllFileEntriesRecursive(File current, Path basePath, List<FileEntryInfo> entries) {
        // 计算相对于basePath的相对路径
        String relativePath;
        try {
            // 使用relativize方法获取相对路径
            Path currentPath = current.toPath();
            // relativize can throw when basePath and the current path are of different kinds, one
            // absolute and one relative. The catch below then skips this entry together with its
            // whole subtree. A path outside basePath yields '..' segments rather than an error.
            relativePath = basePath.relativize(currentPath).toString();

            // 确保路径使用正斜杠
            relativePath = relativePath.replace('\\', '/');

            // 记录路径计算信息
            logger.debug("处理: {} => 相对路径: {}",
                    current.getAbsolutePath(), relativePath);
        } catch (Exception e) {
            logger.error("计算相对路径失败: {}", current.getAbsolutePath(), e);
            return;
        }

        // Pre-order: a directory's entry is added before any of its children, so each folder
        // appears in the list ahead of the entries inside it. Directories are recorded with size
        // 0, and files with current.length().
        if (current.isDirectory()) {
            // 添加文件夹条目
            entries.add(new FileEntryInfo(relativePath, 0, true));

            // 递归处理子文件夹
            File[] files = current.listFiles();
            // listFiles returns null when the directory cannot be read; such a directory keeps its
            // own entry but contributes no children. Child order follows listFiles, which is not
            // sorted.
            if (files != null) {
                for (File file : files) {
                    getAllFileEntriesRecursive(file, basePath, entries);
                }
            }
        } else {
            // 添加文件条目
            entries.add(new FileEntryInfo(relativePath, current.length(), false));
        }
    }



    /**
     * 使用 Java 8 Stream API 计算文件夹下所有文件的总大小
     *
     * @param folderPath 文件夹路径
     * @return 文件夹总大小 (bytes)
     */
    public static long calculateFolderSize(String folderPath) {
        // 将字符串路径转换为 Path 对象
        Path path = Paths.get(folderPath);

        // 原子变量用于线程安全地累加文件大小
        AtomicLong totalSize = new AtomicLong(0);

        // Files.walk includes the start path, and the parallel forEach runs on several threads,
        // hence the AtomicLong. A file whose size cannot be read is skipped, so the total
        // undercounts instead of failing. A start path that cannot be opened throws an
        // IOException, rethrown below as a RuntimeException.
        try (Stream<Path> paths = Files.walk(path)) {
            // 使用 Files.walk() 递归遍历文件夹
            paths
                    // 并行流
                    .parallel()
                    // 过滤出只读取文件（不包括目录）
                    .filter(Files::isRegularFile)
                    // 对每个文件执行大小累加操作
                    .forEach(file -> {
                        try {
                            // 获取文件大小并累加到总大小中
                            totalSize.addAndGet(Files.size(file));
                        } catch (IOException e) {
                            // 忽略无法访问的文件
                        }
                    });

            // 返回文件夹总大小
            return totalSize.get();
        } catch (IOException e) {
            throw new RuntimeException("计算文件夹大小失败: " + e.getMessage(), e);
        }
    }

    /**
     * 统计文件夹中的文件数量
     *
     * @param folderPath 文件夹路径
     * @return 文件夹中文件的总数
     */
    public static int countFiles(String folderPath) {
        // 将字符串路径转换为 Path 对象
        Path path = Paths.get(folderPath);

        // 原子变量用于线程安全地统计文件
        AtomicInteger fileCount = new AtomicInteger(0);

        // Nothing is read per file here, so unlike calculateFolderSize no per-file errors are
        // swallowed; a folder holding only subdirectories returns 0.
        try (Stream<Path> paths = Files.walk(path)) {
            // 使用 Files.walk() 递归遍历文件夹
            paths
                    // 并行流
                    .parallel()
                    // 过滤出只计算普通文件（排除目录）
                    .filter(Files::isRegularFile)
                    // 对每个文件计数器加一
                    .forEach(file -> fileCount.incrementAndGet());

            // 返回文件总数
            return fileCount.get();
        } catch (IOException e) {
            throw new RuntimeException("计算文件数量失败: " + e.getMessage(), e);
        }
    }

    /**
     * 计算文件夹统计信息 - 使用并行流
     */
    public static ParallelFolderStatsUtil.FolderStats getFolderStats(String folderPath) {
        // 使用并行流计算文件夹统计信息
        return ParallelFolderStatsUtil.calculateStatsParallelStream(folderPath);
    }


    /**
     * 计算大型文件夹统计信息 - 使用线程池
     */
    public static ParallelFolderStatsUtil.FolderStats getLargeFolderStats(String folderPath) {
        // Delegates straight to ParallelFolderStatsUtil.calculateStatsThreadPool, with no error
        // handling added around the call.
        return ParallelFolderStatsUtil.calculateStatsThreadPool(folderPath);
    }
    /**
     * 快速获取文件夹基本统计信息
     * 一次遍历同时计算总大小和文件数
     *
     * @param folderPath 文件夹路径
     * @return 包含总大小和文件数的统计对象
     */
    public static FolderBasicStats getBasicStats(String folderPath) {
        // The timer starts before the walk is opened, so the elapsed time covers the traversal as
        // well as the summing.
        long startTime = System.currentTimeMillis();

        Path path = Paths.get(folderPath);
        // 原子变量，用于线程安全的累加
        AtomicLong totalSize = new AtomicLong(0);
        AtomicInteger fileCount = new AtomicInteger(0);

        try (Stream<Path> paths = Files.walk(path)) {
            // 一次遍历同时计算大小和文件数
            paths
                    .parallel()
                    .filter(Files::isRegularFile)
                    .forEach(file -> {
                        try {
                            long size = Files.size(file);
                            totalSize.addAndGet(size);
                            // The count is incremented only after Files.size succeeds, which keeps
                            // fileCount and totalSize consistent: a file whose size cannot be read
                            // is left out of both.
                            fileCount.incrementAndGet();
                        } catch (IOException e) {
                            // 忽略无法访问的文件
                        }
                    });

            long elapsed = System.currentTimeMillis() - startTime;
            return new FolderBasicStats(totalSize.get(), fileCount.get(), elapsed);
        } catch (IOException e) {
            throw new RuntimeException("获取基本统计信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * 基本统计信息数据类
     */
    public static class FolderBasicStats {
        /**
         * All three fields are final and set only in the constructor, so each instance is a fixed
         * snapshot of one getBasicStats call.
         */
        private final long totalSize;
        private final int fileCount;
        private final long elapsedTimeMs;

        public FolderBasicStats(long totalSize, int fileCount, long elapsedTimeMs) {
            this.totalSize = totalSize;
            this.fileCount = fileCount;
            this.elapsedTimeMs = elapsedTimeMs;
        }

        public long getTotalSize() { return totalSize; }
        public int getFileCount() { return fileCount; }
        public long getElapsedTimeMs() { return elapsedTimeMs; }

        @Override
        public String toString() {
            return String.format("大小: %s, 文件数: %d, 耗时: %d ms",
                    formatBytes(totalSize), fileCount, elapsedTimeMs);
        }

        /**
         * Uses strict less-than thresholds, so 1024 bytes prints '1.00 KB'. It stops at GB, so 2
         * TB prints as '2048.00 GB'. 1024 * 1024 * 1024 still fits in an int.
         */
        private String formatBytes(long bytes) {
            if (bytes < 1024) return bytes + " B";
            if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
            if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 获取默认接收目录 - 使用当前工作目录
     */
    public static String getDefaultReceiveDirectory() {
        // user.dir is the JVM's working directory, so the result depends on where the process was
        // launched.
        String currentWorkDir = System.getProperty("user.dir");
        logger.info("使用当前工作目录保存文件: {}", currentWorkDir);
        return currentWorkDir;
    }

    /**
     * 格式化字节大小
     */
    public static String formatBytes(long bytes) {
        // Same rules as FolderBasicStats.formatBytes. The boundary differs from formatFileSize:
        // 1024 gives '1.00 KB' here but '1024 B' there.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
    
    /**
     * 检测文件夹中的空目录
     * 
     * @param folder 要扫描的文件夹
     * @param basePath 基础路径，用于计算相对路径
     * @return 空目录的相对路径列表
     */
    public static List<String> getEmptyDirectories(File folder, Path basePath) {
        List<String> emptyDirectories = new ArrayList<>();
        
        // The walk below starts from basePath, not folder; folder only decides whether the scan
        // runs and names it in the logs.
        if (folder.exists() && folder.isDirectory()) {
            logger.info("🔍 扫描空目录: {}", folder.getAbsolutePath());
            long startTime = System.currentTimeMillis();
            
            try (Stream<Path> paths = Files.walk(basePath)) {
                // 🚀 递归遍历所有子目录，找出不包含任何文件的目录
                paths
                    .filter(Files::isDirectory)
                    .forEach(dirPath -> {
                        // Two listings are opened because a Stream can be consumed only once;
                        // try-with-resources closes both.
                        try (Stream<Path> entries = Files.list(dirPath); Stream<Path> subPaths = Files.list(dirPath)) {
                            // 检查目录是否不直接包含任何文件
                            boolean isEmpty = entries
                                .noneMatch(filePath -> Files.isRegularFile(filePath));
                            
                            // 再确认一下：目录下的条目必须全部是子目录
                            boolean isCompletelyEmpty = subPaths
                                .allMatch(subPath -> Files.isDirectory(subPath));
                            
                            // A directory qualifies when it directly holds no regular files and
                            // every entry in it is a directory. One with no entries passes, since
                            // allMatch on an empty stream is true. So if a/ contains only an empty
                            // a/b/, both 'a' and 'a/b' are reported.
                            if (isEmpty && isCompletelyEmpty) {
                                // 计算相对路径
                                String relativePath = basePath.relativize(dirPath).toString();
                                relativePath = relativePath.replace('\\', '/');
                                
                                // 排除根目录本身
                                if (!relativePath.isEmpty()) {
                                    emptyDirectories.add(relativePath);
                                    logger.debug("发现空目录: {}", relativePath);
                                }
                            }
                        } catch (IOException e) {
                            // An unreadable directory is logged and skipped, and the scan goes on
                            // with the rest.
                            logger.warn("扫描目录时出错: {}", dirPath, e);
                        }
                    });
            } catch (IOException e) {
                // A failure to open the walk is only logged, so the caller gets whatever was
                // collected, possibly an empty list.
                logger.error("扫描空目录失败: {}", folder.getAbsolutePath(), e);
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            logger.info("✅ 空目录扫描完成，发现 {} 个空目录，耗时 {}ms", emptyDirectories.size(), elapsed);
        }
        
        return emptyDirectories;
    }
}
