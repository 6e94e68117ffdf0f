/*
 * Bodiless acknowledgement tagged FOLDER_INFO_ACK, carrying only the session id given to its
 * constructor.
 */
package com.file.netty.protocol;

/**
 * 文件夹信息确认消息
 */
public class FolderInfoAckMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    public FolderInfoAckMessage(String sessionId) {
        super(MessageType.FOLDER_INFO_ACK, sessionId);
    }
}
