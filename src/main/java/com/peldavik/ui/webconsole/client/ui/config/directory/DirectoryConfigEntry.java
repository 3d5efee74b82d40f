/*
 * Contract for one directory configuration entry inside a scope container: it is removable, can be
 * enabled or disabled, has a widget id, and can show the result of a configuration test.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.peldavik.ui.webconsole.client.ui.widgets.Enableable;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;

public interface DirectoryConfigEntry extends RemovableScopeWidget, Enableable{
    String getWidgetId();

    /**
     * Receives the outcome of a configuration test, along with a message to display for this
     * entry.
     */
    void setConfigurationTestStatus(DirectoryConfigurationTester.TestStatus testStatus, String message);

    @Override
    void setEnabled(boolean enabled);
}
