/*
 * Contract for a directory configuration panel of data type T. It loads data, validates it,
 * extracts the edited config, toggles visibility and enabled state, and reports whether settings
 * changed. Three observer hooks let it request a configuration test, report changes to its
 * entries, and ask for navigation to a target.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

public interface DirectoryConfigModule<T> extends IsWidget {

    /**
     * keepWidgetId is passed through to the implementation, which decides how it treats existing
     * widget ids when new data is loaded.
     */
    void setData(T newData, boolean keepWidgetId);

    boolean isValid();

    T extractConfig();

    void setVisible(boolean c);

    void setEnabled(boolean b);

    boolean IsSettingsChanged();

    HandlerRegistration addTestConfigObserver(Observer<UserParameter> testConfigObserver);

    HandlerRegistration addChangeEntriesObserver(Observer<Boolean> observer);

    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);
}
