/*
 * Decides, for each checkpoint the remote side offers, which of its files must be downloaded and
 * which can be linked to content already known. A first pass indexes local file descriptors by LSN
 * and handle, and records by content id those files of remote checkpoints that also exist locally.
 * A second pass plans each remote checkpoint that has no local copy. A file whose content id is
 * already known becomes a link request; otherwise it becomes a fetch request, and its content id
 * is registered so later checkpoints can link to it. The map, counts and sync flag are all fixed
 * once construction ends.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBREPLICATION;
import com.google.common.collect.Ordering;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBDATAMODEL.CheckpointFileDescriptor;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.CheckpointDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;

public class CheckpointFetchPlan {
    /**
     * Orders checkpoint descriptors. The result map is sorted by it, and the assertion expects the
     * remote list to already follow it.
     */
    private static final Comparator checkpointOrder =
            new CheckpointOrderComparator();

    /**
     * Maps each remote checkpoint that needs work to its requests, one per file in descriptor
     * order.
     */
    private final TreeMap filesByCheckpoint;

    /**
     * Running totals across all checkpoints: fetchCount and chunkCount for downloaded files, and
     * linkCount for reused content.
     */
    private int fetchCount;
    private int chunkCount;
    private int linkCount;
    /**
     * Set when the last checkpoint in the remote list needed at least one fetch or link.
     */
    private boolean syncNeeded;

    public CheckpointFetchPlan(String sourceDeviceName,
            String databaseName,
            SortedSet checkpoints,
            List remoteCheckpoints) {
        assert Ordering.from(checkpointOrder).isOrdered(remoteCheckpoints) : "Expected remote checkpoints to be ordered by LSN: "
                + Arrays.toString(remoteCheckpoints.toArray());

        filesByCheckpoint = new TreeMap(checkpointOrder);

        // Maps each local checkpoint's LSN to its files, keyed by file handle.
        TreeMap sourcesByLsn = new TreeMap();

        for (Object checkpoint1 : checkpoints) {
            Checkpoint checkpoint = (Checkpoint) checkpoint1;
            TreeMap files = new TreeMap();
            sourcesByLsn.put(checkpoint.getLsn(), files);
            for (Object file : checkpoint.getSources()) {
                DBDATAMODEL.CheckpointFileDescriptor fd = (DBDATAMODEL.CheckpointFileDescriptor) file;
                files.put(fd.getHandle(), fd);
            }
        }

        // Maps each content id to the first file seen with that content, whether local or
        // scheduled for fetching. putIfAbsent keeps that first entry.
        TreeMap contentFiles = new TreeMap();

        for (Object remoteCheckpoint : remoteCheckpoints) {
            DBREPLICATION.GetStateResponse.CheckpointDescriptor remoteCp =
                    (DBREPLICATION.GetStateResponse.CheckpointDescriptor) remoteCheckpoint;
            LogSequenceNumber lsn = new LogSequenceNumber(remoteCp.getLsn());
            TreeMap localFiles = (TreeMap) sourcesByLsn
                    .get(lsn);
            for (Object localFile : remoteCp.getFilesList()) {
                DBDATAMODEL.CheckpointFileDescriptor remoteFile = (DBDATAMODEL.CheckpointFileDescriptor) localFile;
                // A remote checkpoint that is not present locally adds nothing in this pass.
                if (localFiles == null) {
                    continue;
                }
                DBDATAMODEL.CheckpointFileDescriptor local = (DBDATAMODEL.CheckpointFileDescriptor) localFiles
                        .get(remoteFile.getHandle());
                // A remote file whose handle matches a local file of the same checkpoint has its
                // content available locally, and that local descriptor is recorded.
                if (local != null) {
                    contentFiles.putIfAbsent(remoteFile.getContentId(),
                            new FileReference(lsn, local));
                }
            }

        }

        for (Object remoteCheckpoint : remoteCheckpoints) {

            int newFileCount = 0;
            int newLinkCount = 0;

            DBREPLICATION.GetStateResponse.CheckpointDescriptor remoteCp =
                    (DBREPLICATION.GetStateResponse.CheckpointDescriptor) remoteCheckpoint;
            LogSequenceNumber lsn = new LogSequenceNumber(remoteCp.getLsn());
            List bucketRequests = new ArrayList(remoteCp.getFilesCount());

            TreeMap localFiles = (TreeMap) sourcesByLsn
                    .get(lsn);

            for (Object localFile : remoteCp.getFilesList()) {
                DBDATAMODEL.CheckpointFileDescriptor remoteFile = (DBDATAMODEL.CheckpointFileDescriptor) localFile;

                if (localFiles == null) {
                    // For example, if checkpoints A and B both contain content id X and neither is
                    // local, A's file is fetched and B's file becomes a link to it.
                    FileReference fr = (FileReference) contentFiles.get(remoteFile.getContentId());
                    if (fr != null) {
                        bucketRequests.add(BucketRequest.link(remoteFile, fr));
                        newLinkCount++;
                        linkCount++;
                    } else {
                        FileReference prior = (FileReference) contentFiles.put(
                                remoteFile.getContentId(), new FileReference(lsn,
                                        remoteFile));
                        // The lookup above just missed, so no file can already be registered under
                        // this content id.
                        assert prior == null : prior;
                        bucketRequests.add(BucketRequest.fetch(remoteFile));
                        newFileCount++;
                        fetchCount++;
                        chunkCount += remoteFile.getNumChunks();
                    }
                } else {
                    // A checkpoint already held locally needs nothing. Its request list stays
                    // empty, so it is left out of the map.
                    continue;
                }
            }
            // Identity comparison with the last element picks out the final remote checkpoint in
            // list order. If that checkpoint is held locally, the flag stays false.
            if ((remoteCp == remoteCheckpoints.get((remoteCheckpoints.size() - 1)))
                    && (newFileCount > 0 || newLinkCount > 0)) {

                syncNeeded = true;
            }
            if (!bucketRequests.isEmpty()) {
                // Every file of a missing checkpoint gets exactly one request, so the list length
                // equals the file count.
                assert remoteCp.getFilesCount() == bucketRequests.size() : ""
                        + remoteCp.getFilesCount() + "vs. " + bucketRequests.size();

                filesByCheckpoint.put(remoteCp, bucketRequests);

                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Checkpoint of %s at %s needs %d fetches and %d links "
                        + "(latest checkpoint needs syncing: %s)", sourceDeviceName, databaseName, lsn, newFileCount,
                        newLinkCount, syncNeeded);
            }

        }

    }

    /**
     * @return checkpoints mapped to the requests for their files
     */
    public TreeMap<DBREPLICATION.GetStateResponse.CheckpointDescriptor, List<BucketRequest>> getFilesByCheckpoint() {
        return filesByCheckpoint;
    }

    /**
     * @return number of files to fetch
     */
    public int getFetchCount() {
        return fetchCount;
    }

    /**
     * @return number of chunks to fetch
     */
    public int getChunkCount() {
        return chunkCount;
    }

    /**
     * @return number of files linked to already known content
     */
    public int getLinkCount() {
        return linkCount;
    }

    /**
     * Counts one unit per fetched file plus one per chunk. For example, two files of 3 and 5
     * chunks give 2 + 8 = 10. Links add no work.
     */
    public int getTotalWork() {
        return fetchCount + chunkCount;
    }

    public boolean isSyncNeeded() {
        return syncNeeded;
    }

    /**
     * Returns the LSN of the first planned checkpoint in comparator order, or null when nothing
     * needs fetching.
     */
    public LogSequenceNumber getFirstLsn() {
        if (filesByCheckpoint.isEmpty()) {
            return null;
        }

        return new LogSequenceNumber(((DBREPLICATION.GetStateResponse.CheckpointDescriptor) filesByCheckpoint
                .firstKey()).getLsn());
    }

    /**
     * Returns the LSN of the last planned checkpoint, or null when the plan is empty.
     */
    public LogSequenceNumber getLastLsn() {
        if (filesByCheckpoint.isEmpty()) {
            return null;
        }

        return new LogSequenceNumber(((DBREPLICATION.GetStateResponse.CheckpointDescriptor) filesByCheckpoint
                .lastKey()).getLsn());
    }

    public boolean isEmpty() {
        return filesByCheckpoint.isEmpty();
    }

}
