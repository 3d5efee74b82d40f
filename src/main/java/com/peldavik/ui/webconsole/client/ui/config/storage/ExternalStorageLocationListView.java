/*
 * Declares the view contract for the external storage location list: the presenter pushes
 * locations, expanded details, usages and license quota in, and registers observers for expand,
 * update, delete and collapse-all requests coming out.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;

public interface ExternalStorageLocationListView extends GenericListView {

    /**
     * Guice binding annotation that qualifies which widget is injected for this configuration
     * view.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface ExternalStorageConfigWidget {
    }

    void setData(List<ExternalStorageLocation> externalStorageLocations);

    /**
     * Receives the ids whose rows are expanded and should show details.
     */
    void setDetails(Set<String> expandedIds);

    void setUsages(List<EntityUsage> usages);

    void setLicense(Quota quota);

    HandlerRegistration addExpandDetailsObserver(Observer<String> observer);

    HandlerRegistration addUpdateConfigObserver(Observer<ExternalStorageLocation> observer);

    /**
     * Observers receive a list of location ids rather than location objects.
     */
    HandlerRegistration addDeleteConfigObserver(Observer<List<String>> observer);

    HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);
}
