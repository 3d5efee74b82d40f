package com.peldavik.ui.webconsole.client.ui.widgets;

/**
 * Widgets, which allow setting main (default) values.
 */
public interface HasDefaults {

  /** Set defaults in the widget. */
  public void setDefaults();

}
