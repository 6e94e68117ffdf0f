/*
 * Request tagged JOIN that carries only the session id to join.
 */
package com.file.netty.protocol;

/**
 * 加入会话消息
 */
public class JoinMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    public JoinMessage(String sessionId) {
        super(MessageType.JOIN, sessionId);
    }
}
