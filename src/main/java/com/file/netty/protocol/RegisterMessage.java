/*
 * Registration request tagged REGISTER, carrying only the session id handed to its constructor.
 */
package com.file.netty.protocol;

/**
 * 注册消息
 */
public class RegisterMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    public RegisterMessage(String sessionId) {
        super(MessageType.REGISTER, sessionId);
    }
}
