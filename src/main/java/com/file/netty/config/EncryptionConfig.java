/*
 * Holds process-wide encryption settings in static fields: a flag, the current key and any custom
 * password. The static block loads the default key when the class is first used. setCustomPassword
 * derives a new key from a non-blank password, and resetToDefault restores all three fields.
 * Nothing here hands the key to an encoder, so callers read getCurrentKey to pick up a change.
 */
package com.file.netty.config;

import com.file.netty.utils.EncryptionUtils;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密配置类 - 管理加密相关的配置
 */
public class EncryptionConfig {
    
    private static final Logger logger = LoggerFactory.getLogger(EncryptionConfig.class);
    
    /** 是否启用加密 */
    private static boolean encryptionEnabled = true;
    
    /** 当前使用的加密密钥 */
    private static SecretKey currentKey = null;
    
    /** 自定义密码 */
    private static String customPassword = null;
    
    static {
        // 初始化为默认密钥
        currentKey = EncryptionUtils.getDefaultKey();
        logger.info("加密配置初始化完成，加密状态: {}", encryptionEnabled);
    }
    
    /**
     * 设置是否启用加密
     */
    public static void setEncryptionEnabled(boolean enabled) {
        encryptionEnabled = enabled;
        logger.info("加密状态已变更为: {}", enabled);
    }
    
    /**
     * 获取加密是否启用
     */
    public static boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }
    
    /**
     * 设置自定义密码
     */
    public static void setCustomPassword(String password) {
        // A null or blank password (spaces only) is ignored and the previous key stays. A valid
        // password is stored untrimmed, so " abc" and "abc" give different input to the key
        // derivation.
        if (password != null && !password.trim().isEmpty()) {
            customPassword = password;
            currentKey = EncryptionUtils.generateKeyFromPassword(password);
            logger.info("已设置自定义密码，密钥已更新");
        }
    }
    
    /**
     * 获取当前使用的密钥
     */
    public static SecretKey getCurrentKey() {
        return currentKey;
    }
    
    /**
     * 重置为默认配置
     */
    public static void resetToDefault() {
        encryptionEnabled = true;
        customPassword = null;
        currentKey = EncryptionUtils.getDefaultKey();
        logger.info("加密配置已重置为默认值");
    }
    
    /**
     * 获取配置信息
     */
    public static String getConfigInfo() {
        // Reports only whether a custom password is set, never the password or the key.
        return String.format("🔒 加密启用: %s, 使用自定义密码: %s", 
                           encryptionEnabled, 
                           customPassword != null);
    }
}
