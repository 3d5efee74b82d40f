/*
 * Keeps one shared, injectable setting for how many entries a page shows, starting at 200; the
 * setter accepts any int without checking it.
 */
package com.peldavik.ui.webconsole.client;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Singleton global UI config class. */
@Singleton
public class UiConfig {
  private int numberOfEntriesPerPage = 200;

  @Inject
  public UiConfig() {}

  public int getNumberOfEntriesPerPage() {
    return numberOfEntriesPerPage;
  }

  public void setNumberOfEntriesPerPage(int numberOfEntriesPerPage) {
    this.numberOfEntriesPerPage = numberOfEntriesPerPage;
  }
}
