/*
 * Decides whether a list of file entries goes out in batches or as single transfers, then packs
 * entries into batches. decideTransferStrategy looks only at the file count: five or more files
 * means batch transfer for all of them. createBatchGroupsWithRemainder sorts the entries by size
 * and fills batches greedily under a 1000-file and a 100 MB cap. Groups that end up with fewer
 * than five files are sent as single transfers, and the result splits every input entry into
 * either a batch or the single-transfer list.
 */
package com.file.netty.utils;

import com.file.netty.protocol.FileEntryInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 传输策略决策工具类
 * 根据文件数量智能选择批次传输或单文件传输
 * 支持自动分组，将多个文件智能分组到多个批次包中
 */
public class TransferStrategyDecider {

    private static final Logger logger = LoggerFactory.getLogger(TransferStrategyDecider.class);

    // 传输策略参数
    public static final int MIN_BATCH_FILES = 5;                   // 最少5个文件才启用批次传输
    public static final int MAX_BATCH_FILES = 1000;                // 单批次最多文件数（安全限制）
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; the product fits in an int before widening to long.
     */
    public static final long TARGET_BATCH_SIZE = 100 * 1024 * 1024; // 目标批次大小：100MB

    /**
     * 传输决策结果
     */
    public static class TransferDecision {
        private final boolean useBatchTransfer;
        private final List<FileEntryInfo> batchFiles;
        private final List<FileEntryInfo> singleFiles;
        private final String reason;

        public TransferDecision(boolean useBatchTransfer, List<FileEntryInfo> batchFiles,
                               List<FileEntryInfo> singleFiles, String reason) {
            this.useBatchTransfer = useBatchTransfer;
            // Null lists are replaced with empty ones, so the getters and size sums never see
            // null.
            this.batchFiles = batchFiles != null ? batchFiles : new ArrayList<>();
            this.singleFiles = singleFiles != null ? singleFiles : new ArrayList<>();
            this.reason = reason;
        }

        public boolean shouldUseBatchTransfer() { return useBatchTransfer; }
        public List<FileEntryInfo> getBatchFiles() { return batchFiles; }
        public List<FileEntryInfo> getSingleFiles() { return singleFiles; }
        public String getReason() { return reason; }
        public int getTotalFiles() { return batchFiles.size() + singleFiles.size(); }
        public long getTotalBatchSize() {
            // Sums FileEntryInfo sizes on each call; nothing is cached.
            return batchFiles.stream().mapToLong(FileEntryInfo::getFileSize).sum();
        }
        public long getTotalSingleSize() {
            return singleFiles.stream().mapToLong(FileEntryInfo::getFileSize).sum();
        }

        @Override
        public String toString() {
            if (useBatchTransfer) {
                return String.format("批次传输策略: %d个文件(批次传输) - %s", batchFiles.size(), reason);
            } else {
                return String.format("单文件传输策略: %d个文件(全部单独传输) - %s", getTotalFiles(), reason);
            }
        }
    }

    /**
     * 根据文件列表决策传输策略
     * @param allFiles 所有待传输的文件列表
     * @return 传输决策结果
     */
    public static TransferDecision decideTransferStrategy(List<FileEntryInfo> allFiles) {
        if (allFiles == null || allFiles.isEmpty()) {
            return new TransferDecision(false, null, null, "文件列表为空");
        }

        int totalFileCount = allFiles.size();
        long totalSize = allFiles.stream().mapToLong(FileEntryInfo::getFileSize).sum();

        logger.info("📊 文件分析: 总共 {} 个文件, 总大小 {}", totalFileCount, FileTransferUtils.formatBytes(totalSize));

        // 决策逻辑：没有大小限制，只要文件数量符合就使用批次传输
        if (totalFileCount >= MIN_BATCH_FILES) {
            // 文件数量足够，使用批次传输（自动分组）
            String reason = String.format("文件数量足够(%d≥%d)，使用批次传输，自动分组成多个批次包",
                totalFileCount, MIN_BATCH_FILES);

            logger.info("🚀 决策结果: {}", reason);
            logger.info("   - 批次传输: {} 个文件, {} (将分组为多个100MB批次包)", totalFileCount, FileTransferUtils.formatBytes(totalSize));

            return new TransferDecision(true, allFiles, new ArrayList<>(), reason);

        } else {
            // 文件数量太少，使用单文件传输
            String reason = String.format("文件数量太少(%d<%d)，使用单文件传输更高效", totalFileCount, MIN_BATCH_FILES);

            logger.info("📄 决策结果: {}", reason);
            logger.info("   - 单文件传输: {} 个文件, {}", totalFileCount, FileTransferUtils.formatBytes(totalSize));

            return new TransferDecision(false, new ArrayList<>(), allFiles, reason);
        }
    }

    /**
     * 批次分组结果，包含分组和未分到组的文件
     */
    public static class BatchGroupResult {
        private final List<List<FileEntryInfo>> batchGroups;
        private final List<FileEntryInfo> unbatchableFiles;

        public BatchGroupResult(List<List<FileEntryInfo>> batchGroups, List<FileEntryInfo> unbatchableFiles) {
            this.batchGroups = batchGroups;
            this.unbatchableFiles = unbatchableFiles;
        }

        public List<List<FileEntryInfo>> getBatchGroups() { return batchGroups; }
        public List<FileEntryInfo> getUnbatchableFiles() { return unbatchableFiles; }
        public int getTotalBatchFiles() {
            // Counts the files across all groups, leaving out the unbatchable list.
            return batchGroups.stream().mapToInt(List::size).sum();
        }
    }

    /**
     * 创建批次分组（带剩余文件信息）
     * 将文件智能分组到多个批次包中
     * 确保所有文件要么在批次中，要么明确标记为单文件传输
     *
     * @param allFiles 待分组的文件列表
     * @return 批次分组结果，包含分组和未分组的文件
     */
    public static BatchGroupResult createBatchGroupsWithRemainder(List<FileEntryInfo> allFiles) {
        List<List<FileEntryInfo>> batches = new ArrayList<>();
        List<FileEntryInfo> unbatchableFiles = new ArrayList<>();

        if (allFiles == null || allFiles.isEmpty()) {
            return new BatchGroupResult(batches, unbatchableFiles);
        }

        // 按文件大小从小到大排序，优先填充小文件
        List<FileEntryInfo> sortedFiles = new ArrayList<>(allFiles);
        // Ascending order lets small files fill batches first, and it makes the check on the next
        // five entries in canFormValidBatch a check on the smallest remaining five.
        sortedFiles.sort((a, b) -> Long.compare(a.getFileSize(), b.getFileSize()));

        List<FileEntryInfo> currentBatch = new ArrayList<>();
        long currentBatchSize = 0;

        for (int i = 0; i < sortedFiles.size(); i++) {
            FileEntryInfo file = sortedFiles.get(i);
            long fileSize = file.getFileSize();

            // 检查两个约束条件：
            // 1. 批次内文件数量不超过1000个
            // 2. 批次总大小不超过100MB
            boolean shouldStartNewBatch = false;

            // An empty batch always takes the next file, so a single file larger than 100 MB can
            // start a batch that is already over the limit.
            if (!currentBatch.isEmpty()) {
                // 约束1：文件数量检查
                if (currentBatch.size() >= MAX_BATCH_FILES) {
                    shouldStartNewBatch = true;
                }
                // 约束2：总大小检查
                else if (currentBatchSize + fileSize > TARGET_BATCH_SIZE) {
                    shouldStartNewBatch = true;
                }
                // 如果当前批次已达到批次大小且文件数够，就创建新批次
                else if (currentBatchSize >= TARGET_BATCH_SIZE && currentBatch.size() >= MIN_BATCH_FILES) {
                    shouldStartNewBatch = true;
                }
            }

            // 创建新批次：要有足够的文件数量
            if (shouldStartNewBatch) {
                // A closed batch with fewer than five files is not kept. Example: seven 30 MB
                // files, where three fill 90 MB, the fourth would make 120 MB, so those three
                // become single transfers.
                if (currentBatch.size() >= MIN_BATCH_FILES) {
                    batches.add(new ArrayList<>(currentBatch));
                    logger.debug("完成批次: {} 个文件, 总大小: {}", currentBatch.size(), FileTransferUtils.formatBytes(currentBatchSize));
                } else {
                    // 批次文件数不足5个，全部转为单文件传输
                    unbatchableFiles.addAll(currentBatch);
                    logger.debug("批次文件数不足({}<{})，转为单文件传输", currentBatch.size(), MIN_BATCH_FILES);
                }

                // 从当前文件开始计算剩余文件，进行合法性检查
                List<FileEntryInfo> remainingFiles = sortedFiles.subList(i, sortedFiles.size());
                // Continuing the example, only four files remain, which is under five, so all four
                // go to single transfer and the result has no batches and seven single files.
                if (!canFormValidBatch(remainingFiles)) {
                    // 剩余文件无法形成有效批次，全部转为单文件传输
                    unbatchableFiles.addAll(remainingFiles);
                    logger.info("⚠️ 剩余 {} 个文件无法形成有效批次（最小5个文件组合也超过100MB），全部转为单文件传输", remainingFiles.size());
                    // Clearing before the break stops the final-batch handling after the loop from
                    // adding these files a second time.
                    currentBatch.clear(); // 当前批次已处理，避免在循环后被重复加入
                    break; // 跳出循环，所有剩余文件都已标记为单文件传输
                }

                currentBatch.clear();
                currentBatchSize = 0;
            }

            // 添加文件到当前批次
            currentBatch.add(file);
            currentBatchSize += fileSize;
        }

        // 处理最后的批次
        if (!currentBatch.isEmpty()) {
            // The loop can leave a batch over 100 MB only when it holds one oversized file, and
            // that fails the five-file test anyway.
            if (currentBatch.size() >= MIN_BATCH_FILES && currentBatchSize <= TARGET_BATCH_SIZE) {
                // 最后批次文件数和大小都合适
                batches.add(currentBatch);
                logger.debug("完成最后批次: {} 个文件, 总大小: {}", currentBatch.size(), FileTransferUtils.formatBytes(currentBatchSize));
            } else if (!batches.isEmpty() && currentBatch.size() < MIN_BATCH_FILES) {
                // 最后批次文件数不足，尝试合并到前一个批次
                List<FileEntryInfo> lastBatch = batches.get(batches.size() - 1);
                long lastBatchSize = lastBatch.stream().mapToLong(FileEntryInfo::getFileSize).sum();

                // 检查合并后是否仍然符合约束
                if (lastBatch.size() + currentBatch.size() <= MAX_BATCH_FILES &&
                    lastBatchSize + currentBatchSize <= TARGET_BATCH_SIZE) {
                    lastBatch.addAll(currentBatch);
                    logger.debug("合并最后 {} 个文件到前一批次，前一批次现有 {} 个文件", currentBatch.size(), lastBatch.size());
                } else {
                    // 合并后超过限制，最后的文件转为单文件传输
                    unbatchableFiles.addAll(currentBatch);
                    logger.warn("⚠️ 最后 {} 个文件无法合并到前一批次，将作为单文件传输", currentBatch.size());
                }
            } else {
                // 最后批次文件数不足且无法合并，或者批次总大小超限，转为单文件传输
                unbatchableFiles.addAll(currentBatch);
                String reason = currentBatch.size() < MIN_BATCH_FILES ? "数量不足" : "超过100MB限制";
                logger.warn("⚠️ 最后 {} 个文件{}，将作为单文件传输", currentBatch.size(), reason);
            }
        }

        logger.info("📦 智能分组完成: {} 个批次包, {} 个文件需单独传输", batches.size(), unbatchableFiles.size());

        // 输出分组详情
        for (int i = 0; i < batches.size(); i++) {
            List<FileEntryInfo> batch = batches.get(i);
            long batchSize = batch.stream().mapToLong(FileEntryInfo::getFileSize).sum();
            logger.info("   批次{}: {} 个文件, {}", i+1, batch.size(), FileTransferUtils.formatBytes(batchSize));
        }

        if (!unbatchableFiles.isEmpty()) {
            long unbatchableSize = unbatchableFiles.stream().mapToLong(FileEntryInfo::getFileSize).sum();
            logger.info("   单文件传输: {} 个文件, {}", unbatchableFiles.size(), FileTransferUtils.formatBytes(unbatchableSize));
        }

        return new BatchGroupResult(batches, unbatchableFiles);
    }

    /**
     * 检查剩余文件是否能形成有效的批次
     * @param remainingFiles 剩余的文件列表（已按大小升序排列）
     * @return 是否能形成有效批次
     */
    private static boolean canFormValidBatch(List<FileEntryInfo> remainingFiles) {
        // Fewer than five remaining entries can never make a batch, whatever their sizes.
        if (remainingFiles.size() < MIN_BATCH_FILES) {
            return false;
        }

        // 检查最小的5个文件的总大小是否超过100MB
        // 因为要形成有效批次，必须至少是MIN_BATCH_FILES个文件
        long smallestFiveSize = remainingFiles.stream()
            .limit(MIN_BATCH_FILES)
            .mapToLong(FileEntryInfo::getFileSize)
            .sum();

        // The list is sorted ascending, so if the first five entries exceed 100 MB, every other
        // set of five does as well. Example: five files of 25 MB sum to 125 MB, and the method
        // returns false.
        boolean canForm = smallestFiveSize <= TARGET_BATCH_SIZE;

        if (!canForm) {
            logger.debug("无法形成有效批次：最小{}个文件已超过{}MB ({})",
                MIN_BATCH_FILES, TARGET_BATCH_SIZE / (1024 * 1024),
                FileTransferUtils.formatBytes(smallestFiveSize));
        }

        return canForm;
    }

    /**
     * 创建批次分组
     * @deprecated 使用 createBatchGroupsWithRemainder 获取完整信息
     */
    @Deprecated
    public static List<List<FileEntryInfo>> createBatchGroups(List<FileEntryInfo> allFiles) {
        // Returns only the groups; entries marked for single transfer are not included in the
        // result.
        return createBatchGroupsWithRemainder(allFiles).getBatchGroups();
    }
}
