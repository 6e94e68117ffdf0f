/*
 * Announces a batch of files before their data is sent, listing for each file its name, size, MD5,
 * chunk count and chunk size under one batchId. The full constructor derives the file count and
 * total byte size from the list once, at build time. Later setFiles calls do not refresh those
 * totals, so they can drift unless setTotalFiles and setTotalSize are also called. The no-argument
 * constructor and the setters leave every field to be filled in by hand.
 */
package com.file.netty.protocol;

import java.io.Serializable;
import java.util.List;

/**
 * 批量文件传输信息消息
 */
public class BatchFileInfoMessage extends Message {
    private static final long serialVersionUID = 1L;
    
    private List<BatchFileEntry> files;
    private int batchId;
    private long totalSize;
    private int totalFiles;
    
    public BatchFileInfoMessage() {
        super(MessageType.BATCH_FILE_INFO);
    }
    
    /**
     * The files list must not be null here, since size() and stream() are called on it directly.
     */
    public BatchFileInfoMessage(String sessionId, List<BatchFileEntry> files, int batchId) {
        super(MessageType.BATCH_FILE_INFO, sessionId);
        this.files = files;
        this.batchId = batchId;
        this.totalFiles = files.size();
        // Sums the declared sizes: entries of 100 and 0 bytes give totalSize 100 and totalFiles 2.
        this.totalSize = files.stream().mapToLong(BatchFileEntry::getFileSize).sum();
    }
    
    /**
     * 批量文件条目信息
     */
    public static class BatchFileEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String fileName;
        private long fileSize;
        private String md5;
        /**
         * Chunk count and chunk size are stored as given; nothing here checks that chunks times
         * chunkSize covers fileSize.
         */
        private int chunks;
        private int chunkSize;
        private boolean isEmpty;
        
        public BatchFileEntry() {}
        
        public BatchFileEntry(String fileName, long fileSize, String md5, int chunks, int chunkSize) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.md5 = md5;
            this.chunks = chunks;
            this.chunkSize = chunkSize;
            // The flag is set only by this constructor; an entry built empty and then given a size
            // through setFileSize keeps isEmpty false until setEmpty is called.
            this.isEmpty = (fileSize == 0);
        }
        
        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        
        public long getFileSize() { return fileSize; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }
        
        public String getMd5() { return md5; }
        public void setMd5(String md5) { this.md5 = md5; }
        
        public int getChunks() { return chunks; }
        public void setChunks(int chunks) { this.chunks = chunks; }
        
        public int getChunkSize() { return chunkSize; }
        public void setChunkSize(int chunkSize) { this.chunkSize = chunkSize; }
        
        public boolean isEmpty() { return isEmpty; }
        public void setEmpty(boolean empty) { isEmpty = empty; }
    }
    
    public List<BatchFileEntry> getFiles() { return files; }
    public void setFiles(List<BatchFileEntry> files) { this.files = files; }
    
    public int getBatchId() { return batchId; }
    public void setBatchId(int batchId) { this.batchId = batchId; }
    
    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
    
    public int getTotalFiles() { return totalFiles; }
    public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
}
