package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnit;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

public class ByteQuotaFieldWidget extends Composite {
	/**
	 * Accepts an optional fractional part with at least one digit after the dot, e.g. "1.5" or
	 * ".5", but rejects "1.", signs, exponents and grouping separators.
	 */
	private static final String DOUBLE_NUMBER_REGEX = "(\\d*\\.)?\\d+";

	private TextBox quotaValueBox;
	private ListBoxExtended quotaUnitBox;
	/**
	 * Depends on this mode the listbox contains different units and multiplication base to calculate bytes.
	 */
	private NumberUnitFormatter.UnitType mode;

	public ByteQuotaFieldWidget(NumberUnitFormatter.UnitType mode, int textBoxWidth) {
		this.mode = mode;
		FlexTableExtended table = new FlexTableExtended(0);

		// Value TextBox
		quotaValueBox = new TextBox();
		quotaValueBox.addStyleName(APPStyle.getCss().inputField());
		quotaValueBox.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
		quotaValueBox.getElement().getStyle()
				.setMarginRight(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
		// A width of 0 keeps the width from the input field style.
		if (textBoxWidth != 0) {
			quotaValueBox.getElement().getStyle().setWidth(textBoxWidth, Style.Unit.PX);
		}
		quotaValueBox.getElement().setPropertyString("placeholder", "no quota");
		table.setWidget(0, 0, quotaValueBox);

		// Unit ListBox
		quotaUnitBox = new ListBoxExtended();
		quotaUnitBox.addStyleName(APPStyle.getCss().formBoxListBox());
		quotaUnitBox.getElement().getStyle().setWidth(100, Style.Unit.PX);
		table.setWidget(0, 1, quotaUnitBox);

		// Must run after the list box is created, because it clears and refills it and selects the
		// first unit.
		setupUnitBoxByMode(mode);

		initWidget(table);
	}

	/**
	 * Set up list box depending on byte format system mode.
	 * 
	 * @param mode Describes byte format system
	 */
	public void setupUnitBoxByMode(NumberUnitFormatter.UnitType mode) {
		this.mode = mode;
		// Clearing first keeps units from a previous mode from staying in the list when the mode
		// is switched.
		quotaUnitBox.clear();
		switch (mode) {
		case BINARY_BYTES:
			quotaUnitBox.addItem(NumberUnit.Unit.GIGA.toBinaryBytesName(false), NumberUnit.Unit.GIGA.name());
			quotaUnitBox.addItem(NumberUnit.Unit.TERA.toBinaryBytesName(false), NumberUnit.Unit.TERA.name());
			quotaUnitBox.addItem(NumberUnit.Unit.PETA.toBinaryBytesName(false), NumberUnit.Unit.PETA.name());
			break;
		case DECIMAL_BYTES:
			quotaUnitBox.addItem(NumberUnit.Unit.GIGA.toDecimalBytesName(false), NumberUnit.Unit.GIGA.name());
			quotaUnitBox.addItem(NumberUnit.Unit.TERA.toDecimalBytesName(false), NumberUnit.Unit.TERA.name());
			quotaUnitBox.addItem(NumberUnit.Unit.PETA.toDecimalBytesName(false), NumberUnit.Unit.PETA.name());
			break;
		default:
			throw new IllegalStateException("Unknown byte format system: " + mode);
		}
		// The first entry, the smallest offered unit, becomes the default selection.
		quotaUnitBox.setSelectedIndex(0);
	}

	/**
	 * Fill quota boxes depending on entered quota. Entered quota will be split into two parts and added to corresponding
	 * fields.
	 * <p>
	 * If the unit is not available in the list box, it is added and selected.
	 * </p>
	 * 
	 * @param quotaResource Parsed quota resource
	 */
	public void setData(QuotaResource quotaResource) {
		// A null resource leaves both boxes untouched.
		if (quotaResource == null) return;

		NumberUnitFormatter.FormatEntity formatEntity = NumberUnitFormatter.getFormat(mode)
				.createEntity(quotaResource.getValue());

		quotaValueBox.setText(String.valueOf(formatEntity.getFormattedNumber()));
		// Units outside the three offered, such as a small quota that formats to a smaller unit,
		// are not in the list, so they are appended and selected to keep value and unit
		// consistent.
		if (!quotaUnitBox.setSelectedValue(formatEntity.getNumberUnit().getUnit().name())) {
			// add unit that is not available in the list
			switch (mode) {
			case BINARY_BYTES:
			case DECIMAL_BYTES:
				quotaUnitBox.addItem(formatEntity.getFormattedUnit(), formatEntity.getNumberUnit().getUnit().name());
				quotaUnitBox.setSelectedIndex(quotaUnitBox.getItemCount() - 1);
				break;
			default:
				throw new IllegalStateException("Unknown bytes format mode:" + mode);
			}
		}
	}

	/**
	 * Validation of a {@link String} which can be parsed as {@link Double}
	 * 
	 * @return True if string is parsable or empty, false otherwise
	 */
	public boolean isValid() {
		// Both checks run on the whole text with no trimming, so surrounding spaces make the value
		// invalid.
		return quotaValueBox.getValue().isEmpty() || quotaValueBox.getValue().matches(DOUBLE_NUMBER_REGEX);
	}

	public String getValue() {
		return quotaValueBox.getValue();
	}

	/**
	 * Calculate bytes from entered value and selected unit. Depending on byte format system bytes will be calculated in
	 * corresponding multiplication base.
	 * 
	 * @return Calculated bytes
	 */
	public long getBytes() {
		// The list box values are enum constant names, so valueOf maps the selection back to the
		// unit.
		NumberUnit numberUnit = new NumberUnit(Double.parseDouble(quotaValueBox.getValue()),
				NumberUnit.Unit.valueOf(quotaUnitBox.getSelectedValueAsString()));

		switch (mode) {
		case BINARY_BYTES:
			return numberUnit.toBytesInBinarySystem();
		case DECIMAL_BYTES:
			return numberUnit.toBytesInDecimalSystem();
		default:
			throw new IllegalStateException("Unknown bytes format mode:" + mode);
		}
	}
}
