/*
 * Pairs a rule action type with a list of notification email addresses.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class RuleAction implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum ActionType {
    DO_NOTHING,
    OBSOLETE_REGENERATE_DEVICE,
    OBSOLETE_SET_DEVICE_OFFLINE,
    OBSOLETE_NOTIFY,
    OBSOLETE_ENFORCE_VOLUME_PLACEMENT,
    OBSOLETE_SCRUB_VOLUME,
    OBSOLETE_CLEANUP_DEVICE,
    OBSOLETE_REBALANCE_DEVICE,
    OBSOLETE_ENFORCE_FILE_PLACEMENT,
    OBSOLETE_TRIGGER_VOLUME_CHECKPOINT,
    OBSOLETE_RESET_VOLUME_ACCOUNTING,
    OBSOLETE_MANAGE_REGISTRY_REPLICAS,
    OBSOLETE_UNREGISTER_SERVICE,
  }

  private ActionType actionType;
  private List<String> notifyEmailAddresses;

  public ActionType getActionType() {
    return actionType;
  }

  public void setActionType(ActionType actionType) {
    this.actionType = actionType;
  }

  public List<String> getNotifyEmailAddresses() {
    return notifyEmailAddresses;
  }

  /**
   * Stores a new ArrayList copy, so later changes to the caller's list are not seen; Guava's
   * Lists.newArrayList throws NullPointerException on null input. Before this runs the list is
   * null, and the getter hands out the internal copy itself.
   */
  public void setNotifyEmailAddresses(List<String> emails) {
    notifyEmailAddresses = Lists.newArrayList(emails);
  }
}
