/*
 * Handles a folder sender's connection to a public relay server as a Netty inbound handler. On
 * connect it registers under the sender's preset session id, and then routes each incoming message
 * by type to a callback on the shared FolderSender. Unlike the local relay handler, a registration
 * result here never changes the sender's session id; a mismatch is only logged. Encrypted data has
 * no case of its own. Error messages and the channel closing check the sender's flags to separate
 * a normal finish from a failure, and a finished transfer ends the process directly.
 */
package com.file.netty.sender;

import com.file.netty.protocol.BatchFileAckMessage;
import com.file.netty.protocol.CompressedBatchCompleteMessage;
import com.file.netty.protocol.CompressedBatchManifestAckMessage;
import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.FileSkipMessage;
import com.file.netty.protocol.FolderCompleteAckMessage;
import com.file.netty.protocol.JoinResultMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.RegisterMessage;
import com.file.netty.protocol.RegisterResultMessage;
import com.file.netty.utils.HandlerExceptionUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共中继文件夹发送端处理器
 */
public class FolderSenderPublicRelayHandler extends SimpleChannelInboundHandler<Message> {
    
    private static final Logger logger = LoggerFactory.getLogger(FolderSenderPublicRelayHandler.class);
    
    /**
     * The FolderSender is shared with the sender's other connection handlers. Every callback and
     * state flag consulted below lives on it, and this handler keeps no state of its own.
     */
    private final FolderSender sender;
    
    public FolderSenderPublicRelayHandler(FolderSender sender) {
        this.sender = sender;
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // 连接建立后，自动向公网中继服务器注册
        RegisterMessage registerMsg = new RegisterMessage(sender.getSingleSessionId());
        // The register request is sent without waiting; its answer arrives as REGISTER_RESULT in
        // channelRead0.
        ctx.writeAndFlush(registerMsg);
        logger.debug("向公网中继发送注册请求，使用预设会话ID: {}", sender.getSingleSessionId());
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message msg) throws Exception {
        logger.debug("从公网中继收到消息: 类型={}", msg.getType());
        
        switch (msg.getType()) {
            case REGISTER_RESULT:
                RegisterResultMessage registerResult = (RegisterResultMessage) msg;
                if (registerResult.isSuccess()) {
                    logger.info("公网中继会话已注册，ID: {}",registerResult.getSessionId());
                    // 验证会话ID是否匹配
                    if (!registerResult.getSessionId().equals(sender.getSingleSessionId())) {
                        logger.warn("公网中继返回的会话ID与预设不一致: {} vs {}",
                                   registerResult.getSessionId(), sender.getSingleSessionId());
                    }
                } else {
                    logger.error("公网中继注册会话失败");
                    // Closing fires channelInactive, where the sender's flags decide whether the
                    // close is reported as an error.
                    ctx.close();
                }
                break;

            case JOIN_RESULT:
                JoinResultMessage joinResult = (JoinResultMessage) msg;
                // A failed join is ignored without logging.
                if (joinResult.isSuccess()) {
                    logger.info("接收端通过公共中继连接");
                    sender.onReceiverConnectedViaPublic();
                }
                break;

            case FOLDER_INFO_ACK:
                logger.info("接收端已确认文件夹信息");
                sender.onFolderInfoAcknowledged();
                break;

            case TRANSFER_ACK:
                logger.info("✅ 接收端确认可以传输文件:");
                sender.onFileTransferAck();
                break;

            case FILE_SKIP:
                FileSkipMessage skipMsg = (FileSkipMessage) msg;
                logger.info("⏭️ 接收端请求跳过文件: {} ({})", skipMsg.getFileName(), skipMsg.getReason());
                sender.onFileSkipped(skipMsg.getFileName(), skipMsg.getReason(), skipMsg.getFileSize());
                break;

            case BATCH_FILE_ACK:
                BatchFileAckMessage batchAckMsg = (BatchFileAckMessage) msg;
                logger.debug("收到批量文件确认消息，批次ID: {}", batchAckMsg.getBatchId());
                sender.handleBatchFileAck(batchAckMsg);
                break;

            // Manifest and completion acks are only logged and forwarded; this handler does not
            // act on their accept or success fields.
            case COMPRESSED_BATCH_MANIFEST_ACK:
                CompressedBatchManifestAckMessage compressedManifestAck = (CompressedBatchManifestAckMessage) msg;
                logger.info("✅ 收到压缩批次清单确认: 批次ID={}, 接受={}, {}",
                        compressedManifestAck.getBatchId(),
                        compressedManifestAck.isAcceptBatch(),
                        compressedManifestAck.getDeduplicationSummary());
                sender.handleCompressedBatchManifestAck(compressedManifestAck);
                break;

            case COMPRESSED_BATCH_COMPLETE:
                CompressedBatchCompleteMessage compressedComplete = (CompressedBatchCompleteMessage) msg;
                logger.info("✅ 收到压缩批次完成确认: 批次ID={}, 成功={}, {}",
                        compressedComplete.getBatchId(),
                        compressedComplete.isSuccess(),
                        compressedComplete.getProcessingSummary());
                sender.handleCompressedBatchComplete(compressedComplete);
                break;

            case FOLDER_COMPLETE_ACK:
                FolderCompleteAckMessage folderAckMsg = (FolderCompleteAckMessage) msg;
                logger.info("✅ 接收端确认文件夹传输完成: 文件夹={}, 接收={}, 跳过={}",
                           folderAckMsg.getFolderName(), folderAckMsg.getReceivedFiles(), folderAckMsg.getSkippedFiles());
                sender.onFolderTransferComplete();
                break;

            case ERROR:
                ErrorMessage errorMsg = (ErrorMessage) msg;
                String error = errorMsg.getErrorMsg();
                logger.error("从公网中继收到错误消息: {}", error);

                // 检查是否是正常的连接关闭（文件夹传输完成后）
                if (sender.isTransferSuccessfullyCompleted() &&
                    (error.contains("接收端已断开连接") || error.contains("发送端已断开连接"))) {
                    logger.info("文件夹传输完成后正常断开连接: {}", error);
                    sender.showExitMessage("公共中继");
                } else {
                    System.out.println("⚠️ 中继服务器错误: " + error);
                    sender.onError(error);
                }
                break;
                
            // ENCRYPTED_DATA has no case here, so it lands in this warning.
            default:
                logger.warn("从公网中继收到未处理的消息类型: {}", msg.getType());
                break;
        }
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("与公网中继服务器连接断开");

        // 如果是静默关闭（备用连接清理）或非活跃传输连接，不触发传输完成逻辑
        if (sender.isSilentClosing() || !sender.isActiveTransfer()) {
            logger.debug("静默关闭备用连接或非活跃传输连接断开，不触发传输完成逻辑");
            super.channelInactive(ctx);
            return;
        }

        // 检查是否是传输成功完成后的正常断开
        if (sender.isTransferSuccessfullyCompleted()) {
            logger.info("文件夹传输已成功完成，连接正常断开");
            System.out.println("✅ 文件夹传输完成，连接正常断开");
            // System.exit(0) stops the JVM at once, so the super call after the if/else runs only
            // on the failure path. No exit message is shown through the sender here, unlike the
            // local relay handler.
            System.exit(0);
        } else {
            HandlerExceptionUtils.handleException(ctx, new RuntimeException(
                    "接收端已断开连接"), FolderSenderPublicRelayHandler.class.getName());
        }
        super.channelInactive(ctx);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Nothing is printed to the console here. The exception is handed only to
        // HandlerExceptionUtils and is not propagated further down the pipeline.
        HandlerExceptionUtils.handleException(ctx, cause, FolderSenderPublicRelayHandler.class.getName());
    }
}
