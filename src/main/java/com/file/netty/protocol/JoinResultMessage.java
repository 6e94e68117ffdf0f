/*
 * Message of type JOIN_RESULT telling whether joining the session succeeded, as one boolean fixed
 * at construction.
 */
package com.file.netty.protocol;

/**
 * 加入会话结果消息
 */
public class JoinResultMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private boolean success;
    
    public JoinResultMessage(String sessionId, boolean success) {
        super(MessageType.JOIN_RESULT, sessionId);
        this.success = success;
    }
    
    public boolean isSuccess() {
        return success;
    }
}
