package com.peldavik.metadata.changestream;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Map;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Task executed in the thread pool for delivering an event to Kafka.
 */
class KafkaSendTask extends NamedTask {
    final KafkaChangeStream owner;
    final MetadataChangeEvent event;
    final String messageKey;

    /**
     * @param owner
     *            the change stream that delivers the event
     * @param messageKey
     *            the task name for this message. The final Kafka message key will
     *            prepend the {@link KafkaChangeStream#keyPrefix}
     * @param eventRecord
     *            the event record to publish to Kafka
     */
    KafkaSendTask(KafkaChangeStream owner, String messageKey, MetadataChangeEvent eventRecord) {
        super(messageKey);
        this.owner = owner;
        this.event = eventRecord;
        this.messageKey = messageKey;
    }

    @Override
    public void run() {
        String key = messageKey();
        try {
            // The config fields are read without locking, so a task that runs during a reconfigure
            // may mix old and new settings.
            Map<String, Object> eventMap = event.toEventMap(owner.pathResolver, owner.resolvePaths, owner.includeAccessingUser,
                    owner.includeGroups);
            ProducerRecord producerRecord = new ProducerRecord(owner.configuredTopic, key, eventMap);

            // Read once so that a concurrent close cannot null the field between the check and the
            // send.
            Producer producer = owner.producer;
            if (producer != null) {
                producer.send(producerRecord);
            }
            // Counted even when there is no producer and nothing was sent, and also when the
            // asynchronous send later fails.
            KafkaChangeStream.eventCountMetric.increment();
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Kafka producer could not send event for key '%s': %s", key, t);
        }
    }

    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // Rejections because the queue was full are only counted, not logged, to avoid a flood of
        // log lines while Kafka is slow.
        if (error.getErrorType() == RPC.ErrorType.QUEUE_FULL) {
            KafkaChangeStream.queueFullDroppedMetric.increment();
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Kafka producer could not send event for key '%s': %s", messageKey(), error);
        }
    }

    private String messageKey() {
        return owner.keyPrefix + "." + messageKey;
    }

    @Override
    public void onError(Object error) {
        onError((RPC.RPCHeader.ErrorResponse) error);
    }
}
