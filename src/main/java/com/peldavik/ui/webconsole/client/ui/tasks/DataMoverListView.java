package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Public interface for all the Data Mover views.
 */
public interface DataMoverListView extends TaskListView {
    /**
     * Guice qualifier that selects the data mover implementation of TaskListView at injection
     * points.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DataMoverListWidget {}
}
