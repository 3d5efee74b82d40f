/*
 * Each acquire moves the owner's range start forward and each release moves its end forward, by
 * objectCount times unitSize.
 */
package com.peldavik.data.dispatch;

/**
 * Translates object counts into byte amounts for the owner's range.
 */
class LoadQuotaAdapter implements ObjectHandle {
  private final long unitSize;
  private final DeviceLoader owner;

  LoadQuotaAdapter(DeviceLoader owner, long unitSize) {
    this.owner = owner;
    this.unitSize = unitSize;
  }

  @Override
  public void onAcquired(int objectCount) {
    // The int count is widened to long before multiplying, e.g. 3 objects × 4096 gives 12288.
    owner.range.advanceStart(objectCount * unitSize);
  }

  @Override
  public void onReleased(int objectCount) {
    owner.range.advanceEnd(objectCount * unitSize);
  }
}
