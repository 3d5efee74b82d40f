package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.FanInCallback;

/**
 * Combines the collected results: returns the first result that is true, otherwise false.
 */
class AnyTrueCollector extends FanInCallback {
  final OpenFileTable owner;

  AnyTrueCollector(OpenFileTable owner, int activeCount, Callback callback) {
    super(activeCount, callback);
    this.owner = owner;
  }

  @Override
  protected Object combine(Object[] values) {
    for (Object v: values) {
      if (v instanceof Boolean) {
        // Non-Boolean results such as nulls from failed branches are skipped; with no true result
        // the answer is false.
        if ((boolean) (Boolean) v) {
          return v;
        }
      }
    }
    return Boolean.FALSE;
  }
}
