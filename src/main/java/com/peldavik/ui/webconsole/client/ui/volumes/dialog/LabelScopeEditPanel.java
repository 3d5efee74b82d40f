/*
 * Provides the editable list of label entries used by the label dialog, one LabelScopeEntryWidget
 * per label in the LABEL cell of a LabelScopesContainer. An "add label" link appends an empty
 * entry. setData appends one entry per label, and validation, label collection and key handling
 * each walk the current entries in container order. Suggestion names from setLabelsFromPolicies
 * are remembered and applied to existing and later entries. Creating, adding and removing entries
 * notify the Void observable so an enclosing dialog can resize.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.labels.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class LabelScopeEditPanel extends Composite {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("add label")
    String addLabel();
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Fires with null on each entry creation, each add-link click and each removal from the LABEL
   * cell.
   */
  private final Observable<Void> removeOrAddEntryObservable =
      Observable.createObservable();
  private LabelScopesContainer scopesContainer;
  private Label.EntityType entityType;
  private String entityId;
  private int fieldWidth;
  /**
   * Kept so entries created later receive the same suggestions; it stays null until set.
   */
  @Nullable
  private Collection<String> labelsFromPolicies;

  public LabelScopeEditPanel(Label.EntityType entityType, String entityId, int fieldWidth) {
    super();
    this.entityType = entityType;
    this.entityId = entityId;
    this.fieldWidth = fieldWidth;
    initWidget(createPanel());
  }

  public HandlerRegistration addRemoveAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /**
   * Sets {@link Label}s of the current panel.
   */
  public void setData(List<Label> labels) {
    // A null list adds nothing. Otherwise each label is appended and existing entries are kept.
    if (labels == null) {
      return;
    }

    for (Label label : labels) {
      scopesContainer.addScopeCellEntry(ScopeKey.LABEL, createLabelScopeEntryWidget(label));
    }
  }

  public void setLabelsFromPolicies(Collection<String> labelsFromPolicies) {
    this.labelsFromPolicies = labelsFromPolicies;
    // A null collection is stored but not pushed to existing entries.
    if (labelsFromPolicies != null) {
      // Each entry is cast to LabelScopeEntryWidget, because every entry added here comes from
      // createLabelScopeEntryWidget.
      for (RemovableScopeWidget widget : scopesContainer.getCellEntries(ScopeKey.LABEL)) {
        LabelScopeEntryWidget labelWidget = (LabelScopeEntryWidget) widget;
        labelWidget.setOracle(labelsFromPolicies);
      }
    }
  }

  public ValidationResult validateAndGetMessage() {
    for (RemovableScopeWidget widget : scopesContainer.getCellEntries(ScopeKey.LABEL)) {
      LabelScopeEntryWidget labelWidget = (LabelScopeEntryWidget) widget;
      ValidationResult result = labelWidget.validateAndGetMessage();
      // Returns the first invalid entry's result. With no entries, the result is valid.
      if (!result.isValid()) {
        return result;
      }
    }
    return ValidationResult.createValid();
  }

  public List<Label> getLabels() {
    List<Label> labels = new ArrayList<>();
    for (RemovableScopeWidget widget : scopesContainer.getCellEntries(ScopeKey.LABEL)) {
      LabelScopeEntryWidget labelWidget = (LabelScopeEntryWidget) widget;
      Label label = labelWidget.getLabel();
      // Leaves out entries whose getLabel returns null.
      if (label != null) {
        labels.add(label);
      }
    }
    return labels;
  }

  public boolean isKeyEventConsumer(int keyCode) {
    for (RemovableScopeWidget widget : scopesContainer.getCellEntries(ScopeKey.LABEL)) {
      LabelScopeEntryWidget labelWidget = (LabelScopeEntryWidget) widget;
      // Returns true as soon as any entry claims the key code, and false when there are no
      // entries.
      if (labelWidget.isKeyEventConsumer(keyCode)) {
        return true;
      }
    }
    return false;
  }

  private Widget createPanel() {
    FlowPanel container = new FlowPanel();

    scopesContainer = new LabelScopesContainer();
    // The panel uses only the LABEL cell.
    scopesContainer.addScopeCell(ScopeKey.LABEL);
    scopesContainer.addRemoveScopeCellEntryObserver(
        new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
          @Override
          public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> value) {
            // Throws for any key other than LABEL, because only that cell is created.
            switch (value.getKey()) {
              case LABEL:
                removeOrAddEntryObservable.notifyObservers(null);
                return;
              default:
                throw new IllegalStateException(
                    "Unknown scope key: " + String.valueOf(value.getKey()));
            }
          }
        });
    container.add(scopesContainer);

    FlexTableExtended flexTableExtended = new FlexTableExtended(0);
    // Gives the row holding the add link a fixed 32 px height.
    flexTableExtended.getElement().getStyle().setHeight(32, Style.Unit.PX);
    container.add(flexTableExtended);
    com.google.gwt.user.client.ui.Label addLabel =
        new com.google.gwt.user.client.ui.Label(MESSAGES.addLabel());
    addLabel.addStyleName(APPStyle.getCss().label14_18_R());
    addLabel.addStyleName(APPStyle.getCss().clickableLabel());
    addLabel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {

        // New entries start with no label and carry a highlight style.
        final LabelScopeEntryWidget entryWidget = createLabelScopeEntryWidget(null);
        entryWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);

        scopesContainer.addScopeCellEntry(ScopeKey.LABEL, entryWidget);
        // Notifies after the entry is in the container, so a listener that resizes sees it.
        removeOrAddEntryObservable.notifyObservers(null);
      }
    });

    flexTableExtended.setWidget(0, 0, addLabel);
    flexTableExtended.getCellFormatter()
        .setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

    return container;
  }

  private LabelScopeEntryWidget createLabelScopeEntryWidget(Label label) {
    LabelScopeEntryWidget entry =
        new LabelScopeEntryWidget(entityType, entityId, fieldWidth);
    // The bottom margin separates stacked entries.
    entry.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    entry.setData(label);
    // Applies the remembered suggestions, which may be null.
    entry.setOracle(labelsFromPolicies);
    // Notifies on every creation, including each entry built by setData.
    removeOrAddEntryObservable.notifyObservers(null);
    return entry;
  }

}
