/*
 * Names the one version ordering used by the version comparison operator.
 */
package com.peldavik.health.values;

public enum VersionOrder {
  OLDER
}
