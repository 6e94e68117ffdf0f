/*
 * Frames and deserializes inbound bytes the same way as MessageDecoder: a four-byte big-endian
 * length, a size and memory check, then a filtered Java object read. Each Message is passed on
 * exactly as received, without decryption, so encrypted payloads stay encrypted as they pass
 * through.
 */
package com.file.netty.codec;

import com.file.netty.protocol.Message;
import com.file.netty.relay.RelayServerConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中继服务器消息解码器 - 不进行解密，只进行反序列化
 */
public class RelayMessageDecoder extends ByteToMessageDecoder {
    
    private static final Logger logger = LoggerFactory.getLogger(RelayMessageDecoder.class);
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // 检查是否有足够的字节读取长度字段
        if (in.readableBytes() < 4) {
            // Returning with nothing added to out tells ByteToMessageDecoder to wait for more
            // bytes and call decode again.
            return;
        }
        
        // 标记当前读取位置
        in.markReaderIndex();
        
        // 读取消息长度
        int length = in.readInt();
        
        // 消息大小验证
        if (length > RelayServerConfig.getMaxMessageSize()) {
            in.resetReaderIndex();
            // The reset before throwing keeps the header in place, and ByteToMessageDecoder wraps
            // this IllegalArgumentException in a DecoderException.
            throw new IllegalArgumentException("消息大小超过限制: " + length + " bytes (最大允许: " + RelayServerConfig.getMaxMessageSize() + " bytes)");
        }
        
        // 检查是否有足够的字节读取消息体
        if (in.readableBytes() < length) {
            // 重置读取位置，等待更多数据
            in.resetReaderIndex();
            return;
        }
        
        // 直接内存检查
        if (!RelayServerConfig.hasEnoughDirectMemory(length)) {
            in.resetReaderIndex();
            throw new DecoderException("直接内存不足，无法处理大小为 " + length + " 字节的消息");
        }
        
        // 读取消息字节数据
        byte[] messageBytes = new byte[length];
        // The whole frame is copied into a plain array, so deserialization does not read from the
        // Netty buffer.
        in.readBytes(messageBytes);
        
        // 反序列化消息对象（不进行解密）
        try (ByteArrayInputStream bis = new ByteArrayInputStream(messageBytes);
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            ois.setObjectInputFilter(Message.DESERIALIZATION_FILTER);
            
            Message message = (Message) ois.readObject();
            // One complete frame yields exactly one Message in out per decode call.
            out.add(message);
            
            logger.debug("中继服务器解码消息: {}", message.getType());
            
        } catch (OutOfMemoryError e) {
            logger.error("反序列化消息时内存溢出: {}", e.getMessage());
            throw new DecoderException("内存不足，无法反序列化消息", e);
        }
    }
}
