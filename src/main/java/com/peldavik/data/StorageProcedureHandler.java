/*
 * Classifies an incoming storage RPC by procedure number so it can be scheduled. Only the few
 * fields needed are parsed from the serialized payload. These fill the TaskBuilder with a
 * description, a weight estimated from the target device's profile, a priority, and a started or
 * rejected mark. Each supported branch registers its field queries on one MessageParser and then
 * calls parse() once, so values are read only after that call. The file token queried up front
 * becomes the task key, and an unsupported procedure raises an IOException that is rethrown
 * unchecked.
 */
package com.peldavik.data;

import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.foundation.concurrent.BufferHandler;
import com.peldavik.foundation.concurrent.TaskBuilder;
import com.peldavik.proto.MessageParser;
import com.peldavik.proto.MessageParser.BoolValue;
import com.peldavik.proto.MessageParser.ByteStringValue;
import com.peldavik.proto.MessageParser.HasTag;
import com.peldavik.proto.MessageParser.IntValue;
import com.peldavik.proto.MessageParser.LongValue;

import java.io.IOException;
import java.nio.ByteBuffer;

class StorageProcedureHandler implements BufferHandler {

  /**
   * Device profiles that turn a device id into a time estimate used as the task weight.
   */
  final DeviceProfiles storage;

  StorageProcedureHandler(DeviceProfiles storage) {
    this.storage = storage;
  }

  @Override
  public void processBuffer(
      int proc, ByteBuffer payload, long deadline, TaskBuilder context) {
    // Any failure, including parse errors and the IOException for an unsupported procedure, is
    // rethrown unchanged through sneakyThrow, because processBuffer declares no checked
    // exceptions.
    try {
      // Only the fields needed for scheduling are extracted from the serialized request.
      MessageParser queryMessageParser =
          MessageParser.createForSerializedProtoMessage(payload);
      // Registered before the switch so that the single parse() call in whichever branch runs also
      // fills it. Every supported branch calls parse(), so the token is always populated before
      // setKey.
      MessageParser.ByteStringValue fileToken = queryMessageParser
          .addByteStringQuery(6);
      switch (proc) {
        // A read is weighted by the device's estimated time to read the requested length, and it
        // is started immediately with markStarted.
        case 1 -> {
          context.setDescription("read");
          MessageParser.LongValue storageDeviceValue =
              queryMessageParser.addLongQuery(26);
          MessageParser.LongValue priorityValue = queryMessageParser
              .addLongQuery(10, 3);

          MessageParser.IntValue lengthValue = queryMessageParser
              .addIntQuery(10, 5);
          queryMessageParser.parse();

          long deviceId = storageDeviceValue.getLongValue();
          DeviceProfile deviceProfile = storage.profileFor(deviceId);
          context.setWeight(deviceProfile.estimateReadMillis(lengthValue.getIntValue()));
          // The priority is read as a long and narrowed to int, so only its low 32 bits are kept.
          context.setPriority((int) priorityValue.getLongValue());
          context.markStarted();
        }
        // Scheduled the same way as a read, but the device, priority and length come from
        // different fields of the message.
        case 15 -> {
          context.setDescription("inconsistentRead");
          MessageParser.LongValue storageDeviceValue =
              queryMessageParser.addLongQuery(26);
          MessageParser.LongValue priorityValue = queryMessageParser
              .addLongQuery(27, 2);

          MessageParser.IntValue lengthValue = queryMessageParser
              .addIntQuery(27, 4);
          queryMessageParser.parse();

          long deviceId = storageDeviceValue.getLongValue();
          DeviceProfile deviceProfile = storage.profileFor(deviceId);
          context.setWeight(deviceProfile.estimateReadMillis(lengthValue.getIntValue()));
          context.setPriority((int) priorityValue.getLongValue());
          context.markStarted();
        }
        // Write variants are classified after parsing, in this order: a truncate submessage wins
        // over the notify-close flag, which wins over the EC-restore flag. Each of these variants
        // is rejected, and only a plain write gets a weight and a priority.
        case 2 -> {
          MessageParser.LongValue storageDeviceValue =
              queryMessageParser.addLongQuery(26);
          MessageParser.LongValue priorityValue = queryMessageParser
              .addLongQuery(11, 2);

          MessageParser.BoolValue prepareForEcRestoreValue =
              queryMessageParser.addBoolQuery(11, 8, 4);
          MessageParser.BoolValue notifyCloseValue =
              queryMessageParser.addBoolQuery(11, 9);
          MessageParser.HasTag truncateTag = queryMessageParser.addHasMessageQuery(
              11,
              12);
          queryMessageParser.parse();

          if (truncateTag.hasResult()) {
            context.setDescription("writeAndTruncate");
            context.markRejected();
          } else if (notifyCloseValue.getBoolValue()) {
            context.setDescription("writeAndNotifyClose");
            context.markRejected();
          } else if (prepareForEcRestoreValue.getBoolValue()) {
            context.setDescription("writeAllEcObjectsRestored");
            context.markRejected();
          } else {
            context.setDescription("write");
            long deviceId = storageDeviceValue.getLongValue();
            DeviceProfile deviceProfile = storage.profileFor(deviceId);
            // Unlike a read, the write weight is estimated from the scheduling deadline rather
            // than from a length, and the task is not marked started.
            context.setWeight(deviceProfile.estimateWriteMillis(deadline));
            context.setPriority((int) priorityValue.getLongValue());
          }
        }
        case 3 -> {
          context.setDescription("truncate");
          context.markRejected();
          queryMessageParser.parse();
        }
        // Delete is rejected but still carries a fixed token weight and a deadline taken from the
        // long-running-operation stall limit.
        case 4 -> {
          context.setDescription("delete");
          context.markRejected();
          context.setWeight(DeviceProfile.getDeleteFilesTokenMillis());
          context.setDeadline(DeviceProfile.getStallLongRunningOperationMillis());
          queryMessageParser.parse();
        }
        case 5 -> {
          context.setDescription("getFileSize");
          context.markRejected();
          queryMessageParser.parse();
        }
        // The three lock procedures get priority -10 and reset gets -1. None of these is rejected
        // or marked started.
        case 6 -> {
          context.setDescription("setLock");
          context.setPriority(-10);
          queryMessageParser.parse();
        }
        case 7 -> {
          context.setDescription("checkLock");
          context.setPriority(-10);
          queryMessageParser.parse();
        }
        case 8 -> {
          context.setDescription("unLock");
          context.setPriority(-10);
          queryMessageParser.parse();
        }
        case 9 -> {
          context.setDescription("reset");
          context.setPriority(-1);
          queryMessageParser.parse();
        }
        case 10 -> {
          context.setDescription("sync");
          context.markRejected();
          queryMessageParser.parse();
        }
        case 12 -> {
          context.setDescription("getEcState");
          context.markRejected();
          queryMessageParser.parse();
        }
        case 13 -> {
          context.setDescription("commitEcState");
          context.markRejected();
          queryMessageParser.parse();
        }
        case 14 -> {
          context.setDescription("notifyClose");
          context.markRejected();
          queryMessageParser.parse();
        }
        case 18 -> {
          context.setDescription("resetfileForEcRebuild");
          context.markRejected();
          queryMessageParser.parse();
        }
        case 16 -> {
          context.setDescription("getObjectVersions");
          context.markRejected();
          queryMessageParser.parse();
        }
        // Weighted as a write with a zero deadline argument and given the request's own priority,
        // without being rejected or started.
        case 19 -> {
          context.setDescription("updateEcObjectCommitId");
          MessageParser.LongValue storageDeviceValue =
              queryMessageParser.addLongQuery(26);
          MessageParser.LongValue priorityValue = queryMessageParser
              .addLongQuery(32, 1);
          queryMessageParser.parse();

          long deviceId = storageDeviceValue.getLongValue();
          DeviceProfile deviceProfile = storage.profileFor(deviceId);
          context.setWeight(deviceProfile.estimateWriteMillis(0));
          context.setPriority((int) priorityValue.getLongValue());
        }
        case 20 -> {
          context.setDescription("freeze");
          context.markRejected();
          queryMessageParser.parse();
        }
        // Procedure numbers 11 and 17 land here along with every unknown number. The exception is
        // thrown before setKey, so no key is set.
        default -> throw new IOException("STORAGESERVICE proc " + proc
                + " is not supported");
      }
      // An empty token becomes a null key rather than an empty string; otherwise the bytes are
      // decoded as UTF-8.
      String fileIdStr = fileToken.getByteStringValue().isEmpty() ? null
          : fileToken.getByteStringValue().toStringUtf8();
      context.setKey(fileIdStr);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The cast to the inferred type parameter is unchecked, so the original throwable escapes
   * unwrapped and undeclared. The RuntimeException return type only lets callers write throw
   * sneakyThrow(t), so the compiler treats that branch as ending.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
