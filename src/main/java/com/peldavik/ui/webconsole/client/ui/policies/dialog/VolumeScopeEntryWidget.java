/*
 * Edits one volume scope. A list box chooses between UUID, name regex and label pattern filtering,
 * and one of three inputs built up front is shown next to it. setupInputFields swaps which input
 * sits in column 1 of the grid, so values typed into the other inputs are kept. setData pushes a
 * VolumeScope into the input for its type, and getScope builds a new VolumeScope from that input.
 * Every reader recovers the selected type with FilterType.valueOf on the list value, which holds
 * the constant name.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.VolumeSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.LabelPattern;
import com.peldavik.ui.webconsole.shared.policies.VolumeScope;

public class VolumeScopeEntryWidget extends PolicyScopeEntryWidget {

    /**
     * Pixel gap for the outer grid's right cell padding and for the padding beside the label cells
     * in the label pattern row.
     */
    private static final int PADDING = 4;

    private static final double LISTBOX_WIDTH = 268;
    private static final double TEXT_FIELD_WIDTH = 375;
    private static final double LABEL_FIELD_WIDTH = 147;

    /**
     * Gives the set of volume UUIDs for the suggestion oracle and the volume name shown for a UUID
     * in setData.
     */
    private VolumeResolver volumeResolver;
    private ListBoxExtended filterTypeListBox;
    private TextBox textBox;
    private VolumeSuggestionBox volumeSuggestionBox;
    private FlexTableExtended grid;
    private FlexTableExtended labelPatternGrid;
    private TextBox labelNameBox;
    private TextBox labelValueBox;

    /**
     * volumeSuggestionBox is assigned only in createValueWidget, so setOracle below relies on that
     * method having run before this body. The fields declare no initializers, so nothing assigned
     * earlier is cleared here.
     */
    public VolumeScopeEntryWidget(VolumeResolver volumeResolver) {
        this.volumeResolver = volumeResolver;
        setOperatorValue("OR");
        volumeSuggestionBox.setOracle(volumeResolver.getVolumeUuidSet(), volumeResolver);
    }

    /**
     * Does nothing for a null scope or a null filter type. The input cell is switched by a direct
     * setupInputFields call rather than through the change handler, so the field written next is
     * the visible one. Inputs for the other types keep their old text.
     */
    public void setData(VolumeScope volumeScope) {
        if (volumeScope == null || volumeScope.getFilterType() == null) {
            return;
        }
        filterTypeListBox.setSelectedValue(volumeScope.getFilterType().name());
        setupInputFields(volumeScope.getFilterType());
        switch (volumeScope.getFilterType()) {
        case UUID:
            String volumeUuid = volumeScope.getUuid();
            // Gives the suggestion box both the UUID and the name the resolver returns for it.
            volumeSuggestionBox.setText(volumeUuid, volumeResolver.getVolumeName(volumeUuid));
            break;
        case NAME_REGEX:
            textBox.setValue(volumeScope.getNameRegex());
            break;
        case LABEL_PATTERN:
            // Expects a label pattern to be present on a LABEL_PATTERN scope. A blank value regex
            // shows the "any" placeholder.
            labelNameBox.setValue(volumeScope.getLabelPattern().getNameRegex());
            labelValueBox.setValue(volumeScope.getLabelPattern().getValueRegex());
            break;
        }
    }

    /**
     * Reads only the input of the selected type into a new VolumeScope. A label pattern may carry
     * an empty value regex, because validate checks only the name.
     */
    public VolumeScope getScope() {
        validate();
        VolumeScope.FilterType type =
                VolumeScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (type) {
        case UUID:
            return new VolumeScope.Builder()
                    .uuid(volumeSuggestionBox.getValueAsVolumeUuid()).build();
        case NAME_REGEX:
            return new VolumeScope.Builder()
                    .nameRegex(textBox.getValue()).build();
        case LABEL_PATTERN:
            return new VolumeScope.Builder()
                    .labelPattern(new LabelPattern.Builder()
                    .nameRegex(labelNameBox.getText())
                    .valueRegex(labelValueBox.getText())
                    .build()).build();
        }
        // Needed for compilation, since the switch lacks a default; it runs only for a constant
        // with no case above.
        throw new IllegalStateException("Unknown filter type: " + type);
    }

    /**
     * Returns at the first failed check for the selected type and focuses that field. With UUID,
     * the emptiness test comes before the UUID format test, so a blank entry gets the "must not be
     * empty" message.
     */
    public ValidationResult validate() {
        VolumeScope.FilterType type =
                VolumeScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (type) {
        case UUID:
            if (Strings.isNullOrEmpty(volumeSuggestionBox.getValueAsVolumeUuid())) {
                volumeSuggestionBox.setFocus(true);
                return ValidationResult
                        .createInvalid("Volume scope uuid must not be empty");
            } else if (!Tools.hasUuidFormat(volumeSuggestionBox.getValueAsVolumeUuid())) {
                volumeSuggestionBox.setFocus(true);
                return ValidationResult
                        .createInvalid("Volume scope uuid must have a valid uuid format");
            }
            break;
        case NAME_REGEX:
            if (Strings.isNullOrEmpty(textBox.getValue())) {
                textBox.setFocus(true);
                return ValidationResult
                        .createInvalid("Volume scope name must not be empty");
            }
            break;
        case LABEL_PATTERN:
            if (Strings.isNullOrEmpty(labelNameBox.getValue())) {
                labelNameBox.setFocus(true);
                return ValidationResult
                        .createInvalid("Volume scope label name must not be empty");
            }
            break;
        }
        return ValidationResult.createValid();
    }

    /**
     * Only the UUID suggestion box may claim a key; the other types always answer false.
     */
    public boolean isKeyEventConsumer(int keyCode) {
        VolumeScope.FilterType type =
                VolumeScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (type) {
        case UUID:
            return volumeSuggestionBox.isKeyEventConsumer(keyCode);
        default:
            return false;
        }
    }

    /**
     * Builds the list box in column 0 and every input widget before the final setupInputFields
     * call. That call only moves an existing widget into column 1, so each input must already
     * exist.
     */
    @Override
    protected Widget createValueWidget() {
        grid = new FlexTableExtended(0);
        grid.setCellPaddingRightPx(PADDING);

        filterTypeListBox = new ListBoxExtended();
        filterTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        filterTypeListBox.getElement().getStyle().setWidth(LISTBOX_WIDTH, Style.Unit.PX);
        // Adds one item per constant in declaration order, with readable text as the label and
        // name() as the value parsed back by valueOf.
        for (VolumeScope.FilterType type : VolumeScope.FilterType.values()) {
            filterTypeListBox.addItem(
                    PolicyUtils.convertVolumeScopeFilterTypeToHumanReadable(type),
                    type.name());
        }
        filterTypeListBox.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                setupInputFields(VolumeScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString()));
            }
        });
        grid.setWidget(0, 0, filterTypeListBox);

        textBox = new TextBox();
        textBox.addStyleName(APPStyle.getCss().inputField());
        textBox.getElement().getStyle().setWidth(TEXT_FIELD_WIDTH, Style.Unit.PX);

        volumeSuggestionBox = new VolumeSuggestionBox(VolumeSuggestionBox.InputType.UUID);
        volumeSuggestionBox.addStyleName(APPStyle.getCss().inputField());
        volumeSuggestionBox.getValueBox().getElement().getStyle().setWidth(TEXT_FIELD_WIDTH, Style.Unit.PX);

        // Four-column row for LABEL_PATTERN: the name label and name box, then the value label and
        // value box.
        labelPatternGrid = new FlexTableExtended(0);
        labelPatternGrid.setWidget(0, 0, new Label("name"));
        labelPatternGrid.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_16_R());
        labelPatternGrid.getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(PADDING, Style.Unit.PX);
        labelNameBox = new TextBox();
        labelNameBox.addStyleName(APPStyle.getCss().inputField());
        labelNameBox.getElement().getStyle().setWidth(LABEL_FIELD_WIDTH, Style.Unit.PX);
        labelPatternGrid.setWidget(0, 1, labelNameBox);

        labelPatternGrid.setWidget(0, 2, new Label("value"));
        labelPatternGrid.getCellFormatter().addStyleName(0, 2, APPStyle.getCss().label14_16_R());
        labelPatternGrid.getCellFormatter().getElement(0, 2).getStyle().setPaddingLeft(PADDING, Style.Unit.PX);
        labelPatternGrid.getCellFormatter().getElement(0, 2).getStyle().setPaddingRight(PADDING, Style.Unit.PX);
        labelValueBox = new TextBox();
        // The placeholder matches validate, where an empty value regex is allowed.
        labelValueBox.getElement().setPropertyString("placeholder", "any");
        labelValueBox.addStyleName(APPStyle.getCss().inputField());
        labelValueBox.getElement().getStyle().setWidth(LABEL_FIELD_WIDTH, Style.Unit.PX);
        labelPatternGrid.setWidget(0, 3, labelValueBox);

        // Shows the input for the item selected after filling the list, so the returned grid
        // already has column 1 populated.
        setupInputFields(VolumeScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString()));
        return grid;
    }

    /**
     * Places the chosen input in cell (0, 1) in place of the previous one. The replaced widget is
     * still held by its field, so switching back shows its old contents.
     */
    private void setupInputFields(VolumeScope.FilterType type) {
        switch (type) {
        case UUID:
            grid.setWidget(0, 1, volumeSuggestionBox);
            break;
        case NAME_REGEX:
            grid.setWidget(0, 1, textBox);
            break;
        case LABEL_PATTERN:
            grid.setWidget(0, 1, labelPatternGrid);
            break;
        default:
            throw new IllegalStateException("Unknown filter type: " + type);
        }
    }
}
