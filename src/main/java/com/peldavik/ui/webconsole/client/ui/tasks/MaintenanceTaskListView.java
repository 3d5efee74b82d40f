/*
 * Marks the maintenance task list view and declares a runtime-retained Guice binding annotation
 * for selecting its widget.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface for maintenance task views.
 */
public interface MaintenanceTaskListView extends TaskListView {
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MaintenanceTaskListWidget {
    }
}
