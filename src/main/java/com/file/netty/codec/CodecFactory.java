/*
 * Puts a decoder and an encoder, both keyed with EncryptionConfig's current key, at the end of a
 * client channel's pipeline.
 */
package com.file.netty.codec;

import com.file.netty.config.EncryptionConfig;

import io.netty.channel.ChannelPipeline;

/**
 * 编解码器工厂 - 统一为客户端通道添加编解码器
 */
public class CodecFactory {
    
    /**
     * 添加客户端编解码器，密钥和加密开关取自EncryptionConfig
     */
    public static void addClientCodec(ChannelPipeline pipeline) {
        MessageEncoder encoder = new MessageEncoder(EncryptionConfig.getCurrentKey());
        // Only the encoder gets the encryption switch; the decoder is built with the key alone.
        encoder.setEncryptionEnabled(EncryptionConfig.isEncryptionEnabled());
        pipeline.addLast(new MessageDecoder(EncryptionConfig.getCurrentKey()));
        pipeline.addLast(encoder);
    }
}
