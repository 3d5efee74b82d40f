package com.peldavik.registry.publisher;

import com.google.protobuf.Message;
import com.peldavik.common.configuration.ConfigurableComponent;

/**
 * The registry side of the system configuration: hands the stored configuration to local
 * components and publishes its changes.
 */
public interface SystemConfigListener {

    /**
     * A local component to hand the stored configuration to, unlike the stream subscribers of
     * publishInitial().
     */
    void addSubscriber(ConfigurableComponent subscriber);

    /** Publishes the stored configuration to the stream's subscribers. */
    void publishInitial();

    /** Takes a changed configuration (a GLOBALCONFIGURATION.SystemConfiguration). */
    void handleMessage(Message message);
}
