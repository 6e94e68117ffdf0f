/*
 * Command-line driver that runs BroadcastPublisher and BroadcastDiscoverer over UDP broadcast in
 * one of four modes, chosen by the first argument. Publisher modes start publishing a port and
 * session ID and keep publishing until a line is read from standard input. Discoverer modes block
 * in waitForSessionId until the timeout and then print the host and port they found. The auto mode
 * runs both in one process, publishing on the calling thread and discovering on a pool thread, and
 * the interactive mode loops over a menu that reuses the same steps with one shared Scanner.
 */
package com.file.netty.discovery;

import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP广播系统演示程序
 * 
 * 使用示例:
 * 
 * 1. 发布服务端:
 *    java BroadcastDemo publisher 8080 test-session-123
 * 
 * 2. 发现客户端:
 *    java BroadcastDemo discoverer test-session-123 10000
 * 
 * 3. 同时测试:
 *    java BroadcastDemo both
 */
public class BroadcastDemo {
    
    private static final Logger logger = LoggerFactory.getLogger(BroadcastDemo.class);
    
    public static void main(String[] args) {
        logger.info("=== UDP广播系统演示程序 ===");
        
        // With no arguments only the usage text is printed, and the program ends without touching
        // the network.
        if (args.length == 0) {
            showUsage();
            return;
        }
        
        // Lowercasing makes mode matching case-insensitive, so "PUB" and "Pub" both pick the
        // publisher. Each mode also has a short alias, and the remaining arguments are parsed by
        // position in the chosen routine.
        String mode = args[0].toLowerCase();
        
        switch (mode) {
            case "publisher":
            case "pub":
                runPublisherDemo(args);
                break;
                
            case "discoverer":
            case "disc":
                runDiscovererDemo(args);
                break;
                
            case "both":
            case "auto":
                runAutoTest(args);
                break;
                
            case "interactive":
            case "i":
                runInteractiveMode();
                break;
                
            default:
                logger.error("未知模式: {}", mode);
                showUsage();
                break;
        }
    }
    
    /**
     * 显示使用方法
     */
    private static void showUsage() {
        System.out.println("使用方法:");
        System.out.println("  java BroadcastDemo publisher [port] [session-id]     - 启动广播发布器");
        System.out.println("  java BroadcastDemo discoverer [session-id] [timeout] - 启动广播发现器");
        System.out.println("  java BroadcastDemo both                              - 自动测试模式");
        System.out.println("  java BroadcastDemo interactive                       - 交互模式");
        System.out.println();
        System.out.println("示例:");
        System.out.println("  # 启动发布器，端口8080，会话ID为test-123");
        System.out.println("  java BroadcastDemo publisher 8080 test-123");
        System.out.println();
        System.out.println("  # 启动发现器，查找会话ID为test-123的服务，超时10秒");
        System.out.println("  java BroadcastDemo discoverer test-123 10000");
        System.out.println();
        System.out.println("  # 自动测试（同时启动发布器和发现器）");
        System.out.println("  java BroadcastDemo both");
    }
    
    /**
     * 运行发布器演示
     */
    private static void runPublisherDemo(String[] args) {
        // These defaults apply when arguments are absent. The session ID has the current time in
        // milliseconds appended, so each run without a third argument publishes a different ID,
        // which a discoverer must be given explicitly.
        int port = 8080;
        String sessionId = "test-session-12345-" + System.currentTimeMillis();
        
        // 解析参数
        if (args.length > 1) {
            try {
                // A non-numeric port ends the method before any publisher exists, so there is
                // nothing to stop.
                port = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                logger.error("端口号格式错误: {}", args[1]);
                return;
            }
        }
        
        if (args.length > 2) {
            sessionId = args[2];
        }
        
        logger.info("=== 广播发布器演示 ===");
        logger.info("端口: {}", port);
        logger.info("会话ID: {}", sessionId);
        logger.info("按 Enter 键停止广播...");
        
        BroadcastPublisher publisher = new BroadcastPublisher();
        
        try {
            // 启动广播发布
            boolean success = publisher.publishService(port, sessionId);
            
            // publishService reports failure through its return value. Returning here still passes
            // through the finally block, so stop() runs even when publishing never started.
            if (!success) {
                logger.error("广播服务启动失败");
                return;
            }
            
            logger.info("✅ 广播服务已启动，正在发送广播消息...");
            logger.info("其他设备可以使用以下命令发现此服务:");
            logger.info("java BroadcastDemo discoverer {} 10000", sessionId);
            
            // 等待用户输入停止
            Scanner scanner = new Scanner(System.in);
            // Blocks the main thread on standard input, and publishing continues until a line
            // arrives. If reading fails, the catch logs it, and either way the finally block stops
            // the publisher.
            scanner.nextLine();
            
        } catch (Exception e) {
            logger.error("发布器运行过程中发生错误", e);
        } finally {
            publisher.stop();
            logger.info("广播服务已停止");
        }
    }
    
    /**
     * 运行发现器演示
     */
    private static void runDiscovererDemo(String[] args) {
        // Unlike the publisher default, this ID has no timestamp, so the two defaults never match;
        // to pair with a default publisher, pass the ID it logged. The timeout is in milliseconds,
        // so 30000 waits about 30 seconds.
        String sessionId = "test-session-12345";
        long timeout = 30000; // 30秒
        
        // 解析参数
        if (args.length > 1) {
            sessionId = args[1];
        }
        
        if (args.length > 2) {
            try {
                timeout = Long.parseLong(args[2]);
            } catch (NumberFormatException e) {
                logger.error("超时时间格式错误: {}", args[2]);
                return;
            }
        }
        
        logger.info("=== 广播发现器演示 ===");
        logger.info("目标会话ID: {}", sessionId);
        logger.info("超时时间: {} 毫秒", timeout);
        
        BroadcastDiscoverer discoverer = new BroadcastDiscoverer();
        
        try {
            logger.info("🔍 开始搜索服务...");
            
            // 开始发现
            boolean found = discoverer.waitForSessionId(sessionId, timeout);
            
            // The getters are read only after a true result. By then waitForSessionId has already
            // stopped the discoverer, but the host and port recorded from the matching message
            // remain readable.
            if (found) {
                logger.info("✅ 发现服务成功!");
                logger.info("主机地址: {}", discoverer.getDiscoveredRelayHost());
                logger.info("端口号: {}", discoverer.getDiscoveredRelayPort());
                logger.info("完整地址: {}:{}", 
                    discoverer.getDiscoveredRelayHost(), 
                    discoverer.getDiscoveredRelayPort());
            } else {
                logger.info("❌ 未找到匹配的服务");
                logger.info("可能的原因:");
                logger.info("1. 目标服务未启动");
                logger.info("2. 会话ID不匹配");
                logger.info("3. 网络连接问题");
                logger.info("4. 防火墙阻止UDP广播");
            }
            
        } catch (Exception e) {
            logger.error("发现器运行过程中发生错误", e);
        }
    }
    
    /**
     * 自动测试模式
     */
    private static void runAutoTest(String[] args) {
        logger.info("=== 自动测试模式 ===");
        
        // The arguments are ignored here. A fresh timestamped session ID means only broadcasts
        // carrying this run's ID can count as a match.
        String sessionId = "auto-test-" + System.currentTimeMillis();
        int port = 8080;
        long timeout = 8000; // 8秒
        
        logger.info("测试会话ID: {}", sessionId);
        logger.info("测试端口: {}", port);
        
        ExecutorService executor = Executors.newFixedThreadPool(2);
        
        BroadcastPublisher publisher = new BroadcastPublisher();
        
        try {
            // 启动发布器
            logger.info("1. 启动广播发布器...");
            boolean publishSuccess = publisher.publishService(port, sessionId);
            
            if (!publishSuccess) {
                logger.error("❌ 发布器启动失败");
                return;
            }
            
            logger.info("✅ 发布器启动成功");
            
            // 等待一下
            Thread.sleep(2000);
            
            // 启动发现器
            logger.info("2. 启动广播发现器...");
            // Discovery starts on a pool thread after the 2-second pause above, which gives the
            // publisher time to start sending. The lambda uses sessionId and timeout, which are
            // effectively final.
            Future<Boolean> discoveryTask = executor.submit(() -> {
                BroadcastDiscoverer discoverer = new BroadcastDiscoverer();
                return discoverer.waitForSessionId(sessionId, timeout);
            });
            
            // 等待发现结果
            boolean found = discoveryTask.get();
            
            // get() blocks until the discovery task returns, so found covers the whole 8-second
            // window. An exception inside the task comes out as an ExecutionException and is
            // handled by the catch.
            if (found) {
                logger.info("✅ 自动测试成功!");
                logger.info("🎉 广播发布器和发现器工作正常");
                logger.info("📡 Java版本与Node.js版本应该能够互相发现");
            } else {
                logger.info("❌ 自动测试失败");
                logger.info("请检查网络配置和防火墙设置");
            }
            
        } catch (Exception e) {
            logger.error("自动测试过程中发生错误", e);
        } finally {
            // Runs on success, failure and early return alike. shutdown lets the pool's non-daemon
            // worker thread end so the JVM can exit.
            publisher.stop();
            executor.shutdown();
            logger.info("测试完成，资源已清理");
        }
    }
    
    /**
     * 交互模式
     */
    private static void runInteractiveMode() {
        // One Scanner over System.in is created here and passed to the sub-methods, so all menu
        // and prompt reads share its buffer instead of competing for standard input.
        Scanner scanner = new Scanner(System.in);
        
        logger.info("=== 交互模式 ===");
        logger.info("请选择操作:");
        logger.info("1. 启动发布器");
        logger.info("2. 启动发现器");
        logger.info("3. 自动测试");
        logger.info("4. 退出");
        
        while (true) {
            System.out.print("\n请输入选项 (1-4): ");
            
            // Any exception from a choice, such as a NumberFormatException from a typed port or
            // timeout, is logged here and the prompt repeats. Only option 4 leaves the loop.
            try {
                String input = scanner.nextLine().trim();
                
                switch (input) {
                    case "1":
                        interactivePublisher(scanner);
                        break;
                        
                    case "2":
                        interactiveDiscoverer(scanner);
                        break;
                        
                    case "3":
                        // An empty array makes runAutoTest use its built-in session ID, port and
                        // timeout.
                        runAutoTest(new String[0]);
                        break;
                        
                    case "4":
                        logger.info("程序退出");
                        return;
                        
                    default:
                        logger.info("无效选项: {}", input);
                        break;
                }
                
            } catch (Exception e) {
                logger.error("处理输入时发生错误", e);
            }
        }
    }
    
    /**
     * 交互式发布器
     */
    private static void interactivePublisher(Scanner scanner) {
        System.out.print("请输入端口号 [10000]: ");
        String portInput = scanner.nextLine().trim();
        // Empty input takes 10000, not the 8080 of command-line mode. Non-numeric input throws
        // NumberFormatException before any publisher is created, and the menu loop catches it.
        int port = portInput.isEmpty() ? 10000 : Integer.parseInt(portInput);
        
        System.out.print("请输入会话ID [test-session-12345]: ");
        String sessionInput = scanner.nextLine().trim();
        String sessionId = sessionInput.isEmpty() ? "test-session-12345" : sessionInput;
        
        logger.info("启动发布器: 端口={}, 会话ID={}", port, sessionId);
        
        BroadcastPublisher publisher = new BroadcastPublisher();
        
        try {
            boolean success = publisher.publishService(port, sessionId);
            if (success) {
                logger.info("发布器已启动，按 Enter 停止...");
                // Reads the Enter that ends publishing from the shared scanner. The finally block
                // stops the publisher whether or not it started.
                scanner.nextLine();
            } else {
                logger.error("发布器启动失败");
            }
        } finally {
            publisher.stop();
        }
    }
    
    /**
     * 交互式发现器
     */
    private static void interactiveDiscoverer(Scanner scanner) {
        System.out.print("请输入目标会话ID [test-session-12345]: ");
        String sessionInput = scanner.nextLine().trim();
        String sessionId = sessionInput.isEmpty() ? "test-session-12345" : sessionInput;
        
        System.out.print("请输入超时时间(毫秒) [10000]: ");
        String timeoutInput = scanner.nextLine().trim();
        // Empty input means 10000 ms, and a non-numeric value throws to the menu loop.
        long timeout = timeoutInput.isEmpty() ? 10000 : Long.parseLong(timeoutInput);
        
        logger.info("启动发现器: 会话ID={}, 超时={}ms", sessionId, timeout);
        
        BroadcastDiscoverer discoverer = new BroadcastDiscoverer();
        // No finally is needed here, because waitForSessionId stops its own socket before it
        // returns.
        boolean found = discoverer.waitForSessionId(sessionId, timeout);
        
        if (found) {
            logger.info("发现服务: {}:{}", 
                discoverer.getDiscoveredRelayHost(), 
                discoverer.getDiscoveredRelayPort());
        } else {
            logger.info("未发现匹配的服务");
        }
    }
}
