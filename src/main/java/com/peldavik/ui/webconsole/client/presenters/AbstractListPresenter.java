/*
 * Declares the two hooks every list-tab presenter implements: reloading its data, and deciding
 * whether its view must be reset before new data is shown.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.peldavik.ui.webconsole.client.XssuiActivity;

/**
 * Abstract presenter class for list tabs
 *
 */
public abstract class AbstractListPresenter extends XssuiActivity {

  protected abstract void refresh(boolean forceRefresh);

       protected abstract boolean needViewReset();
}
