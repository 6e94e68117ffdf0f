/*
 * Carries the receiver's reply to one batch of announced files, tied to it by batchId, sorting
 * file names into accepted, skipped and failed groups and holding a completion flag. The lists and
 * the map are kept as the very references handed to the constructor or setters. Each count and
 * lookup method treats a null collection as empty and returns 0, false or null instead of
 * throwing. The allProcessed flag is never worked out from the collections; it stays false until
 * setAllProcessed is called.
 */
package com.file.netty.protocol;

import java.util.List;
import java.util.Map;

/**
 * 批量文件信息确认消息
 */
public class BatchFileAckMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private int batchId;
    private List<String> acceptedFiles;      // 接受的文件列表
    private List<String> skippedFiles;       // 跳过的文件列表
    private Map<String, String> errorFiles;  // 错误文件列表（文件名 -> 错误信息）
    private boolean allProcessed;            // 是否全部处理完成
    
    public BatchFileAckMessage() {
        super(MessageType.BATCH_FILE_ACK);
    }
    
    public BatchFileAckMessage(String sessionId, int batchId) {
        super(MessageType.BATCH_FILE_ACK, sessionId);
        this.batchId = batchId;
    }
    
    public BatchFileAckMessage(String sessionId, int batchId, List<String> acceptedFiles, 
                              List<String> skippedFiles, Map<String, String> errorFiles) {
        super(MessageType.BATCH_FILE_ACK, sessionId);
        this.batchId = batchId;
        this.acceptedFiles = acceptedFiles;
        this.skippedFiles = skippedFiles;
        this.errorFiles = errorFiles;
        // Because the flag is not derived from the lists, a reply whose lists cover every file
        // still reports false until the sender of the reply calls setAllProcessed(true).
        this.allProcessed = false; // 默认未全部处理
    }
    
    /**
     * 获取接受文件数量
     */
    public int getAcceptedCount() {
        // The null check lets a reply built with the two-argument or no-argument constructor,
        // where the lists were never set, report 0 instead of throwing.
        return acceptedFiles != null ? acceptedFiles.size() : 0;
    }
    
    /**
     * 获取跳过文件数量
     */
    public int getSkippedCount() {
        return skippedFiles != null ? skippedFiles.size() : 0;
    }
    
    /**
     * 获取错误文件数量
     */
    public int getErrorCount() {
        return errorFiles != null ? errorFiles.size() : 0;
    }
    
    /**
     * 检查文件是否被接受
     */
    public boolean isFileAccepted(String fileName) {
        // Matching uses List.contains, so the name must equal the stored string exactly, and the
        // lookup scans the whole list.
        return acceptedFiles != null && acceptedFiles.contains(fileName);
    }
    
    /**
     * 检查文件是否被跳过
     */
    public boolean isFileSkipped(String fileName) {
        return skippedFiles != null && skippedFiles.contains(fileName);
    }
    
    /**
     * 检查文件是否有错误
     */
    public boolean isFileError(String fileName) {
        // Checks for the key rather than the value, so a file stored with a null message still
        // counts as an error.
        return errorFiles != null && errorFiles.containsKey(fileName);
    }
    
    /**
     * 获取文件错误信息
     */
    public String getFileError(String fileName) {
        // Returns null both when the file has no entry and when its stored message is null; use
        // isFileError to tell these apart.
        return errorFiles != null ? errorFiles.get(fileName) : null;
    }
    
    public int getBatchId() {
        return batchId;
    }
    
    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }
    
    public List<String> getAcceptedFiles() {
        return acceptedFiles;
    }
    
    public void setAcceptedFiles(List<String> acceptedFiles) {
        this.acceptedFiles = acceptedFiles;
    }
    
    public List<String> getSkippedFiles() {
        return skippedFiles;
    }
    
    public void setSkippedFiles(List<String> skippedFiles) {
        this.skippedFiles = skippedFiles;
    }
    
    public Map<String, String> getErrorFiles() {
        return errorFiles;
    }
    
    public void setErrorFiles(Map<String, String> errorFiles) {
        this.errorFiles = errorFiles;
    }

    /**
     * 检查是否全部处理完成
     * @return 是否全部处理完成
     */
    public boolean isAllProcessed() {
        return allProcessed;
    }
    
    /**
     * 设置是否全部处理完成
     * @param allProcessed 是否全部处理完成
     */
    public void setAllProcessed(boolean allProcessed) {
        this.allProcessed = allProcessed;
    }
}
