/*
 * Four isolation choices: isolated or not, each also in a low-priority form.
 */
package com.peldavik.metadata.volume;

public enum IsolationMode {
  ISOLATED,
  ISOLATED_LOW_PRIORITY,
  NON_ISOLATED,
  NON_ISOLATED_LOW_PRIORITY
}
