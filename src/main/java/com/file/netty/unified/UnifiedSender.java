/*
 * Sends one file or one folder to a receiver over several relays at once. The constructor
 * classifies the source path and creates a session id. start() validates and prints the source,
 * starts a local relay server on a free port with a broadcast of that port and session id, then
 * launches one sender per reachable relay: local first, then the configured list. Every sender is
 * registered in a shared list. The first call to handleGlobalReceiverConnection flips a flag under
 * a static lock, stops broadcasting and closes the other senders in the background, while start()
 * blocks until every sender task has ended.
 */
package com.file.netty.unified;

import com.file.netty.config.MultiRelayConfig;
import com.file.netty.config.RelayInfo;
import com.file.netty.config.RelayPriority;
import com.file.netty.discovery.BroadcastPublisher;
import com.file.netty.relay.RelayServer;
import com.file.netty.sender.FileSender;
import com.file.netty.sender.FolderSender;
import com.file.netty.utils.FileTransferUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一发送端：自动识别文件或文件夹传输
 */
public class UnifiedSender {
    private static final Logger logger = LoggerFactory.getLogger(UnifiedSender.class);

    private final File sourcePath; // 可以是文件或文件夹
    /**
     * Set once by identifyTransferType in the constructor; construction throws instead of leaving
     * it null when the path is neither a file nor a directory.
     */
    private TransferType transferType;
    /**
     * Assigned only by startSenderWithRelay; the multi-relay path in start() keeps its senders in
     * allSenderInstances instead.
     */
    private FileSender fileSender;
    private FolderSender folderSender;
    
    // 本地中继服务端口
    private int localRelayPort;
    /**
     * Passed only to FileSender; FolderSender instances receive chunkSize alone.
     */
    private final int threadCount;
    private final int chunkSize;
    
    // 会话ID（发送端生成）
    private String sessionId;
    
    // 本地中继服务器相关
    private RelayServer relayServer;
    /**
     * Stays null if startLocalRelayServer fails before creating it, which is why
     * stopBroadcastService checks for null.
     */
    private BroadcastPublisher broadcastPublisher;

    private enum TransferType {
        FILE, FOLDER
    }
    
    // 接收端连接标记（广播服务是否已停止）
    private volatile boolean receiverConnected = false;
    /**
     * Static, so it is shared by every UnifiedSender in the JVM and serializes
     * handleGlobalReceiverConnection calls across instances, not just within one.
     */
    private static final Object receiverConnectionLock = new Object();
    
    // 全局唯一连接协调：一旦确定一个中继连接，立即阻止其他连接
    private volatile boolean globalReceiverConnected = false;
    private volatile String activeRelayInfo = null;
    /**
     * Copy-on-write lets sender tasks add themselves while closeBackupConnections iterates and
     * removes entries on another thread.
     */
    private final List<Object> allSenderInstances = new CopyOnWriteArrayList<>();
    /**
     * Compared by identity in closeBackupConnections; when left null by the one-argument overload,
     * every registered sender is treated as a backup and closed.
     */
    private volatile Object activeSender = null; // 持有当前活跃连接的sender实例（可以是FileSender或FolderSender）

    public UnifiedSender(String sourcePath) {
        this(sourcePath, FileTransferUtils.DEFAULT_THREAD_COUNT, FileTransferUtils.DEFAULT_CHUNK_SIZE); // 默认4线程，256KB分块
    }

    /**
     * The session id is generated before the type check, but an invalid path still makes the
     * constructor throw IllegalArgumentException from identifyTransferType.
     */
    public UnifiedSender(String sourcePath, int threadCount, int chunkSize) {
        this.sourcePath = new File(sourcePath);
        this.threadCount = threadCount;
        this.chunkSize = chunkSize;
        
        // 发送端生成唯一的sessionId
        this.sessionId = FileTransferUtils.generateSessionId();
        
        // 识别传输类型
        identifyTransferType();
    }

    /**
     * 启动本地中继服务器
     * 服务器开始监听并等待接收端连接
     */
    private void startLocalRelayServer() {
        // Any failure here is logged and swallowed, so start() continues; whether the local relay
        // is then used is decided by the connection test in startSenderToAllRelays.
        try {
            // 找一个可用端口
            this.localRelayPort = findAvailablePort(10000, 20000);
            
            // 创建本地中继服务器（不需要指定target）
            relayServer = new RelayServer(localRelayPort);
            
            // 后台启动中继服务器（不阻塞）
            new Thread(() -> {
                try {
                    relayServer.start();
                } catch (Exception e) {
                    logger.error("启动中继服务器线程异常: {}", e.getMessage(), e);
                    System.err.println("启动中继服务器失败: " + e.getMessage());
                }
            }, "RelayServerThread").start();
            
            // 等待中继服务器启动（共2.5秒）
            for (int i = 0; i < 5; i++) {
                Thread.sleep(500);
                System.out.print(".");
            }
            System.out.println(); // 换行
            
            // 本地中继地址
            String localHost = "localhost";
            
            logger.info("本地中继服务器已启动: {}:{}", localHost, localRelayPort);
            
            // 启动广播服务，让接收端能快速发现
            broadcastPublisher = new BroadcastPublisher();
            // Publishes the port together with the session id so a receiver can find this relay; a
            // false result only logs a warning and does not stop the transfer.
            boolean published = broadcastPublisher.publishService(localRelayPort, sessionId);
            
            if (published) {
                logger.info("已通过广播发布本地中继服务");
                System.out.println("✅ 已发布本地中继服务");
            } else {
                logger.warn("广播发布失败，可能影响服务发现");
            }
            
        } catch (Exception e) {
            logger.error("启动本地中继服务器失败: {}", e.getMessage(), e);
            System.err.println("无法启动本地中继服务器: " + e.getMessage());
        }
    }
    
    /**
     * 停止广播服务（接收端连接后调用）
     */
    public void stopBroadcastService() {
        // The receiverConnected flag makes repeated calls no-ops, so the publisher is stopped at
        // most once.
        if (broadcastPublisher != null && !receiverConnected) {
            receiverConnected = true;
            broadcastPublisher.stop();
            logger.info("接收端已连接，停止广播服务");
            System.out.println("✅ 接收端已连接，停止广播服务");
        }
    }
    
    /**
     * 全局单接收端连接处理
     * 确保整个发送端会话只能有一个接收端连接
     * @return true 如果这是第一个接收端连接，false 如果已有接收端连接
     */
    public boolean handleGlobalReceiverConnection(String relayInfo, Object currentSender) {
        // Holding the lock makes the check and set of globalReceiverConnected atomic, so two
        // relays reporting a receiver at the same moment cannot both be accepted.
        synchronized (receiverConnectionLock) {
            if (globalReceiverConnected) {
                // 接收端已通过其他中继连接，忽略后续连接
                logger.info("接收端已通过其他中继连接，忽略连接: {}", relayInfo);
                return false;
            }
            
            // 标记接收端已连接
            globalReceiverConnected = true;
            activeRelayInfo = relayInfo;
            activeSender = currentSender; // 保存当前活跃的sender实例
            
            logger.info("接收端首次连接，使用中继: {}", relayInfo);
            
            // 停止广播并异步关闭其他中继连接
            stopBroadcastService();
            // Backup senders are closed asynchronously on the common pool, so the winning sender's
            // call returns without waiting for their silentClose calls.
            CompletableFuture.runAsync(this::closeBackupConnections);
            
            return true;
        }
    }
    
    /**
     * 重载方法，不指定当前发送器
     */
    public boolean handleGlobalReceiverConnection(String relayInfo) {
        return handleGlobalReceiverConnection(relayInfo, null);
    }
    
    /**
     * 静默关闭备用连接
     */
    private void closeBackupConnections() {
        try {
            int closedCount = 0;
            
            // 复制一份避免并发修改异常
            List<Object> backupSenders = new ArrayList<>();
            // A filtered snapshot is taken first so that the removals below do not affect this
            // loop.
            for (Object sender : allSenderInstances) {
                if (sender != activeSender) {
                    backupSenders.add(sender);
                }
            }
            
            for (Object sender : backupSenders) {
                try {
                    if (sender instanceof FileSender) {
                        ((FileSender) sender).silentClose();
                        closedCount++;
                    } else if (sender instanceof FolderSender) {
                        ((FolderSender) sender).silentClose();
                        closedCount++;
                    }
                    
                    // 从列表中移除已关闭的sender
                    allSenderInstances.remove(sender);
                    logger.debug("已从管理列表移除备用发送器: {}", sender.getClass().getSimpleName());
                    
                } catch (Exception e) {
                    logger.warn("关闭单个备用连接时出现异常: {}", e.getMessage());
                }
            }
            
            if (closedCount > 0) {
                logger.info("已静默关闭并移除 {} 个备用中继连接，保留活跃连接: {}", closedCount, activeRelayInfo);
            }
            
        } catch (Exception e) {
            // 最后的安全网，确保不影响主流程
            logger.warn("关闭备用连接时出现异常: {}", e.getMessage());
        }
    }

    /**
     * 识别传输类型（文件或文件夹）
     */
    private void identifyTransferType() {
        // Runs from the constructor, so an invalid path is rejected before any server or network
        // work begins.
        if (sourcePath.isFile()) {
            this.transferType = TransferType.FILE;
            logger.info("检测到文件传输: {}", sourcePath.getAbsolutePath());
        } else if (sourcePath.isDirectory()) {
            this.transferType = TransferType.FOLDER;
            logger.info("检测到文件夹传输: {}", sourcePath.getAbsolutePath());
        } else {
            throw new IllegalArgumentException("源路径不存在或无效: " + sourcePath.getAbsolutePath());
        }
    }

    /**
     * 启动并发送
     */
    public void start() throws Exception {
        // 验证源路径
        validateSourcePath();

        // 显示文件/文件夹信息
        displayFileInfo();

        // 启动本地中继服务器（等待接收端连接）
        System.out.print("🚀 启动本地中继服务器");
        // The local relay port must be chosen here before startSenderToAllRelays, which tests and
        // connects to localhost on localRelayPort.
        startLocalRelayServer();
        
        // 显示配对码
        displaySessionCode();

        // 并发启动：同时连接所有可用的中继（本地 + 配置的中继）
        startSenderToAllRelays();
    }
    
    /**
     * 连接到所有可用的中继服务器
     * 接收端首次连接后，其他中继上的发送器会被关闭
     */
    private void startSenderToAllRelays() throws Exception {
        // Configured relays are tried in the order this list returns, after the local relay.
        List<RelayInfo> allRelays = MultiRelayConfig.getOrderedRelayList();
        List<String> availableRelays = new ArrayList<>();
        List<CompletableFuture<Void>> senderFutures = new ArrayList<>();
        
        // 先测试所有中继连接（确保连接到所有可用中继）
        System.out.println("🔄 准备连接到所有可用中继...");
        
        // 优先连接本地中继
        if (testRelayConnection("localhost", localRelayPort)) {
            availableRelays.add("本地中继: localhost:" + localRelayPort);
            // 异步启动发送任务
            CompletableFuture<Void> localFuture = startSenderAsync("localhost", localRelayPort);
            senderFutures.add(localFuture);
        }
        
        // 连接所有其他可用的中继
        for (RelayInfo relay : allRelays) {
            if (testRelayConnection(relay.getHost(), relay.getPort())) {
                // The label is only for the console listing; senders are started the same way for
                // every relay type.
                String relayType = relay.getPriority() == RelayPriority.DEFAULT ? "默认公网中继" : "自定义中继";
                availableRelays.add(relayType + ": " + relay.getHost() + ":" + relay.getPort());
                
                // 异步启动发送任务
                CompletableFuture<Void> relayFuture = startSenderAsync(relay.getHost(), relay.getPort());
                senderFutures.add(relayFuture);
            }
        }
        
        // An empty list means no sender task was started at all, so failing here leaves nothing
        // running except the local relay and the broadcast.
        if (availableRelays.isEmpty()) {
            throw new RuntimeException("没有可用的中继服务器");
        }
        
        System.out.println("✅ 已连接到 " + availableRelays.size() + " 个中继:");
        for (String relay : availableRelays) {
            System.out.println("   📡 " + relay);
        }
        System.out.println("⏳ 等待接收端选择中继并连接...");
        
        // 等待所有发送任务结束（备用发送器被关闭后即结束，活跃发送器在传输结束后结束）
        try {
            // allOf completes only when every sender task has ended: backups once closed, the
            // active sender when its transfer finishes.
            CompletableFuture<Void> allComplete = CompletableFuture.allOf(
                senderFutures.toArray(new CompletableFuture[0])
            );
            // Exceptions from waiting are printed, not rethrown, so start() returns normally in
            // that case.
            allComplete.get();
        } catch (Exception e) {
            System.out.println("⚠️ 传输过程中出现异常: " + e.getMessage());
        }
    }
    
    /**
     * 异步启动单个中继的发送器
     */
    private CompletableFuture<Void> startSenderAsync(String relayHost, int relayPort) {
        // Each task runs on the ForkJoinPool common pool, and startTransfer occupies a pool thread
        // for as long as it runs.
        return CompletableFuture.runAsync(() -> {
            try {
                if (transferType == TransferType.FILE) {
                    FileSender asyncFileSender = new FileSender(relayHost, relayPort, sourcePath, threadCount, chunkSize);
                    asyncFileSender.setSessionId(sessionId);
                    asyncFileSender.setParentSender(this); // 设置父发送器引用
                    
                    // 注册到全局管理列表
                    allSenderInstances.add(asyncFileSender);
                    if (globalReceiverConnected) {
                        asyncFileSender.silentClose(); // 接收端已通过其他中继连接
                        return;
                    }
                    
                    // 开始传输
                    asyncFileSender.startTransfer();
                    
                } else {
                    FolderSender asyncFolderSender = new FolderSender(relayHost, relayPort, sourcePath, chunkSize);
                    asyncFolderSender.setSessionId(sessionId);
                    // Disables the folder sender's own relay so it uses only the relay host and
                    // port given here.
                    asyncFolderSender.disableRelayServer(); // 禁用内置中继
                    asyncFolderSender.setParentSender(this); // 设置父发送器引用
                    
                    // 注册到全局管理列表
                    allSenderInstances.add(asyncFolderSender);
                    if (globalReceiverConnected) {
                        asyncFolderSender.silentClose(); // 接收端已通过其他中继连接
                        return;
                    }
                    
                    // 开始传输
                    asyncFolderSender.startTransfer();
                }
                
            } catch (Exception e) {
                // Errors are logged and the future still completes normally, so one failing relay
                // does not break allOf for the others.
                logger.error("发送器启动失败 {}:{} - {}", relayHost, relayPort, e.getMessage(), e);
                // 不抛出异常，不影响主流程
            }
        }, ForkJoinPool.commonPool()); // 使用公共线程池
    }
    
    /**
     * 测试中继连接（快速检测）
     */
    private boolean testRelayConnection(String host, int port) {
        // Any failure, including the 2000 ms connect timeout or an unresolved host, yields false;
        // on success the relay sees a connection that is closed right away.
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 2000); // 2秒超时
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-checks at start time because the path may have been removed or replaced after
     * construction.
     */
    private void validateSourcePath() {
        if (!sourcePath.exists()) {
            throw new IllegalArgumentException("源路径不存在: " + sourcePath.getAbsolutePath());
        }

        if (transferType == TransferType.FILE && !sourcePath.isFile()) {
            throw new IllegalArgumentException("源路径不是一个有效的文件: " + sourcePath.getAbsolutePath());
        }

        if (transferType == TransferType.FOLDER && !sourcePath.isDirectory()) {
            throw new IllegalArgumentException("源路径不是一个有效的文件夹: " + sourcePath.getAbsolutePath());
        }
    }

    private void displayFileInfo() {
        if (sourcePath.isFile()) {
            System.out.println("📤 准备发送文件: " + sourcePath.getName());
            System.out.println("📊 文件大小: " + FileTransferUtils.formatFileSize(sourcePath.length()));
        } else if (sourcePath.isDirectory()) {
            System.out.println("📁 准备发送文件夹: " + sourcePath.getName());
            System.out.println("🔍 正在计算文件数量和大小");
            // For a folder, the size and the file count are computed by two separate calls before
            // any transfer starts.
            long size = FileTransferUtils.calculateFolderSize(sourcePath.getAbsolutePath());
            int files = FileTransferUtils.countFiles(sourcePath.getAbsolutePath());
            System.out.println("📊 包含文件数: " + files);
            System.out.println("📊 总大小: " + FileTransferUtils.formatFileSize(size));
        }
    }

    /**
     * 显示配对码（用户友好）
     */
    private void displaySessionCode() {
        System.out.println("\n────────────────────────────────────────────────────────────");
        System.out.println("🔑 配对码: " + sessionId);
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📱 请在接收端输入此配对码开始传输");
    }

    /**
     * 使用指定中继启动发送器
     */
    private void startSenderWithRelay(String relayHost, int relayPort) throws Exception {
        // Single-relay form: stores the sender in a field and blocks in startTransfer, without
        // registration in allSenderInstances.
        if (transferType == TransferType.FILE) {
            // 创建文件发送器
            fileSender = new FileSender(relayHost, relayPort, sourcePath, threadCount, chunkSize);
            fileSender.setSessionId(sessionId);
            fileSender.setParentSender(this); // 设置父发送器引用
            // 开始传输
            fileSender.startTransfer();
        } else {
            // 创建文件夹发送器，禁用内置中继（使用我们创建的独立中继）
            folderSender = new FolderSender(relayHost, relayPort, sourcePath, chunkSize);
            folderSender.setSessionId(sessionId);
            folderSender.disableRelayServer();
            folderSender.setParentSender(this); // 设置父发送器引用
            // 开始传输
            folderSender.startTransfer();
        }
    }

    /**
     * Both bounds are inclusive; a port counts as free if a ServerSocket can bind it, and it is
     * closed again before being returned.
     */
    private int findAvailablePort(int minPort, int maxPort) {
        for (int port = minPort; port <= maxPort; port++) {
            try {
                ServerSocket socket = new ServerSocket(port);
                socket.close();
                return port;
            } catch (IOException e) {
                // 端口被占用，继续查找
            }
        }
        // Reached only when every port from minPort to maxPort fails to bind, which for
        // 10000–20000 means 10001 ports; startLocalRelayServer catches it.
        throw new RuntimeException("在范围 " + minPort + "-" + maxPort + " 内未找到可用端口");
    }

    /**
     * 获取会话ID（配对码）
     */
    public String getSessionId() {
        // The same value is shown as the pairing code, broadcast with the local relay port and set
        // on every sender.
        return sessionId;
    }
}
