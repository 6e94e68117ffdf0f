/*
 * Reply tagged REGISTER_RESULT that pairs a session id with a success flag set once in the
 * constructor and only readable afterwards.
 */
package com.file.netty.protocol;

/**
 * 注册结果消息
 */
public class RegisterResultMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private boolean success;
    
    public RegisterResultMessage(String sessionId, boolean success) {
        super(MessageType.REGISTER_RESULT, sessionId);
        this.success = success;
    }
    
    public boolean isSuccess() {
        return success;
    }
}
