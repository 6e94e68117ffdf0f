/*
 * Wraps another message as ciphertext for sending, tagged ENCRYPTED_DATA, and keeps originalType
 * so the receiver knows which message type the decrypted bytes belong to. The ciphertext and the
 * IV are stored as the byte arrays given, and no encryption or decryption takes place here.
 */
package com.file.netty.protocol;

/**
 * 加密消息包装类
 */
public class EncryptedMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    /**
     * Records the wrapped message's own type, since getType on this object reports ENCRYPTED_DATA
     * instead.
     */
    private MessageType originalType;
    private byte[] encryptedData;
    private byte[] iv; // 初始化向量
    
    public EncryptedMessage() {
        super(MessageType.ENCRYPTED_DATA);
    }
    
    /**
     * Both arrays are kept as passed in; changes the caller later makes to them show through the
     * getters.
     */
    public EncryptedMessage(String sessionId, MessageType originalType, byte[] encryptedData, byte[] iv) {
        super(MessageType.ENCRYPTED_DATA, sessionId);
        this.originalType = originalType;
        this.encryptedData = encryptedData;
        this.iv = iv;
    }
    
    public MessageType getOriginalType() {
        return originalType;
    }
    
    public void setOriginalType(MessageType originalType) {
        this.originalType = originalType;
    }
    
    public byte[] getEncryptedData() {
        return encryptedData;
    }
    
    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }
    
    public byte[] getIv() {
        return iv;
    }
    
    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
