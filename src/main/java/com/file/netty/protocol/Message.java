/*
 * Abstract base for every protocol message: each instance carries a fixed MessageType and a
 * settable session id. The class also holds a shared deserialization filter that lets object
 * streams build only classes from the protocol package, java.lang and java.util, and rejects all
 * others.
 */
package com.file.netty.protocol;

import java.io.ObjectInputFilter;
import java.io.Serializable;

/**
 * 消息基类
 */
public abstract class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /** 反序列化过滤器：只接受协议消息及其字段用到的 JDK 类型 */
    public static final ObjectInputFilter DESERIALIZATION_FILTER =
            ObjectInputFilter.Config.createFilter("com.file.netty.protocol.*;java.lang.*;java.util.*;!*");
    
    private final MessageType type;
    /**
     * Not final, so a message built with the one-argument constructor can be tagged with its
     * session later, as FolderSender does for heartbeats.
     */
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
