/*
 * Manages an editable list of time-restriction rows, each a RestrictTimeConfigWidget, above an add
 * button. setData rebuilds the rows from a list of RestrictTime. extractData and validate walk the
 * rows kept in entryMap, and hasChanges compares those rows with the last loaded list as sets.
 * Adding, deleting or editing a row notifies the observers registered through addChangeObserver.
 * The readOnly flag is read only when a row is built, so setReadOnly must come before setData for
 * it to affect the loaded rows.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.rules.RestrictTimeConfigWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RestrictTime;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestrictTimeListConfigWidget extends Composite
        implements HasConfigurationForm<List<RestrictTime>> {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Fires with null whenever a row is added or removed, and when a row built while editable is
   * edited.
   */
  private Observable<Void> changeObservable = Observable.createObservable();

  private FlowPanel listContainer;
  /**
   * Maps each row's string key to its widget so a delete click drops exactly that row. It holds
   * the same rows as listContainer.
   */
  private final Map<String, RestrictTimeConfigWidget> entryMap = Maps.newHashMap();
  // Keys stay unique even after entries were removed.
  private int nextEntryKey;

  /**
   * Captured at row creation, it decides each new row's enabled state and whether the row gets a
   * delete label and an edit observer.
   */
  private boolean readOnly;

  private Button addRestrictionTimeButton;

  private List<RestrictTime> data;

  public RestrictTimeListConfigWidget() {
    FlowPanel container = new FlowPanel();

    listContainer = new FlowPanel();
    container.add(listContainer);

    addRestrictionTimeButton = new Button(MESSAGES.addButton());
    addRestrictionTimeButton.addStyleName(APPStyle.getCss().primaryButtonSmall());
    container.add(addRestrictionTimeButton);

    addRestrictionTimeButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        RestrictTimeConfigWidget restrictTimeConfigWidget;
        restrictTimeConfigWidget = createAndAddRestrictionTimeEntry();
        // Rows added by the button are enabled directly. The button is hidden in read-only mode,
        // so clicks arrive only while editable.
        restrictTimeConfigWidget.setEnabled(true);
        changeObservable.notifyObservers(null);
      }
    });
    initWidget(container);
  }

  public HandlerRegistration addChangeObserver(Observer<Void> observer) {
    return changeObservable.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    listContainer.clear();
    entryMap.clear();
  }

  @Override
  public void setData(List<RestrictTime> data) {
    this.data = data;
    // Old rows are removed first so that repeated calls do not stack entries, and null leaves the
    // list empty.
    listContainer.clear();
    entryMap.clear();
    if (data == null) {
      return;
    }
    for (RestrictTime restrictTime : data) {
      RestrictTimeConfigWidget restrictTimeConfigWidget = createAndAddRestrictionTimeEntry();
      restrictTimeConfigWidget.setData(restrictTime);
      restrictTimeConfigWidget.setEnabled(!readOnly);
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    addRestrictionTimeButton.setVisible(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    // With a null or empty baseline, any displayed row counts as a change.
    if (this.data == null || this.data.isEmpty()) {
      return listContainer.getWidgetCount() > 0;
    }
    Set<RestrictTime> dataConverted = new HashSet<>();
    for (RestrictTime restrictTime : data) {
      // A stored entry with hours is rebuilt from its first and last hour through
      // convertHoursToList, so it is compared in the form that helper produces rather than as
      // stored.
      if(restrictTime.getRestrictToHours() != null && !restrictTime.getRestrictToHours().isEmpty()) {
        RestrictTime restrictTimeConverted = new RestrictTime();
        restrictTimeConverted.setRestrictToWeekdays(restrictTime.getRestrictToWeekdays());
        restrictTimeConverted.setRestrictToWeekOfYear(restrictTime.getRestrictToWeekOfYear());
        Integer start = restrictTime.getRestrictToHours().get(0);
        Integer end =  restrictTime.getRestrictToHours().get
                (restrictTime.getRestrictToHours().size()-1);
        restrictTimeConverted.setRestrictToHours(
                RestrictTimeConfigWidget.convertHoursToList(start,end));
        dataConverted.add(restrictTimeConverted);
      } else {
        dataConverted.add(restrictTime);
      }
    }
    Set<RestrictTime> current = new HashSet<>();
    for (RestrictTimeConfigWidget restrictTimeConfigWidget : entryMap.values()) {
      RestrictTime currentRestrictTime = restrictTimeConfigWidget.getData();
      // Any row whose value is not among the stored entries is a change. This test relies on
      // RestrictTime equality and hashing.
      if(!dataConverted.contains(currentRestrictTime)){
        return true;
      }
      current.add(currentRestrictTime);
    }
    // Sets drop duplicates. Stored [A, A] against one displayed row A gives sizes 1 and 1, so no
    // change. Stored [A, B] against a single row A gives sizes 2 and 1, so a change.
    if (dataConverted.size() != current.size()) {
      return true;
    }
    return false;
  }

  /**
   * Rows come out in entryMap's HashMap iteration order, which is not tied to display order.
   */
  public List<RestrictTime> extractData() {
    List<RestrictTime> list = Lists.newArrayList();
    for (RestrictTimeConfigWidget restrictTimeConfigWidget : entryMap.values()) {
      list.add(restrictTimeConfigWidget.getData());
    }
    return list;
  }

  /**
   * Stops at the first row that fails and returns its result; with no rows the result is valid.
   */
  public ValidationResult validate(boolean showWarning) {
    for (RestrictTimeConfigWidget widget: entryMap.values()) {
      ValidationResult validationResult = widget.validate(showWarning);
      if(!validationResult.isValid()) {
        return validationResult;
      }
    }
    return ValidationResult.createValid();
  }

  private RestrictTimeConfigWidget createAndAddRestrictionTimeEntry() {
    FlexTableExtended entryRow = new FlexTableExtended(0);
    entryRow.setCellPaddingRightPx(APPStyle.getCss().marginItemAndRightLabel());
    entryRow.setCellPaddingBottomPx(APPStyle.getCss().marginBetweenConfigEntryRows());
    RestrictTimeConfigWidget widget = new RestrictTimeConfigWidget(true);
    widget.setEnabled(!readOnly);
    entryRow.setWidget(0, 0, widget);

    // The captured key lets the delete handler remove this row's own map entry after any other
    // rows were added or removed.
    final String entryKey = String.valueOf(nextEntryKey++);
    // Read-only rows get neither a delete label nor an edit observer, and a later
    // setReadOnly(false) does not add them.
    if (!readOnly) {
      DeleteLabel deleteButton = new DeleteLabel();
      deleteButton.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // Both the panel row and the map entry are removed, so extractData, validate and
          // hasChanges stop seeing the row.
          listContainer.remove(entryRow);
          entryMap.remove(entryKey);
          changeObservable.notifyObservers(null);
        }
      });
      entryRow.setWidget(0, 1, deleteButton);

      widget.addChangeObserver(new Observer<Void>() {
        @Override
        public void update(Void t) {
          changeObservable.notifyObservers(t);
        }
      });
    }
    entryMap.put(entryKey, widget);
    listContainer.add(entryRow);
    return widget;
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Add window")
    @Description("Button label")
    String addButton();

    @DefaultMessage("remove")
    @Description("Button label")
    String remove();
  }
}
