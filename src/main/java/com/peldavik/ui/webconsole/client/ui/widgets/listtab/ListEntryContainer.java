package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Entry container for list entry widgets.
 *
 * <p>Entry container has two rows:
 * <ul>
 * <li>The entry row with the optional options box and the entry content.
 * <li>The details container, shown when the entry is expanded.
 * </ul>
 */
public abstract  class ListEntryContainer extends Composite {

    public interface Resources extends ClientBundle {
        @Source("css/ListEntryContainer.css")
        Css css();

        interface Css extends CssResource {
            String listEntryContainer();
            String detailsContainer();
            String entryPanelContainer();
            String entryRow();
            String entryClickable();
            String entrySelected();
            String entryExpanded();
        }
    }

    private static final Resources RES = GWT.create(Resources.class);
    protected static final Resources.Css CSS = RES.css();
    protected final Observable<Void> panelClickedObservable = Observable.createObservable();
    protected UserPrivileges userPrivileges;

    private HandlerRegistration clickHandler;
    private FlowPanel entryRow;
    private FlowPanel detailsContainer;
    private HorizontalPanel entryPanelContainer;
    private Widget optionsBoxWidget;
    protected boolean isExpanded;
    protected boolean isSelected;
    private boolean clickable;

    static {
        // Injects the stylesheet once per class load, before any instance applies these class
        // names.
        CSS.ensureInjected();
    }

    @Inject
    public ListEntryContainer(@Nullable UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;

        FlowPanel mainPanel = new FlowPanel();
        mainPanel.addStyleName(CSS.listEntryContainer());
        // Must run before detailsContainer exists; createEntryPanel also calls setClickable, which
        // needs entryRow to be set.
        mainPanel.add(createEntryPanel()); // See #createEntryPanel() for more details

        detailsContainer = new FlowPanel();
        detailsContainer.addStyleName(CSS.detailsContainer());
        detailsContainer.setVisible(false);
        mainPanel.add(detailsContainer);

        // Must be the last step; Composite needs its wrapped widget set once, before the container
        // is used.
        initWidget(mainPanel);
    }

    protected com.google.gwt.event.shared.HandlerRegistration addPanelClickedObserver(Observer<Void> observer) {
        return panelClickedObservable.registerObserver(observer);
    }

    /** @return The options box with interactive checkbox etc. or null when there is none. */
    protected abstract Widget createOptionsBox();

    /** @return The panel with default content of entry, or null when there is none. */
    protected abstract Widget createEntryRow();

    /**
     * @return The widget with details displayed when the entry is expanded. It is called when the entry is expanded
     * and no details are shown yet.
     */
    protected abstract Widget createDetailsWidget();

    @Override
    protected void onAttach() {
        super.onAttach();
        // Re-registers the handler on each attach, since onDetach removes it.
        activateClickHandler(clickable);
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // The registration is kept after removal; activateClickHandler may remove it again, so
        // removal must tolerate repeats.
        if (clickHandler != null) {
            clickHandler.removeHandler();
        }
    }

    protected boolean detailsContainerIsEmpty() {
        return detailsContainer.getWidgetCount() == 0;
    }

    /*
     * Fixes the details container to its current height, or releases the fixed height again.
     */
    protected void freezeDetailsContainerCurrentHeight(boolean freeze) {
        if (freeze) {
            // Pins the current client height in pixels, e.g. 240 becomes "240px", so swapping
            // content does not make the row jump.
            detailsContainer.getElement().getStyle()
                    .setHeight(detailsContainer.getElement().getClientHeight(), Style.Unit.PX);
        } else {
            detailsContainer.getElement().getStyle().clearHeight();
        }
    }

    protected final void setClickable(boolean clickable) {
        this.clickable = clickable;
        entryPanelContainer.setStyleName(CSS.entryClickable(), clickable);
        activateClickHandler(clickable);
    }

    protected void setSelected(boolean select) {
        // Entries without an options box can never be marked selected; the call is ignored.
        if (optionsBoxWidget == null) {
            return;
        }

        this.isSelected = select;
        entryPanelContainer.setStyleName(CSS.entrySelected(), select);
    }

    protected void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
        // The expanded style shows only on clickable rows, but details still open either way.
        entryPanelContainer.setStyleName(CSS.entryExpanded(), expanded && clickable);
        addDetailsIfExpandedOrRemove(expanded);
    }

    private void addDetailsIfExpandedOrRemove(boolean expanded) {
        if (expanded) {
            // Details widget is only created while no details are shown yet
            if (detailsContainer.getWidgetCount() == 0) {
                Widget detailsWidget = createDetailsWidget();
                if (detailsWidget != null) {
                    detailsContainer.add(detailsWidget);
                }
            }

        } else {
            detailsContainer.clear();
        }
        detailsContainer.setVisible(expanded);
    }

    /**
     * Method to create entry panel where entry content and optionBox should be placed in.
     */
    private Widget createEntryPanel() {
        // Wrapper holding both widgets in one row
        entryPanelContainer = new HorizontalPanel();
        entryPanelContainer.addStyleName(CSS.entryPanelContainer());

        // 1. Options box, e.g. a checkbox
        optionsBoxWidget = createOptionsBox();
        if (optionsBoxWidget != null) {
            entryPanelContainer.add(optionsBoxWidget);
        }

        // 2. Main entry content wrapper
        entryRow = new FlowPanel();
        entryRow.addStyleName(CSS.entryRow());
        entryPanelContainer.add(entryRow);
        final Widget content = createEntryRow();
        if (content != null) {
            entryRow.add(content);
        }

        // Activate click handler and row styling because there is no styles nor click handler by default
        setClickable(true);
        return entryPanelContainer;
    }

    /**
     * Method to activate or deactivate the click handler of the entry row.
     */
    private void activateClickHandler(boolean activate) {
        // Removes any earlier handler first so toggling never stacks duplicate click handlers.
        if (clickHandler != null) {
            clickHandler.removeHandler();
        }

        if (activate) {
            clickHandler = entryRow.addDomHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Only clicks on the entry row notify observers; the options box sits outside
                    // it.
                    panelClickedObservable.notifyObservers(null);
                }
            }, ClickEvent.getType());
        }
    }

}
