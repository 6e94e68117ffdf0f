/*
 * Sorts each MessageType into CONTROL or DATA, and needsEncryption turns that sort into a yes/no
 * answer by checking for DATA.
 */
package com.file.netty.protocol;

/**
 * 消息类别，用于区分控制消息和数据消息
 * 控制消息不需要加密，数据消息需要加密
 */
public enum MessageCategory {
    /**
     * 控制消息 - 不需要加密
     */
    CONTROL,
    
    /**
     * 数据消息 - 需要加密
     */
    DATA;

    /**
     * 根据消息类型获取消息类别
     */
    public static MessageCategory getCategory(MessageType messageType) {
        // A null messageType makes this switch throw NullPointerException, so callers must pass a
        // real type.
        switch (messageType) {
            // 控制消息
            case REGISTER:
            case REGISTER_RESULT:
            case JOIN:
            case JOIN_RESULT:
            case TRANSFER_ACK:
            case FOLDER_INFO_ACK:
            case FOLDER_COMPLETE_ACK:
            case BATCH_FILE_ACK:
            case ERROR:
            case HEARTBEAT:
                return CONTROL;
            
            // 数据消息
            case FILE_INFO:
            case FILE_CHUNK:
            case FOLDER_INFO:
            case FOLDER_COMPLETE:
            case TRANSFER_COMPLETE:
            case BATCH_FILE_INFO:
            case COMPRESSED_BATCH_MANIFEST:
            case COMPRESSED_BATCH_DATA:
            case TRANSFER_STATS:
                return DATA;
            
            // Types not listed above, such as FILE_SKIP, ENCRYPTED_DATA,
            // COMPRESSED_BATCH_MANIFEST_ACK and COMPRESSED_BATCH_COMPLETE, fall here and count as
            // CONTROL.
            default:
                return CONTROL;
        }
    }

    /**
     * 判断消息是否需要加密
     */
    public static boolean needsEncryption(MessageType messageType) {
        // For example, FILE_CHUNK maps to DATA and gives true, while HEARTBEAT maps to CONTROL and
        // gives false.
        return getCategory(messageType) == DATA;
    }
}
