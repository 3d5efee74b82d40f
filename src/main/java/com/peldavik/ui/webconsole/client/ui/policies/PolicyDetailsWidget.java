package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import javax.annotation.Nullable;

/**
 * Combines and arranges various params to one widget.
 * The item name width is capped by a default unless specified per item.
 * 
 */
public class PolicyDetailsWidget extends Composite {
	
	 // To find css path and file name, supported deferred binding.
	 // NOINSPECTION GwtInconsistentResourcesInspection
	 // NOINSPECTION GwtResourceToBeRenamedInspection
	 /** Provide the css rules to style the widget. */
	 public interface Resources extends ClientBundle {
		/** CSS rules to style the widget. */
		@Source("css/PolicyDetailsWidget.css")
		Css css();
		
		/**
		 * Interface of the widget css rules.<br>
		 * The methods returns the declared <b>classnames</b> of the css file
		 * <br>
		 */
		interface Css extends CssResource {
			String widgetContainer();
			String titleLabel();
			String detailsWidget();
			String itemName();
		}
	 }
	
	private static final Resources RES = GWT.create(Resources.class);
	protected static final Resources.Css CSS = RES.css();
	static {
		CSS.ensureInjected();
	}

	/** Width of the widget, which caps the width of an item name */
	private static final Integer WIDTH_OF_WIDGET = 386;
	private static final Integer DEFAULT_MAX_WIDTH_OF_ITEM_NAME = 260;
	private static final double ITEM_VALUE_WIDTH = 180;
	private FlexTableExtended grid;
	
	/** Creates a new instance of the details widget.
	 * 
	 * @param title of the details which shows as a label. */
	public PolicyDetailsWidget(String title) {
		super();
		FlowPanel container = new FlowPanel();
		container.addStyleName(CSS.widgetContainer());
		FlexTableExtended flexTbl = new FlexTableExtended(0);
		container.add(flexTbl);
		Label titleLbl = new Label(title);
		titleLbl.addStyleName(CSS.titleLabel());
		titleLbl.addStyleName(APPStyle.getCss().label12_16_R_g());
		flexTbl.setWidget(0, 0, titleLbl);
		grid = new FlexTableExtended(0);
		flexTbl.setWidget(1, 0, grid);
		initWidget(container);
	}
	
  /**
   * @param name will be displayed
   * @param value will be displayed next to name
   */
  public void addDetails(String name, String value) {
    addDetails(name, value, null);
  }
	 
	/** Adds a name and value row.
	 * 
	 * @param name will be displayed
	 * @param value will be displayed next to name
	 * @param maxWidthOfItemName width of the name in px, default if null */
  public void addDetails(String name, @Nullable String value, @Nullable Integer maxWidthOfItemName) {
		if(maxWidthOfItemName == null) {
			maxWidthOfItemName = DEFAULT_MAX_WIDTH_OF_ITEM_NAME;
		}
		// Example: 500 becomes 386; values at or below 386, including negative ones, pass through
		// unchanged.
		if(maxWidthOfItemName > WIDTH_OF_WIDGET) {
			maxWidthOfItemName = WIDTH_OF_WIDGET;
		}
		HTML itemName = new HTML();
		// Name and value are set as HTML, so markup in them is rendered, not escaped.
		itemName.setHTML(name);
		itemName.addStyleName(CSS.itemName());
		itemName.addStyleName(APPStyle.getCss().label12_16_M());
		// Sets a fixed width in px, not a max-width, despite the name.
		itemName.getElement().getStyle().setPropertyPx("width", maxWidthOfItemName);
		
		HTML itemValue = new HTML();
		// With a null value the HTML stays empty and is not added to the grid, so the row holds
		// only the name cell.
		if(value != null) {
			itemValue.setHTML(value);
		}
		itemValue.addStyleName(CSS.detailsWidget());
		itemValue.addStyleName(APPStyle.getCss().label12_16_M());
		itemValue.getElement().getStyle().setBackgroundColor(APPStyle.getCss().gray3());
		itemValue.getElement().getStyle().setWidth(ITEM_VALUE_WIDTH, Style.Unit.PX);

		// Each call appends one row, so details show in the order they were added.
		int row = grid.getRowCount();
		grid.setWidget(row, 0, itemName);
		grid.getCellFormatter().setVerticalAlignment(row, 0, HasVerticalAlignment.ALIGN_TOP);
		// if value is null, do not add the HTML widget.
		if (value != null) {
	     grid.setWidget(row, 1, itemValue);
	     grid.getCellFormatter().setVerticalAlignment(row, 1, HasVerticalAlignment.ALIGN_TOP);
	  }
	}
	
	/** @return <code>true</code> if widget has details */
	public boolean hasDetails() {
		return grid.getRowCount() > 0;
	}
}
