/*
 * Arranges keyed groups of removable entries as a vertical list of cells in insertion order, with
 * a separator panel between neighbouring cells. Each cell's limit and removal events are passed on
 * to outside observers, tagged with the cell's key. After any change to the entries,
 * setOperators() recomputes the markers when operators are enabled. Within a cell, the first entry
 * hides its operator and the others show theirs. An AND label goes into the separator before each
 * non-empty cell that follows an earlier non-empty cell. Cells must be created with
 * addScopeCell(...) first; the entry methods ignore unknown keys.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class ScopesContainer<E, W extends RemovableScopeWidget> extends Composite {

    private final Observable<EnumKeyAndValue<E, RemovableScopeWidget>> removeObservable = Observable
            .createObservable();

    private final Observable<EnumKeyAndValue<E, Boolean>> cellLimitIsReachedObservable = Observable
            .createObservable();

    /**
     * Key to cell. No method removes a key, so cells, keys and separators only grow.
     */
    private Map<E, ScopeConfigEntryCell> scopeMap;
    /**
     * Holds only entries added through addScopeCellEntry(...), in the order they were added per
     * key. Plain widgets from addWidgetToScope(...) are not tracked here.
     */
    private ListMultimap<E, RemovableScopeWidget> scopeCellEntryMap;

    /**
     * Separators are added before every cell except the first, so the separator list stays exactly
     * one shorter than the key list. The separator at index i sits between keys i and i+1.
     */
    private List<E> insertionOrderKeyList;
    private List<SimplePanel> insertionOrderSeparatorList;

    private FlowPanel container;
    private boolean enableOperator;

    public ScopesContainer(boolean enableOperator) {
        this.enableOperator = enableOperator;

        container = new FlowPanel();

        scopeMap = Maps.newHashMap();
        scopeCellEntryMap = ArrayListMultimap.create();

        insertionOrderKeyList = Lists.newArrayList();
        insertionOrderSeparatorList = Lists.newArrayList();

        initWidget(container);
    }

    public HandlerRegistration addRemoveScopeCellEntryObserver(
            final Observer<EnumKeyAndValue<E, RemovableScopeWidget>> removeEntryObserver) {
        return removeObservable.registerObserver(removeEntryObserver);
    }

    public HandlerRegistration addLimitIsReachedObserver(
            Observer<EnumKeyAndValue<E, Boolean>> limitIsReachedObserver) {
        return cellLimitIsReachedObservable.registerObserver(limitIsReachedObserver);
    }

    /**
     * Empties every cell's entries but keeps the cells and separators in place.
     */
    public void clearScopeCells() {
        for (Map.Entry<E, ScopeConfigEntryCell> scopeConfigCellEntry : scopeMap.entrySet()) {
            removeScopeCellEntries(scopeConfigCellEntry.getKey());
        }
    }

    public void addScopeCell(E key) {
        addScopeCell(key, null);
    }

    /**
     * A key that already exists is ignored, including its new limit.
     */
    public void addScopeCell(final E key, @Nullable Integer entryLimit) {
        if (scopeMap.containsKey(key)) {
            return;
        }

        ScopeConfigEntryCell scopeConfigCell = new ScopeConfigEntryCell(entryLimit);
        scopeConfigCell.addLimitIsReachedObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean limitIsReached) {
                cellLimitIsReachedObservable.notifyObservers(new EnumKeyAndValue<>(key,
                        limitIsReached));
            }
        });

        if (!insertionOrderKeyList.isEmpty()) {
            SimplePanel separator = new SimplePanel();
            container.add(separator);
            insertionOrderSeparatorList.add(separator);
        }

        container.add(scopeConfigCell);

        scopeMap.put(key, scopeConfigCell);
        insertionOrderKeyList.add(key);
    }

    /**
     * The widget occupies a slot in the cell and counts toward its limit. It gets no remove wiring
     * and is invisible to getCellEntries(...), hasCellEntries(...) and operator placement.
     */
    public void addWidgetToScope(final E key, final Widget widget) {
        ScopeConfigEntryCell scopeConfigCell = scopeMap.get(key);
        if (scopeConfigCell == null) {
            return;
        }

        scopeConfigCell.addWidget(widget);
    }

    public void addScopeCellEntry(final E key, final RemovableScopeWidget widget) {
        ScopeConfigEntryCell scopeConfigCell = scopeMap.get(key);
        if (scopeConfigCell == null) {
            return;
        }

        // On a remove click, the container's own bookkeeping and operators are updated first, and
        // only then are outside observers told which key and entry were removed.
        widget.addRemoveClickObserver(new Observer<Void>() {
            @Override
            public void update(Void removeWidget) {
                removeScopeCellEntry(key, widget.asWidget());
                removeObservable.notifyObservers(new EnumKeyAndValue<>(key, widget));
            }
        });

        // The entry is recorded only if the cell accepted it, that is, if the cell was not full.
        if (scopeConfigCell.addWidget(widget)) {
            scopeCellEntryMap.put(key, widget);
            setOperators();
        }
    }

    /**
     * Guava returns a live view, which is empty for an unknown key, so changes to it write through
     * to this container's bookkeeping.
     */
    public List<RemovableScopeWidget> getCellEntries(final E key) {
        return scopeCellEntryMap.get(key);
    }

    public Set<E> getScopeKeySet() {
        return scopeMap.keySet();
    }

    public boolean hasCellEntries(final E key) {
        return scopeCellEntryMap.containsKey(key) && !scopeCellEntryMap.get(key).isEmpty();
    }

    public void setScopeCellEntryLimit(final E key, @Nullable Integer entryLimit,
            boolean notifyLimit) {
        ScopeConfigEntryCell scopeConfigCell = scopeMap.get(key);
        if (scopeConfigCell == null) {
            return;
        }

        scopeConfigCell.setEntryLimit(entryLimit, notifyLimit);
    }

    public void removeScopeCellEntries(final E key) {
        ScopeConfigEntryCell scopeConfigCell = scopeMap.get(key);
        if (scopeConfigCell == null) {
            return;
        }

        scopeConfigCell.clear();
        scopeCellEntryMap.removeAll(key);
        setOperators();
    }

    private void removeScopeCellEntry(final E key, final Widget widget) {
        ScopeConfigEntryCell scopeConfigCell = scopeMap.get(key);
        if (scopeConfigCell == null) {
            return;
        }

        scopeConfigCell.remove(widget);
        scopeCellEntryMap.remove(key, widget);

        setOperators();
    }

    /**
     * Clearing every separator first removes AND labels left over from an earlier layout before
     * new ones are placed.
     */
    private void setOperators() {

        if (!enableOperator) {
            return;
        }

        for (SimplePanel separator : insertionOrderSeparatorList) {
            separator.clear();
        }

        boolean showOperator = false;
        for (E key : insertionOrderKeyList) {
            List<RemovableScopeWidget> entries = scopeCellEntryMap.get(key);
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            for (int index = 0; index < entries.size(); index++) {

                if (index == 0) {
                    entries.get(index).showOperator(false);
                } else {
                    entries.get(index).showOperator(true);
                }
            }

            // Example with keys A, B and C where B is empty: A only sets showOperator, so nothing
            // is added. C is preceded by non-empty A, so its position 2 minus 1 gives separator 1,
            // between B and C. Separator 0 stays empty.
            if (showOperator) {
                int pos = insertionOrderKeyList.indexOf(key) - 1;

                insertionOrderSeparatorList.get(pos).add(createAndOperator());
            }

            showOperator = true;
        }
    }

    /**
     * Builds a new AND label for each call, because a widget can only be attached to one parent.
     */
    private static Widget createAndOperator() {
        SimplePanel container = new SimplePanel();
        container.getElement().getStyle().setMarginTop(16, Style.Unit.PX);
        container.getElement().getStyle().setMarginBottom(16, Style.Unit.PX);
        container.getElement().getStyle().setMarginLeft(39, Style.Unit.PX);

        Label iconAnd = new Label("AND");
        iconAnd.addStyleName(APPStyle.getCss().labelAsIcon());
        iconAnd.getElement().getStyle().setFontSize(14, Style.Unit.PX);
        container.add(iconAnd);

        return container;
    }

}
