/*
 * Classifies an incoming replication RPC before it runs. For each procedure number it parses only
 * the fields it needs from the serialized request, then fills the TaskBuilder with a description,
 * a priority, a weight, a started or rejected marker and a key. Weights come from the device
 * profile selected by the long in field 444 and estimate write or read time. Unknown procedures
 * raise an IOException, and any throwable leaves the method unchecked through rethrow.
 */
package com.peldavik.data;

import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.foundation.concurrent.BufferHandler;
import com.peldavik.foundation.concurrent.TaskBuilder;
import com.peldavik.proto.MessageParser;

import java.io.IOException;
import java.nio.ByteBuffer;

class ReplicationRpcHandler implements BufferHandler {
    /**
     * Source of the per-capability device profiles used to estimate task weights.
     */
    final DeviceProfiles backend;

    ReplicationRpcHandler(DeviceProfiles backend) {
        this.backend = backend;
    }

    @Override
    public void processBuffer(int procedure, ByteBuffer buffer, long phaseOrigin, TaskBuilder task) {
        try {
            MessageParser parser;
            // These are declared without initializers, and every case assigns requestValue before
            // the shared setKey after the switch, which definite assignment requires.
            MessageParser.ByteStringValue requestValue;
            MessageParser.LongValue capabilityValue;
            MessageParser.LongValue tagValue;
            MessageParser.HasTag resultValue;
            MessageParser.LongValue resultPrioValue;
            MessageParser.LongValue offsetValue;

            // Each case registers its field queries on this parser and then calls parse() once,
            // and only after that reads the values.
            parser = MessageParser.createForSerializedProtoMessage(buffer);

            switch (procedure) {
                case 5: {
                    capabilityValue = parser.addLongQuery(444);
                    requestValue = parser.addByteStringQuery(12);
                    resultValue = parser.addHasMessageQuery(20);
                    resultPrioValue = parser.addLongQuery(2);
                    parser.parse();
                    // Write estimates here take phaseOrigin as their argument.
                    task.setWeight(backend.profileFor(capabilityValue.getLongValue()).estimateWriteMillis(phaseOrigin));
                    // When field 20 holds a message, the request is treated as a
                    // truncate-and-write and marked rejected, and it gets no priority.
                    if (resultValue.hasResult()) {
                        task.setDescription("backupTruncateAndWrite");
                        task.markRejected();
                        break;
                    }
                    task.setDescription("backupWrite");
                    // Priority comes from field 2 narrowed from long to int, so a value outside
                    // int range wraps.
                    task.setPriority((int) resultPrioValue.getLongValue());
                    break;
                }
                case 14: {
                    // This is the same as the plain write but without the field 20 check, so it is
                    // never rejected here.
                    task.setDescription("backupInitialFastWrite");
                    capabilityValue = parser.addLongQuery(444);
                    requestValue = parser.addByteStringQuery(12);
                    resultPrioValue = parser.addLongQuery(2);
                    parser.parse();
                    task.setWeight(backend.profileFor(capabilityValue.getLongValue()).estimateWriteMillis(phaseOrigin));
                    task.setPriority((int) resultPrioValue.getLongValue());
                    break;
                }
                case 9: {
                    task.setDescription("setFileLockList");
                    // Lock list updates get a fixed priority of -10, and they get no weight.
                    task.setPriority(-10);
                    requestValue = parser.addByteStringQuery(12);
                    parser.parse();
                    break;
                }
                case 4: {
                    task.setDescription("backupTruncateShrink");
                    // Several procedures, this one among them, are only described and marked
                    // rejected; they still parse field 12 so the task gets a key.
                    task.markRejected();
                    requestValue = parser.addByteStringQuery(12);
                    parser.parse();
                    break;
                }
                case 10: {
                    task.setDescription("getTruncateLog");
                    // A fixed priority of -1 is used, as it is for getBackupResetState.
                    task.setPriority(-1);
                    requestValue = parser.addByteStringQuery(12);
                    parser.parse();
                    break;
                }
                case 12: {
                    task.setDescription("setTruncateLog");
                    task.markRejected();
                    // Truncate-log updates take their key from field 3 rather than field 12.
                    requestValue = parser.addByteStringQuery(3);
                    parser.parse();
                    break;
                }
                case 11: {
                    task.setDescription("initializeBackup");
                    task.markRejected();
                    requestValue = parser.addByteStringQuery(12);
                    parser.parse();
                    break;
                }
                case 3: {
                    task.setDescription("readObject");
                    requestValue = parser.addByteStringQuery(12);
                    capabilityValue = parser.addLongQuery(444);
                    // Reads take their priority from field 3, not from field 2 as writes do.
                    resultPrioValue = parser.addLongQuery(3);
                    // Offset is queried on a nested path (field 11, then 2) and decides the weight
                    // as a read estimate instead of a write estimate.
                    offsetValue = parser.addLongQuery(11, 2);
                    parser.parse();
                    task.setWeight(backend.profileFor(capabilityValue.getLongValue()).estimateReadMillis(offsetValue.getLongValue()));
                    task.setPriority((int) resultPrioValue.getLongValue());
                    // This is the only procedure that marks the task started.
                    task.markStarted();
                    break;
                }
                case 1: {
                    task.setDescription("getReplicaStatus");
                    task.markRejected();
                    requestValue = parser.addByteStringQuery(12);
                    parser.parse();
                    break;
                }
                case 2: {
                    task.setDescription("forceBackupReset");
                    task.markRejected();
                    requestValue = parser.addByteStringQuery(12);
                    parser.parse();
                    break;
                }
                case 17: {
                    task.setDescription("backupUpdateEcObjectCommitId");
                    capabilityValue = parser.addLongQuery(444);
                    requestValue = parser.addByteStringQuery(3);
                    // The priority of this update comes from field 4, narrowed to int.
                    tagValue = parser.addLongQuery(4);
                    parser.parse();
                    // The write estimate is for 0 bytes here rather than phaseOrigin.
                    task.setWeight(backend.profileFor(capabilityValue.getLongValue()).estimateWriteMillis(0L));
                    task.setPriority((int) tagValue.getLongValue());
                    break;
                }
                case 13: {
                    task.setDescription("backupECCommit");
                    task.markRejected();
                    // EC commits, like several others, take the key from field 3.
                    requestValue = parser.addByteStringQuery(3);
                    parser.parse();
                    break;
                }
                case 16: {
                    task.setDescription("getBackupResetState");
                    task.setPriority(-1);
                    requestValue = parser.addByteStringQuery(3);
                    parser.parse();
                    break;
                }
                case 18: {
                    task.setDescription("backupfreezeFile");
                    task.markRejected();
                    // Freeze and sync requests take their key from field 1.
                    requestValue = parser.addByteStringQuery(1);
                    parser.parse();
                    break;
                }
                case 15: {
                    task.setDescription("backupSyncFile");
                    task.markRejected();
                    requestValue = parser.addByteStringQuery(1);
                    parser.parse();
                    break;
                }
                default:
                    // The IOException is caught below and leaves the method unwrapped through
                    // rethrow.
                    throw new IOException("STORAGESERVICEREPLICATION proc " + procedure + " is not supported");
            }
            // a missing or empty string field leaves the key unset
            task.setKey(requestValue == null || requestValue.getByteStringValue().isEmpty() ? null : requestValue.getByteStringValue().toStringUtf8());
        } catch (Throwable t) {
            // rethrow itself throws the original throwable, so the outer throw is never reached;
            // it only ends the catch block.
            throw rethrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
        // as is. The RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
