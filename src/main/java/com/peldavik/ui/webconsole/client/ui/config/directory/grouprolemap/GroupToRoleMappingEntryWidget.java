/*
 * A single editable row that maps a directory group name to a UI role and, for tenant-scoped
 * roles, to a tenant. The row has a group text box, a role list box, a tenant suggestion box and,
 * when editable, a delete label. setData loads a mapping and records its group and tenant as the
 * baseline values. Key-up, selection and role-change handlers fire boolean ValueChangeEvents to
 * registered handlers. The tenant field is shown only for TENANT_ADMIN and TENANT_MEMBER. isValid
 * and getGroupToRoleMapping read the current inputs back into a SingleGroupToAttributesMapping.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory.grouprolemap;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiRole;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.Enableable;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox.InputType;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;

import javax.annotation.Nullable;

public class GroupToRoleMappingEntryWidget extends Composite implements HasValueChangeHandlers<Boolean>, Enableable {
	/**
	 * Pixel widths: THIRD_COLUMN_WIDTH sizes the role list box, FOURTH_COLUMN_WIDTH sizes the
	 * tenant panel and its value box, and WIDGET_WIDTH sizes the group text box.
	 */
	private static final double THIRD_COLUMN_WIDTH = 282;
	private static final double FOURTH_COLUMN_WIDTH = 282;
	private static final double WIDGET_WIDTH = 144;
	
	private TenantResolver tenantResolver;
	/**
	 * Baseline group and tenant id from the last accepted setData call; change events compare
	 * against them, and both stay null until such a call.
	 */
	private String initialValue;
	private String initialTenantIdValue;
	private FlexTableExtended grid;
	private DeleteLabel deleteLabel;
	private TextBox textBox;
	private TenantSuggestionBox tenantIdField;
	private ListBoxExtended roleListBox;
	/**
	 * Fixed at construction; it disables every input and also makes setEnabled always pass false.
	 */
	private boolean readOnly;

    public GroupToRoleMappingEntryWidget(@Nullable TenantResolver tenantResolver, boolean readOnly) {
        this.tenantResolver = tenantResolver;
        this.readOnly = readOnly;
        // One grid row holds the cells in this order: column 0 label, 1 group box, 2 "is", 3 role
        // list, 4 tenant panel, 5 delete label.
        grid = new FlexTableExtended(0);
        grid.setCellPaddingBottomPx(APPStyle.getCss().marginItemAndRightLabel());

        initWidget(grid);

        Label label = new Label("Group");
        label.addStyleName(APPStyle.getCss().label14_16_R());
        label.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        grid.setWidget(0, 0, label);

		textBox = new TextBox();
		textBox.setEnabled(!readOnly);
		textBox.addStyleName(APPStyle.getCss().inputField());
		textBox.getElement().getStyle().setWidth(WIDGET_WIDTH, Unit.PX);
        textBox.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                // The event value is true when the text differs from the baseline; before setData
                // the baseline is null, so any key-up reports true.
                ValueChangeEvent.fire(GroupToRoleMappingEntryWidget.this,  
                        !textBox.getText().equals(initialValue));
            }
        });

        grid.setWidget(0, 1, textBox);
        
        Label isLabel = new Label("is");
        grid.setWidget(0, 2, isLabel);
        isLabel.addStyleName(APPStyle.getCss().label14_16_R());
        isLabel.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        isLabel.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);

		roleListBox = new ListBoxExtended();
		roleListBox.setEnabled(!readOnly);
		roleListBox.getElement().getStyle().setWidth(THIRD_COLUMN_WIDTH, Unit.PX);
		// UNPRIVILEGED_USER is left out of the list, and each item's value is the enum name, so
		// the UiRole.valueOf calls below can map the selection back to a role.
		for (UserPrivileges.UiRole role : UserPrivileges.UiRole.values()) {
		    if (role != UiRole.UNPRIVILEGED_USER) {
		        roleListBox.addItem(Tools.convertUiRoleToListBoxText(role), 
		                role.name());
		    }
		}
		roleListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        roleListBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // Visibility is updated before the event fires, so handlers see the tenant field
                // already shown or hidden for the new role.
                handleTenantFieldVisibility();
                // Any role change is reported as a change (true), even when the chosen role equals
                // the loaded one.
                ValueChangeEvent.fire(GroupToRoleMappingEntryWidget.this, true);
            }
        });
		grid.setWidget(0, 3, roleListBox);
		
		FlowPanel panel = new FlowPanel();
		panel.getElement().getStyle().setWidth(FOURTH_COLUMN_WIDTH, Unit.PX);
		panel.getElement().getStyle().setMarginLeft(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);

		tenantIdField = new TenantSuggestionBox(InputType.NAME);
		panel.add(tenantIdField);
		tenantIdField.setOracle(tenantResolver.getTenantIds(), tenantResolver);
		tenantIdField.setEnabled(!readOnly);
		tenantIdField.addStyleName(APPStyle.getCss().inputField());
		tenantIdField.getValueBox().getElement().getStyle().setWidth(FOURTH_COLUMN_WIDTH, Unit.PX);
        tenantIdField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                // A null tenant id counts as changed only if a baseline tenant existed; otherwise
                // the id is compared with the baseline by equals.
                ValueChangeEvent.fire(GroupToRoleMappingEntryWidget.this,  
                        tenantIdField.getValueAsTenantId() == null ? initialTenantIdValue != null : 
                            !tenantIdField.getValueAsTenantId().equals(initialTenantIdValue));
            }
        });
        // Picking a suggestion may not raise a key-up, so the same comparison is also run on
        // selection.
        tenantIdField.addSelectionHandler(new SelectionHandler<Suggestion>() {
            @Override
            public void onSelection(SelectionEvent<Suggestion> event) {
                ValueChangeEvent.fire(GroupToRoleMappingEntryWidget.this,  
                        tenantIdField.getValueAsTenantId() == null ? initialTenantIdValue != null : 
                            !tenantIdField.getValueAsTenantId().equals(initialTenantIdValue));
            }
        });

		grid.setWidget(0, 4, panel);

		// Runs after the role list is filled, so the tenant field starts out matching the
		// initially selected role.
		handleTenantFieldVisibility();

        if (!readOnly) {
            deleteLabel = new DeleteLabel();
            deleteLabel.addStyleName(APPStyle.getCss().label14_16_R());
            grid.setWidget(0, 5, deleteLabel);
        }
	}

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Boolean> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Returns null in read-only mode, because no delete label exists then, so callers must expect
     * a null registration.
     */
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        if (deleteLabel == null) {
            return null;
        } else {
            return deleteLabel.registerObserver(observer);
        }
    }

	public void setData(SingleGroupToAttributesMapping groupToRoleMappingData) {
	    // A null mapping or an empty group leaves both the widget and its baseline values
	    // untouched.
	    if (groupToRoleMappingData == null || Strings.isNullOrEmpty(groupToRoleMappingData.getGroup())) {
	        return;
	    }

	    this.initialValue = groupToRoleMappingData.getGroup();
	    this.initialTenantIdValue = groupToRoleMappingData.getTenantId();

	    // The role is selected before the visibility update at the end of this method, so the
	    // tenant field matches the loaded role.
	    roleListBox.setSelectedValue(groupToRoleMappingData.getRole().name());

		textBox.setText(groupToRoleMappingData.getGroup());

        // The tenant box is filled only for a non-empty id and gets both the id and the name the
        // resolver returns for it; otherwise it keeps its current content.
        if (!Strings.isNullOrEmpty(groupToRoleMappingData.getTenantId())) {
            tenantIdField.setText(groupToRoleMappingData.getTenantId(), 
                    tenantResolver.getTenantName(groupToRoleMappingData.getTenantId()));
        }

        handleTenantFieldVisibility();
	}

	public void setDefaultFocus() {
		textBox.setFocus(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
	    // readOnly takes precedence, so calling setEnabled(true) on a read-only row still disables
	    // it.
	    enabled = readOnly ? false : enabled;
		roleListBox.setEnabled(enabled);
		textBox.setEnabled(enabled);
		tenantIdField.setEnabled(enabled);
		
		if (deleteLabel != null) {
	        deleteLabel.setEnabled(enabled);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, moving focus to that field; the tenant is
	 * required only while its field is visible.
	 */
	public boolean isValid() {
		if (Strings.isNullOrEmpty(textBox.getText())) {
			textBox.setFocus(true);
			return false;
		}
		
		if (tenantIdField.isVisible() && Strings.isNullOrEmpty(tenantIdField.getValueAsTenantId())) {
			tenantIdField.getValueBox().setFocus(true);
			return false;
		}

		return true;
	}

	public SingleGroupToAttributesMapping getGroupToRoleMapping() {
        String textBoxConent = textBox.getText();
        String tenantId = "";
        // A hidden tenant field yields an empty tenant id, so a global role never carries a tenant
        // typed in earlier.
        if (tenantIdField.isVisible()) {
            tenantId = tenantIdField.getValueAsTenantId();
        }
        return new SingleGroupToAttributesMapping(textBoxConent, 
                UiRole.valueOf(roleListBox.getSelectedValueAsString()), tenantId);
	}

	private void handleTenantFieldVisibility() {
		UiRole role = UiRole.valueOf(roleListBox.getSelectedValueAsString());
		// Example: selecting TENANT_MEMBER shows the field; selecting any other listed role hides
		// it.
		tenantIdField.setVisible(role == UiRole.TENANT_ADMIN || role == UiRole.TENANT_MEMBER);
	}
	
}
