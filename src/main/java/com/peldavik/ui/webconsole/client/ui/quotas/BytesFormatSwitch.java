/*
 * Builds a switch titled "Units" whose off side reads Decimal and whose on side reads Binary, then
 * sets the widths and padding of both side labels from the given size.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.gwt.dom.client.Style;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.Switch;

public class BytesFormatSwitch extends Switch {
	public BytesFormatSwitch(boolean isToggleAction, SwitchSize size) {
		// True selects TOGGLE_ACTION and false selects TOGGLE_ENABLER.
		super(isToggleAction ? Type.TOGGLE_ACTION : Type.TOGGLE_ENABLER, size);
		getSwitchTitle().setText("Units");
		getOffLabel().setText("Decimal");
		getOnLabel().setText("Binary");
		switch (size) {
		// XS uses 44px labels with a 12px font, while M, L and S share 50px labels and keep their
		// font size.
		case XS:
			getOffLabel().getElement().getStyle().setWidth(44, Style.Unit.PX);
			getOffLabel().getElement().getStyle().setFontSize(12, Style.Unit.PX);
			getOffLabel().getElement().getStyle().setPaddingRight(3, Style.Unit.PX);
			getOnLabel().getElement().getStyle().setWidth(44, Style.Unit.PX);
			getOnLabel().getElement().getStyle().setFontSize(12, Style.Unit.PX);
			getOnLabel().getElement().getStyle().setPaddingLeft(3, Style.Unit.PX);
			break;
		case M:
		case L:
		case S:
			getOffLabel().getElement().getStyle().setWidth(50, Style.Unit.PX);
			getOffLabel().getElement().getStyle().setPaddingRight(3, Style.Unit.PX);
			getOnLabel().getElement().getStyle().setWidth(50, Style.Unit.PX);
			getOnLabel().getElement().getStyle().setPaddingLeft(3, Style.Unit.PX);
			break;
		}
	}
}
