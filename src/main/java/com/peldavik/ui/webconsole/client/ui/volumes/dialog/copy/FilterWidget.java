/*
 * Lets the user build a list of copy filters. Clicking the "Add filter" label appends a new
 * CopyFileFilterWidget to a single-cell scope container, and the container handles removing
 * entries itself. Additions and removals both fire removeOrAddEntryObservable, so a parent
 * registered through addRemoveOrAddEntryObserver can re-read the current list with getFilters.
 * When a source widget is given, each new filter is built from the filter types that source allows
 * for its selected source.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class FilterWidget extends Composite {

   /**
    * There is only one key, so every filter entry lives in the same container cell.
    */
   private enum ScopeKey {
      FILE_FILTER
   }

   private static class FilterContainer extends ScopesContainer<ScopeKey, RemovableScopeWidget> {

      public FilterContainer() {
         super(false);
      }

      /**
       * Casts each entry of the single cell back to CopyFileFilterWidget and keeps the order the
       * container returns. The cast holds because the only entries this class adds are
       * CopyFileFilterWidget instances.
       */
      public List<CopyFileFilterWidget> getFilters() {
         List<RemovableScopeWidget> filterWidgets = getCellEntries(ScopeKey.FILE_FILTER);
         List<CopyFileFilterWidget> filters = new ArrayList<>();
         for (RemovableScopeWidget filterWidget : filterWidgets) {
            filters.add((CopyFileFilterWidget) filterWidget);
         }
         return filters;
      }
   }

   /**
    * Fires with a null payload, since the type is Void, whenever an entry is added or removed. It
    * does not say which entry changed.
    */
   private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();
   private FilterContainer filterContainer;

   public FilterWidget(@Nullable CopyMoveSourceWidget source) {
      FlowPanel content = new FlowPanel();

      filterContainer = new FilterContainer();
      // The cell must exist before the click handler can put entries into it.
      filterContainer.addScopeCell(ScopeKey.FILE_FILTER);
      // Forwards the container's removal event so that removals and additions reach listeners
      // through one observable.
      filterContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
         @Override
         public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> updateElem) {
            removeOrAddEntryObservable.notifyObservers(null);
         }
      });
      DialogBoxEntry filtersEntry = new DialogBoxEntry("", filterContainer, 0);
      content.add(filtersEntry);

      FlexTableExtended table = new FlexTableExtended(0);
      Style createNewSchedularEntryTableStyle = table.getElement().getStyle();
      createNewSchedularEntryTableStyle.setHeight(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
      content.add(table);

      Label addSourceLabel = new Label("Add filter");
      addSourceLabel.addStyleName(APPStyle.getCss().label14_18_R());
      addSourceLabel.addStyleName(APPStyle.getCss().clickableLabel());
      addSourceLabel.addClickHandler(new ClickHandler() {
         @Override
         public void onClick(ClickEvent event) {
            // Stays null when no source was supplied. It is read at click time, so each new filter
            // reflects the source's selection at that moment.
            List filterTypesInConfig = null;
            if (source != null) {
               filterTypesInConfig = source.getFilterTypesRestrictedToSelectedSource();
            }

            CopyFileFilterWidget filterWidget = new CopyFileFilterWidget(filterTypesInConfig);
            filterWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            filterContainer.addScopeCellEntry(ScopeKey.FILE_FILTER, filterWidget);
            // Fires after the entry is in the container, so an observer that calls getFilters
            // already sees the new filter.
            removeOrAddEntryObservable.notifyObservers(null);
         }
      });
      table.setWidget(0, 0, addSourceLabel);
      table.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

      initWidget(content);
   }

   public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
      return removeOrAddEntryObservable.registerObserver(observer);
   }

   public List<CopyFileFilterWidget> getFilters() {
      return filterContainer.getFilters();
   }
}
