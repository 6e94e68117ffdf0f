/*
 * Receives one file over a Netty channel and writes it to disk in chunks, which may arrive in any
 * order. A caller first attaches a channel and session with setExistingConnection, then feeds each
 * incoming message to handleMessage. A FILE_INFO message either skips a file already on disk with
 * the same size and MD5, or creates and pre-sizes the target file and acknowledges. FILE_CHUNK
 * messages are written at their own offsets, and duplicates are dropped. TRANSFER_COMPLETE checks
 * the chunk count, closes the file, verifies the MD5, acknowledges and closes the channel;
 * closeFile guards the file handles so repeated closes are harmless.
 */
package com.file.netty.receiver;

import com.file.netty.codec.CodecFactory;
import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.FileChunkMessage;
import com.file.netty.protocol.FileInfoMessage;
import com.file.netty.protocol.FileSkipMessage;
import com.file.netty.protocol.JoinMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageType;
import com.file.netty.protocol.TransferAckMessage;
import com.file.netty.utils.ConsoleFormatter;
import com.file.netty.utils.FileTransferUtils;
import com.file.netty.utils.HandlerExceptionUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件接收端
 */
public class FileReceiver {
    private static final Logger logger = LoggerFactory.getLogger(FileReceiver.class);

    /**
     * Set either by setExistingConnection or by a successful connectToRelay; every outgoing
     * message goes through it.
     */
    private Channel channel;
    private String sessionId;
    private EventLoopGroup group;
    /**
     * Has a count of one, so whichever of sessionJoined or handleFileInfo counts down first
     * releases any waiter; later countdowns have no effect.
     */
    private CountDownLatch connectionLatch;


    private final String saveDir;
    private FileOutputStream fos;
    private FileChannel fileChannel;
    private String fileName;
    private String filePath;
    private long fileSize;
    private int totalChunks;
    private int chunkSize;
    /**
     * Counts distinct chunks only, because handleFileChunk increments it after the de-duplication
     * check; handleTransferComplete compares it with totalChunks.
     */
    private AtomicInteger receivedChunks = new AtomicInteger(0);
    /**
     * Used as a concurrent set of chunk indexes; putIfAbsent on it decides whether a chunk is new.
     */
    private ConcurrentHashMap<Integer, Boolean> receivedChunkMap = new ConcurrentHashMap<>();
    /**
     * Also set by the skip path in handleFileInfo, so a later TRANSFER_COMPLETE for a skipped file
     * is ignored.
     */
    private volatile boolean transferCompleted = false;
    private volatile boolean fileSkipped = false;  // 标记文件是否被跳过
    private volatile boolean completionMessageDisplayed = false;  // 标记完成消息是否已显示
    private String expectedMd5;  // 存储期望的MD5值
    private volatile boolean filesClosed = false;  // 标记文件是否已经被关闭

    // 传输开始时间
    private long transferStartTime;

    public FileReceiver(String host, int port, String saveDir) {
        this(host, port, saveDir, true);
    }

    /**
     * Only saveDir is kept; the host, port and discovery flag are not stored by this constructor.
     */
    public FileReceiver(String host, int port, String saveDir, boolean autoDiscoverRelay) {
        this.saveDir = saveDir;  // 保存下载目录
        this.connectionLatch = new CountDownLatch(1);
    }

    private void closeCurrentConnection() {
        // 关闭现有连接
        if (channel != null && channel.isOpen()) {
            try {
                channel.close().sync();
            } catch (InterruptedException e) {
                logger.error("关闭连接时被中断", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean connectToRelay(String relayHost, int relayPort) {
        try {
            logger.info("尝试连接中继服务器: " + relayHost + ":" + relayPort);

            // 创建客户端Bootstrap
            Bootstrap b = new Bootstrap();
            // The connect timeout of 5000 ms matches the awaitUninterruptibly wait below, so a
            // failed connect is normally reported before that wait ends.
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            // Raises a writer-idle event after 30 seconds without writes; the
                            // reader and all-idle checks are disabled with 0.
                            p.addLast(new IdleStateHandler(0, 30, 0)); // 30秒写空闲检测
                            CodecFactory.addClientCodec(p);
                        }
                    });

            // 连接到中继服务器
            ChannelFuture future = b.connect(relayHost, relayPort);
            // Waits without reacting to interrupts; if the wait times out, isSuccess is false and
            // the method reports failure.
            future.awaitUninterruptibly(5000); // 最多等待5秒

            if (future.isSuccess()) {
                channel = future.channel();
                logger.info("成功连接到中继服务器: {}:{}", relayHost, relayPort);
                logger.info("成功连接到中继服务器！");

                // 发送加入会话请求
                joinSession();

                // Ties file cleanup to the connection, so the file handles are released even when
                // the peer drops mid-transfer; closeFile's flag makes the later call from
                // handleTransferComplete a no-op.
                channel.closeFuture().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // 连接关闭时释放资源
                        FileReceiver.this.closeFile();
                    }
                });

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

    /**
     * Does nothing if the channel is missing or inactive; the session ID is whatever
     * setExistingConnection stored, possibly null.
     */
    public void joinSession() {
        if (channel != null && channel.isActive()) {
            JoinMessage joinMsg = new JoinMessage(sessionId);
            channel.writeAndFlush(joinMsg);
            logger.info("发送加入会话请求, 会话ID: {}", sessionId);
        }
    }

    public void sessionJoined() {
        connectionLatch.countDown();
    }

    /**
     * Stores the transfer metadata that handleFileChunk and handleTransferComplete depend on, so
     * it must run before any chunk arrives.
     */
    public void handleFileInfo(FileInfoMessage msg) throws IOException {
        this.fileName = msg.getFileName();
        this.fileSize = msg.getFileSize();
        this.totalChunks = msg.getChunks();
        this.chunkSize = msg.getChunkSize();
        this.expectedMd5 = msg.getMd5();  // 保存期望的MD5值

        // 记录传输开始时间
        transferStartTime = System.currentTimeMillis();

        logger.info("接收文件信息: 文件名={}, 大小={}, 总块数={}, MD5={}", fileName,
                FileTransferUtils.formatFileSize(fileSize), totalChunks, expectedMd5);

        // The name sent by the peer is resolved against saveDir by FileTransferUtils.resolveInside
        // rather than joined directly.
        File file = FileTransferUtils.resolveInside(new File(saveDir), fileName);
        // 保存文件路径供外部使用
        this.filePath = file.getAbsolutePath();

        // 显示接收进度标题
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📥 接收进度");
        System.out.println("────────────────────────────────────────────────────────────");

        // 检查文件是否应该跳过
        if (shouldSkipFile(file, fileSize, expectedMd5)) {
            System.out.println("📥 文件已存在: " + file.getAbsolutePath());
            System.out.println("✅ 文件完整性验证通过，跳过传输");

            // 通知发送端跳过文件
            FileSkipMessage skipMsg = new FileSkipMessage(msg.getSessionId(), fileName, "文件已存在且MD5相同", fileSize);
            channel.writeAndFlush(skipMsg);

            logger.info("⏭️ 跳过文件: {} (文件已存在且MD5相同)", fileName);

            // 设置跳过标志
            this.fileSkipped = true;
            this.transferCompleted = true;

            // 不显示完成消息，避免重复

            return; // 不继续创建文件
        }

        // 如果文件存在但需要重新传输，先删除旧文件
        if (file.exists()) {
            logger.info("目标文件已存在但需要重新传输，将删除: {}", file.getAbsolutePath());
            if (!file.delete()) {
                logger.warn("无法删除已存在的文件: {}", file.getAbsolutePath());
            }
        }

        fos = new FileOutputStream(file);
        fileChannel = fos.getChannel();

        // Writing one zero byte at offset fileSize-1 extends the file to its full length, so
        // chunks can be written at any offset. For example, fileSize 10,485,760 writes at
        // 10,485,759, giving a file of exactly that size.
        if (fileSize > 0) {
            fileChannel.position(fileSize - 1);
            fileChannel.write(ByteBuffer.wrap(new byte[1]));
            fileChannel.position(0);
        } else {
            logger.info("创建0大小文件: {}", file.getAbsolutePath());
        }

        logger.info("文件已创建: {}", file.getAbsolutePath());

        // 发送文件准备就绪确认
        TransferAckMessage readyMsg = new TransferAckMessage(msg.getSessionId());
        channel.writeAndFlush(readyMsg);
        logger.info("已发送文件准备就绪确认: {}", fileName);

        // 通知主线程可以开始接收文件块了
        connectionLatch.countDown();
    }

    public void handleFileChunk(FileChunkMessage msg) throws IOException {
        int chunkIndex = msg.getChunkIndex();
        byte[] data = msg.getData();

        // 使用原子操作检查块是否已经接收过
        if (receivedChunkMap.putIfAbsent(chunkIndex, Boolean.TRUE) != null) {
            logger.debug("块已接收，忽略: {}", chunkIndex);
            return;
        }

        // The cast to long comes before the multiply to avoid int overflow. For example, index
        // 3000 with a 1,048,576-byte chunk gives offset 3,145,728,000, which is past
        // Integer.MAX_VALUE.
        long position = (long) chunkIndex * chunkSize;
        // Positioning and then writing are two separate calls on the shared channel, so the two
        // must not interleave with another chunk's write.
        fileChannel.position(position);
        fileChannel.write(ByteBuffer.wrap(data));

        // 原子地增加接收到的块数量
        int received = receivedChunks.incrementAndGet();

        // 计算并显示进度
        long currentTime = System.currentTimeMillis();

        long elapsedTime = currentTime - transferStartTime;
        if (elapsedTime >= 0) {
            // 计算传输速度
            long bytesReceived = (long) received * data.length;
            double progressPercent = (double) received / totalChunks * 100;
            double speedMBps = (double) bytesReceived / 1024.0 / 1024.0 / (elapsedTime / 1000.0);

            // 每2块显示一次进度，最后一块不显示
            if (received % 2 == 0 && received != totalChunks) {
                // 已传输大小不能超过文件总大小
                long transferredBytes = (long) received * chunkSize;
                // Caps the estimate at fileSize so the shown size never exceeds the total, even
                // when the last chunk is shorter than chunkSize.
                if (transferredBytes > fileSize) {
                    transferredBytes = fileSize;
                }

                String transferredSize = FileTransferUtils.formatFileSize(transferredBytes);
                String totalSize = FileTransferUtils.formatFileSize(fileSize);

                // 使用\r实现单行进度显示
                System.out.printf("\r📥 接收进度: %s | %s/%s (%.1f%%) | %d/%d 块 | %.2f MB/s",
                        fileName,
                        transferredSize,
                        totalSize,
                        progressPercent,
                        received,
                        totalChunks,
                        speedMBps);
                System.out.flush();
            }
        }
    }

    /**
     * Finishes the transfer only when every distinct chunk has arrived; otherwise it logs the
     * shortfall and waits, leaving transferCompleted false so a later message can retry.
     */
    public void handleTransferComplete() {
        // 防止重复处理传输完成消息
        if (transferCompleted) {
            logger.debug("传输完成消息已处理过，跳过重复处理");
            return;
        }

        // 验证所有块都已接收
        if (receivedChunks.get() == totalChunks) {
            // Set before the MD5 check, so a repeated completion message after a failed check also
            // returns early at the guard above.
            transferCompleted = true;
            // 计算传输时间和速度
            long endTime = System.currentTimeMillis();
            long transferTime = endTime - transferStartTime;

            // 计算平均传输速度 (MB/s)
            double avgSpeed = calculateTransferSpeed(fileSize, transferTime);

            // The file is forced to disk and closed before hashing, so the MD5 covers every
            // written byte.
            closeFile();

            boolean isFileIntegrityValid = true;
            if (expectedMd5 != null && !expectedMd5.trim().isEmpty()) {
                System.out.println();
                System.out.println("🔍 正在验证文件完整性...");

                // Builds the path from saveDir and fileName directly, not from the resolved
                // filePath.
                String receivedFileMd5 = FileTransferUtils.calculateFileMD5(new File(saveDir, fileName));
                if (!expectedMd5.equals(receivedFileMd5)) {
                    logger.error("文件MD5不匹配: 预期={}, 实际={}", expectedMd5, receivedFileMd5);
                    System.out.println("❌ 文件完整性验证失败！");
                    System.out.println("预期MD5: " + expectedMd5);
                    System.out.println("实际MD5: " + receivedFileMd5);
                    isFileIntegrityValid = false;

                    // On mismatch, returns before the acknowledgement is sent and before the
                    // channel is closed.
                    return;
                } else {
                    logger.info("文件MD5验证成功: {}", receivedFileMd5);
                    System.out.println("✅ 文件完整性验证通过");
                }
            }

            // 发送传输完成确认
            TransferAckMessage ackMsg = new TransferAckMessage(sessionId);
            channel.writeAndFlush(ackMsg);

            // 设置传输完成标志
            this.transferCompleted = true;

            logger.debug("文件接收完成: {}, 总共{}块, 耗时: {} 秒, 平均速度: {} MB/s",
                    fileName, totalChunks, transferTime / 1000.0, String.format("%.2f", avgSpeed));

            // 在控制台显示接收结果，确保完成消息只显示一次
            if (!completionMessageDisplayed) {
                completionMessageDisplayed = true;
                ConsoleFormatter.printFileReceiveComplete(fileName, fileSize, saveDir, transferTime, avgSpeed);
            }

            // 关闭连接
            channel.close();
        } else {
            logger.warn("收到传输完成消息，但仍有块未接收: 已接收={}, 总块数={}",
                    receivedChunks.get(), totalChunks);
        }
    }

    /**
     * 计算传输速度
     *
     * @param bytes  传输的字节数
     * @param timeMs 传输时间(毫秒)
     * @return 传输速度(MB/s)
     */
    private double calculateTransferSpeed(long bytes, long timeMs) {
        if (timeMs <= 0) {
            return 0;
        }
        return bytes / 1024.0 / 1024.0 / (timeMs / 1000.0);
    }

    /**
     * Can be reached from the channel close listener, handleTransferComplete and shutdown,
     * possibly on different threads.
     */
    private void closeFile() {
        // 如果文件已经关闭，直接返回
        if (filesClosed) {
            logger.debug("文件已经关闭，跳过重复关闭操作");
            return;
        }

        // 使用同步块确保线程安全
        synchronized (this) {
            // 再次检查，防止并发问题
            if (filesClosed) {
                return;
            }

            filesClosed = true;
        }

        logger.debug("开始关闭文件资源...");

        // 第一步：关闭文件通道
        if (fileChannel != null) {
            try {
                // 强制刷新文件通道
                fileChannel.force(false);
                logger.debug("文件通道强制刷新完成");
            } catch (IOException e) {
                logger.warn("强制刷新文件通道时发生错误: {}", e.getMessage());
            }

            try {
                fileChannel.close();
                logger.debug("文件通道关闭完成");
            } catch (IOException e) {
                logger.error("关闭文件通道时发生错误", e);
            } finally {
                // Cleared in finally so no later call tries to use a closed channel, whether or
                // not close succeeded.
                fileChannel = null;
            }
        }

        // 第二步：关闭文件流
        if (fos != null) {
            try {
                // 强制刷新文件流
                fos.flush();
                logger.debug("文件输出流刷新完成");
            } catch (IOException e) {
                logger.warn("刷新文件输出流时发生错误: {}", e.getMessage());
            }

            try {
                fos.close();
                logger.debug("文件输出流关闭完成");
            } catch (IOException e) {
                logger.error("关闭文件流时发生错误", e);
            } finally {
                fos = null;
            }
        }

        logger.debug("文件资源关闭操作完成");
    }

    /**
     * 优雅关闭FileReceiver，释放所有资源
     */
    public void shutdown() {
        logger.debug("开始释放FileReceiver资源");

        // 关闭文件资源
        if (!filesClosed) {
            closeFile();
        }

        // 关闭网络连接
        if (channel != null && channel.isOpen()) {
            try {
                // sync waits for the close; on interrupt, the interrupt flag is restored so
                // callers can still see it.
                channel.close().sync();
            } catch (InterruptedException e) {
                logger.warn("等待通道关闭时被中断", e);
                Thread.currentThread().interrupt();
            }
        }

        // 关闭事件循环组
        if (group != null && !group.isShutdown()) {
            group.shutdownGracefully();
        }

        logger.debug("FileReceiver资源释放完成");
    }


    /**
     * Must be called before handleMessage, because the handlers write to this channel and the
     * completion acknowledgement uses this session ID.
     */
    public void setExistingConnection(Channel channel, String sessionId) {
        this.channel = channel;
        this.sessionId = sessionId;
    }

    /**
     * Dispatches on the message type; any type not listed here is ignored silently.
     */
    public void handleMessage(Message msg) throws Exception {
        if (msg.getType() == MessageType.FILE_INFO) {
            handleFileInfo((FileInfoMessage) msg);
        } else if (msg.getType() == MessageType.FILE_CHUNK) {
            handleFileChunk((FileChunkMessage) msg);
        } else if (msg.getType() == MessageType.TRANSFER_COMPLETE) {
            handleTransferComplete();
        } else if (msg.getType() == MessageType.ERROR) {
            ErrorMessage errorMsg = (ErrorMessage) msg;
            logger.error("收到错误消息: {}", errorMsg.getErrorMsg());
            logger.info("服务器错误: " + errorMsg.getErrorMsg());
            // 交由异常处理工具处理
            HandlerExceptionUtils.handleException(channel.pipeline().lastContext(), new RuntimeException("接收端错误: " + errorMsg.getErrorMsg()), FileReceiver.class.getName());
        }
    }

    /**
     * 检查文件是否被跳过
     *
     * @return 如果文件被跳过返回true，否则返回false
     */
    public boolean isFileSkipped() {
        return fileSkipped;
    }

    /**
     * 检查文件是否应该被跳过保存
     *
     * @param targetFile   目标文件
     * @param expectedSize 期望的文件大小
     * @param expectedMd5  期望的MD5值
     * @return 如果应该跳过保存返回true，否则返回false
     */
    private boolean shouldSkipFile(File targetFile, long expectedSize, String expectedMd5) {
        try {
            // 检查文件是否存在
            if (!targetFile.exists()) {
                logger.debug("文件不存在，需要传输: {}", targetFile.getName());
                return false;
            }

            // 检查文件大小是否匹配
            long existingSize = targetFile.length();
            if (existingSize != expectedSize) {
                logger.debug("文件大小不匹配，需要传输: {} (现有: {}, 期望: {})",
                        targetFile.getName(), existingSize, expectedSize);
                return false;
            }

            // 文件大小匹配，继续检查MD5
            logger.debug("🔍 正在校验现有文件: {}", targetFile.getName());

            // 计算现有文件的MD5值
            String existingMd5 = null;
            try {
                // 对于空文件，使用标准的空MD5值
                if (targetFile.length() == 0) {
                    existingMd5 = "d41d8cd98f00b204e9800998ecf8427e";
                } else {
                    existingMd5 = FileTransferUtils.calculateFileMD5(targetFile);
                }
            } catch (Exception e) {
                logger.warn("计算文件MD5失败，将重新传输: {} - {}", targetFile.getName(), e.getMessage());
                return false;
            }

            // 比较MD5值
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
     * 获取当前接收的文件名
     *
     * @return 文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 获取当前接收的文件大小
     *
     * @return 文件大小（字节）
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 获取当前文件的路径
     *
     * @return 文件路径
     */
    public String getFilePath() {
        return filePath;
    }
}
