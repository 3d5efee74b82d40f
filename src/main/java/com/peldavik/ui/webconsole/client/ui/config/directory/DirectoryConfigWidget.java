/*
 * Contract for a directory configuration widget of data type T. Like DirectoryConfigModule it can
 * load, validate, and extract data, but it reports changes as two checks and has no enable toggle.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

public interface DirectoryConfigWidget<T> extends IsWidget {

    void setData(T newData, boolean keepWidgetId);

    boolean isValid();

    T extractConfig();

    void setVisible(boolean c);

    boolean hasChanges();

    /**
     * A separate check from hasChanges, covering changes that the user must verify.
     */
    boolean hasChangesWhichNeedVerificationByUser();

    HandlerRegistration addTestConfigObserver(Observer<UserParameter> testConfigObserver);

    HandlerRegistration addChangeEntriesObserver(Observer<Boolean> observer);

    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);
}
