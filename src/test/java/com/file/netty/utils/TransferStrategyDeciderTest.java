/*
 * Decides a strategy for five small files and one of 150 MiB, then groups the batch files. The
 * five small files must form one batch, and the big one must come back once in the unbatchable
 * list.
 */
package com.file.netty.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.file.netty.protocol.FileEntryInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 文件夹传输策略：放不进100MB批次的文件单独传输，每个文件只出现一次
 */
class TransferStrategyDeciderTest {

    private static List<FileEntryInfo> files(long... sizes) {
        List<FileEntryInfo> files = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            // Entries are named f0, f1, ... in the order of the given sizes.
            files.add(new FileEntryInfo("f" + i, sizes[i], false));
        }
        return files;
    }

    @Test
    void filesThatDoNotFitABatchAreSentSingly() {
        // 150 * 1024 * 1024 = 157,286,400 bytes, computed as long.
        long huge = 150L * 1024 * 1024;
        List<FileEntryInfo> all = files(10, 20, 30, 40, 50, huge);
        TransferStrategyDecider.TransferDecision decision = TransferStrategyDecider.decideTransferStrategy(all);
        assertTrue(decision.shouldUseBatchTransfer());

        TransferStrategyDecider.BatchGroupResult groups =
                TransferStrategyDecider.createBatchGroupsWithRemainder(decision.getBatchFiles());
        assertEquals(1, groups.getBatchGroups().size());
        assertEquals(5, groups.getBatchGroups().get(0).size());
        assertEquals(List.of(all.get(5)), groups.getUnbatchableFiles());
    }
}
