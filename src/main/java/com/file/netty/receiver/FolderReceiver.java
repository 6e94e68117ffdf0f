/*
 * Receives a folder through a relay server and rebuilds it under saveDir, skipping files whose
 * local copies already match. start connects to a relay, falling back once to the public one,
 * joins the session and blocks until the channel closes. Messages reach handleMessage: folder info
 * sets the root and replays file infos that came early; each file info gets a dedup check that
 * replies with a skip or with an opened, ready file; chunks are written by position, then verified
 * and acknowledged. Plain batches and compressed packages have their own manifest and
 * decompression paths. Shared counters, maps and flags are touched from the event loop, check
 * threads, the batch executor and the monitor threads.
 */
package com.file.netty.receiver;

import com.file.netty.codec.CodecFactory;
import com.file.netty.config.RelayConfig;
import com.file.netty.protocol.BatchFileAckMessage;
import com.file.netty.protocol.BatchFileInfoMessage;
import com.file.netty.protocol.CompressedBatchCompleteMessage;
import com.file.netty.protocol.CompressedBatchDataMessage;
import com.file.netty.protocol.CompressedBatchManifestAckMessage;
import com.file.netty.protocol.CompressedBatchManifestMessage;
import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.FileChunkMessage;
import com.file.netty.protocol.FileInfoMessage;
import com.file.netty.protocol.FileSkipMessage;
import com.file.netty.protocol.FolderCompleteAckMessage;
import com.file.netty.protocol.FolderCompleteMessage;
import com.file.netty.protocol.FolderInfoAckMessage;
import com.file.netty.protocol.FolderInfoMessage;
import com.file.netty.protocol.HeartbeatMessage;
import com.file.netty.protocol.JoinMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageType;
import com.file.netty.protocol.TransferAckMessage;
import com.file.netty.protocol.TransferStatsMessage;
import com.file.netty.utils.BatchCompressor;
import com.file.netty.utils.BatchProgressTracker;
import com.file.netty.utils.DynamicTimeoutCalculator;
import com.file.netty.utils.FileSizeCategory;
import com.file.netty.utils.FileTransferUtils;
import com.file.netty.utils.UnifiedHashCalculator;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * shutdown shuts down the final compressedBatchExecutor, and nothing recreates it. After shutdown,
 * this instance can no longer process compressed manifests or packages, so a new transfer needs a
 * new instance.
 */
public class FolderReceiver {
    private static final Logger logger = LoggerFactory.getLogger(FolderReceiver.class);

    /**
     * connectToRelay overwrites host and port with the relay it actually reached. After a fallback
     * they hold the public relay's address, not the one passed to the constructor.
     */
    private String host;
    private int port;
    /**
     * This is the parent of the received folder. Every output path is built as saveDir, then
     * folderName, then the file's relative path.
     */
    private final String saveDir;
    /**
     * connectToRelay replaces this on each successful connect, and setExistingConnection can set
     * it directly. waitForTransferCompletion re-reads it after every close so it can follow a
     * relay switch.
     */
    private Channel channel;
    /**
     * The join request and most acks use this value. Some replies, such as the manifest ack and
     * the package ready ack, use the session ID carried by the incoming message instead.
     */
    private String sessionId;
    /**
     * start creates this group. connectToRelay hands it to the bootstrap, so calling it before
     * start fails and returns false.
     */
    private EventLoopGroup group;
    /**
     * The latch has a count of one. sessionJoined releases it on a successful join and
     * onCodeInvalid releases it on a rejected code. If neither happens, start stops waiting after
     * 30 seconds.
     */
    private CountDownLatch connectionLatch;
    
    // 文件夹信息
    private String folderName;
    /**
     * This is the file count announced in folder info. It serves only as the denominator of
     * overall progress, for example received plus skipped plus one out of totalFiles. Nothing uses
     * it to decide that the transfer is complete.
     */
    private int totalFiles;
    /**
     * This is the announced folder size. The final average speed divides this whole figure, and
     * the folder-complete ack reports it minus skippedSize.
     */
    private long totalSize;
    /**
     * This is the folder-level chunk size from folder info. Chunk offsets instead use each file's
     * own chunkSize from its file info, batch entry or package size.
     */
    private int chunkSize;
    
    // 空目录列表
    private List<String> emptyDirectories;
    
    // 文件接收状态
    private static class FileMetadata {
        /**
         * This is the key under which the entry sits in fileMetadataMap. For a compressed package
         * it is the package name, not a path under the folder.
         */
        String relativePath;
        long fileSize;
        /**
         * A zero value makes handleFileChunk drop every chunk for this entry. It also excludes the
         * entry from the chunk-0 search for a new file.
         */
        int totalChunks;
        /**
         * This is the stride between chunk offsets: chunk i is written at i times chunkSize. It
         * must therefore equal the size the sender used to split the file.
         */
        int chunkSize;
        /**
         * Both the stream and its channel are opened only when the file is ready to receive. The
         * close methods null them, so closing an entry twice does nothing the second time.
         */
        FileOutputStream fos;
        FileChannel fileChannel;
        /**
         * This records the chunk indexes actually written, and a duplicate index collapses into
         * one key. isFileCompletelyReceived compares its size and keys with totalChunks.
         */
        ConcurrentHashMap<Integer, Boolean> receivedChunks = new ConcurrentHashMap<>();
        /**
         * This counter goes up once per successful write. handleFileChunk compares it with
         * totalChunks to detect the final chunk and to compute progress percentages.
         */
        AtomicInteger chunksReceived = new AtomicInteger(0);
        /**
         * This is the resolved output location. For a compressed package it is a temporary file
         * under java.io.tmpdir, outside the received folder.
         */
        File file;
        CountDownLatch transferLatch;
        /**
         * This is the hash announced by the sender. A null or empty value disables the comparison
         * in onFileReceived, and the file is then accepted as it is.
         */
        String expectedMd5;
        /**
         * Once this is true, isCompleted reports the entry finished. handleFileChunk then routes
         * further chunks to other entries instead of continuing to write this one.
         */
        boolean hasError = false; // 标记文件是否传输错误
        /**
         * This is set on the first written chunk, or at creation for batch and package entries,
         * and zero means not started. It is the base for speed, ETA and elapsed-time figures.
         */
        long startTime = 0; // 文件传输开始时间戳

        // 批次相关属性
        boolean isBatchFile = false; // 是否为从批次包中拆分的文件
        /**
         * This flag excludes the entry from both fallback searches in handleFileChunk, so its
         * chunks arrive only while it is currentProcessingFile. It also selects the package-style
         * progress and completion lines.
         */
        boolean isCompressedPackage = false; // 是否为压缩包文件

        public FileMetadata(String relativePath, long fileSize, int totalChunks, int chunkSize, String expectedMd5) {
            this.relativePath = relativePath;
            this.fileSize = fileSize;
            this.totalChunks = totalChunks;
            this.chunkSize = chunkSize;
            this.expectedMd5 = expectedMd5;
            this.transferLatch = new CountDownLatch(totalChunks);
        }
        
        /**
         * An entry counts as finished once every chunk is counted or an error is flagged. A failed
         * entry therefore counts as finished for routing even though its data is incomplete.
         */
        public boolean isCompleted() {
            return chunksReceived.get() >= totalChunks || hasError;
        }
    }
    
    // 文件接收状态
    private Map<String, FileMetadata> fileMetadataMap = new ConcurrentHashMap<>();
    /**
     * This counter covers verified files, newly created empty files and files closed with an error
     * by onFileReceived. It also gets every file a decompressed batch reports as extracted.
     */
    private AtomicInteger filesReceived = new AtomicInteger(0);
    /**
     * Several dedup paths increment this counter: single-file skips, plain batch skips and
     * compressed manifest skips. Progress figures add it to filesReceived.
     */
    private final AtomicInteger skippedFiles = new AtomicInteger(0); // 跳过的文件数
    private final AtomicLong skippedSize = new AtomicLong(0); // 跳过的文件总大小

    // 中继服务器自动发现
    private boolean autoDiscoverRelay = true;
    /**
     * start consults this pair only when autoDiscoverRelay is true and both values are set. It
     * then tries them before falling back to the public relay.
     */
    private String discoveredRelayHost = null;
    private int discoveredRelayPort = -1;
    /**
     * start or switchToPublicRelay sets this after a successful connect. The connection monitor
     * switches relays on a timeout only while this flag is true.
     */
    private boolean isUsingLocalRelay = false;  // 标记是否正在使用本地中继
    /**
     * Once this is true, switchToPublicRelay returns without doing anything. A dropped public
     * connection therefore never leads to a reconnect through that method.
     */
    private boolean isUsingPublicRelay = false; // 标记是否正在使用公网中继
    
    // 跟踪文件夹信息接收状态
    private volatile boolean folderInfoReceived = false;

    // 跟踪传输完成状态，防止连接关闭时触发重发
    private volatile boolean transferCompleted = false;
    
    // 跟踪连接状态
    private volatile boolean connectionActive = false;
    /**
     * switchToPublicRelay checks this flag so that a rejected pairing code does not trigger a
     * reconnect while the process is exiting.
     */
    private volatile boolean codeInvalid = false; // 标记配对码是否无效
    /**
     * This flag makes handleFolderComplete run its body only once, even if the sender repeats the
     * folder-complete message.
     */
    private volatile boolean folderCompleteHandled = false; // 标记是否已处理过文件夹完成消息
    
    // 待完成的异步文件检查数量
    private final AtomicInteger pendingFileChecks = new AtomicInteger(0);
    
    // 批次处理相关
    private final Map<Integer, List<BatchFileInfoMessage.BatchFileEntry>> activeBatches = new ConcurrentHashMap<>();
    /**
     * A new tracker replaces this whenever a batch's dominant size category differs from the
     * current tracker's category. The old tracker is completed first.
     */
    private BatchProgressTracker batchProgressTracker;
    /**
     * These are per-category batch counters. Each batch gets its number within its own category
     * for the tracker display.
     */
    private final Map<FileSizeCategory, AtomicInteger> categoryBatchCounters = new ConcurrentHashMap<>();
    
    // 压缩批次处理相关
    private final Map<Integer, CompressedBatchManifestMessage> activeCompressedBatches = new ConcurrentHashMap<>();
    /**
     * This pool of four threads is shared by manifest dedup checks and package decompression. At
     * most four such jobs run at once and the rest queue.
     */
    private final ExecutorService compressedBatchExecutor = Executors.newFixedThreadPool(4);

    // 批次包文件跳过优化
    private final Set<String> batchProcessedFiles = ConcurrentHashMap.newKeySet();

    // 文件哈希缓存 - 提升重复传输检测性能
    private static final Map<String, String> fileHashCache = new ConcurrentHashMap<>();
    /**
     * Once the shared cache holds this many keys, new hashes are still computed but no longer
     * stored. The code never removes entries, so the cache only grows up to this limit.
     */
    private static final long HASH_CACHE_MAX_SIZE = 10000; // 最大缓存条目数
    /**
     * This counts cache hits for this instance only, while the cache itself is static and shared
     * by every instance in the JVM.
     */
    private final AtomicInteger cacheHitCount = new AtomicInteger(0); // 缓存命中计数

    // 清单统计汇总
    private final Set<Integer> processedBatchIds = ConcurrentHashMap.newKeySet(); // 已处理的批次ID
    /**
     * This total comes from transfer stats. Once stats arrive, manifest headers use it as the
     * batch total; before that they show the total carried in each manifest.
     */
    private volatile int totalBatches = 0; // 总批次包数
    /**
     * This is the sender-reported single-file total. calculateActualSingleFileCount returns it
     * once stats have arrived and returns 0 before that.
     */
    private volatile int totalSingleFiles = 0; // 总单文件数
    /**
     * Only the first manifest for a batch ID increments this index, and transfer stats reset it.
     * It is shown as the n in the "batch n of total" header.
     */
    private volatile int currentBatchIndex = 0; // 当前批次索引
    /**
     * This is the 1-based position of the current single file for display. handleFileInfo sets it
     * from singleFileCounter, and shouldSkipFile sets it from the list index.
     */
    private volatile int currentSingleFileIndex = 0; // 当前单文件索引
    private volatile boolean transferStatsReceived = false; // 是否已收到传输统计信息
    /**
     * This is the highest batch ID seen in any manifest. completeBatch ends the batch phase only
     * when this ID completes with no batch left active. A zero value means no batches, which lets
     * shouldSkipFile track single files at once.
     */
    private volatile int maxBatchId = 0; // 最大批次ID，用于判断所有批次是否完成
    /**
     * While this is true, progress lines show the single-file index and total instead of the
     * overall file index out of totalFiles.
     */
    private volatile boolean isInSingleFileReceiveMode = false; // 是否处于单文件接收模式
    private volatile int currentSingleFilesTotal = 0; // 当前单文件总数
    private volatile boolean hasShownSingleFileTransferTitle = false; // 是否已显示单文件传输标题
    /**
     * This list holds bare file names, not paths, of single files seen, and every access
     * synchronizes on the list itself. Two files with the same name in different folders share one
     * entry.
     */
    private final List<String> singleFileList = new ArrayList<>(); // 单文件列表，用于正确计数
    /**
     * completeBatch sets this flag. Until it is set, shouldSkipFile returns false for single files
     * without looking at the disk whenever a batch manifest has been seen.
     */
    private volatile boolean allBatchesCompleted = false; // 所有批次接收是否完成
    private volatile boolean singleFileTransferCompleted = false; // 单文件传输是否完成

    // 批次解压缩完成时间跟踪 - 用于单文件阶段标题显示优化
    private final Object batchCompletionLock = new Object();
    /**
     * This flag is guarded by batchCompletionLock. completeBatch sets it with notifyAll to release
     * a shouldSkipFile thread waiting to print the single-file title.
     */
    private volatile boolean batchOutputComplete = false;

    // 批次解压缩消息延迟显示 - 用于自然传输顺序
    private final Map<Integer, String> batchCompletionMessages = new ConcurrentHashMap<>();
    /**
     * This holds the size of singleFileList after completeBatch removes the names handled by
     * batches.
     */
    private volatile int finalSingleFileCount = 0; // 最终的剩余单文件数量
    /**
     * This counter numbers single files in single-file mode. It resets to zero whenever the
     * single-file title is printed, so numbering restarts at 1.
     */
    private final AtomicInteger singleFileCounter = new AtomicInteger(0); // 单文件计数器

    // 动态超时机制（客户端维护自己的实例）
    private final Map<String, Double> fileTransferSpeeds = new ConcurrentHashMap<>(); // 传输速度历史（文件名 -> 速度）
    /**
     * This is the mean of up to 20 recorded per-file speeds in MB/s. It stays zero until a file
     * larger than 1 MiB finishes.
     */
    private volatile double averageNetworkSpeed = 0.0; // 平均网络速度（MB/s）
    /**
     * The condition starts as UNKNOWN and gets a first guess from the relay type on connect.
     * Heartbeat timing can make it worse, and recordTransferSpeed recomputes it from
     * averageNetworkSpeed after each recorded speed.
     */
    private volatile DynamicTimeoutCalculator.NetworkCondition currentNetworkCondition = DynamicTimeoutCalculator.NetworkCondition.UNKNOWN;
    /**
     * The value is in seconds. It is read when a channel's pipeline is built for the write-idle
     * timeout, so a change affects only channels created afterwards.
     */
    private volatile int currentDynamicTimeout = 30; // 当前动态超时时间（秒）
    
    // 连接超时监测
    private volatile long lastActivityTime;
    /**
     * The value is in milliseconds. Every 5 seconds the connection monitor compares it with the
     * time elapsed since lastActivityTime.
     */
    private static final long CONNECTION_TIMEOUT = 30000; // 30秒无活动视为超时
    
    // 标记配对码无效，防止自动重连
    public void onCodeInvalid() {
        // Counting down the latch lets start leave its 30-second wait at once instead of reporting
        // a connection timeout.
        this.codeInvalid = true;
        if (connectionLatch != null && connectionLatch.getCount() > 0) {
            connectionLatch.countDown();
        }

        logger.info("配对码验证失败，程序将在 1 秒后退出...");
        // 添加短暂延迟，确保日志输出，然后退出程序
        new Thread(() -> {
            try {
                // The exit runs on a separate thread after 100 ms, so the caller returns normally
                // and the log line can be written first. An interrupt still exits with status 1.
                Thread.sleep(100); // 稍微延迟一下，确保上面的提示信息显示
                System.exit(1);
            } catch (InterruptedException e) {
                System.exit(1);
            }
        }).start();
    }
    
    // 更新最后活动时间
    public void updateLastActivityTime() {
        // The connection monitor measures idleness from the last call here, or from its own start
        // if nothing has called this since.
        this.lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * The latch is created here, so sessionJoined can release it even before start runs; start
     * then passes its wait at once.
     */
    public FolderReceiver(String host, int port, String saveDir, boolean autoDiscoverRelay, String sessionId) {
        this.host = host;
        this.port = port;
        this.sessionId = sessionId; // start() 加入会话时使用
        this.saveDir = saveDir;
        this.autoDiscoverRelay = autoDiscoverRelay;
        this.connectionLatch = new CountDownLatch(1);
    }
    
    /**
     * This blocks until the current channel closes and the channel field was not replaced
     * meanwhile. Example: channel A closes during switchToPublicRelay, which installs B, so the
     * loop re-reads the field, sees B differs from A and waits on B. The re-read is synchronized
     * because switchToPublicRelay holds the same monitor, so the decision waits until a switch has
     * finished. If the field still holds A, or is null, the loop ends.
     */
    private void waitForTransferCompletion() {
        // 等待通道关闭，这将在传输完成或连接关闭时发生
        // 切换中继时旧通道会关闭，切换结束后继续等待新通道
        Channel waited = null;
        Channel current = channel;
        while (current != null && current != waited) {
            waited = current;
            try {
                waited.closeFuture().sync();
            } catch (InterruptedException e) {
                logger.error("等待传输完成时被中断", e);
                Thread.currentThread().interrupt();
                // Restoring the interrupt flag and returning lets start continue into its finally
                // block, which runs shutdown.
                return;
            }
            synchronized (this) {
                current = channel;
            }
        }
    }
    
    /**
     * This runs on the caller's thread and returns only after the transfer ends or fails. The
     * event loop gets twice as many threads as there are processors. Connect, join wait, monitor
     * startup and the wait for the channel to close happen in that order, and shutdown always
     * follows.
     */
    public void start() throws Exception {
        group = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2);

        try {
            // Either branch falls back once to the public relay when its first relay fails. If the
            // public relay also fails, start throws.
            boolean connected = false;

            // 尝试连接自动发现的中继服务器，失败时回退到公共中继
            if (autoDiscoverRelay && discoveredRelayHost != null && discoveredRelayPort > 0) {
                logger.info("尝试连接发现的中继服务器: {}:{}", discoveredRelayHost, discoveredRelayPort);
                System.out.println("🔍 尝试连接发现的服务: " + discoveredRelayHost + ":" + discoveredRelayPort);
                connected = connectToRelay(discoveredRelayHost, discoveredRelayPort);
                if (connected) {
                    isUsingLocalRelay = true;
                    logger.info("成功连接到本地中继服务器");
                    System.out.println("✅ 已连接到本地服务");
                } else {
                    logger.warn("连接本地中继服务器失败");
                    System.out.println("⚠️ 本地连接失败，尝试公共中继...");
                    connected = connectToRelay(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST, RelayConfig.DEFAULT_PUBLIC_RELAY_PORT);
                    if (!connected) {
                        System.out.println("❌ 无法连接到任何中继服务器");
                        throw new Exception("无法连接到任何中继服务器");
                    }
                    isUsingPublicRelay = true;
                    logger.info("成功连接到公共中继服务器");
                    System.out.println("✅ 已连接到公共中继服务器");
                }
            } else {
                // 连接指定的中继服务器，失败时回退到公共中继
                logger.info("使用指定的中继服务器: {}:{}", host, port);
                System.out.println("尝试连接指定的服务: " + host + ":" + port);
                connected = connectToRelay(host, port);
                if (!connected) {
                    logger.warn("连接指定的中继服务器失败");
                    System.out.println("⚠️ 本地连接失败，尝试公共中继...");
                    connected = connectToRelay(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST, RelayConfig.DEFAULT_PUBLIC_RELAY_PORT);
                    if (!connected) {
                        System.out.println("❌ 无法连接到任何中继服务器");
                        throw new Exception("无法连接到任何中继服务器");
                    }
                    isUsingPublicRelay = true;
                    logger.info("成功连接到公共中继服务器");
                    System.out.println("✅ 已连接到公共中继服务器");
                }
            }
            
            // connectToRelay has already returned true at this point. A timeout here means the
            // socket connected but no join confirmation, or code rejection, arrived within 30
            // seconds.
            logger.info("等待连接建立...");
            // 等待连接建立，最多等待30秒
            boolean connectionEstablished = connectionLatch.await(30, TimeUnit.SECONDS);
            if (!connectionEstablished) {
                logger.error("连接超时");
                System.out.println("连接超时，传输失败");
                throw new Exception("连接超时");
            }

            // 启动连接监控
            startConnectionMonitor();

            // 监控通道状态
            monitorChannelStatus();
            
            // 等待传输完成或连接关闭
            waitForTransferCompletion();
        } finally {
            // This runs on every exit path, including a connection failure, a join timeout or an
            // interrupt, so files, channel and event loop are always released.
            shutdown();
        }
    }
    
    /**
     * 关闭当前连接及相关资源
     */
    private void closeCurrentConnection() {
        // The close is awaited so the old channel is fully closed before the caller opens a
        // replacement connection.
        if (channel != null && channel.isOpen()) {
            try {
                channel.close().sync();
            } catch (InterruptedException e) {
                logger.error("关闭连接时被中断", e);
                Thread.currentThread().interrupt();
            }
        }
        
        // The hash executor is shut down with the connection and gets 5 seconds before its tasks
        // are interrupted. Because the field is final, a later call finds it already shut down and
        // skips this block.
        if (md5ExecutorService != null && !md5ExecutorService.isShutdown()) {
            md5ExecutorService.shutdown();
            try {
                if (!md5ExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    md5ExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                md5ExecutorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    // 连接监控
    private void startConnectionMonitor() {
        // Resetting the timestamp gives each monitor start a full 30 seconds before a timeout can
        // be reported.
        lastActivityTime = System.currentTimeMillis();
        new Thread(() -> {
            // The loop stops once the connection drops or the folder completes. A timeout always
            // gets logged, but only a local relay is switched away from. Example: last activity at
            // 0 s and a check at 35 s give 35000 ms, which exceeds the 30000 ms limit.
            while (connectionActive && !transferCompleted) {
                try {
                    Thread.sleep(5000); // 每5秒检查一次
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastActivityTime;
                    if (elapsed > CONNECTION_TIMEOUT) {
                        logger.error("连接超时: {} 毫秒内没有接收到消息", elapsed);
                        logger.info("连接似乎已断开，尝试重新连接...");
                        
                        // 如果超时，切换到公共中继服务器
                        if (isUsingLocalRelay) {
                            switchToPublicRelay();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }).start();
    }

    /**
     * 连接到指定的中继服务器
     */
    private boolean connectToRelay(String relayHost, int relayPort) {
        // Any failure returns false instead of throwing, so callers can try the next relay. On
        // success it stores the channel, marks the connection active, starts the latency probe,
        // sends the join request and registers a close listener. Only after that does it record
        // the relay's host and port.
        try {
            logger.info("尝试连接中继服务器: " + relayHost + ":" + relayPort);

            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel(NioSocketChannel.class)
             .option(ChannelOption.TCP_NODELAY, true)
             .option(ChannelOption.SO_KEEPALIVE, true)
             .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024)
             .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024)
             .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 4 * 1024 * 1024)
             .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024)
             .option(ChannelOption.SO_REUSEADDR, true)
             .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
             .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000) // 5秒连接超时
             .handler(new ChannelInitializer<SocketChannel>() {
                 @Override
                 protected void initChannel(SocketChannel ch) throws Exception {
                     // initChannel runs once per new channel, so the writer-idle time passed to
                     // IdleStateHandler is whatever currentDynamicTimeout holds at that moment.
                     // The codec is added after it.
                     ChannelPipeline p = ch.pipeline();
                     // 添加心跳机制
                     p.addLast(new IdleStateHandler(0, currentDynamicTimeout, 0));
                     // 使用CodecFactory添加客户端编解码器
                     CodecFactory.addClientCodec(p);
                 }
             });

            // 连接中继服务器
            ChannelFuture future = b.connect(relayHost, relayPort);
            // The wait matches the 5-second connect timeout. A connect still pending after the
            // wait counts as a failure, because isSuccess is false.
            future.awaitUninterruptibly(5000); // 等待最多5秒

            if (future.isSuccess()) {
                this.channel = future.channel();
                logger.info("成功连接到中继服务器: {}:{}", relayHost, relayPort);
                logger.info("成功连接到中继服务器！");
                // The flag must be true before the monitor threads start, since both monitor loops
                // exit as soon as they see it false.
                this.connectionActive = true;

                // 执行网络速度检测
                performNetworkSpeedDetection();

                // 加入会话
                joinSession();

                // 添加连接关闭监听器
                this.channel.closeFuture().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // This runs when this particular channel closes. Clearing the flag stops
                        // both monitor loops, and every stream still open is closed.
                        connectionActive = false;
                        closeAllFiles();
                    }
                });

                // 更新当前使用的中继信息
                this.host = relayHost;
                this.port = relayPort;

                return true;
            } else {
                logger.warn("连接中继服务器失败: {}:{}", relayHost, relayPort);
                return false;
            }
        } catch (Exception e) {
            logger.error("连接中继服务器时发生异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    public void joinSession() {
        // Nothing is sent when the channel is missing or inactive. The latch in start is then
        // released only by onCodeInvalid or by its own 30-second timeout.
        if (channel != null && channel.isActive()) {
            JoinMessage joinMsg = new JoinMessage(sessionId);
            channel.writeAndFlush(joinMsg);
            logger.info("发送加入会话请求, 会话ID: {}", sessionId);
        }
    }
    
    public void sessionJoined() {
        // The relay's join confirmation is expected to arrive here. Releasing the latch is what
        // lets start move past its wait.
        connectionLatch.countDown();
    }

    public void handleFolderInfo(FolderInfoMessage msg) {
        // checkFolderName runs first, so a rejected name throws before any field changes or any
        // directory is created.
        checkFolderName(msg.getFolderName());
        this.folderName = msg.getFolderName();
        this.emptyDirectories = msg.getEmptyDirectories();
        this.totalFiles = msg.getTotalFiles();
        this.totalSize = msg.getTotalSize();

        this.chunkSize = msg.getChunkSize();

        logger.info("🚀 接收优化后的文件夹信息，空目录数量: {}", this.emptyDirectories.size());


        // 初始化单文件列表，但不预设数量（将在批次处理时动态计算）
        synchronized (singleFileList) {
            // Names gathered before folder info are discarded, so single-file tracking starts
            // empty for this folder.
            singleFileList.clear();
            finalSingleFileCount = 0;
            logger.info("🔧 单文件列表已初始化，将在批次处理时动态更新");
        }

        // 创建空目录
        createEmptyDirectories();

        // 记录开始传输的时间
        this.folderStartTime = System.currentTimeMillis();

        // By this point the root, the empty directories and the start time are ready. Only now is
        // folderInfoReceived set, so handleFileInfo stops queueing only once paths can be
        // resolved.
        logger.info("开始记录传输时间，接收到文件夹信息: {}", folderName);

        // 标记文件夹信息已接收
        folderInfoReceived = true;

        logger.info("接收文件夹信息: 文件夹名={}, 总文件数={}, 总大小={}",
                folderName, totalFiles, FileTransferUtils.formatFileSize(totalSize));

        // 在控制台带格式输出文件夹信息
        System.out.println("\n────────────────────────────────────────────────────────────");
        System.out.println("📥 待接收文件夹");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("⏳ 准备接收文件夹: " + folderName);
        System.out.println("📊 总文件数: " + totalFiles);
        System.out.println("📊 总大小: " + FileTransferUtils.formatFileSize(totalSize));
        // 获取实际的保存路径
        String actualPath = new File(saveDir, folderName).getAbsolutePath();
        System.out.println("📁 保存位置: " + actualPath);
        System.out.println("────────────────────────────────────────────────────────────");

        // 发送文件夹信息接收确认
        FolderInfoAckMessage ackMsg = new FolderInfoAckMessage(sessionId);
        // The ack goes out before any queued file info is replayed. If the channel is inactive,
        // only an error is logged and the sender gets no ack.
        if (channel != null && channel.isActive()) {
            channel.writeAndFlush(ackMsg);
            logger.info("已发送文件夹信息确认消息");
        } else {
            logger.error("通道无效，无法发送文件夹信息确认消息");
        }

        // 处理暂存的文件信息消息
        if (!pendingFileMessages.isEmpty()) {
            // Queued file infos are replayed in arrival order. With folderInfoReceived now true,
            // they are processed instead of being queued again.
            logger.info("处理暂存的 {} 个文件信息消息", pendingFileMessages.size());
            for (FileInfoMessage pendingMsg : pendingFileMessages) {
                try {
                    // A failure in one queued message is logged, and the remaining messages are
                    // still processed.
                    handleFileInfo(pendingMsg);
                } catch (Exception e) {
                    logger.error("处理暂存的文件信息失败: {}", pendingMsg.getFileName(), e);
                }
            }
            pendingFileMessages.clear();
        }
    }

    /**
     * This creates the parent directories of one file under the folder root. A path that
     * resolveInside rejects is only logged, and so is a failed mkdirs, so callers meet any problem
     * later when they open the file.
     */
    public void ensureFileDirectory(String relativePath) {
        // 按需创建文件目录
        File rootFolder = new File(saveDir, folderName);
        File file;
        try {
            file = FileTransferUtils.resolveInside(rootFolder, relativePath);
        } catch (IOException e) {
            logger.error("文件路径无效: {}", relativePath);
            return;
        }

        // 确保父目录存在
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            if (parentDir.mkdirs()) {
                logger.debug("按需创建文件目录: {}", parentDir.getAbsolutePath());
            } else {
                logger.error("创建文件目录失败: {}", parentDir.getAbsolutePath());
            }
        }
    }

    /**
     * 创建空目录
     */
    private void createEmptyDirectories() {
        // Empty directories are announced separately because no file would create them. A null or
        // empty list returns at once.
        if (emptyDirectories == null || emptyDirectories.isEmpty()) {
            logger.info("✅ 无空目录需要创建");
            return;
        }

        File rootFolder = new File(saveDir, folderName);

        // 确保根目录存在
        if (!rootFolder.exists()) {
            // Without the root nothing below it can be created, so a failure here ends the method
            // before any empty directory is attempted.
            if (!rootFolder.mkdirs()) {
                logger.error("创建根文件夹失败: {}", rootFolder.getAbsolutePath());
                return;
            }
        }

        int createdCount = 0;

        for (String dirPath : emptyDirectories) {
            File dir;
            try {
                // Each entry is resolved under the root, and an entry that fails to resolve is
                // skipped while the rest continue. Directories that already exist are not counted
                // as created.
                dir = FileTransferUtils.resolveInside(rootFolder, dirPath);
            } catch (IOException e) {
                logger.error("空目录路径无效: {}", dirPath);
                continue;
            }
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    createdCount++;
                    logger.debug("创建空目录: {}", dir.getAbsolutePath());
                } else {
                    logger.error("创建空目录失败: {}", dir.getAbsolutePath());
                }
            }
        }

        logger.info("✅ 空目录创建完成，共创建 {} 个空目录", createdCount);
    }



    // 用于存储暂存的文件信息消息
    private final List<FileInfoMessage> pendingFileMessages = Collections.synchronizedList(new ArrayList<>());

    // 文件夹开始传输的时间戳（包括文件夹信息交换的时间）
    private long folderStartTime;

    // 实际文件传输开始时间戳（第一个文件开始传输的时间）
    private long actualTransferStartTime;

    // 当前正在处理的文件
    private volatile String currentProcessingFile = null;

    /**
     * This is the entry point for one single file. Before folder info arrives it only queues the
     * message. After that it validates the path and updates timing and single-file counters. It
     * then ignores package names and batch-handled files, and defers while a compressed batch is
     * in progress. Otherwise it registers metadata, makes the file current and starts the dedup
     * check.
     */
    public void handleFileInfo(FileInfoMessage msg) throws IOException {
        // 如果还没有收到文件夹信息，暂存此消息
        if (!folderInfoReceived) {
            logger.info("收到文件信息但尚未收到文件夹信息，暂存: {}", msg.getFileName());
            pendingFileMessages.add(msg);
            return;
        }

        String relativePath = msg.getFileName(); // 这是相对于文件夹根目录的路径
        // The name is normalised first, so the map key, the counters and the output path all use
        // the same form.
        relativePath = FileTransferUtils.normalizePath(relativePath);

        // The result is discarded, so this call only validates. An IOException from it propagates
        // to the caller before any directory or metadata is created.
        FileTransferUtils.resolveInside(new File(saveDir, folderName), relativePath);

        ensureFileDirectory(relativePath);

        int totalChunks = msg.getChunks();
        long fileSize = msg.getFileSize();
        String expectedMd5 = msg.getMd5();

        // 记录第一个文件开始传输的时间（实际传输开始时间）
        if (actualTransferStartTime == 0) {
            // The first file info after folder info sets this, including package names, and
            // nothing resets it. handleFolderComplete measures total time from here.
            actualTransferStartTime = System.currentTimeMillis();
            logger.info("开始记录实际传输时间，第一个文件: {}", relativePath);
        }

        // 单文件阶段标题显示（在文件处理开始时，而不是FILE_SKIP时）
        if (!relativePath.matches("batch_\\d+\\.pack") && !hasShownSingleFileTransferTitle) {
            // The title prints once, on the first non-package file info. The counter and the list
            // restart, so single-file numbering begins at 1 whatever was recorded earlier.
            System.out.println("\n━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            System.out.println("📄 阶段2: 单文件接收开始");
            System.out.println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            isInSingleFileReceiveMode = true;
            hasShownSingleFileTransferTitle = true;

            // 重置单文件计数器，避免与批次解压缩过程中的计数冲突
            singleFileCounter.set(0);
            currentSingleFileIndex = 0;
            // 清空单文件列表，重新开始计数
            synchronized (singleFileList) {
                singleFileList.clear();
            }

            System.out.println("📄 单文件传输开始...");

            logger.info("🔧 进入单文件接收模式");
        }

        // 基于文件信息实时更新单文件计数（替代FILE_SKIP机制）
        if (!relativePath.matches("batch_\\d+\\.pack")) {
            // Only names are compared, so a name already in the list is neither added nor counted
            // again.
            synchronized (singleFileList) {
                String fileName = new File(relativePath).getName();
                // 检查文件是否已经在列表中，避免重复计数
                boolean isNewFile = !singleFileList.contains(fileName);
                if (isNewFile) {
                    singleFileList.add(fileName);
                    logger.debug("🔧 记录单文件: {} (总计: {})", fileName, calculateActualSingleFileCount());

                    // 如果在单文件接收模式中，只递增计数
                    if (isInSingleFileReceiveMode) {
                        // The index advances only in single-file mode. Before that, names are
                        // recorded without being numbered.
                        currentSingleFileIndex = singleFileCounter.incrementAndGet();
                        int displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                        logger.debug("🔧 单文件索引递增: {}/{} for {}", currentSingleFileIndex, displayTotal, fileName);

                    }
                }
            }
        }

        // 直接使用发送端提供的文件块大小
        int fileChunkSize = msg.getChunkSize();

        logger.info("收到文件信息: {}, 大小: {}, 块数: {}, 块大小: {}, MD5: {}",
                relativePath, FileTransferUtils.formatFileSize(fileSize), totalChunks, fileChunkSize, expectedMd5);

        long currentTime = System.currentTimeMillis();
        // matches() must fit the whole name, so 'batch_7.pack' counts as a package, but
        // 'sub/batch_7.pack' and 'batch_7.zip' are treated as ordinary files. Package names stop
        // just below, after the timing and counter steps above, so their FILE_INFO creates no
        // metadata. handleCompressedBatchData registers packages instead.
        logger.info("📊 开始处理文件: {} (序号: {}/{})", relativePath, filesReceived.get() + 1, totalFiles);

        // 压缩批次文件（.pack格式）的FILE_INFO消息不作为单文件处理
        if (relativePath.matches("batch_\\d+\\.pack")) {
            logger.debug("忽略压缩批次文件的FILE_INFO消息: {}", relativePath);
            return;
        }

        // 跳过已通过批次处理的文件，避免重复处理
        if (batchProcessedFiles.contains(relativePath)) {
            // Such a file counts as skipped with no dedup check and no reply to the sender.
            logger.debug("忽略已通过批次处理的文件: {}", relativePath);
            // 直接计为跳过文件
            skippedFiles.incrementAndGet();
            skippedSize.addAndGet(fileSize);
            return;
        }

        // 保护机制：如果有压缩文件正在处理中，暂存新文件消息避免重叠
        if (currentProcessingFile != null && !activeCompressedBatches.isEmpty()) {
            // Deferral needs both conditions: a file in progress alone does not defer, and neither
            // does an active compressed batch alone. handleCompressedFileComplete replays deferred
            // messages after a batch finishes, whether it succeeded or failed.
            logger.warn("检测到压缩文件正在处理中，等待完成后处理新文件: {}", relativePath);
            // 暂存当前文件消息，等待当前文件完成后再处理
            pendingFileMessages.add(msg);
            return;
        }

        // 设置当前正在处理的文件
        currentProcessingFile = relativePath;

        // 创建文件元数据
        FileMetadata metadata = new FileMetadata(relativePath, fileSize, totalChunks, fileChunkSize, expectedMd5);

        // 注册文件元数据
        fileMetadataMap.put(relativePath, metadata);

        // 确保文件的所有父目录存在
        File folder = new File(saveDir, folderName);
        // 转换路径分隔符以适应操作系统
        String systemPath = relativePath.replace('/', File.separatorChar);
        // The path is resolved again, now with platform separators. The resulting File is the one
        // every later write, check and hash uses.
        File file = FileTransferUtils.resolveInside(folder, systemPath);
        metadata.file = file;
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("无法创建目录: " + parentDir.getAbsolutePath());
            }
        }

        // 异步检查是否可以跳过该文件
        logger.info("📊 准备进行去重检查: {} (文件大小: {})", relativePath, fileSize);
        // For non-empty files the check runs on its own thread, so this method returns before the
        // sender has been told to skip or to send.
        checkFileSkipAsync(msg.getSessionId(), file, fileSize, expectedMd5, relativePath);
        logger.info("📊 去重检查已启动: {}", relativePath);
    }
    
    /**
     * 处理文件块 - 流式写入
     */
    public void handleFileChunk(FileChunkMessage msg) throws IOException {
        // Chunk messages carry no file name here, so the target is inferred. The current file is
        // used while it is unfinished. Otherwise, chunk 0 goes to the first entry in map iteration
        // order that has received nothing, and any other index goes to the first unfinished entry
        // missing that index. Compressed packages are excluded from both searches. A chunk with no
        // target, or aimed at an empty file, is dropped silently.
        int chunkIndex = msg.getChunkIndex();
        byte[] data = msg.getData();

        FileMetadata currentFile = null;
        String targetFile = null;

        // 优先使用当前正在处理的文件
        if (currentProcessingFile != null) {
            currentFile = fileMetadataMap.get(currentProcessingFile);
            targetFile = currentProcessingFile;
        }

        // 如果当前文件为空或已完成，寻找可以接收数据的文件
        if (currentFile == null || currentFile.isCompleted()) {
            FileMetadata bestMatch = null;
            String bestFile = null;

            // 块索引为0时，优先寻找尚未开始传输的新文件
            if (chunkIndex == 0) {
                for (Map.Entry<String, FileMetadata> entry : fileMetadataMap.entrySet()) {
                    FileMetadata metadata = entry.getValue();
                    if (metadata.chunksReceived.get() == 0 && !metadata.isCompleted() &&
                        metadata.totalChunks > 0 && !metadata.isCompressedPackage) {
                        bestMatch = metadata;
                        bestFile = entry.getKey();
                        logger.debug("找到新文件开始传输: {}", bestFile);
                        break;
                    }
                }
            }

            // 否则寻找缺少当前块的部分接收文件
            if (bestMatch == null) {
                for (Map.Entry<String, FileMetadata> entry : fileMetadataMap.entrySet()) {
                    FileMetadata metadata = entry.getValue();
                    if (!metadata.isCompleted() && chunkIndex < metadata.totalChunks &&
                        !metadata.receivedChunks.containsKey(chunkIndex) && !metadata.isCompressedPackage) {
                        bestMatch = metadata;
                        bestFile = entry.getKey();
                        logger.debug("匹配到部分接收文件: {} (缺少块: {})", bestFile, chunkIndex);
                        break;
                    }
                }
            }

            // 如果找到了匹配文件，更新当前处理文件
            if (bestMatch != null) {
                currentFile = bestMatch;
                targetFile = bestFile;
                currentProcessingFile = targetFile;
            }
        }
        
        if (currentFile == null) {
            logger.debug("未找到匹配的文件来处理块数据 - 块索引: {}", chunkIndex);
            return;
        }

        // 空文件跳过块处理
        if (currentFile.fileSize == 0 || currentFile.totalChunks == 0) {
            logger.debug("跳过空文件的块处理: {}", currentFile.relativePath);
            return;
        }

        // 计算写入位置和大小
        if (chunkIndex >= 0 && chunkIndex < currentFile.totalChunks) {
            // The offset is computed in long to avoid int overflow on large files. An offset at or
            // past the end means the chunk size disagrees with the file size, and the chunk is
            // dropped without flagging an error.
            long position = (long) chunkIndex * currentFile.chunkSize;
            
            // 确保不会写入超出文件范围的数据
            if (position >= currentFile.fileSize) {
                logger.warn("跳过超出范围的块: {} - 索引: {}, 位置: {}, 文件大小: {}", 
                           currentFile.relativePath, chunkIndex, position, currentFile.fileSize);
                return;
            }
            
            // The write is capped at the end of the file. Example: chunkSize 1048576 and index 3
            // give offset 3145728, and for a 3500000-byte file only 354272 bytes are written even
            // if the message carries more.
            int writeSize = (int) Math.min(data.length, currentFile.fileSize - position);
            
            if (writeSize > 0 && writeSize <= data.length) {
                try {
                    ByteBuffer buffer = ByteBuffer.wrap(data, 0, writeSize);

                    // 定位到块应该写入的位置
                    currentFile.fileChannel.position(position);
                    int bytesWritten = currentFile.fileChannel.write(buffer);
                    
                    // 验证写入是否完整
                    if (bytesWritten != writeSize) {
                        logger.error("写入不完整: {} - 预期: {}, 实际: {}", 
                                   currentFile.relativePath, writeSize, bytesWritten);
                        currentFile.hasError = true;
                        return;
                    }
                    
                    // 标记块已接收
                    currentFile.receivedChunks.putIfAbsent(chunkIndex, true);
                    int received = currentFile.chunksReceived.incrementAndGet();

                    // 记录传输开始时间（第一个数据块时）
                    if (currentFile.startTime == 0) {
                        currentFile.startTime = System.currentTimeMillis();
                    }

                    // 进度显示逻辑 - 智能采样+单行覆盖模式
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - currentFile.startTime;

                    // Nothing is computed within the same millisecond as the first chunk, because
                    // a zero elapsed time would make the speed infinite.
                    if (elapsedTime > 0) {
                        // 计算当前传输速度 (MB/s)
                        long bytesReceived = (long) received * writeSize;
                        double progressPercent = (double) received / currentFile.totalChunks * 100;
                        double speedMBps = (bytesReceived / 1024.0 / 1024.0) / (elapsedTime / 1000.0);

                        // 智能采样 + 进度条刷新
                        boolean shouldShowConsoleProgress = false;
                        boolean shouldLogProgress = false;
                        // Display frequency scales with chunk count, and the last chunk is
                        // excluded from both outputs. Example: a 300-chunk file refreshes the
                        // console line at 5, 10, 15 and so on, and logs at 50 and 100. A 6-chunk
                        // file refreshes after each of chunks 1 to 5 and logs at chunks 1 and 3.
                        boolean isLastChunk = (received == currentFile.totalChunks);

                        // 根据文件大小动态调整显示频率
                        if (currentFile.totalChunks >= 200) {
                            // 大文件 (>=200块): 每5块显示一次进度条，每50块记录日志
                            shouldShowConsoleProgress = !isLastChunk && (received % 5 == 0);
                            shouldLogProgress = !isLastChunk && (received % 50 == 0);
                        } else if (currentFile.totalChunks >= 50) {
                            // 中等文件 (50-199块): 每3块显示一次进度条，每25块记录日志
                            shouldShowConsoleProgress = !isLastChunk && (received % 3 == 0);
                            shouldLogProgress = !isLastChunk && (received % 25 == 0);
                        } else if (currentFile.totalChunks >= 10) {
                            // 小文件 (10-49块): 每2块显示一次进度条，每10块记录日志
                            shouldShowConsoleProgress = !isLastChunk && (received % 2 == 0);
                            shouldLogProgress = !isLastChunk && (received % 10 == 0);
                        } else {
                            // 极小文件 (<10块): 每块显示进度条，但减少日志频率
                            shouldShowConsoleProgress = !isLastChunk;
                            shouldLogProgress = !isLastChunk && (received == 1 || received == currentFile.totalChunks / 2);
                        }

                        // 记录详细日志（根据文件大小调整频率）
                        if (shouldLogProgress) {
                            logger.debug("文件接收进度: {} - {}%, 速度: {} MB/s, 块: {}/{}",
                                       currentFile.relativePath, String.format("%.2f", progressPercent), String.format("%.2f", speedMBps),
                                       received, currentFile.totalChunks);
                        }

                        // 显示进度条（单行覆盖模式），批次拆分文件不显示
                        if (shouldShowConsoleProgress && 
                            (!currentFile.isBatchFile || currentFile.isCompressedPackage)) {
                            // Only packages and non-batch files reach this point. The last chunk
                            // never does, because its summary line is printed below instead.
                            long transferredBytes = (long) received * writeSize;
                            String transferredStr = FileTransferUtils.formatFileSize(transferredBytes);
                            String totalStr = FileTransferUtils.formatFileSize(currentFile.fileSize);

                            // 使用不同的进度显示格式区分压缩文件和普通文件
                            if (currentFile.isCompressedPackage) {
                                // 压缩文件进度显示（含ETA）
                                long remainingBytes = currentFile.fileSize - transferredBytes;
                                String etaStr = "";
                                // An ETA appears only above 0.1 MB/s. Example: 50 MiB left at 10
                                // MB/s gives 5 seconds, shown as ' | ETA: 0m5s'. From 3600 seconds
                                // on, the format switches to hours and minutes.
                                if (speedMBps > 0.1) {
                                    long etaSeconds = (long) (remainingBytes / (speedMBps * 1024 * 1024));
                                    if (etaSeconds < 3600) {
                                        etaStr = String.format(" | ETA: %dm%ds", etaSeconds / 60, etaSeconds % 60);
                                    } else {
                                        etaStr = String.format(" | ETA: %dh%dm", etaSeconds / 3600, (etaSeconds % 3600) / 60);
                                    }
                                }
                                System.out.printf("\r📦 接收进度: %s | %s/%s (%.1f%%) | %.2f MB/s%s | 块:%d/%d",
                                    currentFile.relativePath, transferredStr, totalStr, progressPercent, speedMBps, etaStr, received, currentFile.totalChunks);
                            } else {
                                // 普通文件进度显示
                                int displayIndex;
                                int displayTotal;

                                // 对于单文件传输阶段，使用单文件计数
                                if (isInSingleFileReceiveMode) {
                                    // In single-file mode the line shows the single-file index
                                    // against the sender's single-file total. Otherwise it shows
                                    // the next overall position, received plus skipped plus one,
                                    // against totalFiles.
                                    displayIndex = currentSingleFileIndex;
                                    displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                                } else {
                                    // 对于其他情况，使用总体文件索引
                                    int currentFileIndex = filesReceived.get() + skippedFiles.get() + 1;
                                    displayIndex = currentFileIndex;
                                    displayTotal = totalFiles;
                                }

                                System.out.printf("\r📥 接收进度 (%d/%d): %s | %s/%s (%.2f%%) | %d/%d 块 | %.2f MB/s",
                                    displayIndex, displayTotal, currentFile.relativePath,
                                    transferredStr, totalStr, progressPercent,
                                    received, currentFile.totalChunks, speedMBps);
                            }
                            System.out.flush();
                        }
                    }

                    // 当文件所有块都接收完毕时
                    if (received == currentFile.totalChunks) {
                        // 首先验证文件完整性
                        if (isFileCompletelyReceived(currentFile)) {
                            // 计算文件传输的平均速度
                            long endTime = System.currentTimeMillis();
                            // The average uses the full fileSize and the time since the first
                            // chunk, and a zero duration gives 0. Example: 10 MiB over 2000 ms
                            // gives 5.00 MB/s.
                            long totalTimeMs = endTime - currentFile.startTime;
                            double avgSpeedMBps = totalTimeMs > 0 ?
                                (currentFile.fileSize / 1024.0 / 1024.0) / (totalTimeMs / 1000.0) : 0;

                            // 记录传输速度历史（用于动态超时计算）
                            recordTransferSpeed(currentFile.relativePath, avgSpeedMBps, currentFile.fileSize);

                            // 在显示完成总结之前，先清除进度条的临时内容
                            System.out.print("\r\033[K");

                            // The ANSI sequence printed just before returns the cursor and erases
                            // the line, so the summary replaces the last progress line.
                            if (currentFile.isCompressedPackage) {
                                // 压缩文件完成显示
                                String totalStr = FileTransferUtils.formatFileSize(currentFile.fileSize);
                                String timeStr = formatDuration(totalTimeMs);
                                System.out.printf("📦 接收进度: %s | %s (100%%) | %.2f MB/s | 用时:%s\n",
                                    currentFile.relativePath, totalStr, avgSpeedMBps, timeStr);
                            } else if (!currentFile.isBatchFile) {
                                // 普通文件完成显示
                                String totalStr = FileTransferUtils.formatFileSize(currentFile.fileSize);

                                int displayIndex;
                                int displayTotal;

                                // 对于单文件传输阶段，使用单文件计数
                                if (isInSingleFileReceiveMode) {
                                    displayIndex = currentSingleFileIndex;
                                    displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                                } else {
                                    // 对于其他情况，使用总体文件索引
                                    int currentFileIndex = filesReceived.get() + skippedFiles.get() + 1;
                                    displayIndex = currentFileIndex;
                                    displayTotal = totalFiles;
                                }

                                System.out.printf("📥 接收进度 (%d/%d): %s | %s (100%%) | %.2f MB/s\n",
                                    displayIndex, displayTotal, currentFile.relativePath,
                                    totalStr, avgSpeedMBps);
                            }
                            
                            // This runs only after the on-disk checks pass. Hashing, acks and
                            // counting all happen in onFileReceived.
                            onFileReceived(currentFile);
                        } else {
                            // 文件未完整接收，标记错误并等待重传或超时
                            logger.warn("文件块接收完成但完整性验证失败，等待重传或超时: {}", currentFile.relativePath);
                            // Flagging the error makes isCompleted true, so later chunks go to
                            // other files. This branch sends nothing to the sender.
                            currentFile.hasError = true;
                        }
                    }
                } catch (Exception e) {
                    logger.error("处理文件块时出现异常: {} - 块索引: {}, 错误: {}", 
                                currentFile.relativePath, chunkIndex, e.getMessage(), e);
                    currentFile.hasError = true;
                }
            } else {
                logger.error("数据块大小无效: {} - 索引: {}, 数据长度: {}, 计算写入大小: {}", 
                           currentFile.relativePath, chunkIndex, data.length, writeSize);
            }
        } else {
            logger.warn("收到无效块索引: {} - 文件: {}, 总块数: {}", 
                       chunkIndex, currentFile.relativePath, currentFile.totalChunks);
        }
    }
    
    /**
     * This finishes a fully received file: it closes and syncs the file, hashes it and compares
     * the result with the sender's hash. A match sends a TransferAck, increments filesReceived and
     * clears currentProcessingFile. Files named 'batch_' plus an ID with .pack, .lz4 or .zip go to
     * handleCompressedFileComplete and return before any ack or count. An error flag closes and
     * counts the file without an ack, and a hash mismatch returns with neither.
     */
    private void onFileReceived(FileMetadata file) {
        logger.info("文件接收完成，准备进行完整性验证: {}", file.relativePath);

        try {
            // 检查传输状态
            if (file.hasError) {
                logger.error("文件 {} 在传输过程中出现错误，跳过MD5验证", file.relativePath);
                System.out.printf("文件接收失败: %s - 传输过程中出现错误\n\n",
                    file.relativePath);

                // 关闭文件通道
                closeFileAndSync(file);

                // 仍然增加计数，避免卡住整个传输过程
                filesReceived.incrementAndGet();
                return;
            }

            // 首先确保所有数据都已写入磁盘
            closeFileAndSync(file);

            // 为空文件提供标准MD5值，避免文件打开操作
            String receivedMd5;
            // The file was closed and synced just above, so the hash reads the final contents.
            // Zero-length files skip opening the file altogether.
            if (file.fileSize == 0) {
                receivedMd5 = "d41d8cd98f00b204e9800998ecf8427e"; // 空文件的标准MD5
                logger.info("空文件无需计算MD5，使用标准空文件MD5值");
            } else {
                receivedMd5 = calculateFileHashSafely(file.file);
            }
            logger.info("文件MD5校验值: {}", receivedMd5);

            // 验证MD5
            boolean isValid = true;
            // A null or empty expected hash skips the comparison, and the file is accepted.
            if (file.expectedMd5 != null && !file.expectedMd5.isEmpty() &&
                !file.expectedMd5.equals(receivedMd5)) {
                logger.error("文件MD5不匹配: {} - 预期: {}, 实际: {}",
                            file.relativePath, file.expectedMd5, receivedMd5);
                isValid = false;
                // 标记错误，阻止标记为成功
                file.hasError = true;
                System.out.printf("文件接收失败: %s - MD5校验失败\n\n",
                    file.relativePath);
                System.out.println(file.expectedMd5);
                System.out.println(receivedMd5);
                // Returning here leaves currentProcessingFile pointing at this file. hasError
                // makes isCompleted true, so handleFileChunk moves on to other files.
                return;
            }
            
            logger.info("文件验证成功: {} - 大小: {}, MD5: {}", 
                       file.relativePath,
                       FileTransferUtils.formatFileSize(file.fileSize), receivedMd5);

            // 检查是否为压缩批次文件 (.pack, .lz4 或 .zip格式)
            if (file.relativePath.startsWith("batch_") &&
                (file.relativePath.endsWith(".pack") || file.relativePath.endsWith(".lz4") || file.relativePath.endsWith(".zip"))) {
                logger.info("🗜️ 检测到压缩批次文件: {}", file.relativePath);

                try {
                    // 根据文件格式提取批次ID
                    String fileName = file.relativePath;
                    String batchIdStr;
                    if (fileName.endsWith(".pack")) {
                        // The ID starts at character 6, right after 'batch_', and the suffix is
                        // cut off. Example: 'batch_12.pack' gives substring(6, 8), which is '12',
                        // and 'batch_3.lz4' gives '3'.
                        batchIdStr = fileName.substring(6, fileName.length() - 5);
                    } else if (fileName.endsWith(".lz4")) {
                        batchIdStr = fileName.substring(6, fileName.length() - 4);
                    } else if (fileName.endsWith(".zip")) {
                        batchIdStr = fileName.substring(6, fileName.length() - 4);
                    } else {
                        throw new IllegalArgumentException("不支持的批次文件格式: " + fileName);
                    }

                    // A non-numeric ID makes parseInt throw. The catch below then lets the file be
                    // acknowledged and counted as an ordinary file. A parsed ID hands the package
                    // to the batch executor, which produces its ack.
                    int batchId = Integer.parseInt(batchIdStr);

                    // 交给handleCompressedFileComplete异步解压
                    handleCompressedFileComplete(file.relativePath, file.file.getAbsolutePath(), batchId);
                    return;

                } catch (Exception e) {
                    logger.error("解析压缩批次文件名失败: {}", file.relativePath, e);
                    // 继续处理为普通文件
                }
            }

            // 发送文件级ACK确认给发送端
            TransferAckMessage ackMsg = new TransferAckMessage(sessionId);
            channel.writeAndFlush(ackMsg);
            logger.info("已发送文件接收确认消息: {}", file.relativePath);
            
            // 更新接收文件计数
            int received = filesReceived.incrementAndGet();
            // Received plus skipped gives the overall position. Example: 7 received and 3 skipped
            // out of 20 give 10, shown as 10/20 outside single-file mode.
            int totalProcessed = received + skippedFiles.get();
            double progressPercentage = (double) totalProcessed / totalFiles * 100;

            int displayIndex;
            int displayTotal;

            // 只显示非批次文件的进度
            if (!file.isBatchFile) {
                // 对于单文件传输阶段，使用单文件计数
                if (isInSingleFileReceiveMode) {
                    displayIndex = currentSingleFileIndex;
                    displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                } else {
                    // 对于其他情况，使用总体文件索引
                    displayIndex = totalProcessed;
                    displayTotal = totalFiles;
                }

                // 输出文件接收完成信息
                System.out.printf("✅ 接收完成 (%d/%d): %s\n\n",
                                 displayIndex, displayTotal,
                                 file.relativePath);

                // 记录单文件进度
                logger.debug("🔧 单文件 {} 接收完成 ({}/{})",
                           file.relativePath, currentSingleFileIndex, calculateActualSingleFileCount());
            }
            
            // 清除当前处理文件标记，表示当前文件处理完成
            currentProcessingFile = null;
            
        } catch (Exception e) {
            logger.error("处理文件接收完成时出错: {}", file.relativePath, e);
            // 标记错误，阻止标记为成功
            file.hasError = true;
        }
    }
    
    /**
     * This is the last step of a transfer. It computes elapsed time and average speed, logs how
     * many files were accounted for and marks the transfer complete. It then completes the batch
     * tracker, waits up to 30 seconds for outstanding dedup checks, prints the summary and sends
     * the folder ack. A short count is only logged, and the ack is sent regardless.
     */
    public void handleFolderComplete(FolderCompleteMessage msg) {
        // 防止重复处理
        if (folderCompleteHandled) {
            logger.debug("已处理过文件夹完成消息，忽略重复消息");
            return;
        }

        // 标记文件夹已完成处理
        folderCompleteHandled = true;

        // 计算总传输时间（优先使用实际文件传输开始时间）
        long endTime = System.currentTimeMillis();
        // Timing starts at the first file info when there was one, and otherwise at folder info.
        long totalTimeMs = endTime - (actualTransferStartTime > 0 ? actualTransferStartTime : folderStartTime);

        // 如果实际传输时间小于1秒，使用1秒作为最小值避免显示异常的高速度
        if (totalTimeMs < 1000) {
            logger.warn("计算的传输时间过短 ({}ms)，使用1秒作为最小值", totalTimeMs);
            // The duration has a floor of one second. Example: 50 MiB finishing in 400 ms is
            // computed over 1000 ms and reported as 50.00 MB/s instead of 125. The speed divides
            // the whole folder size, skipped files included.
            totalTimeMs = 1000;
        }

        // 计算传输速度
        double speedMBps = calculateTransferSpeed(totalSize, totalTimeMs);

        // 记录文件夹传输完成信息
        logger.info("收到文件夹传输完成消息: {}, 总文件数: {}, 总大小: {}, 总耗时: {} 秒, 平均速度: {} MB/s",
            msg.getFolderName(), msg.getTotalFiles(), FileTransferUtils.formatFileSize(msg.getTotalSize()),
            totalTimeMs / 1000.0, String.format("%.2f", speedMBps));

        // 验证所有文件是否都已接收
        int actualReceivedFiles = filesReceived.get();
        int actualSkippedFiles = skippedFiles.get();
        int totalProcessedFiles = actualReceivedFiles + actualSkippedFiles;

        // This compares received plus skipped with the total in this message, not with the count
        // from folder info.
        if (totalProcessedFiles < msg.getTotalFiles()) {
            logger.warn("文件夹传输不完整: 已处理 {}/{} 文件 (接收: {}, 跳过: {})",
                totalProcessedFiles, msg.getTotalFiles(), actualReceivedFiles, actualSkippedFiles);
        } else {
            logger.info("文件夹传输完成: 已处理 {}/{} 文件 (接收: {}, 跳过: {})",
                totalProcessedFiles, msg.getTotalFiles(), actualReceivedFiles, actualSkippedFiles);
        }
        
        // 标记传输已完成，这将防止在通道关闭时不必要的重发请求
        this.transferCompleted = true;

        // 如果处于单文件接收模式，完成单文件阶段
        if (isInSingleFileReceiveMode && !singleFileList.isEmpty()) {
            // This line prints only when the single-file phase was entered and at least one name
            // was recorded. The count shown is the sender's figure from transfer stats.
            synchronized (System.out) {
                System.out.printf("✅ 单文件传输完成: %d 个文件\n", calculateActualSingleFileCount());
                System.out.flush();
            }
            logger.info("🔧 单文件接收模式完成: {} 个文件", calculateActualSingleFileCount());
        }

        // 完成批次进度跟踪
        completeBatchTransfer();
        
        // 等待所有异步文件检查完成
        waitForPendingFileChecks();
        
        // 输出文件夹接收完成信息
        printEnhancedFolderReceiveComplete(folderName, filesReceived.get(),
            skippedFiles.get(), totalFiles, totalSize, skippedSize.get(), saveDir, totalTimeMs, speedMBps);

        // 发送文件夹级ACK确认给发送端
        FolderCompleteAckMessage ackMsg = new FolderCompleteAckMessage(
            sessionId, folderName, filesReceived.get(), skippedFiles.get(), totalSize - skippedSize.get());

        // 确认消息发送后再延迟关闭连接
        if (channel != null && channel.isActive()) {
            // The listener runs once the ack write completes. On success, a separate thread closes
            // the channel 2 seconds later so the ack is not cut off; on failure, the channel
            // closes at once. Either close ends waitForTransferCompletion and lets start shut
            // down. With no active channel, nothing is sent here.
            channel.writeAndFlush(ackMsg).addListener(future -> {
                if (future.isSuccess()) {
                    logger.info("文件夹传输完成确认消息已发送");

                    // 消息发送成功后，等待一段时间再关闭连接，确保消息完全传输
                    new Thread(() -> {
                        try {
                            Thread.sleep(2000); // 等待2秒
                            if (channel != null && channel.isActive()) {
                                channel.close();
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }).start();
                } else {
                    logger.error("发送文件夹传输完成确认消息失败", future.cause());
                    if (channel != null) {
                        channel.close(); // 如果发送失败，立即关闭
                    }
                }
            });
        }
    }

    /**
     * 计算传输速度 (MB/s)
     */
    private double calculateTransferSpeed(long totalSize, long totalTimeMs) {
        // The result is in megabytes per second, with 1 MB taken as 1048576 bytes, and a zero or
        // negative time gives 0. Example: 104857600 bytes over 4000 ms gives 25.0.
        if (totalTimeMs <= 0) return 0.0;
        return (totalSize / 1024.0 / 1024.0) / (totalTimeMs / 1000.0);
    }
    

    
    /**
     * 等待所有异步文件检查完成
     */
    private void waitForPendingFileChecks() {
        // This polls every 100 ms for at most 30 seconds and logs on each full second, which is
        // every tenth poll. The caller continues after the limit even if checks remain, so the
        // summary may print before those files are settled.
        int maxWaitTime = 30000; // 最多等待30秒
        int waitInterval = 100; // 每100毫秒检查一次
        int totalWaited = 0;
        
        while (pendingFileChecks.get() > 0 && totalWaited < maxWaitTime) {
            try {
                Thread.sleep(waitInterval);
                totalWaited += waitInterval;
                
                if (totalWaited % 1000 == 0) { // 每秒输出一次日志
                    logger.info("等待异步文件检查完成: 剩余 {} 个, 已等待 {} 秒", 
                               pendingFileChecks.get(), totalWaited / 1000);
                }
            } catch (InterruptedException e) {
                logger.warn("等待异步文件检查时被中断");
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        if (pendingFileChecks.get() > 0) {
            logger.warn("等待异步文件检查超时，仍有 {} 个未完成", pendingFileChecks.get());
        } else {
            logger.info("所有异步文件检查已完成");
        }
    }
    
    /**
     * This forces the channel's contents to storage, then closes the channel and the stream,
     * nulling each one, so repeated calls do nothing. Errors are logged, not thrown, so one
     * failing file does not stop closeAllFiles.
     */
    private void closeFile(FileMetadata file) {
        if (file.fileChannel != null) {
            try {
                file.fileChannel.force(false);
                file.fileChannel.close();
                file.fileChannel = null;
            } catch (IOException e) {
                logger.error("关闭文件通道时发生错误: {}", e.getMessage());
            }
        }
        
        if (file.fos != null) {
            try {
                file.fos.flush();
                file.fos.close();
                file.fos = null;
            } catch (IOException e) {
                logger.error("关闭文件流时发生错误: {}", e.getMessage());
            }
        }
    }
    
    private void closeAllFiles() {
        // This runs from every channel's close listener and from shutdown, so streams still open
        // for writing are closed whenever the connection ends.
        for (FileMetadata file : fileMetadataMap.values()) {
            closeFile(file);
        }
    }
    
    // 限制并发MD5计算数量的信号量
    private final Semaphore md5Semaphore = new Semaphore(Runtime.getRuntime().availableProcessors(), true);

    // 处理MD5计算的专用线程池
    private final ExecutorService md5ExecutorService = Executors.newFixedThreadPool(
        Math.min(Runtime.getRuntime().availableProcessors() * 2, 16),
        r -> {
            // The threads are daemon threads, so a pending hash never keeps the JVM alive. Each
            // name includes the thread ID for logs.
            Thread t = new Thread(r);
            t.setName("MD5-Calculator-" + t.getId());
            t.setDaemon(true); // 设置为守护线程
            return t;
        }
    );

    /**
     * 异步检查文件是否存在且相同
     * @param sessionId 会话ID
     * @param file 目标文件
     * @param fileSize 文件大小
     * @param expectedMd5 预期MD5
     * @param relativePath 文件相对路径
     */
    private void checkFileSkipAsync(String sessionId, File file, long fileSize, String expectedMd5, String relativePath) {
        // 对于空文件，直接处理不需要异步检查
        if (fileSize == 0) {
            // Zero-byte files are handled synchronously on the calling thread, without hashing. An
            // existing zero-length file is skipped; otherwise a new empty file is created and
            // acknowledged as received. Such files never reach continueFileReceive, and no chunks
            // are expected for them.
            try {
                logger.debug("🔄 处理空文件（新流程）: {}", relativePath);

                // 快速检查文件是否已存在（不删除任何东西）
                if (file.exists() && file.length() == 0) {
                    // 发送跳过文件消息给发送端
                    int fileNumber = filesReceived.get() + skippedFiles.get() + 1;
                    // fileNumber above was computed before markFileAsSkipped increments the skip
                    // count, so it names the position this file occupies.
                    FileSkipMessage skipMsg = new FileSkipMessage(
                        sessionId, relativePath,
                        "文件已存在且MD5相同", fileSize);
                    channel.writeAndFlush(skipMsg);
                    markFileAsSkipped(relativePath, fileSize);

                    // 清除当前处理文件标记
                    currentProcessingFile = null;

                    logger.debug("🔄 空文件已存在，直接跳过: {}", relativePath);

                    int displayIndex, displayTotal;
                    if (isInSingleFileReceiveMode) {
                        // 单文件传输阶段，使用单文件索引
                        displayIndex = currentSingleFileIndex;
                        displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                    } else {
                        // 使用总体文件编号
                        displayIndex = fileNumber;
                        displayTotal = totalFiles;
                    }

                    // 输出跳过文件信息
                    System.out.printf("⏭️ 跳过文件 (%d/%d): %s (已存在相同文件)\n\n",
                                     displayIndex, displayTotal, relativePath);
                    return;
                }

                // 文件不存在或需要重新创建，获取文件元数据
                FileMetadata metadata = fileMetadataMap.get(relativePath);
                // If metadata is missing, this stops without creating the file, counting it or
                // acknowledging it to the sender.
                if (metadata == null) {
                    logger.error("空文件元数据丢失: {}", relativePath);
                    return;
                }

                // 确保父目录存在
                File parentDir = file.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // 创建新文件（覆盖可能存在的同名文件）
                if (file.exists()) {
                    logger.debug("删除已存在的文件进行重新创建: {}", file.getAbsolutePath());
                    // An existing non-empty file is deleted first, because createNewFile does
                    // nothing when the file already exists.
                    file.delete();
                }
                file.createNewFile();

                logger.debug("🔄 空文件创建完成: {}", file.getAbsolutePath());

                // 更新计数和进度
                int received = filesReceived.incrementAndGet();
                int totalProcessed = received + skippedFiles.get();
                double progressPercentage = (double) totalProcessed / totalFiles * 100;

                int displayIndex, displayTotal;
                if (isInSingleFileReceiveMode) {
                    // 单文件传输阶段，使用单文件索引
                    displayIndex = currentSingleFileIndex;
                    displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                } else {
                    // 总体进度
                    displayIndex = totalProcessed;
                    displayTotal = totalFiles;
                }

                // 输出文件接收完成信息
                System.out.printf("✅ 接收完成 (%d/%d): %s | 空文件\n\n",
                                 displayIndex, displayTotal, relativePath);

                // 检查是否是最后一个单文件
                if (isInSingleFileReceiveMode && displayIndex == displayTotal) {
                    // Single-file mode ends here only when this empty file's display index equals
                    // the total, meaning it is the last single file counted.
                    synchronized (System.out) {
                        System.out.printf("✅ %d 个文件接收完成\n", displayTotal);
                        System.out.flush();
                    }
                    isInSingleFileReceiveMode = false;
                    logger.info("🔧 单文件接收模式完成: {} 个文件 (空文件)", displayTotal);
                }

                // 发送接收完成确认给发送端
                TransferAckMessage ackMsg = new TransferAckMessage(sessionId);
                channel.writeAndFlush(ackMsg);
                logger.debug("🔄 空文件ACK已发送: {}", relativePath);

                // 清除当前处理文件标记
                currentProcessingFile = null;

            } catch (Exception e) {
                logger.error("处理空文件时发生错误: {}", relativePath, e);
            }
            return;
        }

        // 创建一个异步任务来检查非空文件
        pendingFileChecks.incrementAndGet();
        // The pending count goes up before the thread starts and down in the thread's finally
        // block. waitForPendingFileChecks therefore sees this check from scheduling until it ends,
        // by any path.
        new Thread(() -> {
            try {
                // 使用信号量限制并发MD5计算
                md5Semaphore.acquire();
                
                // The fair semaphore admits as many concurrent checks as there are processors, in
                // request order. Its permit is released before continueFileReceive, so opening the
                // file does not hold one.
                try {
                    // 检查是否应该跳过此文件（MD5计算在这里，不阻塞主循环）
                    if (shouldSkipFile(file, fileSize, expectedMd5)) {
                        // 文件已存在且相同，跳过传输
                        FileSkipMessage asyncSkipMsg = new FileSkipMessage(
                                sessionId, relativePath,
                                "文件已存在且MD5相同", fileSize);
                        // The position is read after the skip message is sent but before
                        // markFileAsSkipped runs, so it excludes this file's own skip.
                        channel.writeAndFlush(asyncSkipMsg);

                        int asyncFileNumber = filesReceived.get() + skippedFiles.get() + 1;
                        markFileAsSkipped(relativePath, fileSize);

                        // 清除当前处理文件标记
                        currentProcessingFile = null;

                        logger.info("⏭️ 跳过文件: {} (文件已存在且MD5相同)", relativePath);

                        int displayIndex, displayTotal;
                        if (isInSingleFileReceiveMode) {
                            // 单文件传输阶段，使用单文件索引
                            displayIndex = currentSingleFileIndex;
                            displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                        } else {
                            // 使用总体文件编号
                            displayIndex = asyncFileNumber;
                            displayTotal = totalFiles;
                        }

                        // 输出跳过文件信息
                        System.out.printf("⏭️ 跳过文件 (%d/%d): %s (已存在相同文件)\n\n",
                                         displayIndex, displayTotal, relativePath);
                        return;
                    }
                } finally {
                    // 释放信号量
                    md5Semaphore.release();
                }

                // 继续正常传输流程
                continueFileReceive(file, fileSize, expectedMd5, relativePath, sessionId);
            } catch (Exception e) {
                // Any failure in the check, including an interrupt while waiting for a permit,
                // falls back to receiving the file normally.
                logger.error("异步检查文件跳过时发生错误: {}", relativePath, e);
                // 即使出现异常，也继续正常传输
                try {
                    continueFileReceive(file, fileSize, expectedMd5, relativePath, sessionId);
                } catch (IOException ioException) {
                    logger.error("继续文件接收时发生错误: {}", relativePath, ioException);
                }
            } finally {
                // 减少待处理检查计数
                int remaining = pendingFileChecks.decrementAndGet();
                logger.debug("文件检查完成: {}, 剩余待处理: {}", relativePath, remaining);
            }
        }, "MD5-Check-" + relativePath).start();
    }
    
    /**
     * 继续正常的文件接收流程
     */
    private void continueFileReceive(File file, long fileSize, String expectedMd5, 
                                   String relativePath, String sessionId) throws IOException {
        // This prepares a non-empty file for chunk writes once the dedup check decides against
        // skipping. It needs the metadata that handleFileInfo registered, deletes any stale copy,
        // sizes the file, then opens the stream and channel. The ready ack comes last, because a
        // chunk written before the channel exists fails and flags the file as errored.
        logger.info("📤 发送文件准备就绪消息: {}", relativePath);
                
        // 获取文件元数据
        FileMetadata metadata = fileMetadataMap.get(relativePath);
        if (metadata == null) {
            logger.error("文件元数据丢失: {}", relativePath);
            return;
        }
        
        // 如果文件已存在但需要重新传输，则先删除它
        if (file.exists()) {
            logger.info("目标文件已存在但需要重新传输，将删除: {}", file.getAbsolutePath());
            // A failed delete is only logged, and the file is opened for writing anyway.
            if (!file.delete()) {
                logger.warn("无法删除已存在的文件: {}", file.getAbsolutePath());
            }
        }

        // 安全检查：空文件不应该进入这个方法
        if (fileSize == 0) {
            logger.error("空文件不应该进入continueFileReceive方法: {}", relativePath);
            return;
        }

        // 为文件分配足够的空间
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(fileSize);
        }

        // 为文件分配空间后再创建流
        metadata.fos = new FileOutputStream(file);
        // The channel belongs to the stream, so closing the stream also closes the channel.
        // handleFileChunk sets the channel's position before each write.
        metadata.fileChannel = metadata.fos.getChannel();
                
        logger.info("准备接收文件: {} - 已分配空间: {}, 块数: {}",
                   relativePath, FileTransferUtils.formatFileSize(fileSize), metadata.totalChunks);
                
        // 发送文件准备就绪确认
        TransferAckMessage readyMsg = new TransferAckMessage(sessionId);
        channel.writeAndFlush(readyMsg);
        logger.info("已发送文件准备就绪确认: {}", relativePath);
    }

    /**
     * 触发单文件传输阶段显示
     */
    private void triggerSingleFileTransferPhase() {
        // After a 100 ms pause, this prints the single-file title once and sets the mode flags.
        // Everything happens while holding the System.out lock, so the title does not interleave
        // with other output printed under that lock.
        if (hasShownSingleFileTransferTitle) {
            return;
        }

        // 短暂等待让批次输出完成
        try {
            Thread.sleep(100); // 100ms
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        synchronized (System.out) {
            System.out.println("\n━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        System.out.println("📄 阶段2: 单文件接收开始");
            System.out.println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        System.out.println("📄 单文件传输开始...");
            System.out.flush();

            isInSingleFileReceiveMode = true;
        hasShownSingleFileTransferTitle = true;

        // 重置单文件计数器
        singleFileCounter.set(0);

        logger.info("🔧 主动触发单文件接收模式");
        }
    }

    /**
     * 计算实际的单文件数量（只返回发送端的统计信息）
     */
    private int calculateActualSingleFileCount() {
        // 优先使用从发送端接收的准确统计信息
        if (transferStatsReceived) {
            // Names collected locally are never counted here: the result is the sender's total, or
            // 0 until transfer stats arrive.
            logger.debug("🔧 使用从发送端接收的准确单文件数量: {} 个文件", totalSingleFiles);
            return totalSingleFiles;
        }

        // 如果还没有收到TRANSFER_STATS消息，返回0（等待发送端统计信息）
        logger.debug("🔧 等待从发送端接收传输统计信息...");
        return 0;
    }

    /**
     * This decides whether an existing file can be kept. For a non-package name it first updates
     * single-file tracking. While batches are pending it waits 50 ms and returns false without
     * touching the disk; otherwise it records the name and sets the display index. The disk test
     * then requires that the file exists, has the expected size and hashes to the expected value.
     * Any exception, or a null expected hash, means the file is transferred.
     */
    private boolean shouldSkipFile(File targetFile, long expectedSize, String expectedMd5) {
        // 只有单文件（非.pack文件）才计入单文件列表并显示单文件传输信息
        // 仅当没有批次或所有批次处理完成后才进行单文件检测，避免干扰压缩解压缩过程
        if (!targetFile.getName().matches("batch_\\d+\\.pack") &&
            (maxBatchId == 0 || allBatchesCompleted)) {
            synchronized (singleFileList) {
                if (!singleFileList.contains(targetFile.getName())) {
                    singleFileList.add(targetFile.getName());

                    // 当检测到第一个单文件时，确保批次解压缩信息完全显示后再显示单文件阶段标题
                    if (calculateActualSingleFileCount() == 1 && !hasShownSingleFileTransferTitle) {
                        // 等待批次输出完成标志
                        synchronized (batchCompletionLock) {
                            // This is reached only when the sender's stats report exactly one
                            // single file and no title has been printed yet. It waits in steps of
                            // up to 1 second, releasing the lock, until completeBatch signals
                            // completion or no compressed batch remains active.
                            while (!batchOutputComplete && !activeCompressedBatches.isEmpty()) {
                                try {
                                    logger.debug("🔧 等待批次输出完成...");
                                    batchCompletionLock.wait(1000); // 每次最多等待1秒
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        }

                        // 额外延迟确保所有输出操作完成
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }

                        // 显示单文件阶段标题
                        synchronized (System.out) {
                            // The flag is checked again inside the System.out lock, because
                            // another thread may have printed the title while this one waited.
                            if (!hasShownSingleFileTransferTitle) {
                                // 按顺序输出批次解压缩完成消息
                                for (int i = 1; i <= maxBatchId; i++) {
                                    // Stored decompression messages print in batch-ID order from 1
                                    // to maxBatchId, skipping IDs with no message, with a blank
                                    // line between consecutive batches.
                                    String message = batchCompletionMessages.get(i);
                                    if (message != null) {
                                        System.out.println(message);
                                        if (i < maxBatchId) {
                                            System.out.println(); // 批次间换行
                                        }
                                    }
                                }
                                if (!batchCompletionMessages.isEmpty()) {
                                    System.out.println(); // 批次输出结束后换行
                                }

                                System.out.println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        System.out.println("📄 阶段2: 单文件接收开始");
                                System.out.println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

                                // 获取单文件数量
                                int currentSingleFileCount = calculateActualSingleFileCount();

                                if (currentSingleFileCount == 1) {
                                    int estimatedCount = calculateActualSingleFileCount();
                                    currentSingleFileCount = Math.max(currentSingleFileCount, estimatedCount);
                                }

                                System.out.println("📄 单文件传输开始...");
                                System.out.flush();

                                isInSingleFileReceiveMode = true;
                                hasShownSingleFileTransferTitle = true;

                                // 重置单文件计数器
                                singleFileCounter.set(0);

                                logger.info("🔧 在第一个单文件处理时显示阶段标题: {} 个文件", currentSingleFileCount);
                            }
                        }
                    }
                }

                // 更新当前单文件索引
                currentSingleFileIndex = singleFileList.indexOf(targetFile.getName()) + 1;

                // indexOf gives -1 for an absent name, which becomes 0 here and is then replaced
                // by 1.
                if (currentSingleFileIndex <= 0) {
                    logger.warn("🔧 文件 {} 不在单文件列表中，使用默认索引", targetFile.getName());
                    currentSingleFileIndex = 1; // 使用默认值
                }

                logger.debug("🔧 单文件索引: {}/{} for {} (列表大小: {})",
                    currentSingleFileIndex, calculateActualSingleFileCount(), targetFile.getName(), calculateActualSingleFileCount());
            }
        } else if (!targetFile.getName().matches("batch_\\d+\\.pack") && !allBatchesCompleted) {
            // 批次处理中，不做单文件检测
            logger.debug("🔧 批次处理尚未完成，暂时跳过单文件检测: {}", targetFile.getName());

            try {
                Thread.sleep(50); // 短暂延迟避免与批次输出冲突
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // A file checked while batches are pending is always transferred, even if an identical
            // copy exists.
            return false; // 批次期间的单文件直接传输
        }

        try {
            if (!targetFile.exists()) {
                logger.debug("文件不存在，需要传输: {}", targetFile.getName());
                return false;
            }

            // Sizes are compared before hashing, so a size mismatch costs no read of the file.
            long existingSize = targetFile.length();
            if (existingSize != expectedSize) {
                logger.debug("文件大小不匹配，需要传输: {} (现有: {}, 期望: {})",
                    targetFile.getName(), existingSize, expectedSize);
                return false;
            }

            String existingMd5 = null;
            try {
                // 对于空文件，直接返回空MD5，避免文件打开操作
                if (targetFile.length() == 0) {
                    existingMd5 = "d41d8cd98f00b204e9800998ecf8427e"; // 空文件的标准MD5
                    logger.debug("🔍 0字节文件快速校验: {}", targetFile.getName());
                } else {
                    logger.debug("🔍 正在校验现有文件: {}", targetFile.getName());

                    int currentIndex;
                    // 对于单文件传输阶段，使用单文件计数
                    if (isInSingleFileReceiveMode) {
                        currentIndex = currentSingleFileIndex;
                        // 输出当前正在校验的文件信息
                        int displayTotal = transferStatsReceived ? totalSingleFiles : calculateActualSingleFileCount();
                        System.out.printf("🔍 校验文件 (%d/%d): %s (大小: %s)\n",
                            currentIndex, displayTotal, targetFile.getName(),
                            formatFileSize(targetFile.length()));
                    } else {
                        // 对于其他情况，使用总体文件索引
                        int currentFileIndex = filesReceived.get() + skippedFiles.get() + 1;
                        currentIndex = currentFileIndex;
                        int displayTotal = totalFiles;

                        System.out.printf("🔍 校验文件 (%d/%d): %s (大小: %s)\n",
                            currentIndex, displayTotal, targetFile.getName(),
                            formatFileSize(targetFile.length()));
                    }
                    
                    long startTime = System.currentTimeMillis();
                    // The "checking" line is printed before hashing, so the user sees why progress
                    // pauses while a large existing file is read.
                    existingMd5 = FileTransferUtils.calculateFileMD5(targetFile);
                    long endTime = System.currentTimeMillis();
                    
                    logger.debug("MD5计算完成: {} 耗时: {}ms", targetFile.getName(), (endTime - startTime));
                }
            } catch (Exception e) {
                logger.warn("计算文件MD5失败，将重新传输: {} - {}", targetFile.getName(), e.getMessage());
                return false;
            }
            
            if (expectedMd5 != null && expectedMd5.equals(existingMd5)) {
                logger.info("✅ MD5匹配，可跳过文件: {}", targetFile.getName());
                return true;
            } else {
                logger.debug("MD5不匹配，需要传输: {} (现有: {}, 期望: {})",
                    targetFile.getName(), existingMd5, expectedMd5);
                return false;
            }
        } catch (Exception e) {
            logger.warn("检查文件时发生异常，将重新传输: {} - {}", targetFile.getName(), e.getMessage());
            return false;
        }
    }
    
    /**
     * 标记文件为跳过
     */
    private void markFileAsSkipped(String relativePath, long fileSize) {
        // Example: with totalFiles 10, 3 received, and this skip raising the skipped count to 2,
        // the logged progress is 5 of 10, shown as 50.0%.
        skippedFiles.incrementAndGet();
        skippedSize.addAndGet(fileSize);

        // 计算总体进度（包括接收和跳过的文件）
        int totalProcessed = filesReceived.get() + skippedFiles.get();
        double progressPercentage = (double) totalProcessed / totalFiles * 100;

        logger.info("📊 文件跳过统计: 已跳过 {} 个文件, 节省 {} 传输, 总进度: {}%",
                    skippedFiles.get(), formatFileSize(skippedSize.get()), String.format("%.1f", progressPercentage));
    }
    
    private String formatFileSize(long size) {
        // Sizes use binary units with two decimals. Example: 1536 gives '1.50 KB' and 1048576
        // gives '1.00 MB', while sizes below 1024 print as whole bytes. The GB threshold of
        // 1073741824 still fits in an int.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", (double) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", (double) size / (1024 * 1024));
        } else {
            return String.format("%.2f GB", (double) size / (1024 * 1024 * 1024));
        }
    }



    // 接收端的文件夹完成信息显示
    private void printEnhancedFolderReceiveComplete(String folderName, int receivedFiles, int skippedFiles,
                                                    int totalFiles, long totalSize, long skippedSize,
                                                    String savePath, long totalTime, double avgSpeed) {
        // 计算实际新接收的文件数和大小
        int actualReceivedFiles = receivedFiles; // receivedFiles已经是实际接收的文件数
        // Example: a 100 MB folder with 30 MB skipped reports 70 MB as newly received.
        long actualReceivedSize = totalSize - skippedSize; // 实际接收的大小 = 总大小 - 跳过的大小

        System.out.println("════════════════════════════════════════════════════════════");
        System.out.println("🎉 文件夹接收完成");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📁 " + folderName);
        System.out.printf("📊 总共 %d 个文件  📦 %s  ⏰ %.2f 秒%n", totalFiles, formatFileSize(totalSize), totalTime / 1000.0);

        if (skippedFiles > 0) {
            // 显示跳过文件的详细信息
            System.out.printf("📥 新接收: %d 个文件  📦 %s  ⚡ %.2f MB/s%n",
                actualReceivedFiles, formatFileSize(actualReceivedSize), avgSpeed);
            System.out.printf("⏭️ 已跳过: %d 个文件  📦 %s (文件已存在)%n",
                skippedFiles, formatFileSize(skippedSize));
        } else {
            System.out.printf("📥 全部接收  ⚡ %.2f MB/s%n", avgSpeed);
        }

        System.out.println("📁 保存位置: " + new File(savePath, folderName).getAbsolutePath());
        System.out.println("════════════════════════════════════════════════════════════");
    }

    // 优雅退出
    public void shutdown() {
        // 关闭所有文件通道
        closeAllFiles();
        
        // 关闭网络连接
        if (channel != null) {
            // Closing the channel ends any wait on its close future. The event loop is shut down
            // gracefully without blocking, and the batch executor stops accepting work but still
            // runs tasks already queued.
            channel.close();
        }
        
        if (group != null) {
            group.shutdownGracefully();
        }
        
        compressedBatchExecutor.shutdown();
    }
    
    // 检查传输是否已完成
    public boolean isTransferCompleted() {
        return transferCompleted;
    }
    
    // 手动切换到公网中继
    public synchronized void switchToPublicRelay() {
        // 如果配对码已标记为无效，不再切换到中继
        if (codeInvalid) {
            logger.info("配对码已确认无效，不再切换到公共中继");
            logger.info("配对码无效，程序即将退出");
            return;
        }
        // This does nothing once the public relay is in use or the folder is complete. Otherwise
        // it closes the old connection and the hash executor, then dials the public relay. On
        // failure only a message is logged, and the local-relay flag stays set.
        if (!isUsingPublicRelay && !isTransferCompleted()) {
            logger.info("切换到公网中继服务器");
            logger.info("正在切换到公共中继服务器...");
            
            // 关闭当前连接
            closeCurrentConnection();
            
            // 连接到公网中继
            if (connectToRelay(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST, RelayConfig.DEFAULT_PUBLIC_RELAY_PORT)) {
            this.isUsingLocalRelay = false;
            this.isUsingPublicRelay = true;
            logger.info("成功连接到公共中继服务器！");
            } else {
                logger.info("无法连接到公共中继服务器，传输失败");
            }

        } else {
            logger.info("不需要切换到公网中继：{}", isTransferCompleted() ? "传输已完成" : "已在使用公网中继");
        }
    }
    
    /**
     * 监控通道状态
     */
    private void monitorChannelStatus() {
        // While connected and unfinished, this logs counters every 5 seconds, plus the chunk
        // progress of currentProcessingFile when it has metadata. Exceptions other than an
        // interrupt are logged, and the loop continues.
        new Thread(() -> {
            while (connectionActive && !transferCompleted) {
                try {
                    Thread.sleep(5000); // 每5秒检查一次

                    // 记录当前状态信息
                    int currentReceived = filesReceived.get();
                    int currentSkipped = skippedFiles.get();
                    int totalProcessed = currentReceived;
                    double progressPercentage = (double) totalProcessed / totalFiles * 100;

                    logger.info("📊 通道状态监控: 连接={}, 活跃={}, 已处理={}/{} 文件 (接收:{}, 跳过:{}, 进度:{}%), 当前处理={}",
                               channel != null, channel != null && channel.isActive(),
                               totalProcessed, totalFiles, currentReceived, currentSkipped, String.format("%.2f", progressPercentage), currentProcessingFile);

                    // 检查当前处理的文件状态
                    if (currentProcessingFile != null) {
                        FileMetadata currentFile = fileMetadataMap.get(currentProcessingFile);
                        if (currentFile != null) {
                            logger.info("当前文件状态: 文件={}, 接收进度={}/{} 块 ({}%)",
                                       currentProcessingFile, currentFile.chunksReceived.get(), currentFile.totalChunks,
                                       String.format("%.2f", (double) currentFile.chunksReceived.get() / currentFile.totalChunks * 100));
                        }
                    }

                } catch (InterruptedException e) {
                    logger.info("通道监控线程被中断");
                    break;
                } catch (Exception e) {
                    logger.error("通道监控出现异常: {}", e.getMessage(), e);
                }
            }
            logger.info("通道监控线程退出: connectionActive={}, transferCompleted={}", connectionActive, transferCompleted);
        }).start();
    }
    
    /**
     * 设置现有的连接，用于API层连接
     */
    public void setExistingConnection(Channel channel, String sessionId) {
        // This is for a channel opened elsewhere, and only the channel, session and active flag
        // are set. None of connectToRelay's setup runs: no join request, no latency probe and no
        // close listener that closes files.
        this.channel = channel;
        this.sessionId = sessionId;
        this.connectionActive = true;
    }
    
    /**
     * 处理收到的消息（用于API层）
     */
    public void handleMessage(Message msg) throws Exception {
        // This routes each message to a handler by type. TRANSFER_COMPLETE is accepted and
        // ignored, ERROR is only logged, and any other type is dropped silently. Exceptions from
        // handlers propagate to the caller.
        if (msg.getType() == MessageType.FOLDER_INFO) {
            handleFolderInfo((FolderInfoMessage) msg);
        } else if (msg.getType() == MessageType.FILE_INFO) {
            handleFileInfo((FileInfoMessage) msg);
        } else if (msg.getType() == MessageType.FILE_CHUNK) {
            handleFileChunk((FileChunkMessage) msg);
        } else if (msg.getType() == MessageType.TRANSFER_COMPLETE) {
            // TRANSFER_COMPLETE消息在传输过程中不需要特殊处理
        } else if (msg.getType() == MessageType.FOLDER_COMPLETE) {
            handleFolderComplete((FolderCompleteMessage) msg);
        } else if (msg.getType() == MessageType.BATCH_FILE_INFO) {
            handleBatchFileInfo((BatchFileInfoMessage) msg);
        } else if (msg.getType() == MessageType.COMPRESSED_BATCH_MANIFEST) {
            handleCompressedBatchManifest((CompressedBatchManifestMessage) msg);
        } else if (msg.getType() == MessageType.COMPRESSED_BATCH_DATA) {
            handleCompressedBatchData((CompressedBatchDataMessage) msg);
        } else if (msg.getType() == MessageType.TRANSFER_STATS) {
            handleTransferStats((TransferStatsMessage) msg);
        } else if (msg.getType() == MessageType.ERROR) {
            ErrorMessage errorMsg = (ErrorMessage) msg;
            logger.error("收到错误消息: {}", errorMsg.getErrorMsg());
            logger.info("服务器错误: " + errorMsg.getErrorMsg());
        }
    }
    
    /**
     * 获取接收到的文件数量（用于API层）
     */
    public int getReceivedFiles() {
        return filesReceived.get();
    }
    
    /**
     * 获取跳过的文件数量（用于API层）
     */
    public int getSkippedFiles() {
        return skippedFiles.get();
    }
    
    /**
     * 获取总文件数量（用于API层）
     */
    public int getTotalFiles() {
        return totalFiles;
    }
    
    /**
     * 验证文件是否完整接收
     */
    private boolean isFileCompletelyReceived(FileMetadata file) {
        // Before any hashing, this checks on disk that the file exists and has exactly fileSize
        // bytes. It also checks that every index from 0 to totalChunks minus 1 was recorded. Any
        // exception yields false instead of propagating.
        try {
            // 强制刷新所有缓存到磁盘
            if (file.fileChannel != null) {
                file.fileChannel.force(false);
                logger.debug("已强制刷新文件缓存到磁盘: {}", file.relativePath);
            }
            
            // 检查文件是否存在
            if (!file.file.exists()) {
                logger.error("文件接收后不存在: {}", file.relativePath);
                return false;
            }
            
            // 检查文件大小是否正确
            long actualSize = file.file.length();
            if (actualSize != file.fileSize) {
                logger.error("文件大小不匹配: {} - 预期: {}, 实际: {}", 
                           file.relativePath, file.fileSize, actualSize);
                return false;
            }
            
            // 检查是否所有块都已接收
            if (file.receivedChunks.size() != file.totalChunks) {
                logger.error("接收的块数量不完整: {} - 预期: {}, 实际: {}", 
                           file.relativePath, file.totalChunks, file.receivedChunks.size());
                return false;
            }
            
            // 验证每个块索引是否都存在
            for (int i = 0; i < file.totalChunks; i++) {
                if (!file.receivedChunks.containsKey(i)) {
                    logger.error("缺少块索引: {} - 块: {}", file.relativePath, i);
                    return false;
                }
            }
            
            logger.debug("文件完整性验证通过: {} (大小: {}, 块数: {})", 
                        file.relativePath, actualSize, file.totalChunks);
            return true;
            
        } catch (Exception e) {
            logger.error("验证文件完整性时发生异常: {} - {}", file.relativePath, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 处理批量文件信息
     */
    public void handleBatchFileInfo(BatchFileInfoMessage msg) throws Exception {
        // This handles an uncompressed batch announcement. Before folder info it is ignored with
        // only a warning, so the batch gets no ack. Otherwise its entries are deduplicated and
        // prepared synchronously on the calling thread; exceptions are logged with the elapsed
        // time and rethrown.
        logger.info("📦 收到批量文件信息：批次ID={}, 文件数={}, 总大小={}",
                   msg.getBatchId(),
                   msg.getTotalFiles(),
                   FileTransferUtils.formatBytes(msg.getTotalSize()));

        // 显示传输开始信息（第一个批次时）
        if (msg.getBatchId() == 1) {
            System.out.println("📦 开始接收批量文件传输...");
        }
        
        // 确保文件夹信息已接收
        if (!folderInfoReceived) {
            logger.warn("收到批量文件信息但尚未收到文件夹信息，忽略批次: {}", msg.getBatchId());
            return;
        }
        
        // 同步处理批次中的所有文件
        List<BatchFileInfoMessage.BatchFileEntry> batchFiles = msg.getFiles();
        // Entries are stored by batch ID, so a repeated ID replaces the earlier list.
        activeBatches.put(msg.getBatchId(), batchFiles);
        
        logger.debug("开始同步处理批次 {}，包含 {} 个文件", msg.getBatchId(), batchFiles.size());
        
        long startTime = System.currentTimeMillis();
        try {
            processBatchFiles(msg.getBatchId(), batchFiles);
            long elapsed = System.currentTimeMillis() - startTime;
            logger.debug("批次 {} 处理完成，耗时: {} 毫秒", msg.getBatchId(), elapsed);
        } catch (Exception e) {
            long elapsed = System.currentTimeMillis() - startTime;
            logger.error("处理批次 {} 时发生异常，耗时: {} 毫秒", msg.getBatchId(), elapsed, e);
            throw e;
        }
    }
    
    /**
     * 处理批次文件
     */
    private void processBatchFiles(int batchId, List<BatchFileInfoMessage.BatchFileEntry> batchFiles) throws Exception {
        // The local skippedFiles list shadows the counter field, which is why the counter is
        // reached below as this.skippedFiles.
        List<String> acceptedFiles = new ArrayList<>();
        List<String> skippedFiles = new ArrayList<>();
        Map<String, String> errorFiles = new HashMap<>();

        // 记录批次类别用于进度显示
        FileSizeCategory category = determineBatchCategory(batchFiles);
        // Example: batches whose dominant categories are SMALL, SMALL and LARGE are numbered 1, 2
        // and 1 within their own categories.
        AtomicInteger counter = categoryBatchCounters.computeIfAbsent(category, k -> new AtomicInteger(0));
        int categoryBatchIndex = counter.incrementAndGet();

        // 初始化进度跟踪器
        if (batchProgressTracker == null || !category.equals(batchProgressTracker.getCategory())) {
            // This runs only when a new tracker is needed, either for the first batch or for one
            // whose category differs from the current tracker's. Consecutive batches of the same
            // category share one tracker.
            if (batchProgressTracker != null) {
                batchProgressTracker.complete();
            }
            batchProgressTracker = new BatchProgressTracker(category, 0);
        }
        
        batchProgressTracker.startBatch(categoryBatchIndex, batchFiles.size());
        
        int fileIndex = 0;
        for (BatchFileInfoMessage.BatchFileEntry fileEntry : batchFiles) {
            fileIndex++;
            batchProgressTracker.updateCurrentFile(fileIndex, fileEntry.getFileName());
            
            try {
                // 检查文件是否需要传输（去重检查）
                String relativePath = FileTransferUtils.normalizePath(fileEntry.getFileName());
                File targetFile = FileTransferUtils.resolveInside(new File(saveDir, folderName), relativePath);
                
                boolean shouldSkip = false;
                // A zero-byte file of matching size is skipped without hashing. A larger file is
                // skipped only when its MD5 equals the entry's. A missing file or a size mismatch
                // is always accepted.
                if (targetFile.exists() && targetFile.length() == fileEntry.getFileSize()) {
                    if (fileEntry.getFileSize() == 0) {
                        shouldSkip = true;
                    } else {
                        String existingMd5 = FileTransferUtils.calculateFileMD5(targetFile);
                        // getMd5 is dereferenced directly, so a null hash in an entry throws, and
                        // the catch below puts that file in errorFiles.
                        if (fileEntry.getMd5().equals(existingMd5)) {
                            shouldSkip = true;
                        }
                    }
                }
                
                if (shouldSkip) {
                    skippedFiles.add(fileEntry.getFileName());
                    this.skippedFiles.incrementAndGet();
                    skippedSize.addAndGet(fileEntry.getFileSize());
                    logger.debug("批次文件跳过: {} (已存在，MD5匹配)", fileEntry.getFileName());
                } else {
                    acceptedFiles.add(fileEntry.getFileName());
                    // 为批量文件创建元数据
                    createFileMetadataForBatch(fileEntry, relativePath, targetFile);
                }
                
            } catch (Exception e) {
                logger.error("处理批次文件 {} 时出错", fileEntry.getFileName(), e);
                errorFiles.put(fileEntry.getFileName(), e.getMessage());
            }
        }
        
        // 发送批量文件确认
        BatchFileAckMessage ackMsg = new BatchFileAckMessage(
            sessionId, batchId, acceptedFiles, skippedFiles, errorFiles
        );
        
        // The ack lists accepted, skipped and errored names. Without an active channel it is not
        // sent, but the tracker totals below are still updated.
        if (channel != null && channel.isActive()) {
            channel.writeAndFlush(ackMsg);
            logger.info("已发送批量文件确认：批次={}, 接受={}, 跳过={}, 错误={}", 
                       batchId, acceptedFiles.size(), skippedFiles.size(), errorFiles.size());
        }
        
        // 完成批次处理
        int acceptedCount = acceptedFiles.size();
        int skippedCount = skippedFiles.size();
        int errorCount = errorFiles.size();
        // Each accepted name is looked up in the batch list, and the size of the first entry with
        // that name is added. A name that is not found adds 0.
        long totalBytes = acceptedFiles.stream()
            .mapToLong(fileName -> batchFiles.stream()
                .filter(e -> e.getFileName().equals(fileName))
                .mapToLong(BatchFileInfoMessage.BatchFileEntry::getFileSize)
                .findFirst()
                .orElse(0L))
            .sum();
        
        if (batchProgressTracker != null) {
            batchProgressTracker.completeBatch(acceptedCount, skippedCount, errorCount, totalBytes);
        }
    }
    
    /**
     * 为批量文件创建元数据
     */
    private void createFileMetadataForBatch(BatchFileInfoMessage.BatchFileEntry fileEntry, 
                                          String relativePath, File targetFile) throws IOException {
        // 确保父目录存在
        File parentDir = targetFile.getParentFile();
        // The output is opened at once, so an accepted batch file is created or truncated before
        // any chunk arrives. Zero-byte entries get metadata but no stream.
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("无法创建目录: " + parentDir.getAbsolutePath());
            }
        }
        
        // 使用发送端提供的块大小
        int chunkSize = fileEntry.getChunkSize();
        
        // 创建文件元数据
        FileMetadata metadata = new FileMetadata(
            relativePath, 
            fileEntry.getFileSize(), 
            fileEntry.getChunks(), 
            chunkSize, 
            fileEntry.getMd5()
        );
        
        metadata.file = targetFile;
        // The start time is set at registration, so speeds for batch files include the wait before
        // their first chunk.
        metadata.startTime = System.currentTimeMillis();
        metadata.transferLatch = new CountDownLatch(1);
        
        // 标记为批量文件
        metadata.isBatchFile = true;
        
        // 初始化文件通道
        if (fileEntry.getFileSize() > 0) {
            metadata.fos = new FileOutputStream(targetFile);
            metadata.fileChannel = metadata.fos.getChannel();
        }
        
        // 注册文件元数据
        fileMetadataMap.put(relativePath, metadata);
        
        logger.debug("为批次文件创建元数据: {}", relativePath);
    }
    
    /**
     * 完成批量传输
     */
    public void completeBatchTransfer() {
        // Calling this with no tracker is harmless. handleFolderComplete calls it once, near the
        // end of the transfer.
        if (batchProgressTracker != null) {
            batchProgressTracker.complete();
        }
    }

    /**
     * 根据批次中的文件确定批次类别
     */
    private FileSizeCategory determineBatchCategory(List<BatchFileInfoMessage.BatchFileEntry> batchFiles) {
        // This counts entries per size category and returns the most common category. Ties go to
        // the category checked first, from MASSIVE down to MICRO. Example: 3 SMALL and 3 LARGE
        // entries give LARGE. A null or empty list gives SMALL.
        if (batchFiles == null || batchFiles.isEmpty()) {
            return FileSizeCategory.SMALL; // 默认
        }

        // 统计各个类别的文件数量
        int microCount = 0, tinyCount = 0, smallCount = 0, mediumCount = 0;
        int largeCount = 0, hugeCount = 0, massiveCount = 0;

        for (BatchFileInfoMessage.BatchFileEntry entry : batchFiles) {
            FileSizeCategory fileCategory = FileSizeCategory.categorizeFile(entry.getFileSize());
            switch (fileCategory) {
                case MICRO: microCount++; break;
                case TINY: tinyCount++; break;
                case SMALL: smallCount++; break;
                case MEDIUM: mediumCount++; break;
                case LARGE: largeCount++; break;
                case HUGE: hugeCount++; break;
                case MASSIVE: massiveCount++; break;
            }
        }

        // 返回数量最多的类别
        int maxCount = Math.max(massiveCount, Math.max(hugeCount, Math.max(largeCount,
                      Math.max(mediumCount, Math.max(smallCount, Math.max(tinyCount, microCount))))));

        if (massiveCount == maxCount) return FileSizeCategory.MASSIVE;
        if (hugeCount == maxCount) return FileSizeCategory.HUGE;
        if (largeCount == maxCount) return FileSizeCategory.LARGE;
        if (mediumCount == maxCount) return FileSizeCategory.MEDIUM;
        if (smallCount == maxCount) return FileSizeCategory.SMALL;
        if (tinyCount == maxCount) return FileSizeCategory.TINY;
        return FileSizeCategory.MICRO;
    }

    /**
     * 处理传输统计信息
     */
    public void handleTransferStats(TransferStatsMessage msg) {
        // From now on the sender's totals replace locally derived counts in every display, and
        // both display indexes restart from 0.
        this.totalBatches = msg.getTotalBatches();
        this.totalSingleFiles = msg.getTotalSingleFiles();
        this.transferStatsReceived = true;

        logger.info("📊 收到传输统计信息: {} 个批次包 + {} 个单文件",
                   totalBatches, totalSingleFiles);

        // 重置计数器
        this.currentBatchIndex = 0;
        this.currentSingleFileIndex = 0;
    }

    /**
     * 处理压缩批次清单消息
     */
    public void handleCompressedBatchManifest(CompressedBatchManifestMessage msg) throws Exception {
        // 检查是否为第一次处理该批次（避免重复显示）
        boolean isFirstTime = !processedBatchIds.contains(msg.getBatchId());
        // maxBatchId grows even when this manifest is then rejected for missing folder info.
        this.maxBatchId = Math.max(this.maxBatchId, msg.getBatchId());

        // 显示批次预检阶段标题
        System.out.println("\n────────────────────────────────────────────────────────────");

        if (isFirstTime) {
            // 第一次收到批次清单，显示预检信息
            currentBatchIndex++;
            int displayTotalBatches = transferStatsReceived ? totalBatches : msg.getTotalBatches();
            System.out.printf("🔍 第%d/%d批次包 - 清单检查去重\n", currentBatchIndex, displayTotalBatches);
            processedBatchIds.add(msg.getBatchId());
        } else {
            // 重复收到批次清单，显示简化信息
            int displayTotalBatches = transferStatsReceived ? totalBatches : msg.getTotalBatches();
            System.out.printf("📦 第%d/%d批次包开始接收\n", currentBatchIndex, displayTotalBatches);
        }
        System.out.println("────────────────────────────────────────────────────────────");

        // 计算并显示清单信息
        long batchTotalSize = msg.getFiles().stream()
            .mapToLong(file -> file.getFileSize())
            .sum();
        System.out.printf("📬 收到批次清单: %s (%d 个文件, %s)\n",
            msg.getBatchName(),
            msg.getFiles().size(),
            FileTransferUtils.formatBytes(batchTotalSize));
        System.out.flush();

        logger.info("🗜️ 收到压缩批次清单: 批次ID={}, 文件数={}, 预估压缩后大小={}",
                   msg.getBatchId(),
                   msg.getFiles().size(),
                   FileTransferUtils.formatBytes(msg.getEstimatedCompressedSize()));

        // 动态计算压缩批次超时时间（仅对第一次处理的批次）
        if (isFirstTime) {
            int compressedBatchTimeout = calculateCompressedBatchTimeout(
                msg.getEstimatedCompressedSize(), msg.getFiles().size());
            // The estimated compressed size feeds currentDynamicTimeout, which affects the idle
            // handler only of channels created afterwards.
            updateDynamicTimeout(msg.getEstimatedCompressedSize(), DynamicTimeoutCalculator.TransferType.COMPRESSED_BATCH);
        }
        
        // 确保文件夹信息已接收
        if (!folderInfoReceived) {
            // The batch is rejected instead of queued, because the dedup check needs folderName to
            // resolve paths.
            logger.warn("收到压缩批次清单但尚未收到文件夹信息，拒绝批次: {}", msg.getBatchId());
            sendCompressedBatchReject(msg.getSessionId(), msg.getBatchId(), "文件夹信息尚未接收");
            return;
        }

        // 异步处理文件检查
        compressedBatchExecutor.submit(() -> {
            // The check runs on the batch executor, so this handler does not block on hashing. Any
            // exception in it becomes a reject for this batch.
            try {
                System.out.printf("📋 %s: 开始处理清单，请稍候...\n", msg.getBatchName());
                System.out.flush();

                processCompressedBatchManifest(msg);
            } catch (Exception e) {
                logger.error("处理压缩批次清单异常: 批次ID={}", msg.getBatchId(), e);
                try {
                    sendCompressedBatchReject(msg.getSessionId(), msg.getBatchId(), "处理清单时发生错误: " + e.getMessage());
                } catch (Exception ex) {
                    logger.error("发送拒绝消息失败", ex);
                }
            }
        });
    }

    /**
     * 处理压缩批次清单 - 本地去重检查
     */
    private void processCompressedBatchManifest(CompressedBatchManifestMessage msg) throws Exception {
        // Each manifest entry is compared with the disk in parallel, and the reply lists required,
        // skipped and errored paths. A null or empty list is rejected. Skip counters are updated
        // and the batch is registered as active before the ack is written; when nothing is
        // required, the batch completes at once.
        List<CompressedBatchManifestMessage.BatchFileManifest> fileList = msg.getFiles();

        System.out.printf("🔍 %s: 接收到清单 - 批次ID: %d, 文件列表: %s\n",
            msg.getBatchName(), msg.getBatchId(), fileList == null ? "null" : "非null");

        if (fileList == null || fileList.isEmpty()) {
            System.out.printf("❌ %s: 警告 - 接收到空清单！拒绝批次传输\n", msg.getBatchName());
            
            // 拒绝批次，不把文件标记为成功
            sendCompressedBatchReject(msg.getSessionId(), msg.getBatchId(), "接收到空清单");
            return;
        }
        
        // 本地快速文件检查
        int totalFiles = fileList.size();
        long totalSize = fileList.stream().mapToLong(f -> f.getFileSize()).sum();

        System.out.printf("📦 %s: 开始本地去重检查 (%d 个文件, %s)\n",
            msg.getBatchName(), totalFiles, FileTransferUtils.formatBytes(totalSize));
        System.out.flush();

        // 准备文件检查
        File folder = new File(saveDir, folderName);
        List<String> requiredFiles = new ArrayList<>();
        List<String> skippedFiles = new ArrayList<>();
        Map<String, String> errorFiles = new HashMap<>();
        AtomicLong requiredTotalSize = new AtomicLong(0);
        AtomicLong skippedTotalSize = new AtomicLong(0);
        AtomicInteger processedCount = new AtomicInteger(0);

        long startTime = System.currentTimeMillis();

        // 大批次显示预估时间
        if (totalFiles >= 100) {
            double avgFileSize = (double) totalSize / totalFiles;
            // This is a rough estimate in milliseconds: half a millisecond per file plus one
            // second per whole 100 MiB. Example: 200 files totalling 250 MiB give 100 + 2*1000 =
            // 2100 ms, shown as 2.1 s. The size part uses integer division.
            int estimatedTime = (int) (totalFiles * 0.5 + (totalSize / (100 * 1024 * 1024)) * 1000);
            System.out.printf("🔍 开始去重检查: %d 个文件 (平均%s，预计%.1f秒)\n",
                totalFiles, FileTransferUtils.formatBytes((long)avgFileSize), estimatedTime / 1000.0);
        } else {
            System.out.printf("🔍 开始去重检查: %d 个文件\n", totalFiles);
        }

        // 使用自定义线程池进行并行处理
        ForkJoinPool customThreadPool =
            new ForkJoinPool(Math.min(4, Runtime.getRuntime().availableProcessors()));

        try {
            // Because parallelStream is started from a task submitted to this pool, the stream
            // runs on the pool's workers, capping parallel hashing at four threads. get blocks
            // until every entry is done, and the finally block shuts the pool down.
            customThreadPool.submit(() -> {
                fileList.parallelStream().forEach(fileManifest -> {
                    try {
                        String relativePath = fileManifest.getRelativePath();
                        String systemPath = relativePath.replace('/', File.separatorChar);
                        File file = FileTransferUtils.resolveInside(folder, systemPath);

                        boolean needToTransfer = true;
                        if (file.exists()) {
                            if (file.length() == fileManifest.getFileSize()) {
                                // 小文件（<100字节）大小一致即视为相同，不计算MD5
                                if (fileManifest.getFileSize() < 100) {
                                    // An existing file under 100 bytes is trusted on size alone,
                                    // so a same-size file with different content is skipped.
                                    needToTransfer = false;
                                    synchronized (skippedFiles) {
                                        skippedFiles.add(relativePath);
                                        skippedTotalSize.addAndGet(fileManifest.getFileSize());
                                    }
                                } else {
                                    // 其余文件比较MD5，使用文件哈希缓存避免重复计算
                                    String cacheKey = file.getAbsolutePath() + "_" +
                                                    file.lastModified() + "_" + file.length();
                                    // The cache key includes modification time and length, so an
                                    // edited file misses the cache and is hashed again. The cache
                                    // is static and shared across transfers.
                                    String existingMd5 = fileHashCache.get(cacheKey);

                                    if (existingMd5 == null) {
                                        // 缓存未命中，计算MD5
                                        existingMd5 = FileTransferUtils.calculateFileMD5(file);

                                        // 添加到缓存（限制缓存大小）
                                        if (fileHashCache.size() < HASH_CACHE_MAX_SIZE) {
                                            fileHashCache.put(cacheKey, existingMd5);
                                        }
                                    } else {
                                        // 缓存命中
                                        cacheHitCount.incrementAndGet();
                                    }

                                    if (existingMd5.equals(fileManifest.getMd5())) {
                                        needToTransfer = false;
                                        synchronized (skippedFiles) {
                                            skippedFiles.add(relativePath);
                                            skippedTotalSize.addAndGet(fileManifest.getFileSize());
                                        }
                                    }
                                }
                            }
                        }

                        if (needToTransfer) {
                            synchronized (requiredFiles) {
                                requiredFiles.add(relativePath);
                                requiredTotalSize.addAndGet(fileManifest.getFileSize());
                            }
                        }

                        // 进度显示
                        int processed = processedCount.incrementAndGet();
                        // Progress prints every 5 percent, which for 200 files is every 10th file.
                        // Only batches of 100 or more files show it.
                        if (totalFiles >= 100 && processed % Math.max(1, totalFiles / 20) == 0) {
                            double progress = (double) processed / totalFiles * 100;
                            // 使用\r覆盖同一行，避免刷屏
                            System.out.printf("\r🔍 去重检查: %d/%d (%.1f%%)",
                                processed, totalFiles, progress);
                            System.out.flush();
                        }

                    } catch (Exception e) {
                        // 单个文件错误不应该中断整个检查过程
                        synchronized (errorFiles) {
                            // A failing entry, including a path that cannot be resolved, goes into
                            // errorFiles instead of aborting the batch.
                            errorFiles.put(fileManifest.getRelativePath(), e.getMessage());
                        }
                    }
                });
            }).get(); // 等待所有任务完成
        } catch (Exception e) {
            logger.error("去重检查过程中发生错误", e);
            throw e;
        } finally {
            customThreadPool.shutdown();
        }

        // 清除进度显示行
        if (totalFiles >= 100) {
            // Spaces overwrite the carriage-return progress line, so the summary starts on a clean
            // line.
            System.out.print("\r                                                            \r");
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        System.out.printf("✅ %s: 去重检查完成 (耗时:%.1fs)\n",
            msg.getBatchName(), elapsedTime / 1000.0);
        System.out.printf("📊 需要传输: %d 个文件 (%s)\n",
            requiredFiles.size(), FileTransferUtils.formatBytes(requiredTotalSize.get()));
        System.out.printf("⏭️ 跳过文件: %d 个文件 (%s)\n",
            skippedFiles.size(), FileTransferUtils.formatBytes(skippedTotalSize.get()));

        if (!errorFiles.isEmpty()) {
            System.out.printf("❌ 检查错误: %d 个文件\n", errorFiles.size());
        }

        // 发送批次清单确认回复
        CompressedBatchManifestAckMessage ackMessage = new CompressedBatchManifestAckMessage(
            msg.getSessionId(), msg.getBatchId(), requiredFiles, skippedFiles, errorFiles);

        // 设置统计信息
        ackMessage.setStatistics(requiredTotalSize.get(), skippedTotalSize.get());
        
        // Manifest skips are added to the global counters here, before the ack is sent.
        this.skippedFiles.addAndGet(skippedFiles.size());
        skippedSize.addAndGet(skippedTotalSize.get());

        // 注册批次到活跃批次映射
        activeCompressedBatches.put(msg.getBatchId(), msg);

        // The batch was registered just above. From then until it completes, handleFileInfo defers
        // new files whenever a file is current, and the stored manifest is later used to clean up
        // metadata.
        if (requiredFiles.isEmpty()) {
            System.out.printf("✅ %s: 所有文件已存在，无需传输\n", msg.getBatchName());
            completeBatch(msg.getBatchId()); // 无需批次包的批次同样视为完成
        } else {
            System.out.printf("📤 %s: 已确认，等待批次包 (%d 个文件需要传输)\n",
                msg.getBatchName(), requiredFiles.size());
        }
        System.out.flush();

        // The ack is sent last, after counters and state are updated, so a quick reply from the
        // sender finds the batch registered.
        channel.writeAndFlush(ackMessage);
    }
    
    /**
     * 处理压缩批次数据消息
     */
    public void handleCompressedBatchData(CompressedBatchDataMessage msg) throws Exception {
        // This registers an incoming compressed package as a chunk target. The package goes to a
        // temp file named with the batch ID and the current time. The chunk size is derived
        // locally from the compressed size and must match the sender's split. The metadata is
        // keyed by the package name and made current, so handleFileChunk routes chunks to it; only
        // then is the ready ack sent.
        logger.info("🗜️ 收到压缩批次数据消息: 批次ID={}, 文件名={}, {}",
                   msg.getBatchId(),
                   msg.getCompressedFileName(),
                   msg.getCompressionSummary());

        logger.info("简化流程：直接接收批次 {}", msg.getBatchId());

        // 创建临时压缩文件路径
        String tempDir = System.getProperty("java.io.tmpdir");
        String fileExtension;
        // The extension follows the package name: .pack and .zip are kept, and anything else is
        // treated as .lz4.
        if (msg.getCompressedFileName().endsWith(".pack")) {
            fileExtension = ".pack";
        } else if (msg.getCompressedFileName().endsWith(".zip")) {
            fileExtension = ".zip";
        } else {
            fileExtension = ".lz4";
        }
        String tempCompressedFile = new File(tempDir, "croc_received_" + msg.getBatchId() + "_" + System.currentTimeMillis() + fileExtension).getAbsolutePath();

        // 创建FileMetadata来接收压缩包文件（标记为压缩包文件）
        int chunkSize = FileTransferUtils.getOptimalChunkSize(msg.getCompressedSize());
        FileMetadata compressedFileMetadata = new FileMetadata(
            msg.getCompressedFileName(),
            msg.getCompressedSize(),
            FileTransferUtils.calculateChunks(msg.getCompressedSize(), chunkSize),
            chunkSize,
            msg.getCompressionMd5()
        );

        // 设置临时文件路径
        compressedFileMetadata.file = new File(tempCompressedFile);
        
        // 确保临时目录存在
        File parentDir = compressedFileMetadata.file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        // 创建文件输出流
        compressedFileMetadata.fos = new FileOutputStream(compressedFileMetadata.file);
        compressedFileMetadata.fileChannel = compressedFileMetadata.fos.getChannel();

        // 标记为压缩包文件，不计入批量统计
        compressedFileMetadata.isBatchFile = false; // 压缩包文件不是常规批次文件
        compressedFileMetadata.isCompressedPackage = true; // 标记为压缩包文件

        compressedFileMetadata.startTime = System.currentTimeMillis();

        // 注册压缩文件的FileMetadata，这样handleFileChunk才能找到它
        fileMetadataMap.put(msg.getCompressedFileName(), compressedFileMetadata);

        // 设置当前正在处理压缩文件，这样handleFileChunk才能正确路由数据块
        currentProcessingFile = msg.getCompressedFileName();
        
        // 发送准备就绪确认
        channel.writeAndFlush(new TransferAckMessage(msg.getSessionId()));
    }
    
    /**
     * 批次完成：移除活跃批次记录，所有批次完成时进入单文件阶段
     */
    private void completeBatch(int batchId) {
        // 移除活跃批次记录
        activeCompressedBatches.remove(batchId);

        // 当所有批次都处理完成时开始单文件阶段
        if (activeCompressedBatches.isEmpty() && batchId == maxBatchId) {
            // The batch phase ends only when no batch is active and the completing batch has the
            // highest ID seen. Example: with batches 1 and 2, finishing 1 leaves 2 active;
            // finishing 2 then empties the map and matches maxBatchId, so the phase ends.
            allBatchesCompleted = true;
            logger.info("🔧 所有批次处理完成，等待单文件处理时显示阶段标题");

            // 重新计算剩余的单文件数量（减去所有批次处理的文件）
            synchronized (singleFileList) {
                // Any name that matches a batch-handled path by bare file name is removed, and the
                // remaining size becomes finalSingleFileCount.
                int originalSize = calculateActualSingleFileCount();
                singleFileList.removeIf(fileName ->
                    batchProcessedFiles.stream().anyMatch(path ->
                        new File(path).getName().equals(fileName)));
                finalSingleFileCount = singleFileList.size();
                logger.info("🔧 更新单文件列表: {} -> {} 个文件 (移除了{}个批次处理的文件)",
                           originalSize, finalSingleFileCount, originalSize - finalSingleFileCount);
            }

            // 通知等待线程：批次输出已完成
            synchronized (batchCompletionLock) {
                batchOutputComplete = true;
                // notifyAll, called while holding the lock, wakes any shouldSkipFile thread
                // waiting to print the single-file title.
                batchCompletionLock.notifyAll();
            }
        }
    }

    /**
     * 处理压缩文件接收完成 - 异步提交到线程池
     */
    public void handleCompressedFileComplete(String compressedFileName, String tempFilePath, int batchId) {
        // 异步提交到线程池，避免阻塞网络线程
        compressedBatchExecutor.submit(() -> {
            // This runs on the batch executor, so decompression does not block the caller. On
            // success it stores the summary message for later printing, deletes the temp package,
            // adds the extracted count to filesReceived, completes the batch and reports success.
            // Both outcomes then clear the current-file marker if it still names this package,
            // remove metadata for the package and its manifest paths, and replay deferred file
            // infos.
            try {
                logger.info("🗜️ 开始解压缩批次: 批次ID={}", batchId);

                // 执行解压缩
                File folder = new File(saveDir, folderName);
                BatchCompressor.DecompressionResult result =
                    BatchCompressor.decompressBatch(tempFilePath, folder.getAbsolutePath());

                logger.info("🗜️ 解压缩完成: 批次ID={}, 文件数={}, 总大小={}, 耗时={}ms",
                            batchId,
                            result.getProcessedFiles(),
                            FileTransferUtils.formatBytes(result.getTotalSize()),
                            result.getDecompressionTimeMs());

                // 构造完成消息但不立即显示，等待集中显示
                String completionMessage = String.format("✅ 批次%d 解压完成: %d 个文件, %s, 耗时 %d ms\n" +
                                   "✅ 第%d个压缩批次完成",
                                   batchId, result.getProcessedFiles(),
                                   FileTransferUtils.formatFileSize(result.getTotalSize()),
                                   result.getDecompressionTimeMs(), batchId);

                // 存储消息而不是立即显示
                batchCompletionMessages.put(batchId, completionMessage);

                logger.info("🔧 批次{} 解压完成: {} 个文件, {}, 耗时 {}ms (已存储消息，等待集中显示)",
                           batchId, result.getProcessedFiles(),
                           FileTransferUtils.formatBytes(result.getTotalSize()),
                           result.getDecompressionTimeMs());

                // 清理临时文件
                new File(tempFilePath).delete();

                // The package itself is never counted; only the files it contained are.
                filesReceived.addAndGet(result.getProcessedFiles());
                // completeBatch 会移除清单，先取出供后面清理元数据
                CompressedBatchManifestMessage manifest = activeCompressedBatches.get(batchId);
                completeBatch(batchId);

                // 发送处理完成确认
                CompressedBatchCompleteMessage completeMessage =
                    CompressedBatchCompleteMessage.createSuccess(
                        sessionId, batchId, result.getProcessedFiles(),
                        result.getTotalSize(), result.getDecompressionTimeMs());

                channel.writeAndFlush(completeMessage);

                logger.info("✅ 压缩批次处理完成: 批次ID={}", batchId);

                // 清除currentProcessingFile，让后续新文件能正常处理
                if (compressedFileName.equals(currentProcessingFile)) {
                    // The marker is cleared only while it still names this package, so a file that
                    // became current meanwhile keeps its place.
                    currentProcessingFile = null;
                    logger.debug("已重置currentProcessingFile状态");
                }

                // 清理压缩文件的fileMetadataMap条目
                fileMetadataMap.remove(compressedFileName);
                logger.debug("已从fileMetadataMap中移除压缩文件: {}", compressedFileName);

                // 清理批次文件的fileMetadataMap条目
                if (manifest != null) {
                    for (CompressedBatchManifestMessage.BatchFileManifest fileManifest : manifest.getFiles()) {
                        String batchFilePath = fileManifest.getRelativePath();
                        if (fileMetadataMap.containsKey(batchFilePath)) {
                            fileMetadataMap.remove(batchFilePath);
                            logger.debug("已清理压缩批次文件元数据: {}", batchFilePath);
                        }
                    }
                }

                // 处理可能存在的待处理文件消息
                if (!pendingFileMessages.isEmpty()) {
                    logger.info("压缩处理完成，开始处理暂存的 {} 个文件消息", pendingFileMessages.size());
                    // The list is copied and cleared before replaying, since handleFileInfo may
                    // add messages back to it while it runs.
                    List<FileInfoMessage> toProcess = new ArrayList<>(pendingFileMessages);
                    pendingFileMessages.clear();
                    
                    for (FileInfoMessage pendingMsg : toProcess) {
                        try {
                            handleFileInfo(pendingMsg);
                        } catch (Exception e) {
                            logger.error("处理暂存文件消息失败: {}", pendingMsg.getFileName(), e);
                        }
                    }
                }

            } catch (Exception e) {
                // On failure, the sender gets a failure message and the temp file is deleted. The
                // batch is then removed from the active map directly rather than through
                // completeBatch, so a failed batch neither sets allBatchesCompleted nor releases
                // the single-file title wait.
                System.out.printf("❌ 批次%d 处理失败: %s\n", batchId, e.getMessage());
                logger.error("压缩批次处理失败详情", e);
                
                // 发送失败消息
                try {
                    CompressedBatchCompleteMessage failureMessage =
                        CompressedBatchCompleteMessage.createFailure(
                            sessionId, batchId, "解压缩失败: " + e.getMessage());
                    channel.writeAndFlush(failureMessage);
                } catch (Exception ex) {
                    logger.error("发送失败消息异常", ex);
                }
                
                // 清理临时文件
                try {
                    new File(tempFilePath).delete();
                } catch (Exception ex) {
                    logger.warn("清理临时文件失败: {}", tempFilePath, ex);
                }
                
                // 移除活跃批次记录（清单留给后面清理元数据）
                CompressedBatchManifestMessage manifest = activeCompressedBatches.remove(batchId);
                
                // 清除currentProcessingFile，确保错误时也不会卡住队列
                if (compressedFileName.equals(currentProcessingFile)) {
                    currentProcessingFile = null;
                    logger.debug("错误处理：已重置currentProcessingFile状态");
                }
                
                // 清理压缩文件的fileMetadataMap条目（错误情况）
                fileMetadataMap.remove(compressedFileName);
                logger.debug("错误处理：已从fileMetadataMap中移除压缩文件: {}", compressedFileName);

                // 清理批次文件的fileMetadataMap条目（错误情况）
                if (manifest != null) {
                    for (CompressedBatchManifestMessage.BatchFileManifest fileManifest : manifest.getFiles()) {
                        String batchFilePath = fileManifest.getRelativePath();
                        if (fileMetadataMap.containsKey(batchFilePath)) {
                            fileMetadataMap.remove(batchFilePath);
                            logger.debug("错误处理：已清理压缩批次文件元数据: {}", batchFilePath);
                        }
                    }
                }
                
                // 同样处理可能存在的待处理文件消息
                if (!pendingFileMessages.isEmpty()) {
                    logger.info("压缩处理失败，仍需处理暂存的 {} 个文件消息", pendingFileMessages.size());
                    List<FileInfoMessage> toProcess = new ArrayList<>(pendingFileMessages);
                    pendingFileMessages.clear();
                    
                    for (FileInfoMessage pendingMsg : toProcess) {
                        try {
                            handleFileInfo(pendingMsg);
                        } catch (Exception ex) {
                            logger.error("处理暂存文件消息失败: {}", pendingMsg.getFileName(), ex);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * 发送压缩批次拒绝消息
     */
    private void sendCompressedBatchReject(String sessionId, int batchId, String reason) throws Exception {
        // This is used for manifests that cannot be checked, and the reject carries the reason
        // text back to the sender.
        CompressedBatchManifestAckMessage rejectMessage = 
            CompressedBatchManifestAckMessage.createReject(sessionId, batchId, reason);
        
        channel.writeAndFlush(rejectMessage);
        logger.info("发送压缩批次拒绝: 批次ID={}, 原因={}", batchId, reason);
    }
    
    /**
     * 发送压缩批次错误消息
     */
    private void sendCompressedBatchError(String sessionId, int batchId, String error) throws Exception {
        // This reports a batch failure with the given text, using the same failure message type
        // that handleCompressedFileComplete sends.
        CompressedBatchCompleteMessage errorMessage = 
            CompressedBatchCompleteMessage.createFailure(sessionId, batchId, error);
        
        channel.writeAndFlush(errorMessage);
        logger.error("发送压缩批次错误: 批次ID={}, 错误={}", batchId, error);
    }

    /**
     * 格式化传输时间为易读格式
     */
    private String formatDuration(long durationMs) {
        // Examples: 850 gives '850ms', 12340 gives '12.3s', 125000 gives '2m5s' and 3725000 gives
        // '1h2m'.
        if (durationMs < 1000) {
            return durationMs + "ms";
        } else if (durationMs < 60000) {
            return String.format("%.1fs", durationMs / 1000.0);
        } else if (durationMs < 3600000) {
            long minutes = durationMs / 60000;
            long seconds = (durationMs % 60000) / 1000;
            return String.format("%dm%ds", minutes, seconds);
        } else {
            long hours = durationMs / 3600000;
            long minutes = (durationMs % 3600000) / 60000;
            return String.format("%dh%dm", hours, minutes);
        }
    }

    /**
     * 更新动态超时时间
     */
    private void updateDynamicTimeout(long dataSize, DynamicTimeoutCalculator.TransferType transferType) {
        // The calculator takes the data size, the transfer type, the current condition and the
        // average speed. The value is stored and logged only when it actually changes.
        int newTimeout = DynamicTimeoutCalculator.calculateTimeout(
            dataSize, transferType, currentNetworkCondition, averageNetworkSpeed);

        // 超时时间变化时才更新
        if (newTimeout != currentDynamicTimeout) {
            logger.info("动态更新超时时间: {}s -> {}s (数据大小: {}, 类型: {}, 网络: {})",
                       currentDynamicTimeout, newTimeout,
                       FileTransferUtils.formatFileSize(dataSize), transferType, currentNetworkCondition);
            currentDynamicTimeout = newTimeout;
        }
    }

    /**
     * 记录传输速度（用于网络状况评估）
     */
    private void recordTransferSpeed(String fileName, double speedMBps, long fileSize) {
        // Only files larger than 1 MiB and faster than 0.01 MB/s are recorded, keyed by name, so a
        // repeated name overwrites its earlier speed. Past 20 entries, the first key in the map's
        // iteration order is dropped. Example: recorded speeds of 4, 6 and 8 MB/s average 6.0,
        // which is then graded into a network condition.
        if (fileSize > 1024 * 1024 && speedMBps > 0.01) { // 只记录大于1MB且速度合理的文件
            fileTransferSpeeds.put(fileName, speedMBps);

            // 保持速度历史在合理范围内
            if (fileTransferSpeeds.size() > 20) {
                // 移除迭代顺序中的第一条记录
                String oldestFile = fileTransferSpeeds.keySet().iterator().next();
                fileTransferSpeeds.remove(oldestFile);
            }

            // 更新平均速度和网络状况
            averageNetworkSpeed = fileTransferSpeeds.values().stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0.0);

            currentNetworkCondition = DynamicTimeoutCalculator.assessNetworkCondition(averageNetworkSpeed);

            logger.debug("记录传输速度: {} - {} MB/s, 平均速度: {} MB/s, 网络状况: {}",
                        fileName, String.format("%.2f", speedMBps), String.format("%.2f", averageNetworkSpeed), currentNetworkCondition);
        }
    }

    /**
     * 计算压缩批次超时时间
     */
    private int calculateCompressedBatchTimeout(long compressedSize, int fileCount) {
        // Measured average speed is preferred once any has been recorded; otherwise the coarse
        // network condition is used.
        DynamicTimeoutCalculator.BatchTransferTimeout batchTimeout =
            new DynamicTimeoutCalculator.BatchTransferTimeout(compressedSize, fileCount,
                DynamicTimeoutCalculator.TransferType.COMPRESSED_BATCH);

        // 使用历史速度数据（如果可用）
        if (averageNetworkSpeed > 0) {
            batchTimeout.withHistoricalSpeed(averageNetworkSpeed);
        } else {
            // 使用客户端评估的网络状况
            batchTimeout.withNetworkCondition(currentNetworkCondition);
        }

        int timeout = batchTimeout.calculate();
        logger.info("计算压缩批次超时: {} - {}", timeout, batchTimeout.getDescription());
        return timeout;
    }

    /**
     * 执行网络速度检测
     */
    private void performNetworkSpeedDetection() {
        // 通过心跳包检测网络延迟
        long heartbeatStart = System.currentTimeMillis();
        // The measured interval ends when the heartbeat write completes, inside the write
        // listener.
        HeartbeatMessage heartbeat = new HeartbeatMessage();
        heartbeat.setSessionId(sessionId);

        if (channel != null && channel.isActive()) {
            channel.writeAndFlush(heartbeat).addListener(future -> {
                if (future.isSuccess()) {
                    long rtt = System.currentTimeMillis() - heartbeatStart;
                    assessNetworkLatency(rtt);
                } else {
                    logger.warn("心跳发送失败，无法检测网络延迟");
                }
            });
        }

        // 根据连接类型设置初始网络状况评估
        if (fileTransferSpeeds.isEmpty()) {
            // This guess from the relay type applies only while no transfer speed has been
            // recorded; after that, recorded speeds drive the estimate.
            if (isUsingLocalRelay) {
                currentNetworkCondition = DynamicTimeoutCalculator.NetworkCondition.FAST;
                logger.info("检测到本地中继，设置网络状况为FAST");
            } else if (isUsingPublicRelay) {
                currentNetworkCondition = DynamicTimeoutCalculator.NetworkCondition.MEDIUM;
                logger.info("检测到公共中继，设置网络状况为MEDIUM");
            } else {
                // 其他类型的中继，保守设置为SLOW
                currentNetworkCondition = DynamicTimeoutCalculator.NetworkCondition.SLOW;
                logger.info("未知中继类型，保守设置网络状况为SLOW");
            }
        }
    }

    /**
     * 评估网络延迟
     */
    private void assessNetworkLatency(long rttMs) {
        // Example: 30 ms grades as FAST, 120 ms as MEDIUM and 350 ms as SLOW. The estimate changes
        // only when this grade has a higher ordinal, so the check can only move the condition
        // toward the later enum values.
        DynamicTimeoutCalculator.NetworkCondition latencyCondition;

        if (rttMs < 50) {
            latencyCondition = DynamicTimeoutCalculator.NetworkCondition.FAST;
        } else if (rttMs < 200) {
            latencyCondition = DynamicTimeoutCalculator.NetworkCondition.MEDIUM;
        } else {
            latencyCondition = DynamicTimeoutCalculator.NetworkCondition.SLOW;
        }

        // 如果延迟显示更差的条件，更新网络状况
        if (latencyCondition.ordinal() > currentNetworkCondition.ordinal()) {
            logger.info("基于网络延迟 {}ms 调整网络状况: {} -> {}",
                       rttMs, currentNetworkCondition, latencyCondition);
            currentNetworkCondition = latencyCondition;
        }

        logger.debug("网络延迟检测: {}ms, 网络状况: {}", rttMs, currentNetworkCondition);
    }

    /**
     * 安全关闭文件并强制刷新到磁盘
     */
    private void closeFileAndSync(FileMetadata file) {
        // 先关闭文件通道
        if (file.fileChannel != null) {
            // The steps follow closeFile's order: force, close the channel, then flush and close
            // the stream, nulling each one. This version also warns, without failing, when the
            // file's length differs from the expected size.
            try {
                file.fileChannel.force(false); // 强制刷新数据到磁盘
                logger.debug("文件通道强制刷新完成: {}", file.relativePath);

                file.fileChannel.close();
                logger.debug("文件通道关闭完成: {}", file.relativePath);
                file.fileChannel = null;
            } catch (IOException e) {
                logger.error("关闭文件通道时发生错误: {}", file.relativePath, e);
            }
        }

        // 最后关闭文件输出流
        if (file.fos != null) {
            try {
                file.fos.flush(); // 刷新缓冲区
                logger.debug("文件输出流刷新完成: {}", file.relativePath);

                file.fos.close();
                logger.debug("文件输出流关闭完成: {}", file.relativePath);
                file.fos = null;
            } catch (IOException e) {
                logger.error("关闭文件输出流时发生错误: {}", file.relativePath, e);
            }
        }

        // 检查文件大小
        if (file.file != null && file.file.exists()) {
            long actualSize = file.file.length();
            if (actualSize != file.fileSize) {
                logger.warn("文件大小不匹配: {} - 预期: {}, 实际: {}",
                           file.relativePath, file.fileSize, actualSize);
            }
        }
    }

    /**
     * 计算文件哈希
     */
    private String calculateFileHashSafely(File file) {
        // This delegates to UnifiedHashCalculator. onFileReceived compares the returned value with
        // the sender's expected hash.
        return UnifiedHashCalculator.calculateFileHash(file);
    }

    /**
     * 校验文件夹名不指向保存目录之外
     */
    private static void checkFolderName(String name) {
        // Names that are absolute, or that normalise to a path starting with '..', are rejected.
        // Example: 'a/../../b' normalises to '../b' and throws, while 'a/../b' becomes 'b' and
        // passes. A null name is let through.
        if (name == null) {
            return;
        }
        Path namePath = Paths.get(name).normalize();
        if (namePath.getRoot() != null || namePath.startsWith("..")) {
            throw new IllegalArgumentException("文件夹名无效: " + name);
        }
    }

}
