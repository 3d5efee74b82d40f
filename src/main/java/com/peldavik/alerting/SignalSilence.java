/*
 * Records that alerts for one entity are silenced, until a time in seconds and by a named user,
 * and converts that record to and from the AUTOMATION.SignalingEntity protobuf message. The entity
 * is identified by a map of label names to values. labelsToEntityBuilder and entityToLabels
 * translate between that map and the message's fields, and toEntity, fromEntity and the list
 * helpers build on them. silenceUntil and silenceForever change the mutable silence state,
 * isSilenced reads it against Clock, and matches decides whether the silence applies to a given
 * set of qualifiers.
 */
package com.peldavik.alerting;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.AUTOMATION;

import java.util.List;
import java.util.Map;

public class SignalSilence {

    private static final String AT_SEPARATOR = "@";
    final static long FOREVER = Long.MAX_VALUE;
    private final ImmutableMap labels;
    /**
     * 0 means not silenced; this and the user stay 0 and null until a silence call or fromEntity
     * sets them.
     */
    private long silencedUntilTimestampS;
    private String silencedByUser;

    public SignalSilence(ImmutableMap labels) {
        this.labels = labels;
    }

    /**
     * A zero timestamp and a null or empty user are left unset in the message, so fromEntity's
     * has-checks read them back as 0 and null.
     */
    AUTOMATION.SignalingEntity toEntity() {
        AUTOMATION.SignalingEntity.Builder builder = labelsToEntityBuilder(labels);
        if (!Strings.isNullOrEmpty(silencedByUser)) {
            builder.setSilencedByUser(silencedByUser);
        }
        if (silencedUntilTimestampS > 0) {
            builder.setSilencedUntilTimestampS(silencedUntilTimestampS);
        }
        return builder.build();
    }

    /**
     * Same as toEntity but returns the unbuilt builder, so callers can set further fields before
     * building.
     */
    public AUTOMATION.SignalingEntity.Builder toEntityBuilder() {
        AUTOMATION.SignalingEntity.Builder builder = labelsToEntityBuilder(labels);
        if (!Strings.isNullOrEmpty(silencedByUser)) {
            builder.setSilencedByUser(silencedByUser);
        }
        if (silencedUntilTimestampS > 0) {
            builder.setSilencedUntilTimestampS(silencedUntilTimestampS);
        }
        return builder;
    }

    public ImmutableMap getLabels() {
        return labels;
    }

    public long getSilencedUntilTimestampS() {
        return silencedUntilTimestampS;
    }

    public String getSilencedByUser() {
        return silencedByUser;
    }

    /**
     * The timestamp only moves forward: with a stored 2000, silenceUntil(1500, "b") keeps 2000 but
     * still records "b" as the user, and nothing here lowers a FOREVER silence.
     */
    public void silenceUntil(long timestampS, String user) {
        if (timestampS > silencedUntilTimestampS) {
            silencedUntilTimestampS = timestampS;
        }
        silencedByUser = user;
    }

    public void silenceForever(String user) {
        silencedUntilTimestampS = FOREVER;
        silencedByUser = user;
    }

    /**
     * Timestamps are in seconds and compared against Clock.currentTimeMillis() after scaling by 1000. A value
     * of 0 means never silenced. FOREVER is checked on its own because FOREVER * 1000 overflows to
     * a negative number.
     */
    public boolean isSilenced() {
        // Example: with silencedUntilTimestampS = 100 and the clock at 99,500 ms, 100 * 1000 =
        // 100,000 >= 99,500, so the entity is silenced; at 100,001 ms it is not.
        return silencedUntilTimestampS > 0 && ((silencedUntilTimestampS * 1000) >= Clock.currentTimeMillis() || Long.compare(silencedUntilTimestampS, FOREVER) == 0);
    }

    /**
     * Example: with labels {device-id=d1, hostname=h1} and qualifier {device-id=d1},
     * metricQualifier "device-id" matches on that one value, while an empty metricQualifier fails
     * because hostname=h1 is absent from the qualifier.
     */
    public boolean matches(String metricQualifier, ImmutableMap qualifier) {
        if (Strings.isNullOrEmpty(metricQualifier) || !labels.containsKey(metricQualifier)) {
            // All labels must be contained in the qualifier
            return qualifier.entrySet().containsAll(labels.entrySet());
        } else {
            // Only compare the value of a specific metric qualifier
            return labels.get(metricQualifier).equals(qualifier.get(metricQualifier));
        }
    }

    // Only used for deserialization

    private void setSilencedUntilTimestampS(long silencedUntilTimestampS) {
        // Unlike silenceUntil, this overwrites the timestamp even when it is smaller, so a decoded
        // value is restored exactly.
        this.silencedUntilTimestampS = silencedUntilTimestampS;
    }

    private void setSilencedByUser(String silencedByUser) {
        this.silencedByUser = silencedByUser;
    }

    public static SignalSilence fromEntity(AUTOMATION.SignalingEntity entity) {
        SignalSilence res = new SignalSilence(entityToLabels(entity));
        if (entity.hasSilencedByUser()) res.setSilencedByUser(entity.getSilencedByUser());
        if (entity.hasSilencedUntilTimestampS()) res.setSilencedUntilTimestampS(entity.getSilencedUntilTimestampS());
        return res;
    }

    /**
     * A null list yields an empty mutable list; toEntities handles null the same way but returns
     * an empty immutable list.
     */
    public static List fromEntities(List entities) {
        List res = Lists.newArrayList();
        if (entities != null) {
            for (AUTOMATION.SignalingEntity entity : (List<AUTOMATION.SignalingEntity>) entities) {
                res.add(SignalSilence.fromEntity(entity));
            }
        }
        return res;
    }

    public static ImmutableList toEntities(List silencedSignalSources) {
        ImmutableList.Builder builder = ImmutableList.builder();
        if (silencedSignalSources != null) {
            for (SignalSilence silencedSignalSource : (List<SignalSilence>) silencedSignalSources) {
                builder.add(silencedSignalSource.toEntity());
            }
        }
        return builder.build();
    }

    /**
     * An external-location-id label wins outright: the builder comes back with only that field set
     * and every other label ignored. Otherwise each known label is copied to its field, and
     * unknown labels are dropped.
     */
    public static AUTOMATION.SignalingEntity.Builder labelsToEntityBuilder(Map labels) {
        AUTOMATION.SignalingEntity.Builder builder = AUTOMATION.SignalingEntity.newBuilder();
        if (labels.containsKey("external-location-id")) {
            builder.setExternalLocationId((String) labels.get("external-location-id"));
            return builder;
        }
        if (labels.containsKey("device-id")) {
            builder.setDeviceId((String) labels.get("device-id"));
        }
        if (labels.containsKey("service-uuid")) {
            builder.setServiceUuid((String) labels.get("service-uuid"));
        }
        if (labels.containsKey("volume-uuid")) {
            builder.setVolumeUuid((String) labels.get("volume-uuid"));
        }
        if (labels.containsKey("client-uuid")) {
            builder.setClientUuid((String) labels.get("client-uuid"));
        }
        if (labels.containsKey("db")) {
            builder.setDb((String) labels.get("db"));
        }
        if (labels.containsKey("config-name")) {
            builder.setConfig((String) labels.get("config-name"));
        }
        if (labels.containsKey("hostname")) {
            builder.setHostname((String) labels.get("hostname"));
        }
        if (labels.containsKey("task-id")) {
            builder.setTaskId((String) labels.get("task-id"));
        }
        // Quota labels only count when both type and id are present. A volume quota writes its id
        // to the volume uuid field, overriding any volume-uuid label set above. User and group
        // quotas are packed as id@tenant, so type user, id alice and tenant t1 become "alice@t1".
        if (labels.containsKey("quota-entity-type") && labels.containsKey("quota-entity-id")) {
            String quotaType = (String) labels.get("quota-entity-type");
            if (quotaType.equals("volume")) {
                builder.setVolumeUuid((String) labels.get("quota-entity-id"));
                if (labels.containsKey("quota-entity-tenant-id")) {
                    builder.setTenantId((String) labels.get("quota-entity-tenant-id"));
                }
            }
            if (quotaType.equals("tenant") && labels.containsKey("quota-entity-id")) {
                builder.setTenantId((String) labels.get("quota-entity-id"));
            }
            if (quotaType.equals("user") && labels.containsKey("quota-entity-id") && labels.containsKey("quota-entity-tenant-id")) {
                builder.setUserAtTenant((String) labels.get("quota-entity-id") + AT_SEPARATOR + (String) labels.get("quota-entity-tenant-id"));
            }
            if (quotaType.equals("group") && labels.containsKey("quota-entity-id") && labels.containsKey("quota-entity-tenant-id")) {
                builder.setGroupAtTenant((String) labels.get("quota-entity-id") + AT_SEPARATOR + (String) labels.get("quota-entity-tenant-id"));
            }
        }
        return builder;
    }

    /**
     * Picks exactly one branch. A tenant id means a volume quota when a volume uuid is also set,
     * and a tenant quota otherwise. Failing that, a user or group value is split back into id and
     * tenant. Only when none of these is set are the plain device, service, volume, client, db,
     * config and hostname labels produced.
     */
    public static ImmutableMap entityToLabels(AUTOMATION.SignalingEntity signalingEntity) {
        ImmutableMap.Builder builder = ImmutableMap.builder();
        if (signalingEntity.hasTenantId()) {
            if (signalingEntity.hasVolumeUuid()) {
                builder.put("quota-entity-type", "volume");
                builder.put("quota-entity-id", signalingEntity.getVolumeUuid());
                builder.put("quota-entity-tenant-id", signalingEntity.getTenantId());
            } else {
                builder.put("quota-entity-type", "tenant");
                builder.put("quota-entity-id", signalingEntity.getTenantId());
            }
        } else if (signalingEntity.hasUserAtTenant()) {
            // The value is expected in the id@tenant form that labelsToEntityBuilder writes, so
            // "alice@t1" splits into id "alice" and tenant "t1".
            String[] split = signalingEntity.getUserAtTenant().split(AT_SEPARATOR);
            builder.put("quota-entity-type", "user");
            builder.put("quota-entity-id", split[0]);
            builder.put("quota-entity-tenant-id", split[1]);
        } else if (signalingEntity.hasGroupAtTenant()) {
            String[] split = signalingEntity.getGroupAtTenant().split(AT_SEPARATOR);
            builder.put("quota-entity-type", "group");
            builder.put("quota-entity-id", split[0]);
            builder.put("quota-entity-tenant-id", split[1]);
        } else {
            if (signalingEntity.hasDeviceId()) {
                builder.put("device-id", signalingEntity.getDeviceId());
            }
            if (signalingEntity.hasServiceUuid()) {
                builder.put("service-uuid", signalingEntity.getServiceUuid());
            }
            if (signalingEntity.hasVolumeUuid()) {
                builder.put("volume-uuid", signalingEntity.getVolumeUuid());
            }
            if (signalingEntity.hasClientUuid()) {
                builder.put("client-uuid", signalingEntity.getClientUuid());
            }
            if (signalingEntity.hasDb()) {
                builder.put("db", signalingEntity.getDb());
            }
            if (signalingEntity.hasConfig()) {
                builder.put("config-name", signalingEntity.getConfig());
            }
            if (signalingEntity.hasHostname()) {
                builder.put("hostname", signalingEntity.getHostname());
            }
        }
        return builder.build();
    }
}
