/*
 * Edits one file-scope condition of a policy as a row of widgets: a filter-type list, an operator
 * list, and one value editor chosen from text, bytes, time and extended-attribute boxes.
 * createValueWidget builds the row and must run before the other methods, because every widget
 * field stays null until then. setFields shows the value editor that matches the selected filter
 * type and refills the operator list. setData loads an existing FileScope through it, and getScope
 * reads the widgets back into a new FileScope through its builder.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.rules.RuleBytesParameter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleTimeParameter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.FileScope;
import com.peldavik.ui.webconsole.shared.policies.FileScope.FilterType;
import com.peldavik.ui.webconsole.shared.policies.FileScope.Operator;

public class FileScopeEntryWidget extends PolicyScopeEntryWidget {
    /**
     * Pixel sizes for the layout: right padding between the row's cells and the widths of the
     * input boxes.
     */
    private final static int PADDING = 4;
    private final static double LISTBOX_WIDTH = 268.0;
    private final static double OPERATOR_BOX = 183.0;
    private final static double TEXT_BOX_WIDTH = 188.0;
    private final static double PARAMETER_BOX_WIDTH = 89.0;
    
    /**
     * Each item's value is a FilterType constant name, so FilterType.valueOf can parse the
     * selection; the label is the human-readable form.
     */
    private ListBox filterTypeListBox;
    /**
     * Items hold Operator constant names; setFields rebuilds the whole list for the current filter
     * type.
     */
    private ListBox operatorListBox;
    private TextBox textBox;
    private RuleBytesParameter bytesBox;
    private RuleTimeParameter timeBox;
    private XAttrBox xattrBox;

    public void setData(FileScope filter) {
        // A missing filter or filter type leaves the widget unchanged.
        if (filter == null || filter.getFilterType() == null) {
            return;
        }

        // If the type name is not among the list's values, the index is null and the current
        // selection stays.
        Integer index = Tools.getListBoxIndexByValue(filter.getFilterType().name(), filterTypeListBox);
        if (index != null) {
            filterTypeListBox.setSelectedIndex(index);
        }
        // Must run before the value and operator are set, because it clears and refills the
        // operator list and shows only the matching editor; CURRENT_FILE_SIZE, for example, shows
        // bytesBox and loads the number operators.
        setFields();
        switch (filter.getFilterType()) {
            case EXPECTED_SIZE_OF_NEW_FILE:
            case CURRENT_FILE_SIZE:
                bytesBox.setValue(filter.getNumericValueAsPrimitive());
                break;
            case LAST_ACCESS_AGE_S:
            case LAST_MODIFICATION_AGE_S:
                timeBox.setValue(filter.getNumericValueAsPrimitive());
                break;
            case NAME:
            case OWNER_USER_NAME:
                textBox.setValue(filter.getTextValue());
                break;
            case DIRECTORY_XATTR:
            case FILE_XATTR:
            case RECURSIVE_DIRECTORY_XATTR:
                xattrBox.setValue(filter.getXattrValue());
                break;
        }
        // Selected only after setFields has rebuilt the list; an operator that is not offered for
        // this type gives a null index and the existing selection stays.
        index = Tools.getListBoxIndexByValue(filter.getOperator().name(), operatorListBox);
        if (index != null) {
            operatorListBox.setSelectedIndex(index);
        }
    }

    public FileScope getScope() {
        validate();
        FilterType type = FilterType.valueOf(filterTypeListBox.getValue(filterTypeListBox.getSelectedIndex()));
        FileScope.Builder builder = new FileScope.Builder()
                .filterType(type)
                .operator(Operator.valueOf(operatorListBox.getValue(operatorListBox.getSelectedIndex())));
        // Only the value that matches the type goes into the builder, so hidden editors that still
        // hold input from an earlier type are ignored.
        if (type.isBytesFilter()) {
            builder.numericValue(bytesBox.getLongValue());
        } else if (type.isTimeFilter()) {
            builder.numericValue(timeBox.getLongValue());
        } else if (type.isNameFilter() || type.isOwnerFilter()) {
            builder.textValue(textBox.getValue());
        } else if (type.isXattrFilter()) {
            builder.xattrValue(xattrBox.getValue());
        }
        
        return builder.build();
    }
    
    public ValidationResult validate() {
        // Reads the type from the list rather than from a stored scope, so the check applies to
        // whatever is currently selected.
        FilterType type = FilterType.valueOf(filterTypeListBox.getValue(filterTypeListBox.getSelectedIndex()));
        switch (type) {
        case LAST_MODIFICATION_AGE_S:
        case LAST_ACCESS_AGE_S:
            // The time value is compared as text, so only the exact string "0" is rejected here.
            if (timeBox.getValue().equals("0")) {
                timeBox.setFocus(true);
                return ValidationResult.createInvalid("File scope: invalid time (0)");
            }
            break;
        case NAME:
        case OWNER_USER_NAME:
            // Name and owner filters share this emptiness check and its message.
            if (Strings.isNullOrEmpty(textBox.getValue())) {
                textBox.setFocus(true);
                return ValidationResult.createInvalid("File scope: file name must not be empty");
            }
            break;
        case DIRECTORY_XATTR:
        case FILE_XATTR:
        case RECURSIVE_DIRECTORY_XATTR:
            // Extended-attribute checks are delegated to xattrBox and its message gets a prefix;
            // the two size types have no case here and always pass.
            ValidationResult result = xattrBox.validate();
            if (!result.isValid()) {
                return ValidationResult.createInvalid("File scope: " + result.getInvalidMessage());
            }
            break;
        }
        return ValidationResult.createValid();
    }

    private void setFields() {
        FilterType type = FilterType.valueOf(filterTypeListBox.getValue(filterTypeListBox.getSelectedIndex()));
        // Clearing the operators and hiding every editor first leaves at most one editor visible
        // afterwards, whatever type was shown before.
        operatorListBox.clear();
        textBox.setVisible(false);
        bytesBox.setVisible(false);
        timeBox.setVisible(false);
        xattrBox.setVisible(false);
        if (type.isBytesFilter()) {
            bytesBox.setVisible(true);
            fillOperatorListBox(operatorListBox, Operator.getNumberOperators());
        } else if (type.isTimeFilter()) {
            timeBox.setVisible(true);
            fillOperatorListBox(operatorListBox, Operator.getNumberOperators());
        } else if (type.isNameFilter()) {
            textBox.setVisible(true);
            fillOperatorListBox(operatorListBox, Operator.getNameOperators());
        } else if (type.isOwnerFilter()) {
            textBox.setVisible(true);
            fillOperatorListBox(operatorListBox, Operator.getOwnerOperators());
        } else if (type.isXattrFilter()) {
            xattrBox.setVisible(true);
            // Extended-attribute filters offer a single EQUALS operator.
            operatorListBox.addItem(SharedMessages.MESSAGES.equal(), Operator.EQUALS.name());
        }
    }
    
    private void fillOperatorListBox(ListBox listBox, Operator[] operators) {
        for (Operator operator : operators) {
            // The label is readable text, and the value is the constant name that getScope parses
            // back.
            listBox.addItem(PolicyUtils.convertFileScopeOperatorToHumanReadable(operator), operator.name());
        }
    }    
    
    @Override
    protected Widget createValueWidget() {
        FlexTableExtended panel = new FlexTableExtended(0);
        panel.setCellPaddingRightPx(PADDING);
        filterTypeListBox = new ListBox();
        filterTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        filterTypeListBox.getElement().getStyle().setWidth(LISTBOX_WIDTH, Unit.PX);
        for (FilterType filterType : FilterType.values()) {
            filterTypeListBox.addItem(PolicyUtils.convertFileScopeFilterTypeToHumanReadable(filterType),
                    filterType.name());
        } 
        // Each change of filter type rebuilds the operator list and swaps the visible editor,
        // which drops the previous operator choice.
        filterTypeListBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                setFields();
            }
        });
        panel.setWidget(0, 0, filterTypeListBox);
        
        operatorListBox = new ListBox();
        operatorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        operatorListBox.getElement().getStyle().setWidth(OPERATOR_BOX, Unit.PX);
        panel.setWidget(0, 1, operatorListBox);
        
        // All four editors share this cell, and setFields decides which one is visible.
        FlowPanel valuePanel = new FlowPanel();
        panel.setWidget(0, 2, valuePanel);
        textBox = new TextBox();
        textBox.addStyleName(APPStyle.getCss().inputField());
        textBox.getElement().getStyle().setWidth(TEXT_BOX_WIDTH, Unit.PX);
        textBox.setVisible(false);
        valuePanel.add(textBox);
        
        bytesBox = new RuleBytesParameter();
        bytesBox.getValueBoxElement().getStyle().setWidth(PARAMETER_BOX_WIDTH, Unit.PX);
        bytesBox.setVisible(false);
        valuePanel.add(bytesBox);
        
        timeBox = new RuleTimeParameter(true, true, true, true, false);
        timeBox.getValueBoxElement().getStyle().setWidth(PARAMETER_BOX_WIDTH, Unit.PX);
        // Unlike the other editors, timeBox is not hidden here; the setFields call below hides it
        // unless the initial type is a time filter.
        valuePanel.add(timeBox);
        
        xattrBox = new XAttrBox();
        // The attribute name box and value box are each 92 pixels wide.
        xattrBox.getNameBoxElement().getStyle().setWidth(92, Style.Unit.PX);
        xattrBox.getValueBoxElement().getStyle().setWidth(92, Style.Unit.PX);
        valuePanel.add(xattrBox);
        
        // Called only once every editor exists, because it touches all of them.
        setFields();
        return panel;
    }
}
