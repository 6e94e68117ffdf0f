/*
 * Receives either a single file or a whole folder from a sender identified by a session code, over
 * one Netty channel to a relay, and picks the matching FileReceiver or FolderReceiver once the
 * first FILE_INFO or FOLDER_INFO message arrives. start first listens up to five seconds for a LAN
 * broadcast naming the session, tries that relay, and otherwise falls back to the configured
 * relay. startWithMultiRelay instead walks a relay list from SimpleMultiRelayManager. Each
 * connection installs a UnifiedReceiverHandler that calls back into handleMessage, sessionJoined
 * and onCodeInvalid. The last two release connectionLatch, which the starting thread awaits before
 * blocking until the channel closes.
 */
package com.file.netty.unified;

import com.file.netty.codec.CodecFactory;
import com.file.netty.config.RelayConfig;
import com.file.netty.config.SimpleMultiRelayManager;
import com.file.netty.discovery.BroadcastDiscoverer;
import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.JoinMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageType;
import com.file.netty.receiver.FileReceiver;
import com.file.netty.receiver.FolderReceiver;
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
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一的接收端，自动识别文件还是文件夹，使用同一个配对码
 */
public class UnifiedReceiver {
    private static final Logger logger = LoggerFactory.getLogger(UnifiedReceiver.class);
    
    // 连接超时配置（毫秒）
    private static final long CONNECTION_TIMEOUT = 30000L; // 30秒无活动超时
    /**
     * Written by handleMessage on the channel's thread; volatile so a reader on another thread
     * sees the latest timestamp.
     */
    private volatile long lastActivityTime = System.currentTimeMillis();
    
    // 简化的发现服务 - 只用于快速查找
    private BroadcastDiscoverer broadcastDiscoverer;
    private volatile boolean sessionJoinedFlag = false;
    /**
     * Passed to waitForSessionId in start, so with no local sender the receiver spends up to 5000
     * ms listening before it tries the configured relay.
     */
    private static final long QUICK_DISCOVERY_TIMEOUT = 5000; // 5秒快速发现
    
    // 快速连接超时设置
    private static final long CONNECT_RELAY_TIMEOUT = 5000; // 5秒快速连接
    
    // 连接参数
    private String host;
    /**
     * host and port are overwritten after each successful connectToRelay and in tryConnectToRelay,
     * and the sub-receivers are built from them, so those see the relay actually in use rather
     * than the constructor's values.
     */
    private int port;
    private final String saveDir;
    /**
     * The one live connection, replaced on each successful connect; joinSession,
     * waitForTransferCompletion, closeCurrentConnection and the sub-receivers all act on whatever
     * it currently holds.
     */
    private Channel channel;
    private String sessionId;
    /**
     * start creates one group shared by both of its relay attempts, tryConnectToRelay replaces it
     * for each relay, and shutdown releases whichever is current.
     */
    private EventLoopGroup group;
    
    // 多中继连接管理
    private List<SimpleMultiRelayManager.RelayConnectionInfo> availableRelays;
    /**
     * Position in availableRelays while startWithMultiRelay loops; onCodeInvalid compares it with
     * size minus one to decide between trying the next relay and exiting.
     */
    private int currentRelayIndex = 0;
    /**
     * Read in initChannel and handed to every new UnifiedReceiverHandler; only startWithMultiRelay
     * sets it to true.
     */
    private boolean isMultiRelayMode = false;
    /**
     * Count of one, released by sessionJoined or onCodeInvalid, so the starting thread learns the
     * relay answered the join. A latch cannot be reset, hence a new one in start,
     * startWithMultiRelay and every tryConnectToRelay.
     */
    private CountDownLatch connectionLatch;
    /**
     * Assigned inside initChannel, so it always refers to the handler of the most recently
     * initialised channel, which handleMessage notifies on completion.
     */
    private UnifiedReceiverHandler currentHandler;
    
    // 跟踪中继类型
    private boolean autoDiscoverRelay = true; // 默认为自动发现中继
    /**
     * null host and port -1 mean no broadcast matched; start tries the local relay only when the
     * host is non-null and the port is above zero.
     */
    private String discoveredRelayHost = null;
    private int discoveredRelayPort = -1;
    /**
     * Set true only after a connection to the broadcast-announced relay succeeds.
     */
    public boolean isUsingLocalRelay = false;
    /**
     * True only for the default public relay, not a custom one; switchToPublicRelay checks it to
     * avoid reconnecting to where it already is.
     */
    private boolean isUsingPublicRelay = false;
    
    // 会话和传输状态标志
    private volatile boolean sessionJoined = false;
    private volatile boolean transferInProgress = false;
    /**
     * Set when the completion message has been handed on or the file was skipped; it blocks a
     * second completion hand-off and stops switchToPublicRelay.
     */
    private volatile boolean transferCompleted = false;
    private volatile boolean fileSkipped = false; // 是否跳过了文件
    private volatile boolean connectionActive = false; // 添加连接活跃状态标志
    /**
     * Once set, switchToPublicRelay refuses to reconnect; tryConnectToRelay clears it per relay
     * and checks it after the latch is released.
     */
    private volatile boolean codeInvalid = false; // 配对码是否无效（已确认）
    
    // 存储传输类型：未知、文件、文件夹
    private enum TransferType {
        UNKNOWN, FILE, FOLDER
    }
    /**
     * identifyTransferType runs only while this is UNKNOWN, so the first FILE_INFO or FOLDER_INFO
     * fixes the type for the rest of this object's life.
     */
    private TransferType transferType = TransferType.UNKNOWN;
    
    // 内部的接收器实例
    private FileReceiver fileReceiver;
    /**
     * Both are created lazily by identifyTransferType, so each stays null until its transfer type
     * is seen; the channel close listener and shutdown stop whichever exists.
     */
    private FolderReceiver folderReceiver;
    
    /**
     * 创建统一接收器
     * 
     * @param host 服务器地址
     * @param port 服务器端口
     * @param saveDir 保存目录
     * @param silentMode 是否静默模式
     */
    public UnifiedReceiver(String host, int port, String saveDir, boolean silentMode) {
        // Only stores settings and makes a latch, so onCodeInvalid and sessionJoined have one
        // before start runs; no network work happens until start or startWithMultiRelay.
        this.host = host;
        this.port = port;
        this.saveDir = saveDir;
        this.connectionLatch = new CountDownLatch(1);
    }
    
    /**
     * 更新最后活动时间
     */
    public void updateLastActivityTime() {
        this.lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * 获取最后活动时间
     */
    public long getLastActivityTime() {
        return this.lastActivityTime;
    }
    
    /**
     * 檢查是否因相同文件而跳過傳輸
     * 
     * @return 如果檢測到相同文件並跳過傳輸則返回true
     */
    public boolean isFileSkipped() {
        return this.fileSkipped;
    }
    
    /**
     * 启动统一接收器
     * 
     * @param sessionId 会话ID
     * @throws Exception 启动过程中的异常
     */
    public void start(String sessionId) throws Exception {
        this.sessionId = sessionId;
        // A fresh latch per call, since one released by an earlier run could not block again.
        this.connectionLatch = new CountDownLatch(1);
        
        // 确保保存目录存在
        FileTransferUtils.ensureDirectoryExists(saveDir);
        // Restarts the activity clock at launch rather than at construction.
        lastActivityTime = System.currentTimeMillis();
        
        logger.info("正在使用广播查找会话ID: {}", sessionId);
        System.out.println("🔍 正在查找会话ID: " + sessionId);
        
        // 启动广播发现服务
        broadcastDiscoverer = new BroadcastDiscoverer();
        // Blocks for up to QUICK_DISCOVERY_TIMEOUT; the relay address is read from the discoverer
        // only when a matching broadcast was seen.
        boolean found = broadcastDiscoverer.waitForSessionId(sessionId, QUICK_DISCOVERY_TIMEOUT);
        
        if (found) {
            System.out.println("✅ 发现本地服务!");
            System.out.println("🆔 服务ID: " + ConsoleFormatter.brightGreen(sessionId));
            // 获取发现的中继信息
            discoveredRelayHost = broadcastDiscoverer.getDiscoveredRelayHost();
            discoveredRelayPort = broadcastDiscoverer.getDiscoveredRelayPort();
            System.out.println("🔗 连接地址: " + discoveredRelayHost + ":" + discoveredRelayPort);
            logger.info("发现匹配会话ID的服务: {}:{}", discoveredRelayHost, discoveredRelayPort);
        } else {
            logger.info("未找到匹配会话ID的服务，将尝试使用指定中继服务器");
            System.out.println("⚠️ 未找到本地服务，尝试公共中继...");
        }
        
        // Created after discovery and shared by the local and the configured relay attempt; the
        // catch below releases it through shutdown on any failure.
        group = new NioEventLoopGroup();
        
        try {
            boolean connected = false;
            
            // 优先尝试连接发现的中继
            if (discoveredRelayHost != null && discoveredRelayPort > 0) {
                logger.info("正在连接本地中继服务器...");
                // connectToRelay already sends the join request, so the latch wait that follows
                // measures how long the relay takes to accept or reject the code, up to 10
                // seconds.
                if (connectToRelay(discoveredRelayHost, discoveredRelayPort)) {
                    isUsingLocalRelay = true;
                    connected = true;
                    
                    // 等待传输开始或超时
                    if (connectionLatch.await(10, TimeUnit.SECONDS)) {
                        // 传输已开始，等待完成
                        waitForTransferCompletion();
                        return;
                    } else {
                        // 10秒内传输未开始，改用指定的中继
                        logger.info("本地中继连接超时，将尝试使用指定中继服务器...");
                        // After a 10-second silence the local channel is closed; the same latch,
                        // still at one, is reused for the next attempt.
                        connected = false;
                        closeCurrentConnection();
                    }
                } else {
                    logger.info("连接本地中继服务器失败，将尝试使用指定中继服务器...");
                }
            }
            
            // 如果本地中继连接失败或超时，尝试指定的中继
            if (!connected) {
                // 根据配置决定使用默认公共中继还是自定义中继
                String relayHost = RelayConfig.getPublicRelayHost();
                int relayPort = RelayConfig.getPublicRelayPort();
                // The custom flag changes only the messages and whether isUsingPublicRelay is set;
                // host and port come from getPublicRelayHost and getPublicRelayPort either way.
                boolean isCustomRelay = RelayConfig.isUsingCustomRelay();
                
                if (isCustomRelay) {
                    logger.info("尝试连接自定义中继服务器: {}:{}", relayHost, relayPort);
                    System.out.println("🔗 连接自定义中继: " + relayHost + ":" + relayPort);
                } else {
                    logger.info("尝试连接默认公共中继服务器: {}:{}", relayHost, relayPort);
                    System.out.println("🔗 连接默认公共中继...");
                }
                
                if (connectToRelay(relayHost, relayPort)) {
                    isUsingLocalRelay = false;
                    // A custom relay leaves this false, so switchToPublicRelay would not treat the
                    // connection as already on the public relay.
                    isUsingPublicRelay = !isCustomRelay; // 只有使用默认公共中继才设置为true
                    connected = true;
                    
                    // 公共中继使用更短的连接确认超时
                    if (!connectionLatch.await(CONNECT_RELAY_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        // Not released within CONNECT_RELAY_TIMEOUT (5000 ms): the channel is
                        // closed and an IOException goes to the catch below, which calls shutdown
                        // and rethrows.
                        logger.info("中继服务器连接超时");
                        System.out.println("❌ 中继服务器连接超时");
                        connected = false;
                        closeCurrentConnection();
                        // 快速失败
                        throw new IOException("连接中继服务器超时，请检查网络连接或稍后重试");
                    } else {
                        System.out.println("✅ 连接已建立，等待传输完成");
                        // 等待传输完成
                        waitForTransferCompletion();
                        return;
                    }
                } else {
                    logger.info("连接中继服务器失败");
                    // A failed TCP connect also throws, so this path reaches shutdown through the
                    // catch too.
                    throw new IOException("无法连接到中继服务器，请检查网络连接或稍后重试");
                }
            }
            
            // 如果到这里还没有成功连接，抛出异常
            if (!connected) {
                // 检查是否因为配对码无效而失败
                if (codeInvalid) {
                    logger.info("配对码无效，终止操作");
                    return;
                }
                
                logger.warn("无法连接到任何中继服务器");
                throw new IOException("无法连接到任何中继服务器，请检查网络连接或稍后重试");
            }
            
        } catch (Exception e) {
            // Any failure, including the IOExceptions thrown above, stops discovery,
            // sub-receivers, channel and group before the original exception reaches the caller.
            shutdown();
            throw e;
        }
    }
    
    /**
     * 等待传输完成
     */
    private void waitForTransferCompletion() {
        // Blocks the calling thread until the channel closes for any reason (handler, relay or
        // shutdown); with no channel it returns at once.
        if (channel != null) {
            try {
                // 等待通道关闭（传输完成）
                channel.closeFuture().sync();
            } catch (InterruptedException e) {
                logger.error("等待传输完成时被中断", e);
                // Restores the interrupt flag so callers can still see it; the method then returns
                // as if the transfer had ended.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * 连接前关闭当前连接
     */
    private void closeCurrentConnection() {
        // Waits for the close to finish so a following connect does not overlap it; the close
        // listener added in connectToRelay then stops any sub-receiver.
        if (channel != null && channel.isOpen()) {
            try {
                channel.close().sync();
            } catch (InterruptedException e) {
                logger.error("关闭连接时被中断", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 连接到中继服务器
     * 
     * @param relayHost 中继服务器主机
     * @param relayPort 中继服务器端口
     * @return 是否连接成功
     */
    private boolean connectToRelay(String relayHost, int relayPort) {
        // Returns true only when the TCP connect finished within CONNECT_RELAY_TIMEOUT and the
        // join was sent; any exception is logged and turned into false, so callers never see it
        // thrown.
        try {
            logger.info("尝试连接中继服务器: " + relayHost + ":" + relayPort);
            
            // 创建Bootstrap
            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel(NioSocketChannel.class)
             .option(ChannelOption.TCP_NODELAY, true)
             .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int)CONNECT_RELAY_TIMEOUT)
             .handler(new ChannelInitializer<SocketChannel>() {
                 @Override
                 protected void initChannel(SocketChannel ch) throws Exception {
                     // Pipeline order is idle detection, then the codec, then the handler;
                     // IdleStateHandler(0, 30, 0) fires a writer-idle event after 30 seconds
                     // without writes, for the handlers after it.
                     ChannelPipeline p = ch.pipeline();
                     
                     // 添加IdleStateHandler进行心跳检测
                     p.addLast(new IdleStateHandler(0, 30, 0));
                     
                     // 添加统一的编解码器
                     CodecFactory.addClientCodec(p);
                     
                     // 添加统一处理器
                     currentHandler = new UnifiedReceiverHandler(UnifiedReceiver.this, isMultiRelayMode);
                     // Every new channel gets its own handler, so reconnecting replaces
                     // currentHandler.
                     p.addLast("unifiedReceiverHandler", currentHandler);
                 }
             });
            
            // 尝试连接
            ChannelFuture future = b.connect(relayHost, relayPort);
            // Waits up to 5000 ms ignoring interrupts; a connect still pending at that point fails
            // isSuccess and counts as a failure.
            future.awaitUninterruptibly(CONNECT_RELAY_TIMEOUT);
            
            if (future.isSuccess()) {
                // Stored before joinSession because joinSession reads the field and needs an
                // active channel.
                channel = future.channel();
                logger.info("成功连接到中继服务器: {}:{}", relayHost, relayPort);
                logger.info("成功连接到中继服务器！");
                
                // 设置连接活跃标志
                connectionActive = true;
                
                // 连接成功后立即发送加入会话请求
                joinSession();
                
                // 添加关闭监听器以检测连接关闭
                channel.closeFuture().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // Runs when the channel closes by any cause, so sub-receivers never keep
                        // working on a dead connection.
                        connectionActive = false;
                        // 连接关闭时关闭内部接收器
                        if (fileReceiver != null) {
                            fileReceiver.shutdown();
                        }
                        if (folderReceiver != null) {
                            folderReceiver.shutdown();
                        }
                    }
                });
                
                // 更新当前主机和端口
                this.host = relayHost;
                // Updated only on success, so a failed attempt leaves the previous relay's address
                // in place.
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
    

    
    /**
     * 加入会话
     */
    public void joinSession() {
        // Skips silently when there is no active channel; the relay's answer arrives later through
        // the handler, which leads to sessionJoined or onCodeInvalid.
        if (channel != null && channel.isActive()) {
            JoinMessage joinMsg = new JoinMessage(sessionId);
            channel.writeAndFlush(joinMsg);
            logger.info("发送加入会话请求, 会话ID: {}", sessionId);
        }
    }
    
    /**
     * 会话加入成功回调
     */
    public void sessionJoined() {
        // The flag is set and discovery stopped before countDown, so the thread leaving await sees
        // the joined state.
        sessionJoined = true;
        // 停止广播发现服务
        stopBroadcastDiscovery();
        connectionLatch.countDown();
    }
    
    /**
     * 停止广播发现服务
     */
    private void stopBroadcastDiscovery() {
        if (broadcastDiscoverer != null) {
            try {
                // Failures here are only logged, so shutdown and sessionJoined carry on.
                broadcastDiscoverer.stop();
                logger.info("广播发现服务已停止");
            } catch (Exception e) {
                logger.warn("停止广播发现服务时出现异常: {}", e.getMessage());
            }
        }
    }
    

    

    

    
    /**
     * 处理接收到的消息
     * 
     * @param msg 接收到的消息
     * @throws Exception 处理过程中的异常
     */
    public void handleMessage(Message msg) throws Exception {
        // 更新最后活动时间
        updateLastActivityTime();
        
        // 首先识别传输类型（在标志设置为完成之前）
        if (transferType == TransferType.UNKNOWN) {
            // Runs before the completion checks because those need a known type; while the type is
            // UNKNOWN, every message except ERROR falls through all branches and is dropped.
            identifyTransferType(msg);
        }
        
        // 标记传输完成
        if (msg.getType() == MessageType.TRANSFER_COMPLETE && 
            transferType == TransferType.FILE) {
            // Guards against repeats: with two TRANSFER_COMPLETE messages, the first is forwarded
            // and flagged, the second just returns.
            if (!transferCompleted) {
                // 由FileReceiver直接处理TRANSFER_COMPLETE
                fileReceiver.handleMessage(msg);
                transferCompleted = true;
                
                if (currentHandler != null) {
                    currentHandler.markTransferCompleted();
                }
            }
            return;
        } else if (msg.getType() == MessageType.FOLDER_COMPLETE && 
                   transferType == TransferType.FOLDER) {
            // Same once-only rule for FOLDER_COMPLETE on the folder path.
            if (!transferCompleted) {
                // 由FolderReceiver直接处理FOLDER_COMPLETE
                folderReceiver.handleMessage(msg);
                transferCompleted = true;
                
                if (currentHandler != null) {
                    currentHandler.markTransferCompleted();
                }
            }
            return;
        }
        
        if (msg.getType() == MessageType.ERROR) {
            // ERROR messages go to HandlerExceptionUtils with no context, whatever the transfer
            // type, and change no flag.
            HandlerExceptionUtils.handleException(null, new RuntimeException(((ErrorMessage) msg).getErrorMsg()), "UnifiedReceiverHandler");
        } else if (transferType == TransferType.FILE) {
            // 传递给文件接收器处理
            fileReceiver.handleMessage(msg);
            // 检查是否因相同文件而跳过传输
            if (fileReceiver.isFileSkipped()) {
                // A skipped identical file counts as completion, so the handler is told and
                // switchToPublicRelay will not reconnect.
                fileSkipped = true;
                transferCompleted = true;
                
                // 标记传输完成
                if (currentHandler != null) {
                    currentHandler.markTransferCompleted();
                }
            }
        } else if (transferType == TransferType.FOLDER) {
            // 传递给文件夹接收器处理
            folderReceiver.handleMessage(msg);
        }
    }
    
    /**
     * 识别传输类型（文件或文件夹）
     * 
     * @param msg 接收到的消息
     * @throws Exception 处理过程中的异常
     */
    private void identifyTransferType(Message msg) throws Exception {
        // Only FILE_INFO and FOLDER_INFO set a type; any other message leaves it UNKNOWN and the
        // next message is checked again.
        if (msg.getType() == MessageType.FILE_INFO) {
            transferType = TransferType.FILE;
            logger.info("检测到文件传输");
            // The FILE_INFO message itself then reaches the new receiver through handleMessage's
            // FILE branch.
            initializeFileReceiver();
        } else if (msg.getType() == MessageType.FOLDER_INFO) {
            transferType = TransferType.FOLDER;
            logger.info("检测到文件夹传输");
            initializeFolderReceiver();
        }
    }
    
    /**
     * 初始化文件接收器
     */
    private void initializeFileReceiver() {
        // 创建文件接收器并复用当前连接
        // silentMode = true 因为我们使用现有的连接，不需要重新连接
        fileReceiver = new FileReceiver(host, port, saveDir, true);
        // Hands over the live channel and session so FileReceiver does not open a connection of
        // its own; channel must already be set.
        fileReceiver.setExistingConnection(channel, sessionId);
    }
    
    /**
     * 初始化文件夹接收器
     */
    private void initializeFolderReceiver() {
        // 创建文件夹接收器并复用当前连接
        // silentMode = true 因为我们使用现有的连接，不需要重新连接
        folderReceiver = new FolderReceiver(host, port, saveDir, true, sessionId);
        // Same hand-over for the folder path; the session id is passed both to the constructor and
        // here.
        folderReceiver.setExistingConnection(channel, sessionId);
    }
    
    /**
     * 配对码无效时的处理
     */
    public void onCodeInvalid() {
        // The flag is written before countDown so a thread returning from the latch wait, such as
        // tryConnectToRelay, sees the rejection.
        codeInvalid = true;
        // The count check keeps a rejection after sessionJoined, or a second rejection, from
        // touching an already released latch.
        if (connectionLatch != null && connectionLatch.getCount() > 0) {
            connectionLatch.countDown();
        }
        
        // 如果使用多中继模式且还有其他中继，交由调用方尝试下一个中继
        if (availableRelays != null && currentRelayIndex < availableRelays.size() - 1) {
            // Example: with three relays, index 1 is below 2 so only this message prints and
            // tryConnectToRelay's check moves the loop on; at index 2, or in start where
            // availableRelays is null, the exit branch runs.
            logger.info("配对码验证失败，将尝试下一个中继");
            System.out.println("❌ 配对码验证失败，该中继上无此会话");
        } else {
            logger.info("配对码验证失败，程序将在 1 秒后退出...");
            System.out.println("❌ 配对码验证失败，程序将在 1 秒后退出...");
            // 延迟退出以确保消息被显示
            new Thread(() -> {
                try {
                    // After a 100 ms sleep on a separate thread, System.exit(1) ends the whole JVM
                    // whatever else is running; an interrupt exits as well.
                    Thread.sleep(100);
                    System.exit(1); // 使用System.exit强制退出JVM
                } catch (InterruptedException e) {
                    System.exit(1);
                }
            }).start();
        }
    }

    /**
     * 切换到公共中继服务器
     */
    public void switchToPublicRelay() {
        // 如果配对码无效，不再切换
        if (codeInvalid) {
            // Returns without touching the current connection.
            logger.info("配对码已确认无效，不再切换到公共中继");
            logger.info("配对码无效，程序即将退出");
            System.out.println("❌ 配对码无效，程序即将退出");
            return;
        }
        
        // 如果已经在使用公共中继或传输已完成，不要切换
        if (!isUsingPublicRelay && !transferCompleted) {
            // Switches only when not already on the default public relay and the transfer is not
            // done.
            logger.info("切换到公共中继服务器");
            logger.info("正在切换到公共中继服务器...");
            System.out.println("🔄 正在切换到公共中继...");
            
            // 先完全关闭当前连接
            closeCurrentConnection();
            
            // 连接到公共中继
            String relayHost = RelayConfig.getPublicRelayHost();
            int relayPort = RelayConfig.getPublicRelayPort();
            
            // Reuses the current group and latch and does not wait for the join reply; the outcome
            // arrives later through the handler callbacks.
            if (connectToRelay(relayHost, relayPort)) {
                isUsingLocalRelay = false;
                isUsingPublicRelay = true;
                logger.info("成功连接到公共中继服务器！");
                System.out.println("✅ 已连接到公共中继服务器！");
            } else {
                logger.info("无法连接到公共中继服务器，传输失败");
                System.out.println("❌ 无法连接到公共中继服务器");
            }
        } else {
            logger.info("不需要切换到公网中继：{}", 
                transferCompleted ? "传输已完成" : "已在使用公网中继");
        }
    }
    

    
    /**
     * 关闭接收器
     */
    public void shutdown() {
        // 停止广播发现服务
        stopBroadcastDiscovery();
        
        // 关闭子接收器
        if (fileReceiver != null) {
            fileReceiver.shutdown();
        }
        
        if (folderReceiver != null) {
            folderReceiver.shutdown();
        }
        
        // 关闭主连接
        if (channel != null) {
            // Neither this close nor shutdownGracefully below is awaited, so shutdown returns
            // before they finish.
            channel.close();
        }
        
        if (group != null) {
            group.shutdownGracefully();
        }
    }
    
    /**
     * 简化的多中继启动方法
     * 
     * @param sessionId 会话ID
     * @throws Exception 启动过程中的异常
     */
    public void startWithMultiRelay(String sessionId) throws Exception {
        this.sessionId = sessionId;
        this.connectionLatch = new CountDownLatch(1);
        this.currentRelayIndex = 0;
        // Set before any connect, so every handler built during this run receives true.
        this.isMultiRelayMode = true;
        
        // 确保保存目录存在
        FileTransferUtils.ensureDirectoryExists(saveDir);
        lastActivityTime = System.currentTimeMillis();
        
        System.out.println("🔒 会话ID: " + ConsoleFormatter.brightGreen(sessionId));
        
        try {
            // 获取所有可用中继
            availableRelays = SimpleMultiRelayManager.getAllAvailableRelays(sessionId);
            
            boolean connected = false;
            currentRelayIndex = 0;
            
            // 依次尝试连接中继
            while (currentRelayIndex < availableRelays.size()) {
                SimpleMultiRelayManager.RelayConnectionInfo relayInfo = availableRelays.get(currentRelayIndex);
                System.out.println("🔄 尝试中继: " + relayInfo);
                
                try {
                    // 尝试连接当前中继
                    connected = tryConnectToRelay(relayInfo);
                    
                    if (connected) {
                        System.out.println("✅ 最终选择: " + relayInfo.getDescription() + 
                            " (" + relayInfo.getHost() + ":" + relayInfo.getPort() + ")");
                        // 等待传输完成
                        waitForTransferCompletion();
                        break; // 成功完成传输后退出循环
                    }
                } catch (Exception e) {
                    // Timeout, rejected code and failed connect all arrive here as exceptions;
                    // connected keeps its false value and the next relay is tried.
                    logger.debug("连接中继失败: {} - {}", relayInfo, e.getMessage());
                    // 关闭当前连接，继续下一个中继
                    closeCurrentConnection();
                    if (currentRelayIndex < availableRelays.size() - 1) {
                        // 不显示详细错误，静默切换
                    }
                }
                
                // 切换到下一个中继
                currentRelayIndex++;
            }
            
            if (!connected) {
                System.out.println("❌ 所有中继都无法连接或验证配对码失败");
                // Example: two relays that both throw leave the index at 2 and connected false;
                // this IOException is caught just below, which shuts down and rethrows it.
                throw new IOException("所有中继都无法连接或验证配对码失败");
            }
            
        } catch (Exception e) {
            logger.error("多中继连接失败", e);
            System.out.println("❌ 多中继连接失败: " + e.getMessage());
            shutdown();
            throw e;
        }
    }
    
    /**
     * 尝试连接指定的中继服务器
     */
    private boolean tryConnectToRelay(SimpleMultiRelayManager.RelayConnectionInfo relayInfo) throws Exception {
        // 更新连接参数
        this.host = relayInfo.getHost();
        // Set before connecting so markRelaySuccess and markRelayFailure record this relay's
        // address.
        this.port = relayInfo.getPort();
        
        // 重新创建事件循环组
        if (group != null) {
            // The previous group is shut down, waiting at most one second, so each relay attempt
            // runs on its own event loops.
            group.shutdownGracefully().await(1, TimeUnit.SECONDS);
        }
        group = new NioEventLoopGroup();
        
        // 重置连接状态
        connectionLatch = new CountDownLatch(1);
        // Cleared so a rejection from an earlier relay cannot fail this one.
        codeInvalid = false;
        
        // 尝试连接
        boolean connected = connectToRelay(host, port);
        
        if (connected) {
            // 记录连接成功
            SimpleMultiRelayManager.markRelaySuccess(host, port);
            System.out.println("✅ 连接成功: " + relayInfo.getDescription());
            
            // 连接确认使用较长的超时
            if (!connectionLatch.await(10, TimeUnit.SECONDS)) {
                // Waits 10 seconds here, longer than the 5000 ms used for the configured relay in
                // start.
                logger.info("中继服务器连接超时");
                System.out.println("❌ 中继服务器连接超时");
                throw new IOException("连接中继服务器超时");
            }
            
            // 检查是否验证失败
            if (codeInvalid) {
                // onCodeInvalid has already released the latch; throwing lets the caller's loop
                // move to the next relay.
                throw new IOException("配对码验证失败");
            }
            
            System.out.println("✅ 配对码验证成功，传输将开始");
            return true;
        } else {
            // 记录连接失败
            SimpleMultiRelayManager.markRelayFailure(host, port);
            // Recorded as a failure and thrown, so the caller's catch closes up and advances.
            throw new IOException("无法连接到中继服务器: " + relayInfo);
        }
    }
    
    /**
     * 获取folder receiver instance
     */
    public FolderReceiver getFolderReceiver() {
        // Stays null until a FOLDER_INFO message has been seen.
        return folderReceiver;
    }

    /**
     * 获取file receiver instance  
     */
    public FileReceiver getFileReceiver() {
        // Stays null until a FILE_INFO message has been seen.
        return fileReceiver;
    }
}
