package com.peldavik.ui.webconsole.client.ui.policies.widgets;

/**
 * The policy editor dialog is made of a number of panels, one for each policy where each panel
 * implements the following interface.
 */

public interface PolicyGeneric<T> {

  /**
   * Sets the data in this widget.
   */
  void setData(T data);

  /**
   * Validates the data in this panel.
   */
  String validate();

  /**
   * Retrieves a new policy from the editor panels and retrieves the data.
   */
  T getPolicy();
}
