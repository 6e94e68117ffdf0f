/*
 * Message of type FOLDER_COMPLETE carrying a folder name with a file count and a total byte size;
 * the fields have no setters and are fixed when the message is built.
 */
package com.file.netty.protocol;

/**
 * 文件夹完成消息
 */
public class FolderCompleteMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private String folderName;
    private int totalFiles;
    private long totalSize;
    
    public FolderCompleteMessage(String sessionId, String folderName, int totalFiles, long totalSize) {
        super(MessageType.FOLDER_COMPLETE, sessionId);
        this.folderName = folderName;
        this.totalFiles = totalFiles;
        this.totalSize = totalSize;
    }
    
    public String getFolderName() {
        return folderName;
    }
    
    public int getTotalFiles() {
        return totalFiles;
    }
    
    public long getTotalSize() {
        return totalSize;
    }
}
