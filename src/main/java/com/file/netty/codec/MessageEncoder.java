/*
 * Turns each outbound Message into a length-prefixed frame. When encryption is on, the message
 * first goes through EncryptionUtils.encryptMessage with the held key. It is then Java-serialized
 * and written as a four-byte length followed by the bytes. The key and the on/off flag are
 * instance fields, so the setters only affect frames encoded after they run.
 */
package com.file.netty.codec;

import com.file.netty.protocol.Message;
import com.file.netty.utils.EncryptionUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息编码器 - 将消息对象转换为字节数据
 */
public class MessageEncoder extends MessageToByteEncoder<Message> {
    
    private static final Logger logger = LoggerFactory.getLogger(MessageEncoder.class);
    
    /** 加密密钥 */
    private SecretKey encryptionKey;
    
    /** 是否启用加密 */
    private boolean encryptionEnabled = true;
    
    public MessageEncoder() {
        // 使用默认密钥
        this.encryptionKey = EncryptionUtils.getDefaultKey();
    }
    
    public MessageEncoder(SecretKey encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
    
    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) throws Exception {
        // 如果启用加密，加密消息
        Message processedMessage = msg;
        // The encrypted copy, not msg, is what gets serialized and logged.
        if (encryptionEnabled) {
            processedMessage = EncryptionUtils.encryptMessage(msg, encryptionKey);
        }
        
        // 序列化消息对象
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(processedMessage);
        oos.flush();
        
        // The array is taken after flush so all buffered object data is included. ByteBuf.writeInt
        // writes four big-endian bytes, so a 300-byte result becomes a 304-byte frame.
        byte[] messageBytes = bos.toByteArray();
        oos.close();
        
        // 写入消息长度
        out.writeInt(messageBytes.length);
        // 写入消息字节数据
        out.writeBytes(messageBytes);
        
        logger.debug("编码消息: {} -> {} bytes", processedMessage.getType(), messageBytes.length);
    }
    
    /**
     * 设置加密密钥
     */
    public void setEncryptionKey(SecretKey key) {
        this.encryptionKey = key;
    }
    
    /**
     * 设置是否启用加密
     */
    public void setEncryptionEnabled(boolean enabled) {
        this.encryptionEnabled = enabled;
    }
}
