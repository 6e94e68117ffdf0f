/*
 * Message of type FILE_CHUNK holding one piece of a file's bytes and its chunk index; the byte
 * array is stored as given, not copied.
 */
package com.file.netty.protocol;

/**
 * 文件块消息
 */
public class FileChunkMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private int chunkIndex;
    private byte[] data;
    
    public FileChunkMessage(String sessionId, int chunkIndex, byte[] data) {
        super(MessageType.FILE_CHUNK, sessionId);
        this.chunkIndex = chunkIndex;
        this.data = data;
    }
    
    public int getChunkIndex() {
        return chunkIndex;
    }
    
    public byte[] getData() {
        return data;
    }
}
