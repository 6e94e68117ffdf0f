/*
 * Writes log lines straight to standard output, or to standard error for errors, through static
 * helpers that add a per-level emoji prefix or printf formatting; they need no setup and no call
 * order.
 */
package com.file.netty.utils;

/**
 * 使用控制台输出进行日志记录的工具类
 * 不使用slf4j等日志框架
 */
public class ConsoleUtils {
    
    /**
     * 是否启用详细日志
     */
    private static final boolean VERBOSE = true;
    
    /**
     * 输出信息日志
     */
    public static void info(String message) {
        System.out.println(message);
    }
    
    /**
     * 格式化输出信息日志
     */
    public static void infof(String format, Object... args) {
        // Appending %n ends the text with the platform line separator. The whole string, including
        // the caller's format, is parsed by java.util.Formatter, so a literal percent sign in it
        // must be written as %%.
        System.out.printf(format + "%n", args);
    }
    
    /**
     * 不带换行的格式化输出
     */
    public static void infofr(String format, Object... args) {
        System.out.printf(format, args);
    }
    
    /**
     * 输出警告日志
     */
    public static void warn(String message) {
        System.out.println("⚠️ " + message);
    }
    
    /**
     * 输出错误日志
     */
    public static void error(String message) {
        System.err.println("❌ " + message);
    }
    
    /**
     * 输出调试日志
     */
    public static void debug(String message) {
        System.out.println("🔍 " + message);
        
    }

    
    /**
     * 输出进度日志
     */
    public static void progress(String name, int current, int total, double percentage) {
        // The percentage is printed as given and is not computed from current and total; %% emits
        // a literal percent sign, so 3, 4 and 75.0 print as 3/4 (75.00%).
        System.out.printf("📋 %s进度: %d/%d (%.2f%%)%n", name, current, total, percentage);
    }
    

    
    /**
     * 打印分隔线
     */
    public static void divider() {
        System.out.println("=====================================");
    }

}
