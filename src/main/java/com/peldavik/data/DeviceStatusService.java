/*
 * Receives flease messages over UDP and passes each to the replica handler of the local storage
 * device it names. A message that does not parse, or that names a device missing from the map, is
 * logged and dropped.
 */
package com.peldavik.data;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RequestHandler;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageRequest;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Takes single flease messages that arrive over UDP (interface 33001, procedure 1, as sent by
 * FleaseSenderFactory) and hands each to the flease manager of the addressed device.
 */
public class DeviceStatusService implements RequestHandler {

    private final Map devices;

    public DeviceStatusService(Map devices) {
        this.devices = devices;
    }

    public int getInterfaceId() {
        return 33001;
    }

    public int getProcId() {
        return 1;
    }

    @Override
    public void handle(RPC.RPCHeader header, ByteBuffer message, InetSocketAddress sender) {
        FleaseMessageRequest request;
        try {
            // parseFrom reads the buffer's remaining bytes, and a malformed message ends handling
            // here with a warning.
            request = FleaseMessageRequest.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Dropping corrupt flease message from %s: %s", sender, e);
            return;
        }
        // The raw Map is looked up with the boxed device id, so it matches only Long keys. The
        // value found is cast to StorageDevice.
        StorageDevice device = (StorageDevice) devices.get(request.getDeviceId());
        if (device == null) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Dropping flease message for unknown device %d",
                    request.getDeviceId());
            return;
        }
        device.getReplicaHandler().onFleaseMessage(request);
    }
}
