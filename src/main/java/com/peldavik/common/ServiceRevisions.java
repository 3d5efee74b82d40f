/*
 * Holds the revision number sent to the registry at setup and accepts the registry's minimal
 * revisions, which checkMinimalRevisions returns from without inspecting.
 */
package com.peldavik.common;

import com.peldavik.proto.DIRTYPES;

import java.util.List;

public class ServiceRevisions {

  public static final int SERVICE_REVISION = 3;

  public static void checkMinimalRevisions(
      DIRTYPES.ServiceOrDeviceType service, List revisions) {
    // Minimal revisions are not checked yet.
    return;
  }
}
