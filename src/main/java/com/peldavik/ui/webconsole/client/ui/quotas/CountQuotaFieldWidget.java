package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

/**
 * Plain count quota input: a value box followed by a fixed label instead of a unit selector, so
 * the entered number is used as it stands.
 */
public class CountQuotaFieldWidget extends Composite {

	private TextBox quotaValueBox;

	public CountQuotaFieldWidget(String label, int width) {
		FlexTableExtended table = new FlexTableExtended(0);

		// Value TextBox
		quotaValueBox = new TextBox();
		quotaValueBox.addStyleName(APPStyle.getCss().inputField());
		quotaValueBox.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
		quotaValueBox.getElement().getStyle()
				.setMarginRight(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
		// Zero or negative widths keep the width from the input field style.
		if (width > 0) {
			quotaValueBox.getElement().getStyle().setWidth(width, Style.Unit.PX);
		}
		quotaValueBox.getElement().setPropertyString("placeholder", "no quota");
		table.setWidget(0, 0, quotaValueBox);

		// Unit label
		Label lbl = new Label(label);
		lbl.addStyleName(APPStyle.getCss().label12_16_R_g());
		table.setWidget(0, 1, lbl);

		initWidget(table);
	}

	/**
	 * Fill the value box with the quota value.
	 * 
	 * @param quotaResource
	 *          Parsed quota resource
	 */
	public void setData(QuotaResource quotaResource) {
		// A null resource leaves the box untouched.
		if (quotaResource == null) return;

		quotaValueBox.setText(Long.toString(quotaResource.getValue()));
	}

	/**
	 * Validation of a {@link String} which can be parsed as {@link Long}
	 * 
	 * @return True if string is parsable or empty, false otherwise
	 */
	public boolean isValid() {
		// Only unsigned whole digit strings pass, so signs, decimals and spaces are rejected; an
		// empty text means no quota.
		return quotaValueBox.getValue().isEmpty() || quotaValueBox.getValue().matches("\\d+");
	}

	public String getValue() {
		return quotaValueBox.getValue();
	}
}
