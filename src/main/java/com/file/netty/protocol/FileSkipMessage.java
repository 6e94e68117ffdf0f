/*
 * Message of type FILE_SKIP naming a file that is being skipped, with a reason text and the file's
 * size; all fields are fixed at construction.
 */
package com.file.netty.protocol;

/**
 * 跳过文件消息
 */
public class FileSkipMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private String fileName;
    private String reason;
    private long fileSize;
    
    public FileSkipMessage(String sessionId, String fileName, String reason, long fileSize) {
        super(MessageType.FILE_SKIP, sessionId);
        this.fileName = fileName;
        this.reason = reason;
        this.fileSize = fileSize;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public String getReason() {
        return reason;
    }
    
    public long getFileSize() {
        return fileSize;
    }
}
