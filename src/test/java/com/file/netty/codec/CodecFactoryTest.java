/*
 * Sends messages through the real client codec on an EmbeddedChannel and reads the resulting bytes
 * twice: once with a RelayMessageDecoder that deserializes without decrypting, as a relay would,
 * and once with a second client pipeline, as the receiver would. The tests check that data
 * messages arrive encrypted and are decrypted only with the same password, that control messages
 * and unencrypted mode stay readable, and that foreign classes are refused on every decoding path.
 */
package com.file.netty.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.file.netty.config.EncryptionConfig;
import com.file.netty.protocol.CompressedBatchManifestMessage;
import com.file.netty.protocol.EncryptedMessage;
import com.file.netty.protocol.FileChunkMessage;
import com.file.netty.protocol.Message;
import com.file.netty.protocol.MessageType;
import com.file.netty.protocol.TransferAckMessage;
import com.file.netty.utils.EncryptionUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 客户端编解码器：数据消息端到端加密，控制消息明文
 */
class CodecFactoryTest {

    private static final byte[] DATA = "secret file content".getBytes();

    @AfterEach
    void reset() {
        // EncryptionConfig is global static state, so each test restores the default afterwards to
        // keep the next one from using its password or switch.
        EncryptionConfig.resetToDefault();
    }

    private static EmbeddedChannel clientChannel() {
        EmbeddedChannel channel = new EmbeddedChannel();
        CodecFactory.addClientCodec(channel.pipeline());
        return channel;
    }

    private static ByteBuf encode(Message msg) {
        EmbeddedChannel channel = clientChannel();
        channel.writeOutbound(msg);
        // The outbound result is the encoded ByteBuf as it would go over the wire.
        return channel.readOutbound();
    }

    /** 中继看到的消息：只反序列化不解密 */
    private static Message asSeenByRelay(ByteBuf bytes) {
        EmbeddedChannel relay = new EmbeddedChannel(new RelayMessageDecoder());
        // retainedDuplicate gives each reader its own index and reference, so the same bytes can
        // be decoded by the relay and again by the receiver.
        relay.writeInbound(bytes.retainedDuplicate());
        return relay.readInbound();
    }

    private static Message receive(ByteBuf bytes) {
        EmbeddedChannel channel = clientChannel();
        channel.writeInbound(bytes.retainedDuplicate());
        return channel.readInbound();
    }

    @Test
    void dataMessageIsEncryptedOnTheWireAndDecryptedWithTheSamePassword() {
        EncryptionConfig.setCustomPassword("p1");
        ByteBuf bytes = encode(new FileChunkMessage("s1", 3, DATA));

        // The relay sees only an EncryptedMessage, with the original type and session id readable.
        EncryptedMessage onWire = (EncryptedMessage) asSeenByRelay(bytes);
        assertEquals(MessageType.FILE_CHUNK, onWire.getOriginalType());
        assertEquals("s1", onWire.getSessionId());

        FileChunkMessage received = (FileChunkMessage) receive(bytes);
        assertEquals(3, received.getChunkIndex());
        assertArrayEquals(DATA, received.getData());
    }

    @Test
    void dataMessageStaysEncryptedWithAnotherPassword() {
        EncryptionConfig.setCustomPassword("p1");
        ByteBuf bytes = encode(new FileChunkMessage("s1", 0, DATA));

        EncryptionConfig.setCustomPassword("p2");
        // With the wrong key the client pipeline passes the EncryptedMessage through instead of
        // throwing.
        assertTrue(receive(bytes) instanceof EncryptedMessage);
    }

    @Test
    void batchManifestIsEncryptedOnTheWire() {
        // No custom password is set here, so this checks that the default key also encrypts batch
        // manifests.
        ByteBuf bytes = encode(new CompressedBatchManifestMessage("s1", 1, "batch_1", new ArrayList<>(), 1, 1));
        EncryptedMessage onWire = (EncryptedMessage) asSeenByRelay(bytes);
        assertEquals(MessageType.COMPRESSED_BATCH_MANIFEST, onWire.getOriginalType());
    }

    @Test
    void objectsOutsideTheProtocolAreRefusedByEveryDecoder() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(new File("x"));
        }
        byte[] foreign = bos.toByteArray();
        // Frames the foreign bytes with a 4-byte length prefix, the framing the decoders under
        // test accept.
        ByteBuf framed = Unpooled.buffer().writeInt(foreign.length).writeBytes(foreign);

        // Both the client decoder and the relay decoder wrap the filter's InvalidClassException in
        // a DecoderException.
        DecoderException client = assertThrows(DecoderException.class, () -> clientChannel().writeInbound(framed.retainedDuplicate()));
        assertTrue(client.getCause() instanceof InvalidClassException, client.toString());
        DecoderException relay = assertThrows(DecoderException.class,
                () -> new EmbeddedChannel(new RelayMessageDecoder()).writeInbound(framed.retainedDuplicate()));
        assertTrue(relay.getCause() instanceof InvalidClassException, relay.toString());

        // The foreign bytes are sealed with the default key so decryption itself succeeds and only
        // the class filter can reject them.
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, EncryptionUtils.getDefaultKey(), new GCMParameterSpec(128, iv));
        EncryptedMessage sealed = new EncryptedMessage("s1", MessageType.FILE_CHUNK, cipher.doFinal(foreign), iv);
        assertThrows(InvalidClassException.class, () -> EncryptionUtils.decryptMessage(sealed, EncryptionUtils.getDefaultKey()));
    }

    @Test
    void controlMessageIsNotEncrypted() {
        // A TRANSFER_ACK reaches the relay as its own type, not wrapped.
        Message onWire = asSeenByRelay(encode(new TransferAckMessage("s1")));
        assertEquals(MessageType.TRANSFER_ACK, onWire.getType());
    }

    @Test
    void nothingIsEncryptedWhenEncryptionIsOff() {
        // With encryption off, the relay can read the chunk bytes directly.
        EncryptionConfig.setEncryptionEnabled(false);
        FileChunkMessage onWire = (FileChunkMessage) asSeenByRelay(encode(new FileChunkMessage("s1", 0, DATA)));
        assertArrayEquals(DATA, onWire.getData());
    }
}
