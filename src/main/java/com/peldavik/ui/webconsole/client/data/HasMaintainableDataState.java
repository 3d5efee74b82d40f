/*
 * Reports whether cached data changed for a caller and model key.
 */
package com.peldavik.ui.webconsole.client.data;

public interface HasMaintainableDataState {
  boolean hasDataStateChanged(String callerId, String modelKey);
}
