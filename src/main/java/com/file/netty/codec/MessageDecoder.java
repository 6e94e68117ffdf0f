/*
 * Splits an inbound Netty byte stream into frames, each a four-byte big-endian length followed by
 * a serialized Java object, and deserializes each frame into a Message under
 * Message.DESERIALIZATION_FILTER. While decryption is enabled, an encrypted message is swapped for
 * its decrypted form using the current key. An incomplete frame leaves the buffer untouched, so
 * Netty calls decode again once more bytes arrive. An oversize frame or a failed memory check
 * raises an exception. The key and the decryption flag can be changed through the setters between
 * calls.
 */
package com.file.netty.codec;

import com.file.netty.protocol.EncryptedMessage;
import com.file.netty.protocol.Message;
import com.file.netty.relay.RelayServerConfig;
import com.file.netty.utils.EncryptionUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息解码器 - 将字节数据转换为消息对象
 */
public class MessageDecoder extends ByteToMessageDecoder {
    
    private static final Logger logger = LoggerFactory.getLogger(MessageDecoder.class);
    
    /** 解密密钥 */
    private SecretKey decryptionKey;
    
    /** 是否启用解密 */
    private boolean decryptionEnabled = true;
    
    /**
     * Takes its key from EncryptionUtils.getDefaultKey(), and decryption stays enabled through the
     * field default.
     */
    public MessageDecoder() {
        // 使用默认密钥
        this.decryptionKey = EncryptionUtils.getDefaultKey();
    }
    
    /**
     * Decryption is still enabled by default, and this key is handed to
     * EncryptionUtils.decryptMessage for every encrypted frame.
     */
    public MessageDecoder(SecretKey decryptionKey) {
        this.decryptionKey = decryptionKey;
    }
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // 检查是否有足够的字节读取长度字段
        if (in.readableBytes() < 4) {
            // Fewer than four bytes cannot hold the length header, so nothing is consumed and
            // decode runs again on the next read.
            return;
        }
        
        // 标记当前读取位置
        in.markReaderIndex();
        
        // 读取消息长度
        int length = in.readInt();
        
        // 消息大小验证
        if (length > RelayServerConfig.getMaxMessageSize()) {
            // Rewinds to the mark so the length header is left unread when the exception
            // propagates.
            in.resetReaderIndex();
            throw new IllegalArgumentException("消息大小超过限制: " + length + " bytes (最大允许: " + RelayServerConfig.getMaxMessageSize() + " bytes)");
        }
        
        // 检查是否有足够的字节读取消息体
        if (in.readableBytes() < length) {
            // 重置读取位置，等待更多数据
            in.resetReaderIndex();
            // For example, a header of 100 with only 60 body bytes buffered rewinds to before the
            // header; the header is read again once the rest arrives.
            return;
        }
        
        // 直接内存检查
        if (!RelayServerConfig.hasEnoughDirectMemory(length)) {
            in.resetReaderIndex();
            throw new DecoderException("直接内存不足，无法处理大小为 " + length + " 字节的消息");
        }
        
        // 读取消息字节数据
        byte[] messageBytes = new byte[length];
        // From here the frame is consumed, so a later failure discards these bytes instead of
        // retrying them.
        in.readBytes(messageBytes);
        
        // 反序列化消息对象
        try (ByteArrayInputStream bis = new ByteArrayInputStream(messageBytes);
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            // The filter is set before readObject so it applies to every class in the stream; the
            // cast below throws if the root object is not a Message.
            ois.setObjectInputFilter(Message.DESERIALIZATION_FILTER);
            
            Message message = (Message) ois.readObject();
            
            // 如果启用解密，尝试解密消息
            Message processedMessage = message;
            if (decryptionEnabled) {
                processedMessage = processDecryptedMessage(message);
            }
            
            out.add(processedMessage);
            
            // Logs both types, so an encrypted frame shows its wrapper type beside the decrypted
            // type.
            logger.debug("解码消息: {} -> {}", message.getType(), processedMessage.getType());
            
        } catch (OutOfMemoryError e) {
            logger.error("反序列化消息时内存溢出: {}", e.getMessage());
            // Only OutOfMemoryError is converted here; other exceptions from deserialization or
            // the cast propagate unchanged.
            throw new DecoderException("内存不足，无法反序列化消息", e);
        }
    }
    
    /**
     * 处理解密消息
     */
    private Message processDecryptedMessage(Message message) {
        if (EncryptionUtils.isEncryptedMessage(message)) {
            try {
                // Any exception during decryption is logged, and the encrypted message is passed
                // on as it arrived, so downstream handlers can receive the EncryptedMessage
                // itself.
                return EncryptionUtils.decryptMessage((EncryptedMessage) message, decryptionKey);
            } catch (Exception e) {
                logger.error("消息解密失败", e);
                // 解密失败时返回原消息
                return message;
            }
        }
        
        return message;
    }
    
    /**
     * 设置解密密钥
     */
    public void setDecryptionKey(SecretKey key) {
        this.decryptionKey = key;
    }
    
    /**
     * 设置是否启用解密
     */
    public void setDecryptionEnabled(boolean enabled) {
        this.decryptionEnabled = enabled;
    }
}
