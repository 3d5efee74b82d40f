/*
 * Lets the user choose a FileRedundancyPolicy.Redundancy from a list box, laid out either inline
 * or as a titled block, and shows help text for the selected value beneath it. Replication is
 * always offered; erasure coding and the mixed sequential layout are added only when the user has
 * the erasure-coding feature, and only then is a change handler attached that refreshes the help
 * and notifies selection observers. setUndefined adds a placeholder item that parses to no
 * constant, so while it is selected getPolicy returns null and the help is blank.
 * createPolicyWidget fills the list box, help and delete label fields for whichever style is
 * chosen.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FileRedundancyPolicy;

import javax.annotation.Nullable;

public class FileRedundancyPolicyWidget extends PolicyWidget implements PolicyGeneric<FileRedundancyPolicy> {

  public static final FileRedundancyPolicyWidget.WidgetMessages MESSAGES =
      GWT.create(FileRedundancyPolicyWidget.WidgetMessages.class);
  /**
   * Used both as the item text and as its value; it matches no Redundancy name, so valueOf fails
   * on it and getPolicy and updateRedundancyHelp catch that.
   */
  private static final String UNDEFINED = "Undefined";
  private final Observable<FileRedundancyPolicy.Redundancy> selectRedundancyObservable =
      Observable.createObservable();
  private DeleteLabel deleteLabel;
  private ListBoxExtended redundancyListBox;
  private HTML redundancyHelpHtml;
  /* null if block layout is present */
  private FlexTableExtended inlineGrid;
  /* null if inline layout is present */
  private FlexTableExtended blockGrid;

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> o) {
    return deleteLabel.registerObserver(o);
  }

  public HandlerRegistration addSelectRedundancyObserver(Observer<FileRedundancyPolicy
      .Redundancy> o) {
    return selectRedundancyObservable.registerObserver(o);
  }

  @Override
  public void setData(FileRedundancyPolicy p) {
    if (p == null) {
      return;
    }
    // A policy with a null redundancy keeps the current selection, but the help is still
    // refreshed.
    if (p.getRedundancy() != null) {
      redundancyListBox.setSelectedValue(p.getRedundancy().name());
    }
    updateRedundancyHelp();
  }

  @Override
  public void setDefaults() {
    redundancyListBox.setSelectedValue(DefaultPolicies.FILE_REDUNDANCY.getRedundancy().name());
    updateRedundancyHelp();
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public FileRedundancyPolicy getPolicy() {
    // Returns null when the selected value is no Redundancy name, for example while the Undefined
    // placeholder is selected.
    try {
      return
          new FileRedundancyPolicy.Builder()
              .redundancy(FileRedundancyPolicy.Redundancy.valueOf(redundancyListBox.getSelectedValueAsString()))
              .build();
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void showOperator(boolean show) {
    // nop
  }

  @Override
  public void setOperatorValue(String operator) {
    // nop
  }

  /**
   * True appends the placeholder and selects it; false removes it by value. The help is refreshed
   * either way, so it is blank while the placeholder is selected.
   */
  public void setUndefined(boolean b) {
    if (b) {
      redundancyListBox.addItem(UNDEFINED, UNDEFINED);
      redundancyListBox.setSelectedValue(UNDEFINED);
    } else {
      redundancyListBox.removeItemByValue(UNDEFINED);
    }
    updateRedundancyHelp();
  }

  @Nullable
  public FlexTableExtended getInlineGrid() {
    return inlineGrid;
  }

  @Nullable
  public FlexTableExtended getBlockGrid() {
    return blockGrid;
  }

  public FileRedundancyPolicyWidget(PolicyWidgetStyle style, UserPrivileges userPrivileges) {
    super(style, userPrivileges);
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidgetStyle style) {
    // Each style builds its own layout, but both assign redundancyListBox, redundancyHelpHtml and
    // deleteLabel, which the other methods use.
    switch (style) {
      case BLOCK:
        return createBlockStyleWidget();
      case INLINE:
        return createInlineStyleWidget();
      default:
        throw new IllegalStateException("Unknown policy widget style: " + style);
    }
  }

  /**
   * Row 0 holds the title, the list and the delete label; the help goes in row 1, column 1,
   * directly under the list.
   */
  private Widget createInlineStyleWidget() {
    inlineGrid = new FlexTableExtended(0);
    Label titleLabel = new Label(MESSAGES.policyTitle());
    titleLabel.addStyleName(APPStyle.getCss().label14_16_M());
    inlineGrid.setWidget(0, 0, titleLabel);
    redundancyListBox = createRedundancyListBox();
    inlineGrid.setWidget(0, 1, redundancyListBox);
    redundancyHelpHtml = new HTML();
    inlineGrid.setWidget(1, 1, redundancyHelpHtml);
    inlineGrid.getCellFormatter().addStyleName(1, 1, APPStyle.getCss().label12_16_M_g());
    deleteLabel = new DeleteLabel();
    inlineGrid.setWidget(0, 2, deleteLabel);
    return inlineGrid;
  }

  /**
   * The block cell shows the title, description and delete label. Inside it, a child grid stacks
   * the list over a 300 px wide help cell, and the child grid is wrapped in a DialogBoxEntry whose
   * label column is FIRST_COLUMN_WIDTH wide.
   */
  private Widget createBlockStyleWidget() {
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell cell = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(), MESSAGES.policyDescription(), deleteLabel);
    blockGrid = new FlexTableExtended(0);
    cell.addWidget(blockGrid);

    FlexTableExtended childGrid = new FlexTableExtended(0);

    redundancyListBox = createRedundancyListBox();
    redundancyListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
    childGrid.setWidget(0, 0, redundancyListBox);

    redundancyHelpHtml = new HTML();
    childGrid.setWidget(1, 0, redundancyHelpHtml);
    childGrid.getCellFormatter().addStyleName(1, 0, APPStyle.getCss().label12_16_M_g());
    childGrid.getCellFormatter().getElement(1, 0).getStyle().setWidth(300, Style.Unit.PX);

    DialogBoxEntry entry = new DialogBoxEntry(MESSAGES.redundancy(), childGrid, FIRST_COLUMN_WIDTH);
    blockGrid.setWidget(0, 0, entry);

    return cell;
  }

  private ListBoxExtended createRedundancyListBox() {
    final ListBoxExtended listBox = new ListBoxExtended();
    listBox.addStyleName(APPStyle.getCss().formBoxListBox());
    listBox.addItem(PolicyUtils.convertRedundancyToText(FileRedundancyPolicy.Redundancy.REPLICATION),
        FileRedundancyPolicy.Redundancy.REPLICATION.name());
    // Without the erasure-coding feature the list holds only replication and has no change
    // handler, so selection observers are never notified.
    if(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ERASURE_CODING)) {
      listBox.addItem(PolicyUtils.convertRedundancyToText(FileRedundancyPolicy.Redundancy.EC),
          FileRedundancyPolicy.Redundancy.EC.name());
      listBox.addItem(PolicyUtils.convertRedundancyToText(FileRedundancyPolicy.Redundancy.AUTO_WRITE_SEQUENTIAL),
          FileRedundancyPolicy.Redundancy.AUTO_WRITE_SEQUENTIAL.name());
      // The help is refreshed before observers run. An unparsable value, such as the placeholder,
      // notifies them with null.
      listBox.addChangeHandler(new ChangeHandler() {
        @Override
        public void onChange(ChangeEvent event) {
          updateRedundancyHelp();
          try {
            selectRedundancyObservable.notifyObservers(FileRedundancyPolicy.Redundancy.valueOf(listBox.getSelectedValueAsString()));
          } catch (Exception e) {
            selectRedundancyObservable.notifyObservers(null);
          }
        }
      });
    }
    return listBox;
  }

  private void updateRedundancyHelp() {
    try {
      // Picks the help text by the selected constant; for EC, the details widget's title is
      // inserted as {0}, so the text names the policy that supplies the configuration.
      switch (FileRedundancyPolicy.Redundancy.valueOf(redundancyListBox.getSelectedValueAsString())) {
        case AUTO_WRITE_SEQUENTIAL:
          redundancyHelpHtml.setHTML(MESSAGES.autoWriteSequentialHelp());
          break;
        case EC:
          redundancyHelpHtml.setHTML(MESSAGES.ecHelp(EcRedundancyDetailsPolicyWidget.MESSAGES.policyTitle()));
          break;
        case REPLICATION:
          redundancyHelpHtml.setHTML(MESSAGES.replicationHelp(ReplicationRedundancyDetailsPolicyWidget.MESSAGES.policyTitle()));
          break;
      }
    } catch (Exception e) {
      // An unparsable selection, such as the Undefined placeholder, leaves the help empty.
      redundancyHelpHtml.setHTML("");
    }
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("File redundancy")
    String policyTitle();

    @DefaultMessage("")
    String policyDescription();

    @DefaultMessage("Redundancy")
    String redundancy();

    /**
     * {0} receives the erasure-coding details policy title passed in by updateRedundancyHelp.
     */
    @DefaultMessage("For new files, use erasure coding (configuration taken from effective \"{0}\"). Recommended for larger files (10MB or larger) that are written once or changed/appended too infrequently.")
    String ecHelp(String ecDetails);

    @DefaultMessage("For new files, use mixed file layouts which use replication for the first 8MB and erasure coding for all data after that. Recommended for mixed small/large file workloads that are write-once or have infrequent changes, e.g. home directories or ML.")
    String autoWriteSequentialHelp();

    @DefaultMessage("For new files, use replication (configuration taken from effective \"{0}\"). Recommended for files with random IO, such as databases or virtual makes.")
    String replicationHelp(String repDetails);
  }
}
