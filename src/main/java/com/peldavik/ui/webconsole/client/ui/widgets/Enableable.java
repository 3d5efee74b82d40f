/*
 * Declares a single setter that switches an implementer between enabled and disabled.
 */
package com.peldavik.ui.webconsole.client.ui.widgets;

public interface Enableable {
    void setEnabled(boolean enabled);
}
