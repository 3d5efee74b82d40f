/*
 * Builds a one-row grid with an optional leading widget in column 0, the title label in column 1
 * and, for sortable cells, a sort-icon panel in column 2. A cell is sortable only when its sort
 * state carries a non-null key. Clicking a sortable cell flips its direction and sends the key and
 * the new direction to sort observers. ListTabHeader reacts by calling setActive on every cell,
 * which redraws the arrow. Subclasses style the grid, label and icon through the add*Style methods
 * after construction.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.header;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

import javax.annotation.Nullable;

/**
 * Cell of a table header. Contains one row with an optional widget, the title
 * and, if sortable, the sorting arrow.
 *
 */
public class TableHeaderCellWidget extends Composite {

    /**
     * Fires on each click of a sortable cell, with a SortingCriteria made from the sort key and
     * the direction after it was flipped.
     */
    private final Observable<SortingCriteria> sortByObservable = Observable.createObservable();

    String title;
    final @Nullable Widget widget;
    private @Nullable String sortKey;
    /**
     * With no sort state these stay false and the key stays null, which makes the cell not
     * sortable.
     */
    private boolean isAscending;
    private boolean isActive;
    
    protected FlexTableExtended headerGrid;
    protected Label headerLabel;
    /**
     * Created only for sortable cells; it stays null otherwise, and setActive and addSortIconStyle
     * both check for that.
     */
    protected @Nullable SimplePanel sortbyPanel;

    /**
     * Both icons are built once per cell and swapped in and out of the sort panel rather than
     * created again.
     */
    private HTML sortArrowUpIcon;
    private HTML sortArrowDownIcon;

    public TableHeaderCellWidget(String title, @Nullable HeaderSortState sortState, @Nullable Widget widget) {
        super();
        this.title = title;
        this.widget = widget;
        // This icon is the one setActive shows while the direction is ascending.
        sortArrowUpIcon = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SORT_AMOUNT_DOWN_ALT)
                .style(FontAwesome5.Style.REGULAR).build().toSafeHtml());
        sortArrowUpIcon.addStyleName(APPStyle.getCss().label14_21_R_g());
        sortArrowUpIcon.getElement().getStyle().setColor(APPStyle.getCss().primaryActionColor());
        // This icon is the one setActive shows while the direction is descending.
        sortArrowDownIcon = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SORT_AMOUNT_UP_ALT)
                .style(FontAwesome5.Style.REGULAR).build().toSafeHtml());
        sortArrowDownIcon.addStyleName(APPStyle.getCss().label14_21_R_g());
        sortArrowDownIcon.getElement().getStyle().setColor(APPStyle.getCss().primaryActionColor());

        // Direction and active flag are copied before the grid is built, because the setActive
        // call below reads isAscending to choose the icon.
        if (sortState != null) {
            sortKey = sortState.getSortKey();
            isAscending = sortState.isAscending();
            isActive = sortState.isActive();
        }

        headerGrid = new FlexTableExtended(0);

        SimplePanel leftWrapper = new SimplePanel();
        // The wrapper fills column 0 even without a widget, so the label always stays in column 1
        // and the sort panel in column 2.
        headerGrid.setWidget(0, 0, leftWrapper);
        if (widget != null) {
            leftWrapper.add(widget);
        }

        headerLabel = new Label(title);
        headerGrid.setWidget(0, 1, headerLabel);

        if (hasSorting()) {
            sortbyPanel = new SimplePanel();
            // Shows the arrow right away when the starting state is active.
            setActive(isActive);
            headerGrid.setWidget(0, 2, sortbyPanel);
            headerGrid.getCellFormatter().setHorizontalAlignment(0, 2, HasHorizontalAlignment.ALIGN_RIGHT);
            headerGrid.getCellFormatter().setVerticalAlignment(0, 2, HasVerticalAlignment.ALIGN_MIDDLE);

            // The handler sits on the whole grid, so clicks that bubble up from the label or the
            // widget also toggle sorting. The flip happens before the notification: a cell that
            // starts ascending sends descending on its first click. The arrow itself changes only
            // when setActive is called again.
            headerGrid.addDomHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    isAscending = !isAscending;
                    sortByObservable.notifyObservers(new SortingCriteria(sortKey, isAscending));
                }
            }, ClickEvent.getType());
        }

        initWidget(headerGrid);
    }

    public HandlerRegistration addSortByObserver(Observer<SortingCriteria> obs) {
        return sortByObservable.registerObserver(obs);
    }

    public boolean hasSorting() {
        return sortKey != null;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getCellTitle() {
        return title;
    }
    
    /**
     * Updates both the stored title and the text shown in the label.
     */
    public void setCellTitle(String title) {
        this.title = title;
        this.headerLabel.setText(title);
    }

    /**
     * The flag is stored even without a sort panel. For sortable cells the panel is cleared, then
     * gets the up arrow if ascending or the down arrow if descending, and stays empty when
     * inactive.
     */
    public void setActive(boolean active) {
        this.isActive = active;
        if (sortbyPanel == null) {
            return;
        }
        sortbyPanel.clear();
        if (active) {
            sortbyPanel.add(isAscending ? sortArrowUpIcon : sortArrowDownIcon);
        }
    }

    public void addHeaderCellStyle(String style) {
        headerGrid.addStyleName(style);
    }

    public void addHeaderLabelStyle(String style) {
        headerLabel.addStyleName(style);
    }

    public Label getHeaderLabel() {
        return headerLabel;
    }
    
    public void addSortIconStyle(String style) {
        if (sortbyPanel == null) {
            return;
        }
        sortbyPanel.addStyleName(style);
    }

    public void setHasSortingStyle(String style) {
        // Adds the style to sortable cells and removes it from the others.
        headerGrid.setStyleName(style, hasSorting());
    }

}
