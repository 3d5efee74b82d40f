/*
 * A container of removable network scope rows keyed by ScopeKey, created with the superclass flag
 * set to false.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

public class NetworkScopeContainer extends ScopesContainer<ScopeKey, RemovableScopeWidget> {
    public NetworkScopeContainer() {
        super(false);
    }
}
