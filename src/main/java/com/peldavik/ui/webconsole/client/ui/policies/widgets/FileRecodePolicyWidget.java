/*
 * A policy editor that lets the user pick one FileRecodePolicy.TargetRedundancy value from a list
 * box and builds the policy from that choice. The delete label and list box are created only in
 * createPolicyWidget, so every other method depends on that having run first. setDefaults and
 * setData move the selection, and getPolicy reads it back. Each change of the list is parsed and
 * sent to observers registered through addSelectRecodeObserver. The operator hooks do nothing, and
 * validate always returns null.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FileRecodePolicy;

public class FileRecodePolicyWidget extends PolicyWidget implements PolicyGeneric<FileRecodePolicy> {

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private DeleteLabel deleteLabel;
  private ListBoxExtended targetListBox;
  /**
   * Fires with the parsed target on each list change, or with null when the selected value cannot
   * be parsed.
   */
  private final Observable<FileRecodePolicy.TargetRedundancy> selectRecodeObservable =
      Observable.createObservable();

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> o) {
    // The delete label itself is the observable for remove clicks.
    return deleteLabel.registerObserver(o);
  }
  public HandlerRegistration addSelectRecodeObserver(Observer<FileRecodePolicy.TargetRedundancy> o) {
    return selectRecodeObservable.registerObserver(o);
  }

  @Override
  public void setDefaults() {
    // The default is selected by enum name, which matches the values the list items are stored
    // under in createPolicyWidget.
    targetListBox.setSelectedValue(DefaultPolicies.FILE_RECODE.getTargetRedundancy().name());
  }

  @Override
  public void setData(FileRecodePolicy p) {
    // A null policy leaves the current selection as it is rather than resetting it to defaults.
    if (p == null) {
      return;
    }
    targetListBox.setSelectedValue(p.getTargetRedundancy().name());
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public FileRecodePolicy getPolicy() {
    // The selected item's value is an enum name, so valueOf maps it straight back to its constant.
    return
        new FileRecodePolicy.Builder()
            .targetRedundancy(FileRecodePolicy.TargetRedundancy.valueOf(targetListBox.getSelectedValueAsString()))
            .build();
  }

  @Override
  public void showOperator(boolean show) {
    // nop
  }

  @Override
  public void setOperatorValue(String operator) {
    // nop
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidgetStyle style) {
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell blockStyleWidget = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(), MESSAGES.policyDescription(), deleteLabel);
    FlexTableExtended flexTable = new FlexTableExtended(0);
    blockStyleWidget.addWidget(flexTable);
    flexTable.setWidget(0, 0, new Label(MESSAGES.itemLabel()));
    FlexTableExtended childTable = new FlexTableExtended(0);
    flexTable.setWidget(0, 1, childTable);

    targetListBox = new ListBoxExtended();
    targetListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    targetListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
    targetListBox.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

    // One item is added per constant, in declaration order. The display text comes from
    // PolicyUtils, and the stored value is name(), which setData, setDefaults and getPolicy all
    // rely on.
    for (FileRecodePolicy.TargetRedundancy redundancy : FileRecodePolicy.TargetRedundancy.values()) {
      targetListBox.addItem(PolicyUtils.convertTargetRedundancyToText(redundancy), redundancy.name());
    }
    targetListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent changeEvent) {
        // The parsed selection goes to observers; if parsing throws, the catch sends null instead,
        // so observers always get a call.
        try {
          selectRecodeObservable.notifyObservers(FileRecodePolicy.TargetRedundancy.valueOf(targetListBox.getSelectedValueAsString()));
        } catch (Exception e) {
          selectRecodeObservable.notifyObservers(null);
        }
      }
    });

    childTable.setWidget(0, 0, targetListBox);
    // This replaces the plain label put in cell (0,0) above with a labelled entry holding
    // childTable, its label FIRST_COLUMN_WIDTH px wide.
    flexTable.setWidget(0, 0, new DialogBoxEntry(MESSAGES.itemLabel(), childTable, FIRST_COLUMN_WIDTH));
    return blockStyleWidget;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("File recode")
    String policyTitle();

    @DefaultMessage("")
    String policyDescription();

    @DefaultMessage("Target redundancy")
    String itemLabel();
  }
}
