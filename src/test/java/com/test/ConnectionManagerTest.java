/*
 * Connects a ConnectionManager created with 2000 to a device described only by a loopback
 * interface and a TCP port. The first connection goes to a port with a listening ServerSocket and
 * must succeed with remote IP 127.0.0.1. The second goes to the same port after the server closed
 * and must fail.
 */
package com.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.test.Test02_BroadcastDiscovery.ConnectionManager;
import com.test.Test02_BroadcastDiscovery.DiscoveredDevice;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 设备连接：回环接口上连接监听端口成功，关闭的端口报告失败
 */
class ConnectionManagerTest {

    private static DiscoveredDevice loopbackDevice(int tcpPort) {
        DiscoveredDevice.NetworkInterface iface = new DiscoveredDevice.NetworkInterface();
        iface.setIpAddress("127.0.0.1");
        iface.setSubnetMask("255.0.0.0");
        DiscoveredDevice device = new DiscoveredDevice();
        device.setNetworkInterfaces(List.of(iface));
        device.setTcpServicePort(tcpPort);
        return device;
    }

    @Test
    void connectsToAListeningPortAndReportsAClosedOne() throws Exception {
        ConnectionManager manager = new ConnectionManager(2000);
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
            ConnectionManager.ConnectionResult result =
                    manager.connectToDevice(loopbackDevice(0), loopbackDevice(closedPort), "127.0.0.1");
            assertTrue(result.isSuccess());
            assertEquals("127.0.0.1", result.getRemoteIp());
            // The returned socket is closed while the server is still open.
            result.getSocket().close();
        }

        // The server socket is closed by now, so the same port refuses and the result reports
        // failure.
        assertFalse(manager.connectToDevice(loopbackDevice(0), loopbackDevice(closedPort), "127.0.0.1").isSuccess());
    }
}
