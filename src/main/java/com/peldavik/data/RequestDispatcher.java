/*
 * Turns each incoming storage-management request buffer into scheduling hints for its task before
 * the request runs. The procedure number picks which proto fields to read, and the parsed values
 * set the task's description, weight, priority, deadline and key. Device profiles, looked up by
 * the request's device id, turn an estimate into a weight in milliseconds. Any procedure other
 * than the five handled ones ends in an IOException.
 */
package com.peldavik.data;

import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.foundation.concurrent.BufferHandler;
import com.peldavik.foundation.concurrent.TaskBuilder;
import com.peldavik.proto.MessageParser;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;

class RequestDispatcher implements BufferHandler {

    final DeviceProfiles service;

    RequestDispatcher(DeviceProfiles service) {
        this.service = service;
    }

    @Override
    @SneakyThrows
    public void processBuffer(int procedure, ByteBuffer buffer, long contextKey, TaskBuilder task) {
        MessageParser parser = null;
        String key = null;
        MessageParser.ByteStringValue defaultKey = null;
        parser = MessageParser.createForSerializedProtoMessage(buffer);
        switch(procedure) {
            case 0x1:
                task.setDescription("checkObject");
                task.markBackgroundTask();

                // Queries must be registered before parse(); after parsing, each query object
                // holds its field's value.
                MessageParser.LongValue deviceIdField =
                        parser.addLongQuery(444);
                defaultKey =
                        parser.addByteStringQuery(1);
                MessageParser.LongValue priorityField =
                        parser.addLongQuery(3);
                MessageParser.LongValue estimatedExecutionMicros =
                        parser.addLongQuery(2, 2);
                parser.parse();
                // The weight is the device's estimated read time for the request's own estimate,
                // so heavier checks weigh more on the scheduler.
                task.setWeight(service.profileFor(deviceIdField.getLongValue())
                        .estimateReadMillis(estimatedExecutionMicros.getLongValue()));
                task.setPriority((int) priorityField.getLongValue());
                task.markStarted();
                break;
            case 0x2:
                task.setDescription("repairObject");
                defaultKey = 
                        parser.addByteStringQuery(6);
                priorityField =
                        parser.addLongQuery(3);
                parser.parse();
                task.setPriority((int) priorityField.getLongValue());
                break;
            case 0x4:
                task.setDescription("getFileMetadata");
                deviceIdField =
                        parser.addLongQuery(444);
                defaultKey =
                        parser.addByteStringQuery(1);
                parser.parse();
                // No execution estimate is read for this procedure, so the weight comes from the
                // profile's estimate for 0.
                task.setWeight(service.profileFor(deviceIdField.getLongValue())
                        .estimateReadMillis(0L));
                // A fixed priority of -20 is used instead of a value read from the message.
                task.setPriority(-20);
                break;
            case 0x6:
                task.setDescription("deleteReplica");
                task.markRejected();
                task.setWeight(DeviceProfile.getDeleteFilesTokenMillis());
                task.setDeadline(DeviceProfile.getStallLongRunningOperationMillis());
                defaultKey = 
                        parser.addByteStringQuery(1);
                parser.parse();
                break;
            case 0x7:
                task.setDescription("getStripeMetadataDump");
                task.markRejected();
                task.setDeadline(10 * 60 * 1000); // 10 minutes
                MessageParser.ByteStringValue queryId =
                        parser.addByteStringQuery(1);
                MessageParser.LongValue deviceId =
                        parser.addLongQuery(2);
                MessageParser.LongValue limit =
                        parser.addLongQuery(3);
                MessageParser.IntValue offset =
                        parser.addIntQuery(4);
                parser.parse();
                // Worked example: queryId "q", device 5, limit 100 and offset 0 give the key
                // "q:5#100,0", so dump requests with the same parameters share one key.
                key = queryId.getByteStringValue().toStringUtf8() +
                        ":" +
                        deviceId.getLongValue() +
                        "#" +
                        limit.getLongValue() +
                        "," +
                        offset.getIntValue();
                break;
            default:
                throw new IOException("STORAGESERVICEMANAGEMENT proc " + procedure + " is not supported");

        }

        // Every case except getStripeMetadataDump sets defaultKey, and only that case sets key, so
        // exactly one of the two is non-null here.
        if (key != null) {
            assert defaultKey == null;
            task.setKey(key);
        } else {
            // An empty byte-string field yields a null key rather than an empty string.
            task.setKey((defaultKey.getByteStringValue().isEmpty()) ? null : defaultKey.getByteStringValue().toStringUtf8());
        }
    }
}
