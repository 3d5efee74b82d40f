/*
 * Tracks RDMA queue pairs grouped by context index, each group being a concurrent map from queue
 * pair id to RdmaQueuePair. registerQueuePair adds entries and getQueuePair looks them up, failing
 * with IOException for ids not registered. touchAll and removeDeadQueuePairs walk every group: the
 * first gives each queue pair the current time, the second asks RdmaBridge which ones are dead and
 * drops them. The admission control and request history passed in are kept in package fields, and
 * each queue pair is created with a reference to this registry.
 */
package com.peldavik.rdma;

import com.peldavik.foundation.ErrorResponseException;

import com.peldavik.proto.Metrics;
import com.google.common.collect.Maps;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.rpc.admission.AdmissionControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

class QueuePairRegistry {
    public static final Counter3 labelMismatchMetric = new Counter3(
            "/rdma/label_mismatch_request_connection", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of requests that did not match the label of their connection");
    public static final Counter3 admissionControlMetric = new Counter3(
            "/rdma/request_answered_without_admission_control", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of requests were answered without being registered for admission control");
    public static final long shortTimeoutMillis = 3000;
    public static final long longTimeoutMillis = 120000;
    final AdmissionControl rpcContext;
    final RequestHistory requestTracker;
    /**
     * One map per context index; each maps a queue pair id to its queue pair.
     */
    final private ArrayList queuePairMaps;

    /**
     * capacity fixes the number of context indexes; valid indexes are 0 to capacity - 1, and the
     * list is not resized after this loop.
     */
    QueuePairRegistry(int capacity, AdmissionControl rpcContext, RequestHistory requestTracker) {
        this.rpcContext = rpcContext;
        this.requestTracker = requestTracker;

        this.queuePairMaps = new ArrayList(capacity);
        for (int i = 0; i < capacity; i++) {
            // Concurrent maps let entries be removed while the same map is being iterated, as
            // removeDeadQueuePairs does.
            queuePairMaps.add(Maps.newConcurrentMap());
        }

    }

    void registerQueuePair(int contextIndex, long queuePairId, ClientIdentity identity) throws ErrorResponseException {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "Registering queue pair %d from %s to %s",
                queuePairId, identity.getClientAddress(), identity.getLocalAddress());
        ((Map) queuePairMaps.get(contextIndex)).put(queuePairId, new RdmaQueuePair(this, identity, contextIndex, queuePairId));
    }


    RdmaQueuePair getQueuePair(int i, long qp) throws IOException {
        // Id 0 is not a valid lookup key; the check only runs with assertions enabled.
        assert qp != 0;
        RdmaQueuePair queuePair = (RdmaQueuePair) ((Map) queuePairMaps.get(i)).get(qp);
        if (queuePair == null) {
            throw new IOException("Unknown QP " + qp);
        }
        return queuePair;
    }

    /**
     * Returns one map per context index, in index order, from queue pair id to that queue pair's
     * text joined with the bridge's status text by " - ".
     */
    public ArrayList describeQueuePairs() {
        ArrayList response = new ArrayList(queuePairMaps.size());
        for (int i = 0; i < queuePairMaps.size(); i++) {
            Map m = (Map) queuePairMaps.get(i);
            Map map = Maps.newHashMap();
            for (Map.Entry<Long, RdmaQueuePair> e : (Set<Map.Entry<Long, RdmaQueuePair>>) m.entrySet()) {
                String context = RdmaBridge.getQueuePairStatus(i, e.getKey());
                map.put(e.getKey(), e.getValue().toString() + " - " + context);
            }
            response.add(map);
        }
        return response;
    }

    public String getContextInfo(int i) {
        return RdmaBridge.getContextInfo(i);
    }

    /**
     * Passes the current time to every registered queue pair.
     */
    public void touchAll() {
        long now = System.currentTimeMillis();
        for (Object qpMap : queuePairMaps) {
            for (Map.Entry<Long, RdmaQueuePair> e
                    : ((Map<Long, RdmaQueuePair>) qpMap).entrySet()) {
                // Each queue pair decides from this timestamp whether it has been idle long enough
                // to send a keep-alive.
                e.getValue().sendKeepAliveIfIdle(now);
            }
        }
    }

    public void removeDeadQueuePairs() {
        for (int i = 0; i < queuePairMaps.size(); i++) {
            Map<Long, RdmaQueuePair> m = (Map<Long, RdmaQueuePair>) queuePairMaps.get(i);
            for (Map.Entry<Long, RdmaQueuePair> e : m.entrySet()) {

                // The entry is removed from the Java map only when the bridge reports that queue
                // pair as dead.
                if (RdmaBridge.removeQueuePairIfDead(i, e.getKey())) {
                    m.remove(e.getKey());
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Removed queue pair qp=%d", e.getKey());
                }
            }
        }
    }
}
