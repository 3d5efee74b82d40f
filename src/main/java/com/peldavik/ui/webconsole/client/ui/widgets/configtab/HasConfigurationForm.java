package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

/**
 * Interface for widgets/view-parts that provide a configuration form.
 */
public interface HasConfigurationForm<T> {
    /**
     * Refresh the content of the form. This discards unsaved changes. The form
     * should be populated with the data that was last set with setData().
     */
    void setDefaults();

    /**
     * Store the model-object that is to be edited by this form. This can be
     * null, in which case the form must show an empty form where the user can
     * do inputs, that will be saved.
     */
    void setData(T data);

    /**
     * Disable all input fields, because the user is not allowed to edit the
     * inputs. Readonly means that all inputs are disabled and the save button
     * is not visible.
     */
    void setReadOnly(boolean isReadOnly);

    /**
     * Check if the form was modified, e.g. by comparing the input fields with
     * the model-object that is edited.
     */
    boolean hasChanges();
}
