/*
 * Schedulable unit: execute reports through the callback and returns false to request another run.
 */
package com.peldavik.client;

import com.peldavik.foundation.concurrent.Callback;

interface Operation {
  boolean execute(Callback callback);

  boolean isFailFast();
}
