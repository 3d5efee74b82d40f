/*
 * Builds and drives the editor for an erasure-coding redundancy policy: a drop-down of
 * data-plus-parity layouts, shown either as a titled block or as a single inline row. Block,
 * object and segment sizes, striping method and metadata format have no controls; they are kept in
 * fields. setDefaults or setData fills those fields and rebuilds the list, and getPolicy later
 * turns the selection and fields back into a policy. setExpectedFileSizeListBox records whether
 * the sizes match a predefined file size preset for the chosen parity, and getPolicy uses that to
 * pick between the preset sizes and the stored ones.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.DataParity;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.FileSizeParameter;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.PredefinedDataParity;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.PredefinedFileSize;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.PredefinedFileSizeParameter;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.Size;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.DistributionSchemaEc;
import com.peldavik.ui.webconsole.shared.policies.DistributionSchemaEc.StripingMethod;
import com.peldavik.ui.webconsole.shared.policies.EcRedundancyDetailsPolicy;
import com.peldavik.ui.webconsole.shared.policies.EcRedundancyDetailsPolicy.EcMetadataFormat;
import com.peldavik.ui.webconsole.shared.policies.FileStructureEc;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class EcRedundancyDetailsPolicyWidget extends PolicyWidget implements PolicyGeneric<EcRedundancyDetailsPolicy> {
    /**
     * Display strings; the empty default description gives the block header no description text
     * unless a localized value is supplied.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Erasure coding redundancy details")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Data + Parity")
        String dataParity();

        @DefaultMessage("Expected file size")
        String expectedFileSizeLabel();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * EnumSet iterates in enum declaration order, so these three always head the list in that
     * order whatever the current selection.
     */
    public final static Set<PredefinedDataParity> RECOMMENDED_DATA_PARITIES = Collections
            .unmodifiableSet(EnumSet.of(
                    PredefinedDataParity.FIVE_PLUS_THREE,
                    PredefinedDataParity.EIGHT_PLUS_THREE,
                    PredefinedDataParity.TWELVE_PLUS_FOUR));

    private DeleteLabel deleteLabel;
    private ListBoxExtended dataParityListBox;
    /**
     * Name of a Size constant: the matched preset's size, or CUSTOM when the sizes and parity
     * match no predefined file size.
     */
    private String expectedFileSizeType;
    /**
     * Parity used when the list shows the custom item, whose value is not an enum name; getPolicy
     * falls back to it then.
     */
    private DataParity currentDataParity;
    /**
     * Sizes as last loaded by setData; getPolicy writes them back when no predefined file size
     * applies.
     */
    private FileSizeParameter currentFileSizeParameter;
    private StripingMethod stripingMethod;
    /**
     * Hidden values with no control, carried from setDefaults or setData into getPolicy unchanged.
     */
    private int blockSize;
    private long objectSize;
    private long segmentSize;
    private EcMetadataFormat ecMetadataFormat;

    /**
     * Only created in inline style; stays null for block style.
     */
    private FlexTableExtended inlineGrid;

    public EcRedundancyDetailsPolicyWidget() {
        super();
    }

    public EcRedundancyDetailsPolicyWidget(PolicyWidget.PolicyWidgetStyle policyWidgetStyle) {
        super(policyWidgetStyle);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // deleteLabel is created in both styles, so this works once the widget body has been
        // built.
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // All hidden values come from the default policy, while the parity list is reset to five
        // plus three.
        blockSize = DefaultPolicies.EC_REDUNDANCY_DETAILS.getFileStructure().getBlockSizeBytesAsPrimitive();
        objectSize = DefaultPolicies.EC_REDUNDANCY_DETAILS.getFileStructure().getObjectSizeBytesAsPrimitive();
        segmentSize = DefaultPolicies.EC_REDUNDANCY_DETAILS.getFileStructure().getSegmentSizeBytesAsPrimitive();
        stripingMethod = DefaultPolicies.EC_REDUNDANCY_DETAILS.getDistributionSchema().getStripingMethod();
        ecMetadataFormat = DefaultPolicies.EC_REDUNDANCY_DETAILS.getEcMetadataFormat();
        setDataParityListBox(FileLayoutParameter.PredefinedDataParity.FIVE_PLUS_THREE.getValue());
        // The list's selected value here is the enum name FIVE_PLUS_THREE, which is what
        // setExpectedFileSizeListBox compares against preset parities.
        setExpectedFileSizeListBox(
                FileLayoutParameter.PredefinedFileSize.FIVE_PLUS_THREE_LARGE_SET.getValue().getFileSizeParameter(),
                dataParityListBox.getValue(dataParityListBox.getSelectedIndex()));
    }

    @Override
    public void setData(EcRedundancyDetailsPolicy ecRedundancyDetailsPolicy) {
        if (ecRedundancyDetailsPolicy == null) {
            return;
        }

        // Each part is copied only when present, so missing values keep whatever setDefaults or an
        // earlier setData left.
        if (ecRedundancyDetailsPolicy.getFileStructure() != null) {
            if (ecRedundancyDetailsPolicy.getFileStructure().getBlockSizeBytes() != null) {
                blockSize = ecRedundancyDetailsPolicy.getFileStructure().getBlockSizeBytesAsPrimitive();
            }

            if (ecRedundancyDetailsPolicy.getFileStructure().getObjectSizeBytes() != null) {
                objectSize = ecRedundancyDetailsPolicy.getFileStructure().getObjectSizeBytes();
            }

            // Segment size is read as a primitive, so a zero counts as absent and keeps the
            // previous value.
            if (ecRedundancyDetailsPolicy.getFileStructure().getSegmentSizeBytesAsPrimitive() != 0) {
                segmentSize = ecRedundancyDetailsPolicy.getFileStructure().getSegmentSizeBytesAsPrimitive();
            }
        }

        if (ecRedundancyDetailsPolicy.getEcMetadataFormat() != null) {
            ecMetadataFormat = ecRedundancyDetailsPolicy.getEcMetadataFormat();
        }

        // Missing counts stay 0; a 0 and 0 pair makes setDataParityListBox select five plus three.
        int dataStripeCount = 0;
        int codingStripeCount = 0;
        if (ecRedundancyDetailsPolicy.getDistributionSchema() != null) {
            if (ecRedundancyDetailsPolicy.getDistributionSchema().getDataStripeCount() != null) {
                dataStripeCount = ecRedundancyDetailsPolicy.getDistributionSchema().getDataStripeCount();
            }

            if (ecRedundancyDetailsPolicy.getDistributionSchema().getCodingStripeCount() != null) {
                codingStripeCount = ecRedundancyDetailsPolicy.getDistributionSchema().getCodingStripeCount();
            }

            if (ecRedundancyDetailsPolicy.getDistributionSchema().getStripingMethod() != null) {
                stripingMethod = ecRedundancyDetailsPolicy.getDistributionSchema().getStripingMethod();
            }
        }

        currentDataParity = new DataParity(dataStripeCount, codingStripeCount);
        setDataParityListBox(currentDataParity);
        currentFileSizeParameter = new FileSizeParameter(blockSize, objectSize, segmentSize);
        // The selected value is an enum name or "custom value"; the latter never equals a preset
        // parity name, so the type then becomes CUSTOM.
        setExpectedFileSizeListBox(currentFileSizeParameter, dataParityListBox.getSelectedValueAsString());
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public EcRedundancyDetailsPolicy getPolicy() {
        EcRedundancyDetailsPolicy.Builder builder = new EcRedundancyDetailsPolicy.Builder();
        DataParity dataParity;
        PredefinedDataParity parity = null;
        try {
            // The custom item's value "custom value" is not an enum constant, so valueOf throws
            // and the stored custom parity is used.
            parity = PredefinedDataParity.valueOf(dataParityListBox.getSelectedValueAsString());
            dataParity = parity.getValue();
        } catch (IllegalArgumentException e) {
            dataParity = currentDataParity;
        }

        // set correct values depend on Expected file size input
        if (parity != null && !expectedFileSizeType.equalsIgnoreCase(Size.CUSTOM.name())) {
            // Preset sizes are looked up by the parity and size type, so a preset parity with
            // matching stored sizes yields that preset's exact values.
            PredefinedFileSizeParameter fileSizeParameter = PredefinedFileSize
                    .getValueByKeys(parity, Size.valueOf(expectedFileSizeType));
            // Throws NullPointerException with this message if no preset exists for that pair.
            Preconditions.checkNotNull(fileSizeParameter, "Predefined file size parameter can't be null");
            // Block size is narrowed to int for the builder; objects and segments stay long.
            builder.fileStructure(new FileStructureEc.Builder()
                    .blockSizeBytes(
                            (int) fileSizeParameter.getFileSizeParameter().getBlockSizeBytes())
                    .objectSizeBytes(fileSizeParameter.getFileSizeParameter().getObjectSizeBytes())
                    .segmentSizeBytes(fileSizeParameter.getFileSizeParameter().getSegmentSizeBytes())
                    .build());
        } else {
            // Custom parity or custom sizes: the sizes loaded by setData are written back as they
            // were.
            builder.fileStructure(new FileStructureEc.Builder()
                    .blockSizeBytes(
                            (int) currentFileSizeParameter.getBlockSizeBytes())
                    .objectSizeBytes(currentFileSizeParameter.getObjectSizeBytes())
                    .segmentSizeBytes(currentFileSizeParameter.getSegmentSizeBytes())
                    .build());

        }

        // Stripe counts come from the chosen parity's data and parity blocks.
        builder.distributionSchema(new DistributionSchemaEc.Builder()
                .dataStripeCount(dataParity.getDataBlocks())
                .codingStripeCount(dataParity.getParityBlocks())
                .stripingMethod(stripingMethod)
                .build());

        builder.ecMetadataFormat(ecMetadataFormat);

        return builder.build();
    }

    @Override
    public void showOperator(boolean isVisible) {
        //This widget does not contain any operators.
    }

    @Override
    public void setOperatorValue(String operatorValue) {
        //This widget does not contain any operators.
    }

    public FlexTableExtended getInlineGrid() {
        return inlineGrid;
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle policyWidgetStyle) {
        switch (policyWidgetStyle) {
            case BLOCK:
                return createBlockStyleWidget();
            case INLINE:
                return createInlineStyleWidget();
        }
        // Reached only for a style the switch does not list.
        throw new IllegalStateException("Unknown policy widget style: " + policyWidgetStyle);
    }

    private Widget createInlineStyleWidget() {
        // One row: label in column 0, parity list in column 1, delete label in column 2.
        inlineGrid = new FlexTableExtended(0);
        Label dataParityLabel = new Label(MESSAGES.dataParity().toLowerCase());
        dataParityLabel.addStyleName(APPStyle.getCss().label14_16_M());
        inlineGrid.setWidget(0, 0, dataParityLabel);

        dataParityListBox = new ListBoxExtended();
        dataParityListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        inlineGrid.setWidget(0, 1, dataParityListBox);

        deleteLabel = new DeleteLabel();
        inlineGrid.setWidget(0, 2, deleteLabel);
        return inlineGrid;
    }

    private Widget createBlockStyleWidget() {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell entry =
                new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(), MESSAGES.policyDescription(), deleteLabel);

        FlexTableExtended children = new FlexTableExtended(0);
        entry.addWidget(children);
        // Adds the parity entry at the next free row of the fresh child table.
        int row = children.getRowCount();
        dataParityListBox = new ListBoxExtended();
        dataParityListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        dataParityListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        children.setWidget(row, 0, new DialogBoxEntry(MESSAGES.dataParity(), dataParityListBox,
                FIRST_COLUMN_WIDTH));

        return entry;
    }

    /**
     * Rebuilds the list from scratch: the recommended parities first, then one extra item if the
     * given parity is not among them. A pair with no predefined match, such as 7 and 2, gets the
     * label "7 + 2" with value "custom value" and is stored in currentDataParity. A predefined but
     * not recommended parity gets its own named item.
     */
    private void setDataParityListBox(DataParity dataParity) {
        dataParityListBox.clear();
        int dataBlocks = dataParity.getDataBlocks();
        int parityBlocks = dataParity.getParityBlocks();
        PredefinedDataParity selectedDataParity;
        // Zero data and zero parity blocks mean no parity was given, so five plus three is chosen.
        if (dataBlocks == 0 && parityBlocks == 0)
            selectedDataParity = PredefinedDataParity.FIVE_PLUS_THREE;
        else
            selectedDataParity = PredefinedDataParity.valueOfDataParityOrNull(dataParity);
        for (PredefinedDataParity recommendedDataParity : RECOMMENDED_DATA_PARITIES) {
            dataParityListBox.addItem(Tools.convertPredefinedDataParityToName(recommendedDataParity),
                    recommendedDataParity.name());
        }

        if (selectedDataParity == null) {
            dataParityListBox.addItem(dataBlocks + " + " + parityBlocks, "custom value");
            currentDataParity = new DataParity(dataBlocks, parityBlocks);
        } else if (!RECOMMENDED_DATA_PARITIES.contains(selectedDataParity))
            dataParityListBox.addItem(Tools.convertPredefinedDataParityToName(selectedDataParity),
                    selectedDataParity.name());
        // Selects the extra custom item or the item whose value is the enum name.
        dataParityListBox.setSelectedValue(selectedDataParity == null ? "custom value" :
                selectedDataParity.name());
    }

    /**
     * Despite its name, this only sets expectedFileSizeType; it finds the first predefined file
     * size whose block, object and segment sizes all equal the given ones and whose parity name
     * matches dataParity ignoring case. With no match the type stays CUSTOM.
     */
    private void setExpectedFileSizeListBox(FileSizeParameter fileSizeParameter, String dataParity) {
        long blockSizeBytes = fileSizeParameter.getBlockSizeBytes();
        long objectSizeBytes = fileSizeParameter.getObjectSizeBytes();
        long segmentSizeBytes = fileSizeParameter.getSegmentSizeBytes();
        expectedFileSizeType = Size.CUSTOM.name();
        for (PredefinedFileSize size : PredefinedFileSize.values()) {
            if (blockSizeBytes == size.getValue()
                    .getFileSizeParameter().getBlockSizeBytes() && objectSizeBytes ==
                    size.getValue().getFileSizeParameter().getObjectSizeBytes()
                    && segmentSizeBytes == size.getValue().getFileSizeParameter().getSegmentSizeBytes()
                    && size.getValue().getPredefinedDataParity().name()
                    .equalsIgnoreCase(dataParity)) {
                expectedFileSizeType = size.getValue().getSize().name();
                break;
            }
        }
    }
}
