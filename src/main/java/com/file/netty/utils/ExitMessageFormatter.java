/*
 * Holds the fixed console messages printed when a sender or receiver finishes or disconnects, so
 * both sides use the same wording.
 */
package com.file.netty.utils;

/**
 * 退出提示格式化工具 - 统一接收端和发送端结束时的输出
 */
public class ExitMessageFormatter {
    
    /**
     * 发送端已断开，接收端退出
     */
    public static void showSenderDisconnected() {
        System.out.println("🔌 发送端已断开连接，接收端退出");
    }
    
    /**
     * 发送端退出
     */
    public static void showSenderExit() {
        System.out.println("👋 发送端已退出");
    }
    
    /**
     * 连接已关闭
     */
    public static void showConnectionClosed(String connectionType) {
        System.out.println("🔌 " + connectionType + "连接已关闭");
    }
    
    /**
     * 文件夹传输完成统计
     */
    public static void showSmartTransferComplete(int receivedFiles, int skippedFiles, int totalFiles) {
        // Argument order differs from the parameter order: the total is printed first, then
        // received, then skipped.
        System.out.printf("✅ 传输完成: 共 %d 个文件，新接收 %d 个，跳过 %d 个 (文件已存在)%n",
                totalFiles, receivedFiles, skippedFiles);
    }
    
    /**
     * 单文件传输完成信息
     */
    public static void showSingleFileComplete(String fileName, long fileSize, boolean skipped, String filePath) {
        // Both branches print the name with its formatted size; only the leading text differs, and
        // the save path is printed either way.
        if (skipped) {
            System.out.println("✅ 文件已存在，跳过传输: " + fileName + " (" + FileTransferUtils.formatFileSize(fileSize) + ")");
        } else {
            System.out.println("✅ 文件接收完成: " + fileName + " (" + FileTransferUtils.formatFileSize(fileSize) + ")");
        }
        System.out.println("📁 保存位置: " + filePath);
    }
}
