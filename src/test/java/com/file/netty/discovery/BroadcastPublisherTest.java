/*
 * Tests broadcast discovery inside one JVM. A BroadcastPublisher announces a port and session
 * code, and a separate BroadcastDiscoverer waits for that code and reports the address and port it
 * heard.
 */
package com.file.netty.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 广播发布与发现（广播地址由构建设为 127.255.255.255）
 */
class BroadcastPublisherTest {

    private final BroadcastPublisher publisher = new BroadcastPublisher();

    @AfterEach
    void stop() {
        // stop() runs twice, so each test also checks that stopping an already stopped publisher
        // does not throw.
        publisher.stop();
        publisher.stop();
    }

    @Test
    void discovererFindsThePublishedPortAndAddress() {
        assertTrue(publisher.publishService(9100, "code-1"));

        BroadcastDiscoverer discoverer = new BroadcastDiscoverer();
        assertTrue(discoverer.waitForSessionId("code-1", 5000));
        assertEquals("127.0.0.1", discoverer.getDiscoveredRelayHost());
        assertEquals(9100, discoverer.getDiscoveredRelayPort());
    }

    @Test
    void discovererWaitingForAnotherSessionFindsNothing() {
        assertTrue(publisher.publishService(9100, "code-1"));

        // The discoverer waits 2500 ms for code-2 and must ignore the announcement carrying
        // code-1.
        assertFalse(new BroadcastDiscoverer().waitForSessionId("code-2", 2500));
    }
}
