/*
 * Sends one folder to a receiver through a relay and blocks the caller until the connection
 * closes. startTransfer can start a built-in relay, connects with a pipeline that ends in a
 * local-relay or public-relay handler, and then waits. When onReceiverConnectedViaLocal or
 * onReceiverConnectedViaPublic reports the receiver, a heartbeat thread and a worker thread
 * running sendFolder start. The worker writes protocol messages in a fixed order and, between
 * steps, blocks in awaitReply on a queue filled by the reply callbacks, so each reply is matched
 * to a step only by arrival order. onFolderTransferComplete prints totals, closes the channel and
 * ends the JVM.
 */
package com.file.netty.sender;

import com.file.netty.codec.CodecFactory;
import com.file.netty.protocol.BatchFileAckMessage;
import com.file.netty.protocol.CompressedBatchCompleteMessage;
import com.file.netty.protocol.CompressedBatchDataMessage;
import com.file.netty.protocol.CompressedBatchManifestAckMessage;
import com.file.netty.protocol.CompressedBatchManifestMessage;
import com.file.netty.protocol.FileChunkMessage;
import com.file.netty.protocol.FileEntryInfo;
import com.file.netty.protocol.FileInfoMessage;
import com.file.netty.protocol.FolderCompleteMessage;
import com.file.netty.protocol.FolderInfoMessage;
import com.file.netty.protocol.HeartbeatMessage;
import com.file.netty.protocol.MessageType;
import com.file.netty.protocol.TransferStatsMessage;
import com.file.netty.relay.RelayServer;
import com.file.netty.unified.UnifiedSender;
import com.file.netty.utils.BatchCompressor;
import com.file.netty.utils.DynamicTimeoutCalculator;
import com.file.netty.utils.DynamicTimeoutCalculator.NetworkCondition;
import com.file.netty.utils.DynamicTimeoutCalculator.TransferType;
import com.file.netty.utils.ExitMessageFormatter;
import com.file.netty.utils.FileTransferUtils;
import com.file.netty.utils.HandlerExceptionUtils;
import com.file.netty.utils.ParallelHashCalculator;
import com.file.netty.utils.TransferStrategyDecider;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件夹发送器
 * 按 FolderReceiver 的协议依次发送：文件夹信息 → 传输统计 → 批次包 → 单文件 → 文件夹完成
 */
public class FolderSender {
    private static final Logger logger = LoggerFactory.getLogger(FolderSender.class);

    private final String host;
    private final int port;
    private final File folder;
    private final int chunkSize;
    /**
     * Generated at construction; setSessionId can replace it, which only has an effect if called
     * before sendFolder starts writing messages.
     */
    private String sessionId = FileTransferUtils.generateSessionId(); // 单通信码会话ID
    private Channel channel;
    private UnifiedSender parentSender; // 父发送器引用（用于多连接协调）
    /**
     * Starts as true, so a standalone sender runs its own relay on the same port it then connects
     * to.
     */
    private boolean relayServerEnabled = true; // 单独使用时启动内置中继

    // 接收端连接与传输状态
    private final CountDownLatch receiverLatch = new CountDownLatch(1);
    /**
     * These flags are volatile because Netty handler threads, the worker thread, the heartbeat
     * thread and the caller of startTransfer read and write them.
     */
    private volatile boolean receiverConnected = false;
    private volatile boolean transferSuccessfullyCompleted = false;
    private volatile boolean exitMessageShown = false;
    private volatile boolean silentClosing = false;
    private volatile boolean isActiveTransfer = false;
    private volatile boolean heartbeatRunning = false;

    // 接收端的回复（确认、跳过、批次清单确认、批次完成），由处理器放入，传输线程按顺序取出
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

    // 传输统计
    private long transferStartTime;
    /**
     * Filled in by sendFolder on the worker thread and read again by onFolderTransferComplete for
     * the final summary.
     */
    private int totalFiles;
    private long totalSize;

    public FolderSender(String host, int port, File folder, int chunkSize) {
        this.host = host;
        this.port = port;
        this.folder = folder;
        this.chunkSize = chunkSize;
    }

    public void setParentSender(UnifiedSender parentSender) {
        this.parentSender = parentSender;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSingleSessionId() {
        return sessionId;
    }

    /**
     * 禁用内置中继（由 UnifiedSender 统一启动中继）
     */
    public void disableRelayServer() {
        this.relayServerEnabled = false;
    }

    /**
     * 启动文件夹传输，阻塞直到传输结束
     */
    public void startTransfer() throws Exception {
        // Fails fast, before any relay or network work, when the path is missing or is a plain
        // file.
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("文件夹不存在或不是一个有效的文件夹: " + folder.getAbsolutePath());
        }

        if (relayServerEnabled) {
            Thread relayThread = new Thread(() -> {
                try {
                    // RelayServer.start runs on a daemon thread, so it never keeps the JVM alive;
                    // a startup failure is only logged, and the connect below then fails on its
                    // own.
                    new RelayServer(port).start();
                } catch (Exception e) {
                    logger.error("内置中继服务器启动失败: {}", e.getMessage(), e);
                }
            }, "RelayServerThread");
            relayThread.setDaemon(true);
            relayThread.start();
            // A fixed one-second pause instead of a readiness check, to give the relay time to
            // bind before this sender connects to it.
            Thread.sleep(1000); // 等待内置中继启动
        }

        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // 本地中继与外部中继使用不同的处理器
            boolean isLocal = "localhost".equals(host) || "127.0.0.1".equals(host);
            ChannelHandler handler = isLocal ? new FolderSenderLocalRelayHandler(this)
                                             : new FolderSenderPublicRelayHandler(this);
            channel = connect(group, handler);
            logger.info("连接到中继: {}:{}", host, port);

            // When the 30-minute wait runs out, the method only logs and still waits for the
            // channel to close on the next line.
            if (!receiverLatch.await(30, TimeUnit.MINUTES)) {
                logger.info("等待接收端连接超时，请确保接收端正确输入接收码");
            }
            // Returns only when the channel closes: after a failed send, after completion, or
            // after silentClose.
            channel.closeFuture().sync();
        } finally {
            // Clearing the flag stops the heartbeat loop at its next wake-up, before the event
            // loop group shuts down.
            heartbeatRunning = false;
            group.shutdownGracefully();
        }
    }

    private Channel connect(EventLoopGroup group, ChannelHandler handler) throws InterruptedException {
        Bootstrap b = new Bootstrap();
        b.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 4 * 1024 * 1024) // 4MB高水位
                .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024) // 1MB低水位
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Pipeline order is idle detector, then client codec, then the sender's
                        // handler, so the handler gets decoded messages, and its writes pass
                        // through the codec (and any encryption it adds) before they reach the
                        // socket.
                        ChannelPipeline p = ch.pipeline();
                        // 空闲检测：写空闲30秒触发空闲事件
                        p.addLast(new IdleStateHandler(0, 30, 0));
                        // The IdleStateHandler above fires a writer-idle event after 30 seconds
                        // with no writes; during a transfer, the 10-second heartbeat keeps writes
                        // coming.
                        CodecFactory.addClientCodec(p);
                        p.addLast(handler);
                    }
                });
        // 处理器在通道建立后自动注册会话
        return b.connect(host, port).sync().channel();
    }

    /**
     * 当接收端通过本地中继连接时的处理
     */
    public void onReceiverConnectedViaLocal() {
        onReceiverConnected("本地中继");
    }

    /**
     * 当接收端通过外部中继连接时的处理
     */
    public void onReceiverConnectedViaPublic() {
        onReceiverConnected("外部中继");
    }

    /**
     * Shared by both relay paths; only the first accepted event starts a transfer.
     */
    private void onReceiverConnected(String relayType) {
        // 防止重复处理同一个连接事件
        if (receiverConnected) {
            logger.info("接收端连接已处理过，忽略重复连接 - {}: {}:{}", relayType, host, port);
            return;
        }
        // With a parent sender, the parent decides which of several senders owns the receiver. A
        // false result means another sender got it, so this one stays idle. When standalone,
        // parentSender is null and this check is skipped.
        if (parentSender != null && !parentSender.handleGlobalReceiverConnection(relayType + " " + host + ":" + port, this)) {
            logger.info("其他发送器已处理接收端连接，本连接被忽略");
            return;
        }
        receiverConnected = true;
        isActiveTransfer = true;

        System.out.println("✅ 接收端已连接 (" + relayType + ")，开始传输文件夹...");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📤 文件夹传输进度");
        System.out.println("────────────────────────────────────────────────────────────");

        // The start time is taken when the receiver connects, not when startTransfer begins, so
        // waiting for the receiver is not part of the reported speed.
        transferStartTime = System.currentTimeMillis();
        startHeartbeat();
        // Releases the 30-minute wait in startTransfer.
        receiverLatch.countDown();

        // 在独立线程中按顺序发送，避免阻塞Netty I/O线程
        new Thread(() -> {
            try {
                // awaitReply blocks for the replies that handler callbacks queue, so this work
                // must run outside the thread that delivers those callbacks.
                sendFolder();
            } catch (Exception e) {
                logger.error("文件夹发送失败", e);
                System.out.println("⚠️ 文件夹发送失败: " + e.getMessage());
                // Any failure, such as a TimeoutException from awaitReply, closes the channel,
                // which lets startTransfer return.
                channel.close();
            }
        }, "FolderTransfer").start();
    }

    /**
     * 按协议顺序发送整个文件夹
     */
    private void sendFolder() throws Exception {
        Path basePath = folder.toPath();
        // Directory entries are dropped here; empty directories travel separately inside the
        // FolderInfoMessage.
        List<FileEntryInfo> allFiles = FileTransferUtils.getAllFileEntries(folder, basePath).stream()
                .filter(entry -> !entry.isDirectory())
                .collect(Collectors.toList());
        totalFiles = allFiles.size();
        // Sum of the sizes recorded in the entries, used for the folder message and the final
        // speed figure.
        totalSize = allFiles.stream().mapToLong(FileEntryInfo::getFileSize).sum();

        // 1. 文件夹信息
        channel.writeAndFlush(new FolderInfoMessage(sessionId, folder.getName(), totalFiles, totalSize, chunkSize,
                FileTransferUtils.getEmptyDirectories(folder, basePath)));
        // The reply is not type-checked; whatever arrives next in the queue counts as the
        // acknowledgement.
        awaitReply(timeout(0, TransferType.FOLDER_INFO), "文件夹信息确认");

        // 2. 传输策略：批次包 + 单文件
        TransferStrategyDecider.TransferDecision decision = TransferStrategyDecider.decideTransferStrategy(allFiles);
        List<List<FileEntryInfo>> batches = new ArrayList<>();
        // A copy, so adding unbatchable files below does not change the list held by the decision.
        List<FileEntryInfo> singleFiles = new ArrayList<>(decision.getSingleFiles());
        if (decision.shouldUseBatchTransfer()) {
            TransferStrategyDecider.BatchGroupResult groups =
                    TransferStrategyDecider.createBatchGroupsWithRemainder(decision.getBatchFiles());
            batches.addAll(groups.getBatchGroups());
            singleFiles.addAll(groups.getUnbatchableFiles());
        }
        // No reply is awaited for the stats message, so the next queued reply belongs to the first
        // batch's manifest.
        channel.writeAndFlush(new TransferStatsMessage(sessionId, batches.size(), singleFiles.size()));
        System.out.printf("📊 共 %d 个文件: %d 个批次包, %d 个单文件%n", totalFiles, batches.size(), singleFiles.size());

        // 3. 批次包
        Path tempDir = Files.createTempDirectory("croc_send_");
        // Batch ids are 1-based, so three batches are sent as 1/3, 2/3 and 3/3.
        try {
            for (int i = 0; i < batches.size(); i++) {
                sendBatch(i + 1, batches.size(), batches.get(i), tempDir);
            }
        } finally {
            // deleteIfExists cannot remove a non-empty directory, so this relies on sendBatch
            // deleting each pack in its own finally block.
            Files.deleteIfExists(tempDir);
        }

        // 4. 单文件
        for (int i = 0; i < singleFiles.size(); i++) {
            sendSingleFile(i + 1, singleFiles.size(), singleFiles.get(i));
        }

        // 5. 文件夹完成
        // 接收端的确认由 onFolderTransferComplete 结束传输；超时未确认则中止传输并关闭连接
        channel.writeAndFlush(new FolderCompleteMessage(sessionId, folder.getName(), totalFiles, totalSize));
        awaitReply(timeout(0, TransferType.FOLDER_INFO), "文件夹完成确认");
    }

    /**
     * 发送一个批次：清单 → 接收端去重 → 打包需要的文件 → 发送批次包 → 等待解包完成
     */
    private void sendBatch(int batchId, int batchCount, List<FileEntryInfo> batch, Path tempDir) throws Exception {
        // Total bytes of the batch as listed; this is what sizes the manifest-ack timeout.
        long batchSize = batch.stream().mapToLong(FileEntryInfo::getFileSize).sum();
        List<File> files = batch.stream().map(entry -> new File(folder, entry.getRelativePath())).collect(Collectors.toList());
        // Hashes are keyed by File, so each manifest entry looks up its hash with the same File
        // object built in the list above.
        Map<File, String> hashes = ParallelHashCalculator.calculateHashesParallel(files, null).getHashMap();

        List<CompressedBatchManifestMessage.BatchFileManifest> manifests = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            File file = files.get(i);
            // Size and modification time are read from disk now rather than taken from the entry,
            // so the receiver compares them against the current state of the file.
            manifests.add(new CompressedBatchManifestMessage.BatchFileManifest(batch.get(i).getRelativePath(),
                    file.length(), hashes.get(file), file.lastModified(), false));
        }
        channel.writeAndFlush(new CompressedBatchManifestMessage(sessionId, batchId, "batch_" + batchId, manifests, batchId, batchCount));
        System.out.printf("📦 批次 %d/%d: %d 个文件, %s%n", batchId, batchCount, batch.size(), FileTransferUtils.formatBytes(batchSize));

        // Only a CompressedBatchManifestAckMessage lets the batch go on; any other reply ends this
        // batch without sending data.
        Object reply = awaitReply(timeout(batchSize, TransferType.COMPRESSED_BATCH), "批次清单确认");
        if (!(reply instanceof CompressedBatchManifestAckMessage)) {
            return;
        }
        CompressedBatchManifestAckMessage ack = (CompressedBatchManifestAckMessage) reply;
        // With nothing to send, the receiver either accepted the batch (every file already
        // present) or rejected it with a reason, and the message shows which.
        if (!ack.hasFilesToTransfer()) {
            System.out.printf("⏭️ 批次 %d: 无需传输 (%s)%n", batchId,
                    ack.isAcceptBatch() ? "文件已存在" : ack.getRejectReason());
            return;
        }

        List<File> requiredFiles = new ArrayList<>();
        for (String path : ack.getFilesToTransfer()) {
            // The receiver names the files it still needs; only those are packed, so a batch of 10
            // with 7 already present packs just 3.
            requiredFiles.add(FileTransferUtils.resolveInside(folder, path));
        }
        String packName = "batch_" + batchId + ".pack";
        File pack = tempDir.resolve(packName).toFile();
        try {
            // Files are stored relative to the folder's absolute path, and the JSON string carries
            // the batch id and the count of packed files.
            BatchCompressor.CompressionResult packed = BatchCompressor.compressBatch(requiredFiles, folder.getAbsolutePath(),
                    pack.getAbsolutePath(), String.format("{\"batchId\":%d,\"fileCount\":%d}", batchId, requiredFiles.size()));

            channel.writeAndFlush(new CompressedBatchDataMessage(sessionId, batchId, packName, packed.getOriginalSize(),
                    packed.getCompressedSize(), packed.getCompressionMd5(), requiredFiles.size()));
            // Waits for the receiver to be ready before any chunk of the pack is written.
            awaitReply(timeout(0, TransferType.SINGLE_FILE), "批次包接收准备");

            // Chunk size comes from the compressed size of the pack, not from the sender's
            // configured chunkSize.
            sendChunks(pack, packName, FileTransferUtils.getOptimalChunkSize(packed.getCompressedSize()));
            // This reply is normally the CompressedBatchCompleteMessage that
            // handleCompressedBatchComplete queues after printing it.
            awaitReply(timeout(packed.getCompressedSize(), TransferType.COMPRESSED_BATCH), "批次解包完成");
        } finally {
            // The pack is removed even when compression, sending or a wait fails.
            Files.deleteIfExists(pack.toPath());
        }
    }

    /**
     * 发送单个文件：文件信息 → 跳过或就绪 → 文件块 → 接收确认
     */
    private void sendSingleFile(int index, int count, FileEntryInfo entry) throws Exception {
        File file = new File(folder, entry.getRelativePath());
        // One timeout, based on the file size, serves both waits for this file.
        int timeoutSeconds = timeout(file.length(), TransferType.SINGLE_FILE);
        // The MD5 of the whole file is computed before sending, so the receiver can decide to skip
        // a file it already has before any data moves.
        channel.writeAndFlush(new FileInfoMessage(sessionId, entry.getRelativePath(), file.length(),
                FileTransferUtils.calculateChunks(file.length(), chunkSize), chunkSize, FileTransferUtils.calculateFileMD5(file)));

        Object reply = awaitReply(timeoutSeconds, "文件传输确认: " + entry.getRelativePath());
        // A FILE_SKIP reply returns at once. For a zero-length file the TRANSFER_ACK is the only
        // reply, so no chunks are sent and no second ack is awaited.
        if (reply != MessageType.TRANSFER_ACK || file.length() == 0) {
            return; // 跳过或空文件（空文件只有一次确认）
        }
        System.out.printf("📄 单文件 %d/%d: %s%n", index, count, entry.getRelativePath());
        sendChunks(file, entry.getRelativePath(), chunkSize);
        awaitReply(timeoutSeconds, "文件接收确认: " + entry.getRelativePath());
    }

    /**
     * 按块发送文件内容，显示发送进度
     */
    private void sendChunks(File file, String displayName, int fileChunkSize) throws IOException, InterruptedException {
        long fileLength = file.length();
        // The loop also stops early if the channel goes inactive, in which case the method returns
        // without error after fewer chunks.
        int totalChunks = FileTransferUtils.calculateChunks(fileLength, fileChunkSize);
        long startTime = System.currentTimeMillis();
        long bytesSent = 0;

        try (FileInputStream fis = new FileInputStream(file)) {
            for (int i = 0; i < totalChunks && channel.isActive(); i++) {
                // Each chunk is the smaller of the chunk size and the bytes left; for a 10 MB file
                // with 4 MB chunks this reads 4 MB, 4 MB, then 2 MB. The int cast holds because
                // the result is never larger than fileChunkSize.
                byte[] data = fis.readNBytes((int) Math.min(fileChunkSize, fileLength - bytesSent));
                // 背压控制，等待Channel可写
                while (channel.isActive() && !channel.isWritable()) {
                    Thread.sleep(10);
                }
                channel.writeAndFlush(new FileChunkMessage(sessionId, i, data));
                bytesSent += data.length;

                // The elapsed time is at least 1 ms, so the speed division never divides by zero.
                long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                System.out.printf("\r📤 发送进度: %s | %s/%s (%.1f%%) | %.2f MB/s", displayName,
                        FileTransferUtils.formatFileSize(bytesSent), FileTransferUtils.formatFileSize(fileLength),
                        (double) bytesSent / fileLength * 100, bytesSent / 1024.0 / 1024.0 / (elapsed / 1000.0));
            }
        }
        System.out.println();
    }

    private static int timeout(long dataSize, TransferType transferType) {
        // The network condition is always UNKNOWN here; only size and transfer type change the
        // result.
        return DynamicTimeoutCalculator.calculateTimeout(dataSize, transferType, NetworkCondition.UNKNOWN);
    }

    /**
     * 等待接收端的下一个回复；超时后迟到的回复会与后续步骤错位，因此超时即中止传输
     */
    private Object awaitReply(int timeoutSeconds, String what) throws InterruptedException, TimeoutException {
        // Replies are taken in FIFO order, so each step gets the oldest reply that has not been
        // used yet; poll returns null when the time runs out.
        Object reply = replies.poll(timeoutSeconds, TimeUnit.SECONDS);
        if (reply == null) {
            logger.warn("等待{}超时 ({})", what, DynamicTimeoutCalculator.formatTimeout(timeoutSeconds));
            throw new TimeoutException("等待" + what + "超时");
        }
        return reply;
    }

    /**
     * 传输期间定时发送心跳，防止连接断开
     */
    private void startHeartbeat() {
        heartbeatRunning = true;
        Thread heartbeat = new Thread(() -> {
            // Sleeps before sending, so the first heartbeat goes out 10 s after start. The flag is
            // checked only between sleeps, so stopping can take up to 10 s; as a daemon thread it
            // never blocks JVM exit.
            while (heartbeatRunning && channel.isActive()) {
                try {
                    Thread.sleep(10000); // 每10秒发送一次心跳
                    HeartbeatMessage heartbeatMsg = new HeartbeatMessage();
                    heartbeatMsg.setSessionId(sessionId);
                    channel.writeAndFlush(heartbeatMsg);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "FolderTransferHeartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    public void onFolderInfoAcknowledged() {
        // Each reply callback queues a marker rather than acting, and the worker checks it only by
        // position and, for single files, by equality with TRANSFER_ACK.
        replies.add(MessageType.FOLDER_INFO_ACK);
    }

    public void onFileTransferAck() {
        replies.add(MessageType.TRANSFER_ACK);
    }

    public void onFileSkipped(String fileName, String reason, long fileSize) {
        logger.info("文件传输被跳过: {} ({}), 大小: {}", fileName, reason, FileTransferUtils.formatFileSize(fileSize));
        System.out.println("⏭️ 跳过文件: " + fileName + " (已存在相同文件)");
        // Queued as a reply so the waiting sendSingleFile sees a value other than TRANSFER_ACK and
        // skips sending chunks.
        replies.add(MessageType.FILE_SKIP);
    }

    /**
     * 批量文件确认：发送端不发送BATCH_FILE_INFO，只记录
     */
    public void handleBatchFileAck(BatchFileAckMessage msg) {
        // Only logged and not queued, so this message never takes a reply slot in awaitReply.
        logger.info("批量文件确认: 批次={}, 接受={}, 跳过={}, 错误={}",
                msg.getBatchId(), msg.getAcceptedCount(), msg.getSkippedCount(), msg.getErrorCount());
    }

    public void handleCompressedBatchManifestAck(CompressedBatchManifestAckMessage msg) {
        // The whole message is queued so sendBatch can read the list of files to send and the
        // reject reason.
        replies.add(msg);
    }

    public void handleCompressedBatchComplete(CompressedBatchCompleteMessage msg) {
        System.out.printf("%s 批次 %d: %s%n", msg.isSuccess() ? "✅" : "❌", msg.getBatchId(), msg.getProcessingSummary());
        // Printed here, on the callback thread, before it is queued for the worker.
        replies.add(msg);
    }

    /**
     * 接收端确认文件夹传输完成
     */
    public void onFolderTransferComplete() {
        // A second completion report is ignored.
        if (transferSuccessfullyCompleted) {
            return;
        }
        transferSuccessfullyCompleted = true;
        heartbeatRunning = false;

        long totalTime = System.currentTimeMillis() - transferStartTime;
        // Example: 100 MB over 20000 ms gives 100 / 20 = 5.00 MB/s; zero elapsed time reports 0.0
        // instead of dividing.
        double speedMBps = totalTime > 0 ? totalSize / 1024.0 / 1024.0 / (totalTime / 1000.0) : 0.0;
        logger.info("文件夹传输完成: {}, 耗时: {} 秒", folder.getName(), totalTime / 1000.0);

        System.out.println("════════════════════════════════════════════════════════════");
        System.out.println("🎉 文件夹发送完成");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📁 " + folder.getName());
        System.out.printf("📊 总共 %d 个文件  📦 %s  ⏰ %.2f 秒  ⚡ %.2f MB/s%n",
                totalFiles, FileTransferUtils.formatFileSize(totalSize), totalTime / 1000.0, speedMBps);
        System.out.println("════════════════════════════════════════════════════════════");

        // Closing lets startTransfer return; the JVM then exits after a 100 ms pause from a
        // separate thread, whatever else is running.
        channel.close();
        // 延迟退出，让控制台输出能够正常显示
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            System.exit(0);
        }, "DelayedExit").start();
    }

    public void onError(String errorMsg) {
        // The text is wrapped in a RuntimeException and passed with a null context to the shared
        // exception handler.
        HandlerExceptionUtils.handleException(null, new RuntimeException(errorMsg), FolderSender.class.getName());
    }

    public boolean isTransferSuccessfullyCompleted() {
        return transferSuccessfullyCompleted;
    }

    /**
     * 显示连接关闭和退出提示（确保只显示一次）
     */
    public synchronized void showExitMessage(String connectionType) {
        // synchronized plus the flag make concurrent close callbacks print the exit text and call
        // System.exit only once.
        if (!exitMessageShown) {
            exitMessageShown = true;
            ExitMessageFormatter.showConnectionClosed(connectionType);
            ExitMessageFormatter.showSenderExit();
            System.exit(0);
        }
    }

    /**
     * 静默关闭连接（备用中继连接）
     */
    public void silentClose() {
        silentClosing = true;
        heartbeatRunning = false;
        // The null check covers a call made before connect has set the channel.
        if (channel != null && channel.isActive()) {
            channel.close();
        }
    }

    public boolean isSilentClosing() {
        return silentClosing;
    }

    public boolean isActiveTransfer() {
        return isActiveTransfer;
    }
}
