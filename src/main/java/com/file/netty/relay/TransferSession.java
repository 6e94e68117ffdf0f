/*
 * Tracks one relay transfer: a session id and sender channel fixed at construction, plus a
 * receiver channel attached later. hasReceiver reports whether that pairing has happened.
 */
package com.file.netty.relay;

import io.netty.channel.Channel;

/**
 * 传输会话类
 */
public class TransferSession {
    private String sessionId;
    private Channel senderChannel;
    private Channel receiverChannel;
    private long creationTime;

    public TransferSession(String sessionId, Channel senderChannel) {
        this.sessionId = sessionId;
        this.senderChannel = senderChannel;
        // Wall-clock milliseconds, taken once at construction.
        this.creationTime = System.currentTimeMillis();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Channel getSenderChannel() {
        return senderChannel;
    }

    public Channel getReceiverChannel() {
        return receiverChannel;
    }

    public void setReceiverChannel(Channel receiverChannel) {
        // Passing null detaches the receiver, which makes hasReceiver false again.
        this.receiverChannel = receiverChannel;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public boolean hasReceiver() {
        return receiverChannel != null;
    }
}
