/*
 * Edits a replication redundancy policy with a replication factor list and a data stripe count
 * box, laid out either as one inline row or as a titled block with a settings table. setDefaults
 * or setData fill the controls and also keep block, object and segment sizes and the striping
 * method in fields the user never sees. getPolicy reads the controls and those fields back into a
 * new policy. The segment size is the only hidden value that changes: when the stripe count
 * differs from the loaded one, it is rescaled per stripe. The controls are created in
 * createPolicyWidget, so it must have run before any other method touches them.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.DistributionSchemaReplication;
import com.peldavik.ui.webconsole.shared.policies.FileStructureReplication;
import com.peldavik.ui.webconsole.shared.policies.ReplicationRedundancyDetailsPolicy;

public class ReplicationRedundancyDetailsPolicyWidget extends PolicyWidget
  implements PolicyGeneric<ReplicationRedundancyDetailsPolicy>{
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Values of the replication factor list items; getPolicy parses the selected value with
   * Integer.valueOf, so each value must be a plain integer.
   */
  private static final String REPLICATION_ONE_VALUE = "1";
  private static final String REPLICATION_THREE_VALUE = "3";

  /**
   * Created in both layouts; addRemoveClickObserver registers on it, so it is null until
   * createPolicyWidget has run.
   */
  private DeleteLabel deleteLabel;
  // ----- Display elements
  // -- Available for all styles --
  private ListBoxExtended replicationFactorListBox;
  /**
   * An empty box reads as null, and getPolicy then uses the default stripe count instead.
   */
  private IntegerBox dataStripeCountField;

  // -- Inline operator --
  private FlexTableExtended inlineGrid;
  /**
   * The Data stripe count that built the policy segment size
   * If some one change the data stripe count it will adjust the segment such that(multiple of the data stripe count)
   */
  private int initialDataStripeCount;
  // ---- Policy data ----
  private long objectSize;
  /**
   * Segment size loaded with the policy; getPolicy keeps it when the stripe count is unchanged and
   * rescales it otherwise.
   */
  private long segmentSize;

  /**
   * Held as a long but narrowed to int when getPolicy builds the file structure.
   */
  private long blockSize;
  /**
   * Not editable here; passed from the loaded policy or the default straight into the built
   * distribution schema.
   */
  private DistributionSchemaReplication.StripingMethod stripingMethod;

  public ReplicationRedundancyDetailsPolicyWidget(PolicyWidgetStyle style) {
    super(style);
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    // Resets the hidden fields and both controls from the built-in default policy;
    // initialDataStripeCount takes the same default as the box, so getPolicy keeps the default
    // segment size unless the user changes the count.
    blockSize = DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getFileStructure()
            .getBlockSizeBytesAsPrimitive();

    objectSize = DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getFileStructure()
            .getObjectSizeBytesAsPrimitive();

    segmentSize = DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getFileStructure()
            .getSegmentSizeBytesAsPrimitive();

    stripingMethod = DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getDistributionSchema()
            .getStripingMethod();

    dataStripeCountField.setText(String.valueOf(DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getDistributionSchema()
            .getDataStripeCountAsPrimitive()));

    initialDataStripeCount =
            DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getDistributionSchema().getDataStripeCountAsPrimitive();

    replicationFactorListBox.setSelectedValue(String.valueOf(DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS
            .getReplicationFactorAsPrimitive()));
  }

  @Override
  public void setData(ReplicationRedundancyDetailsPolicy policy) {
    // A null policy leaves every control and field as it was.
    if(policy == null){
      return;
    }

    if (policy.getReplicationFactor() != null) {
      // Factors 2 and 5 are not offered by default, so add them when the policy uses them
      if (policy.getReplicationFactor() == 2 ||
              policy.getReplicationFactor() ==5) {
        // The item is added before selecting it so the selection can succeed; it is added on every
        // call whose factor is 2 or 5.
        replicationFactorListBox.addItem(String.valueOf(policy.getReplicationFactor()),
                String.valueOf(policy.getReplicationFactor()));
      }
      replicationFactorListBox.setSelectedValue(String.valueOf(policy.getReplicationFactor()));
    }

    if(policy.getFileStructure() != null){
      if(policy.getFileStructure().getBlockSizeBytes() != null){
        blockSize = policy.getFileStructure().getBlockSizeBytes();
      }

      if(policy.getFileStructure().getObjectSizeBytes() != null){
        objectSize = policy.getFileStructure().getObjectSizeBytes();
      }

      // A zero segment size counts as unset, so the previously loaded value stays.
      if(policy.getFileStructure().getSegmentSizeBytesAsPrimitive() != 0){
        segmentSize = policy.getFileStructure().getSegmentSizeBytesAsPrimitive();
      }
    }

    if(policy.getDistributionSchema() != null) {
      if (policy.getDistributionSchema().getDataStripeCount() != null) {
        dataStripeCountField.setValue(policy.getDistributionSchema().getDataStripeCount());
        // Records the loaded count as the base that getPolicy divides by when rescaling the
        // segment size.
        initialDataStripeCount = policy.getDistributionSchema().getDataStripeCountAsPrimitive();
      }

      if(policy.getDistributionSchema().getStripingMethod() != null) {
        stripingMethod = policy.getDistributionSchema().getStripingMethod();
      }
    }

    // The count is editable only when the segment size splits evenly across the loaded stripes: a
    // segment of 12 with 4 stripes enables it, 10 with 4 disables it, and a count of 0 always
    // disables it.
    dataStripeCountField.setEnabled(initialDataStripeCount != 0 && segmentSize % initialDataStripeCount == 0);
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public ReplicationRedundancyDetailsPolicy getPolicy() {
    ReplicationRedundancyDetailsPolicy.Builder builder = new ReplicationRedundancyDetailsPolicy.Builder();

    // Integer.valueOf throws NumberFormatException for a non-integer value; every item added in
    // this class has a numeric value.
    builder.replicationFactor(Integer.valueOf(replicationFactorListBox.getSelectedValueAsString()));

    int dataStripeCount;

    // IntegerBox.getValue returns null both for empty text and for text that does not parse as an
    // integer.
    if (dataStripeCountField.getValue() == null) {
      // Fall back to the default when the field is empty
      dataStripeCount = DefaultPolicies.REPLICATION_REDUNDANCY_DETAILS.getDistributionSchema().getDataStripeCount();
    } else {
      dataStripeCount = dataStripeCountField.getValue();
    }

    long newSegmentSize;

    // The rescale uses integer division and needs initialDataStripeCount to be non-zero. For
    // example, a segment of 1,048,576 with 4 initial stripes gives 262,144 per stripe, so a new
    // count of 8 gives 2,097,152; a segment of 1000 with 3 stripes gives 333, so a count of 4
    // gives 1332 and the remainder is lost.
    if (initialDataStripeCount == dataStripeCount) {
      // Maintain what it has been initialized
      newSegmentSize = segmentSize;
    } else {
      // Segment size per stripe
      long incrementBlockStripe = segmentSize / initialDataStripeCount;

      // Adjust the new Segment Size to the new data stripe count
      newSegmentSize = dataStripeCount * incrementBlockStripe;
    }

    // The (int) cast keeps only the low 32 bits of blockSize.
    builder.fileStructure(new FileStructureReplication.Builder().
            objectSizeBytes(objectSize).
            blockSizeBytes((int) blockSize).
            segmentSizeBytes(newSegmentSize).
            build());

    builder.distributionSchema(new DistributionSchemaReplication.Builder().
            dataStripeCount(dataStripeCount).
            stripingMethod(stripingMethod).
            build());

    return builder.build();
  }

  @Override
  public void showOperator(boolean show) {

  }

  @Override
  public void setOperatorValue(String value) {

  }

  /**
   * Assigned only by the inline layout, so it stays null for the block style.
   */
  public FlexTableExtended getInlineGrid() {
    return inlineGrid;
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidgetStyle style) {
    Widget root;
    // Each layout builds its own controls but assigns them to the same fields, so the rest of the
    // class works alike for both styles.
    switch (style){
      case BLOCK:
        root = createBlockStyleWidget();
        break;
      case INLINE:
        root = createInlineStyleWidget();
        break;
      default:
        throw new IllegalStateException("Unknown policy widget style: " + style);
    }
    return root;
  }

  private Widget createInlineStyleWidget(){
    // Builds a single row with five columns, 0 to 4: label, replication list, label, stripe count
    // box, delete label.
    inlineGrid = new FlexTableExtended(0);

    // File data replication
    Label replicationFactorTextLabel = new Label(MESSAGES.replicationFactor().toLowerCase());
    replicationFactorTextLabel.addStyleName(APPStyle.getCss().label14_16_M());
    inlineGrid.setWidget(0,0, replicationFactorTextLabel);

    replicationFactorListBox = new ListBoxExtended();
    replicationFactorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    replicationFactorListBox.addItem(MESSAGES.replicationDisabled(), REPLICATION_ONE_VALUE);
    replicationFactorListBox.addItem(REPLICATION_THREE_VALUE, REPLICATION_THREE_VALUE);
    inlineGrid.setWidget(0,1, replicationFactorListBox);

    Label dataStripeCountTextLabel = new Label(MESSAGES.dataStripeCount().toLowerCase());
    dataStripeCountTextLabel.addStyleName(APPStyle.getCss().label14_16_M());
    dataStripeCountTextLabel.getElement().getStyle().setPaddingLeft(43, Style.Unit.PX);
    dataStripeCountTextLabel.getElement().getStyle().setPaddingRight(8, Style.Unit.PX);
    inlineGrid.setWidget(0,2, dataStripeCountTextLabel);

    dataStripeCountField = new IntegerBox();
    dataStripeCountField.addStyleName(APPStyle.getCss().inputField());
    inlineGrid.setWidget(0,3, dataStripeCountField);

    deleteLabel = new DeleteLabel();
    inlineGrid.setWidget(0, 4, deleteLabel);

    return inlineGrid;
  }

  private Widget createBlockStyleWidget(){
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell root = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
            MESSAGES.policyDescription(), deleteLabel);

    FlexTableExtended settingsTable = new FlexTableExtended(0);

    root.addWidget(settingsTable);

    // getRowCount gives 0 on the empty table and 1 after the first row, so each control goes on
    // the next free row.
    int row = settingsTable.getRowCount();

    replicationFactorListBox = new ListBoxExtended();
    replicationFactorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    replicationFactorListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
    replicationFactorListBox.addItem(MESSAGES.replicationDisabled(), REPLICATION_ONE_VALUE);
    replicationFactorListBox.addItem(REPLICATION_THREE_VALUE, REPLICATION_THREE_VALUE);
    settingsTable.setWidget(row, 1, replicationFactorListBox);
    settingsTable.setWidget(row, 0, new DialogBoxEntry(MESSAGES.replicationFactor(),
            replicationFactorListBox, FIRST_COLUMN_WIDTH));

    row = settingsTable.getRowCount();

    settingsTable.setWidget(row, 0, new Label(MESSAGES.dataStripeCount()));
    settingsTable.getCellFormatter().addStyleName(row, 0, APPStyle.getCss().label12_16_M());
    settingsTable.getCellFormatter().addStyleName(row, 0, APPStyle.getCss().dialogBoxPolicyGridItemLabel());

    dataStripeCountField = new IntegerBox();
    dataStripeCountField.addStyleName(APPStyle.getCss().inputField());
    dataStripeCountField.addStyleName(APPStyle.getCss().dialogBoxPolicyInputField());
    settingsTable.setWidget(row, 1, dataStripeCountField);
    // Replaces the plain label set in column 0 above; the style names added through the cell
    // formatter stay on the cell.
    settingsTable.setWidget(row, 0,
            new DialogBoxEntry(MESSAGES.dataStripeCount(), dataStripeCountField, FIRST_COLUMN_WIDTH));

    return root;

  }


  public interface WidgetMessages extends Messages {
    @DefaultMessage("Replication redundancy details")
    String policyTitle();

    @DefaultMessage("")
    String policyDescription();

    @DefaultMessage("Replication factor")
    String replicationFactor();

    @DefaultMessage("disabled (1)")
    String replicationDisabled();

    @DefaultMessage("Block size")
    String blockSize();

    @DefaultMessage("Striping width")
    String dataStripeCount();
  }
}
