package com.file.netty.protocol;

/**
 * 消息类型枚举
 */
public enum MessageType {
    /** 注册请求 */
    REGISTER,
    
    /** 注册响应 */
    REGISTER_RESULT,
    
    /** 加入会话请求 */
    JOIN,
    
    /** 加入会话响应 */
    JOIN_RESULT,
    
    /** 文件信息 */
    FILE_INFO,
    
    /** 文件块 */
    FILE_CHUNK,
    
    /** 传输完成 */
    TRANSFER_COMPLETE,
    
    /** 传输确认 */
    TRANSFER_ACK,
    
    /** 文件夹信息确认 */
    FOLDER_INFO_ACK,
    
    /** 文件夹信息 */
    FOLDER_INFO,
    
    /** 文件夹完成 */
    FOLDER_COMPLETE,
    
    /** 文件夹完成确认 */
    FOLDER_COMPLETE_ACK,
    
    /** 错误 (普通错误消息) */
    ERROR,
    
    /** 心跳 */
    HEARTBEAT,
    
    /** 跳过文件 */
    FILE_SKIP,
    
    /** 加密数据包 */
    ENCRYPTED_DATA,
    
    /** 批量文件信息 */
    BATCH_FILE_INFO,
    
    /** 批量文件确认 */
    BATCH_FILE_ACK,
    
    /** 压缩批量传输清单 */
    COMPRESSED_BATCH_MANIFEST,
    
    /** 压缩批量传输清单确认 */
    COMPRESSED_BATCH_MANIFEST_ACK,
    
    /** 压缩批量传输数据 */
    COMPRESSED_BATCH_DATA,
    
    /** 压缩批量传输完成 */
    COMPRESSED_BATCH_COMPLETE,
    
    /** 传输统计信息 */
    TRANSFER_STATS
}
