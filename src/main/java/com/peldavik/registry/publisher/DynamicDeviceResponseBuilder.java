package com.peldavik.registry.publisher;

import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;

/**
 * Builds the placement stream's responses: all data devices for a new subscriber, the one changed
 * device (or its id when it no longer holds data content) for an update.
 */
class DynamicDeviceResponseBuilder extends UpdateSender {
    private final DynamicDevicePublisher publisher;

    DynamicDeviceResponseBuilder(DynamicDevicePublisher publisher, Message emptyResponse) {
        super(emptyResponse);
        this.publisher = publisher;
    }

    @Override
    public Message buildMessage(Object update) {
        // Only DeviceUpdate objects may be sent through this sender; any other update throws
        // ClassCastException here.
        DeviceUpdate deviceUpdate = (DeviceUpdate) update;
        DIRREGISTRY.StreamDevicesForPlacementResponse.Builder response =
                DIRREGISTRY.StreamDevicesForPlacementResponse.newBuilder();
        // A null sequence number leaves the field unset rather than failing in the protobuf
        // setter.
        if (deviceUpdate.sequenceNumber != null) {
            response.setVersionLogSequenceNumber(deviceUpdate.sequenceNumber);
        }
        publisher.contentProvider.streamDevicesOfType(deviceUpdate.device,
                DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE, response);
        return response.build();
    }

    @Override
    public Message buildDefaultMessage() {
        // A new subscriber gets the publisher's full response rather than a single device.
        return publisher.buildResponse();
    }
}
