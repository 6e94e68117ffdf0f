/*
 * Starts one RelayServer on a free port in a background thread and drives it from plain Netty
 * clients. Each client uses the client codec and drops every decoded message into a per-test
 * BlockingQueue. Each test registers a sender under a code and joins a receiver with the same
 * code. It then checks the relay's replies and that messages pass between the two ends. Every test
 * uses its own code on the one shared relay.
 */
package com.file.netty.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.file.netty.codec.CodecFactory;
import com.file.netty.config.EncryptionConfig;
import com.file.netty.protocol.BatchFileInfoMessage;
import com.file.netty.protocol.FileInfoMessage;
import com.file.netty.protocol.JoinMessage;
import com.file.netty.protocol.JoinResultMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageType;
import com.file.netty.protocol.RegisterMessage;
import com.file.netty.protocol.TransferAckMessage;
import com.file.netty.receiver.FolderReceiver;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 中继服务器：注册、加入、双向转发
 */
class RelayServerTest {

    /**
     * Chosen once in startRelay and read by connect in every test.
     */
    private static int port;
    /**
     * A single event loop thread serves the client channels of all tests and is shut down after
     * the last test.
     */
    private static EventLoopGroup group = new NioEventLoopGroup(1);

    @BeforeAll
    static void startRelay() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the relay can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // start runs on its own thread while the test setup returns; connect retries until the
        // relay accepts connections.
        Thread relayThread = new Thread(() -> {
            try {
                new RelayServer(port).start();
            } catch (InterruptedException ignored) {
            }
        });
        // Daemon thread, so the relay does not keep the JVM alive after the tests end.
        relayThread.setDaemon(true);
        relayThread.start();
    }

    @AfterAll
    static void stopClients() {
        group.shutdownGracefully();
    }

    /**
     * Opens a client channel to the relay; each decoded Message is added to inbox on the event
     * loop thread, and the test thread takes it with next.
     */
    private Channel connect(BlockingQueue<Message> inbox) throws Exception {
        Bootstrap b = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        CodecFactory.addClientCodec(ch.pipeline());
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<Message>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, Message msg) {
                                inbox.add(msg);
                            }
                        });
                    }
                });
        // Up to 51 attempts 100 ms apart, about 5 seconds, to cover the time before the relay
        // listens; the failure at i == 50 is rethrown.
        for (int i = 0; ; i++) {
            try {
                return b.connect("127.0.0.1", port).sync().channel();
            } catch (Exception e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Waits at most 5 seconds for the next message and fails the test on timeout instead of
     * blocking forever.
     */
    private static Message next(BlockingQueue<Message> inbox) throws InterruptedException {
        Message msg = inbox.poll(5, TimeUnit.SECONDS);
        assertTrue(msg != null, "超时未收到消息");
        return msg;
    }

    @Test
    void senderAndReceiverArePairedAndMessagesAreForwardedBothWays() throws Exception {
        BlockingQueue<Message> senderInbox = new LinkedBlockingQueue<>();
        BlockingQueue<Message> receiverInbox = new LinkedBlockingQueue<>();
        Channel sender = connect(senderInbox);
        // The sender registers first and gets REGISTER_RESULT before any receiver joins.
        sender.writeAndFlush(new RegisterMessage("code-1"));
        assertEquals(MessageType.REGISTER_RESULT, next(senderInbox).getType());

        Channel receiver = connect(receiverInbox);
        receiver.writeAndFlush(new JoinMessage("code-1"));
        // A successful join is reported to both ends: the receiver's queue gets a
        // JoinResultMessage, and so does the sender's.
        assertTrue(((JoinResultMessage) next(receiverInbox)).isSuccess());
        assertTrue(((JoinResultMessage) next(senderInbox)).isSuccess());

        // The file info is forwarded unchanged: name a.bin and md5 abc arrive at the receiver.
        sender.writeAndFlush(new FileInfoMessage("code-1", "a.bin", 10, 1, 256, "abc"));
        FileInfoMessage info = (FileInfoMessage) next(receiverInbox);
        assertEquals("a.bin", info.getFileName());
        assertEquals("abc", info.getMd5());

        // Forwarding also works the other way: the receiver's ack reaches the sender.
        receiver.writeAndFlush(new TransferAckMessage("code-1"));
        assertEquals(MessageType.TRANSFER_ACK, next(senderInbox).getType());
    }

    @Test
    void batchFileInfoIsForwardedToTheReceiverWithoutEncryption() throws Exception {
        // EncryptionConfig is static, shared state; it is switched off here and restored in
        // finally so later tests see the default.
        EncryptionConfig.setEncryptionEnabled(false);
        try {
            BlockingQueue<Message> senderInbox = new LinkedBlockingQueue<>();
            BlockingQueue<Message> receiverInbox = new LinkedBlockingQueue<>();
            Channel sender = connect(senderInbox);
            sender.writeAndFlush(new RegisterMessage("code-2"));
            // Only takes the REGISTER_RESULT so that it does not have to be checked again; the
            // join reply on the receiver queue is taken the same way.
            next(senderInbox);
            connect(receiverInbox).writeAndFlush(new JoinMessage("code-2"));
            next(receiverInbox);

            // An empty file list with batch id 7; the id must reach the receiver unchanged.
            sender.writeAndFlush(new BatchFileInfoMessage("code-2", new ArrayList<>(), 7));
            assertEquals(7, ((BatchFileInfoMessage) next(receiverInbox)).getBatchId());
        } finally {
            EncryptionConfig.resetToDefault();
        }
    }

    @Test
    void folderReceiverStartedOnItsOwnJoinsTheGivenSession() throws Exception {
        BlockingQueue<Message> senderInbox = new LinkedBlockingQueue<>();
        connect(senderInbox).writeAndFlush(new RegisterMessage("code-3"));
        next(senderInbox);

        // FolderReceiver gets host, port and code directly instead of a join sent by the test.
        FolderReceiver receiver = new FolderReceiver("127.0.0.1", port, "target", false, "code-3");
        Thread receiving = new Thread(() -> {
            try {
                receiver.start();
            } catch (Exception ignored) {
            }
        });
        // Daemon thread, so a receiver still waiting at the end does not keep the JVM alive.
        receiving.setDaemon(true);
        receiving.start();
        // The JoinResultMessage on the sender's queue shows that FolderReceiver joined code-3.
        assertTrue(((JoinResultMessage) next(senderInbox)).isSuccess());
    }

    @Test
    void joiningAnUnknownCodeIsRefused() throws Exception {
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        connect(inbox).writeAndFlush(new JoinMessage("no-such-code"));
        // No sender registered no-such-code, so the relay answers the join with a failed
        // JoinResultMessage.
        assertFalse(((JoinResultMessage) next(inbox)).isSuccess());
    }
}
