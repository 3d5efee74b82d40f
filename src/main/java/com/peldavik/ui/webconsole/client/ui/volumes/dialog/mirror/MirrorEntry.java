/*
 * One row of the mirror table. It shows a mirror's cluster and volume UUIDs and a coloured
 * heartbeat dot with the elapsed time, and offers a checkbox only for mirrors last seen over an
 * hour ago. The heartbeat class is computed once, at construction, from the current time, so a row
 * keeps its colour and selectability until it is rebuilt. Checkbox changes update the row
 * highlight and notify observers with the mirror volume UUID and the new value. convertToHeartBeat
 * is also used by ManageVolumeMirrorsDialogBox, so both apply the same thresholds.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.mirror;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;

import java.util.concurrent.TimeUnit;

public class MirrorEntry extends Composite {

  /**
   * Classes of time since the last heartbeat, in increasing age.
   */
  public enum HeartBeat {
    UNDER_HOUR,
    OVER_HOUR,
    OVER_DAY;
  }

  /**
   * Both thresholds are exclusive bounds in convertToHeartBeat.
   */
  private static final long ONE_HOUR_IN_MS = TimeUnit.HOURS.toMillis(1);
  private static final long ONE_DAY_IN_MS = TimeUnit.HOURS.toMillis(24);

  private final Observable<IdAndBoolean> selectBoxObservable = Observable.createObservable();

  private VolumeMirror mirror;

  private SimplePanel container;
  private CheckBox selectBox;
  private HeartBeat heartBeat;

  public MirrorEntry(VolumeMirror mirror) {
    this.mirror = mirror;
    this.container = new SimplePanel();

    // A last-seen time in the future gives a negative elapsed time, which is classed as
    // UNDER_HOUR.
    heartBeat = convertToHeartBeat(System.currentTimeMillis() - mirror.getLastSeenTimestampMillis());

    EntryRow.Builder builder = new EntryRow.Builder();

    this.selectBox = new CheckBox();
    // Recent mirrors get no handler and a hidden checkbox, so they can never be selected through
    // the UI and never notify observers.
    if (heartBeat != HeartBeat.UNDER_HOUR) {
      this.selectBox.addValueChangeHandler(
          new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event) {
              setSelected(event.getValue());
              selectBoxObservable.notifyObservers(
                  new IdAndBoolean(mirror.getMirrorVolumeUuid(), event.getValue()));
            }
          });
    }
    selectBox.setVisible(heartBeat != HeartBeat.UNDER_HOUR);
    builder.addWidget(selectBox, 16, 8, 10);

    builder.addTableLabel(new Label(mirror.getMirrorClusterUuid()), 270, 8, 8);

    builder.addTableLabel(new Label(mirror.getMirrorVolumeUuid()), 270, 8, 8);

    HTML heartBeatHTML = new HTML();
    SafeHtmlBuilder hbSafeHtmlBuilder = new SafeHtmlBuilder();
    // Red marks over a day, yellow over an hour, and green anything more recent.
    if (heartBeat == HeartBeat.OVER_DAY) {
      hbSafeHtmlBuilder.appendHtmlConstant(
          "<a style='color: " + APPStyle.getCss().red() + "'>");
    } else if (heartBeat == HeartBeat.OVER_HOUR) {
      hbSafeHtmlBuilder.appendHtmlConstant(
          "<a style='color: " + APPStyle.getCss().yellow() + "'>");
    } else {
      hbSafeHtmlBuilder.appendHtmlConstant(
          "<a style='color: " + APPStyle.getCss().green() + "'>");
    }
    hbSafeHtmlBuilder.append(
        new FontAwesome5.Builder()
            .icon(FontAwesome5.Icon.CIRCLE)
            .size(FontAwesome5.Size.FA_XS)
            .build()
            .toSafeHtml());
    hbSafeHtmlBuilder.appendHtmlConstant("</a>");
    hbSafeHtmlBuilder.appendHtmlConstant("&nbsp");
    // The elapsed-time text is appended as an HTML constant, not escaped.
    hbSafeHtmlBuilder.appendHtmlConstant(
        Tools.evaluateTimestampForTimeGone(mirror.getLastSeenTimestampMillis()));
    heartBeatHTML.setHTML(hbSafeHtmlBuilder.toSafeHtml());
    builder.addTableLabel(heartBeatHTML, 106, 8, 0);

    EntryRow row = builder.build();
    container.add(row);

    super.initWidget(container);
  }

  public HandlerRegistration addSelectBoxObserver(Observer<IdAndBoolean> observer) {
    return selectBoxObservable.registerObserver(observer);
  }

  /**
   * CheckBox.setValue(boolean) does not fire value-change events, so calling this from code
   * updates the highlight without notifying observers.
   */
  public void setSelected(boolean selected) {
    if (selectBox == null) return;
    selectBox.setValue(selected);
    if (selected) getElement().getStyle().setBackgroundColor(APPStyle.getCss().selectedRowColor());
    else getElement().getStyle().clearBackgroundColor();
  }

  public boolean isSelected() {
    if (selectBox == null) return false;
    return selectBox.getValue();
  }

  public HeartBeat getHeartBeat() {
    return heartBeat;
  }

  public static HeartBeat convertToHeartBeat(long elapsedMillis) {
    // Both bounds are exclusive: exactly 3,600,000 ms is still UNDER_HOUR, 3,600,001 ms is
    // OVER_HOUR, and exactly 86,400,000 ms is OVER_HOUR rather than OVER_DAY.
    if (elapsedMillis > ONE_DAY_IN_MS) {
      return HeartBeat.OVER_DAY;
    } else if (elapsedMillis > ONE_HOUR_IN_MS) {
      return HeartBeat.OVER_HOUR;
    } else {
      return HeartBeat.UNDER_HOUR;
    }
  }
}
