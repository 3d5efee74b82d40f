package com.peldavik.ui.webconsole.client.ui.widgets.listbox;

import com.google.gwt.user.client.ui.Composite;

/**
 * Creates a ListBox with two states (On/Off). Used by clients to toggle specific functionality.
 */
public class ToggleListBox extends Composite {
    /**
     * Item values, not display texts, identify the state, so the texts can be localized freely.
     */
    private static final String OFF_ID = "off";
    private static final String ON_ID = "on";

    private ListBoxExtended listBox;


    public ToggleListBox(String offText, String onText) {
        listBox = new ListBoxExtended();

        listBox.addItem(offText, OFF_ID);
        listBox.addItem(onText, ON_ID);

        // The first item added, off, is the initial selection.
        initWidget(listBox);
    }

    @Override
    public void addStyleName(String style) {
        // Styles go to the inner list box so they affect the visible control.
        listBox.addStyleName(style);
    }


    /**
     * Set the ToggleListBox to be on or off.
     */
    public void setTogglerOn(boolean isOn) {
        listBox.setSelectedValue(isOn ? ON_ID : OFF_ID);
    }

    /**
     * Return the state of the ToggleBox.
     */
    public boolean isTogglerOn() {
        // Throws if nothing is selected, because getSelectedValueAsString then returns null.
        return listBox.getSelectedValueAsString().equals(ON_ID);
    }
}
