package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class StatusBarWidget extends Composite {
    private FlowPanel statusBar;
    private SimplePanel statusBarProgressFiller;
    private SimplePanel statusBarFiller;
    private Label statusBarValueLabel;
    private Label statusBarRightSideValueLabel;
    private VerticalPanel statusBarContainer;
    private double width;

    public StatusBarWidget(double width, double height) {
        this.width = width;

        statusBarContainer = new VerticalPanel();
        statusBar = new FlowPanel();
        statusBar.addStyleName(APPStyle.getCss().statusBar());
        statusBarContainer.add(statusBar);

        statusBarProgressFiller = new SimplePanel();
        statusBarProgressFiller.addStyleName(APPStyle.getCss().progressBar());
        statusBarProgressFiller.getElement().getStyle().setBackgroundColor(APPStyle.getCss().blue5());
        statusBar.add(statusBarProgressFiller);
        // Width 0 also leaves the progress animation style off, so a new bar starts static.
        setProgressFillerWidth(0.0);

        statusBarFiller = new SimplePanel();
        statusBarFiller.addStyleName(APPStyle.getCss().statusBarFiller());
        statusBar.add(statusBarFiller);
       
        statusBarValueLabel = new Label();
        statusBarValueLabel.setStyleName(APPStyle.getCss().statusBarValueLabel());
        statusBar.add(statusBarValueLabel);

        statusBarRightSideValueLabel = new Label();
        statusBarRightSideValueLabel.setStyleName(APPStyle.getCss().statusBarRightSideValueLabel());
        statusBar.add(statusBarRightSideValueLabel);

        statusBar.getElement().getStyle().setWidth(width, Unit.PX);
        statusBar.getElement().getStyle().setHeight(height, Unit.PX);
        
        // Both fillers are capped at the bar width, so a width passed to setFillerWidth or
        // setProgressFillerWidth larger than the bar cannot spill past it.
        statusBarFiller.getElement().getStyle().setProperty("maxWidth", width, Unit.PX);
        statusBarProgressFiller.getElement().getStyle().setProperty("maxWidth", width, Unit.PX);

        initWidget(statusBarContainer);
    }

    /**
     * Sets the width of the progress filler; it is animated while its width is larger than 0.
     * @param width The width in pixels.
     */
    public void setProgressFillerWidth(double width) {
        statusBarProgressFiller.getElement().getStyle().setWidth(width, Unit.PX);
        // The animation style follows the width: added for any width above 0 and removed at 0, so
        // hiding the filler also stops its animation.
        statusBarProgressFiller.setStyleName(APPStyle.getCss().progressAnimation(), width > 0);
    }
    
    /**
     * @param width The width of the filler in pixels.
     */
    public void setFillerWidth(double width) {
        // Unlike setProgressFillerWidth, this never changes the animation state.
        statusBarFiller.getElement().getStyle().setWidth(width, Unit.PX);
    }
    
    /**
     * Used if green is not suitable.
     * @param color The color of the bar
     */
    public void setFillerColor(String color) {
        statusBarFiller.getElement().getStyle().setBackgroundColor(color);
    }
    
    /**
     * Sets the filler color to the default green.
     */
    public void setFillerColorDefault() {
        statusBarFiller.getElement().getStyle().setBackgroundColor(APPStyle.getCss().green());
    }
    
    /**
     * @param text The text which should be shown at the beginning of the status bar.
     */
    public void setValueText(String text) {
        statusBarValueLabel.setText(text);
    }
    
    /**
     * @param text The text which should be shown at the end of the status bar.
     */
    public void setRightSideValue(String text) {
        statusBarRightSideValueLabel.setText(text);
    }

    /**
     * @param visible true: shows statusBarRightSideValueLabel; false: hids statusBarRightSideValueLabel
     */
    public void setRightSideValueVisible(boolean visible) {
        statusBarRightSideValueLabel.setVisible(visible);
    }
    
    /**
     * @param text The text which should be shown when the cursor hovers over the status bar.
     */
    public void setValueTitle(String text) {
        statusBarValueLabel.setTitle(text);
    }    
    
    /**
     * Cleans the {@link #statusBarContainer}.
     */
    public void clear() {
        // Removes the whole status bar from the container; later setters still change the detached
        // widgets, but nothing is shown again.
        statusBarContainer.clear();
    }

    /**
     * Returns the width given to the constructor, which is also the max-width cap of both fillers.
     */
    public double getMaxWidth() {
        return width;
    }
}
