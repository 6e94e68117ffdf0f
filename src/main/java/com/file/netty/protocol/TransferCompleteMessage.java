/*
 * Marker tagged TRANSFER_COMPLETE that carries nothing beyond the session id passed to its
 * constructor.
 */
package com.file.netty.protocol;

/**
 * 传输完成消息
 */
public class TransferCompleteMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    public TransferCompleteMessage(String sessionId) {
        super(MessageType.TRANSFER_COMPLETE, sessionId);
    }
}
