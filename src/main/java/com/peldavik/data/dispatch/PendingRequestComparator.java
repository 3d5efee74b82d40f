package com.peldavik.data.dispatch;

import java.util.Comparator;

/**
 * Orders the objects of a load request by object number, the order the request keeps them in.
 */
class PendingRequestComparator implements Comparator<ObjectVersionKey> {
  @Override
  public int compare(ObjectVersionKey a, ObjectVersionKey b) {
    // Only the object number counts: keys that differ only in version compare equal.
    return Long.compare(a.getObjectNumber(), b.getObjectNumber());
  }
}
