package com.peldavik.api;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.Metrics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the client list from the per-client metrics: each sample names its client by a
 * "client-uuid=" qualifier, and a text metric "/client/<field>" fills the client's field of that
 * name (e.g. "/client/mounted_volume_uuid" the mounted volumes).
 */
class ClientMetricsParser {

    private static final String CLIENT_QUALIFIER = "client-uuid=";
    private static final String CLIENT_METRIC_PREFIX = "/client/";

    private final TreeMap<String, MGMTAPI.Client.Builder> clients = new TreeMap<>();

    void convertMetrics(Metrics.MetricStream stream) {
        // Streams outside /client/ are ignored, so every stream can be passed in.
        if (!stream.getName().startsWith(CLIENT_METRIC_PREFIX)) {
            return;
        }
        FieldDescriptor field = MGMTAPI.Client.getDescriptor().findFieldByName(
                stream.getName().substring(CLIENT_METRIC_PREFIX.length()));
        // Only singular string fields can take a text sample. Unknown names, other types and
        // repeated fields are skipped, since protobuf's setField would reject a mismatched value.
        if (field == null || field.getJavaType() != FieldDescriptor.JavaType.STRING
                || field.isRepeated()) {
            return;
        }
        for (Metrics.ValueSample sample : stream.getSampleList()) {
            String clientUuid = clientOf(sample);
            // Samples without a client qualifier or text value are dropped. A later sample for the
            // same client overwrites the field.
            if (clientUuid != null && sample.hasTextValue()) {
                getClient(clientUuid).setField(field, sample.getTextValue());
            }
        }
    }

    /**
     * The clients of the metrics that are registered services (clients, S3 and NFS proxies), by
     * uuid; the description is attached where the client message has room for it ("service").
     */
    TreeMap<String, MGMTAPI.Client.Builder> mergeWithServiceDescriptions(
            Map<String, MGMTAPI.ServiceDescription> serviceDescriptions) {
        TreeMap<String, MGMTAPI.Client.Builder> merged = new TreeMap<>();
        FieldDescriptor serviceField = MGMTAPI.Client.getDescriptor().findFieldByName("service");
        // Clients without a service description are left out of the result.
        for (Map.Entry<String, MGMTAPI.Client.Builder> client : clients.entrySet()) {
            MGMTAPI.ServiceDescription description = serviceDescriptions.get(client.getKey());
            if (description == null) {
                continue;
            }
            // Attached only if Client has a field named service of type ServiceDescription;
            // otherwise the client is kept without it.
            if (serviceField != null
                    && serviceField.getMessageType() == MGMTAPI.ServiceDescription.getDescriptor()) {
                client.getValue().setField(serviceField, description);
            }
            // The builder is shared with this parser's map, not copied.
            merged.put(client.getKey(), client.getValue());
        }
        return merged;
    }

    private MGMTAPI.Client.Builder getClient(String clientUuid) {
        MGMTAPI.Client.Builder client = clients.get(clientUuid);
        if (client == null) {
            client = MGMTAPI.Client.newBuilder();
            // client_uuid is looked up by name. If the field is absent, the uuid exists only as
            // the map key.
            FieldDescriptor uuidField = MGMTAPI.Client.getDescriptor().findFieldByName("client_uuid");
            if (uuidField != null) {
                client.setField(uuidField, clientUuid);
            }
            clients.put(clientUuid, client);
        }
        return client;
    }

    private static String clientOf(Metrics.ValueSample sample) {
        for (String qualifier : sample.getQualifierList()) {
            // The first client-uuid= qualifier wins; for example, "client-uuid=ab12" yields
            // "ab12".
            if (qualifier.startsWith(CLIENT_QUALIFIER)) {
                return qualifier.substring(CLIENT_QUALIFIER.length());
            }
        }
        return null;
    }
}
