/*
 * Resets the replicas of one stripe's replica set. A set with at most one device is marked skipped
 * and reported to the parent straight from start. Otherwise only devices in allowedDevices are
 * kept, or all of them when that collection is empty, and they are passed to
 * ReplicaSetOperations.resetDevices with a ReplicaCheckHandler. The outcome lives in a
 * ReplicaCheckState. The accessors give SegmentCatchUpTask the stripe id, the replica set version
 * and the error state it needs when removing markers.
 */
package com.peldavik.catchup;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class ReplicaSetCatchUpTask {
  final FileStripe stripe;
  final Collection allowedDevices;
  /**
   * Created in the constructor with this task as its context; it is the value sent to the parent.
   */
  final ReplicaCheckState result;
  final Callback parentCallback;

  private final FILEDATAMODEL.FileStorageDescriptor descriptor;
  private final ReplicaSetOperations layoutCache;
  private final FILEDATAMODEL.ReplicaSet replicaSet;
  private final LocalStorageTarget resources;

  ReplicaSetCatchUpTask(
      FileStripe stripe,
      FILEDATAMODEL.FileStorageDescriptor descriptor,
      FILEDATAMODEL.ReplicaSet replicaSet,
      Collection allowedDevices,
      ReplicaSetOperations layoutCache,
      LocalStorageTarget resources,
      Callback parentCallback) {
    this.descriptor = descriptor;
    this.stripe = stripe;
    this.replicaSet = replicaSet;
    this.allowedDevices = allowedDevices;
    this.layoutCache = layoutCache;
    this.resources = resources;
    this.parentCallback = parentCallback;
    result = new ReplicaCheckState(this);
  }

  void start() {
    // The parent is answered synchronously here, from inside start.
    if (replicaSet.getDeviceIdCount() <= 1) {
      result.skipped = true;
      parentCallback.onSuccess(result);
      return;
    }

    List allowedReplicas = new ArrayList();
    for (Iterator iter = replicaSet.getDeviceIdList().iterator(); iter.hasNext(); ) {
      long deviceId = (Long) iter.next();

      // filter out replicas that are not hosted on the desired devices
      if (!allowedDevices.isEmpty() && !allowedDevices.contains(deviceId)) {
        continue;
      }

      allowedReplicas.add(deviceId);
    }
    // the caller should have refused to catch up a stripe with only invalid replicas
    assert !allowedReplicas.isEmpty();

    layoutCache.resetDevices(
        descriptor, stripe, replicaSet, allowedReplicas, resources, new ReplicaCheckHandler(this));
  }

  boolean hasNoError() {
    return result.hasNoError();
  }

  int getStripeId() {
    return stripe.getStripeId();
  }

  long getReplicaSetVersion() {
    return replicaSet.getVersion();
  }
}
