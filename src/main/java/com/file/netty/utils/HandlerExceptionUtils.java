/*
 * Classifies Netty handler exceptions by substring matches on their message and decides how the
 * process reacts. A transfer-complete disconnect exits with status 0 at once. A connection reset
 * or timeout closes the channel and exits with status 1. Any other error is logged and the channel
 * closed, without exiting.
 */
package com.file.netty.utils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler异常处理工具类
 * 统一处理Netty handlers中的异常
 */
public class HandlerExceptionUtils {

    private static final Logger logger = LoggerFactory.getLogger(HandlerExceptionUtils.class);

    /**
     * 检查是否为正常的连接关闭异常
     *
     * @param cause 异常原因
     * @return 是否为正常连接关闭
     */
    public static boolean isNormalConnectionClose(Throwable cause) {
        // Matching uses the message text only, so exceptions with a null message never match.
        // 'Connection reset' alone already covers the 'by peer' variant. cause itself must not be
        // null.
        String msg = cause.getMessage();
        if (msg == null) return false;

        return msg.contains("Connection reset by peer") ||
                msg.contains("远程主机强迫关闭了一个现有的连接") ||
                msg.contains("自定义已断开连接") ||
                msg.contains("An existing connection was forcibly closed") ||
                msg.contains("Connection reset") ||
                msg.contains("Broken pipe") ||
                msg.contains("Connection timed out") ||
                msg.contains("Software caused connection abort");
    }

    /**
     * 检查是否为传输完成后的正常断开
     *
     * @param cause 异常原因
     * @return 是否为传输完成后的正常断开
     */
    public static boolean isTransferCompleteDisconnection(Throwable cause) {
        String msg = cause.getMessage();
        if (msg == null) return false;

        return msg.contains("接收端已断开连接") ||
                msg.contains("发送端已断开连接");
    }

    /**
     * 统一的异常处理逻辑
     *
     * @param ctx         通道上下文
     * @param cause       异常原因
     * @param handlerName 处理器名称（用于日志）
     */
    public static void handleException(ChannelHandlerContext ctx, Throwable cause, String handlerName) {
        // Inside this branch the transfer-complete test runs first, so a message matching both
        // lists is treated as completion.
        if (isNormalConnectionClose(cause) || isTransferCompleteDisconnection(cause)) {
            logger.debug("{} 连接正常断开: {}", handlerName, cause.getMessage());
            // 传输完成后的正常断开
            if (isTransferCompleteDisconnection(cause)) {
                logger.info("传输完成后正常断开: {}", cause.getMessage());
                ExitMessageFormatter.showSenderExit();
                // Exiting here ends the JVM before the channel close below runs.
                System.exit(0);
            } else {
                // 传输进行中连接被重置或超时：传输失败
                System.out.println("❌ " + handlerName + " 连接中断，传输未完成: " + cause.getMessage());
            }
        } else {
            logger.error("{} 处理器异常: {}", handlerName, cause.getMessage(), cause);
            System.out.println("⚠️ 发送失败: " + cause.getMessage());
        }

        // 安全地关闭连接
        try {
            if (ctx != null && ctx.channel().isActive()) {
                ctx.close();
            }
        } catch (Exception e) {
            logger.debug("关闭连接时出现异常: {}", e.getMessage());
        }
        // Exits with 1 only after a reset or timeout that is not a completion; unclassified errors
        // return normally once the channel is closed.
        if (!isTransferCompleteDisconnection(cause) && isNormalConnectionClose(cause)) {
            System.exit(1);
        }
    }
}
