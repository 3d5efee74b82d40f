/*
 * Turns system configuration updates into a Kafka producer and queues change events for it on a
 * sharded thread pool. onSystemConfigurationChanged either builds a producer from the change
 * stream config or closes the current one. buildProperties also refreshes the topic and the path,
 * user and group flags, which KafkaSendTask reads from this object when it runs. publish wraps
 * each event in a KafkaSendTask named by its volume UUID, and that task sends through whatever
 * producer is set at that moment. start starts the pool; shutdown stops the pool and then closes
 * the producer.
 */
package com.peldavik.metadata.changestream;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.Metrics;
import com.peldavik.common.config.SystemConfigListener;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.concurrent.DynamicShardPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.MetadataChangeStreamConfig;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Delivers change events to a configured Kafka instance.
 */
public class KafkaChangeStream implements SystemConfigListener {
    /**
     * Incremented by KafkaSendTask after each send attempt that does not throw, even when no
     * producer is set and nothing is sent.
     */
    static final Counter3 eventCountMetric = new Counter3("/metadata/changestream/events",
            Metrics.MetricDescription.Unit.NO_UNIT, "Event count");
    /**
     * Incremented by KafkaSendTask.onError when a task fails with a QUEUE_FULL error; other errors
     * are only logged.
     */
    static final Counter3 queueFullDroppedMetric = new Counter3(
            "/metadata/changestream/queue_full_dropped",
            Metrics.MetricDescription.Unit.NO_UNIT, "Events dropped due Kafka being too slow");

    /**
     * Map keys that ChangeEvent.toEventMap fills; the path, user and groups entries appear only
     * when the matching flag is on and the data is available.
     */
    public static final String EVENT_KEY = "event";
    public static final String VOLUME_UUID_KEY = "volume_uuid";
    public static final String PATH_KEY = "path";
    public static final String INODE_KEY = "inode";
    public static final String USER_KEY = "user";
    public static final String GROUPS_KEY = "groups";


    /**
     * Either this constant or the enable flag in the change stream config turns the stream on;
     * while this is false, only the config decides.
     */
    private static final BooleanConstant kafkaEnabled =
            new BooleanConstant("kafka.enabled", false);
    private static final StringConstant topic =
            new StringConstant("kafka.topic", "peldavik.metadata.notify");
    /**
     * Fallback for a config that carries no bootstrap servers; when both are empty,
     * buildProperties rejects the config as invalid.
     */
    static final StringConstant bootstrapServers =
            new StringConstant("kafka.bootstrapServers", "");
    /**
     * This and maxQueueLength are read only in the constructor, so later changes to them don't
     * resize the send pool.
     */
    private static final IntegerConstant threadPoolSize =
            new IntegerConstant("kafka.threadPoolSize", 2);
    private static final IntegerConstant maxQueueLength =
            new IntegerConstant("kafka.maxQueueLength", 10000);
    /**
     * Defaults for the event flags: the config's own resolvePaths and includeAccessingUser win
     * when set, while includeGroups always comes from its constant.
     */
    static final BooleanConstant resolvePathsDefault =
            new BooleanConstant("kafka.resolvePaths", true);
    static final BooleanConstant includeUserDefault =
            new BooleanConstant("kafka.includeUser", true);
    static final BooleanConstant includeGroupsDefault =
            new BooleanConstant("kafka.includeGroups", false);

    private static final String KEY_SEPARATOR = ".";

    private final String clientId;
    /**
     * The package-private fields below are read directly by KafkaSendTask: keyPrefix and
     * configuredTopic shape the record, and the three flags steer toEventMap.
     */
    final String keyPrefix;
    private final DynamicShardPool sendExecutor;
    final PathResolver pathResolver;
    String configuredTopic;
    boolean resolvePaths;
    boolean includeAccessingUser;
    boolean includeGroups;

    /**
     * Null means disabled; the field is set and cleared only inside the synchronized
     * createProducer and closeProducer.
     */
    Producer producer;
    /**
     * Properties of the current producer; buildProperties compares its bootstrap servers with the
     * new value to decide whether to rebuild.
     */
    private Properties producerProperties;

    /**
     * @param metadataStore store that is used to resolve file paths
     * @param clientId      the Kafka client id
     * @param keyPrefix     the prefix of the Kafka message keys
     */
    public KafkaChangeStream(VolumeManager metadataStore, String clientId, String keyPrefix) {
        this.clientId = clientId;
        this.keyPrefix = keyPrefix;
        this.sendExecutor = new DynamicShardPool(threadPoolSize.get(), maxQueueLength.get(), false, "kafka");
        this.pathResolver = new PathResolver(metadataStore);
    }

    @Override
    public void onSystemConfigurationChanged(GLOBALCONFIGURATION.SystemConfiguration newSystemConfiguration) {
        // A producer is built when either switch is on; when both are off, any current producer is
        // closed.
        if (newSystemConfiguration.getMetadataChangeStreamConfig().getEnable() || kafkaEnabled.get()) {
            createProducer(newSystemConfiguration.getMetadataChangeStreamConfig());
        } else {
            closeProducer();
        }
    }

    public boolean isEnabled() {
        return this.producer != null;
    }

    public boolean getResolvePaths() {
        return resolvePaths;
    }

    public boolean shouldIncludeAccessingUser() {
        return includeAccessingUser;
    }

    /**
     * Queues a change event to be delivered to Kafka.
     *
     * @param record the change event
     */
    public void publish(MetadataChangeEvent record) {
        // Checked only when assertions are enabled; without them, a publish while disabled still
        // queues a task, which skips the send because the producer is null.
        assert isEnabled();
        // The volume UUID also becomes the Kafka key after keyPrefix and a dot, e.g. prefix "mrc"
        // and UUID "u1" give "mrc.u1".
        sendExecutor.lockShard(new KafkaSendTask(this, record.getVolumeUuid(), record));
    }

    public void start() {
        sendExecutor.start();
    }

    public void shutdown() {
        sendExecutor.shutdown();
        closeProducer();
    }

    /** Returns producer properties based on the given configuration. */
    Properties buildProperties(GLOBALCONFIGURATION.SystemConfiguration.MetadataChangeStreamConfig changeConfig) {
        String bootstrapServersValue = changeConfig.getKafkaConfig().getBootstrapServers();
        // An empty config value falls back to the constant, e.g. config "" with constant "k1:9092"
        // yields "k1:9092".
        if (bootstrapServersValue.isEmpty()) {
            bootstrapServersValue = bootstrapServers.get();
        }
        // Returning null when the servers are unchanged makes createProducer keep the current
        // producer; the topic and flags then stay as they were, since they are refreshed only
        // below.
        if (producerProperties != null && producerProperties.get("bootstrap.servers")
                .equals(bootstrapServersValue)) {
            return null;
        }

        configuredTopic = topic.get();
        // A config flag that is set decides; the local constant is the default for an unset one.
        includeAccessingUser = changeConfig.hasIncludeAccessingUser()
                ? changeConfig.getIncludeAccessingUser() : includeUserDefault.get();
        includeGroups = includeGroupsDefault.get();
        resolvePaths = changeConfig.hasResolvePaths()
                ? changeConfig.getResolvePaths() : resolvePathsDefault.get();

        // Any empty required value rejects the config, but the topic and flags assigned above are
        // kept.
        if (bootstrapServersValue.isEmpty() || configuredTopic.isEmpty() || clientId.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Ignoring invalid Kafka change stream config: bootstrap servers=%s, client id=%s, topic=%s",
                    bootstrapServers, clientId, topic);
            return null;
        }

        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServersValue);
        props.put("client.id", clientId);
        // Keys are the strings built by KafkaSendTask; values are the event maps from toEventMap,
        // written by EventMapSerializer.
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", EventMapSerializer.class.getName());
        return props;
    }

    private synchronized void createProducer(
            GLOBALCONFIGURATION.SystemConfiguration.MetadataChangeStreamConfig changeConfig) {
        try {
            Properties props = buildProperties(changeConfig);
            if (props == null) {
                return;
            }
            // The new producer is installed before the old one is closed, so a send task that
            // reads the field after the swap gets the new instance.
            Producer oldProducer = this.producer;
            this.producer = new KafkaProducer(props);
            producerProperties = props;
            if (oldProducer != null) {
                oldProducer.close();
            }

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Configured Kafka change stream: bootstrap servers=%s, client id=%s, topic=%s",
                    bootstrapServers, clientId, topic);
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Error while configuring Kafka change stream with bootstrap servers=%s, " +
                            "client id=%s, topic=%s: %s. Likely a wrong configuration, such as a wrong hostname.",
                    bootstrapServers, clientId, topic, t);
            // Any failure, including one in buildProperties, leaves the stream disabled, so
            // isEnabled reports false.
            this.producer = null;
        }
    }

    private synchronized void closeProducer() {
        try {
            if (producer != null) {
                producer.close();
                producer = null;
                // Clearing the stored properties makes the next createProducer build a producer
                // even if the servers are unchanged.
                producerProperties = null;
            }
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_INFO, KafkaChangeStream.class,
                    "Error while closing Kafka change stream: %s", t);
        }
    }
}
