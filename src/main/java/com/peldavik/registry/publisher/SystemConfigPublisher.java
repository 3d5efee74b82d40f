/*
 * Spreads system configuration in two directions: through a SubscriptionManager to remote
 * subscribers, and directly to local ConfigurableComponent objects. Incoming configuration
 * messages reach handleMessage and are handed to every local subscriber in registration order. On
 * each role change, local subscribers not yet initialized are initialized from
 * systemConfigDatabase, so setSystemConfigDatabase must run before that. toStreamResponse builds
 * the reduced configuration that goes into stream responses.
 */
package com.peldavik.registry.publisher;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.protobuf.Message;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.common.configuration.ConfigurableComponent;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.CONFIGURATION.StreamSystemConfigurationResponse;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.Builder;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.NetworkConfig;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.SystemConfigDatabase;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class SystemConfigPublisher implements DatabaseListener, SystemConfigListener {
    private final ReplicaStatus database;
    private final SubscriptionManager publisher;
    /**
     * Local components in registration order; duplicates are kept and get each call twice.
     */
    private final List subscribers;
    private final UpdateSender updateSender;
    /**
     * Used for initialization only when some local subscriber is still uninitialized.
     */
    SystemConfigDatabase systemConfigDatabase;

    public SystemConfigPublisher(ReplicaStatus database, ExecutorService executorService){
        this.database = database;
        publisher = new SubscriptionManager("system config", executorService);
        subscribers = new ArrayList();
        updateSender = new SystemConfigResponseBuilder(this, CONFIGURATION.StreamSystemConfigurationResponse.getDefaultInstance());
        database.addListener(this);
    }

    public void setSystemConfigDatabase(SystemConfigDatabase systemConfigDatabase) {
        this.systemConfigDatabase = systemConfigDatabase;
    }

    public void publish(String since, RpcContext context) {
        database.refreshDatabaseStatus();
        publisher.publish(since, context, updateSender, null);
    }

    @Override
    public void addSubscriber(ConfigurableComponent systemConfigSubscriber) {
        subscribers.add(systemConfigSubscriber);
    }

    public void notifySubscribers(GLOBALCONFIGURATION.SystemConfiguration sysConf) {
        // An exception from one subscriber stops the loop, so later subscribers miss that
        // configuration.
        for (ConfigurableComponent subscriber: (List<ConfigurableComponent>) subscribers) {
            subscriber.updateFromConfiguration(sysConf);
        }
    }

    @Override
    public void publishInitial() {
        assert systemConfigDatabase != null : "Must set systemConfigurationDatabase before.";
        updateSender.send(publisher, null);
    }

    @Override
    public void onRoleChanged(boolean ready) {
        // Subscriptions are cleared only on losing readiness, but local initialization runs on
        // every role change.
        if (!ready) {
            publisher.clear();
        }
        try {
            publishToUninitialized();
        } catch (ErrorResponseException ex) {
            // Subscribers initialized before the failure stay initialized; retryable failures are
            // ignored silently.
            if (!ErrorClassifier.isRetryableException(ex)) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Failed to publish " +
                        "initial system configuration to local subscribers. Service" +
                        " might be working with an out-of-date one and require a restart. Reason: %s", ex);
            }
        }
    }

    public SubscriptionManager getPublisher() {
        return publisher;
    }

    private void publishToUninitialized() throws ErrorResponseException {
        // Fetched at most once per call, and only if a subscriber needs it, so every uninitialized
        // subscriber gets the same instance and the database is not read when none do.
        GLOBALCONFIGURATION.SystemConfiguration systemConfiguration = null;
        for (ConfigurableComponent subscriber: (List<ConfigurableComponent>) subscribers) {
            if (!subscriber.isInitialized()) {
                if (systemConfiguration == null) {
                    systemConfiguration = systemConfigDatabase.getSystemConfiguration();
                }
                subscriber.initialize(systemConfiguration);
            }
        }
    }

    /**
     * Copies the network, S3 proxy, DNS server and metadata change stream settings of the given
     * configuration into a stream response.
     */
    static CONFIGURATION.StreamSystemConfigurationResponse toStreamResponse(GLOBALCONFIGURATION.SystemConfiguration systemConfig) {
        // The network section is rebuilt from only the enabled client and trusted service network
        // lists, so other network fields are left out. The S3 proxy, DNS server and metadata
        // change stream settings are copied whole.
        GLOBALCONFIGURATION.SystemConfiguration.Builder systemConfigBuilder =
                GLOBALCONFIGURATION.SystemConfiguration.newBuilder()
                        .setNetwork(GLOBALCONFIGURATION.SystemConfiguration.NetworkConfig.newBuilder()
                        .addAllEnabledClientNetworks(systemConfig.getNetwork().getEnabledClientNetworksList())
                        .addAllTrustedServiceNetworks(systemConfig.getNetwork().getTrustedServiceNetworksList()))
                        .setS3Proxy(systemConfig.getS3Proxy())
                        .setDnsServerConfig(systemConfig.getDnsServerConfig())
                        .setMetadataChangeStreamConfig(systemConfig.getMetadataChangeStreamConfig());
        return CONFIGURATION.StreamSystemConfigurationResponse.newBuilder()
                .setSystemConfiguration(systemConfigBuilder)
                .build();
    }

    @Override
    public void handleMessage(Message message) {
        // Any message that is not a SystemConfiguration fails this cast with ClassCastException.
        notifySubscribers((GLOBALCONFIGURATION.SystemConfiguration) message);
    }
}
