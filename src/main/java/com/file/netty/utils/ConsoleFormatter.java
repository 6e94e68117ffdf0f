/*
 * Formats console output: wraps text in the ANSI bright green code, and prints framed completion
 * summaries for a sent file and a received file with size, seconds and speed.
 */
package com.file.netty.utils;

import java.io.File;

/**
 * 控制台输出格式化工具
 */
public class ConsoleFormatter {
    
    private static final String BRIGHT_GREEN = "\u001B[92m";
    /**
     * Reset ends the colour so text printed afterwards keeps the terminal's default look.
     */
    private static final String RESET = "\u001B[0m";
    
    /**
     * 亮绿色文本
     */
    public static String brightGreen(String text) {
        return BRIGHT_GREEN + text + RESET;
    }
    
    /**
     * 发送端的文件发送完成信息
     */
    public static void printFileTransferComplete(File file, long totalTimeMs, double speedMBps) {
        System.out.println();
        System.out.println("════════════════════════════════════════════════════════════");
        System.out.println("🎉 文件发送完成");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📄 " + file.getName());
        // Milliseconds become seconds with two decimals, e.g. 2500 ms prints 2.50; speed arrives
        // already computed and is printed as given.
        System.out.printf("📦 %s  ⏰ %.2f 秒  ⚡ %.2f MB/s%n",
                FileTransferUtils.formatFileSize(file.length()), totalTimeMs / 1000.0, speedMBps);
        System.out.println("════════════════════════════════════════════════════════════");
    }
    
    /**
     * 接收端的文件接收完成信息
     */
    public static void printFileReceiveComplete(String fileName, long fileSize, String saveDir,
                                                long totalTimeMs, double speedMBps) {
        System.out.println();
        System.out.println("════════════════════════════════════════════════════════════");
        System.out.println("🎉 文件接收完成");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📄 " + fileName);
        System.out.printf("📦 %s  ⏰ %.2f 秒  ⚡ %.2f MB/s%n",
                FileTransferUtils.formatFileSize(fileSize), totalTimeMs / 1000.0, speedMBps);
        // The path is saveDir joined with the file name and made absolute, so a relative saveDir
        // resolves against the working directory.
        System.out.println("📁 保存位置: " + new File(saveDir, fileName).getAbsolutePath());
        System.out.println("════════════════════════════════════════════════════════════");
    }
}
