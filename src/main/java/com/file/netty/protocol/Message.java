package com.file.netty.protocol;

import java.io.Serializable;

/**
 * 消息基类
 */
public abstract class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final MessageType type;
    private String sessionId;
    
    protected Message(MessageType type) {
        this.type = type;
    }
    
    protected Message(MessageType type, String sessionId) {
        this.type = type;
        this.sessionId = sessionId;
    }
    
    public MessageType getType() {
        return type;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
