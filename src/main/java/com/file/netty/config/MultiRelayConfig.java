/*
 * Keeps a process-wide registry of relay servers keyed by "host:port", filled once when the class
 * loads. It takes a built-in default relay first, then entries from relay-config.properties under
 * the user's .croc directory, then the CROC_RELAY_SERVERS environment variable. Later puts replace
 * earlier ones with the same key, so for a matching host and port the environment overrides the
 * file, and both override the default. Callers add command-line and discovered local relays,
 * record connection success or failure, and read lists sorted by each relay's connection score.
 * saveConfigToFile writes the file-backed entries back in the comma-separated format that
 * parseRelayServers reads.
 */
package com.file.netty.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多中继服务器配置管理器
 */
public class MultiRelayConfig {
    
    private static final Logger logger = LoggerFactory.getLogger(MultiRelayConfig.class);
    
    /** 配置文件名 */
    private static final String CONFIG_FILE_NAME = "relay-config.properties";
    
    /** 配置文件路径 - 用户主目录下的.croc目录 */
    private static final String CONFIG_FILE_PATH = System.getProperty("user.home") + "/.croc/" + CONFIG_FILE_NAME;
    
    /** 环境变量名 */
    private static final String ENV_RELAY_SERVERS = "CROC_RELAY_SERVERS";
    
    /** 中继服务器列表 */
    private static final Map<String, RelayInfo> relayServers = new ConcurrentHashMap<>();
    
    static {
        // 初始化默认中继服务器
        initializeDefaultRelays();
        // 从配置文件和环境变量加载中继服务器
        loadConfigFromFile();
        loadConfigFromEnvironment();
    }
    
    /**
     * 初始化默认中继服务器
     */
    private static void initializeDefaultRelays() {
        // The entry carries a name, and its DEFAULT priority keeps it out of the saved file.
        RelayInfo defaultRelay = new RelayInfo(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST, RelayConfig.DEFAULT_PUBLIC_RELAY_PORT,
                                             RelayPriority.DEFAULT, "默认公网中继");
        relayServers.put(getRelayKey(defaultRelay), defaultRelay);
        logger.info("已添加默认中继: {}", defaultRelay);
    }
    
    /**
     * 从配置文件加载中继服务器配置
     */
    private static void loadConfigFromFile() {
        File configFile = new File(CONFIG_FILE_PATH);
        if (!configFile.exists()) {
            logger.debug("配置文件不存在: {}", CONFIG_FILE_PATH);
            // A missing file is not an error; the registry then holds only the default and any
            // environment entries.
            return;
        }
        
        try (InputStream is = new FileInputStream(configFile)) {
            Properties props = new Properties();
            props.load(is);
            
            // A missing relay.servers key yields an empty string, which parseRelayServers ignores.
            parseRelayServers(props.getProperty("relay.servers", ""));
            
            logger.info("成功从配置文件加载中继配置: {}", CONFIG_FILE_PATH);
            
        } catch (IOException e) {
            // Catching here keeps an I/O failure from escaping the static initializer, where it
            // would surface as ExceptionInInitializerError.
            logger.warn("读取配置文件失败: {}", e.getMessage());
        }
    }
    
    /**
     * 从环境变量加载中继服务器配置
     */
    private static void loadConfigFromEnvironment() {
        String envServers = System.getenv(ENV_RELAY_SERVERS);
        // An unset or blank variable adds nothing.
        if (envServers != null && !envServers.trim().isEmpty()) {
            parseRelayServers(envServers);
            logger.info("成功从环境变量加载中继配置: {}", ENV_RELAY_SERVERS);
        }
    }
    
    /**
     * 解析中继服务器配置字符串
     * 格式: host1:port1[:priority1],host2:port2[:priority2]
     */
    private static void parseRelayServers(String serversConfig) {
        if (serversConfig == null || serversConfig.trim().isEmpty()) {
            return;
        }
        
        // Example: "relay1:9009:high,relay2:9010" gives relay1 at HIGH, because the name is
        // upper-cased before valueOf, and relay2 at MEDIUM.
        String[] servers = serversConfig.split(",");
        for (String server : servers) {
            try {
                String[] parts = server.trim().split(":");
                // Items with no colon are skipped silently, and parts beyond the third are
                // ignored.
                if (parts.length >= 2) {
                    String host = parts[0].trim();
                    // A non-numeric port throws NumberFormatException, caught below, which drops
                    // only this item and moves on to the next.
                    int port = Integer.parseInt(parts[1].trim());
                    
                    // 可选的优先级参数
                    RelayPriority priority = RelayPriority.MEDIUM;
                    if (parts.length >= 3) {
                        try {
                            priority = RelayPriority.valueOf(parts[2].trim().toUpperCase());
                        } catch (IllegalArgumentException e) {
                            // An unknown priority name keeps the entry at MEDIUM instead of
                            // dropping it.
                            logger.warn("无效的优先级: {}, 使用默认优先级", parts[2]);
                        }
                    }
                    
                    RelayInfo relayInfo = new RelayInfo(host, port, priority);
                    // Goes through addRelayServer, so an existing entry with the same host:port is
                    // replaced by this new object.
                    addRelayServer(relayInfo);
                    logger.info("添加中继服务器: {}", relayInfo);
                }
            } catch (NumberFormatException e) {
                logger.warn("无效的中继服务器配置: {}", server);
            }
        }
    }
    
    /**
     * 添加中继服务器
     */
    public static void addRelayServer(RelayInfo relayInfo) {
        String key = getRelayKey(relayInfo);
        relayServers.put(key, relayInfo);
    }
    
    /**
     * 移除中继服务器
     */
    public static void removeRelayServer(String host, int port) {
        // Builds the same "host:port" key as getRelayKey; an unknown pair leaves the map
        // unchanged.
        String key = host + ":" + port;
        relayServers.remove(key);
    }
    
    /**
     * 设置命令行指定的中继（高优先级）
     */
    public static void setCommandLineRelay(String host, int port) {
        // 移除所有命令行指定的中继
        relayServers.entrySet().removeIf(entry -> 
            entry.getValue().getName().contains("命令行指定"));
        
        // 添加新的命令行中继
        RelayInfo cmdRelay = new RelayInfo(host, port, RelayPriority.HIGH, "命令行指定中继");
        // The removal above matches the name text this relay's own name contains, so repeated
        // calls leave at most one such relay. It also removes any other entry whose name contains
        // that text.
        addRelayServer(cmdRelay);
        logger.info("设置命令行中继: {}", cmdRelay);
    }
    
    /**
     * 获取按优先级排序的中继列表
     */
    public static List<RelayInfo> getOrderedRelayList() {
        // LOCAL relays are left out, and the comparator puts r2 before r1 so the highest score
        // comes first; for example, scores 5, 9, 2 come back as 9, 5, 2.
        return relayServers.values().stream()
                .filter(relay -> relay.getPriority() != RelayPriority.LOCAL) // 排除本地中继
                .sorted((r1, r2) -> Integer.compare(r2.getConnectionScore(), r1.getConnectionScore()))
                .collect(Collectors.toList());
    }
    
    /**
     * 获取所有中继服务器（包括本地）
     */
    public static List<RelayInfo> getAllRelayList() {
        // Uses the same descending score order as getOrderedRelayList but keeps LOCAL relays.
        return relayServers.values().stream()
                .sorted((r1, r2) -> Integer.compare(r2.getConnectionScore(), r1.getConnectionScore()))
                .collect(Collectors.toList());
    }
    
    /**
     * 添加本地中继（动态发现）
     */
    public static void addLocalRelay(String host, int port) {
        // A LOCAL relay at the same host:port as a configured one replaces it, which also hides
        // that address from getOrderedRelayList.
        RelayInfo localRelay = new RelayInfo(host, port, RelayPriority.LOCAL, "本地中继");
        addRelayServer(localRelay);
        logger.info("发现本地中继: {}", localRelay);
    }
    
    /**
     * 移除本地中继
     */
    public static void removeLocalRelay() {
        // Removes every LOCAL entry, whatever its host or port.
        relayServers.entrySet().removeIf(entry -> 
            entry.getValue().getPriority() == RelayPriority.LOCAL);
    }
    
    /**
     * 标记中继连接成功
     */
    public static void markRelaySuccess(String host, int port) {
        // The lookup needs the exact host string used as the key; an unregistered pair is ignored
        // without logging.
        String key = host + ":" + port;
        RelayInfo relay = relayServers.get(key);
        if (relay != null) {
            relay.resetFailureCount();
            relay.updateLastConnectTime();
            logger.debug("标记中继连接成功: {}", relay);
        }
    }
    
    /**
     * 标记中继连接失败
     */
    public static void markRelayFailure(String host, int port) {
        // An unregistered pair is ignored, and the count only goes back down through
        // markRelaySuccess or resetAllRelayHealth.
        String key = host + ":" + port;
        RelayInfo relay = relayServers.get(key);
        if (relay != null) {
            relay.incrementFailureCount();
            logger.debug("标记中继连接失败: {}", relay);
        }
    }
    
    /**
     * 保存配置到文件
     */
    public static void saveConfigToFile() {
        try {
            // 确保配置目录存在
            File configDir = new File(CONFIG_FILE_PATH).getParentFile();
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            
            // Opening the stream truncates any existing file, so the saved list fully replaces its
            // previous contents.
            try (OutputStream os = new FileOutputStream(CONFIG_FILE_PATH)) {
                Properties props = new Properties();
                
                // 构建中继服务器配置字符串
                String serversConfig = relayServers.values().stream()
                        .filter(relay -> relay.getPriority() != RelayPriority.LOCAL && 
                                relay.getPriority() != RelayPriority.DEFAULT)
                        .map(relay -> String.format("%s:%d:%s", 
                                relay.getHost(), relay.getPort(), relay.getPriority().name()))
                        .collect(Collectors.joining(","));
                
                // LOCAL and DEFAULT entries are left out, so a HIGH command-line relay is saved as
                // well. Each entry is written as host:port:PRIORITY, e.g. "relay1:9009:HIGH",
                // which parseRelayServers reads back at the same priority.
                props.setProperty("relay.servers", serversConfig);
                props.store(os, "Croc Multi-Relay Configuration");
                
                logger.info("配置已保存到文件: {}", CONFIG_FILE_PATH);
            }
        } catch (IOException e) {
            // Errors are logged, not thrown, so callers get no signal that saving failed.
            logger.error("保存配置文件失败: {}", e.getMessage());
        }
    }
    
    /**
     * 生成中继服务器键
     */
    private static String getRelayKey(RelayInfo relay) {
        // Only host and port make up identity, so two relays that differ only in priority or name
        // cannot both be registered.
        return relay.getHost() + ":" + relay.getPort();
    }
    
    /**
     * 获取配置摘要
     */
    public static String getConfigSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("中继服务器配置统计:\n");
        
        Map<RelayPriority, Long> priorityCount = relayServers.values().stream()
                .collect(Collectors.groupingBy(RelayInfo::getPriority, Collectors.counting()));
        
        // Loops over every RelayPriority constant, so a priority with no relays still prints a
        // zero line.
        for (RelayPriority priority : RelayPriority.values()) {
            long count = priorityCount.getOrDefault(priority, 0L);
            summary.append(String.format("  %s: %d 个\n", priority.getDescription(), count));
        }
        
        long healthyCount = relayServers.values().stream()
                .mapToLong(relay -> relay.isHealthy() ? 1 : 0)
                .sum();
        
        // The denominator counts all relays, LOCAL and DEFAULT included.
        summary.append(String.format("  健康状态: %d/%d\n", healthyCount, relayServers.size()));
        
        return summary.toString();
    }
    
    /**
     * 重置所有中继健康状态
     */
    public static void resetAllRelayHealth() {
        // Only failure counts are reset here; last-connect times are not touched.
        relayServers.values().forEach(RelayInfo::resetFailureCount);
        logger.info("已重置所有中继的健康状态");
    }
}
