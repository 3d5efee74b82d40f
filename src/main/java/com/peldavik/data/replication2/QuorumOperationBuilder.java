/*
 * Collects the parameters of a quorum operation and builds it. The QuorumOperation keeps this
 * builder and reads its package-private fields directly, so checkParameters runs in its
 * constructor.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.peldavik.common.ids.DeviceTarget;

public class QuorumOperationBuilder {
    String operationName = "unknown";
    CompletionHandler callback;
    ResultMapper resultMapper;
    String fileId;
    DeviceTarget primaryReplica;
    int quorumSize;
    int replicaCount;
    boolean waitForAll;

    /**
     * Set by build(); afterwards most setters fail their assertion, but setOperationName does not
     * check it.
     */
    private boolean built;

    public QuorumOperationBuilder setOperationName(String name) {
        assert name != null && !name.isEmpty();
        operationName = name;
        return this;
    }

    public QuorumOperationBuilder setCallback(CompletionHandler callback) {
        assert !built;
        this.callback = callback;
        return this;
    }

    public QuorumOperationBuilder setResultMapper(ResultMapper resultMapper) {
        assert !built;
        this.resultMapper = resultMapper;
        return this;
    }

    public QuorumOperationBuilder setPrimaryReplica(DeviceTarget replica) {
        assert !built;
        primaryReplica = replica;
        return this;
    }

    public QuorumOperationBuilder setQuorumSize(int quorumSize) {
        assert !built;
        this.quorumSize = quorumSize;
        return this;
    }

    public QuorumOperationBuilder setReplicaCount(int replicaCount) {
        assert !built;
        this.replicaCount = replicaCount;
        return this;
    }

    public QuorumOperationBuilder setFileId(String fileId) {
        assert !built;
        this.fileId = fileId;
        return this;
    }

    public QuorumOperationBuilder setWaitForAll(boolean wait) {
        assert !built;
        this.waitForAll = wait;
        return this;
    }

    public boolean hasPrimaryReplica() {
        return primaryReplica != null;
    }

    void checkParameters() {
        Preconditions.checkNotNull(callback, "no callback given");
        Preconditions.checkNotNull(resultMapper, "no result mapper given");
        Preconditions.checkNotNull(fileId, "no file id given");
        // For example 3 replicas with quorum 2 pass, while 2 replicas with quorum 3 throw
        // IllegalArgumentException.
        Preconditions.checkArgument(replicaCount >= quorumSize,
                "The quorum size exceeds the number of replicas: num replicas %s <= quorum size %s",
                replicaCount, quorumSize);
        // Accepts any quorum size of zero or more and rejects negatives such as -1.
        Preconditions.checkArgument(quorumSize > 0 || quorumSize == 0,
                "invalid quorum size: %s", quorumSize);
        // Quorum size 0 means no quorum, so the operation may only finish once every replica has
        // answered.
        Preconditions.checkArgument(quorumSize != 0 || waitForAll,
                "must wait for all replicas if no valid quorum size is given");
    }

    public QuorumOperation build() {
        // Marked before construction, so the builder stays marked even when checkParameters throws
        // in the QuorumOperation constructor.
        built = true;
        return new QuorumOperation(this);
    }

}
