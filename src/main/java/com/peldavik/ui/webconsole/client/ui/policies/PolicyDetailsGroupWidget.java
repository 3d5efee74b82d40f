package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * Shows list of items details grouped and ordered in Columns</br>
 * 
 */
public class PolicyDetailsGroupWidget extends Composite {
	
	// @formatter:off
	/** Provide the css rules to style the widget. */
	public interface Resources extends ClientBundle {
		/** CSS rules to style the widget. */
		@Source("css/PolicyDetailsGroupWidget.css")
		Css css();
		
		/**
		 * Interface of the widget css rules.<br>
		 * The methods returns the declared <b>classnames</b> of the css file
		 * <br>
		 */
		interface Css extends CssResource {}
	}
	// @formatter:on

	private static final Resources RES = GWT.create(Resources.class);
	protected static final Resources.Css CSS = RES.css();
	static {
		CSS.ensureInjected();
	}

	/**
	 * Used when addPolicyDetails is called and when addPolicyDetailsColumn gets 0.
	 */
	private static final int COLUMN_LIMIT = 3;
	private FlexTableExtended table;
	
	/** Creates a new instance of the policy details group widget. */
	public PolicyDetailsGroupWidget() {
		super();
		FlowPanel container = new FlowPanel();
		container.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
		table = new FlexTableExtended(0);
		container.add(table);
		initWidget(container);
	}
	
	/** add new object into flow table which shows details of all items.
	 * 
	 * @param widget */
	public void addPolicyDetails(PolicyDetailsWidget widget) {
	  addPolicyDetailsColumn(widget, COLUMN_LIMIT);
	}
	
	/**
	 * Adds the given PolicyDetailsWidget to the last row of the table.
	 * 
	 * Once the row holds columnLimit widgets (COLUMN_LIMIT if 0 is given),
	 * the widget is added to the next row.
	 */
	public void addPolicyDetailsColumn(PolicyDetailsWidget widget, int columnLimit) {
	  if(columnLimit == 0)
	    columnLimit = COLUMN_LIMIT;
	  int column = 0;
		// Targets the last existing row, or row 0 for an empty table.
		int row = table.getRowCount() == 0 ? 0 : table.getRowCount() - 1;
		try{
			// getCellCount on a row that does not exist throws; the catch leaves column at 0 so
			// the first widget lands at (0, 0).
			column = table.getCellCount(row);
		}catch(Exception e){ 
			// the table has no rows yet; start at column 0
		}

		// Only equality starts a new row; a row already holding more cells than a smaller later
		// columnLimit keeps growing. Example with limit 3: the fourth widget goes to row 1, column
		// 0.
		if(column == columnLimit) {
			// new row
			row++;
			column = 0;
		}
	
		table.setWidget(row, column, widget);
		table.getCellFormatter().setVerticalAlignment(row, column, HasVerticalAlignment.ALIGN_TOP);
		// Every cell but the first in a row gets a left border as a column divider.
		if(column > 0) {
			table.getCellFormatter().getElement(row, column).getStyle().setProperty("borderLeft", "1px solid #e4e4e4");
		}
	}
				
	/** Each Policy detail is displayed in a new row. 
	 * 
	 * @param widget */
	public void addPolicyDetailsRow(PolicyDetailsWidget widget) {
		// Each call appends below the last row, in column 0, ignoring the column limit.
		int row = table.getRowCount();
		table.setWidget(row, 0, widget);
		table.getCellFormatter().setVerticalAlignment(row, 0, HasVerticalAlignment.ALIGN_TOP);
	}
	
	/** @return <code>true</code> if policy details present */
	public boolean hasPolicyDetails(){
		// Counts rows filled by either add method.
		return table.getRowCount() > 0;
	}
}
