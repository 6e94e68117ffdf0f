/*
 * Command-line entry point that reads the first argument as a mode and starts a send, a receive,
 * or prints help. main lowercases the mode, then parseGlobalOptions scans every argument for
 * --password and --no-encryption, writing them into the static EncryptionConfig state and setting
 * the multi-relay system property. This happens before dispatch, so the config printed by either
 * mode, and used by the sender or receiver it builds, already reflects those options. Send mode
 * takes the path from the second argument. Receive mode takes the first non-option argument as the
 * pairing code, or prompts for one on standard input. Any exception from a mode ends in main's
 * catch.
 */
package com.file.netty.unified;

import com.file.netty.config.EncryptionConfig;
import com.file.netty.config.RelayConfig;
import com.file.netty.utils.FileTransferUtils;

import java.util.Scanner;

/**
 * 统一文件传输系统
 * 单一JAR支持发送、接收和文件夹传输
 * 
 * 使用方法:
 *   # 发送文件或文件夹
 *   java -jar croc-cli.jar send /path/to/file_or_folder
 *   
 *   # 接收文件或文件夹
 *   java -jar croc-cli.jar receive
 *   java -jar croc-cli.jar receive 1234  # 直接指定配对码
 */
public class UnifiedTransfer {
    
    /**
     * 显示使用说明
     */
    private static void printUsage() {
        // Only writes fixed text to standard output and touches no state, so it is safe to call
        // from any error path before returning.
        System.out.println("=================================================");
        System.out.println("           统一文件传输系统 v1.0");
        System.out.println("=================================================");
        System.out.println();
        System.out.println("用法:");
        System.out.println("  java -jar croc-cli.jar <模式> [参数] [选项]");
        System.out.println();
        System.out.println("支持的模式:");
        System.out.println("  send <路径>          发送文件或文件夹");
        System.out.println("  receive [接收码]     接收文件或文件夹");
        System.out.println("  help                 显示此帮助信息");
        System.out.println();
        System.out.println("通用选项:");
        System.out.println("  --password <密码>        设置自定义加密密码");
        System.out.println("  --help, -h               显示帮助信息");
        System.out.println();
        System.out.println("发送模式参数:");
        System.out.println("  <路径>                   要发送的文件或文件夹路径");
        System.out.println("                           支持绝对路径和相对路径");
        System.out.println();
        System.out.println("接收模式参数:");
        System.out.println("  [接收码]                 可选的接收码，未指定时会提示输入");
        System.out.println("                           接收码由发送端生成并显示");
        System.out.println();
        System.out.println("基础使用示例:");
        System.out.println("  # 发送单个文件 (使用默认配置)");
        System.out.println("  java -jar croc-cli.jar send report.pdf");
        System.out.println();
        System.out.println("  # 发送文件夹");
        System.out.println("  java -jar croc-cli.jar send /home/user/documents");
        System.out.println();
        System.out.println("  # 接收文件 (交互式输入接收码)");
        System.out.println("  java -jar croc-cli.jar receive");
        System.out.println();
        System.out.println("  # 接收文件 (直接指定接收码)");
        System.out.println("  java -jar croc-cli.jar receive abcd1234");
        System.out.println();
        System.out.println("安全传输示例:");
        System.out.println("  # 使用自定义密码发送");
        System.out.println("  java -jar croc-cli.jar send file.txt --password mySecretPass123");
        System.out.println();
        System.out.println("  # 使用相同密码接收 (配置必须匹配)");
        System.out.println("  java -jar croc-cli.jar receive xyz56789 --password mySecretPass123");
        System.out.println();
        System.out.println("多中继智能选择示例:");
        System.out.println("  # 系统自动选择最佳中继（默认行为）");
        System.out.println("  java -jar croc-cli.jar send folder/");
        System.out.println("  java -jar croc-cli.jar receive abc123");
        System.out.println();
        System.out.println("加密传输示例:");
        System.out.println("  # 使用自定义密码传输");
        System.out.println("  java -jar croc-cli.jar send data.zip --password strongPass456");
        System.out.println("  java -jar croc-cli.jar receive def789 --password strongPass456");
        System.out.println();
        System.out.println("多中继配置:");
        System.out.println("  # 配置文件: ~/.croc/relay-config.properties");
        System.out.println("  # 格式: relay.servers=host1:port1:HIGH,host2:port2:MEDIUM");
        System.out.println("  # 环境变量: CROC_RELAY_SERVERS=host1:port1:HIGH,host2:port2:MEDIUM");
        System.out.println();
        System.out.println("  # 连接优先级: 本地中继 → 配置的中继 → 默认公网中继");
        System.out.println();
        System.out.println("跨平台路径示例:");
        System.out.println("  # Windows 路径");
        System.out.println("  java -jar croc-cli.jar send \"D:\\文档\\项目资料\"");
        System.out.println();
        System.out.println("  # Linux/Mac 路径");
        System.out.println("  java -jar croc-cli.jar send ~/Documents/project");
        System.out.println();
        System.out.println("  # 相对路径");
        System.out.println("  java -jar croc-cli.jar send ./data/");
        System.out.println();
        System.out.println("⚠️  重要注意事项:");
        System.out.println("  1. 发送端和接收端的配置选项必须完全一致");
        System.out.println("     (中继服务器、端口、密码等)");
        System.out.println("  2. 接收码由发送端生成，传输给接收端使用");
        System.out.println("  3. 传输过程中请保持网络连接稳定");
        System.out.println("  4. 大文件传输会自动分块并进行完整性校验");
        System.out.println("  5. 文件夹传输会保持原有的目录结构");
        System.out.println();
        System.out.println("🔐 安全建议:");
        System.out.println("  • 建议使用强密码 (包含字母、数字、特殊字符)");
        System.out.println("  • 在可能的情况下使用私有网络中继服务器");
        System.out.println("  • 避免在不安全的网络环境中禁用加密");
        System.out.println("  • 传输完成后及时删除临时文件");
        System.out.println();
        System.out.println("🌐 网络连接:");
        System.out.println("  系统会自动尝试最优连接路径:");
        System.out.println("  1. 本地网络中继 (mDNS自动发现, 最快)");
        System.out.println("  2. 自定义中继服务器 (用户指定)");
        System.out.println("  3. 默认公共中继服务器 (备选方案)");
        System.out.println();
        System.out.println("📝 常见问题:");
        System.out.println("  Q: 提示 '配对码不正确或已过期'");
        System.out.println("  A: 检查双方配置是否一致，确认接收码输入正确");
        System.out.println();
        System.out.println("  Q: 无法连接到中继服务器");
        System.out.println("  A: 检查网络连接，防火墙设置，或尝试默认中继");
        System.out.println();
        System.out.println("  Q: 传输中断或失败");
        System.out.println("  A: 确认网络稳定，检查磁盘空间，验证配置匹配");
        System.out.println();
        System.out.println("📞 获取帮助:");
        System.out.println("  java -jar croc-cli.jar help");
        System.out.println("  java -jar croc-cli.jar --help");
        System.out.println();
        System.out.println("=================================================");
    }
    
    /**
     * 处理发送模式
     */
    private static void handleSendMode(String[] args) throws Exception {
        // Guards the args[1] read below; with only the mode given, the user sees an error plus
        // usage and the method returns without starting a transfer.
        if (args.length < 2) {
            System.out.println("错误: 发送模式需要指定文件或文件夹路径");
            printUsage();
            return;
        }
        
        // The path is taken strictly by position, so it must come right after the mode; options
        // such as --password are expected after it.
        String sourcePath = args[1];
        
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("⚙️ 传输配置");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println(EncryptionConfig.getConfigInfo());
        
        // By this point parseGlobalOptions has already stored any custom password or encryption
        // flag, which the sender relies on through EncryptionConfig.
        UnifiedSender sender = new UnifiedSender(sourcePath);
        sender.start();
    }
    
    /**
     * 处理接收模式
     */
    private static void handleReceiveMode(String[] args) throws Exception {
        // Null means no code was found on the command line, which later triggers the interactive
        // prompt.
        String sessionId = null;
        
        // 跳过选项参数，找到接收码
        for (int i = 1; i < args.length; i++) {
            // Trace for "receive --password p abcd1234": i=1 is "--password", so i jumps to 2 and
            // the loop step makes it 3, giving sessionId "abcd1234"; without the skip, "p" would
            // be taken as the code.
            String arg = args[i];
            if (!arg.startsWith("--")) {
                sessionId = arg;
                break;
            }
            // 跳过选项的值
            if ("--password".equals(arg)) {
                i++; // 跳过下一个参数
            }
        }
        
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println("📥 接收配置");
        System.out.println("────────────────────────────────────────────────────────────");
        System.out.println(EncryptionConfig.getConfigInfo());
        
        // 提示用户输入配对码
        Scanner scanner = new Scanner(System.in);
        try {
            // A whitespace-only code from the command line is treated as absent and replaced by
            // prompted input, and an empty prompted line ends receive mode without connecting.
            if (sessionId == null || sessionId.trim().isEmpty()) {
                System.out.print("🔒 请输入配对码: ");
                sessionId = scanner.nextLine().trim();
                if (sessionId.isEmpty()) {
                    System.out.println("配对码不能为空");
                    return;
                }
            }
            
            // 验证会话ID
            if (!isValidSessionId(sessionId)) {
                // Format failure is only a warning, so codes that do not match the hex rule still
                // reach the relay.
                System.out.println("警告: 配对码格式可能不正确，但仍将尝试连接");
            }
            
            // The public relay host and port are given as the starting relay, and the final true
            // turns on multi-relay mode, which startWithMultiRelay then uses to connect with the
            // session code.
            UnifiedReceiver receiver = new UnifiedReceiver(
                RelayConfig.getPublicRelayHost(), 
                RelayConfig.getPublicRelayPort(),
                FileTransferUtils.getDefaultReceiveDirectory(),
                true  // 启用多中继模式
            );
            
            // 使用多中继连接
            receiver.startWithMultiRelay(sessionId);
            
        } finally {
            // Runs on every exit from the try, including the early return for an empty code and
            // any exception from the receiver.
            scanner.close();
        }
    }
    
    /**
     * 验证会话ID格式
     */
    private static boolean isValidSessionId(String sessionId) {
        // After whitespace, hyphens and underscores are removed, the rest must be 8 to 64 hex
        // digits. For example, "abcd-1234" becomes "abcd1234", which has 8 hex characters and
        // passes. "xyz56789" also has 8 characters but fails on x, y and z, and "abc123" fails on
        // length.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return false;
        }
        
        // 移除空格、连字符等
        String cleaned = sessionId.replaceAll("[\\s\\-_]", "");
        
        // 检查长度是否合理 (8-64字符)
        if (cleaned.length() < 8 || cleaned.length() > 64) {
            return false;
        }
        
        // 检查是否全是十六进制字符
        return cleaned.matches("[a-fA-F0-9]+");
    }
    
    /**
     * 解析全局选项
     */
    private static void parseGlobalOptions(String[] args) {
        // Scanning starts at index 0, so the mode itself is checked too. The loop ends by setting
        // croc.multi.relay.enabled to true on every run, including help and unknown modes.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            // The bounds check means a trailing --password with no value is ignored silently, and
            // the password stays unset.
            if ("--password".equals(arg) && i + 1 < args.length) {
                String password = args[i + 1];
                EncryptionConfig.setCustomPassword(password);
                System.out.println("已设置自定义加密密码");
                i++; // 跳过下一个参数
            } else if ("--no-encryption".equals(arg)) {
                // Unlike --password, this flag takes no value, so no index is skipped.
                EncryptionConfig.setEncryptionEnabled(false);
                System.out.println("警告: 已禁用加密，数据传输将不受保护！");
            }
        }
        
        // 启用多中继模式
        System.setProperty("croc.multi.relay.enabled", "true");
    }
    
    /**
     * 主程序入口
     */
    public static void main(String[] args) {
        // With no arguments at all, only usage is printed, and no options are parsed or system
        // property set.
        if (args.length < 1) {
            printUsage();
            return;
        }
        
        // Lowercasing makes "SEND" or "Receive" match. If the first argument is an option, for
        // example "--password x", it becomes the mode and falls through to the unknown-mode
        // branch, although the password has already been stored.
        String mode = args[0].toLowerCase();
        
        // 解析全局选项
        parseGlobalOptions(args);
        
        try {
            // Dispatch happens only after global options are applied, because both mode handlers
            // print EncryptionConfig.getConfigInfo() and build transfer objects that read it.
            if ("send".equals(mode)) {
                handleSendMode(args);
            } else if ("receive".equals(mode)) {
                handleReceiveMode(args);
            } else if ("help".equals(mode) || "--help".equals(mode) || "-h".equals(mode)) {
                printUsage();
            } else {
                System.out.println("错误: 未知模式 '" + mode + "'");
                printUsage();
            }
        } catch (Exception e) {
            // The message may be null for some exceptions. The stack trace is printed as well, and
            // main returns normally, so the process does not signal failure through an exception.
            System.out.println("错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
