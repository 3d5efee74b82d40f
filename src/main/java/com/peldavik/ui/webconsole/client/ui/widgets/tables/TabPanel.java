/*
 * Shows a row of clickable labels in a header grid and, below it, a panel holding the widget of
 * the chosen tab. add records each label in order in tabLabels, whose positions are the tab
 * indexes, maps the label's text to its content widget, and places the label in the next cell of
 * row 0. Clicks and selectTab both go through handleTabSelection, which restyles the labels and
 * swaps the content.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.tables;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;
import java.util.Map;

/**
 * Simple implementation of a tab panel widget with label tabs on top.
 */
public class TabPanel extends Composite  {

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injecting in a static block puts the CSS into the page once, before any instance is
        // built.
        CSS.ensureInjected();
    }

    List<Label> tabLabels = Lists.newArrayList();

    /**
     * Keyed by label text, so two tabs with equal text share whichever widget was added last.
     */
    Map<String, Widget> deckWidgetMap = Maps.newHashMap();

    private FlexTableExtended tabGrid;
    private FlowPanel deckPanel;

    public interface Resources extends ClientBundle {
        @Source("css/TabPanel.css") Css css();

        interface Css extends CssResource {
            String activeTab();

            String tabLabel();

            String headerPanel();

            String tabGrid();
        }
    }

    public TabPanel() {
        FlowPanel panel = new FlowPanel();

        FlowPanel tabPanel = new FlowPanel();
        tabPanel.addStyleName(CSS.headerPanel());
        panel.add(tabPanel);

        tabGrid = new FlexTableExtended(0);
        tabGrid.addStyleName(CSS.tabGrid());
        tabPanel.add(tabGrid);

        deckPanel = new FlowPanel();
        panel.add(deckPanel);
        super.initWidget(panel);
    }

    /**
     * To add a tab widget with a tab name.
     */
    public void add(Widget widget, String tabName) {
        add(widget, new Label(tabName));
    }

    /**
     * To add a tab widget with a tab label.
     */
    public void add(Widget widget, Label label) {
        if (tabLabels.indexOf(label) == -1) {
            tabLabels.add(label);
        }
        deckWidgetMap.put(label.getText(), widget);
        int cellCount = 0;
        try {
            // getCellCount(0) throws before row 0 exists, so the first label lands in column 0 and
            // each later one in the next free column.
            cellCount = tabGrid.getCellCount(0);
        } catch (Exception e) {
            // no tab row yet
        }
        tabGrid.setWidget(0, cellCount, label);

        label.addStyleName(CSS.tabLabel());

        label.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The index is looked up at click time, so it follows the label's current position
                // in tabLabels.
                handleTabSelection(tabLabels.indexOf(label));
            }
        });
    }

    /**
     * To select the first tab, set index to 0.
     */
    public void selectTab(int index){
        handleTabSelection(index);
    }

    private void handleTabSelection(int index) {
        for (int i=0; i<tabLabels.size(); i++){
            Label l = tabLabels.get(i);
            // Example: with three tabs, selectTab(1) removes the active style from labels 0 and 2,
            // adds it to label 1, and shows only the widget mapped to label 1's text; an index out
            // of range clears the style from all labels and leaves the content unchanged.
            l.setStyleName(CSS.activeTab(), i == index);
            if(i == index) {
                deckPanel.clear();

                Widget w = deckWidgetMap.get(l.getText());
                deckPanel.add(w);
            }
        }
    }

    public FlexTableExtended getTabBar() {
        return tabGrid;
    }
}
