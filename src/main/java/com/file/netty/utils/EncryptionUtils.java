/*
 * Encrypts and decrypts data messages with AES-GCM, using a key taken from the SHA-256 digest of a
 * password. encryptMessage turns the message into bytes with Java serialization, encrypts them
 * under a fresh random IV, and wraps the result in an EncryptedMessage that keeps the session id
 * and original type readable. decryptMessage reverses this and deserializes only through Message's
 * class filter. Control messages pass through unchanged.
 */
package com.file.netty.utils;

import com.file.netty.protocol.EncryptedMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageCategory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类 - AES-GCM 加解密数据消息
 */
public class EncryptionUtils {
    
    /** 内置默认口令 */
    private static final String DEFAULT_PASSPHRASE = "croc-netty-file-transfer-default-key";
    
    /**
     * GCM needs no padding; the 128-bit tag lets doFinal detect a wrong key or changed ciphertext.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    
    /**
     * One shared SecureRandom provides every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * 获取默认密钥
     */
    public static SecretKey getDefaultKey() {
        // Any two instances that never set a custom password derive this same key and can read
        // each other's data.
        return generateKeyFromPassword(DEFAULT_PASSPHRASE);
    }
    
    /**
     * 由密码生成AES密钥（相同密码在两端得到相同密钥）
     */
    public static SecretKey generateKeyFromPassword(String password) {
        try {
            // The 32-byte SHA-256 digest makes this an AES-256 key; the same password always gives
            // the same key on both ends, with no salt.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256算法不可用", e);
        }
    }
    
    /**
     * 加密消息，只加密数据消息，控制消息原样返回
     */
    public static Message encryptMessage(Message message, SecretKey key) throws Exception {
        // For types outside MessageCategory.needsEncryption, the original object is returned as
        // is.
        if (!MessageCategory.needsEncryption(message.getType())) {
            return message;
        }
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(message);
        }
        
        byte[] iv = new byte[IV_LENGTH];
        // A new random 12-byte IV for each message; GCM must not reuse an IV under the same key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        
        // The session id and original type stay outside the ciphertext, so a relay can read them
        // without the key.
        return new EncryptedMessage(message.getSessionId(), message.getType(), cipher.doFinal(bos.toByteArray()), iv);
    }
    
    /**
     * 解密消息，密钥错误时抛出异常
     */
    public static Message decryptMessage(EncryptedMessage message, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, message.getIv()));
        // With a wrong key or a changed IV or ciphertext, doFinal throws an AEADBadTagException
        // and nothing is deserialized.
        byte[] plain = cipher.doFinal(message.getEncryptedData());
        
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            // The filter is set before readObject, so even correctly decrypted bytes that name a
            // class outside the allowed packages fail with InvalidClassException.
            ois.setObjectInputFilter(Message.DESERIALIZATION_FILTER);
            return (Message) ois.readObject();
        }
    }
    
    /**
     * 判断是否为加密消息
     */
    public static boolean isEncryptedMessage(Message message) {
        return message instanceof EncryptedMessage;
    }
}
