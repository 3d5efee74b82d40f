/*
 * A vertical panel of widgets with an optional maximum count. It tells its observers true when an
 * add fills the last free slot and false when a removal starts from a full cell. Adding to a full
 * cell is refused and returns false. A null limit means the cell has no maximum and sends no add
 * or remove notifications.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;

import javax.annotation.Nullable;

public class ScopeConfigEntryCell extends Composite {

    private final Observable<Boolean> cellLimitIsReachedObservable = Observable.createObservable();

    private FlowPanel widgetPanel;
    private Integer entryLimit;

    public ScopeConfigEntryCell() {
        this(null);
    }

    public ScopeConfigEntryCell(@Nullable Integer entryLimit) {
        this.entryLimit = entryLimit;

        FlowPanel container = new FlowPanel();
        widgetPanel = new FlowPanel();
        container.add(widgetPanel);

        initWidget(container);
    }

    public HandlerRegistration addLimitIsReachedObserver(Observer<Boolean> limitIsReachedObserver) {
        return cellLimitIsReachedObservable.registerObserver(limitIsReachedObserver);
    }

    /**
     * Example with limit 3: at 2 widgets, the add notifies true and then inserts (count 3). The
     * next add returns false. A limit of 0 refuses every add without notifying.
     */
    public boolean addWidget(IsWidget widget) {
        if (entryLimit != null && widgetPanel.getWidgetCount() == entryLimit) {
            return false;
        }

        // Observers are notified before the widget is inserted, so at that moment the panel still
        // holds limit-1 widgets.
        if (entryLimit != null && widgetPanel.getWidgetCount() == (entryLimit - 1)) {
            cellLimitIsReachedObservable.notifyObservers(true);
        }

        widgetPanel.add(widget);
        return true;
    }

    public boolean hasWidget() {
        return widgetPanel.getWidgetCount() > 0;
    }

    public void remove(Widget widget) {
        // The check runs before removal, so it catches the move from exactly full to one below the
        // limit.
        if (entryLimit != null && widgetPanel.getWidgetCount() == entryLimit) {
            cellLimitIsReachedObservable.notifyObservers(false);
        }
        widgetPanel.remove(widget);
    }

    public void clear() {
        widgetPanel.clear();
    }

    /**
     * With notifyLimit set, observers receive whether the current count already meets or exceeds
     * the new limit; a null limit always sends false.
     */
    public void setEntryLimit(@Nullable Integer entryLimit, boolean notifyLimit) {
        this.entryLimit = entryLimit;
        if (notifyLimit) {
            cellLimitIsReachedObservable.notifyObservers((entryLimit != null
                    && widgetPanel.getWidgetCount() >= entryLimit.intValue()));
        }
    }
}
