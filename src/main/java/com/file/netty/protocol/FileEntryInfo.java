/*
 * Serializable description of one file or directory entry: a relative path, a size, and a
 * directory flag. It is not a Message, so it carries no type or session ID.
 */
package com.file.netty.protocol;

import java.io.Serializable;

/**
 * 文件条目信息
 */
public class FileEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String relativePath;
    private long fileSize;
    private boolean isDirectory;
    
    public FileEntryInfo(String relativePath, long fileSize, boolean isDirectory) {
        this.relativePath = relativePath;
        this.fileSize = fileSize;
        this.isDirectory = isDirectory;
    }
    
    public String getRelativePath() {
        return relativePath;
    }
    
    public long getFileSize() {
        return fileSize;
    }
    
    public boolean isDirectory() {
        return isDirectory;
    }
}
