/*
 * Edits one tenant scope in a policy dialog: a list box picks the filter type, and the cell beside
 * it shows the matching input. createValueWidget builds all three inputs once, and
 * setupInputFields only changes which one sits in column 1 of the grid, so text typed into a
 * hidden input is still there when its type is picked again. setData loads a TenantScope into the
 * input for its type. validate, getScope and isKeyEventConsumer read the current selection back as
 * an enum through FilterType.valueOf, because each list item's value is a constant name.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.LabelPattern;
import com.peldavik.ui.webconsole.shared.policies.TenantScope;

public class TenantScopeEntryWidget extends PolicyScopeEntryWidget {

    /**
     * Pixel spacing used both for the outer grid's right cell padding and around the label cells
     * of the label pattern row.
     */
    private static final int PADDING = 4;
    private static final double LISTBOX_WIDTH = 268;
    private static final double TEXT_FIELD_WIDTH = 375;
    private static final double LABEL_FIELD_WIDTH = 147;

    /**
     * Supplies the tenant ids offered by the suggestion box and the name shown for an id in
     * setData.
     */
    private TenantResolver tenantResolver;
    private ListBoxExtended filterTypeListBox;
    private TextBox textBox;
    private TenantSuggestionBox tenantSuggestionBox;
    private FlexTableExtended grid;
    private TextBox labelNameBox;
    private TextBox labelValueBox;
    private FlexTableExtended labelPatternGrid;

    /**
     * tenantSuggestionBox is assigned only in createValueWidget, so setOracle below depends on
     * that method having run before this constructor body starts. The fields have no initializers,
     * so values assigned earlier are not reset here.
     */
    public TenantScopeEntryWidget(TenantResolver tenantResolver) {
        this.tenantResolver = tenantResolver;
        setOperatorValue("OR");
        tenantSuggestionBox.setOracle(tenantResolver.getTenantIds(), tenantResolver);
    }

    /**
     * A null scope, or one without a filter type, leaves the widget unchanged. The selection is
     * set first, and setupInputFields is then called directly instead of relying on the change
     * handler, so the input filled below is the one on screen. Only that input is written; the
     * other inputs keep their earlier text.
     */
    public void setData(TenantScope tenantScope) {
        if (tenantScope == null || tenantScope.getFilterType() == null) {
            return;
        }
        filterTypeListBox.setSelectedValue(tenantScope.getFilterType().name());
        setupInputFields(tenantScope.getFilterType());
        switch (tenantScope.getFilterType()) {
            case UUID:
                String tenantId = tenantScope.getUuid();
                tenantSuggestionBox.setText(tenantId, tenantResolver.getTenantName(tenantId));
                break;
            case NAME_REGEX:
                textBox.setValue(tenantScope.getNameRegex());
                break;
            case LABEL_PATTERN:
                // Expects a LABEL_PATTERN scope to carry a label pattern. An empty value regex
                // leaves the box blank, so its "any" placeholder shows.
                labelNameBox.setValue(tenantScope.getLabelPattern().getNameRegex());
                labelValueBox.setValue(tenantScope.getLabelPattern().getValueRegex());
                break;
        }
    }

    /**
     * Builds a fresh TenantScope that holds only the field for the selected type. For
     * LABEL_PATTERN the value regex can be an empty string, since only the name is checked in
     * validate.
     */
    public TenantScope getScope() {
        validate();
        TenantScope.FilterType type =
                TenantScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (type) {
            case UUID:
                return new TenantScope.Builder()
                        .uuid(tenantSuggestionBox.getValueAsTenantId()).build();
            case NAME_REGEX:
                return new TenantScope.Builder()
                        .nameRegex(textBox.getValue()).build();
            case LABEL_PATTERN:
                return new TenantScope.Builder()
                        .labelPattern(new LabelPattern.Builder()
                        .nameRegex(labelNameBox.getText())
                        .valueRegex(labelValueBox.getText())
                        .build()).build();
        }
        // The switch has no default, so this line is needed for the method to compile; it runs
        // only for a constant the switch does not handle.
        throw new IllegalStateException("Unknown filter type: " + type);
    }

    /**
     * Checks only the input of the selected type and returns at the first failure, moving focus to
     * the field at fault. For UUID the empty check runs before the format check, so a blank box
     * reports "must not be empty" rather than a format error.
     */
    public ValidationResult validate() {
        TenantScope.FilterType type =
                TenantScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (type) {
            case UUID:
                if (Strings.isNullOrEmpty(tenantSuggestionBox.getValueAsTenantId())) {
                    tenantSuggestionBox.setFocus(true);
                    return ValidationResult
                            .createInvalid("Tenant scope uuid must not be empty");
                } else if(!Tools.hasUuidFormat(tenantSuggestionBox.getValueAsTenantId())) {
                    tenantSuggestionBox.setFocus(true);
                    return ValidationResult
                            .createInvalid("Tenant scope uuid must have a valid uuid format");
                }
                break;
            case NAME_REGEX:
                if (Strings.isNullOrEmpty(textBox.getValue())) {
                    textBox.setFocus(true);
                    return ValidationResult
                            .createInvalid("Tenant scope name must not be empty");
                }
                break;
            case LABEL_PATTERN:
                if (Strings.isNullOrEmpty(labelNameBox.getValue())) {
                    labelNameBox.setFocus(true);
                    return ValidationResult
                            .createInvalid("Tenant scope label name must not be empty");
                }
                break;
        }
        return ValidationResult.createValid();
    }

    /**
     * Delegates to the suggestion box only while UUID is selected; for the other types every key
     * code gives false.
     */
    public boolean isKeyEventConsumer(int keyCode) {
        TenantScope.FilterType type =
                TenantScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (type) {
            case UUID:
                return tenantSuggestionBox.isKeyEventConsumer(keyCode);
            default:
                return false;
        }
    }

    /**
     * Lays out one row: the filter type list box in column 0 and the active input in column 1. All
     * inputs are created before the last step, because setupInputFields only places widgets that
     * already exist.
     */
    @Override
    protected Widget createValueWidget() {
        grid = new FlexTableExtended(0);
        grid.setCellPaddingRightPx(PADDING);

        filterTypeListBox = new ListBoxExtended();
        filterTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        filterTypeListBox.getElement().getStyle().setWidth(LISTBOX_WIDTH, Style.Unit.PX);
        // Adds items in enum declaration order, with readable text from PolicyUtils and the
        // constant name as the value that valueOf parses back.
        for (TenantScope.FilterType type : TenantScope.FilterType.values()) {
            filterTypeListBox.addItem(
                    PolicyUtils.convertTenantScopeFilterTypeToHumanReadable(type),
                    type.name());
        }
        // User changes to the selection swap the input in column 1.
        filterTypeListBox.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                setupInputFields(TenantScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString()));
            }
        });
        grid.setWidget(0, 0, filterTypeListBox);

        textBox = new TextBox();
        textBox.addStyleName(APPStyle.getCss().inputField());
        textBox.getElement().getStyle().setWidth(TEXT_FIELD_WIDTH, Style.Unit.PX);

        tenantSuggestionBox = new TenantSuggestionBox(TenantSuggestionBox.InputType.UUID);
        tenantSuggestionBox.addStyleName(APPStyle.getCss().inputField());
        tenantSuggestionBox.getValueBox().getElement().getStyle().setWidth(TEXT_FIELD_WIDTH, Style.Unit.PX);

        // Nested table for LABEL_PATTERN, with the name label, name box, value label and value box
        // in columns 0 to 3.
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
        // The "any" placeholder marks the value regex as optional, which matches validate
        // requiring only the name.
        labelValueBox.getElement().setPropertyString("placeholder", "any");
        labelValueBox.addStyleName(APPStyle.getCss().inputField());
        labelValueBox.getElement().getStyle().setWidth(LABEL_FIELD_WIDTH, Style.Unit.PX);
        labelPatternGrid.setWidget(0, 3, labelValueBox);

        // Shows the input for whichever item is selected once the list is filled, so the row is
        // complete before it is returned.
        setupInputFields(TenantScope.FilterType.valueOf(filterTypeListBox.getSelectedValueAsString()));
        return grid;
    }

    /**
     * Puts the chosen input into cell (0, 1) in place of the previous one. Each replaced input
     * stays referenced by its field, so it can come back with its text unchanged.
     */
    private void setupInputFields(TenantScope.FilterType type) {
        switch (type) {
        case UUID:
            grid.setWidget(0, 1, tenantSuggestionBox);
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
