/*
 * Relays transfer messages between two channels, a sender and a receiver, that share a session ID,
 * using a session map supplied by the caller. A REGISTER message binds the calling channel as
 * sender under an ID. A later JOIN binds a second channel as receiver and tells both sides. After
 * that, each message is looked up by its session ID and written, unchanged, to the sender or the
 * receiver according to its type. File chunks, plain or encrypted, always go to the receiver, with
 * write-buffer tuning and failure listeners. Writability changes pause reading on the peer
 * channel, and channel closure either removes the session or only detaches its receiver.
 */
package com.file.netty.relay;

import com.file.netty.protocol.EncryptedMessage;
import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.FileChunkMessage;
import com.file.netty.protocol.JoinMessage;
import com.file.netty.protocol.JoinResultMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageType;
import com.file.netty.protocol.RegisterResultMessage;
import com.file.netty.utils.FileTransferUtils;
import com.file.netty.utils.HandlerExceptionUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中继服务器处理器类
 * 
 * 继承自Netty的SimpleChannelInboundHandler<Message>类型
 * 根据不同消息类型分发到对应的处理方法
 * 负责管理客户端连接会话和消息转发功能
 */
class RelayServerHandler extends SimpleChannelInboundHandler<Message> {
    /**
     * 日志记录器，用于记录中继服务器的运行状态和错误信息
     */
    private static final Logger logger = LoggerFactory.getLogger(RelayServerHandler.class);
    /**
     * 会话映射表，存储所有活跃的传输会话
     * 键：会话ID（String类型）
     * 值：TransferSession对象，包含发送端和接收端的通道信息
     */
    private final Map<String, TransferSession> sessions;

    /**
     * 构造函数，创建处理器实例
     * 
     * @param sessions 会话映射表的引用，用于管理所有活跃会话
     */
    public RelayServerHandler(Map<String, TransferSession> sessions) {
        // The reference is stored, not copied, so a session registered through one connection's
        // handler can be found by a handler on another connection that was built with the same
        // map.
        this.sessions = sessions;
    }

    /**
     * 处理接收到的Netty消息的核心方法
     * 根据不同的消息类型执行相应的处理逻辑
     * 
     * @param ctx Netty通道处理程序上下文
     * @param msg 接收到的消息对象，可能有不同的子类型
     * @throws Exception 处理过程中可能抛出的异常
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message msg) throws Exception {
        // 根据消息类型进行分支处理
        switch (msg.getType()) {
            // REGISTER is not cast to a subtype, because handleRegister reads only the session ID
            // from it.
            case REGISTER:
                // 注册发送端，创建新的传输会话
                handleRegister(ctx, msg);
                break;
            case JOIN:
                // 接收端加入已存在的会话
                handleJoin(ctx, (JoinMessage) msg);
                break;
            // The relay never decrypts the envelope; handleEncryptedMessage chooses the target
            // from the envelope's declared original type.
            case ENCRYPTED_DATA:
                // 处理加密消息（包括文件块的加密传输）
                logger.debug("中继服务器收到ENCRYPTED_DATA消息，会话ID: {}", msg.getSessionId());
                handleEncryptedMessage(ctx, (EncryptedMessage) msg);
                break;
            // Plain chunks get the same write-buffer tuning and failure handling as encrypted
            // ones, plus a slow-receiver notice to the sender.
            case FILE_CHUNK:
                // 处理文件数据块消息
                handleFileChunkMessage(ctx, (FileChunkMessage) msg);
                break;
            // Heartbeats are consumed here; they are neither answered nor forwarded, and
            // channelRead0 does not pass them further down the pipeline.
            case HEARTBEAT:
                // 心跳消息，无需处理
                break;
            case FILE_INFO:
                // 转发文件信息到接收端
                logger.debug("中继服务器收到FILE_INFO消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case FOLDER_INFO:
                // 转发文件夹信息到接收端
                logger.debug("中继服务器收到FOLDER_INFO消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case FOLDER_COMPLETE:
                // 转发文件夹完成消息到指定目标
                logger.debug("中继服务器收到FOLDER_COMPLETE消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case TRANSFER_COMPLETE:
                // 转发传输完成消息到接收端
                logger.debug("中继服务器收到TRANSFER_COMPLETE消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case TRANSFER_ACK:
                // 转发传输确认消息到发送端
                logger.debug("中继服务器收到TRANSFER_ACK消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            // FOLDER_INFO_ACK needs its own handler because forwardMessage has no branch for this
            // type; there it would get a null target and only be logged.
            case FOLDER_INFO_ACK:
                // 特殊处理文件夹信息确认消息，转发到发送端
                logger.debug("中继服务器收到FOLDER_INFO_ACK消息，会话ID: {}", msg.getSessionId());
                handleFolderInfoAck(ctx, msg);
                break;

            case FILE_SKIP:
                // 转发文件跳过消息到发送端
                logger.debug("中继服务器收到FILE_SKIP消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case BATCH_FILE_INFO:
                // 批量文件信息转发，目标由forwardMessage决定
                logger.debug("中继服务器收到BATCH_FILE_INFO消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case BATCH_FILE_ACK:
                // 转发批量文件确认消息到发送端
                logger.debug("中继服务器收到BATCH_FILE_ACK消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case FOLDER_COMPLETE_ACK:
                // 转发文件夹完成确认消息到发送端
                logger.debug("中继服务器收到FOLDER_COMPLETE_ACK消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            
            // 压缩传输相关消息处理
            case COMPRESSED_BATCH_MANIFEST:
                // 转发压缩批次清单到接收端
                logger.debug("中继服务器收到COMPRESSED_BATCH_MANIFEST消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case COMPRESSED_BATCH_MANIFEST_ACK:
                // 转发压缩批次清单确认到发送端
                logger.debug("中继服务器收到COMPRESSED_BATCH_MANIFEST_ACK消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case COMPRESSED_BATCH_DATA:
                // 转发压缩批次数据到接收端
                logger.debug("中继服务器收到COMPRESSED_BATCH_DATA消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            // Despite its name, COMPRESSED_BATCH_COMPLETE is in forwardMessage's sender-bound
            // list, so it travels from receiver back to sender.
            case COMPRESSED_BATCH_COMPLETE:
                // 转发压缩批次完成确认到发送端
                logger.debug("中继服务器收到COMPRESSED_BATCH_COMPLETE消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            case TRANSFER_STATS:
                // 转发传输统计信息到接收端
                logger.debug("中继服务器收到TRANSFER_STATS消息，会话ID: {}", msg.getSessionId());
                forwardMessage(msg);
                break;
            // Any type without a case here is logged and dropped, and no error goes back to the
            // channel that sent it.
            default:
                // 处理未知类型的消息
                logger.warn("未处理的消息类型: {}", msg.getType());
        }
    }

    /**
     * 处理加密消息 - 核心转发逻辑
     * </p>
     * 作用：中转服务器收到加密消息后，不解密，直接转发给目标端
     * </p>
     * 流程：
     * <ol>
     *     <li>根据sessionId找到对应会话</li>
     *     <li>文件块消息交由专门的方法处理</li>
     *     <li>选择正确的目标Channel（接收端或发送端）</li>
     *     <li>直接转发EncryptedMessage对象，保持原样</li>
     * </ol>
     * 
     * @param ctx Channel上下文
     * @param msg 加密消息（EncryptedMessage）
     */
    private void handleEncryptedMessage(ChannelHandlerContext ctx, EncryptedMessage msg) {
        String sessionId = msg.getSessionId();
        TransferSession session = sessions.get(sessionId);

        // An unknown session ID only produces a warning; the originating client gets no reply.
        if (session == null) {
            logger.warn("尝试转发加密消息到不存在的会话: {}", sessionId);
            return;
        }

        // 根据原始消息类型决定转发目标
        // FILE_CHUNK → 接收端（专门处理）
        // TRANSFER_ACK → 发送端
        // 其他消息 → 接收端
        MessageType originalType = msg.getOriginalType();
        
        // 如果是文件块消息，使用特殊处理逻辑
        if (originalType == MessageType.FILE_CHUNK) {
            // The chunk path does its own session lookup and adds buffer tuning and a failure
            // listener, which the generic encrypted path lacks.
            handleEncryptedFileChunk(ctx, msg);
            return;
        }
        
        Channel targetChannel = null;

        // Only an original type of TRANSFER_ACK is routed back to the sender here; every other
        // original type goes to the receiver.
        if (originalType == MessageType.TRANSFER_ACK) {
            targetChannel = session.getSenderChannel();
        } else {
            // 其他消息
            targetChannel = session.getReceiverChannel();
        }

        // If the target is missing or inactive, the envelope is dropped with a warning. A write
        // that fails later is not observed, because no listener is attached.
        if (targetChannel != null && targetChannel.isActive()) {
            // 直接转发加密消息对象
            targetChannel.writeAndFlush(msg);
            logger.debug("转发加密消息: session={}, 原始类型={}", sessionId, originalType);
        } else {
            logger.warn("目标通道无效，无法转发加密消息: session={}, 原始类型={}", sessionId, originalType);
        }
    }
    
    /**
     * 处理加密文件块数据（特殊的大流量处理逻辑）
     * 
     * 由于文件块是大流量数据，需要特殊处理：
     * 1. 优化缓冲区设置适应大文件数据
     * 2. 转发失败时交由handleEncryptedTransferFailure处理
     * 
     * @param ctx Channel上下文
     * @param msg 加密文件块消息（EncryptedMessage）
     */
    private void handleEncryptedFileChunk(ChannelHandlerContext ctx, EncryptedMessage msg) {
        String sessionId = msg.getSessionId();
        TransferSession session = sessions.get(sessionId);

        if (session == null) {
            logger.warn("尝试转发加密文件块到不存在的会话: {}", sessionId);
            return;
        }

        // 加密文件块统一由中继转发给接收端
        // 因为这是发送端发给接收端的文件数据
        Channel targetChannel = session.getReceiverChannel();

        if (targetChannel != null && targetChannel.isActive()) {
            // 优化缓冲区设置适应大文件数据
            int encryptedSize = msg.getEncryptedData() != null ? msg.getEncryptedData().length : 0;
            // The threshold is 1,048,576 bytes and the comparison is strict. A 2,097,152-byte
            // payload triggers the tuning, while one of exactly 1,048,576 bytes does not.
            if (encryptedSize > 1024 * 1024) { // 大于1MB的文件块
                // The watermarks are set on the receiver's channel and stay there for all later
                // writes on it. Netty rejects a high mark below the current low mark and a low
                // mark above the current high mark, so the order of these two calls can matter.
                ChannelConfig config = targetChannel.config();
                config.setWriteBufferHighWaterMark(RelayServerConfig.getBufferHighWatermark());
                config.setWriteBufferLowWaterMark(RelayServerConfig.getBufferLowWatermark());
            }
            
            // 加密消息直接转发，无需解密
            // 转发失败时进行错误处理
            targetChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    if (!future.isSuccess()) {
                        handleEncryptedTransferFailure(future.cause(), session, msg);
                    } else if (logger.isTraceEnabled()) {
                        logger.trace("成功转发加密文件块: session={}, 大小={}",
                            sessionId, encryptedSize);
                    }
                }
            });
        } else {
            logger.warn("目标通道无效，无法转发加密文件块: session={}", sessionId);
            // The failure is printed to standard output as well as logged, so it shows up even
            // where debug logging is off.
            System.out.println("⚠️ 中继转发失败: 目标通道无效 (session=" + sessionId + ")");
        }
    }
    
    /**
     * 处理加密消息传输失败情况
     * 
     * @param cause 异常原因
     * @param session 传输会话
     * @param msg 加密消息
     */
    private void handleEncryptedTransferFailure(Throwable cause, TransferSession session, EncryptedMessage msg) {
        String sessionId = msg.getSessionId();
        
        // A failure counts as memory-related if it is an OutOfMemoryError or its message contains
        // the lowercase text "memory". For example, "direct memory exhausted" matches, but "Memory
        // limit" does not, because the check is case-sensitive.
        if (cause instanceof OutOfMemoryError || (cause.getMessage() != null && cause.getMessage().contains("memory"))) {
            logger.error("转发加密文件块内存不足: session={}, 错误={}", sessionId, cause.getMessage());
            
            // 发送错误通知给发送端，要求降低传输速度或减小块大小
            Channel senderChannel = session.getSenderChannel();
            // Only the sender is told, and only if its channel is active; the session stays
            // registered and neither channel is closed.
            if (senderChannel != null && senderChannel.isActive()) {
                ErrorMessage errorMsg = new ErrorMessage(sessionId, 
                    "服务器内存不足，请降低传输速度或减小块大小");
                senderChannel.writeAndFlush(errorMsg);
            }
        } else {
            // Other failures are only logged, so the chunk is lost and neither side is notified.
            logger.error("转发加密文件块失败: session={}, 错误={}",
                sessionId, cause.getMessage());
        }
    }

    /**
     * 通道可写性变化处理（背压机制）
     * 当通道的缓冲区满或清空时会触发此回调
     * 用于调整自动读取设置，实现流量控制
     * 
     * @param ctx 通道上下文
     * @throws Exception 可能抛出的异常
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        // Netty fires this event when the outbound buffer of this channel crosses its high or low
        // watermark, and isWritable reports which side it crossed.
        boolean canWrite = ctx.channel().isWritable();
        // 找出该通道对应的另一端通道
        Channel targetChannel = null;
        // The loop scans every session in turn. The first one that has this channel as sender or
        // as receiver decides the peer, and later matches are ignored.
        for (Map.Entry<String, TransferSession> entry : sessions.entrySet()) {
            TransferSession session = entry.getValue();
            if (ctx.channel() == session.getSenderChannel()) {
                targetChannel = session.getReceiverChannel();
                break;
            } else if (ctx.channel() == session.getReceiverChannel()) {
                targetChannel = session.getSenderChannel();
                break;
            }
        }
        
        if (targetChannel != null) {
            // 当一端不可写时，暂停对另一端的读取
            logger.debug("通道 {} 可写性变更为: {}, 调整目标通道 {} 的自动读取设置", 
                    ctx.channel(), canWrite, targetChannel);
            // When this channel's buffer fills, the peer stops reading, so it pushes no more data
            // toward it. For example, a full receiver sets the sender's autoRead to false, and
            // autoRead is turned back on once the receiver drains below its low watermark.
            targetChannel.config().setAutoRead(canWrite);
        }
        
        // The event is passed on, so later inbound handlers still see the writability change.
        super.channelWritabilityChanged(ctx);
    }


    /**
     * 处理文件数据块消息的方法
     * 这个方法体现了中继服务器的核心转发功能
     * 将发送端的文件块数据直接转发到接收端，不进行任何数据修改
     * 
     * 设计思路：
     * 1. 首先根据会话ID在会话映射表中查找对应的会话
     * 2. 验证会话和接收端通道的有效性
     * 3. 检测大块大小并调整接收端的缓冲区设置以适应大文件传输
     * 4. 在接收端通道不可写时通知发送端调整传输速率
     * 5. 将文件块消息原封不动地转发到接收端
     * 6. 添加错误处理机制，捕获并分析可能的内存不足问题
     * 
     * @param ctx Channel上下文对象，包含与客户端的连接信息
     * @param msg 文件块消息，包含会话ID和文件数据
     */
    private void handleFileChunkMessage(ChannelHandlerContext ctx, FileChunkMessage msg) {
        String sessionId = msg.getSessionId();  // 获取会话ID
        TransferSession session = sessions.get(sessionId);  // 根据会话ID查找对应的传输会话
        
        if (session == null) {
            logger.warn("尝试转发文件块到不存在的会话: {}", sessionId);
            return;
        }
        
        Channel targetChannel = session.getReceiverChannel();  // 获取接收端通道
        
        if (targetChannel != null && targetChannel.isActive()) {
            // 获取块数据，用于大小检查
            byte[] data = msg.getData();
            // A chunk without data is dropped after an error log, and the sender is not told.
            if (data == null) {
                logger.error("收到空数据块，无法转发: sessionId={}, 块索引={}", sessionId, msg.getChunkIndex());
                return;
            }
            
            int chunkSize = data.length;
            
            // 对于较大的数据块，确保缓冲区设置适合
            if (chunkSize > 1024 * 1024) { // 大于1MB的数据块
                ChannelConfig config = targetChannel.config();
                config.setWriteBufferHighWaterMark(RelayServerConfig.getBufferHighWatermark());
                config.setWriteBufferLowWaterMark(RelayServerConfig.getBufferLowWatermark());
            }
            
            // 接收端不可写时通知发送端降低速率
            if (!targetChannel.isWritable()) {
                Channel senderChannel = session.getSenderChannel();
                if (senderChannel != null && senderChannel.isActive()) {
                    ErrorMessage errorMsg = new ErrorMessage(sessionId, "接收端处理速度较慢，请降低发送速率");
                    senderChannel.writeAndFlush(errorMsg);
                    logger.debug("通知发送端降低速率: session={}, 块索引={}", sessionId, msg.getChunkIndex());
                    
                    // 触发通道可写性改变事件
                    targetChannel.pipeline().fireChannelWritabilityChanged();
                }
            }
            
            // The message object is forwarded as it is. A failed write is passed to
            // handleTransferFailure together with the session captured at lookup time.
            targetChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    if (!future.isSuccess()) {
                        handleTransferFailure(future.cause(), session, msg);
                    } else if (logger.isTraceEnabled()) {
                        // 只在TRACE级别记录，减少日志量
                        logger.trace("成功转发文件块: session={}, 块索引={}", sessionId, msg.getChunkIndex());
                    }
                }
            });
        } else {
            logger.warn("目标通道无效，无法转发文件块: session={}, 块索引={}", sessionId, msg.getChunkIndex());
        }
    }

    /**
     * 处理传输失败情况的方法
     * 当文件块无法成功转发到接收端时调用此方法进行错误处理
     * 特别针对内存不足等问题进行处理
     * 
     * 设计目的：
     * 1. 集中处理传输失败逻辑
     * 2. 区分内存不足和其他错误
     * 3. 内存不足时通知发送端
     * 
     * @param cause 失败原因的异常对象，用于确定错误类型
     * @param session 相关的传输会话，用于获取通道信息
     * @param msg 发送失败的文件块消息，用于提取标识信息
     */
    private void handleTransferFailure(Throwable cause, TransferSession session, FileChunkMessage msg) {
        String sessionId = msg.getSessionId();  // 获取会话ID
        
        // This uses the same memory test as handleEncryptedTransferFailure: an OutOfMemoryError,
        // or a message containing the lowercase text "memory".
        if (cause instanceof OutOfMemoryError || (cause.getMessage() != null && 
                cause.getMessage().contains("memory"))) {
            logger.error("转发文件块内存不足: session={}, 块索引={}, 错误={}", 
                    sessionId, msg.getChunkIndex(), cause.getMessage());
            
            // 发送错误通知给发送端，要求降低传输速度或减小块大小
            Channel senderChannel = session.getSenderChannel();
            if (senderChannel != null && senderChannel.isActive()) {
                ErrorMessage errorMsg = new ErrorMessage(sessionId, 
                    "服务器内存不足，请降低传输速度或减小块大小");
                senderChannel.writeAndFlush(errorMsg);
            }
        } else {
            // The chunk index is logged so the lost chunk can be identified; nothing is resent.
            logger.error("转发文件块失败: session={}, 块索引={}, 错误={}", 
                    sessionId, msg.getChunkIndex(), cause.getMessage());
        }
    }

    /**
     * 处理文件夹信息确认消息的方法
     * 将接收端返回的文件夹信息确认消息转发回发送端
     * 
     * @param ctx Channel上下文对象，包含与客户端的连接信息
     * @param msg 文件夹信息确认消息，包含会话ID
     */
    private void handleFolderInfoAck(ChannelHandlerContext ctx, Message msg) {
        String sessionId = msg.getSessionId();
        TransferSession session = sessions.get(sessionId);
        // An ack for an unknown session is logged and dropped.
        if (session == null) {
            logger.warn("收到针对不存在会话的文件夹信息确认: {}", sessionId);
            return;
        }
        
        // 确认消息转发给发送端
        Channel senderChannel = session.getSenderChannel();
        // An ack always goes to the sender, whatever channel it came from.
        if (senderChannel != null && senderChannel.isActive()) {
            logger.info("转发文件夹信息确认到发送端，会话ID: {}", sessionId);
            senderChannel.writeAndFlush(msg);
        } else {
            logger.warn("无法转发文件夹信息确认，发送端通道无效: {}", sessionId);
            // Reports which of the two channels the session still holds, to help tell whether the
            // sender never registered or has gone.
            logger.info("会话详情 - ID: {}, 发送端: {}, 接收端: {}", 
                    sessionId,
                    session.getSenderChannel() != null ? "存在" : "不存在",
                    session.getReceiverChannel() != null ? "存在" : "不存在");
        }
    }

    /**
     * 处理注册消息的方法
     * 当发送端连接到中继服务器并准备发送文件时，会发送注册消息
     * 优先使用客户端提供的会话ID，否则生成新ID
     * 
     * @param ctx Channel上下文，包含与发送端的连接通道
     * @param msg 注册消息
     */
    private void handleRegister(ChannelHandlerContext ctx, Message msg) {
        String sessionId;
        
        // 如果客户端提供了会话ID，则使用客户端提供的ID
        if (msg.getSessionId() != null && !msg.getSessionId().isEmpty()) {
            sessionId = msg.getSessionId();
            logger.info("使用客户端提供的会话ID: {}", sessionId);
        } else {
            // 客户端没有提供会话ID，需要生成
            sessionId = FileTransferUtils.generateSessionId();
            logger.info("生成新会话ID: {}", sessionId);
        }
        
        // 检查是否有相同ID的会话
        if (sessions.containsKey(sessionId)) {
            TransferSession existingSession = sessions.get(sessionId);
            // 检查现有会话是否来自不同的客户端，如果是则生成新ID
            if (existingSession.getSenderChannel() != null && 
                !existingSession.getSenderChannel().remoteAddress().equals(ctx.channel().remoteAddress())) {
                // 来自不同客户端，生成新ID
                logger.warn("会话ID {} 已被其他客户端使用，生成新ID", sessionId);
                // The generated ID is not checked against the map again before use.
                sessionId = FileTransferUtils.generateSessionId();
            } else {
                // 来自同一客户端或没有原始通道，可以覆盖
                logger.info("复用现有会话ID: {}", sessionId);
            }
        }
        
        // put replaces any earlier entry under this ID, so a re-registering client starts with a
        // new session object. The previous object, and any receiver bound to it, can no longer be
        // reached through the map.
        TransferSession session = new TransferSession(sessionId, ctx.channel());  // 创建传输会话
        sessions.put(sessionId, session);  // 将会话保存到会话映射表中
        RegisterResultMessage resultMsg = new RegisterResultMessage(sessionId, true);  // 创建注册结果消息
        // This is written through ctx, so it passes only the outbound handlers that sit before
        // this one in the pipeline, whereas the Channel writes elsewhere go through the whole
        // pipeline.
        ctx.writeAndFlush(resultMsg);  // 发送注册结果
        logger.info("新会话注册: {}", sessionId);
    }

    /**
     * 处理加入消息的方法
     * 当接收端连接到中继服务器并准备接收文件时，会发送JOIN类型的消息
     * 中继服务器会根据会话ID查找对应的已存在会话，并将接收端通道与之关联
     * 
     * @param ctx Channel上下文，包含与接收端的连接通道
     * @param msg 加入消息，包含要加入的会话ID
     */
    private void handleJoin(ChannelHandlerContext ctx, JoinMessage msg) {
        String sessionId = msg.getSessionId();  // 获取要加入的会话ID
        TransferSession session = sessions.get(sessionId);  // 根据会话ID查找传输会话
        
        // An unknown session yields a failed JoinResultMessage instead of creating a session, so
        // REGISTER must come first.
        if (session == null) {
            JoinResultMessage resultMsg = new JoinResultMessage(sessionId, false);
            ctx.writeAndFlush(resultMsg);
            logger.warn("尝试加入不存在的会话: {}", sessionId);
            return;
        }
        
        // 检查该会话是否已有接收端连接
        if (session.hasReceiver()) {
            JoinResultMessage resultMsg = new JoinResultMessage(sessionId, false);
            ctx.writeAndFlush(resultMsg);
            logger.warn("尝试加入已有接收端的会话: {}", sessionId);
            return;
        }
        
        // The receiver is bound before either notification is sent, so a sender reacting to the
        // join result already finds it in the session.
        session.setReceiverChannel(ctx.channel());  // 设置接收端通道
        JoinResultMessage resultRecvMsg = new JoinResultMessage(sessionId, true);
        ctx.writeAndFlush(resultRecvMsg);
        // The same success message goes to the sender, which is how the sender learns that a
        // receiver has joined.
        session.getSenderChannel().writeAndFlush(resultRecvMsg);
        logger.info("接收端加入会话: {}", sessionId);
    }

    /**
     * 通用消息转发方法
     * 根据消息类型决定转发目标
     * 
     * @param msg 要转发的消息
     */
    private void forwardMessage(Message msg) {
        String sessionId = msg.getSessionId();
        TransferSession session = sessions.get(sessionId);
        
        if (session == null) {
            logger.info("尝试转发消息到不存在的会话: {}", sessionId);
            return;
        }
        
        // A type in neither list, such as FOLDER_INFO_ACK, leaves the target null and falls into
        // the "cannot forward" log below.
        Channel targetChannel = null;
        
        // 根据消息类型确定目标通道
        if (msg.getType() == MessageType.TRANSFER_ACK || 
            msg.getType() == MessageType.BATCH_FILE_ACK ||
            msg.getType() == MessageType.FOLDER_COMPLETE_ACK ||
            msg.getType() == MessageType.COMPRESSED_BATCH_MANIFEST_ACK ||
            msg.getType() == MessageType.COMPRESSED_BATCH_COMPLETE ||
            msg.getType() == MessageType.FILE_SKIP) {
            // 确认消息转发到发送端
            targetChannel = session.getSenderChannel();
        } else if (msg.getType() == MessageType.FILE_INFO || 
                   msg.getType() == MessageType.FOLDER_INFO ||
                   msg.getType() == MessageType.FOLDER_COMPLETE ||
                   msg.getType() == MessageType.TRANSFER_COMPLETE ||
                   msg.getType() == MessageType.BATCH_FILE_INFO ||
                   msg.getType() == MessageType.COMPRESSED_BATCH_MANIFEST ||
                   msg.getType() == MessageType.COMPRESSED_BATCH_DATA ||
                   msg.getType() == MessageType.TRANSFER_STATS) {
            // 文件信息、文件夹信息、完成通知、批量文件信息、压缩批次清单、压缩数据、统计信息转发到接收端
            targetChannel = session.getReceiverChannel();
        }
        
        // A missing or inactive target means the message is dropped with only an info log.
        if (targetChannel != null && targetChannel.isActive()) {
            targetChannel.writeAndFlush(msg);
            logger.info("转发消息: session={}, type={}", sessionId, msg.getType());
        } else {
            logger.info("目标通道无效，无法转发消息: session={}, type={}", sessionId, msg.getType());
        }
    }

    /**
     * 通道关闭处理方法
     * 当发送端或接收端的通道关闭时，会自动调用此方法
     * 发送端断开时移除会话；接收端断开且发送端仍活跃时保留会话等待新接收端
     * 
     * @param ctx Channel上下文
     * @throws Exception 可能抛出的异常
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // 查找并关闭相关会话
        for (Map.Entry<String, TransferSession> entry : sessions.entrySet()) {
            TransferSession session = entry.getValue();
            String sessionId = entry.getKey();
            
            if (ctx.channel() == session.getSenderChannel()) {
                logger.info("发送端断开连接，会话ID: {}", session.getSessionId());
                
                // 检查接收端是否存在且活跃
                if (session.hasReceiver() && session.getReceiverChannel().isActive()) {
                    ErrorMessage errorMsg = new ErrorMessage(session.getSessionId(), "发送端已断开连接");
                    // 通知接收端发送端已断开
                    session.getReceiverChannel().writeAndFlush(errorMsg)
                        .addListener(future -> {
                            if (future.isSuccess()) {
                                logger.info("成功通知接收端发送端断开，会话ID: {}", session.getSessionId());
                            } else {
                                logger.warn("通知接收端发送端断开失败，会话ID: {}, 原因: {}", 
                                    session.getSessionId(), future.cause().getMessage());
                            }
                            // 无论通知是否成功，都移除会话
                            cleanupSession(sessionId, "发送端断开");
                        });
                } else {
                    // 没有接收端，直接清理会话
                    cleanupSession(sessionId, "发送端断开（无接收端）");
                }
                
            } else if (session.hasReceiver() && ctx.channel() == session.getReceiverChannel()) {
                logger.info("接收端断开连接，会话ID: {}", session.getSessionId());
                
                // 检查发送端是否存在且活跃
                if (session.getSenderChannel() != null && session.getSenderChannel().isActive()) {
                    ErrorMessage errorMsg = new ErrorMessage(session.getSessionId(), "接收端已断开连接");
                    // 通知发送端接收端已断开
                    session.getSenderChannel().writeAndFlush(errorMsg)
                        .addListener(future -> {
                            if (future.isSuccess()) {
                                logger.info("成功通知发送端接收端断开，会话ID: {}", session.getSessionId());
                            } else {
                                logger.warn("通知发送端接收端断开失败，会话ID: {}, 原因: {}", 
                                    session.getSessionId(), future.cause().getMessage());
                            }
                        });
                    
                    // 只清理接收端连接，保留会话等待新接收端
                    session.setReceiverChannel(null);
                    logger.info("接收端通道已清理，会话保留等待新接收端，会话ID: {}", session.getSessionId());
                } else {
                    // 发送端也不存在了，清理整个会话
                    cleanupSession(sessionId, "接收端断开（发送端也已断开）");
                }
            }
        }
        
        // The inactive event is passed on to later handlers after all sessions have been examined.
        super.channelInactive(ctx);
    }
    
    /**
     * 清理会话的方法
     * 
     * @param sessionId 会话ID
     * @param reason 清理原因
     */
    private void cleanupSession(String sessionId, String reason) {
        // remove returns null when the entry is already gone, so a repeated call only logs at
        // debug level and closes nothing.
        TransferSession removedSession = sessions.remove(sessionId);
        if (removedSession != null) {
            logger.info("会话已移除: {}, 原因: {}", sessionId, reason);
            
            // 关闭会话中的所有通道
            try {
                // Only channels that are still active are closed, so the one that just
                // disconnected is skipped. Their own channelInactive later finds no session,
                // because it has already been removed.
                if (removedSession.getSenderChannel() != null && removedSession.getSenderChannel().isActive()) {
                    removedSession.getSenderChannel().close();
                }
                if (removedSession.getReceiverChannel() != null && removedSession.getReceiverChannel().isActive()) {
                    removedSession.getReceiverChannel().close();
                }
            } catch (Exception e) {
                // 记录关闭通道时的异常
                logger.warn("清理会话通道时出现异常: {}", e.getMessage());
            }
        } else {
            logger.debug("尝试清理不存在的会话: {}", sessionId);
        }
    }

    /**
     * 异常捕获处理方法
     * 当通道处理过程中发生异常时会触发此方法
     * 
     * 功能说明：
     * 1. 输出处理过程中的异常信息
     * 2. 区分正常的连接关闭和真正的错误
     * 3. 尝试关闭通道，避免资源泄露
     * 4. 不再向上抛出异常
     * 
     * @param ctx Channel上下文对象
     * @param cause 导致异常的原因
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // 对于正常的连接关闭，不记录为错误
        if (HandlerExceptionUtils.isNormalConnectionClose(cause)) {
            // Disconnects that HandlerExceptionUtils classes as normal are logged at debug level;
            // anything else is printed to standard output only.
            logger.debug("客户端正常断开连接: {}", cause.getMessage());
        } else {
            System.out.println("⚠️ 中继服务器异常: " + cause.getMessage());
        }
        try {
            // Closing the channel triggers channelInactive, which does the session cleanup. The
            // exception is not passed on, so later handlers never see it.
            if (ctx != null && ctx.channel().isActive()) {
                ctx.close();
            }
        } catch (Exception e) {
            // 避免关闭连接时的异常影响主要逻辑
            logger.debug("关闭连接时出现异常: {}", e.getMessage());
        }
        // 不抛出异常，让中继服务器继续运行
    }
}
