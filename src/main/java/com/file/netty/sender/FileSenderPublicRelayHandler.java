package com.file.netty.sender;

import com.file.netty.protocol.ErrorMessage;
import com.file.netty.protocol.FileSkipMessage;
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
 * 发送端公网中继处理器
 */
public class FileSenderPublicRelayHandler extends SimpleChannelInboundHandler<Message> {

    private static final Logger logger = LoggerFactory.getLogger(FileSenderPublicRelayHandler.class);

    private final FileSender sender;
    
    public FileSenderPublicRelayHandler(FileSender sender) {
        this.sender = sender;
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // 向中继服务器注册，使用预设的会话ID
        RegisterMessage registerMsg = new RegisterMessage(sender.getSingleSessionId());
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
                    logger.info("公网中继会话已注册，ID: {}", registerResult.getSessionId());
                    // 对于公网中继，我们使用预设的会话ID
                    if (!registerResult.getSessionId().equals(sender.getSingleSessionId())) {
                        logger.warn("公网中继返回的会话ID与预设不一致: {} vs {}", 
                            registerResult.getSessionId(), sender.getSingleSessionId());
                    }
                } else {
                    logger.error("公网中继注册会话失败");
                    // Closing here also fires channelInactive, which treats an active, unfinished
                    // transfer as a failure.
                    ctx.close();
                }
                break;
                
            case JOIN_RESULT:
                JoinResultMessage joinResult = (JoinResultMessage) msg;
                if (joinResult.isSuccess()) {
                    logger.info("接收端通过公共中继连接");
                    sender.onReceiverConnectedViaPublic();
                }
                break;
                
            case TRANSFER_ACK:
                // One message type carries two meanings: once all data is sent it confirms
                // completion, otherwise it allows the next file to be sent.
                if (sender.isAllDataSent()){
                    logger.info("✅ 接收端确认传输完成");
                    sender.onTransferComplete();
                }else {
                    logger.info("✅ 接收端确认可以传输文件");
                    sender.onFileTransferAck();
                }
                break;
                
            case ERROR:
                ErrorMessage errorMsg = (ErrorMessage) msg;
                String error = errorMsg.getErrorMsg();
                logger.error("从公网中继收到错误消息: {}", error);
                
                // 如果传输已完成且是连接断开相关的错误，正常关闭
                if (sender.isTransferSuccessfullyCompleted() && 
                    (error.contains("接收端已断开连接") || error.contains("发送端已断开连接"))) {
                    logger.info("传输完成后公共中继正常断开连接: {}", error);
                    sender.showExitMessage("公共中继");
                } else {
                    System.out.println("⚠️ 中继服务器错误: " + error);
                    sender.onError(error);
                }
                break;
                
            case FILE_SKIP:
                // 处理文件跳过消息
                FileSkipMessage skipMsg = (FileSkipMessage) msg;
                logger.info("⏭️ 接收端请求跳过文件: {} ({})", skipMsg.getFileName(), skipMsg.getReason());
                sender.onFileSkipped(skipMsg.getFileName(), skipMsg.getReason(), skipMsg.getFileSize());
                break;
                
            default:
                logger.warn("从公网中继收到未处理的消息类型: {}", msg.getType());
                break;
        }
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("与公网中继服务器连接断开");
        
        // 如果是静默关闭备用连接或非活跃传输连接，不处理传输完成逻辑
        if (sender.isSilentClosing() || !sender.isActiveTransfer()) {
            logger.debug("静默关闭备用连接或非活跃传输连接断开，不触发传输完成逻辑");
            super.channelInactive(ctx);
            return;
        }
        
        // 传输完成时，连接断开是正常的
        if (sender.isTransferSuccessfullyCompleted()) {
            logger.info("传输已成功完成，公共中继连接正常断开");
            sender.showExitMessage("公共中继");
        } else {
            // 传输未完成就断开了，这是异常情况
            HandlerExceptionUtils.handleException(
                    ctx, 
                    new RuntimeException("接收端已断开连接"), 
                    FileSenderPublicRelayHandler.class.getName()
            );
        }

        super.channelInactive(ctx);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // 异常情况下统一使用HandlerExceptionUtils处理
        HandlerExceptionUtils.handleException(ctx, cause, FileSenderPublicRelayHandler.class.getName());
    }

}
