/*
 * Bodiless acknowledgement tagged TRANSFER_ACK, carrying only the session id given at
 * construction.
 */
package com.file.netty.protocol;

/**
 * 传输确认消息
 */
public class TransferAckMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    public TransferAckMessage(String sessionId) {
        super(MessageType.TRANSFER_ACK, sessionId);
    }
}
