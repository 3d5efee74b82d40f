package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContentOrBuilder;

/**
 * The content of a device in the {@link SystemStateCache}, with the service it is linked to.
 */
class DeviceContentBuilder extends DeviceContentView {
    /**
     * Volatile so that readers see the record swapped in by refresh without locking.
     */
    private volatile DeviceContent content;

    DeviceContentBuilder(long deviceId, DeviceContent content) {
        super(deviceId, content.getContentType());
        this.content = content;
    }

    @Override
    protected DeviceContentOrBuilder getContentProto() {
        return content;
    }

    @Override
    public ServiceRecord getService() {
        // The cast holds because setService is the only setter shown here, and it only stores a
        // ServiceRecord.
        return (ServiceRecord) service;
    }

    void setService(ServiceRecord service) {
        this.service = service;
    }

    void clearService() {
        this.service = null;
    }

    /** Takes the newer content record of the same type. */
    void refresh(DeviceContent newContent) {
        // The content type was passed to the superclass at construction and cannot change, so a
        // refresh must keep the same type.
        assert newContent.getContentType() == content.getContentType();
        this.content = newContent;
    }

    /** The content left its device: its availability reading goes too. */
    void detach() {
        availabilityMetric.remove(tags);
    }
}
