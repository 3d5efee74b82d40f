/*
 * Immutable record of one volume being moved from one service to another, with a flag telling
 * whether it also counts as high load. PrimaryBalancer.moveVolume always moves it between services
 * in the primary grouping, and also in the high load grouping when the flag is set.
 */
package com.peldavik.registry.placement.balance;

/**
 * From and To service of a given volume for the PrimaryBalancer.
 */
public class VolumeMove {

  private final String volumeUuid;
  private final boolean highLoad;
  private final String fromService;
  private final String toService;

  public VolumeMove(String volumeUuid,
                    boolean highLoad,
                    String fromService,
                    String toService) {
    this.volumeUuid = volumeUuid;
    this.highLoad = highLoad;
    this.fromService = fromService;
    this.toService = toService;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public boolean isHighLoad() {
    return highLoad;
  }

  public String getFromService() {
    return fromService;
  }

  public String getToService() {
    return toService;
  }

  /**
   * Gives three lines, each ending in a newline, the last one included. The indents make "FROM"
   * and "TO" end in the same column, so the two quoted services line up.
   */
  @Override
  public String toString() {
    final StringBuilder s = new StringBuilder();
    s.append("Volume \"");
    s.append(volumeUuid);
    s.append("\":\n");
    s.append("  FROM service \"");
    s.append(fromService);
    s.append("\"\n");
    s.append("    TO service \"");
    s.append(toService);
    s.append("\"\n");
    return s.toString();
  }
}
