package com.peldavik.common;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel;
import com.peldavik.proto.LABEL.Label;

public interface HighLoadChecker {

  static final String HIGH_LOAD_NAME = "high-load";

  /** Whether a label of this name marks a volume as high-load. */
  default boolean matchesName(String labelName) {
    return HIGH_LOAD_NAME.equals(labelName);
  }

  /** Whether the volume carries the system label "high-load". */
  boolean isHighLoad(String volumeId);

  /**
   * A label counts as high-load only when namespace, entity type and name all match; a
   * user-namespace label or a non-volume label named "high-load" does not.
   */
  public static boolean isHighLoadStoredLabel(DIRDATAMODEL.StoredLabel storedLabel) {
    return storedLabel.getNamespace() == DIRDATAMODEL.StoredLabel.Namespace.SYSTEM
        && storedLabel.getEntityType() == DIRDATAMODEL.StoredLabel.EntityType.VOLUME
        && storedLabel.getName().equals(HIGH_LOAD_NAME);
  }

  /**
   * Whether a label may leave the cluster (in a support dump): the system's own labels only; the
   * user-defined ones may carry the customer's names and data.
   */
  public static boolean isExportable(LABEL.Label label) {
    return label.getNamespace() == LABEL.Label.Namespace.SYSTEM;
  }

  /**
   * Same three-part test as isHighLoadStoredLabel, applied to the wire label type; the two must
   * stay in step.
   */
  public static boolean isHighLoadLabel(LABEL.Label label) {
    return label.getNamespace() == LABEL.Label.Namespace.SYSTEM
        && label.getEntityType() == LABEL.Label.EntityType.VOLUME
        && label.getName().equals(HIGH_LOAD_NAME);
  }
}
