package com.peldavik.metadata.changestream;

import com.google.gson.Gson;
import org.apache.kafka.common.serialization.Serializer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the event map of a change event as a UTF-8 JSON object, the Kafka message value.
 */
public class EventMapSerializer implements Serializer<Map<String, Object>> {

    /**
     * A single Gson instance serves all calls.
     */
    private final Gson gson = new Gson();

    @Override
    public byte[] serialize(String topic, Map<String, Object> eventMap) {
        // A null map gives a null message value instead of the JSON text "null".
        return eventMap == null ? null : gson.toJson(eventMap).getBytes(StandardCharsets.UTF_8);
    }
}
