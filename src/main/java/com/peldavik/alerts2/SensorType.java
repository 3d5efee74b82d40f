/*
 * Contract for an alert kind: its identity and texts, plus creating instances from parameters and
 * disposing of them.
 */
package com.peldavik.alerts2;

import java.util.List;

public interface SensorType {
  String getIdentifier();
  String getDescription();
  String getSuggestedAction();
  String getMessage();
  SensorInstance createInstance(List<String> params);
  void dispose(SensorInstance sensor);
}
