/*
 * Builds the ordered list of relays a receiver tries for one session: a relay found by UDP
 * broadcast comes first, then the relays from MultiRelayConfig in the order it returns them.
 * Success and failure marks are passed straight to MultiRelayConfig, which holds that state, so
 * this class keeps no state of its own.
 */
package com.file.netty.config;

import com.file.netty.discovery.BroadcastDiscoverer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收端的中继列表管理：广播发现的本地中继优先，其次是按优先级排序的配置中继
 */
public class SimpleMultiRelayManager {
    
    private static final Logger logger = LoggerFactory.getLogger(SimpleMultiRelayManager.class);
    
    /** 广播发现超时（毫秒） */
    private static final long DISCOVERY_TIMEOUT = 5000;
    
    /**
     * 中继连接信息
     */
    public static class RelayConnectionInfo {
        private final String host;
        private final int port;
        private final String description;
        
        public RelayConnectionInfo(String host, int port, String description) {
            this.host = host;
            this.port = port;
            this.description = description;
        }
        
        public String getHost() {
            return host;
        }
        
        public int getPort() {
            return port;
        }
        
        public String getDescription() {
            return description;
        }
        
        @Override
        public String toString() {
            return description + " (" + host + ":" + port + ")";
        }
    }
    
    /**
     * 获取所有可用中继：先用广播查找会话的本地中继，再加上配置的中继
     */
    public static List<RelayConnectionInfo> getAllAvailableRelays(String sessionId) {
        List<RelayConnectionInfo> relays = new ArrayList<>();
        
        System.out.print("🔍 正在查找本地服务");
        BroadcastDiscoverer discoverer = new BroadcastDiscoverer();
        // When no matching broadcast is found, no local entry is added and the list holds only
        // configured relays, which may leave it empty.
        if (discoverer.waitForSessionId(sessionId, DISCOVERY_TIMEOUT)) {
            relays.add(new RelayConnectionInfo(discoverer.getDiscoveredRelayHost(),
                    discoverer.getDiscoveredRelayPort(), RelayPriority.LOCAL.getDescription()));
        }
        // Ends the progress line started by the print above, whether or not a relay was found.
        System.out.println();
        
        for (RelayInfo relay : MultiRelayConfig.getOrderedRelayList()) {
            relays.add(new RelayConnectionInfo(relay.getHost(), relay.getPort(), relay.getPriority().getDescription()));
        }
        
        logger.info("可用中继: {}", relays);
        return relays;
    }
    
    /**
     * 标记中继连接成功
     */
    public static void markRelaySuccess(String host, int port) {
        MultiRelayConfig.markRelaySuccess(host, port);
    }
    
    /**
     * 标记中继连接失败
     */
    public static void markRelayFailure(String host, int port) {
        MultiRelayConfig.markRelayFailure(host, port);
    }
}
