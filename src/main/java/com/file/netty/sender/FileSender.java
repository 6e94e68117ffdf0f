/*
 * Sends one file to a receiver through a relay over Netty and ends the process when the transfer
 * finishes or fails. startTransfer connects to a relay (loopback hosts get the local relay
 * handler, any other host the public relay handler), registers with singleSessionId, then blocks
 * until a receiver connects and the channel closes. Pipeline handlers call back into
 * onReceiverConnectedVia*, onFileTransferAck, onFileSkipped and onTransferComplete. After a
 * receiver connects, file info with chunk count and MD5 is sent, a waiter thread awaits the ack,
 * and a fixed pool of ChunkSender tasks writes interleaved chunks while a heartbeat thread logs
 * progress. Volatile flags and latches carry state between Netty threads and these worker threads.
 */
package com.file.netty.sender;

import com.file.netty.codec.CodecFactory;
import com.file.netty.config.RelayConfig;
import com.file.netty.protocol.FileChunkMessage;
import com.file.netty.protocol.FileInfoMessage;
import com.file.netty.protocol.HeartbeatMessage;
import com.file.netty.protocol.RegisterMessage;
import com.file.netty.protocol.TransferCompleteMessage;
import com.file.netty.unified.UnifiedSender;
import com.file.netty.utils.ConsoleFormatter;
import com.file.netty.utils.ConsoleUtils;
import com.file.netty.utils.ExitMessageFormatter;
import com.file.netty.utils.FileTransferUtils;
import com.file.netty.utils.HandlerExceptionUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件发送器
 * 支持多线程并发传输文件块
 */
public class FileSender {
    private static final Logger logger = LoggerFactory.getLogger(FileSender.class);

    private final String host;
    private final int port;
    private final File file;
    private final int threadCount;
    private final int chunkSize;
    /**
     * Set only by setSessionId and stamped on file info, chunk, heartbeat and completion messages;
     * the constructor leaves it null.
     */
    private String sessionId;
    /**
     * Relay connection made by the connect methods or given through setChannel; startTransfer
     * blocks on its closeFuture and onTransferComplete closes it.
     */
    private Channel channel;
    /**
     * Set in onReceiverConnected so later connection callbacks return at their first check instead
     * of starting a second transfer.
     */
    private volatile boolean receiverConnected = false;
    /**
     * Set once by onTransferComplete; it makes later calls to that method return early and ends
     * the heartbeat loop.
     */
    private volatile boolean transferComplete = false;
    /**
     * Created by the response waiter thread only after the receiver acknowledges the file, so
     * every shutdown path checks for null first.
     */
    private ExecutorService executor;
    /**
     * Counted down once per chunk index that is sent or has zero size; every ChunkSender waits on
     * it before thread 0 sends the completion message.
     */
    private CountDownLatch transferLatch;
    /**
     * Successful chunk writes across all tasks; drives progress output and the check that every
     * chunk went out before completion is sent.
     */
    private AtomicInteger chunksSent = new AtomicInteger(0);

    // 公共中继相关字段
    private Channel publicRelayChannel; // 公共中继通道
    /**
     * Written only by connectToPublicRelay; onTransferComplete checks it before closing
     * publicRelayChannel.
     */
    private boolean publicRelayConnected = false; // 公共中继是否已连接

    // 单通信码模式相关字段
    private String singleSessionId; // 单通信码会话ID
    /**
     * Released by onReceiverConnected; startTransfer waits up to 30 minutes on it before it blocks
     * on the channel.
     */
    private CountDownLatch receiverLatch = new CountDownLatch(1); // 接收端连接标记
    /**
     * Channel that file info, chunks, heartbeats and completion are written to; set to channel
     * when this sender wins the receiver connection or through setChannel.
     */
    private Channel activeChannel; // 当前活动的通道

    // 文件传输确认同步
    private volatile String currentSendingFile = null; // 当前正在发送的文件
    /**
     * Released by onFileTransferAck or onFileSkipped; the FileResponseWaiter thread awaits it
     * before starting chunk tasks.
     */
    private volatile CountDownLatch currentFileLatch = null; // 当前文件传输确认标记
    /**
     * onFileSkipped sets this before releasing the latch, so the waiter thread sees it once await
     * returns.
     */
    private volatile boolean currentFileSkipped = false; // 当前文件是否被跳过

    // 公共中继连接同步
    private final CountDownLatch publicRelayLatch = new CountDownLatch(1); // 公共中继连接完成信号

    // 传输状态标志
    private volatile boolean transferSuccessfullyCompleted = false; // 标识传输是否成功完成
    /**
     * Set only by ChunkSender 0, after all chunks are counted and sent and just before the
     * completion message goes out.
     */
    private volatile boolean allDataSent = false; // 标识是否已发送所有数据
    private volatile boolean exitMessageShown = false; // 标识是否已显示退出提示
    /**
     * Set by silentClose before it closes channels, so callers checking isSilentClosing can tell a
     * quiet shutdown from a dropped connection.
     */
    private volatile boolean silentClosing = false; // 标识是否正在静默关闭连接
    /**
     * True only when this sender won the receiver connection; lets callers tell the transferring
     * connection from duplicate ones.
     */
    private volatile boolean isActiveTransfer = false; // 标识是否为活跃传输
    /**
     * When set, handleGlobalReceiverConnection picks which of several senders owns the receiver;
     * when null this sender proceeds on its own.
     */
    private UnifiedSender parentSender; // 父发送器引用（用于多连接协调）
    /**
     * --- 传输统计相关字段 ---
     */
    private long transferStartTime;

    public FileSender(String host, int port, File file) {
        this(host, port, file, FileTransferUtils.DEFAULT_THREAD_COUNT, FileTransferUtils.DEFAULT_CHUNK_SIZE); // 默认4个线程，256KB块大小
    }

    /**
     * threadCount is both the pool size and the index stride in ChunkSender, and chunkSize sets
     * how file offsets are split. A fresh singleSessionId is generated for registration here,
     * while sessionId stays null until setSessionId is called.
     */
    public FileSender(String host, int port, File file, int threadCount, int chunkSize) {
        this.host = host;
        this.port = port;
        this.file = file;
        this.threadCount = threadCount;
        this.chunkSize = chunkSize;
        // 生成单通信码会话ID
        this.singleSessionId = FileTransferUtils.generateSessionId();
    }

    /**
     * 设置父发送器引用（用于多连接协调）
     */
    public void setParentSender(UnifiedSender parentSender) {
        this.parentSender = parentSender;
    }

    /**
     * 设置会话ID（用于同步会话ID）
     */
    public void setSessionId(String sessionId) {
        // Call before startTransfer: the connect methods read singleSessionId when they build the
        // RegisterMessage, so a later call changes only the IDs of later messages.
        this.sessionId = sessionId;
        // 同时更新singleSessionId以保持一致性
        this.singleSessionId = sessionId;
    }

    /**
     * startTransfer repeats the same file check, so calling it directly behaves the same.
     */
    public void start() throws Exception {
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("文件不存在或不是一个有效的文件: " + file.getAbsolutePath());
        }

        startTransfer();
    }

    /**
     * 启动文件传输（单通信码模式）
     */
    public void startTransfer() throws Exception {
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("文件不存在或不是一个有效的文件: " + file.getAbsolutePath());
        }

        // This group drives the relay channel; the finally block shuts it down after the channel
        // closes or on any exception, along with the chunk pool.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // 根据目标中继类型选择连接方式
            if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
                // 连接本地中继
                connectToLocalRelay(group);
            } else {
                // 连接指定的中继
                connectToSpecificRelay(group, host, port);
            }

            // 等待接收端连接为了传输文件
            boolean receiverConnected = receiverLatch.await(30, TimeUnit.MINUTES);
            // A timeout is only logged; execution still goes on to wait on the channel's
            // closeFuture, so the sender stays registered.
            if (!receiverConnected) {
                logger.warn("接收端连接超时");
                logger.info("等待接收端连接超时，请确保接收端正确输入接收码");
            }

            // 连接已建立，等待连接关闭
            if (channel != null) {
                // Blocks the calling thread until onTransferComplete, silentClose or the peer
                // closes the relay channel.
                channel.closeFuture().sync();
            }
        } finally {
            group.shutdownGracefully();
            if (executor != null) {
                // shutdownNow interrupts any ChunkSender still running when the channel closes or
                // startTransfer throws.
                executor.shutdownNow();
            }
        }
    }

    /**
     * 当接收端通过本地中继连接时的处理
     */
    public void onReceiverConnectedViaLocal() {
        // 防止重复处理同一个连接事件
        if (receiverConnected) {
            logger.info("接收端连接已处理过，忽略重复连接 - 本地中继: {}:{}", host, port);
            return;
        }
        logger.info("接收端通过本地中继连接: {}:{}", host, port);

        // 通知父UnifiedSender处理全局连接状态
        String relayInfo = "本地中继 " + host + ":" + port;
        // A false result means another sender already owns the receiver; this one returns without
        // setting receiverConnected, isActiveTransfer or activeChannel.
        if (parentSender != null && !parentSender.handleGlobalReceiverConnection(relayInfo, this)) {
            logger.info("其他发送器已处理接收端连接，本连接被忽略");
            return;
        }

        isActiveTransfer = true;
        // From here on all file traffic goes to the local relay channel that reported the
        // receiver.
        activeChannel = this.channel; // 设置当前活动通道
        onReceiverConnected("本地中继");
    }

    /**
     * 当接收端通过公共中继连接时的处理
     */
    public void onReceiverConnectedViaPublic() {
        // 防止重复处理同一个连接事件
        if (receiverConnected) {
            logger.info("接收端连接已处理过，忽略重复连接 - 中继: {}:{}", host, port);
            return;
        }
        logger.info("接收端通过外部中继连接: {}:{}", host, port);

        // 确定中继类型
        String relayType;
        // The label is only for logs and console output: the default public host and port pair
        // gets one label, every other relay the other.
        if (host.equals(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST) && port == RelayConfig.DEFAULT_PUBLIC_RELAY_PORT) {
            relayType = "默认公网中继"; // 只有默认的公共中继才显示为"默认公网中继"
        } else {
            relayType = "外部中继"; // 其他所有中继都显示为"外部中继"
        }
        String relayInfo = relayType + " " + host + ":" + port;
        // Same ownership check as the local path; a losing sender returns without touching any
        // transfer state.
        if (parentSender != null && !parentSender.handleGlobalReceiverConnection(relayInfo, this)) {
            logger.info("其他发送器已处理接收端连接，本连接被忽略");
            return;
        }

        isActiveTransfer = true;
        activeChannel = this.channel; // 设置当前活动通道
        onReceiverConnected(relayType);
    }

    /**
     * 接收端连接处理的核心逻辑
     */
    private void onReceiverConnected(String relayType) {
        // Set before any sending so that a repeated connection callback returns early instead of
        // starting a second transfer.
        receiverConnected = true;

        logger.info("接收端通过{}已连接，开始发送文件...", relayType);

        // 控制台提示
        System.out.println("✅ 接收端已连接 (" + relayType + ")，开始传输文件...");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📤 文件传输进度");
        System.out.println("────────────────────────────────────────────────────────────");

        // 记录传输开始时间
        transferStartTime = System.currentTimeMillis();

        // 启动心跳检测，防止长时间传输时连接断开
        startHeartbeat();

        // 释放接收端等待锁
        receiverLatch.countDown();

        // 发送文件信息
        System.out.println("🔍 正在计算文件校验值: " + file.getName());
        // totalChunks sizes transferLatch and bounds each ChunkSender's index loop; the MD5 is
        // computed on the thread that delivered the callback, before the waiter thread starts.
        int totalChunks = FileTransferUtils.calculateChunks(file.length(), chunkSize);
        String md5 = FileTransferUtils.calculateFileMD5(file);

        FileInfoMessage fileInfoMsg = new FileInfoMessage(
                sessionId,
                file.getName(),
                file.length(),
                totalChunks,
                chunkSize,
                md5);

        // The receiver answers this message with either an ack, handled by onFileTransferAck, or a
        // skip, handled by onFileSkipped.
        activeChannel.writeAndFlush(fileInfoMsg);
        logger.info("文件信息已发送，总块数: {}", totalChunks);

        // 异步等待文件响应，避免阻塞Netty I/O线程
        CountDownLatch responseLatch = new CountDownLatch(1);

        // 保存响应锁供onFileSkipped使用
        currentSendingFile = file.getName();
        // Publishing the name and latch lets the ack and skip callbacks release the waiter from
        // other threads; onFileSkipped reacts only when the skipped name equals
        // currentSendingFile.
        currentFileLatch = responseLatch;
        currentFileSkipped = false;

        // 在新线程中等待响应，避免阻塞I/O线程
        new Thread(() -> {
            logger.info("等待接收端响应文件传输请求: {}", file.getName());
            try {
                // Waits 30 seconds for an ack or skip; on timeout it sleeps 1 second and checks
                // the skip flag again, and if still not skipped it reports an error and ends the
                // process with status 1.
                if (!responseLatch.await(30, TimeUnit.SECONDS)) {
                    logger.error("等待接收端响应超时: {}", file.getName());

                    // 超时后再等待一小段时间，看看是否有延迟的消息到达
                    logger.info("超时后再等待1秒，检查延迟消息...");
                    Thread.sleep(1000);

                    // 再次检查标志位，如果现在有了标志说明确实收到了跳过消息
                    if (currentFileSkipped) {
                        logger.info("检测到延迟的文件跳过消息: {}", file.getName());
                        // 标志已经在onFileSkipped中设置，继续执行跳过逻辑
                    } else {
                        logger.error("确认超时，无法传输文件: {}", file.getName());
                        // 报告传输失败并退出
                        onError("等待接收端响应超时: " + file.getName());
                        System.exit(1);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                logger.error("等待接收端响应时被中断: {}", file.getName(), e);
                Thread.currentThread().interrupt();
                return;
            }

            // 检查文件是否被跳过
            if (currentFileSkipped) {
                logger.info("文件被接收端跳过: {}", file.getName());
                return;
            }

            logger.info("接收端确认可以传输文件: {}", file.getName());

            // 初始化线程池和传输计数器
            executor = Executors.newFixedThreadPool(threadCount);
            transferLatch = new CountDownLatch(totalChunks);

            // 启动多个线程发送文件块
            for (int i = 0; i < threadCount; i++) {
                // Task i sends indexes i, i+threadCount, i+2*threadCount and so on. With 4 threads
                // and 10 chunks: task 0 sends 0,4,8; task 1 sends 1,5,9; task 2 sends 2,6; task 3
                // sends 3,7. If there are fewer chunks than threads, the extra tasks skip the
                // loop.
                executor.submit(new ChunkSender(i, totalChunks, threadCount));
            }
        }, "FileResponseWaiter").start();
    }

    /**
     * 传输心跳标志
     */
    private volatile boolean heartbeatRunning = false;

    /**
     * 启动心跳检测，防止长时间传输时连接断开
     */
    private void startHeartbeat() {
        // Set before the thread starts so the loop condition holds on its first check;
        // onTransferComplete clears it to stop the loop.
        heartbeatRunning = true;

        new Thread(() -> {
            try {
                logger.info("文件传输心跳线程启动");
                // The loop ends when the flag is cleared, the transfer completes, the channel is
                // null or inactive, a write throws, or the thread is interrupted; other exceptions
                // are logged and the loop goes on.
                while (heartbeatRunning && !transferComplete) {
                    try {
                        Thread.sleep(10000); // 每10秒发送一次心跳

                        if (heartbeatRunning && !transferComplete) {
                            // 记录进度信息
                            int sent = chunksSent.get();
                            // Recomputed each tick: 30 of 120 chunks sent logs 25.00%, and a zero
                            // chunk count logs 0 instead of dividing by zero.
                            int total = FileTransferUtils.calculateChunks(file.length(), chunkSize);
                            double progress = total > 0 ? (double) sent / total * 100 : 0;
                            logger.info("心跳文件传输状态：已发送 {}/{} 块 ({}%)",
                                    sent, total, String.format("%.2f", progress));

                            // 尝试发送心跳消息保持连接活跃
                            if (activeChannel != null && activeChannel.isActive()) {
                                try {
                                    HeartbeatMessage heartbeat = new HeartbeatMessage();
                                    heartbeat.setSessionId(sessionId);

                                    // 异步发送心跳，不阻塞传输
                                    activeChannel.writeAndFlush(heartbeat).addListener(future -> {
                                        if (future.isSuccess()) {
                                            logger.debug("文件传输心跳消息发送成功");
                                        } else {
                                            logger.debug("文件传输心跳消息发送失败: {}",
                                                future.cause().getMessage());
                                        }
                                    });

                                } catch (Exception writeEx) {
                                    logger.debug("文件传输心跳消息写入异常: {}", writeEx.getMessage());
                                    break;
                                }
                            } else {
                                logger.warn("心跳发送失败：通道无效，停止心跳");
                                break;
                            }
                        } else {
                            logger.debug("文件传输心跳线程退出条件满足，停止发送心跳");
                            break;
                        }
                    } catch (InterruptedException e) {
                        logger.info("文件传输心跳线程被中断");
                        break;
                    } catch (Exception e) {
                        logger.warn("发送心跳消息异常: {}", e.getMessage());
                        // 继续发送心跳，不要因为异常停止
                    }
                }
                logger.info("文件传输心跳线程退出: heartbeatRunning={}, transferComplete={}",
                    heartbeatRunning, transferComplete);
            } catch (Exception e) {
                logger.error("文件传输心跳线程意外终止: {}", e.getMessage(), e);
            } finally {
                // Cleared on every exit path so the flag shows the thread is no longer running.
                heartbeatRunning = false;
            }
        }, "FileTransferHeartbeat").start();
    }

    /**
     * 连接到本地中继（单通信码模式）
     */
    private void connectToLocalRelay(EventLoopGroup group) throws InterruptedException {
        Bootstrap b = new Bootstrap();
        // Once more than 4 MB is queued for writing, the channel reports unwritable until the
        // queue drops below 1 MB; ChunkSender polls isWritable to apply this backpressure.
        b.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024) // 8MB缓冲区
                .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024) // 8MB缓冲区
                .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 4 * 1024 * 1024) // 4MB高水位
                .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024) // 1MB低水位
                .option(ChannelOption.SO_REUSEADDR, true) // 允许端口重用
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT) // 使用池化内存分配器
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline p = ch.pipeline();
                        // 空闲检测：写空闲30秒触发空闲事件
                        p.addLast(new IdleStateHandler(0, 30, 0));
                        // Codec handlers come before the relay handler so it receives decoded
                        // protocol messages and its writes are encoded.
                        CodecFactory.addClientCodec(p);
                        // The handler gets a reference to this sender and calls its callbacks,
                        // such as onReceiverConnectedViaLocal.
                        p.addLast(new FileSenderLocalRelayHandler(FileSender.this));
                    }
                });

        // 连接到本地中继
        channel = b.connect(host, port).sync().channel();
        logger.info("连接到本地中继: {}:{}", host, port);

        // 发送注册请求（使用单通信码）
        RegisterMessage registerMsg = new RegisterMessage(singleSessionId);
        // Registration uses singleSessionId, while the file messages sent later use sessionId.
        channel.writeAndFlush(registerMsg);
        logger.debug("发送注册请求到本地中继，使用会话ID: {}", singleSessionId);
    }

    /**
     * 连接到指定的中继（单通信码模式）
     */
    private void connectToSpecificRelay(EventLoopGroup group, String relayHost, int relayPort) throws Exception {
        // Same socket options as the local relay bootstrap; only the final handler differs, so the
        // receiver-connected callback goes to onReceiverConnectedViaPublic.
        Bootstrap b = new Bootstrap();
        b.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024) // 8MB缓冲区
                .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024) // 8MB缓冲区
                .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 4 * 1024 * 1024) // 4MB高水位
                .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024) // 1MB低水位
                .option(ChannelOption.SO_REUSEADDR, true) // 允许端口重用
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT) // 使用池化内存分配器
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline p = ch.pipeline();
                        // 空闲检测：写空闲30秒触发空闲事件
                        p.addLast(new IdleStateHandler(0, 30, 0));
                        CodecFactory.addClientCodec(p);
                        // 使用相同的处理器，因为协议一致
                        p.addLast(new FileSenderPublicRelayHandler(FileSender.this));
                    }
                });

        // 直接连接到指定的中继
        channel = b.connect(relayHost, relayPort).sync().channel();

        // Registers with the relay under singleSessionId so a receiver entering the same code can
        // be paired with this sender.
        RegisterMessage registerMsg = new RegisterMessage(singleSessionId);
        channel.writeAndFlush(registerMsg);
        logger.debug("发送注册请求到指定中继，使用会话ID: {}", singleSessionId);
    }

    /**
     * 连接到公共中继服务器
     */
    private void connectToPublicRelay() {
        // Connection failures are logged and shown but not rethrown, so publicRelayConnected stays
        // false and publicRelayLatch is not released.
        try {
            String publicRelayHost = RelayConfig.getPublicRelayHost();
            int publicRelayPort = RelayConfig.getPublicRelayPort();

            logger.info("尝试连接到公共中继服务器: {}:{}", publicRelayHost, publicRelayPort);

            EventLoopGroup publicGroup = new NioEventLoopGroup();
            Bootstrap b = new Bootstrap();
            b.group(publicGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.SO_SNDBUF, 8 * 1024 * 1024) // 8MB缓冲区
                    .option(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024) // 8MB缓冲区
                    .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 4 * 1024 * 1024) // 4MB高水位
                    .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024) // 1MB低水位
                    .option(ChannelOption.SO_REUSEADDR, true) // 允许端口重用
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT) // 使用池化内存分配器
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            // 空闲检测：写空闲30秒触发空闲事件
                            p.addLast(new IdleStateHandler(0, 30, 0));
                            CodecFactory.addClientCodec(p);
                            p.addLast(new FileSenderPublicRelayHandler(FileSender.this));
                        }
                    });

            // 连接到公共中继
            publicRelayChannel = b.connect(publicRelayHost, publicRelayPort).sync().channel();
            // Set as soon as the channel exists, so onTransferComplete will close it even if
            // registration below fails.
            publicRelayConnected = true;

            // 标记公共中继连接完成
            publicRelayLatch.countDown();

            // 显示连接信息，根据实际连接的中继显示正确标识
            if (publicRelayHost.equals(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST) && publicRelayPort == RelayConfig.DEFAULT_PUBLIC_RELAY_PORT) {
                // 只有真正连接到默认中继才显示"默认公共中继"
                ConsoleUtils.infof("已连接 默认公共中继: %s:%d", publicRelayHost, publicRelayPort);
            } else {
                // 连接到其他中继时显示"指定的中继服务器"
                ConsoleUtils.infof("已连接 指定的中继服务器: %s:%d", publicRelayHost, publicRelayPort);
            }

            // 发送注册请求到公共中继（使用相同的会话ID）
            RegisterMessage registerMsg = new RegisterMessage(singleSessionId);
            publicRelayChannel.writeAndFlush(registerMsg);
            logger.debug("发送注册请求到公共中继，使用会话ID: {}", singleSessionId);

            // 标记公共中继已连接
            publicRelayConnected = true;

        } catch (Exception e) {
            logger.warn("连接公共中继服务器失败: {}", e.getMessage());
            ConsoleUtils.error("连接公共中继服务器失败");
        }
    }

    /**
     * 获取单通信码会话ID
     */
    public String getSingleSessionId() {
        return singleSessionId;
    }

    /**
     * 接收到接收端的文件传输确认
     */
    public void onFileTransferAck() {
        // An ack that arrives with no pending latch, for example after a skip cleared it, is
        // ignored.
        if (currentFileLatch != null) {
            currentFileLatch.countDown();
            logger.info("接收到文件传输确认: {}", currentSendingFile);
        }
    }

    /**
     * 通知传输完成（单通信码模式）
     */
    public void onTransferComplete() {
        // 防止重复调用
        if (transferComplete) {
            return;
        }

        // Setting transferComplete first makes any later call return at the check above and ends
        // the heartbeat loop.
        transferComplete = true;
        transferSuccessfullyCompleted = true; // 标记传输成功完成

        // 计算传输统计信息
        long endTime = System.currentTimeMillis();
        // Time runs from transferStartTime, set when the receiver connected, so it includes the
        // MD5 calculation and waiting for the ack.
        long totalTime = endTime - transferStartTime;
        double speedMBps = calculateTransferSpeed(file.length(), totalTime);

        if (executor != null) {
            // shutdown lets running chunk tasks finish their current work, unlike the shutdownNow
            // used for skips.
            executor.shutdown();
        }

        // 停止心跳检测
        heartbeatRunning = false;

        logger.info("文件传输完成: {}, 耗时: {} 秒, 平均速度: {} MB/s",
                file.getName(), totalTime / 1000.0, String.format("%.2f", speedMBps));

        // 格式化控制台输出
        ConsoleFormatter.printFileTransferComplete(file, totalTime, speedMBps);

        // 关闭连接
        channel.close();
        // The public relay channel is closed only when connectToPublicRelay succeeded.
        if (publicRelayConnected && publicRelayChannel != null) {
            publicRelayChannel.close();
        }

        // 使用延迟退出，让控制台输出能够正常显示
        // 这样可以避免立即退出导致的输出问题
        new Thread(() -> {
            try {
                // The 100 ms delay lets the completion output print before System.exit(0) ends the
                // process; an interrupt still exits with 0.
                Thread.sleep(100); // 等待100ms让输出完成
                logger.info("文件传输完成，程序正常退出");
                System.exit(0); // 正常退出，错误码为0
            } catch (InterruptedException e) {
                // 如果被中断，仍然要退出
                System.exit(0);
            }
        }, "DelayedExit").start();
    }

    /**
     * 计算传输速度 (MB/s)
     */
    private double calculateTransferSpeed(long bytes, long timeMs) {
        // Zero or negative elapsed time returns 0.0 instead of dividing by zero. Example:
        // 104,857,600 bytes in 4,000 ms gives 100 MB / 4 s = 25.00 MB/s.
        if (timeMs <= 0) {
            return 0.0;
        }
        double mbps = (double) bytes / (1024 * 1024);
        double seconds = (double) timeMs / 1000;
        return mbps / seconds;
    }

    /**
     * 处理传输错误
     */
    public void onError(String errorMsg) {
        // No channel context is passed, so the handler receives only the message wrapped in a
        // RuntimeException and this class name.
        HandlerExceptionUtils.handleException(null,
                new RuntimeException(errorMsg), FileSender.class.getName());
    }

    /**
     * 处理文件被跳过的情况
     */
    public void onFileSkipped(String fileName, String reason, long fileSize) {
        logger.info("文件传输被跳过: {} ({}), 大小: {}", fileName, reason, FileTransferUtils.formatFileSize(fileSize));

        // 显示跳过消息
        System.out.println("⏭️ 跳过文件: " + fileName + " (已存在相同文件)");

        // 将当前文件标记为跳过
        if (currentSendingFile != null && currentSendingFile.equals(fileName)) {
            // The skip takes effect only for the file currently awaiting a response; a skip for
            // another name still stops the pool and completes the transfer below.
            currentFileSkipped = true;

            // 释放文件响应锁，让响应等待线程退出
            if (currentFileLatch != null) {
                currentFileLatch.countDown();
                logger.info("文件跳过，取消等待传输确认: {}", fileName);
            }

            // Clearing these makes any ack arriving later a no-op in onFileTransferAck.
            currentSendingFile = null;
            currentFileLatch = null;
        }

        // 停止当前可能正在发送的文件块线程，避免继续传输无用数据
        if (executor != null && !executor.isShutdown()) {
            logger.info("停止文件块发送线程池");
            // shutdownNow interrupts ChunkSender threads, which check for interrupts before each
            // chunk and inside the backpressure wait.
            executor.shutdownNow();

            // 等待线程池完全关闭（最多等待5秒）
            try {
                // Waits up to 5 seconds for tasks to stop so no further chunks are written before
                // onTransferComplete closes the channels.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.warn("线程池关闭超时，强制终止");
                }
            } catch (InterruptedException e) {
                logger.warn("等待线程池关闭时被中断");
                Thread.currentThread().interrupt();
            }
        }

        // 触发传输完成处理（包含退出逻辑）
        onTransferComplete();
    }

    /**
     * 文件块发送任务
     */
    private class ChunkSender implements Runnable {
        /**
         * Also marks task 0, the only task that sends the completion message after a full
         * transfer.
         */
        private final int startChunkIndex;
        private final int totalChunks;
        /**
         * The stride equals the thread count so that the tasks together cover each index exactly
         * once.
         */
        private final int step;

        public ChunkSender(int threadIndex, int totalChunks, int threadCount) {
            this.startChunkIndex = threadIndex;
            this.totalChunks = totalChunks;
            this.step = threadCount;
        }

        @Override
        public void run() {
            try {
                // Each task opens its own stream, so its seeks do not move the read position of
                // any other task.
                FileInputStream fis = new FileInputStream(file);
                long startTime = System.currentTimeMillis();

                int i;
                // i is declared outside the loop so that after a break, i < totalChunks shows the
                // task stopped early.
                for (i = startChunkIndex; i < totalChunks; i += step) {
                    // 检查是否被中断，如果是则停止发送
                    if (Thread.currentThread().isInterrupted()) {
                        logger.info("发送线程被中断，停止发送");
                        break;
                    }

                    // 处理空文件的情况
                    if (file.length() == 0) {
                        // For an empty file the first iteration of each task that enters the loop
                        // sends TransferCompleteMessage directly and returns, skipping the latch
                        // wait and the failure check below.
                        logger.info("处理0大小文件: {}", file.getName());
                        // 对于空文件，直接发送传输完成消息
                        transferLatch.countDown();

                        // 发送传输完成消息
                        TransferCompleteMessage completeMsg = new TransferCompleteMessage(sessionId);
                        activeChannel.writeAndFlush(completeMsg);
                        logger.debug("发送空文件传输完成消息");

                        fis.close();
                        return;
                    }

                    // 计算当前块大小，确保不超过文件剩余部分
                    long offset = (long) i * chunkSize;
                    // The last chunk is cut to what remains. Example: a 600,000-byte file with
                    // 262,144-byte chunks gives index 2 offset 524,288 and size min(262,144,
                    // 75,712) = 75,712.
                    int currentChunkSize = (int) Math.min(chunkSize, file.length() - offset);

                    // 如果块大小为0或负数，跳过
                    if (currentChunkSize <= 0) {
                        // Counted even though nothing is sent so transferLatch can still reach
                        // zero.
                        transferLatch.countDown();
                        continue;
                    }

                    byte[] data = new byte[currentChunkSize];

                    // The stream reads from the position set on its channel, so each chunk is read
                    // from offset i*chunkSize.
                    fis.getChannel().position(offset);

                    int bytesRead = fis.read(data);
                    if (bytesRead > 0) {
                        // 创建文件块消息
                        FileChunkMessage chunkMsg = new FileChunkMessage(sessionId, i, data);

                        // 背压控制，等待Channel可写
                        // 当网络拥塞时，Channel会变为不可写，此时应该等待
                        while (activeChannel.isActive() && !activeChannel.isWritable()) {
                            try {
                                Thread.sleep(10); // 等待10ms
                                // 定期输出等待状态，避免长时间无输出
                                System.out.print("\r⏸️  网络繁忙，等待发送通道可写...");
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                logger.info("发送线程等待时被中断");
                                // 被中断时直接退出循环
                                break;
                            }
                        }

                        // 再次检查是否被中断或Channel已关闭
                        if (!activeChannel.isActive() || Thread.currentThread().isInterrupted()) {
                            break;
                        }

                        try {
                            // 发送文件块，添加超时处理
                            ChannelFuture future = activeChannel.writeAndFlush(chunkMsg);
                            // 等待写入完成，但设置超时
                            future.awaitUninterruptibly(5000); // 5秒超时

                            if (!future.isSuccess()) {
                                if (future.cause() != null) {
                                    logger.error("发送文件块失败: {}", future.cause().getMessage());
                                }
                                // 写入失败，退出循环
                                break;
                            }
                        } catch (Exception e) {
                            logger.error("发送文件块时发生错误", e);
                            break;
                        }

                        // 更新发送计数并显示进度
                        int sent = chunksSent.incrementAndGet();

                        // 计算当前速度
                        long now = System.currentTimeMillis();
                        long elapsedTime = now - startTime;
                        if (elapsedTime > 0) {
                            // Bytes are estimated as chunks times chunkSize, capped at file size:
                            // 3 chunks of 262,144 in a 600,000-byte file gives min(786,432,
                            // 600,000) = 600,000. Speed uses this task's own start time.
                            long bytesSent = Math.min((long) sent * chunkSize, file.length()); // 已发送的总字节数
                            double progress = (double) sent / totalChunks * 100;
                            double speedMBps = (double) bytesSent / (1024 * 1024) / (elapsedTime / 1000.0);

                            // 动态调整打印频率：小文件每块都打印，大文件每5块打印一次
                            // 这样既不会刷屏，也能看到速度变化
                            int displayInterval = (totalChunks <= 20) ? 1 : 5;
                            if (sent % displayInterval == 0 || sent == totalChunks) {
                                // 格式化已发送和总大小
                                String sentSize = FileTransferUtils.formatFileSize(bytesSent);
                                String totalSize = FileTransferUtils.formatFileSize(file.length());

                                // 使用回车符刷新行，而不是每次都换行
                                System.out.printf("\r📤 发送进度: %s | %s/%s (%.1f%%) | %.2f MB/s",
                                        file.getName(), sentSize, totalSize, progress, speedMBps);

                                // 只有在传输完成时才换行，否则保持在同一行
                                if (sent == totalChunks) {
                                    System.out.println(); // 完成时换行
                                }
                                System.out.flush(); // 确保立即显示
                            }
                        }

                        // Counting down only after a successful write lets the wait below finish
                        // only when every index was handled.
                        transferLatch.countDown();
                    }
                }

                // 关闭文件
                fis.close();

                // 写入失败、超时或通道关闭导致本线程提前退出：报告失败并退出，不再等待其余块
                if (i < totalChunks && !Thread.currentThread().isInterrupted()) {
                    onError("文件块发送失败: " + file.getName());
                    System.exit(1);
                }

                // 等待所有块发送完成
                boolean completed = transferLatch.await(24, TimeUnit.HOURS);
                // Only task 0 sends completion, so it goes out once, and only if the latch reached
                // zero, every chunk was written and the task was not interrupted.
                if (completed && chunksSent.get() == totalChunks && !Thread.currentThread().isInterrupted()
                        && startChunkIndex == 0) {
                    // 标记已发送所有数据（只由第一个发送线程发送完成消息）
                    allDataSent = true;
                    // 发送传输完成消息
                    TransferCompleteMessage completeMsg = new TransferCompleteMessage(sessionId);
                    activeChannel.writeAndFlush(completeMsg);
                    logger.debug("发送传输完成消息");
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool can see the task was interrupted.
                logger.info("发送线程被中断", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("发送文件块时发生错误", e);
            }
        }
    }

    /**
     * 获取会话ID
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 设置通道
     */
    public void setChannel(Channel channel) {
        // Both fields point at the given channel, so later writes and closes use it.
        this.channel = channel;
        this.activeChannel = channel;
    }

    // ==================== Getter方法 ====================

    public boolean isTransferSuccessfullyCompleted() {
        return transferSuccessfullyCompleted;
    }

    public boolean isAllDataSent() {
        return allDataSent;
    }

    /**
     * 显示连接关闭和退出提示（确保只显示一次）
     * @param connectionType 连接类型
     */
    public synchronized void showExitMessage(String connectionType) {
        // synchronized together with the flag ensures one exit message and one exit thread even
        // when several connections close at once.
        if (!exitMessageShown) {
            exitMessageShown = true;
            ExitMessageFormatter.showConnectionClosed(connectionType);

            // 延迟一点时间再显示发送器退出提示，让用户能看到上面的信息
            new Thread(() -> {
                try {
                    // The 50 ms pause lets the connection-closed message print before the exit
                    // message and System.exit(0).
                    Thread.sleep(50);
                    ExitMessageFormatter.showSenderExit();
                    System.exit(0);
                } catch (InterruptedException e) {
                    System.exit(0);
                }
            }, "ExitHandler").start();
        }
    }

    /**
     * 静默关闭连接
     */
    public void silentClose() {
        try {
            logger.debug("静默关闭发送器连接: {}:{}", host, port);
            // Set before closing so callers checking isSilentClosing during close events can skip
            // their usual output.
            silentClosing = true; // 设置静默关闭标志位

            // 关闭所有连接（不显示任何消息）
            if (channel != null && channel.isActive()) {
                channel.close();
            }

            if (publicRelayChannel != null && publicRelayChannel.isActive()) {
                publicRelayChannel.close();
            }

            // 中断传输线程
            if (executor != null && !executor.isShutdown()) {
                // Tries a graceful shutdown first and waits 1 second, then interrupts remaining
                // tasks with shutdownNow.
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

        } catch (Exception e) {
            // Exceptions are logged at debug level and not rethrown, so callers can use this as
            // best-effort cleanup.
            logger.debug("静默关闭连接时出现异常: {}", e.getMessage());
        }
    }

    /**
     * 判断是否为静默关闭状态
     */
    public boolean isSilentClosing() {
        return silentClosing;
    }

    /**
     * 判断是否为活跃传输连接（用于多连接场景下避免重复退出信息）
     * @return true表示这是真正进行传输的连接，false表示重复连接
     */
    public boolean isActiveTransfer() {
        return isActiveTransfer;
    }
}
