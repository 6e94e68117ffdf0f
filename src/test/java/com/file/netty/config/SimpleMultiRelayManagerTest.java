/*
 * Checks the order of relays the receiver gets for a code. A HIGH-priority relay is added to the
 * static MultiRelayConfig, and a BroadcastPublisher announces port 9302 for the same code.
 * getAllAvailableRelays must then list the broadcast relay first, the configured relay second and
 * the default public relay last.
 */
package com.file.netty.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.file.netty.discovery.BroadcastPublisher;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 接收端中继列表：广播发现的本地中继在前，配置的中继按优先级在后
 */
class SimpleMultiRelayManagerTest {

    @Test
    void relayHeardByBroadcastComesFirstThenConfiguredRelays() {
        MultiRelayConfig.addRelayServer(new RelayInfo("127.0.0.1", 9301, RelayPriority.HIGH));
        BroadcastPublisher publisher = new BroadcastPublisher();
        publisher.publishService(9302, "relay-code");
        try {
            List<SimpleMultiRelayManager.RelayConnectionInfo> relays =
                    SimpleMultiRelayManager.getAllAvailableRelays("relay-code");

            assertEquals(3, relays.size());
            assertEquals(9302, relays.get(0).getPort());
            assertEquals("本地中继", relays.get(0).getDescription());
            assertEquals(9301, relays.get(1).getPort());
            assertEquals(RelayConfig.DEFAULT_PUBLIC_RELAY_HOST, relays.get(2).getHost());
        } finally {
            // Runs in finally so the publisher is stopped even when an assertion fails.
            publisher.stop();
        }
    }
}
