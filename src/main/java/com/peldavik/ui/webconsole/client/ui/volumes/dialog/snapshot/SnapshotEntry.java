/*
 * Builds one table row for a single snapshot: a select checkbox, name, version, creation date, an
 * editable comment, a pinned switch and a delete link. The row keeps the original VolumeSnapshot
 * and compares the current widget values against it to decide whether an update is pending. A
 * separate deleted flag, set by the delete link or by the owning dialog, decides whether an erase
 * is pending. Two observables report events upward: selection changes carry the snapshot name and
 * checked state, and change events carry true for a delete or false for an edit.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEventHandler;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import javax.annotation.Nullable;

public class SnapshotEntry extends Composite {
  public enum SnapshotChangeEvent {
    REMOVE,
    UPDATE;
  }

  // Observables
  private final Observable<IdAndBoolean> selectBoxObservable = Observable.createObservable();
  /**
   * The payload is true when the row was marked deleted and false when the comment or pinned value
   * was edited.
   */
  private final Observable<Boolean> changeObservable = Observable.createObservable();

  // UI
  private SimplePanel container;
  private CheckBox selectBox;
  private TextBoxWithEvent commentField;
  private SwitchEntry pinnedSwitch;

  // Other variables
  private boolean deleted;
  private VolumeSnapshot snapshot;

  public SnapshotEntry(VolumeSnapshot snapshot) {
    this.snapshot = snapshot;
    container = new SimplePanel();
    EntryRow.Builder builder = new EntryRow.Builder();
    selectBox = new CheckBox();
    selectBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        // setSelected keeps the row background in step with the checkbox before observers are told
        // of the new state.
        setSelected(event.getValue());
        selectBoxObservable.notifyObservers(new IdAndBoolean(snapshot.getName(), event.getValue()));
      }
    });
    builder.addWidget(selectBox, 16, 8, 10);

    // Name
    builder.addTableLabel(new Label(snapshot.getName()), 270, 8, 8);
    // Version
    builder.addTableLabel(new Label(String.valueOf(snapshot.getVersion())), 59, 8, 8);
    // Date
    builder.addTableLabel(new Label(Tools.formatToDateMedium(snapshot.getCreatedAtTimestampMillis())),
        139, 8, 8);
    // Comment
    commentField = new TextBoxWithEvent();
    commentField.addTextChangeEventHandler(new TextChangeEventHandler() {
      @Override
      public void onTextChange(TextChangeEvent event) {
        // Send only the change event, not the removed
        changeObservable.notifyObservers(false);
      }
    });
    commentField.addStyleName(APPStyle.getCss().inputField());
    commentField.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    commentField.getElement()
                .getStyle()
                .setMarginBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    // hasUpdates treats a null original comment like an empty one, so a row whose comment was null
    // and whose field is empty counts as unchanged.
    commentField.setText(snapshot.getComment());
    builder.addWidget(commentField, 278, 8, 8);
    // Pinned
    pinnedSwitch = new SwitchEntry("");
    pinnedSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
      @Override
      public void update(@Nullable Boolean value) {
        // Send only the change event, not the removed
        changeObservable.notifyObservers(false);
      }
    });
    pinnedSwitch.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    pinnedSwitch.getElement()
                .getStyle()
                .setMarginBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    pinnedSwitch.setSwitchOn(snapshot.isPinned());
    builder.addWidget(pinnedSwitch, null, 8, 8);
    // Delete label
    DeleteLabel deleteLabel = new DeleteLabel();
    deleteLabel.registerObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void value) {
        // The flag is set before observers are notified, so a listener that redraws or counts rows
        // already sees this row as deleted.
        setDeleted(true);
        changeObservable.notifyObservers(true);
      }
    });
    deleteLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    deleteLabel.getElement()
               .getStyle()
               .setMarginBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    builder.addWidget(deleteLabel, null, 8, 8);

    final EntryRow entryRow = builder.build();
    container.add(entryRow);
    initWidget(container);
  }

  public HandlerRegistration addSelectBoxObserver(Observer<IdAndBoolean> observer) {
    return this.selectBoxObservable.registerObserver(observer);
  }

  public HandlerRegistration addChangeObserver(Observer<Boolean> observer) {
    return this.changeObservable.registerObserver(observer);
  }


  /**
   * CheckBox.setValue with a single argument fires no ValueChangeEvent, so calling this from the
   * checkbox's own handler does not loop back.
   */
  public void setSelected(boolean selected) {
    selectBox.setValue(selected);
    if (selected) {
      getElement().getStyle().setBackgroundColor(APPStyle.getCss().selectedRowColor());
    } else {
      getElement().getStyle().clearBackgroundColor();
    }
  }

  public boolean isSelected() {
    return selectBox.getValue();
  }

  /**
   * Only stores the flag and notifies no one; the caller must redraw or refresh the counts itself.
   */
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public String getName() {
    return snapshot.getName();
  }

  public String getVolumeUuid() {
    return snapshot.getVolumeUuid();
  }

  /**
   * True when either the pinned switch or the comment text differs from the snapshot, with a null
   * original comment compared as an empty string. The non-short-circuit operator evaluates both
   * comparisons on every call.
   */
  public boolean hasUpdates() {
    return (pinnedSwitch.getValue() != snapshot.isPinned())
        | !commentField.getValue().equals(Strings.nullToEmpty(snapshot.getComment()));
  }

  @Nullable
  public EraseSnapshotRequest getEraseSnapshotRequestOrNull() {
    // Returns null unless the row is marked deleted. The request identifies the snapshot only by
    // its volume uuid and name.
    if (!isDeleted()) {
      return null;
    }
    return new EraseSnapshotRequest.Builder().volumeUuid(snapshot.getVolumeUuid())
                                             .name(snapshot.getName())
                                             .build();
  }

  @Nullable
  public UpdateSnapshotRequest getUpdateSnapshotRequestOrNull() {
    // Null when nothing differs. Otherwise only the fields that changed are set, so editing just
    // the comment yields a request with volume uuid, name and comment and no pinned value.
    if (!hasUpdates()) {
      return null;
    }
    UpdateSnapshotRequest.Builder builder =
        new UpdateSnapshotRequest.Builder().volumeUuid(snapshot.getVolumeUuid())
                                           .name(snapshot.getName());
    if (pinnedSwitch.getValue() != snapshot.isPinned()) {
      builder.pinned(pinnedSwitch.getValue());
    }
    if (!commentField.getValue().equals(Strings.nullToEmpty(snapshot.getComment()))) {
      builder.comment(commentField.getValue());
    }

    return builder.build();
  }
}
