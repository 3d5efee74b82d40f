/*
 * Three checkbox states; parse maps a boolean onto CHECKED or UNCHECKED, never MIXED.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.checkbox;

public enum CheckboxState {
    UNCHECKED,
    CHECKED,
    MIXED;

    public static CheckboxState parse(boolean value) {
        return (value) ? CHECKED : UNCHECKED;
    }
}
