/*
 * Message of type ERROR that carries a session ID and a text describing the error.
 */
package com.file.netty.protocol;

/**
 * 错误消息
 */
public class ErrorMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private String errorMsg;
    
    public ErrorMessage(String sessionId, String errorMsg) {
        super(MessageType.ERROR, sessionId);
        this.errorMsg = errorMsg;
    }
    
    public String getErrorMsg() {
        return errorMsg;
    }
}
