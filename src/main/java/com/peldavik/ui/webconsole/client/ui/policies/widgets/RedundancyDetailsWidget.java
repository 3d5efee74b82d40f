/*
 * Shows replication and erasure-coding detail editors with a delete label and a warning area, and
 * checks them against a chosen redundancy or recode target. setData stores the details and shows
 * each editor only when its details exist (EC also needs the erasure coding feature).
 * maybeSetMessage compares the redundancy implied by the stored details with the chosen value and
 * writes a warning containing a link. That link is wired after a deferred DOM lookup, and clicking
 * it calls updateRedundancyDetails, which toggles the editors to suit the value. The getters
 * return a policy only from visible editors, so hiding an editor drops its data from the result.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Cursor;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.EcRedundancyDetailsPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRecodePolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRecodePolicy.TargetRedundancy;
import com.peldavik.ui.webconsole.shared.policies.FileRedundancyPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRedundancyPolicy.Redundancy;
import com.peldavik.ui.webconsole.shared.policies.ReplicationRedundancyDetailsPolicy;

import javax.annotation.Nullable;

/**
 * This widget shows up to 2 sub widgets :
 * <p>
 * (a) display the replication policy fields if configured. The replication policy is only visible
 * if the detail is not null
 * </p>
 * <p>
 * (b) display the ec policy fields if configured. The ec policy is only visible if the detail is
 * not null AND the user has access to the erasure coding feature.
 * </p>
 */
public class RedundancyDetailsWidget extends PolicyWidget {

  enum ScopeKey {
    DETAILS;
    ScopeKey() {
    }
  }

  /**
   * {0} is the redundancy name and {1} the id put on the anchor, which the link code later looks
   * up; doubled single quotes yield one quote in GWT message format, so the id ends up quoted.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Configured replication and erasure coding parameters are an indication of "
        + "\"Automatic\" redundancy policy, but \"{0}\" redundancy has been used. Please check "
        + "your configuration. <a id=''{1}''>Fix redundancy.</a>")
    String autoWriteSequentialWarning(String actual, String id);
    @DefaultMessage("Configured erasure coding parameters are an indication of \"Erasure coding\""
        + " redundancy policy, but \"{0}\" redundancy has been used. Please check your "
        + "configuration. <a id=''{1}''>Fix redundancy.</a>")
    String ecWarning(String actual, String id);
    @DefaultMessage("Configured replication parameters are an indication of \"Replication\""
        + " redundancy policy, but \"{0}\" redundancy has been used. Please check your "
        + "configuration. <a id=''{1}''>Fix redundancy.</a>")
    String replicationWarning(String actual, String id);
    @DefaultMessage("Configured redundancy details do not match selected recode target redundancy"
        + "\"{0}\". Please check your configuration. <a id=''{1}''>Fix redundancy details.</a>")
    String recodeWarning(String targetRedundancy , String id);
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Its initializer runs after the super constructor has built the widgets; only click handlers
   * use it, and they fire later.
   */
  private final Observable<FileRedundancyPolicy> fixRedundancyObservable = Observable
      .createObservable();
  private ReplicationRedundancyDetailsPolicyWidget replicationWidget;
  private EcRedundancyDetailsPolicyWidget ecWidget;
  private HTML warningMessage;
  private DeleteLabel deleteLabel;
  /**
   * The last values passed to setData, kept so the update methods can restore the display on a
   * null argument and maybeSetMessage can derive the expected redundancy.
   */
  private ReplicationRedundancyDetailsPolicy replicationRedundancyDetails;
  private EcRedundancyDetailsPolicy ecRedundancyDetails;

  public RedundancyDetailsWidget(UserPrivileges userPrivileges) {
    super(PolicyWidgetStyle.BLOCK, userPrivileges);
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> obs) {
    // deleteLabel is assigned in createPolicyWidget during construction, so it is set by the time
    // observers are added.
    return deleteLabel.registerObserver(obs);
  }

  /**
   * Adds an observer that receives the redundancy policy chosen via the fix link.
   */
  public HandlerRegistration addFixRedundancyObserver(Observer<FileRedundancyPolicy> obs) {
    // Observers receive a policy built with only the redundancy from the clicked link, before the
    // editors are switched to match it.
    return fixRedundancyObservable.registerObserver(obs);
  }

  @Override
  public void setDefaults() {
    replicationWidget.setDefaults();
    ecWidget.setDefaults();
  }

  /**
   * Sets the redundancy details and shows the widgets for which details are given.
   */
  public void setData(ReplicationRedundancyDetailsPolicy replicationRedundancyDetails,
      EcRedundancyDetailsPolicy ecRedundancyDetails) {
    this.replicationRedundancyDetails = replicationRedundancyDetails;
    this.ecRedundancyDetails = ecRedundancyDetails;
    if (replicationRedundancyDetails != null) {
      replicationWidget.setData(replicationRedundancyDetails);
      replicationWidget.setVisible(true);
    } else {
      replicationWidget.setVisible(false);
    }

    // EC details alone are not enough; a user without the erasure coding feature never sees the EC
    // editor.
    if (ecRedundancyDetails != null &&
        userPrivileges.hasAccessToFeature(UiFeature.FEATURE_ERASURE_CODING)) {
      ecWidget.setData(ecRedundancyDetails);
      ecWidget.setVisible(true);
    } else {
      ecWidget.setVisible(false);
    }
  }

  /**
   * Does nothing for a null value, or when no details are stored and no expected redundancy
   * exists. It never clears warningMessage; the update methods do that. Example: both details set
   * gives AUTO_WRITE_SEQUENTIAL, and a configured REPLICATION then shows the automatic warning,
   * whose link offers AUTO_WRITE_SEQUENTIAL.
   */
  public void maybeSetMessage(Redundancy configuredRedundancy) {
    if(configuredRedundancy == null) {
      return;
    }
    FileRedundancyPolicy.Redundancy expectedRedundancy = determineExpectedRedundancy(
        replicationRedundancyDetails, ecRedundancyDetails);
    if(expectedRedundancy != null && expectedRedundancy != configuredRedundancy) {
      // Built from both enum names, for example "Edit_policy_dialog_EC-REPLICATION", so the
      // deferred lookup finds the anchor of this very message.
      String id = "Edit_policy_dialog_" + expectedRedundancy + "-" + configuredRedundancy;
      String configuredRedundancyName = configuredRedundancy == null ? "undefined" :
        PolicyUtils.convertRedundancyToText(configuredRedundancy);
      // determineExpectedRedundancy returns only these three values or null, so any non-null
      // expected value reaches one of the cases.
      switch (expectedRedundancy) {
      case AUTO_WRITE_SEQUENTIAL:
        warningMessage.setHTML(DialogBoxGeneric.createWarningMessage(null,
            MESSAGES.autoWriteSequentialWarning(configuredRedundancyName, id), null));
        break;
      case EC:
        warningMessage.setHTML(DialogBoxGeneric.createWarningMessage(null,
            MESSAGES.ecWarning(configuredRedundancyName, id), null));
        break;
      case REPLICATION:
        warningMessage.setHTML(DialogBoxGeneric.createWarningMessage(null,
            MESSAGES.replicationWarning(configuredRedundancyName, id), null));
        break;
      }
      createRedundancyActionLink(id, expectedRedundancy);
    }
  }

  /**
   * Warns when the stored details do not fit the recode target. Example: both details set gives
   * AUTO_WRITE_SEQUENTIAL, so target REPLICATION differs from REPLICATION and warns. DO_NOT_RECODE
   * warns whenever any details exist. The message shows the enum name, not display text.
   */
  public void maybeSetMessage(TargetRedundancy targetRedundancy) {
    if(targetRedundancy == null) {
      return;
    }
    // With neither detail stored there is nothing to compare, and no warning is shown.
    if(replicationRedundancyDetails == null && ecRedundancyDetails == null) {
      return;
    }
    FileRedundancyPolicy.Redundancy expectedRedundancy = determineExpectedRedundancy(
        replicationRedundancyDetails, ecRedundancyDetails);
    String id = "Edit_policy_dialog_recode_" + expectedRedundancy + "-" + targetRedundancy;
    if(targetRedundancy == TargetRedundancy.DO_NOT_RECODE && expectedRedundancy != null) {
      warningMessage.setHTML(DialogBoxGeneric.createWarningMessage(null,
          MESSAGES.recodeWarning(targetRedundancy.name(), id), null));
      // The link carries the target, so a click only switches editor visibility and publishes no
      // policy.
      createRecodeActionLink(id, targetRedundancy);
    } else if(targetRedundancy == TargetRedundancy.REPLICATION &&
        expectedRedundancy != FileRedundancyPolicy.Redundancy.REPLICATION) {
      warningMessage.setHTML(DialogBoxGeneric.createWarningMessage(null,
          MESSAGES.recodeWarning(targetRedundancy.name(), id), null));
      createRecodeActionLink(id, targetRedundancy);
    } else if(targetRedundancy == TargetRedundancy.EC &&
        expectedRedundancy != FileRedundancyPolicy.Redundancy.EC) {
      warningMessage.setHTML(DialogBoxGeneric.createWarningMessage(null,
          MESSAGES.recodeWarning(targetRedundancy.name(), id), null));
      createRecodeActionLink(id, targetRedundancy);
    }
  }

  /**
   * Shows only those panels for which details should be configured. It can happen that this
   * method is called when none of the details has to be shown.
   */
  public void updateRedundancyDetails(FileRedundancyPolicy.Redundancy redundancy) {
    // Cleared first, so a fix click also removes the warning whose link triggered it.
    warningMessage.setHTML("");
    if (redundancy == null) {
      // A null value rebuilds visibility from the stored details through setData.
      setData(replicationRedundancyDetails, ecRedundancyDetails);
      // The delete label is shown only while at least one editor is visible.
      deleteLabel.setVisible(replicationWidget.isVisible() || ecWidget.isVisible());
      return;
    }
    switch (redundancy) {
      // Automatic redundancy uses both kinds of details, so both editors are shown, with EC still
      // gated by the feature.
      case AUTO_WRITE_SEQUENTIAL:
        replicationWidget.setVisible(true);
        ecWidget.setVisible(userPrivileges.hasAccessToFeature(UiFeature.FEATURE_ERASURE_CODING));
        break;
      case EC:
        replicationWidget.setVisible(false);
        ecWidget.setVisible(userPrivileges.hasAccessToFeature(UiFeature.FEATURE_ERASURE_CODING));
        break;
      case REPLICATION:
        replicationWidget.setVisible(true);
        ecWidget.setVisible(false);
        break;
      // Any other redundancy value leaves visibility as it was.
      default:
        break;
    }
    deleteLabel.setVisible(replicationWidget.isVisible() || ecWidget.isVisible());
  }

  public void updateRedundancyDetails(TargetRedundancy targetRedundancy) {
    warningMessage.setHTML("");
    if(targetRedundancy == null) {
      setData(replicationRedundancyDetails, ecRedundancyDetails);
      deleteLabel.setVisible(replicationWidget.isVisible() || ecWidget.isVisible());
      return;
    }
    switch (targetRedundancy) {
      // Not recoding needs no details, so both editors are hidden and the delete label with them.
      case DO_NOT_RECODE:
        replicationWidget.setVisible(false);
        ecWidget.setVisible(false);
        break;
      case EC:
        replicationWidget.setVisible(false);
        ecWidget.setVisible(userPrivileges.hasAccessToFeature(UiFeature.FEATURE_ERASURE_CODING));
        break;
      case REPLICATION:
        replicationWidget.setVisible(true);
        ecWidget.setVisible(false);
        break;
      default:
        break;
    }
    deleteLabel.setVisible(replicationWidget.isVisible() || ecWidget.isVisible());
  }

  /**
   * This widget has no operator, so both operator methods do nothing.
   */
  @Override
  public void showOperator(boolean visible) {
    //NOP
  }

  @Override
  public void setOperatorValue(String operator) {
    //NOP
  }

  @Nullable
  public ReplicationRedundancyDetailsPolicy getReplicationPolicy() {
    // Visibility, not stored data, decides the result; a hidden editor yields null even after
    // setData.
    if (replicationWidget.isVisible()) {
      return replicationWidget.getPolicy();
    }
    return null;
  }

  @Nullable
  public EcRedundancyDetailsPolicy getEcPolicy() {
    // The feature is checked again, so a user without it never gets EC details back.
    if (ecWidget.isVisible() &&
        userPrivileges.hasAccessToFeature(UiFeature.FEATURE_ERASURE_CODING)) {
      return ecWidget.getPolicy();
    }
    return null;
  }

  /**
   * Both details give AUTO_WRITE_SEQUENTIAL, EC only gives EC, replication only gives REPLICATION,
   * and none gives null.
   */
  @Nullable
  public static Redundancy determineExpectedRedundancy(
      ReplicationRedundancyDetailsPolicy replicationRedundancyDetails,
      EcRedundancyDetailsPolicy ecRedundancyDetails) {
    if (ecRedundancyDetails != null && replicationRedundancyDetails != null) {
      return Redundancy.AUTO_WRITE_SEQUENTIAL;
    } else if (ecRedundancyDetails != null) {
      return Redundancy.EC;
    } else if (replicationRedundancyDetails != null) {
      return Redundancy.REPLICATION;
    }
    return null;
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidgetStyle style) {
    // Column 0 holds a 330px panel with both editors and the warning; column 1 holds the delete
    // label, aligned to the top.
    FlexTableExtended panelWidget = new FlexTableExtended(0);

    FlowPanel detailsHolderPanel = new FlowPanel();
    detailsHolderPanel.getElement().getStyle().setWidth(330, Unit.PX);
    panelWidget.setWidget(0, 0, detailsHolderPanel);
    deleteLabel = new DeleteLabel();
    panelWidget.setWidget(0, 1, deleteLabel);
    deleteLabel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    panelWidget.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

    // The editor's inline grid is resized to fit the 330px column. The cell indexes assume the
    // layout the editor builds for INLINE style.
    replicationWidget = new ReplicationRedundancyDetailsPolicyWidget(PolicyWidgetStyle.INLINE);
    replicationWidget.getElement().getStyle().setMarginBottom(5, Unit.PX);
    FlexTableExtended replicationGrid = replicationWidget.getInlineGrid();
    replicationGrid.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    replicationGrid.getCellFormatter().getElement(0, 0).getStyle().setWidth(90, Unit.PX);
    replicationGrid.getWidget(0, 1).getElement().getStyle().setWidth(94, Unit.PX);
    replicationGrid.getWidget(0, 2).getElement().getStyle().setPaddingLeft(31, Unit.PX);
    replicationGrid.getWidget(0, 2).getElement().getStyle().setWidth(55, Unit.PX);
    replicationGrid.getWidget(0, 3).getElement().getStyle().setWidth(31, Unit.PX);
    replicationGrid.removeCell(0, 4);
    // Both editors start hidden until setData or an update method shows them.
    replicationWidget.setVisible(false);
    detailsHolderPanel.add(replicationWidget);

    ecWidget = new EcRedundancyDetailsPolicyWidget(PolicyWidgetStyle.INLINE);
    ecWidget.getElement().getStyle().setMarginBottom(5, Unit.PX);

    FlexTableExtended ecGrid = ecWidget.getInlineGrid();
    ecGrid.getElement().getStyle().setMarginTop(
        APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    ecGrid.getCellFormatter().getElement(0, 0).getStyle().setWidth(90, Unit.PX);
    ecGrid.getWidget(0, 1).getElement().getStyle().setWidth(94, Unit.PX);
    ecGrid.removeCell(0, 2);
    ecWidget.setVisible(false);
    detailsHolderPanel.add(ecWidget);

    // Sits below both editors and stays empty until maybeSetMessage fills it.
    warningMessage = new HTML();
    warningMessage.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    warningMessage.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
    warningMessage.addStyleName(APPStyle.getCss().label12_16_R());

    detailsHolderPanel.add(warningMessage);
    return panelWidget;
  }

  private void createRedundancyActionLink(final String id, final Redundancy redundancy) {
    // In super dev mode no link is wired, but the warning text is still shown.
    if(Tools.isSuperDevMode()) {
      return;
    }
    // Deferred so the HTML just set is in the DOM; if the widget is not attached, the lookup
    // returns null and nothing is wired.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        Element elem = Document.get().getElementById(id);
        if(elem == null) {
          return;
        }
        // Wrapping the existing anchor lets a click handler be attached without rebuilding the
        // message.
        Label link = Label.wrap(elem);
        link.getElement().getStyle().setCursor(Cursor.POINTER);

        link.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // Stops the anchor's default action, so only the handler's work takes place.
            event.preventDefault();
            // Observers are notified first, then the editors are switched to the chosen
            // redundancy, which also clears the warning.
            fixRedundancyObservable.notifyObservers(
                new FileRedundancyPolicy.Builder().redundancy(redundancy).build());
            updateRedundancyDetails(redundancy);
          }
        });
      }
    });
  }

  private void createRecodeActionLink(final String id, final TargetRedundancy targetRedundancy) {
    if(Tools.isSuperDevMode()) {
      return;
    }
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        Element elem = Document.get().getElementById(id);
        if(elem == null) {
          return;
        }
        Label link = Label.wrap(elem);
        link.getElement().getStyle().setCursor(Cursor.POINTER);

        link.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            event.preventDefault();
            // Only editor visibility changes here; unlike the redundancy link, no observer is
            // notified.
            updateRedundancyDetails(targetRedundancy);
          }
        });
      }
    });
  }
}
