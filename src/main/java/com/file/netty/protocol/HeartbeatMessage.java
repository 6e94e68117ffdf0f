/*
 * Heartbeat signal tagged HEARTBEAT, whose constructor passes no session id.
 */
package com.file.netty.protocol;

/**
 * 心跳消息
 */
public class HeartbeatMessage extends Message {
    private static final long serialVersionUID = 1L;

    public HeartbeatMessage() {
        super(MessageType.HEARTBEAT);
    }
}
