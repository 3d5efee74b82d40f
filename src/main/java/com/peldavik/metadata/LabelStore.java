/*
 * Keeps an in-memory copy of the SYSTEM-namespace labels, grouped by entity. start schedules
 * refresh on the given executor with no initial delay, and each successful refresh replaces the
 * whole map. awaitReady holds callers until one refresh has succeeded. Readers share the map
 * through a volatile field, and registered listeners are called after any refresh whose map
 * differs from the previous one.
 */
package com.peldavik.metadata;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABELServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The registry's labels of the SYSTEM namespace (tenant and volume labels the policy rules match),
 * read from the LABEL service at start and again every refresh interval; listeners hear of each
 * change.
 */
public class LabelStore {

    /**
     * Delay between the end of one refresh and the start of the next, 30 seconds as given here;
     * start reads it in milliseconds.
     */
    static final TimeConstant REFRESH_INTERVAL =
            new TimeConstant("metadata.labels.refreshInterval", 30, TimeUnit.SECONDS);

    private final String uuid;
    private final ScheduledExecutorService executor;
    private final LABELServiceClient client;
    private final List<ResumeTaskVisitor> listeners = new CopyOnWriteArrayList<>();
    /**
     * Opened by the first successful refresh; a failed read leaves it closed, so awaitReady keeps
     * waiting.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Replaced as a whole by refresh, never changed in place by this class; volatile so other
     * threads see the newest map. Starts empty, so getLabels answers empty before the first read.
     */
    private volatile Map<String, List<LABEL.Label>> labelsByEntity = Collections.emptyMap();

    public LabelStore(String uuid, ScheduledExecutorService executor, LABELServiceClient client) {
        this.uuid = uuid;
        this.executor = executor;
        this.client = client;
    }

    public void addListener(ResumeTaskVisitor listener) {
        listeners.add(listener);
    }

    public void start() {
        executor.scheduleWithFixedDelay(this::refresh, 0, REFRESH_INTERVAL.getInMs(), TimeUnit.MILLISECONDS);
    }

    /** Blocks until the labels have been read once. */
    public void awaitReady() {
        Uninterruptibles.awaitUninterruptibly(ready);
    }

    /** The labels of one entity; empty if it has none. */
    public Collection<LABEL.Label> getLabels(LABEL.Label.Namespace namespace, LABEL.Label.EntityType entityType,
                                             ByteString entityId) {
        List<LABEL.Label> labels = labelsByEntity.get(entityKey(namespace, entityType, entityId));
        return labels == null ? Collections.emptyList() : labels;
    }

    /** All labels read, by entity ("namespace/entity type/entity id"). */
    public Map<String, List<LABEL.Label>> getAllLabels() {
        // Returns the current map itself; a later refresh swaps in a new one rather than changing
        // this one.
        return labelsByEntity;
    }

    void refresh() {
        LABEL.GetLabelsResponse response;
        try {
            response = client.getLabels(LABEL.GetLabelsRequest.newBuilder()
                    .setNamespace(LABEL.Label.Namespace.SYSTEM).build());
        } catch (Exception e) {
            // Catching here keeps the periodic task alive, since a scheduled task that throws is
            // not run again; the previous labels stay in use.
            Logging.logMessage(Logging.LEVEL_WARN, this, "%s could not read the labels from the registry: %s", uuid, e);
            return;
        }
        Map<String, List<LABEL.Label>> labels = new HashMap<>();
        for (LABEL.Label label : response.getLabelList()) {
            labels.computeIfAbsent(entityKey(label.getNamespace(), label.getEntityType(), label.getEntityIdBytes()),
                    k -> new ArrayList<>()).add(label);
        }
        // Map equality compares the label lists entry by entry, so a re-read with the same labels
        // in the same order notifies nobody; an empty first read also equals the initial empty
        // map.
        boolean changed = !labels.equals(labelsByEntity);
        labelsByEntity = labels;
        ready.countDown();
        if (changed) {
            // The copy-on-write list lets listeners be added while this loop runs; they are called
            // on the executor thread.
            for (ResumeTaskVisitor listener : listeners) {
                listener.onLabelsChanged();
            }
        }
    }

    private static String entityKey(LABEL.Label.Namespace namespace, LABEL.Label.EntityType entityType,
                                    ByteString entityId) {
        // Uses enum numbers, not names: namespace number 1, entity type number 2 and id bytes
        // vol-a give the key 1/2/vol-a.
        return namespace.getNumber() + "/" + entityType.getNumber() + "/" + entityId.toStringUtf8();
    }
}
