package com.file.netty.unified;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.file.netty.relay.RelayServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 端到端：发送端和接收端各自作为独立的 java 进程运行（广播只发往回环地址）
 */
class TransferEndToEndTest {

    /**
     * Captures the hex pairing code from the sender log, e.g. a line ending in 3fa9 gives 3fa9.
     */
    private static final Pattern CODE = Pattern.compile("配对码: ([0-9a-f]+)");

    @TempDir
    Path tmp;

    private Path sendDir;
    private Path receiveDir;
    /**
     * Extra environment for child processes; one test sets it to point both ends at a configured
     * relay.
     */
    private Map<String, String> env = Map.of();
    /**
     * Every started process, so killProcesses can stop those still running after a failed
     * assertion.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Fixed seed 7 makes the random file contents the same on every run.
     */
    private final Random random = new Random(7);

    /** 一次传输的结果 */
    private static class Run {
        int senderExit;
        int receiverExit;
        String senderOutput;
        String receiverOutput;
    }

    @BeforeEach
    void createDirs() throws IOException {
        sendDir = Files.createDirectories(tmp.resolve("send"));
        receiveDir = Files.createDirectories(tmp.resolve("receive"));
        // A fresh home directory for this test, passed to each child JVM as user.home.
        Files.createDirectories(tmp.resolve("home"));
    }

    @AfterEach
    void killProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    /**
     * Builds java -Duser.home=... -Dcroc.broadcast.address=... -cp <test class path>
     * UnifiedTransfer args, run from dir, with stdout and stderr merged into tmp/<name>.log.
     */
    private Process start(Path dir, String name, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + tmp.resolve("home"),
                "-Dcroc.broadcast.address=127.255.255.255",
                "-cp", System.getProperty("java.class.path"),
                UnifiedTransfer.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(tmp.resolve(name + ".log").toFile());
        // Drops any CROC_RELAY_SERVERS inherited from the machine running the tests, so only env
        // can set it.
        builder.environment().remove("CROC_RELAY_SERVERS");
        builder.environment().putAll(env);
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    /**
     * Reads the whole log so far; pollers see it grow while the process runs.
     */
    private String output(String name) throws IOException {
        return Files.readString(tmp.resolve(name + ".log"), StandardCharsets.UTF_8);
    }

    private int exitCode(Process process) throws InterruptedException {
        // Fails if the process has not exited within 60 seconds, instead of hanging the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "进程未退出");
        return process.exitValue();
    }

    private Process startSender(String path, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("send", path));
        args.addAll(Arrays.asList(options));
        return start(sendDir, "send", args.toArray(new String[0]));
    }

    /**
     * Polls the sender log every 100 ms, up to 200 times (about 20 seconds), until the pairing
     * code shows.
     */
    private String awaitCode() throws Exception {
        for (int i = 0; i < 200; i++) {
            Matcher matcher = CODE.matcher(output("send"));
            if (matcher.find()) {
                return matcher.group(1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("发送端未显示配对码: " + output("send"));
    }

    private Run transfer(String path, String... options) throws Exception {
        // Same options for both ends, e.g. --password p1 or --no-encryption.
        return transfer(path, options, options);
    }

    private Run transfer(String path, String[] senderOptions, String[] receiverOptions) throws Exception {
        Process sender = startSender(path, senderOptions);
        // The receiver can only start once the code is known, so the sender always starts first.
        List<String> args = new ArrayList<>(List.of("receive", awaitCode()));
        args.addAll(Arrays.asList(receiverOptions));
        Process receiver = start(receiveDir, "receive", args.toArray(new String[0]));

        Run run = new Run();
        // Waits for the receiver, then the sender; logs are read only after both exited so they
        // are complete.
        run.receiverExit = exitCode(receiver);
        run.senderExit = exitCode(sender);
        run.senderOutput = output("send");
        run.receiverOutput = output("receive");
        return run;
    }

    private void assertSucceeded(Run run) {
        assertEquals(0, run.senderExit, run.senderOutput);
        assertEquals(0, run.receiverExit, run.receiverOutput);
    }

    /**
     * Writes size random bytes, creating the parent folders first, and returns the path.
     */
    private Path randomFile(Path file, int size) throws IOException {
        byte[] content = new byte[size];
        random.nextBytes(content);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /**
     * Compares sorted relative paths of both trees, including directories and the root as an empty
     * path, then the bytes of each regular file with its path as failure message.
     */
    private static void assertSameTree(Path expected, Path actual) throws IOException {
        List<Path> expectedEntries = relativeEntries(expected);
        assertEquals(expectedEntries, relativeEntries(actual));
        for (Path entry : expectedEntries) {
            if (Files.isRegularFile(expected.resolve(entry))) {
                assertArrayEquals(Files.readAllBytes(expected.resolve(entry)), Files.readAllBytes(actual.resolve(entry)), entry.toString());
            }
        }
    }

    private static List<Path> relativeEntries(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.map(root::relativize).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void fileArrivesIdenticalAndIsSkippedWhenReceivedAgain() throws Exception {
        Path file = randomFile(sendDir.resolve("a.bin"), 1_500_000);

        assertSucceeded(transfer("a.bin"));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(receiveDir.resolve("a.bin")));

        // A second transfer of the same file must still exit 0 with the receiver saying the file
        // already exists.
        Run again = transfer("a.bin");
        assertSucceeded(again);
        assertTrue(again.receiverOutput.contains("文件已存在"), again.receiverOutput);
    }

    @Test
    void emptyFileArrivesEmpty() throws Exception {
        // A zero-byte file must still be created on the receiving side.
        Files.createFile(sendDir.resolve("empty.txt"));

        assertSucceeded(transfer("empty.txt"));
        assertEquals(0, Files.size(receiveDir.resolve("empty.txt")));
    }

    @Test
    void folderArrivesThroughABatchPackAndOnlyAChangedFileIsSentAgain() throws Exception {
        Path folder = sendDir.resolve("docs");
        // f0 to f3 are 2000, 3000, 4000 and 5000 bytes; a 1.2 MB file two levels deep, an empty
        // file and an empty nested directory follow.
        for (int i = 0; i < 4; i++) {
            randomFile(folder.resolve("f" + i + ".bin"), 2000 + i * 1000);
        }
        randomFile(folder.resolve("sub/deep/big.bin"), 1_200_000);
        Files.createFile(folder.resolve("sub/zero.txt"));
        Files.createDirectories(folder.resolve("empty/inner"));

        Run first = transfer("docs");
        assertSucceeded(first);
        // The sender output naming batch_1.pack shows the folder went through a batch pack.
        assertTrue(first.senderOutput.contains("batch_1.pack"), first.senderOutput);
        assertSameTree(folder, receiveDir.resolve("docs"));

        Run unchanged = transfer("docs");
        assertSucceeded(unchanged);
        // Nothing changed, so the receiver must report 0 files to transfer.
        assertTrue(unchanged.receiverOutput.contains("需要传输: 0 个文件"), unchanged.receiverOutput);

        // f2.bin keeps its 4000-byte size (2000 + 2 * 1000) but gets new bytes; exactly one file
        // must be sent.
        randomFile(folder.resolve("f2.bin"), 4000);
        Run changed = transfer("docs");
        assertSucceeded(changed);
        assertTrue(changed.receiverOutput.contains("需要传输: 1 个文件"), changed.receiverOutput);
        assertSameTree(folder, receiveDir.resolve("docs"));
    }

    @Test
    void folderOfBatchAndSingleFilesIsSkippedEntirelyWhenReceivedAgain() throws Exception {
        Path folder = Files.createDirectories(sendDir.resolve("tiny/d"));
        // 1002 tiny files in one subfolder; the sender must report one batch pack and 2 single
        // files.
        for (int i = 1; i <= 1002; i++) {
            Files.writeString(folder.resolve("t" + i + ".txt"), "tiny " + i + "\n");
        }

        Run first = transfer("tiny");
        assertSucceeded(first);
        assertTrue(first.senderOutput.contains("1 个批次包, 2 个单文件"), first.senderOutput);
        assertTrue(first.receiverOutput.contains("全部接收"), first.receiverOutput);
        assertFalse(first.receiverOutput.contains("传输不完整"), first.receiverOutput);
        assertSameTree(sendDir.resolve("tiny"), receiveDir.resolve("tiny"));

        Run again = transfer("tiny");
        assertSucceeded(again);
        assertTrue(again.senderOutput.contains("批次 1: 无需传输"), again.senderOutput);
        // Splitting with limit -1 keeps trailing empty parts, so n occurrences of the marker give
        // n + 1 parts; exactly the 2 single files must be skipped.
        assertEquals(2, again.senderOutput.split("跳过文件: d/", -1).length - 1, again.senderOutput);
        assertFalse(again.receiverOutput.contains("接收完成 ("), again.receiverOutput);
        // All 1002 files are reported as skipped, and no completed receive summary is printed.
        assertTrue(again.receiverOutput.contains("已跳过: 1002 个文件"), again.receiverOutput);
    }

    @Test
    void smallFolderArrivesAsSingleFilesAndOnlyAChangedFileIsSentAgain() throws Exception {
        Path folder = sendDir.resolve("pair");
        randomFile(folder.resolve("one.bin"), 700_000);
        randomFile(folder.resolve("nested/two.bin"), 3000);

        // With --password p1 on both ends, a two-file folder must go as single files, with no
        // .pack in the sender output.
        Run first = transfer("pair", "--password", "p1");
        assertSucceeded(first);
        assertFalse(first.senderOutput.contains(".pack"), first.senderOutput);
        assertSameTree(folder, receiveDir.resolve("pair"));

        // one.bin gets new random bytes of the same size; nested/two.bin is untouched and must be
        // skipped.
        randomFile(folder.resolve("one.bin"), 700_000);
        Run changed = transfer("pair", "--password", "p1");
        assertSucceeded(changed);
        assertTrue(changed.senderOutput.contains("跳过文件: nested/two.bin"), changed.senderOutput);
        assertFalse(changed.senderOutput.contains("跳过文件: one.bin"), changed.senderOutput);
        assertSameTree(folder, receiveDir.resolve("pair"));
    }

    @Test
    void transferWithoutEncryptionWorks() throws Exception {
        Path file = randomFile(sendDir.resolve("plain.bin"), 300_000);

        // --no-encryption is passed to both sender and receiver.
        assertSucceeded(transfer("plain.bin", "--no-encryption"));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(receiveDir.resolve("plain.bin")));
    }

    @Test
    void differentPasswordsDeliverNothing() throws Exception {
        randomFile(sendDir.resolve("secret.bin"), 300_000);

        // Passwords p1 and p2 differ, so the receiver is started directly; transfer would give
        // both ends the same options.
        Process sender = startSender("secret.bin", "--password", "p1");
        Process receiver = start(receiveDir, "receive", "receive", awaitCode(), "--password", "p2");
        // Polls up to about 20 seconds for the receiver's decryption failure message.
        for (int i = 0; i < 200 && !output("receive").contains("消息解密失败"); i++) {
            Thread.sleep(100);
        }
        assertTrue(output("receive").contains("消息解密失败"), output("receive"));
        assertFalse(Files.exists(receiveDir.resolve("secret.bin")));
        // 接收端无法应答文件信息：发送端超时后以失败退出
        assertEquals(1, exitCode(sender), output("send"));
        assertFalse(output("send").contains("文件发送完成"), output("send"));
        // 选定的中继断开而传输未完成：接收端以失败退出
        assertEquals(1, exitCode(receiver), output("receive"));
        assertTrue(output("receive").contains("传输可能被中断，程序将退出"), output("receive"));
    }

    @Test
    void configuredRelayCarriesTheTransferWhenNoBroadcastIsHeard() throws Exception {
        // A free port is found the same way as in RelayServerTest.
        int relayPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            relayPort = socket.getLocalPort();
        }
        // relayPort is assigned inside try, so it is not effectively final; the lambda needs this
        // copy.
        int port = relayPort;
        Thread relay = new Thread(() -> {
            try {
                new RelayServer(port).start();
            } catch (InterruptedException ignored) {
            }
        });
        relay.setDaemon(true);
        relay.start();
        env = Map.of("CROC_RELAY_SERVERS", "127.0.0.2:" + relayPort);
        Path file = randomFile(sendDir.resolve("relayed.bin"), 500_000);

        try (DatagramSocket heldBroadcastPort = new DatagramSocket(8901)) {
            Run run = transfer("relayed.bin");
            assertSucceeded(run);
            assertTrue(run.receiverOutput.contains("127.0.0.2:" + relayPort), run.receiverOutput);
        }
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(receiveDir.resolve("relayed.bin")));
    }

    @Test
    void receiveRefusesAnEmptyOrUnknownCodeAndHelpPrintsUsage() throws Exception {
        // receive without a code; one newline is written to stdin and stdin is closed, so an empty
        // code is read and must be refused.
        Process empty = start(receiveDir, "empty", "receive");
        empty.getOutputStream().write('\n');
        empty.getOutputStream().close();
        exitCode(empty);
        assertTrue(output("empty").contains("配对码不能为空"), output("empty"));

        // A well-formed hex code that no sender registered; the receiver must report that no relay
        // could connect or verify it.
        exitCode(start(receiveDir, "unknown", "receive", "0123456789abcdef"));
        assertTrue(output("unknown").contains("所有中继都无法连接或验证配对码失败"), output("unknown"));

        // help must exit 0 and print usage, not an unknown-mode error.
        assertEquals(0, exitCode(start(receiveDir, "help", "help")));
        assertTrue(output("help").contains("用法:"), output("help"));
        assertFalse(output("help").contains("未知模式"), output("help"));
    }
}
