/*
 * Message of type FOLDER_INFO describing a folder as a whole: its name, file count, total byte
 * size, chunk size and the paths of its empty directories.
 */
package com.file.netty.protocol;

import java.util.List;

/**
 * 文件夹信息消息
 */
public class FolderInfoMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private String folderName;
    private int totalFiles;
    private long totalSize;
    private int chunkSize;
    /**
     * Stored by reference, so later changes the caller makes to the list show through
     * getEmptyDirectories; null is accepted as is.
     */
    private List<String> emptyDirectories;
    
    public FolderInfoMessage(String sessionId, String folderName, int totalFiles, long totalSize, int chunkSize,
                             List<String> emptyDirectories) {
        super(MessageType.FOLDER_INFO, sessionId);
        this.folderName = folderName;
        this.totalFiles = totalFiles;
        this.totalSize = totalSize;
        this.chunkSize = chunkSize;
        this.emptyDirectories = emptyDirectories;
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
    
    public int getChunkSize() {
        return chunkSize;
    }
    
    public List<String> getEmptyDirectories() {
        return emptyDirectories;
    }
}
