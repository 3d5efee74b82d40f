/*
 * Edits the labels attached to one tenant, volume or service and reports the result as a
 * SetLabelsRequest. setDialogData records the labels currently stored, keyed by name, and hands
 * them to a LabelScopeEditPanel that holds the editable entries. setLabelsFromPolicies passes
 * suggestion names through to that panel. On save the panel is validated, and stored labels
 * missing from the panel are marked for deletion. The panel's labels are then added, and the
 * request goes to observers registered through addSetLabelObserver before the dialog closes.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditLabelsDialogBox extends ConfirmationDialogBoxGeneric {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public static interface WidgetMessages extends Messages {

    @DefaultMessage("Edit Volume Labels")
    @Description("title")
    String titleVolumeLabels();

    @DefaultMessage("Edit Tenant Labels")
    @Description("title")
    String titleTenantLabels();

    @DefaultMessage("Edit Service Labels")
    @Description("title")
    String titleServiceLabels();
  }

  /**
   * Fires once per successful save, carrying the built request.
   */
  private final Observable<SetLabelsRequest> setLabelObservable =
      Observable.createObservable();
  private LabelScopeEditPanel labelScopeEditPanel;

  /**
   * Holds the labels last given to setDialogData, keyed by name, and is the baseline against which
   * deletions are found. A later label with the same name replaces an earlier one.
   */
  private Map<String, Label> labelMap;

  public EditLabelsDialogBox(Label.EntityType entityType, String entityId) {
    super();
    // Rejects null here, because the switch in getDialogTitle would otherwise fail with a
    // NullPointerException on a null enum.
    if (entityType == null) {
      throw new IllegalArgumentException("Unsupported entity type: " + entityType);
    }
    super.setText(getDialogTitle(entityType));
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
    labelMap = Maps.newHashMap();
    com.google.gwt.user.client.ui.Label label = new com.google.gwt.user.client.ui.Label();
    label.addStyleName(APPStyle.getCss().label14_16_M());
    label.setText(SharedMessages.MESSAGES.labelNames());
    label.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    label.getElement().getStyle()
        .setMarginRight(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);

    // Passes 148 as the field width for each label entry.
    labelScopeEditPanel = new LabelScopeEditPanel(entityType, entityId, 148);
    // Re-centers the dialog on each add or remove in the panel, so it fits its new size.
    labelScopeEditPanel.addRemoveAddEntryObserver(new Observer<Void>() {
      @Override
      public void update(Void input) {
        //refresh dialog box to adjust to newly added entries
        showCentered();

      }
    });
    super.addDialogEntry(SharedMessages.MESSAGES.labelNames(), labelScopeEditPanel, 100);
  }

  public HandlerRegistration addSetLabelObserver(Observer<SetLabelsRequest> observer) {
    return setLabelObservable.registerObserver(observer);
  }

  public void setLabelsFromPolicies(Set<String> labelsFromPolicies) {
    labelScopeEditPanel.setLabelsFromPolicies(labelsFromPolicies);
  }

  /**
   * Returns the dialog title for the given entity type.
   *
   * @param entityType
   *     determines which title is used.
   * @throws IllegalStateException
   *     if the entity type is not known
   */
  private static String getDialogTitle(Label.EntityType entityType) {
    // Throws IllegalStateException for any constant other than the three handled.
    switch (entityType) {
      case TENANT:
        return MESSAGES.titleTenantLabels();
      case VOLUME:
        return MESSAGES.titleVolumeLabels();
      case SERVICE:
        return MESSAGES.titleServiceLabels();
      default:
        throw new IllegalStateException("Unknown entity type: " + entityType);
    }
  }

  public void setDialogData(List<Label> labels) {
    // Clears the map first so labels from an earlier call are not treated as deletions. A null
    // list leaves the map empty.
    labelMap.clear();

    if (labels != null) {
      for (Label label : labels) {
        labelMap.put(label.getName(), label);
      }
    }
    // Passes the list on even when it is null, because the panel returns early on null.
    labelScopeEditPanel.setData(labels);

    // Re-centers only when the dialog is already visible, since its contents may have changed
    // size.
    if (this.isShowing()) {
      showCentered();
    }
  }

  @Override
  protected void processYesClick() {
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Delegates to the panel, so key codes used inside a label entry are reported as consumed.
    return labelScopeEditPanel.isKeyEventConsumer(keyCode);
  }

  private void processOnConfirmation() {
    // Keeps the dialog open on invalid input, with the error set by isValid.
    if (!isValid()) {
      return;
    }

    List<Label> labels = labelScopeEditPanel.getLabels();

    SetLabelsRequest.Builder builder = new SetLabelsRequest.Builder();

    // Find the deleted labels
    for (Label currentLabel : labelMap.values()) {
      boolean present = false;
      for (Label labelsEntry : labels) {
        if (currentLabel.getName().equals(labelsEntry.getName())) {
          present = true;
          break;
        }
      }
      // Example: stored labels a and b, panel returns b and c; a is added for deletion, and b and
      // c are added as the full label set. Matching is by exact name, and each stored label is
      // compared against every panel label.
      if (!present) {
        builder.addLabelToDelete(currentLabel);
      }
    }

    // Observers are notified before hide() runs.
    setLabelObservable.notifyObservers(builder.addAllLabels(labels).build());
    hide();
  }

  private boolean isValid() {
    // Clears any earlier error, so a form that is now valid shows none.
    super.setErrorMessage("");
    ValidationResult result = labelScopeEditPanel.validateAndGetMessage();
    if (!result.isValid()) {
      // Only the first failing entry's message is shown.
      super.setErrorMessage(result.getInvalidMessage());
      return false;
    }
    return true;
  }
}
