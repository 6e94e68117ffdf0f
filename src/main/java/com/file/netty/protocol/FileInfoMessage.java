/*
 * Message of type FILE_INFO describing a single file: its name, total size, number of chunks,
 * chunk size and an MD5 string, all tied to one session.
 */
package com.file.netty.protocol;

/**
 * 文件信息消息
 */
public class FileInfoMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private String fileName;
    private long fileSize;
    private int chunks;
    private int chunkSize;
    private String md5;
    
    /**
     * Fields are set once here and have no setters, so an instance is read-only after
     * construction.
     */
    public FileInfoMessage(String sessionId, String fileName, long fileSize, int chunks, int chunkSize, String md5) {
        super(MessageType.FILE_INFO, sessionId);
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.chunks = chunks;
        this.chunkSize = chunkSize;
        this.md5 = md5;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public long getFileSize() {
        return fileSize;
    }
    
    public int getChunks() {
        return chunks;
    }
    
    public int getChunkSize() {
        return chunkSize;
    }
    
    public String getMd5() {
        return md5;
    }
}
