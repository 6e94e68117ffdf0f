/*
 * Carries a receiver's report that a folder has finished, tagged FOLDER_COMPLETE_ACK for a
 * session, with counts of files received and skipped and the bytes received. The constructor fills
 * all four values, and each has a plain getter and setter, so a handler can still change the
 * counts after the message is built.
 */
package com.file.netty.protocol;

/**
 * 文件夹完成确认消息
 */
public class FolderCompleteAckMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private String folderName;
    private int receivedFiles;
    private int skippedFiles;
    /**
     * Kept as long because a folder's total bytes can exceed the int limit of about 2.1 GB.
     */
    private long receivedBytes;
    
    public FolderCompleteAckMessage(String sessionId, String folderName, int receivedFiles, int skippedFiles, long receivedBytes) {
        super(MessageType.FOLDER_COMPLETE_ACK, sessionId);
        this.folderName = folderName;
        this.receivedFiles = receivedFiles;
        this.skippedFiles = skippedFiles;
        this.receivedBytes = receivedBytes;
    }
    
    public String getFolderName() {
        return folderName;
    }
    
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
    
    public int getReceivedFiles() {
        return receivedFiles;
    }
    
    public void setReceivedFiles(int receivedFiles) {
        this.receivedFiles = receivedFiles;
    }
    
    public int getSkippedFiles() {
        return skippedFiles;
    }
    
    public void setSkippedFiles(int skippedFiles) {
        this.skippedFiles = skippedFiles;
    }
    
    public long getReceivedBytes() {
        return receivedBytes;
    }
    
    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }
}
