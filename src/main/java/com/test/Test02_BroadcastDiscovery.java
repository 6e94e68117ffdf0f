/*
 * Discovers peers on the local network: each running instance sends a hand-built JSON description
 * of itself (ID, name, TCP port, IPv4 interfaces, extra key/value pairs) by UDP broadcast on port
 * 8901 every 10 seconds. A daemon thread reads the same format from peers into a map keyed by
 * device ID and tells registered listeners about new, updated and expired devices. start opens the
 * shared socket and launches the receiver plus one scheduler thread for broadcasting and expiry;
 * stop clears the running flag, shuts the scheduler and closes the socket, which ends the
 * receiver. DiscoveredDevice holds one device's data, is what serialization and parsing convert to
 * and from text, and offers address lookups by interface priority or subnet. ConnectionManager
 * ranks local-to-remote IP pairs by subnet affinity and tries TCP connects in that order,
 * returning the first open socket, and main wires all of this into a console loop.
 */
package com.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 局域网设备广播发现服务
 * 通过UDP广播方式发现局域网内的其他设备，并交换设备信息和IP地址
 */
public class Test02_BroadcastDiscovery {
    
    // 广播端口
    private static final int BROADCAST_PORT = 8901;
    
    // 广播间隔（毫秒）
    private static final int BROADCAST_INTERVAL_MS = 10000;
    
    // 设备信息过期时间（毫秒）
    private static final int DEVICE_TIMEOUT_MS = 30000;
    
    // 广播UDP Socket接收超时时间（毫秒）
    private static final int SOCKET_TIMEOUT_MS = 1000;

    
    // 本地设备信息
    private final String deviceId;
    private final String deviceName;
    private final int tcpServicePort;
    /**
     * Kept as the caller's map, not a copy, and handed to every broadcast, so changes the caller
     * makes later appear in the next message sent.
     */
    private final Map<String, String> additionalInfo;
    
    // 广播服务
    private DatagramSocket broadcastSocket;
    /**
     * Replaced with a new thread on each successful start; stop only interrupts it and closes the
     * socket, and the thread ends once its loop sees running false or a closed socket.
     */
    private Thread receiverThread;
    /**
     * One thread runs both the periodic broadcast and the expiry sweep, so those two tasks never
     * overlap each other; refreshDiscovery still broadcasts from the caller's thread.
     */
    private ScheduledExecutorService broadcastScheduler;
    /**
     * Set by start and cleared by stop with getAndSet, which makes repeated start or stop calls
     * no-ops; the receive loop rechecks it after every one-second receive timeout.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    // 发现的设备 (设备ID -> 设备信息)
    private final Map<String, DiscoveredDevice> discoveredDevices = new ConcurrentHashMap<>();
    
    // 监听器列表
    private final List<DeviceDiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * 已发现设备信息
     */
    public static class DiscoveredDevice {
        private String deviceId;
        private String deviceName;
        /**
         * Starts empty so lookups such as getPrimaryIpAddress work on a device whose message
         * carried no interface array.
         */
        private List<NetworkInterface> networkInterfaces = new ArrayList<>();
        private int tcpServicePort;
        private Map<String, String> additionalInfo = new HashMap<>();
        /**
         * Not serialized: for a remote device it is the local clock time at which its latest
         * message arrived, set in processMessage and compared by the expiry sweep.
         */
        private long lastUpdateTime;
        
        /**
         * 网络接口信息
         */
        public static class NetworkInterface {
            private String name;       // 接口名称
            private String ipAddress;  // IP地址
            /**
             * Colon-separated uppercase hex from formatMacAddress, or null when the interface
             * reports no hardware address, in which case the key is left out of the JSON.
             */
            private String macAddress; // MAC地址（可选）
            /**
             * Filled by calculateInterfacePriority: 10 wired, 20 wireless, 30 other, 40 virtual,
             * 50 tunnel or VPN; getPrimaryIpAddress picks the smallest number.
             */
            private int priority;      // 优先级（数字越小优先级越高）
            private String subnetMask; // 子网掩码（可选）
            
            public String getName() {
                return name;
            }
            
            public void setName(String name) {
                this.name = name;
            }
            
            public String getIpAddress() {
                return ipAddress;
            }
            
            public void setIpAddress(String ipAddress) {
                this.ipAddress = ipAddress;
            }
            
            public String getMacAddress() {
                return macAddress;
            }
            
            public void setMacAddress(String macAddress) {
                this.macAddress = macAddress;
            }
            
            public int getPriority() {
                return priority;
            }
            
            public void setPriority(int priority) {
                this.priority = priority;
            }
            
            public String getSubnetMask() {
                return subnetMask;
            }
            
            public void setSubnetMask(String subnetMask) {
                this.subnetMask = subnetMask;
            }
            
            @Override
            public String toString() {
                return name + "(" + ipAddress + ")";
            }
        }
        
        public String getDeviceId() {
            return deviceId;
        }
        
        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
        
        public String getDeviceName() {
            return deviceName;
        }
        
        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }
        
        public List<NetworkInterface> getNetworkInterfaces() {
            return networkInterfaces;
        }
        
        public void setNetworkInterfaces(List<NetworkInterface> networkInterfaces) {
            this.networkInterfaces = networkInterfaces;
        }
        
        public int getTcpServicePort() {
            return tcpServicePort;
        }
        
        public void setTcpServicePort(int tcpServicePort) {
            this.tcpServicePort = tcpServicePort;
        }
        
        public Map<String, String> getAdditionalInfo() {
            return additionalInfo;
        }
        
        public void setAdditionalInfo(Map<String, String> additionalInfo) {
            this.additionalInfo = additionalInfo;
        }
        
        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
        
        public void setLastUpdateTime(long lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
        }
        
        /**
         * 获取所有IP地址的列表
         */
        public List<String> getAllIpAddresses() {
            // Keeps interface order; an entry parsed without an ipAddress field contributes null
            // here.
            List<String> result = new ArrayList<>();
            for (NetworkInterface iface : networkInterfaces) {
                result.add(iface.getIpAddress());
            }
            return result;
        }
        
        /**
         * 获取优先级最高的IP地址
         */
        public String getPrimaryIpAddress() {
            // No interfaces means no address, so callers such as findBestMatchingIp can also end
            // up returning null.
            if (networkInterfaces.isEmpty()) {
                return null;
            }
            
            // 按优先级排序，取优先级最高的
            NetworkInterface primary = networkInterfaces.stream()
                    .min(Comparator.comparingInt(NetworkInterface::getPriority))
                    .orElse(networkInterfaces.get(0));
                    
            return primary.getIpAddress();
        }
        
        /**
         * 查找与指定IP最匹配的IP地址
         * @param targetIp 目标IP地址
         * @return 最匹配的IP地址
         */
        public String findBestMatchingIp(String targetIp) {
            // 首先查找完全匹配的
            for (NetworkInterface iface : networkInterfaces) {
                // Steps run from strictest to loosest match and the first hit returns; targetIp
                // must not be null because equals is called on it.
                if (targetIp.equals(iface.getIpAddress())) {
                    return iface.getIpAddress();
                }
            }
            
            // 查找同一子网的
            for (NetworkInterface iface : networkInterfaces) {
                if (iface.getSubnetMask() != null && 
                    isInSameSubnet(iface.getIpAddress(), targetIp, iface.getSubnetMask())) {
                    return iface.getIpAddress();
                }
            }
            
            // 查找相同网络前缀的（假设为C类网络）
            for (NetworkInterface iface : networkInterfaces) {
                if (isInSameSubnet(iface.getIpAddress(), targetIp, "255.255.255.0")) {
                    return iface.getIpAddress();
                }
            }
            
            // 查找相同B类网络的
            for (NetworkInterface iface : networkInterfaces) {
                if (isInSameSubnet(iface.getIpAddress(), targetIp, "255.255.0.0")) {
                    return iface.getIpAddress();
                }
            }
            
            // 默认返回主用IP
            return getPrimaryIpAddress();
        }
        
        /**
         * 判断两个IP是否在同一子网
         */
        private boolean isInSameSubnet(String ip1, String ip2, String subnetMask) {
            try {
                // getByName parses address literals directly; any failure, such as an unparsable
                // string, lands in the catch and reads as not in the same subnet.
                byte[] addr1 = InetAddress.getByName(ip1).getAddress();
                byte[] addr2 = InetAddress.getByName(ip2).getAddress();
                byte[] mask = InetAddress.getByName(subnetMask).getAddress();
                
                // Guards against comparing a 4-byte IPv4 address with a 16-byte IPv6 one or with a
                // mask of the other length.
                if (addr1.length != addr2.length || addr1.length != mask.length) {
                    return false;
                }
                
                for (int i = 0; i < addr1.length; i++) {
                    if ((addr1[i] & mask[i]) != (addr2[i] & mask[i])) {
                        return false;
                    }
                }
                
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        
        @Override
        public String toString() {
            return "Device{" +
                    "id='" + deviceId + '\'' +
                    ", name='" + deviceName + '\'' +
                    ", interfaces=" + networkInterfaces +
                    ", port=" + tcpServicePort +
                    '}';
        }
    }
    
    /**
     * 设备发现监听器接口
     */
    public interface DeviceDiscoveryListener {
        /**
         * 发现新设备
         */
        void onDeviceDiscovered(DiscoveredDevice device, String sourceIp);
        
        /**
         * 设备信息更新
         */
        void onDeviceUpdated(DiscoveredDevice device, String sourceIp);
        
        /**
         * 设备离线
         */
        void onDeviceOffline(DiscoveredDevice device);
    }
    
    /**
     * 创建广播发现服务
     * @param deviceName 设备名称
     * @param tcpServicePort TCP服务端口
     */
    public Test02_BroadcastDiscovery(String deviceName, int tcpServicePort) {
        // A random UUID makes each run a distinct device, so a restarted process shows up to peers
        // as a new device while its old ID expires from their maps.
        this(UUID.randomUUID().toString(), deviceName, tcpServicePort, new HashMap<>());
    }
    
    /**
     * 创建广播发现服务
     * @param deviceId 设备ID
     * @param deviceName 设备名称
     * @param tcpServicePort TCP服务端口
     * @param additionalInfo 附加信息
     */
    public Test02_BroadcastDiscovery(String deviceId, String deviceName, int tcpServicePort, Map<String, String> additionalInfo) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.tcpServicePort = tcpServicePort;
        this.additionalInfo = additionalInfo;
    }
    
    /**
     * 添加设备发现监听器
     */
    public void addDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        // The copy-on-write list lets listeners be added or removed while the receiver or
        // scheduler thread is iterating over it to fire events.
        listeners.add(listener);
    }
    
    /**
     * 移除设备发现监听器
     */
    public void removeDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * 启动广播发现服务
     */
    public void start() {
        // getAndSet returns the previous value, so only the call that flips false to true goes on
        // to open the socket and start threads.
        if (running.getAndSet(true)) {
            return; // 已经在运行
        }
        
        try {
            // 创建UDP Socket
            broadcastSocket = new DatagramSocket(BROADCAST_PORT);
            broadcastSocket.setBroadcast(true);
            // Without a timeout receive could block indefinitely; the one-second limit lets the
            // loop recheck running regularly.
            broadcastSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
            
            // 启动接收线程
            receiverThread = new Thread(this::receiveLoop, "BroadcastReceiver");
            // A daemon thread does not keep the JVM alive after main returns.
            receiverThread.setDaemon(true);
            receiverThread.start();
            
            // 启动定时广播
            broadcastScheduler = Executors.newSingleThreadScheduledExecutor();
            // First broadcast goes out immediately, then every 10 seconds; the sweep below first
            // runs after 30 seconds and then every 30. broadcastDeviceInfo catches all its
            // exceptions, which matters because a periodic task that throws is not run again.
            broadcastScheduler.scheduleAtFixedRate(
                    this::broadcastDeviceInfo,
                    0, BROADCAST_INTERVAL_MS, TimeUnit.MILLISECONDS);
            
            // 定期清理过期设备
            broadcastScheduler.scheduleAtFixedRate(
                    this::cleanupExpiredDevices,
                    DEVICE_TIMEOUT_MS, DEVICE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            
            System.out.println("广播发现服务已启动，设备ID: " + deviceId);
            
        } catch (Exception e) {
            // Clearing the flag lets a later start retry; a receiver thread started before the
            // failure sees running false or the closed socket and leaves its loop.
            running.set(false);
            System.err.println("启动广播发现服务失败: " + e.getMessage());
            e.printStackTrace();
            
            // 清理资源
            if (broadcastSocket != null && !broadcastSocket.isClosed()) {
                broadcastSocket.close();
            }
            
            if (broadcastScheduler != null) {
                broadcastScheduler.shutdownNow();
            }
        }
    }
    
    /**
     * 停止广播发现服务
     */
    public void stop() {
        // The flag is cleared first so the receive loop, woken by the socket close below, treats
        // the resulting exception as shutdown and does not log it.
        if (!running.getAndSet(false)) {
            return; // 已经停止
        }
        
        if (broadcastScheduler != null) {
            // shutdownNow cancels both periodic tasks and tries to interrupt a broadcast or sweep
            // in progress.
            broadcastScheduler.shutdownNow();
        }
        
        if (broadcastSocket != null && !broadcastSocket.isClosed()) {
            // Closing the socket makes a blocked receive throw at once, so the receiver exits
            // without waiting out its timeout.
            broadcastSocket.close();
        }
        
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
        
        System.out.println("广播发现服务已停止");
    }
    
    /**
     * 手动刷新设备发现
     */
    public void refreshDiscovery() {
        // Only done while running, since the socket exists only then; the broadcast runs on the
        // caller's thread and may overlap a scheduled one.
        if (running.get()) {
            broadcastDeviceInfo();
        }
    }
    
    /**
     * 获取所有已发现的设备
     */
    public List<DiscoveredDevice> getDiscoveredDevices() {
        // Returns a snapshot list; the device objects inside are the ones stored in the map,
        // though processMessage replaces entries rather than changing them.
        return new ArrayList<>(discoveredDevices.values());
    }
    
    /**
     * 获取特定设备信息
     */
    public DiscoveredDevice getDevice(String deviceId) {
        // Null for an unknown ID or one already removed as expired.
        return discoveredDevices.get(deviceId);
    }
    
    /**
     * 广播本机设备信息
     */
    private void broadcastDeviceInfo() {
        try {
            // 收集所有网络接口信息
            List<DiscoveredDevice.NetworkInterface> interfaces = collectNetworkInterfaces();
            
            // 构建设备信息
            DiscoveredDevice localDevice = new DiscoveredDevice();
            // Interfaces are re-read on every broadcast, so address changes reach peers within one
            // interval.
            localDevice.setDeviceId(deviceId);
            localDevice.setDeviceName(deviceName);
            localDevice.setNetworkInterfaces(interfaces);
            localDevice.setTcpServicePort(tcpServicePort);
            localDevice.setAdditionalInfo(additionalInfo);
            // This timestamp is not part of the serialized message; receivers stamp their own
            // arrival time instead.
            localDevice.setLastUpdateTime(System.currentTimeMillis());
            
            // 序列化设备信息
            String message = serializeDeviceInfo(localDevice);
            // Encoded with the platform default charset, which receiveLoop also uses to decode;
            // datagrams longer than the receivers' 8192-byte buffer arrive truncated.
            byte[] buffer = message.getBytes();
            
            // 使用直接广播地址
            InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
            DatagramPacket packet = new DatagramPacket(
                    buffer, buffer.length, broadcastAddress, BROADCAST_PORT);
            broadcastSocket.send(packet);
            
            // 尝试通过各个接口的子网广播
            for (DiscoveredDevice.NetworkInterface iface : interfaces) {
                try {
                    String broadcastIp = getBroadcastAddress(iface.getIpAddress(), iface.getSubnetMask());
                    if (broadcastIp != null && !broadcastIp.equals("255.255.255.255")) {
                        packet = new DatagramPacket(
                                buffer, buffer.length, InetAddress.getByName(broadcastIp), BROADCAST_PORT);
                        broadcastSocket.send(packet);
                    }
                } catch (Exception e) {
                    // 忽略单个接口广播失败
                }
            }
            
            System.out.println("已广播设备信息到网络");
        } catch (Exception e) {
            System.err.println("广播设备信息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 接收循环
     */
    private void receiveLoop() {
        // One buffer is reused for every packet; each message is copied into a String before the
        // next receive overwrites it.
        byte[] buffer = new byte[8192]; // 8KB缓冲区
        
        while (running.get()) {
            try {
                // A new packet each pass restores the full buffer length, since receive shrinks a
                // packet's length to the size of the datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                
                try {
                    // Blocks for at most one second; SocketTimeoutException is a subclass of
                    // IOException, so its catch must stay ahead of the IOException one.
                    broadcastSocket.receive(packet);
                    
                    // Only getLength bytes are decoded, so leftovers from a longer earlier packet
                    // in the shared buffer are ignored.
                    String message = new String(packet.getData(), 0, packet.getLength());
                    // Sender's address as seen on the wire; listeners receive it, and
                    // ConnectionManager can use it as its top-priority target.
                    String sourceIp = packet.getAddress().getHostAddress();
                    
                    // 处理接收到的消息
                    processMessage(message, sourceIp);
                    
                } catch (SocketTimeoutException e) {
                    // 超时异常不打印，正常情况
                    continue;
                } catch (IOException e) {
                    if (running.get()) {
                        System.err.println("接收广播消息错误: " + e.getMessage());
                    }
                    
                    // A closed socket means stop or a failed start; other I/O errors are reported
                    // and the loop keeps receiving.
                    if (broadcastSocket.isClosed()) {
                        break;
                    }
                }
            } catch (Exception e) {
                if (running.get()) {
                    System.err.println("广播接收线程异常: " + e.getMessage());
                    e.printStackTrace();
                    
                    // 休眠一下再继续尝试
                    try {
                        // The one-second pause keeps an error that repeats on every pass from
                        // spinning the CPU; an interrupt during it ends the thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }
        
        System.out.println("广播接收线程已退出");
    }
    
    /**
     * 处理接收到的广播消息
     */
    private void processMessage(String message, String sourceIp) {
        try {
            // deserializeDeviceInfo catches its own errors and may return a partly filled device;
            // if no deviceId was found the ID is null, ConcurrentHashMap's containsKey throws
            // NullPointerException for it, and the outer catch logs and drops the message.
            DiscoveredDevice device = deserializeDeviceInfo(message);
            
            // 如果是本机设备，忽略
            if (this.deviceId.equals(device.getDeviceId())) {
                // The socket also receives this device's own broadcasts, which are recognized by
                // ID and ignored.
                return;
            }
            
            // 更新最后接收时间
            device.setLastUpdateTime(System.currentTimeMillis());
            
            // 检查设备是否已存在
            boolean isNewDevice = !discoveredDevices.containsKey(device.getDeviceId());
            
            // 更新设备信息
            discoveredDevices.put(device.getDeviceId(), device);
            
            // 触发事件
            if (isNewDevice) {
                // 新设备
                for (DeviceDiscoveryListener listener : listeners) {
                    // Listeners run on the receiver thread, so a slow listener delays handling of
                    // later packets; each call is wrapped so one failing listener does not stop
                    // the others.
                    try {
                        listener.onDeviceDiscovered(device, sourceIp);
                    } catch (Exception e) {
                        System.err.println("设备发现监听器异常: " + e.getMessage());
                    }
                }
                
                System.out.println("发现新设备: " + device.getDeviceName() + 
                        " (ID: " + device.getDeviceId() + ", IP: " + device.getAllIpAddresses() + ")");
            } else {
                // 设备更新
                for (DeviceDiscoveryListener listener : listeners) {
                    // Every repeat broadcast, including duplicates sent over several interfaces,
                    // fires an update with the freshly parsed object, which has replaced the
                    // previous map entry.
                    try {
                        listener.onDeviceUpdated(device, sourceIp);
                    } catch (Exception e) {
                        System.err.println("设备更新监听器异常: " + e.getMessage());
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("处理广播消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 清理过期设备
     */
    private void cleanupExpiredDevices() {
        // One timestamp serves the whole sweep; expiry needs strictly more than 30000 ms, e.g. a
        // device last heard at 1000 is kept when now is 31000 and dropped at 31001.
        long now = System.currentTimeMillis();
        Set<String> expiredDeviceIds = new HashSet<>();
        
        // 找出过期设备
        for (DiscoveredDevice device : discoveredDevices.values()) {
            // Since the sweep itself runs every 30 seconds, a silent device can stay listed for up
            // to about 60 seconds after its last message.
            if (now - device.getLastUpdateTime() > DEVICE_TIMEOUT_MS) {
                expiredDeviceIds.add(device.getDeviceId());
            }
        }
        
        // 移除过期设备
        for (String deviceId : expiredDeviceIds) {
            // 只移除仍然过期的条目：检查后刚收到广播的设备已被新条目替换
            DiscoveredDevice device = discoveredDevices.get(deviceId);
            if (device != null && now - device.getLastUpdateTime() > DEVICE_TIMEOUT_MS
                    && discoveredDevices.remove(deviceId, device)) {
                // 触发离线事件
                for (DeviceDiscoveryListener listener : listeners) {
                    try {
                        // Listeners get the removed object with its last known data, and they run
                        // on the scheduler thread, not the receiver thread.
                        listener.onDeviceOffline(device);
                    } catch (Exception e) {
                        System.err.println("设备离线监听器异常: " + e.getMessage());
                    }
                }
                
                System.out.println("设备离线: " + device.getDeviceName() + " (ID: " + device.getDeviceId() + ")");
            }
        }
    }
    
    /**
     * 收集所有网络接口信息
     */
    private List<DiscoveredDevice.NetworkInterface> collectNetworkInterfaces() {
        // The result has one entry per IPv4 address, not per interface, so an adapter with two
        // IPv4 addresses yields two entries sharing name, MAC and priority.
        List<DiscoveredDevice.NetworkInterface> result = new ArrayList<>();
        
        try {
            Enumeration<java.net.NetworkInterface> netInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                java.net.NetworkInterface netInterface = netInterfaces.nextElement();
                
                // 跳过未启用接口、回环接口和虚拟接口
                if (!netInterface.isUp() || netInterface.isLoopback() || netInterface.isVirtual()) {
                    continue;
                }
                
                // 获取MAC地址
                byte[] hardwareAddress = netInterface.getHardwareAddress();
                String macAddress = null;
                if (hardwareAddress != null) {
                    macAddress = formatMacAddress(hardwareAddress);
                }
                
                // 计算接口优先级（按名称判断）
                int priority = calculateInterfacePriority(netInterface);
                
                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    
                    // 只处理IPv4地址
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        String ipAddress = address.getHostAddress();
                        
                        // 获取子网掩码
                        String subnetMask = getSubnetMask(netInterface, address);
                        
                        DiscoveredDevice.NetworkInterface iface = new DiscoveredDevice.NetworkInterface();
                        iface.setName(netInterface.getName());
                        iface.setIpAddress(ipAddress);
                        iface.setMacAddress(macAddress);
                        iface.setPriority(priority);
                        iface.setSubnetMask(subnetMask);
                        
                        result.add(iface);
                    }
                }
            }
        } catch (Exception e) {
            // An error midway still returns the entries collected before it, possibly none.
            System.err.println("获取网络接口信息失败: " + e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * 格式化MAC地址
     */
    private String formatMacAddress(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // %02X prints each byte as two unsigned hex digits and a colon follows every byte but
            // the last: bytes 0x00, 0x1A, 0xFF give 00:1A:FF.
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
        }
        return sb.toString();
    }
    
    /**
     * 计算接口优先级
     */
    private int calculateInterfacePriority(java.net.NetworkInterface netInterface) {
        // Rules are tried in order and the first match wins, so ens33 or enp0s3 get 10 through the
        // en prefix, tun0 gets 50, docker0 gets 40, and a name matching none, such as bond0, gets
        // 30.
        String name = netInterface.getName().toLowerCase();
        
        // 有线接口优先
        if (name.startsWith("eth") || name.startsWith("en") || name.contains("ethernet")) {
            return 10;
        }
        
        // 无线接口次之
        if (name.startsWith("wlan") || name.contains("wireless") || name.contains("wifi")) {
            return 20;
        }
        
        // VPN或隧道接口最低
        if (name.contains("tun") || name.contains("tap") || name.contains("vpn")) {
            return 50;
        }
        
        // 虚拟接口
        if (name.contains("virt") || name.contains("docker") || name.contains("vmnet")) {
            return 40;
        }
        
        // 其他接口
        return 30;
    }
    
    /**
     * 获取子网掩码
     */
    private String getSubnetMask(java.net.NetworkInterface netInterface, InetAddress ipAddress) {
        try {
            // Finds the InterfaceAddress whose address equals the given one to read its prefix
            // length.
            List<InterfaceAddress> interfaceAddresses = netInterface.getInterfaceAddresses();
            for (InterfaceAddress address : interfaceAddresses) {
                if (address.getAddress().equals(ipAddress)) {
                    int prefixLength = address.getNetworkPrefixLength();
                    return prefixLengthToSubnetMask(prefixLength);
                }
            }
        } catch (Exception e) {
            // 忽略
        }
        
        // Reached when no entry matches or the lookup fails; the /24 default then also decides the
        // subnet-directed broadcast address.
        return "255.255.255.0"; // 默认子网掩码
    }
    
    /**
     * 将前缀长度转换为子网掩码
     */
    private String prefixLengthToSubnetMask(int length) {
        int mask = 0xffffffff << (32 - length);
        return String.format("%d.%d.%d.%d", 
                (mask >>> 24) & 0xff,
                (mask >>> 16) & 0xff, 
                (mask >>> 8) & 0xff, 
                mask & 0xff);
    }
    
    /**
     * 获取广播地址
     */
    private String getBroadcastAddress(String ipAddress, String subnetMask) {
        try {
            byte[] ipBytes = InetAddress.getByName(ipAddress).getAddress();
            byte[] maskBytes = InetAddress.getByName(subnetMask).getAddress();
            byte[] broadcastBytes = new byte[4];
            
            for (int i = 0; i < 4; i++) {
                broadcastBytes[i] = (byte) (ipBytes[i] | ~maskBytes[i]);
            }
            
            return InetAddress.getByAddress(broadcastBytes).getHostAddress();
        } catch (Exception e) {
            // Any failure, such as an unparsable address, returns the limited broadcast address,
            // which broadcastDeviceInfo then skips.
            return "255.255.255.255"; // 默认全网广播
        }
    }
    
    /**
     * 序列化设备信息为JSON字符串
     */
    private String serializeDeviceInfo(DiscoveredDevice device) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        
        // 基本信息
        sb.append("\"deviceId\":\"").append(escape(device.getDeviceId())).append("\",");
        sb.append("\"deviceName\":\"").append(escape(device.getDeviceName())).append("\",");
        sb.append("\"tcpServicePort\":").append(device.getTcpServicePort()).append(",");
        
        // 网络接口列表
        sb.append("\"networkInterfaces\":[");
        // Commas go only between elements; the optional macAddress carries its own trailing comma
        // and subnetMask its own leading one, with the always-present priority between them
        // keeping each object well-formed.
        for (int i = 0; i < device.getNetworkInterfaces().size(); i++) {
            DiscoveredDevice.NetworkInterface iface = device.getNetworkInterfaces().get(i);
            sb.append("{");
            sb.append("\"name\":\"").append(escape(iface.getName())).append("\",");
            sb.append("\"ipAddress\":\"").append(escape(iface.getIpAddress())).append("\",");
            if (iface.getMacAddress() != null) {
                sb.append("\"macAddress\":\"").append(escape(iface.getMacAddress())).append("\",");
            }
            sb.append("\"priority\":").append(iface.getPriority());
            if (iface.getSubnetMask() != null) {
                sb.append(",\"subnetMask\":\"").append(escape(iface.getSubnetMask())).append("\"");
            }
            sb.append("}");
            
            if (i < device.getNetworkInterfaces().size() - 1) {
                sb.append(",");
            }
        }
        sb.append("],");
        
        // 附加信息
        sb.append("\"additionalInfo\":{");
        // Entry sets have no index, so this counter decides whether a comma follows; an empty map
        // yields {}.
        int idx = 0;
        for (Map.Entry<String, String> entry : device.getAdditionalInfo().entrySet()) {
            sb.append("\"").append(escape(entry.getKey())).append("\":\"")
              .append(escape(entry.getValue())).append("\"");
            if (idx < device.getAdditionalInfo().size() - 1) {
                sb.append(",");
            }
            idx++;
        }
        sb.append("}");
        
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * 反序列化设备信息
     */
    private DiscoveredDevice deserializeDeviceInfo(String json) {
        // Fields are picked out with regular expressions rather than a JSON parser, and any that
        // fail to match keep their defaults: null strings, port 0, an empty interface list and an
        // empty map.
        DiscoveredDevice device = new DiscoveredDevice();
        
        // 解析基本信息
        try {
            // 解析设备ID
            String deviceIdRegex = "\"deviceId\":\"([^\"]+)\"";
            Pattern pattern = Pattern.compile(deviceIdRegex);
            Matcher matcher = pattern.matcher(json);
            // find takes the first occurrence in the whole message, which is the top-level field
            // because the serializer writes it before any nested object.
            if (matcher.find()) {
                device.setDeviceId(matcher.group(1));
            }
            
            // 解析设备名称
            String deviceNameRegex = "\"deviceName\":\"([^\"]+)\"";
            pattern = Pattern.compile(deviceNameRegex);
            matcher = pattern.matcher(json);
            if (matcher.find()) {
                device.setDeviceName(matcher.group(1));
            }
            
            // 解析TCP服务端口
            String tcpPortRegex = "\"tcpServicePort\":([0-9]+)";
            pattern = Pattern.compile(tcpPortRegex);
            matcher = pattern.matcher(json);
            if (matcher.find()) {
                // Digits beyond int range make parseInt throw; the catch below then returns the
                // device with only the fields parsed so far.
                device.setTcpServicePort(Integer.parseInt(matcher.group(1)));
            }
            
            // 解析网络接口列表
            String interfacesJson = extractJsonArray(json, "networkInterfaces");
            if (interfacesJson != null) {
                List<DiscoveredDevice.NetworkInterface> interfaces = new ArrayList<>();
                
                // Each element is parsed as its own substring, so a name or ipAddress regex cannot
                // pick up a value from a neighbouring interface.
                List<String> interfaceObjs = splitJsonArray(interfacesJson);
                for (String ifaceJson : interfaceObjs) {
                    DiscoveredDevice.NetworkInterface iface = new DiscoveredDevice.NetworkInterface();
                    
                    // 解析接口属性
                    pattern = Pattern.compile("\"name\":\"([^\"]+)\"");
                    matcher = pattern.matcher(ifaceJson);
                    if (matcher.find()) {
                        iface.setName(matcher.group(1));
                    }
                    
                    pattern = Pattern.compile("\"ipAddress\":\"([^\"]+)\"");
                    matcher = pattern.matcher(ifaceJson);
                    if (matcher.find()) {
                        iface.setIpAddress(matcher.group(1));
                    }
                    
                    pattern = Pattern.compile("\"macAddress\":\"([^\"]+)\"");
                    matcher = pattern.matcher(ifaceJson);
                    if (matcher.find()) {
                        iface.setMacAddress(matcher.group(1));
                    }
                    
                    pattern = Pattern.compile("\"priority\":([0-9]+)");
                    matcher = pattern.matcher(ifaceJson);
                    if (matcher.find()) {
                        // Only unsigned digits match, so a negative priority would be left at 0.
                        iface.setPriority(Integer.parseInt(matcher.group(1)));
                    }
                    
                    pattern = Pattern.compile("\"subnetMask\":\"([^\"]+)\"");
                    matcher = pattern.matcher(ifaceJson);
                    if (matcher.find()) {
                        iface.setSubnetMask(matcher.group(1));
                    }
                    
                    interfaces.add(iface);
                }
                
                device.setNetworkInterfaces(interfaces);
            }
            
            // 解析附加信息
            String additionalInfoJson = extractJsonObject(json, "additionalInfo");
            if (additionalInfoJson != null) {
                Map<String, String> additionalInfo = new HashMap<>();
                // Matches each quoted key and value in the additionalInfo body; values may be
                // zero-length while keys need at least one character.
                pattern = Pattern.compile("\"([^\"]+)\":\"([^\"]*)\"");
                matcher = pattern.matcher(additionalInfoJson);
                while (matcher.find()) {
                    additionalInfo.put(matcher.group(1), matcher.group(2));
                }
                device.setAdditionalInfo(additionalInfo);
            }
        } catch (Exception e) {
            // Logged and swallowed, so processMessage always gets a device object back.
            System.err.println("解析设备信息失败: " + e.getMessage());
            e.printStackTrace();
        }
        
        return device;
    }
    
    /**
     * 从JSON中提取数组字符串
     */
    private String extractJsonArray(String json, String arrayName) {
        // Looks for the key with a colon directly followed by [, the compact form the serializer
        // writes; a missing key returns null and the device keeps its empty list.
        int start = json.indexOf("\"" + arrayName + "\":[");
        if (start == -1) {
            return null;
        }
        
        start = json.indexOf('[', start);
        if (start == -1) {
            return null;
        }
        
        int depth = 1;
        int end = start + 1;
        
        // Counts nesting until the matching ] brings depth to zero, leaving end one past it; for
        // "a":[x] the substring drops both brackets and returns x, and nothing between the
        // brackets yields no elements later.
        while (depth > 0 && end < json.length()) {
            char c = json.charAt(end);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            end++;
        }
        
        // Running off the end of the text before depth reaches zero means the array is cut off,
        // for instance by a truncated datagram, so null is returned.
        if (depth != 0) {
            return null;
        }
        
        return json.substring(start + 1, end - 1);
    }
    
    /**
     * 从JSON中提取对象字符串
     */
    private String extractJsonObject(String json, String objectName) {
        // Same depth scan as extractJsonArray but with braces; used for the additionalInfo object.
        int start = json.indexOf("\"" + objectName + "\":{");
        if (start == -1) {
            return null;
        }
        
        start = json.indexOf('{', start);
        if (start == -1) {
            return null;
        }
        
        int depth = 1;
        int end = start + 1;
        
        while (depth > 0 && end < json.length()) {
            char c = json.charAt(end);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            }
            end++;
        }
        
        if (depth != 0) {
            return null;
        }
        
        return json.substring(start + 1, end - 1);
    }
    
    /**
     * 分割JSON数组为对象列表
     */
    private List<String> splitJsonArray(String arrayJson) {
        // Splits on brace depth only: characters outside top-level objects, including the
        // separating commas, are skipped, so {a},{b} yields the two strings {a} and {b}, each with
        // its braces.
        List<String> result = new ArrayList<>();
        int start = 0;
        int depth = 0;
        
        for (int i = 0; i < arrayJson.length(); i++) {
            char c = arrayJson.charAt(i);
            
            if (c == '{') {
                if (depth == 0) {
                    start = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    result.add(arrayJson.substring(start, i + 1));
                }
            }
        }
        
        return result;
    }
    
    /**
     * 转义JSON字符串
     */
    private String escape(String s) {
        // A null field is written as an empty quoted value rather than JSON null.
        if (s == null) {
            return "";
        }
        // Backslash is replaced first; doing it after the quote step would double the backslashes
        // that step adds.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
    
    /**
     * 连接管理器 - 负责按优先级尝试所有可能的IP组合
     */
    public static class ConnectionManager {
        // 连接超时时间（毫秒）
        private final int connectionTimeout;
        
        /**
         * 连接结果
         */
        public static class ConnectionResult {
            private final boolean success;
            private final String localIp;
            private final String remoteIp;
            private final int remotePort;
            /**
             * Milliseconds from just before the socket was created until connect returned; 0 on
             * failure.
             */
            private final long connectTimeMs;
            /**
             * Connected socket on success, null on failure; the caller owns it and must close it.
             */
            private final Socket socket;
            
            public ConnectionResult(boolean success, String localIp, String remoteIp, 
                                   int remotePort, long connectTimeMs, Socket socket) {
                this.success = success;
                this.localIp = localIp;
                this.remoteIp = remoteIp;
                this.remotePort = remotePort;
                this.connectTimeMs = connectTimeMs;
                this.socket = socket;
            }
            
            public boolean isSuccess() {
                return success;
            }
            
            public String getLocalIp() {
                return localIp;
            }
            
            public String getRemoteIp() {
                return remoteIp;
            }
            
            public int getRemotePort() {
                return remotePort;
            }
            
            public long getConnectTimeMs() {
                return connectTimeMs;
            }
            
            public Socket getSocket() {
                return socket;
            }
            
            @Override
            public String toString() {
                return "ConnectionResult{" +
                        "success=" + success +
                        ", localIp='" + localIp + '\'' +
                        ", remoteIp='" + remoteIp + '\'' +
                        ", remotePort=" + remotePort +
                        ", connectTime=" + connectTimeMs + "ms" +
                        '}';
            }
        }
        
        /**
         * 创建连接管理器
         * @param connectionTimeout 连接超时时间（毫秒）
         */
        public ConnectionManager(int connectionTimeout) {
            // Passed to Socket.connect for each attempt, where 0 would mean waiting without limit.
            this.connectionTimeout = connectionTimeout;
        }
        
        /**
         * 尝试连接到远程设备
         * @param localDeviceInfo 本地设备信息
         * @param remoteDeviceInfo 远程设备信息
         * @param sourceIp 消息来源IP
         * @return 连接结果
         */
        public ConnectionResult connectToDevice(DiscoveredDevice localDeviceInfo, 
                                               DiscoveredDevice remoteDeviceInfo,
                                               String sourceIp) {
            // 生成所有可能的IP组合并按优先级排序
            List<IpPair> ipPairs = findPossibleIpPairs(localDeviceInfo, remoteDeviceInfo, sourceIp);
            
            // 逐一尝试连接
            for (IpPair pair : ipPairs) {
                // Pairs are tried one after another, so with n pairs the worst case takes about n
                // times the connect timeout; the first success wins and later pairs are never
                // tried.
                ConnectionResult result = tryConnect(pair.localIp, pair.remoteIp, remoteDeviceInfo.getTcpServicePort());
                if (result.isSuccess()) {
                    return result;
                }
            }
            
            // On total failure the IPs are null and the time 0; only the port is filled in.
            return new ConnectionResult(false, null, null, remoteDeviceInfo.getTcpServicePort(), 0, null);
        }
        
        /**
         * 查找所有可能的IP组合并按优先级排序
         */
        private List<IpPair> findPossibleIpPairs(DiscoveredDevice localDevice, 
                                               DiscoveredDevice remoteDevice,
                                               String sourceIp) {
            // Lower numbers are tried first: 10 for the broadcast source address, 20 for the same
            // /24, 30 for the same /16, 40 for any other pair.
            List<IpPair> result = new ArrayList<>();
            
            // 优先级1: 如果有广播消息来源IP，从本机找到第一个可与之直接通信的接口
            if (sourceIp != null) {
                for (DiscoveredDevice.NetworkInterface localIface : localDevice.getNetworkInterfaces()) {
                    // Uses the local interface's own mask, so the source address is paired only
                    // with an interface that shares its subnet.
                    if (isSameSubnet(localIface.getIpAddress(), sourceIp, localIface.getSubnetMask())) {
                        result.add(new IpPair(localIface.getIpAddress(), sourceIp, 10));
                        // Only the first matching local interface is paired with the source
                        // address.
                        break;
                    }
                }
            }
            
            // 优先级2: 在同一子网的接口对
            for (DiscoveredDevice.NetworkInterface localIface : localDevice.getNetworkInterfaces()) {
                for (DiscoveredDevice.NetworkInterface remoteIface : remoteDevice.getNetworkInterfaces()) {
                    if (isSameSubnet(localIface.getIpAddress(), remoteIface.getIpAddress(), "255.255.255.0")) {
                        result.add(new IpPair(localIface.getIpAddress(), remoteIface.getIpAddress(), 20));
                    } else if (isSameSubnet(localIface.getIpAddress(), remoteIface.getIpAddress(), "255.255.0.0")) {
                        result.add(new IpPair(localIface.getIpAddress(), remoteIface.getIpAddress(), 30));
                    }
                }
            }
            
            // 优先级3: 所有可能的接口组合
            for (DiscoveredDevice.NetworkInterface localIface : localDevice.getNetworkInterfaces()) {
                for (DiscoveredDevice.NetworkInterface remoteIface : remoteDevice.getNetworkInterfaces()) {
                    // 避免重复添加
                    boolean exists = result.stream()
                            .anyMatch(p -> p.localIp.equals(localIface.getIpAddress()) && 
                                          p.remoteIp.equals(remoteIface.getIpAddress()));
                    if (!exists) {
                        result.add(new IpPair(localIface.getIpAddress(), remoteIface.getIpAddress(), 40));
                    }
                }
            }
            
            // 按优先级排序
            result.sort(Comparator.comparingInt(p -> p.priority));
            // List.sort is stable, so pairs with equal priority keep the local-then-remote
            // interface order in which they were added.
            return result;
        }
        
        /**
         * 尝试连接
         */
        private ConnectionResult tryConnect(String localIp, String remoteIp, int remotePort) {
            System.out.println("尝试连接: " + localIp + " -> " + remoteIp + ":" + remotePort);
            
            Socket socket = null;
            try {
                // 创建本地和远程地址
                InetAddress localAddr = InetAddress.getByName(localIp);
                InetAddress remoteAddr = InetAddress.getByName(remoteIp);
                
                // Timing starts before the socket is created and bound; binding to localIp with
                // port 0 picks a free local port and makes the connection leave from that address,
                // and connect gives up after connectionTimeout milliseconds.
                long startTime = System.currentTimeMillis();
                
                // 创建Socket
                socket = new Socket();
                
                // 绑定本地地址
                socket.bind(new InetSocketAddress(localAddr, 0));
                
                // 连接远程地址（带超时）
                socket.connect(new InetSocketAddress(remoteAddr, remotePort), connectionTimeout);
                
                long connectTime = System.currentTimeMillis() - startTime;
                
                System.out.println("连接成功: " + localIp + " -> " + remoteIp + ":" + remotePort 
                        + " (" + connectTime + "ms)");
                
                // Ownership of the open socket moves to the caller through the result.
                return new ConnectionResult(true, localIp, remoteIp, remotePort, connectTime, socket);
            } catch (Exception e) {
                // 释放未连接成功的Socket
                if (socket != null) {
                    try {
                        // A failed bind or connect would otherwise leave the socket open; close
                        // errors are ignored since the attempt has already failed.
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                System.out.println("连接失败: " + localIp + " -> " + remoteIp + ":" + remotePort 
                        + " (" + e.getMessage() + ")");
                return new ConnectionResult(false, localIp, remoteIp, remotePort, 0, null);
            }
        }
        
        /**
         * 判断两个IP是否在同一子网
         */
        private boolean isSameSubnet(String ip1, String ip2, String subnetMask) {
            // Same byte-wise mask comparison as DiscoveredDevice.isInSameSubnet; unparsable input
            // or mixed address lengths count as different subnets.
            try {
                byte[] addr1 = InetAddress.getByName(ip1).getAddress();
                byte[] addr2 = InetAddress.getByName(ip2).getAddress();
                byte[] mask = InetAddress.getByName(subnetMask).getAddress();
                
                if (addr1.length != addr2.length || addr1.length != mask.length) {
                    return false;
                }
                
                for (int i = 0; i < addr1.length; i++) {
                    if ((addr1[i] & mask[i]) != (addr2[i] & mask[i])) {
                        return false;
                    }
                }
                
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        
        /**
         * IP组合
         */
        private static class IpPair {
            final String localIp;
            final String remoteIp;
            /**
             * Sort key for findPossibleIpPairs; smaller values are tried first.
             */
            final int priority;
            
            IpPair(String localIp, String remoteIp, int priority) {
                this.localIp = localIp;
                this.remoteIp = remoteIp;
                this.priority = priority;
            }
        }
    }
    
    /**
     * 启动示例
     */
    public static void main(String[] args) {
        // Console demo: the first argument sets the device name, the second the advertised TCP
        // port, then commands run until exit or end of input.
        try {
            // 解析命令行参数
            String deviceName = "Device-" + new Random().nextInt(1000);
            // Default service port when no second argument is given or it is not a number.
            int tcpPort = 8080;
            
            if (args.length > 0) {
                deviceName = args[0];
            }
            
            if (args.length > 1) {
                try {
                    tcpPort = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    System.err.println("无效的端口号: " + args[1]);
                }
            }
            
            // 创建广播发现服务
            Test02_BroadcastDiscovery discovery = new Test02_BroadcastDiscovery(deviceName, tcpPort);
            
            // 添加设备发现监听器
            discovery.addDeviceDiscoveryListener(new DeviceDiscoveryListener() {
                @Override
                public void onDeviceDiscovered(DiscoveredDevice device, String sourceIp) {
                    System.out.println("发现新设备: " + device.getDeviceName());
                    System.out.println("  设备ID: " + device.getDeviceId());
                    System.out.println("  IP地址列表: " + device.getAllIpAddresses());
                    System.out.println("  TCP服务端口: " + device.getTcpServicePort());
                }
                
                @Override
                public void onDeviceUpdated(DiscoveredDevice device, String sourceIp) {
                    System.out.println("设备更新: " + device.getDeviceName());
                    System.out.println("  IP地址列表: " + device.getAllIpAddresses());
                }
                
                @Override
                public void onDeviceOffline(DiscoveredDevice device) {
                    System.out.println("设备离线: " + device.getDeviceName());
                }
            });
            
            // 启动服务
            discovery.start();
            
            System.out.println("设备 '" + deviceName + "' 已启动，TCP端口: " + tcpPort);
            
            // 创建连接管理器，用于测试IP连接
            ConnectionManager connectionManager = new ConnectionManager(5000);
            
            // 等待用户输入以测试连接
            Scanner scanner = new Scanner(System.in);
            System.out.println("\n命令: list, connect <id>, refresh, exit");
            
            // Local loop flag, separate from the service's running field.
            boolean running = true;
            while (running) {
                System.out.print("> ");
                // 标准输入结束时按 exit 处理，确保服务被关闭
                String command = scanner.hasNextLine() ? scanner.nextLine().trim() : "exit";
                
                if (command.equals("list")) {
                    // 列出所有发现的设备
                    List<DiscoveredDevice> devices = discovery.getDiscoveredDevices();
                    System.out.println("发现的设备 (" + devices.size() + "):");
                    for (DiscoveredDevice device : devices) {
                        System.out.println(device.getDeviceId() + ": " + device.getDeviceName());
                        System.out.println("  IP地址: " + device.getAllIpAddresses());
                        System.out.println("  TCP端口: " + device.getTcpServicePort());
                    }
                } else if (command.startsWith("connect ")) {
                    // 尝试连接到指定设备
                    String deviceId = command.substring("connect ".length()).trim();
                    // IDs come from the list command output; an expired or unknown ID prints a
                    // message and returns to the prompt.
                    DiscoveredDevice device = discovery.getDevice(deviceId);
                    
                    if (device == null) {
                        System.out.println("未找到设备: " + deviceId);
                        continue;
                    }
                    
                    System.out.println("尝试连接到设备: " + device.getDeviceName());
                    
                    // 尝试连接
                    DiscoveredDevice localDevice = new DiscoveredDevice();
                    // The local side carries only its current interfaces; with sourceIp null,
                    // connectToDevice skips the source-address tier and relies on subnet matching
                    // alone.
                    localDevice.setNetworkInterfaces(discovery.collectNetworkInterfaces());
                    
                    ConnectionManager.ConnectionResult result = 
                            connectionManager.connectToDevice(localDevice, device, null);
                    
                    if (result.isSuccess()) {
                        System.out.println("连接成功! " + result);
                        
                        // try-with-resources closes the socket on every path, including when
                        // sending or reading fails; the explicit close below only makes that
                        // happen earlier.
                        try (Socket socket = result.getSocket()) {
                            // 读取响应最多等待连接超时时间
                            socket.setSoTimeout(5000);
                            // 发送一条测试消息
                            OutputStream out = socket.getOutputStream();
                            String message = "Hello from " + deviceName + "!";
                            // Platform default charset, and no length prefix or delimiter is sent,
                            // so the peer sees only the raw bytes.
                            out.write(message.getBytes());
                            out.flush();
                            System.out.println("发送测试消息: " + message);
                            
                            // 尝试读取响应
                            InputStream in = socket.getInputStream();
                            byte[] buffer = new byte[1024];
                            // Reads a single chunk of at most 1024 bytes, waiting up to the
                            // 5-second timeout; a timeout throws and is reported below, and -1 at
                            // end of stream prints nothing.
                            int bytesRead = in.read(buffer);
                            if (bytesRead > 0) {
                                String response = new String(buffer, 0, bytesRead);
                                System.out.println("收到响应: " + response);
                            }
                            
                            // 关闭连接
                            socket.close();
                        } catch (Exception e) {
                            System.err.println("通信错误: " + e.getMessage());
                        }
                    } else {
                        System.out.println("连接失败: 所有IP对均无法连接");
                    }
                } else if (command.equals("refresh")) {
                    // 刷新设备发现
                    discovery.refreshDiscovery();
                    System.out.println("已刷新设备发现");
                } else if (command.equals("exit")) {
                    running = false;
                } else if (!command.isEmpty()) {
                    // Blank lines are ignored; anything else unrecognized prints the command list.
                    System.out.println("未知命令: " + command);
                    System.out.println("可用命令: list, connect <id>, refresh, exit");
                }
            }
            
            // 关闭服务
            discovery.stop();
            System.out.println("程序已退出");
            
        } catch (Exception e) {
            System.err.println("程序异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
