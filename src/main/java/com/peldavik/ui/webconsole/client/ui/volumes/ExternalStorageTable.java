/*
 * Renders how files are spread over external storage locations. setData rebuilds the whole content
 * on each call. It shows a summary sentence with file count, total bytes and location count. For
 * users with full or read-only access to the external storage feature, it then adds one row per
 * location with its name and its own file count and size. A row whose UUID the resolver can name
 * becomes clickable. Clicking it notifies the observers registered through addGoToTargetObserver
 * with a target pointing to that location.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

public class ExternalStorageTable extends Composite {

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public static interface WidgetMessages extends Messages {
    @DefaultMessage("{0} files with total size of {1} are placed on "
        + "{2} external storage locations{3}")
    @Description("Label")
    String externalStorageUsage(String totalFileCount, String totalSpaceUsed,
        String totalExternalStorageLocationsCount, String theList);

    @DefaultMessage("({0} files, {1})")
    @Description("Label")
    String usage(String fileCount, String spaceUsed);
  }

  /**
   * These are pixel widths for the location-name column and the usage column, so the rows line up
   * under each other.
   */
  private static final double FIRST_COLOMN_WIDTH_PX = 240;
  private static final double SECOND_COLOMN_WIDTH_PX = 250;

  /**
   * One observable is shared by the click handlers of all rows, including rows from earlier
   * setData calls while those rows are still shown.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();

  private UserPrivileges userPrivileges;
  private ExternalStorageResolver externalStorageResolver;

  private FlowPanel container;

  public ExternalStorageTable(UserPrivileges userPrivileges,
      ExternalStorageResolver externalStorageResolver) {
    this.userPrivileges = userPrivileges;
    this.externalStorageResolver = externalStorageResolver;

    container = new FlowPanel();

    initWidget(container);
  }

  public HandlerRegistration addGoToTargetObserver(
      Observer<GoToTargetObserver.Target> observer) {
    // The returned registration lets the caller detach its observer later.
    return goToTargetObservable.registerObserver(observer);
  }

  public void setData(UsageExternalStorageLocations usageExternalStorageLocations) {
    // The panel is cleared up front, so data without usages leaves the widget empty with no
    // summary at all.
    container.clear();

    if (!usageExternalStorageLocations.hasUsages()) {
      return;
    }

    // The check passes both FULL and READONLY as access types. This one flag decides the sentence
    // ending and whether any rows follow.
    boolean isExternalStorageVisible =
        userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);

    // The fourth argument ends the sentence with ":" when the list follows and "." when it does
    // not, for example "120 files with total size of 3 GB are placed on 2 external storage
    // locations:".
    Label label = new Label(
        MESSAGES.externalStorageUsage(
            XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(
                usageExternalStorageLocations.getTotalFileCount()),
            NumberUnitFormatter.getDecimalBytesFormat().format(
                usageExternalStorageLocations.getTotalLogicalBytes()),
            XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(
                usageExternalStorageLocations.getUsagesCount()),
            (isExternalStorageVisible) ? ":" : "."
        )
    );
    label.addStyleName(APPStyle.getCss().label12_16_M());

    container.add(label);

    // Users without access see only the summary sentence.
    if (!isExternalStorageVisible) {
      return;
    }

    for (final UsageExternalStorageLocations.ExternalStorageUsage usage
        : usageExternalStorageLocations.getUsages(true)) {
      FlexTableExtended table = new FlexTableExtended(0);
      // Each row is indented by the same config-row margin that is also used as the gap after the
      // name column.
      table.getElement()
           .getStyle()
           .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

      Label internalUuidLabel = new Label();
      internalUuidLabel.addStyleName(APPStyle.getCss().label12_16_M());
      internalUuidLabel.addStyleName(APPStyle.getCss().rowElementLabel());
      Style internalUuidLabelStyle = internalUuidLabel.getElement().getStyle();
      internalUuidLabelStyle.setWidth(FIRST_COLOMN_WIDTH_PX, Style.Unit.PX);
      internalUuidLabelStyle.setMarginRight(APPStyle.getCss().marginBetweenConfigEntryRows(),
          Style.Unit.PX);

      table.setWidget(0, 0, internalUuidLabel);

      String externalStorageLocationName = externalStorageResolver.getStorageName(
          usage.getExternalStorageLocationUuid());

      // When the resolver has no name, the raw UUID is shown without a click handler. Only
      // resolved names are styled and made clickable.
      if (externalStorageLocationName == null) {
        internalUuidLabel.setText(usage.getExternalStorageLocationUuid());
      } else {
        internalUuidLabel.setText(externalStorageLocationName);
        internalUuidLabel.addStyleName(APPStyle.getCss().clickableLabel());
        internalUuidLabel.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // The target carries the location UUID, not the shown name. The loop variable is final
            // so this handler can capture it.
            goToTargetObservable.notifyObservers(
                  new GoToTargetObserver.Target(
                      GoToTargetObserver.TargetType.EXTERNAL_STORAGE_LOCATIONS,
                      usage.getExternalStorageLocationUuid()));
          }
        });
      }

      Label externalUuidLabel = new Label();
      externalUuidLabel.addStyleName(APPStyle.getCss().label12_16_M());
      externalUuidLabel.addStyleName(APPStyle.getCss().rowElementLabel());
      Style externalUuidLabelStyle = externalUuidLabel.getElement().getStyle();
      externalUuidLabelStyle.setWidth(SECOND_COLOMN_WIDTH_PX, Style.Unit.PX);

      table.setWidget(0, 1, externalUuidLabel);

      // The second column reads like "(42 files, 1.5 GB)", using the same number and byte formats
      // as the summary.
      externalUuidLabel.setText(
          MESSAGES.usage(
              XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(usage.getFileCount()),
              NumberUnitFormatter.getDecimalBytesFormat().format(usage.getLogicalDiskSpace())));

      // Rows are appended in the order getUsages returns them.
      container.add(table);
    }
  }
}
