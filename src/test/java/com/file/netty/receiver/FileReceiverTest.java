/*
 * Passes a FileInfoMessage whose name climbs out of the save directory straight into
 * FileReceiver.handleMessage, using an EmbeddedChannel as the connection. It expects an
 * IOException and no file beside the save directory.
 */
package com.file.netty.receiver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.file.netty.protocol.FileInfoMessage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 单文件接收：文件名不能指向保存目录之外
 */
class FileReceiverTest {

    @TempDir
    Path tmp;

    @Test
    void fileNameOutsideTheSaveDirectoryIsRefused() throws Exception {
        Path saveDir = Files.createDirectories(tmp.resolve("save"));
        FileReceiver receiver = new FileReceiver("127.0.0.1", 0, saveDir.toString(), false);
        // Gives the receiver a connection and session id s1 without any network, so handleMessage
        // can be called directly.
        receiver.setExistingConnection(new EmbeddedChannel(), "s1");

        assertThrows(IOException.class,
                () -> receiver.handleMessage(new FileInfoMessage("s1", "../evil.bin", 10, 1, 256, null)));
        // save/../evil.bin would resolve to tmp/evil.bin, which must not have been created.
        assertFalse(Files.exists(tmp.resolve("evil.bin")));
    }
}
