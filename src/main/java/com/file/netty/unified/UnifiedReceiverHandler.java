/*
 * Receives protocol messages on the receiving side of a Netty connection and passes nearly all of
 * them to the shared UnifiedReceiver, recording flags for the join result and for data arrival.
 * Each handler instance also starts its own single-thread scheduler, which polls the receiver's
 * last-activity time and treats long silence as a disconnect. Channel inactivity, caught
 * exceptions and that watchdog all lead into one synchronized disconnect routine. That routine
 * either keeps the process alive in multi-relay mode or ends the JVM with System.exit.
 * markTransferCompleted must run before the link drops for the drop to count as a normal exit.
 */
package com.file.netty.unified;

import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.JoinResultMessage;
import com.file.netty.protocol.Message;
import com.file.netty.receiver.FileReceiver;
import com.file.netty.receiver.FolderReceiver;
import com.file.netty.utils.ExitMessageFormatter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一的接收端处理器
 */
public class UnifiedReceiverHandler extends SimpleChannelInboundHandler<Message> {
    
    private static final Logger logger = LoggerFactory.getLogger(UnifiedReceiverHandler.class);
    
    private final UnifiedReceiver receiver;
    /**
     * receivedMessage is set on any inbound message; receivedDataMessage is set only for the
     * transfer-payload and stats types in channelRead0.
     */
    private boolean receivedMessage = false;
    private boolean receivedDataMessage = false;
    /**
     * Volatile because it is written by callers of markTransferCompleted and read in
     * handleSenderDisconnection, which may run on the watchdog thread.
     */
    private volatile boolean transferCompleted = false; // 标记传输是否完成
    private boolean codeInvalidConfirmed = false; // 配对码无效确认信号

    
    // 连接健康检测
    private volatile long lastHeartbeatTime = System.currentTimeMillis();
    /**
     * Cleared only on the non-completed path of handleSenderDisconnection; once false,
     * channelInactive, exceptionCaught and the routine itself skip all disconnect handling.
     */
    private volatile boolean connectionHealthy = true;
    /**
     * Created in the constructor, so every handler instance owns one scheduler thread until
     * handlerRemoved or a disconnect shuts it down.
     */
    private ScheduledExecutorService healthCheckExecutor;
    /**
     * When true, a lost connection only stops the watchdog instead of exiting the process; a
     * successful JOIN_RESULT resets it to false.
     */
    private volatile boolean isMultiRelayMode = false; // 标记是否是多中继模式
    
    public UnifiedReceiverHandler(UnifiedReceiver receiver) {
        this.receiver = receiver;
        startConnectionHealthCheck();
    }
    
    /**
     * 构造函数，支持标记多中继模式
     */
    public UnifiedReceiverHandler(UnifiedReceiver receiver, boolean isMultiRelayMode) {
        this.receiver = receiver;
        this.isMultiRelayMode = isMultiRelayMode;
        startConnectionHealthCheck();
    }
    
    /**
     * Every message refreshes the receiver's activity time first, so the watchdog's 60-second
     * countdown restarts on any traffic, including heartbeats and unknown types.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message msg) throws Exception {
        // 更新活跃时间和心跳时间
        receiver.updateLastActivityTime();
        lastHeartbeatTime = System.currentTimeMillis();
        receivedMessage = true;
        
        switch (msg.getType()) {
            case JOIN_RESULT:
                JoinResultMessage joinResult = (JoinResultMessage) msg;
                // On failure, codeInvalidConfirmed is set before the channel is closed, and
                // receiver.onCodeInvalid runs only after close has been requested.
                if (joinResult.isSuccess()) {
                    logger.info("成功加入会话，等待数据...");
                    // Once a relay has accepted the join, later disconnects take the single-relay
                    // path and end the process.
                    isMultiRelayMode = false; // 中继已选定：此后连接断开按单中继处理并退出
                    receiver.sessionJoined();
                } else {
                    logger.error("加入会话失败，配对码无效");
                    logger.info("加入会话失败，配对码不正确或已过期");
                    
                    // 设置配对码无效确认信号
                    codeInvalidConfirmed = true;
                    
                    // 主动关闭连接
                    ctx.close();
                    
                    // 通知接收端配对码无效
                    receiver.onCodeInvalid();
                }
                break;
                
            // 数据相关消息 - 需要设置receivedDataMessage标志
            case FILE_INFO:
            case FOLDER_INFO:
            case BATCH_FILE_INFO:
            case COMPRESSED_BATCH_MANIFEST:
            case COMPRESSED_BATCH_DATA:
            case TRANSFER_STATS:
                // Only these types mark data arrival; chunks, acknowledgements and heartbeats
                // below are forwarded without touching the flag.
                receivedDataMessage = true;
                receiver.handleMessage(msg);
                break;
                
            // 其他消息类型正常处理
            case FILE_CHUNK:
            case TRANSFER_COMPLETE:
            case FOLDER_COMPLETE:
            case FOLDER_INFO_ACK:  // 文件夹信息确认
            case BATCH_FILE_ACK:   // 批量文件确认
            case COMPRESSED_BATCH_MANIFEST_ACK: // 压缩批次清单确认
            case COMPRESSED_BATCH_COMPLETE:     // 压缩批次完成
            case HEARTBEAT:        // 心跳
                receiver.handleMessage(msg);
                break;
                
            case ERROR:
                ErrorMessage errorMsg = (ErrorMessage) msg;
                String error = errorMsg.getErrorMsg();
                logger.error("收到错误消息: {}", error);
                
                // 检查是否是文件跳过后的正常连接断开
                if (receiver.isFileSkipped() && (error.contains("发送端已断开连接") || error.contains("接收端已断开连接"))) {
                    logger.info("文件跳过后发送端正常断开连接: {}", error);
                    // 单中继模式下退出程序
                    if (!isMultiRelayMode) {
                        showSmartCompletionMessage();
                        System.exit(0);
                    }
                    // 多中继模式下不显示完成信息
                } else {
                    logger.info("服务器错误: " + error);
                    receiver.handleMessage(errorMsg);
                }
                break;
                
            default:
                logger.warn("收到未处理的消息类型: {}", msg.getType());
        }
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("通道断开 - 系统: {}", System.getProperty("os.name"));
        
        // 统一处理连接断开，不区分操作系统
        if (connectionHealthy) {
            handleSenderDisconnection();
        }
        
        super.channelInactive(ctx);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        String osName = System.getProperty("os.name");
        logger.info("异常捕获 - 系统: {}, 异常: {}", osName, cause.getMessage());
        
        System.out.println("⚠️ 连接异常: " + cause.getMessage());
        
        // 只有在连接健康的情况下才处理断开
        if (connectionHealthy) {
            handleSenderDisconnection();
        }
    }
    
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        // 关闭健康检测器
        if (healthCheckExecutor != null) {
            healthCheckExecutor.shutdown();
        }
        super.handlerRemoved(ctx);
    }
    
    /**
     * 标记传输已完成
     */
    public void markTransferCompleted() {
        this.transferCompleted = true;
        logger.info("标记传输已完成");
    }
    
    /**
     * 启动连接健康检测
     */
    private void startConnectionHealthCheck() {
        healthCheckExecutor = Executors.newSingleThreadScheduledExecutor();
        
        // 每10秒检查一次连接健康状态
        healthCheckExecutor.scheduleWithFixedDelay(() -> {
            try {
                long now = System.currentTimeMillis();
                long timeSinceLastActivity = now - receiver.getLastActivityTime();
                
                // 如果超过30秒没有任何活动，检查连接状态
                if (timeSinceLastActivity > 30000) {
                    logger.warn("连接{}秒无活动，检查连接健康状态", timeSinceLastActivity / 1000);
                    
                    // 如果超过60秒无活动，认为连接异常
                    if (timeSinceLastActivity > 60000) {
                        logger.error("连接{}秒无活动，判断发送端已退出", timeSinceLastActivity / 1000);
                        handleSenderDisconnection();
                    }
                }
                
            } catch (Exception e) {
                logger.error("连接健康检查异常", e);
            }
        }, 10, 10, TimeUnit.SECONDS);
    }
    
    /**
     * 处理发送端断开连接
     */
    private synchronized void handleSenderDisconnection() {
        if (!connectionHealthy) {
            return; // 已经处理过了
        }
        
        // 如果传输已完成，直接退出
        if (transferCompleted) {
            // 文件跳过时显示智能退出消息
            if (receiver.isFileSkipped()) {
                System.out.println(); // 添加空行
                showSmartCompletionMessage();
                System.exit(0); // 正常退出
            } else {
                handleSenderExit();
            }
            return;
        }
        
        // Cleared before the mode check, so any later call returns immediately in both modes.
        connectionHealthy = false;
        
        // 多中继模式下，单个接收端断开不应退出整个程序
        if (isMultiRelayMode) {
            logger.info("多中继模式下检测到连接断开，不退出程序");
            if (healthCheckExecutor != null) {
                healthCheckExecutor.shutdown();
            }
            return;
        }
        
        // 单中继模式
        System.out.println("\n⚠️ 检测到发送端连接异常或已退出");
        System.out.println("🔌 传输可能被中断，程序将退出");
        
        // 关闭健康检测
        if (healthCheckExecutor != null) {
            healthCheckExecutor.shutdown();
        }
        
        // 单中继模式下退出程序
        new Thread(() -> {
            try {
                Thread.sleep(100);
                System.exit(1);
            } catch (InterruptedException e) {
                System.exit(1);
            }
        }, "ExitHandler").start();
    }
    
    /**
     * 处理发送端正常退出
     */
    private void handleSenderExit() {
        // 使用统一的退出消息格式化类
        System.out.println(); // 添加空行
        // The exit thread below uses status 0, which separates a sender leaving after completion
        // from the abort path's status 1.
        ExitMessageFormatter.showSenderDisconnected();
        
        // 延迟退出，确保消息显示完成
        new Thread(() -> {
            try {
                Thread.sleep(100);
                System.exit(0);
            } catch (InterruptedException e) {
                System.exit(0);
            }
        }, "ExitHandler").start();
    }
    
    /**
     * 显示智能完成消息
     * 根据接收端类型和传输结果显示相应的完成信息
     */
    private void showSmartCompletionMessage() {
        // Folder statistics take precedence over single-file details, and with neither receiver a
        // generic line is printed. Any exception while reading statistics falls back to only the
        // sender-disconnected notice.
        try {
            // 根据接收端类型获取传输统计
            if (receiver.getFolderReceiver() != null) {
                // 文件夹传输模式
                FolderReceiver folderReceiver = receiver.getFolderReceiver();
                int receivedFiles = folderReceiver.getReceivedFiles();
                int skippedFiles = folderReceiver.getSkippedFiles();
                int totalFiles = folderReceiver.getTotalFiles();
                
                // Folder mode prints only the counts summary, without the sender-disconnected
                // notice used by the other branches.
                ExitMessageFormatter.showSmartTransferComplete(receivedFiles, skippedFiles, totalFiles);
                
            } else if (receiver.getFileReceiver() != null) {
                // 单文件传输模式
                FileReceiver fileReceiver = receiver.getFileReceiver();
                String fileName = fileReceiver.getFileName();
                long fileSize = fileReceiver.getFileSize();
                String filePath = fileReceiver.getFilePath();
                boolean skipped = fileReceiver.isFileSkipped();
                
                // The detailed line needs a non-null name and a positive size. A zero-byte file,
                // for example, falls back to the short text chosen by the receiver-level skip
                // flag.
                if (fileName != null && fileSize > 0) {
                    ExitMessageFormatter.showSingleFileComplete(fileName, fileSize, skipped, filePath);
                } else {
                    if (receiver.isFileSkipped()) {
                        System.out.println("✅ 文件已存在，跳过传输");
                    } else {
                        System.out.println("✅ 文件传输完成");
                    }
                }
                
                // 单文件模式下显示发送端断开信息
                ExitMessageFormatter.showSenderDisconnected();
                
            } else {
                // 兜底情况
                if (receiver.isFileSkipped()) {
                    System.out.println("✅ 文件已存在，跳过传输");
                } else {
                    System.out.println("✅ 传输完成");
                }
                ExitMessageFormatter.showSenderDisconnected();
            }
            
        } catch (Exception e) {
            // 异常情况下使用默认消息
            logger.warn("获取传输统计信息失败，使用默认退出消息: {}", e.getMessage());
            ExitMessageFormatter.showSenderDisconnected();
        }
    }
}
