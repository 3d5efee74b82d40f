/*
 * Builds one collapsible group for a paged list: a header built from subclass factory methods,
 * followed by a container of row widgets that a pager fills and trims one widget at a time. The
 * Pageable methods treat the header as identifiable widget 0 and the rows as 1..n. The header is
 * rebuilt when a row arrives after paging removed it, and rows are always removed before the
 * header, so rows never exist without a header. The expansion state controls whether addListWidget
 * accepts rows, and collapsing drops every row. A DOM click handler on the group row fires
 * groupPanelClickedObservable; it is removed on detach and restored on attach from the clickable
 * flag.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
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
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Container that supports grouped row lists, consisting of a group header
 * and a list of row widgets.
 *
 * <p/> For the header, subclasses provide the options box and the group row
 * widget through the corresponding abstract methods.
 */
public abstract class AbstractGroupingContainer<T> extends Composite implements Pageable, Group {
    /**
     * The bundle and its CSS are static and shared by every instance. The static block injects the
     * stylesheet once when the class initializes, before any constructor reads the class names.
     */
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Only groupPanelClickedObservable is fired in this class, by the group row's click handler.
     * The others are protected so subclasses can fire them, while outside code registers through
     * the add methods.
     */
    protected final Observable<Void> groupPanelClickedObservable = Observable.createObservable();
    protected final Observable<Boolean> expandGroupPanelObservable = Observable.createObservable();
    protected final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    protected final Observable<Boolean> groupSelectedObservable = Observable.createObservable();
    protected final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    protected final Observable<IdAndValue<MenuKey>> menuActionObservable = Observable.createObservable();

    protected static final boolean DEFAULT_GROUP_EXPANDED = true;

    /**
     * groupHeadContainer holds at most one header widget, and holds none after paging removed it.
     * getIdentifiableWidget relies on the header being its child at index 0.
     */
    private FlowPanel groupHeadContainer;
    private FlowPanel groupRow;
    private FlowPanel preDetailsContainer;
    private FlowPanel detailsContainer;
    private FlowPanel preGroupListContainer;
    private FlowPanel groupListContainer;

    protected UserPrivileges userPrivileges;

    /**
     * Kept so the handler can be removed on detach and before each re-registration.
     */
    private HandlerRegistration clickHandler;

    protected String groupId;
    protected boolean groupExpanded;
    /**
     * Used as the fallback when setGroupPanelExpanded receives null.
     */
    private boolean defaultGroupExpanded;
    /**
     * Remembers the last value given to setGroupPanelClickable, so onAttach can restore the
     * handler that onDetach removed.
     */
    private boolean clickable;

    static {
        CSS.ensureInjected();
    }

    /**
     * createGroupHeaderWidget calls the abstract factories from this constructor, which runs
     * before any subclass field initializer or constructor body. Implementations therefore must
     * not depend on subclass instance state.
     */
    public AbstractGroupingContainer(String groupId, boolean defaultGroupExpanded, UserPrivileges userPrivileges) {
        this.groupId = groupId;
        this.defaultGroupExpanded = defaultGroupExpanded;
        this.groupExpanded = defaultGroupExpanded;
        this.userPrivileges = userPrivileges;

        FlowPanel flowPanel = new FlowPanel();
        flowPanel.addStyleName(CSS.groupContainer());

        groupHeadContainer = new FlowPanel();
        flowPanel.add(groupHeadContainer);

        groupListContainer = new FlowPanel();
        groupListContainer.addStyleName(CSS.entryContainer());
        flowPanel.add(groupListContainer);

        groupHeadContainer.add(createGroupHeaderWidget(groupId));

        initWidget(flowPanel);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> expandGroupPanelObserver) {
        return goToTargetObservable.registerObserver(expandGroupPanelObserver);
    }

    @Override
    public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> groupSelectedObserver) {
        return groupSelectedObservable.registerObserver(groupSelectedObserver);
    }

    @Override
    public HandlerRegistration addGroupMenuActionObserver(Observer<IdAndValue<MenuKey>> groupMenuActionObserver) {
        return menuActionObservable.registerObserver(groupMenuActionObserver);
    }

    @Override
    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> menuObserver) {
        return menuOpenObservable.registerObserver(menuObserver);
    }

    /**
     * Used to observe the expansion state of the group panel.
     */
    @Override
    public HandlerRegistration addExpandGroupPanelObserver(Observer<Boolean> expandGroupPanelObserver) {
        return expandGroupPanelObservable.registerObserver(expandGroupPanelObserver);
    }

    /**
     * @param observer
     *            called when clicking in the GroupHeader region
     */
    protected HandlerRegistration addGroupPanelClickedObserver(Observer<Void> observer) {
        return groupPanelClickedObservable.registerObserver(observer);
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // onDetach removed the handler, so it is registered again according to the stored flag.
        // activateClickHandler first drops the handler registered during construction, so a click
        // is reported once.
        activateClickHandler(clickable);
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // Only the registration is removed. clickable is left unchanged, so the next attach
        // restores the same state.
        if (clickHandler != null) {
            clickHandler.removeHandler();
        }
    }

    // Pageable ----------------

    @Override
    public String getPageableId() {
        return getElement().getId();
    }

    @Override
    public int getListCount() {
        return groupListContainer.getWidgetCount();
    }

    @Override
    public int getIdentifiableWidgetCount() {
        // The header count (0 or 1) plus the rows. For example, a header and 3 rows give 4, which
        // is the index range of getIdentifiableWidget.
        return groupHeadContainer.getWidgetCount() + getListCount();
    }

    @Override
    public void addListWidget(String id, Widget widget) {
        if (!groupExpanded) {
            // When a structural update happens and the group is not expanded the groupListContainer will under certain
            // circumstances contain all widget which are already expanded by the group. This happens since the group is
            // the Grouping Pageable and it will offer widgets when GroupsPageable asks for additional ones.
            groupListContainer.clear();
            return;
        }

        // A null widget is ignored. The collapsed check comes first, so even a null arrival clears
        // stale rows.
        if (widget == null) {
            return;
        }
        // Paging may have removed the header, so it is rebuilt before the row is added to keep
        // index 0 the header. The rebuild also sets clickable back to true.
        if (groupHeadContainer.getWidgetCount() == 0) {
            groupHeadContainer.add(createGroupHeaderWidget(groupId));
        }

        // This id is what getRenderedIds and the Placement from removeFirstWidget later report for
        // the row.
        widget.getElement().setId(id);

        groupListContainer.add(widget);

        // restore background color
        boolean rowIsEven = (groupListContainer.getWidgetCount() & 1) == 0;
        // Parity is taken from the row count after adding: the 1st row (count 1) gets the odd
        // class and the 2nd the even class. Both classes are set explicitly, so any stripe class
        // the widget already carries is replaced.
        widget.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !rowIsEven);
        widget.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), rowIsEven);
    }

    @Override
    public Widget getIdentifiableWidget(int i) {
        // Index 0 is the header and index i maps to row i - 1, so i = 2 returns the second row.
        // This holds because rows are only added while a header exists, and the header is only
        // removed once no rows remain.
        return i == 0 ? groupHeadContainer.getWidget(0) : groupListContainer.getWidget(i - 1);
    }

    @Override
    @Nullable
    public PageablesContainer.Placement removeFirstWidget() {
        // Removes from the top, but takes rows before the header, so the header stays while any
        // row remains. The offset height is read before removal, while the widget is still laid
        // out. Returns null when both containers are empty.
        PageablesContainer.Placement placement = null;
        if (getListCount() != 0) {
            Widget firstWidget = groupListContainer.getWidget(0);
            placement = PageablesContainer.Placement.createByOffsetHeight(firstWidget.getElement().getId(),
                    firstWidget.getOffsetHeight());
            groupListContainer.remove(0);
        } else if (groupHeadContainer.getWidgetCount() != 0) {
            Widget firstWidget = groupHeadContainer.getWidget(0);
            placement = PageablesContainer.Placement.createByOffsetHeight(firstWidget.getElement().getId(),
                    firstWidget.getOffsetHeight());
            groupHeadContainer.remove(0);
        }
        return placement;
    }

    @Override
    public void removeLastWidget() {
        // Trims from the bottom: the last row first, then the header once the list is empty. Does
        // nothing when both containers are empty.
        if (getListCount() != 0) {
            groupListContainer.remove(getListCount() - 1);
        } else if (groupHeadContainer.getWidgetCount() != 0) {
            groupHeadContainer.remove(groupHeadContainer.getWidgetCount() - 1);
        }
    }

    @Override
    public Element getFirstElement() {
        // Like removeFirstWidget, this prefers the first row to the header, so the header element
        // is not returned while rows exist. Returns null when both containers are empty.
        if (getListCount() != 0) {
            return groupListContainer.getWidget(0).getElement();
        } else if (groupHeadContainer.getWidgetCount() != 0) {
            return groupHeadContainer.getWidget(0).getElement();
        }
        return null;
    }

    @Override
    public Element getLastElement() {
        if (getListCount() != 0) {
            return groupListContainer.getWidget(getListCount() - 1).getElement();
        } else if (groupHeadContainer.getWidgetCount() != 0) {
            return groupHeadContainer.getWidget(groupHeadContainer.getWidgetCount() - 1).getElement();
        }
        return null;
    }

    @Override
    public List<String> getRenderedIds() {
        // Ids come in identifiable order, header first (its id is the groupId) and then rows. For
        // example, group "g" with rows "a" and "b" gives [g, a, b].
        List<String> renderedIds = Lists.newArrayList();
        for (int i = 0; i < getIdentifiableWidgetCount(); i++) {
            renderedIds.add(getIdentifiableWidget(i).getElement().getId());
        }
        return renderedIds;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public boolean isGroupExpanded() {
        return groupExpanded;
    }

    @Override
    public boolean isDefaultGroupExpanded() {
        return defaultGroupExpanded;
    }

    protected FlowPanel getGroupRow() {
        return groupRow;
    }

    protected void setGroupPanelExpanded(@Nullable Boolean expand) {
        // null falls back to the default, so a default of true and null gives expanded. Collapsing
        // discards all rows, while expanding adds none back; rows return only through later
        // addListWidget calls.
        groupExpanded = expand == null ? defaultGroupExpanded : expand;
        if (!groupExpanded) {
            groupListContainer.clear();
        }
    }

    /**
     * @param clickable
     *            add the css style, which changes the mouse pointer on hover
     */
    protected final void setGroupPanelClickable(boolean clickable) {
        // groupRow must already exist. It is created in createGroupHeaderWidget before
        // createGroupRow runs, so calling this from createOptionsBox during the first header build
        // would hit a null groupRow.
        this.clickable = clickable;
        groupRow.setStyleName(CSS.groupPanelContainerClickable(), clickable);
        activateClickHandler(clickable);
    }

    /**
     * May return null, in which case the header has no options box.
     */
    @Nullable
    protected abstract Widget createOptionsBox();

    /**
     * May return null. A non-null widget is placed inside the groupRow wrapper, which carries the
     * clickable style and the click handler.
     */
    @Nullable
    protected abstract Widget createGroupRow();

    @Nullable
    protected abstract Widget createDetailsWidget();

    private FlowPanel createGroupHeaderWidget(String id) {
        // Only one header may exist. Both callers build it only when groupHeadContainer is empty.
        if (groupHeadContainer.getWidgetCount() > 0) {
            throw new IllegalStateException("Group header container already exists.");
        }

        FlowPanel groupWidgetContainer = new FlowPanel();
        groupWidgetContainer.getElement().setId(id);
        groupHeadContainer.add(groupWidgetContainer);

        HorizontalPanel groupPanelContainer = new HorizontalPanel();
        groupPanelContainer.addStyleName(CSS.groupPanelContainer());
        // The height is a fixed pixel value from the shared style, so every group header gets the
        // same height.
        groupPanelContainer.getElement().getStyle().setHeight(APPStyle.getCss().groupRowHeight(), Style.Unit.PX);
        groupWidgetContainer.add(groupPanelContainer);

        Widget optionsBox = createOptionsBox();
        if (optionsBox != null) {
            optionsBox.addStyleName(APPStyle.getCss().groupRowOptionsBox());
            groupPanelContainer.add(optionsBox);
        }

        // Every header build replaces this field with a new wrapper, which is why the clickable
        // style and handler are applied again at the end.
        groupRow = new FlowPanel();
        groupRow.addStyleName(CSS.groupRow());
        // This local shadows the field: it holds the subclass widget, which goes inside the
        // wrapper held by this.groupRow.
        Widget groupRow = createGroupRow();
        if (groupRow != null) {
            this.groupRow.add(groupRow);
        }

        groupPanelContainer.add(this.groupRow);

        // These three panels start hidden and empty.
        preDetailsContainer = new FlowPanel();
        preDetailsContainer.addStyleName(CSS.detailsContainer());
        preDetailsContainer.setVisible(false);
        groupWidgetContainer.add(preDetailsContainer);

        detailsContainer = new FlowPanel();
        detailsContainer.addStyleName(CSS.detailsContainer());
        detailsContainer.setVisible(false);
        groupWidgetContainer.add(detailsContainer);

        preGroupListContainer = new FlowPanel();
        preGroupListContainer.addStyleName(CSS.detailsContainer());
        preGroupListContainer.setVisible(false);
        groupWidgetContainer.add(preGroupListContainer);

        // enable the clickable style and the click handler of the group row
        setGroupPanelClickable(true);

        return groupWidgetContainer;
    }

    private void activateClickHandler(boolean activate) {
        // The previous registration is always removed first, so repeated calls from attach,
        // setGroupPanelClickable or a header rebuild never stack handlers on groupRow.
        if (clickHandler != null) {
            clickHandler.removeHandler();
        }

        if (activate) {
            // A DOM handler is used because FlowPanel has no addClickHandler. It is bound to
            // whichever groupRow wrapper is current at this call.
            clickHandler = groupRow.addDomHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent clickEvent) {
                    groupPanelClickedObservable.notifyObservers(null);
                }
            }, ClickEvent.getType());
        }
    }

    /**
     * Each Css method returns the class name generated for the matching selector in the
     * stylesheet.
     */
    public interface Resources extends ClientBundle {
        @Source("css/GroupingContainerPageable.css")
        Css css();

        public interface Css extends CssResource {
            String groupContainer();

            String groupPanelContainer();

            String groupPanelContainerClickable();

            String groupRow();

            String detailsContainer();

            String entryContainer();
        }
    }
}
