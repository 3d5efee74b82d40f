/*
 * Builds a form for editing a tag-based placement policy, in either a file or a metadata variant,
 * and converts between that form and a TagBasedPlacementPolicy. The constructor lays out a notice
 * row, a placement-method row (file variant only), required and forbidden tag panels, and a
 * strict/relaxed list box in one table. setTags feeds the known device tags to both panels and
 * shows the notice when there are none. setData first resets everything to the type's defaults and
 * then applies the policy. getPolicy reads the controls back and falls back to the type's defaults
 * for any empty tag list.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.fileplacement.tag.TagEditPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.TagBasedPlacementPolicy;

import java.util.ArrayList;
import java.util.List;

public class TagBasedPlacementPolicyWidget extends PolicyWidget implements PolicyGeneric<TagBasedPlacementPolicy> {

  public enum TagBasedPlacementType {
    METADATA, FILE
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Metadata tag based placement")
    String metadataPolicyTitle();

    @DefaultMessage("File tag based placement")
    String filePolicyTitle();

    @DefaultMessage("")
    String metadataPolicyDescription();

    @DefaultMessage("")
    String filePolicyDescription();

    @DefaultMessage("Required")
    String required();

    @DefaultMessage("Forbidden")
    String forbidden();

    @DefaultMessage("device tags")
    String tags();

    @DefaultMessage("(comma-separated)")
    String commaSeparated();

    @DefaultMessage("No device tags defined yet. Add tags to devices to restrict placement")
    @Description("Notice")
    String noTags();

    @DefaultMessage("any of")
    String anyOf();

    @DefaultMessage("all of")
    String allOf();

    @DefaultMessage("Required device tag interpretation")
    @Description("Item label")
    String softenTagRequirements();

    @DefaultMessage("strict - error when no space on matching device")
    @Description("List item")
    String strict();

    @DefaultMessage("relaxed - place on any device if no suitable devices available")
    @Description("List item")
    String relaxed();

    @DefaultMessage("Placement method")
    @Description("Item label")
    String placementMethod();

    @DefaultMessage("tag based")
    @Description("List item")
    String tagBased();

    @DefaultMessage("automatic HDD/SSD placement")
    @Description("List item")
    String automatic();
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * The list last passed to setTags. It may be null, which shows the notice, and setData
   * re-applies it on every call.
   */
  private List<String> predefinedTags;
  /**
   * Fixed at construction. It selects which DefaultPolicies entry is used and whether the
   * placement-method row exists.
   */
  private TagBasedPlacementType type;
  private DeleteLabel deleteLabel;
  private TagEditPanel requiredTags;
  private TagEditPanel forbiddenTags;
  /**
   * Assigned only in createPolicyWidget. The constructor adds to it, so createPolicyWidget must
   * already have run when the constructor body reaches that point.
   */
  private FlowPanel container;
  private HTML placementNotice;
  private ListBoxExtended softenTagRequirementsListBox;
  /**
   * Created only for the FILE type and left null for METADATA, which is why every use of it sits
   * behind a FILE check.
   */
  private ListBoxExtended filePlacementMethod;

  /**
   * Values stored in the strict/relaxed list box. RELAXED stands for a true soften flag and STRICT
   * for false.
   */
  enum TagRequirement {
    STRICT, RELAXED
  }

  public TagBasedPlacementPolicyWidget(TagBasedPlacementType type) {
    this.type = type;
    String title = "";
    String description = "";
    switch (type) {
    case FILE:
      title = MESSAGES.filePolicyTitle();
      description = MESSAGES.filePolicyDescription();
      break;
    case METADATA:
      title = MESSAGES.metadataPolicyTitle();
      description = MESSAGES.metadataPolicyDescription();
      break;
    }
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell cell =
            new PolicyConfigBlockStyleEntryCell(title, description, deleteLabel);
    // Depends on container being set already, as noted at its field.
    container.add(cell);

    FlexTableExtended tableExtended = new FlexTableExtended(0);
    cell.addWidget(tableExtended);

    // Each row index is taken from getRowCount just before its row is added, so rows are appended.
    // Starting from an empty table, the notice lands in row 0. FILE then uses rows 1 to 4, and
    // METADATA uses rows 1 to 3.
    int row = tableExtended.getRowCount();

    // add warning label: on top
    this.placementNotice = new HTML(MESSAGES.noTags());
    // Stays hidden until setTags finds a null or empty tag list.
    placementNotice.setVisible(false);
    tableExtended.setWidget(row, 0, placementNotice);
    tableExtended.getCellFormatter().addStyleName(row, 0, APPStyle.getCss().label12_18_M_g());

    if (type == TagBasedPlacementType.FILE) {
      int placementMethodRow = tableExtended.getRowCount();
      filePlacementMethod = new ListBoxExtended();
      filePlacementMethod.addStyleName(APPStyle.getCss().formBoxListBox());
      filePlacementMethod.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
      // The item values are AutomaticConstraints constant names, so getPolicy can turn the
      // selection back into a constant with valueOf.
      filePlacementMethod.addItem(MESSAGES.tagBased(),
              TagBasedPlacementPolicy.AutomaticConstraints.NONE.name());
      filePlacementMethod.addItem(MESSAGES.automatic(),
              TagBasedPlacementPolicy.AutomaticConstraints.AUTOMATIC_HDD_SSD.name());
      DialogBoxEntry dialogBoxEntry =
              new DialogBoxEntry(MESSAGES.placementMethod(), filePlacementMethod, FIRST_COLUMN_WIDTH);
      tableExtended.setWidget(placementMethodRow, 0, dialogBoxEntry);
    }

    int requiredTagsRow = tableExtended.getRowCount();
    requiredTags = new TagEditPanel();
    // The label reads "Required device tags (any of)". The forbidden row below reads "(all of)"
    // instead.
    tableExtended.setWidget(requiredTagsRow, 0, new DialogBoxEntry(
            MESSAGES.required() + " " + MESSAGES.tags() + " (" + MESSAGES.anyOf() + ")",
            requiredTags, FIRST_COLUMN_WIDTH));

    int forbiddenTagsRow = tableExtended.getRowCount();
    forbiddenTags = new TagEditPanel();
    tableExtended.setWidget(forbiddenTagsRow, 0, new DialogBoxEntry(
            MESSAGES.forbidden() + " " + MESSAGES.tags() + " (" + MESSAGES.allOf() + ")",
            forbiddenTags, FIRST_COLUMN_WIDTH));

    int softenTagRequirementsRow = tableExtended.getRowCount();
    softenTagRequirementsListBox = new ListBoxExtended();
    softenTagRequirementsListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    softenTagRequirementsListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
    // The values are TagRequirement names, which getPolicy parses back with
    // TagRequirement.valueOf.
    softenTagRequirementsListBox.addItem(MESSAGES.strict(), TagRequirement.STRICT.name());
    softenTagRequirementsListBox.addItem(MESSAGES.relaxed(), TagRequirement.RELAXED.name());
    tableExtended.setWidget(softenTagRequirementsRow, 0,
            new DialogBoxEntry(MESSAGES.softenTagRequirements(), softenTagRequirementsListBox, FIRST_COLUMN_WIDTH));
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidget.PolicyWidgetStyle policyWidgetStyle) {
    container = new FlowPanel();
    return container;
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  public void setTags(List<String> tags) {
    this.predefinedTags = tags;
    // show notice if tags are not available
    placementNotice.setVisible(predefinedTags == null || predefinedTags.isEmpty());

    // Both panels receive the same list reference.
    requiredTags.setPredefinedTags(tags);
    forbiddenTags.setPredefinedTags(tags);
  }

  @Override
  public void setData(TagBasedPlacementPolicy policy) {
    // Re-applies the stored tags so both panels and the notice are current. setDefaults then
    // resets every control, so a null policy leaves the form showing the type's defaults.
    setTags(predefinedTags);
    setDefaults();
    if (policy == null) {
      return;
    }
    requiredTags.setData(policy.getRequiredTags());
    forbiddenTags.setData(policy.getForbiddenTags());
    // The policy's boolean maps to a list value here: true selects "RELAXED" and false selects
    // "STRICT".
    softenTagRequirementsListBox
            .setSelectedValue(convertToTagRequirementEnum(policy.getSoftenTagRequirementsAsPrimitive())
                    .name());

    if (type == TagBasedPlacementType.FILE) {// set policy value
      // A null constraint keeps the selection that setDefaults just made.
      if (policy.getAutomaticConstraints() != null) {
        filePlacementMethod.setSelectedValue(policy.getAutomaticConstraints().name());
      }
    }

  }

  @Override
  public void setDefaults() {
    // These stay null only if no case matches, in which case both panels receive null.
    List<String> forbidden = null;
    List<String> required = null;
    switch (type) {
    case FILE:
      forbidden = DefaultPolicies.FILE_TAG_BASED_PLACEMENT.getForbiddenTags();
      required = DefaultPolicies.FILE_TAG_BASED_PLACEMENT.getRequiredTags();
      softenTagRequirementsListBox
              .setSelectedValue(convertToTagRequirementEnum(
                      DefaultPolicies.FILE_TAG_BASED_PLACEMENT.getSoftenTagRequirementsAsPrimitive())
                              .name());
      // String.valueOf yields the constant's name, which matches the item values added in the
      // constructor.
      filePlacementMethod.setSelectedValue(String
              .valueOf(DefaultPolicies.FILE_TAG_BASED_PLACEMENT.getAutomaticConstraints()));
      break;
    case METADATA:
      forbidden = DefaultPolicies.METADATA_TAG_BASED_PLACEMENT.getForbiddenTags();
      required = DefaultPolicies.METADATA_TAG_BASED_PLACEMENT.getRequiredTags();
      softenTagRequirementsListBox.setSelectedValue(convertToTagRequirementEnum(DefaultPolicies.METADATA_TAG_BASED_PLACEMENT.getSoftenTagRequirementsAsPrimitive()).name());
      break;
    }
    this.requiredTags.setData(required);
    this.forbiddenTags.setData(forbidden);
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public TagBasedPlacementPolicy getPolicy() {
    TagBasedPlacementPolicy.Builder builder = new TagBasedPlacementPolicy.Builder();
    // An empty forbidden panel falls back to the type's default forbidden tags, or to a new empty
    // list when those defaults are null.
    if (!forbiddenTags.getTags().isEmpty()) {
      builder.forbiddenTags(Lists.newArrayList(forbiddenTags.getTags()));
    } else {
      List<String> defaultTags = null;
      switch (type) {
      case FILE:
        defaultTags = DefaultPolicies.FILE_TAG_BASED_PLACEMENT.getForbiddenTags();
        break;
      case METADATA:
        defaultTags = DefaultPolicies.METADATA_TAG_BASED_PLACEMENT.getForbiddenTags();
        break;
      }
      builder.forbiddenTags(defaultTags != null ? defaultTags : new ArrayList<String>());

    }
    // The soften flag is written only when required tags were entered. For example, with no
    // required tags and "relaxed" selected, the builder never receives the flag.
    if (!requiredTags.getTags().isEmpty()) {
      builder.requiredTags(Lists.newArrayList(requiredTags.getTags()));
      builder.softenTagRequirements(convertTagRequirementToBoolean(
              TagRequirement.valueOf(softenTagRequirementsListBox.getSelectedValueAsString())));
    } else {
      List<String> defaultTags = null;
      switch (type) {
      case FILE:
        defaultTags = DefaultPolicies.FILE_TAG_BASED_PLACEMENT.getRequiredTags();
        break;
      case METADATA:
        defaultTags = DefaultPolicies.METADATA_TAG_BASED_PLACEMENT.getRequiredTags();
        break;
      }
      builder.requiredTags(defaultTags != null ? defaultTags : new ArrayList<String>());

    }
    // Only FILE sets automatic constraints. METADATA leaves the builder's own value untouched.
    switch (type) {
    case FILE:
      builder.automaticConstraints(TagBasedPlacementPolicy.AutomaticConstraints
              .valueOf(TagBasedPlacementPolicyWidget.this.filePlacementMethod.getSelectedValueAsString()));
      break;
    }
    return builder.build();
  }

  @Override
  public void showOperator(boolean show) {
    // not available for this policy
  }

  @Override
  public void setOperatorValue(String op) {
    // not available for this policy
  }

  /**
   * true returns RELAXED and false returns STRICT.
   */
  private TagRequirement convertToTagRequirementEnum(boolean softenTagRequirementsAsPrimitive) {
    return softenTagRequirementsAsPrimitive ? TagRequirement.RELAXED : TagRequirement.STRICT;
  }

  /**
   * The inverse of convertToTagRequirementEnum. For example, true becomes RELAXED and then true
   * again.
   */
  private boolean convertTagRequirementToBoolean(TagRequirement softenTagRequirementsEnum) {
    switch (softenTagRequirementsEnum) {
    case RELAXED:
      return true;
    case STRICT:
      return false;
    }
    throw new IllegalStateException("Unknown tag requirement: " + softenTagRequirementsEnum);
  }

}
