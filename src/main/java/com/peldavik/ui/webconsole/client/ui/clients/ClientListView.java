package com.peldavik.ui.webconsole.client.ui.clients;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * View for the client list. Details are fetched lazily for the clients in the current scroll view
 * port.
 */
public interface ClientListView extends GenericListView {

    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ClientListWidget {
    }

    /**
     * Shows the client list.
     *
     * @param clientList        List of clients which should be displayed
     * @param partitioningLevel Determines how to partition clients
     * @param partitionCounts   Client count per partition group
     * @param moreClients       Indicates whether more clients are available from the server
     */
    void setData(final List<Client> clientList,
                 final String partitioningLevel,
                 final Map<String, Integer> partitionCounts,
                 final boolean moreClients);

    /**
     * Updates the list with partial fetched client details.
     *
     * @param clientList Client list
     * @param clientIds  Set of client IDs that are currently fetched
     */
    void setDetails(final List<Client> clientList, final Set<String> clientIds);

    /**
     * Sets the details metrics of a client.
     *
     * @param clientId       ID of the client
     * @param detailsMetrics Metrics of the client.
     */
    void setDetailsMetrics(final String clientId, final ClientDetailsMetrics detailsMetrics);

    /**
     * Informs the view to check for scroll events.
     */
    void manageScrollEvent();
    
    /**
     * Actively enables or disables the cache mechanism.
     * @param isUsed if TRUE it doesn't create new entries in the cache map, update only these associated with ViewPort collection.
     *               if FALSE any previous entries are erased and no new can be set.
     */
    void manageViewCache(boolean isUsed);
    
    /**
     * Returns the actually stored client IDs matching to the actual scroll position.
     *
     * @return Set of strings containing the uuids of the clients.
     */
    Set<String> getViewPortIdSet();

    /**
     * Adds a client toggle observer.
     *
     * @param observer New observer for the toggle event
     * @return A handler registration that can be used to remove this handler
     */
    HandlerRegistration addExpandClientObserver(final Observer<String> observer);

    /**
     * Adds a group toggle observer.
     *
     * @param observer New observer for the toggle event
     * @return A handler registration that can be used to remove this handler
     */
    HandlerRegistration addExpandGroupObserver(final Observer<List<String>> observer);

    /**
     * Adds a deregister client observer.
     *
     * @param observer Observer
     * @return A handler registration that can be used to remove this handler
     */
    HandlerRegistration addDeregisterClientObserver(final Observer<List<String>> observer);

    /**
     * Adds an observer to listen for go to target events.
     *
     * @param observer New observer which consumes the go to target events
     * @return A handler registration that can be used to remove this handler
     */
    HandlerRegistration addGoToTargetObserver(final Observer<GoToTargetObserver.Target> observer);

    /**
     * Adds an observer to listen for group by look up changes.
     *
     * @param observer Observer
     * @return A handler registration that can be used to remove this handler
     */
    HandlerRegistration addGroupByObserver(final Observer<String> observer);

    /**
     * Adds a collapse all observer.
     *
     * @param observer New observer for collapse all event
     * @return A handler registration that can be used to remove this handler
     */
    HandlerRegistration addCollapseAllObserver(final Observer<List<String>> observer);

}
