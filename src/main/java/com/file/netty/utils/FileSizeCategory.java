/*
 * Classifies a byte count into seven contiguous size bands, each carrying a label, an icon and a
 * batch size that shrinks from 200 for the smallest files to 1 for the largest. categorizeFile
 * finds the band for a size, while getSizeRange and toString render a band for display through
 * FileTransferUtils.formatBytes.
 */
package com.file.netty.utils;

/**
 * 文件大小分类枚举
 * 用于动态调整批次大小和优化传输策略
 */
public enum FileSizeCategory {
    
    /**
     * 微型文件 (<1KB)
     * 适用于配置文件、短文本文件等
     */
    MICRO("微型文件", 0, 1024, 200, "🔬"),
    
    /**
     * 微小文件 (1KB-10KB)  
     * 适用于小型配置文件、日志文件等
     */
    TINY("微小文件", 1024, 10 * 1024, 100, "🧩"),
    
    /**
     * 小文件 (10KB-100KB)
     * 适用于小图片、文档等
     */
    SMALL("小文件", 10 * 1024, 100 * 1024, 50, "📦"),
    
    /**
     * 中等文件 (100KB-1MB)
     * 适用于中等图片、PDF等
     */
    MEDIUM("中等文件", 100 * 1024, 1024 * 1024, 20, "📁"),
    
    /**
     * 大文件 (1MB-10MB)
     * 适用于大图片、音频文件等
     */
    LARGE("大文件", 1024 * 1024, 10 * 1024 * 1024, 5, "📂"),
    
    /**
     * 巨大文件 (10MB-100MB)
     * 适用于视频文件、大型文档等
     */
    HUGE("巨大文件", 10 * 1024 * 1024, 100 * 1024 * 1024, 2, "🗂️"),
    
    /**
     * 超大文件 (>100MB)
     * 适用于大型视频、镜像文件等
     */
    MASSIVE("超大文件", 100 * 1024 * 1024, Long.MAX_VALUE, 1, "🏢");
    
    private final String displayName;
    private final long minSize;
    private final long maxSize;
    /**
     * Suggested number of files per batch for this band; larger files get smaller batches.
     */
    private final int batchSize;
    private final String icon;
    
    FileSizeCategory(String displayName, long minSize, long maxSize, int batchSize, String icon) {
        this.displayName = displayName;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.batchSize = batchSize;
        this.icon = icon;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public long getMinSize() {
        return minSize;
    }
    
    public long getMaxSize() {
        return maxSize;
    }
    
    public int getBatchSize() {
        return batchSize;
    }
    
    public String getIcon() {
        return icon;
    }
    
    /**
     * 根据文件大小获取对应的分类
     * 
     * @param fileSize 文件大小（字节）
     * @return 文件大小分类
     */
    public static FileSizeCategory categorizeFile(long fileSize) {
        // Bands are scanned in declaration order and the first match wins. Sizes that no band
        // covers, namely negative values and Long.MAX_VALUE itself (excluded by the exclusive
        // upper bound of MASSIVE), fall through to the MASSIVE fallback.
        for (FileSizeCategory category : values()) {
            // Each band includes its minimum and excludes its maximum, so 1023 bytes is MICRO and
            // exactly 1024 is TINY.
            if (fileSize >= category.minSize && fileSize < category.maxSize) {
                return category;
            }
        }
        // 如果超出范围，返回超大文件分类
        return MASSIVE;
    }
    
    /**
     * 获取文件大小范围的人性化显示
     * 
     * @return 范围字符串
     */
    public String getSizeRange() {
        // Only MASSIVE has Long.MAX_VALUE as its upper bound, so it alone shows an open range
        // built from its minimum.
        if (maxSize == Long.MAX_VALUE) {
            return String.format(">%s", FileTransferUtils.formatBytes(minSize));
        }
        return String.format("%s-%s", FileTransferUtils.formatBytes(minSize), FileTransferUtils.formatBytes(maxSize));
    }
    
    @Override
    public String toString() {
        // Combines the icon, the label, the getSizeRange text and the batch size, so LARGE ends
        // with 批次5个.
        return String.format("%s %s (%s, 批次%d个)", icon, displayName, getSizeRange(), batchSize);
    }
}
