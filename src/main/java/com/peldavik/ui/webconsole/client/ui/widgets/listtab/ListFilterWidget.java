package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;

/**
 * Interface of ListFilterWidget, this widget is used
 * to filter list entries.
 */
public interface ListFilterWidget extends IsWidget {

    /**
     * Current text the list is filtered by.
     */
    public String getFilterText();

    public void setFilter(FilterAction filterAction);

    /** @return The suggestion oracle. */
    public SuggestOracle getSuggestOracle();

    /** @return The suggestion box. */
    public SuggestBoxXssuiStyle getSuggestBox();

    /**
     * Observers get the FilterAction each time the filter changes; the returned registration
     * removes them.
     */
    public HandlerRegistration addFilterObserver(Observer<FilterAction> observer);

}
