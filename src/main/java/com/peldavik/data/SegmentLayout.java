/*
 * Routes UDP flease batches to per-device replica handlers, keyed by the device id carried in each
 * batch. The device map is read once per datagram. Nothing is sent back to the sender: corrupt
 * batches and batches for devices missing from the map are logged and dropped.
 */
package com.peldavik.data;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RequestHandler;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageBatchRequest;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Takes batches of flease messages that arrive over UDP (interface 33001, procedure 2, as sent by
 * FleaseUdpSender) and hands each batch to the flease manager of the addressed device.
 */
public class SegmentLayout implements RequestHandler {

    private final Map devices;

    public SegmentLayout(Map devices) {
        this.devices = devices;
    }

    /**
     * The interface id and the procedure id together decide which datagrams reach this handler.
     */
    public int getInterfaceId() {
        return 33001;
    }

    public int getProcId() {
        return 2;
    }

    @Override
    public void handle(RPC.RPCHeader header, ByteBuffer message, InetSocketAddress sender) {
        FleaseMessageBatchRequest request;
        try {
            request = FleaseMessageBatchRequest.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Dropping corrupt flease batch from %s: %s", sender, e);
            return;
        }
        // The map is raw, so the value is cast to StorageDevice; a missing id gives null.
        StorageDevice device = (StorageDevice) devices.get(request.getDeviceId());
        if (device == null) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Dropping flease batch for unknown device %d",
                    request.getDeviceId());
            return;
        }
        // The whole batch goes to the device's replica handler in one call.
        device.getReplicaHandler().onFleaseMessageBatch(request);
    }
}
