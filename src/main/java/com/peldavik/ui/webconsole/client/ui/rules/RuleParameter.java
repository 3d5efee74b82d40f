/*
 * Widget-backed rule parameter whose value is read and set as text or Long, with enabling and a
 * has-value check.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.gwt.user.client.ui.IsWidget;

public interface RuleParameter extends IsWidget {

    public String getValue();
    public Long   getLongValue();

    public void setValue(String value);
    public void setValue(Long value);

    public void setEnabled(boolean enable);

    public boolean hasValue();

}
