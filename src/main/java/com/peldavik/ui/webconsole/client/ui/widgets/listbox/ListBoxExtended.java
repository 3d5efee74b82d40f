package com.peldavik.ui.webconsole.client.ui.widgets.listbox;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.ListBox;

import javax.annotation.Nullable;

/**
 * This widget make it easier to set or remove items by value.
 */
public class ListBoxExtended extends ListBox {
    public ListBoxExtended() {
        super();
    }

    /**
     * Set the list by a given value.
     * @return true if the value exists in the box otherwise false
     */
    public boolean setSelectedValue(String value) {
        // Selects the first item whose value matches; a missing value leaves the current selection
        // unchanged.
        for (int i = 0; i < getItemCount(); i++) {
            // Compares with the item value as receiver, so a null argument simply finds no match.
            if (getValue(i).equals(value)) {
                setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the selected item, or null if it cannot be read.
     */
    @Nullable
    public String getSelectedValueAsString() {
        // With nothing selected the index is -1, and any failure reading it yields null instead of
        // an exception.
        try {
            return getValue(getSelectedIndex());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Remove list item by value.
     * @return true if the value was successfully removed from the box otherwise false.
     */
    public boolean removeItemByValue(String value) {
        // Removes only the first matching item, even if several items share the value.
        for (int i = 0; i < getItemCount(); i++) {
            if (getValue(i).equals(value)) {
                super.removeItem(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Fire a native change event on this list box.
     */
    public void fireChangeEvent() {
        // Programmatic selection does not fire change events, so callers use this to notify change
        // handlers.
        DomEvent.fireNativeEvent(Document.get().createChangeEvent(), this);
    }
}
