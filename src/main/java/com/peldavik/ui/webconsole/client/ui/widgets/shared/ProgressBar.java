package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class ProgressBar extends Composite {
    /**
     * Translatable String messages.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    
    /**
     * Resources to apply style and styled content.
     */
    private static final Resourses RES = GWT.create(Resourses.class);

    /**
     * CSS class names after obfuscation.
     */
    private static final Resourses.Css CSS = RES.css();

    static {
        // Make sure that we can use the constants
        CSS.ensureInjected();
    }
    
    /**
     * Width of the progress bar.
     */
    private double width;

    /**
     * Height of the progress bar.
     */
    private double height;

    /**
     * The progress as short text based on the fractions.
     * Text: percent
     */
    private Label progressValue;

    /**
     * The progress bar that shows the {@code success} state.
     * Width: {@code success} * {@link #width}
     */
    private SimplePanel successProgressBar;

    /**
     * The progress bar that should show the {@code failure} state.
     * If {@link #onlyTotal} = true the failureProgressBar won't be shown.
     * Width: {@code failure} * {@link #width}
     * Left property shifted by the success progress
     * {@link #failuerProgressBar}.left = {@code success} * {@link #width}
     */
    private SimplePanel failuerProgressBar;

    /**
     * The flow panel that holds the {@link #successProgressBar},
     * {@link #failuerProgressBar}, {@link #totalProgressBar} progress bars
     * and {@link #errorLabel} bar.
     * Width: {@link #width}
     */
    private FlowPanel bar;
    
    /**
     * The Label that holds all error messages.
     * Width is shared with all containing progress bars narrowed down to 0.
     */
    private Label errorLabel;

    /**
     * The progress bar that shows the {@code success} + {@code failure} state.
     * It should not be shown for {@link #onlyTotal} = false.
     * Width = {@code failure} * {@link #width} + {@code success} * {@link #width}
     */
    private SimplePanel totalProgressBar;

    /**
     * true: only showing complete progress {@link #totalProgressBar}.
     * false: progress bar shows success and failures
     */
    private boolean onlyTotal;

    /**
     * Creates a progress bar with the default size that shows success and failures.
     */
    public ProgressBar() {
        // Default size comes from constants in ProgressBar.css and always shows success and
        // failure separately.
        this(CSS.defaultWidth(), CSS.defaultHeight(), false);
    }

    /**
     * @param width          The progress bar width in pixels.
     * @param height         The progress bar height in pixels.
     * @param onlyTotal true: only showing complete progress {@link #totalProgressBar}.
     * false: progress bar shows success and failures
     */
    public ProgressBar(double width, double height, boolean onlyTotal) {
        this.width = width;
        this.height = height;
        this.onlyTotal = onlyTotal;

        FlowPanel container = new FlowPanel();
        HorizontalPanel barPanel = new HorizontalPanel();
        container.add(barPanel);
        
        bar = new FlowPanel();
        bar.addStyleName(CSS.bar());
        barPanel.add(bar);
        bar.getElement().getStyle().setWidth(width, Unit.PX);
        bar.getElement().getStyle().setHeight(height, Unit.PX);
        bar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().gray1());

        totalProgressBar = new SimplePanel();
        totalProgressBar.addStyleName(APPStyle.getCss().progressBar());
        totalProgressBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().blue5());

        successProgressBar = new SimplePanel();
        successProgressBar.addStyleName(APPStyle.getCss().progressBar());
        successProgressBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().green());
        
        failuerProgressBar = new SimplePanel();
        failuerProgressBar.addStyleName(APPStyle.getCss().progressBar());
        failuerProgressBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().red());

        // Only the bars for the chosen mode are attached; the other one is still created and sized
        // so setProgress can treat all three alike.
        if (onlyTotal) {
            bar.add(totalProgressBar);
        } else {
            bar.add(successProgressBar);
            bar.add(failuerProgressBar);
        }
        
        errorLabel = new Label();
        errorLabel.addStyleName(CSS.errorLabel());
        // The error label sits inside the bar after the segments, so it takes whatever width they
        // leave, which is the full bar when setBroken has set them to 0.
        bar.add(errorLabel);
        
        progressValue = new Label();
        progressValue.addStyleName(CSS.progressValue());
        barPanel.add(progressValue);

        initWidget(container);
    }

    /**
     * Sets the progress info.
     * For values not in the value range {@code 0 <= value <= 1} or {@code success + failure > 1.0}
     * an error message is shown and the progress bar sets its width to 0.
     * When animated, the shown total percent progress won't be larger than 99%.
     *
     * @param success The success percent as fraction in the range {@code 0 <= success <= 1}
     * @param failure The failure percent as fraction in the range {@code 0 <= failure <= 1}
     * @param animate Animate the progress bar. Max shown progress = 99% for {@code success + failure >= 99.5%}.
     */
    public void setProgress(double success, double failure, boolean animate) {
        // Rounding both inputs to five decimals first keeps floating-point noise from failing the
        // range checks, e.g. 0.7 + 0.30000000001 rounds to 0.7 + 0.3 and passes the sum check.
        double successFraction = Double.valueOf(NumberFormat.getFormat("0.00000").format(success));
        double failureFraction = Double.valueOf(NumberFormat.getFormat("0.00000").format(failure));
        
        // The checks run in order and only the first failure is reported in the error label's
        // title; each failing branch leaves the percent text and bar title as they were.
        if (successFraction > 1 || successFraction < 0) {
            errorLabel.setTitle(MESSAGES.unsupported("success fraction", successFraction));
            setBroken();
        } else if (failureFraction > 1 || failureFraction < 0) {
            errorLabel.setTitle(MESSAGES.unsupported("failure fraction", failureFraction));
            setBroken();
        } else if (successFraction + failureFraction > 1) {
            errorLabel.setTitle(MESSAGES.sumOutOfRange(successFraction, failureFraction, successFraction + failureFraction));
            setBroken();
        } else {
            double successWidth = width * successFraction;
            double failureWidth = width * failureFraction;
            double total = successFraction + failureFraction;
            
            // Clears the text and title a previous out-of-range call left behind, so a valid
            // update always removes the error state.
            errorLabel.setText("");
            errorLabel.setTitle("");
            
            // All three bars get a width on every call, with the unused ones set to 0, so
            // switching data never leaves a stale segment visible.
            if (onlyTotal) {
                successProgressBar.getElement().getStyle().setWidth(0.0, Unit.PX);
                failuerProgressBar.getElement().getStyle().setWidth(0.0, Unit.PX);
                // With width 200, success 0.3 and failure 0.2, the total bar is 60 + 40 = 100 px.
                totalProgressBar.getElement().getStyle().setWidth(successWidth + failureWidth, Unit.PX);

                // The animation style is added or removed on every call, so a later call with
                // animate false stops the animation.
                totalProgressBar.setStyleName(APPStyle.getCss().progressAnimation(), animate);
            } else {
                totalProgressBar.getElement().getStyle().setWidth(0.0, Unit.PX);
                successProgressBar.getElement().getStyle().setWidth(successWidth, Unit.PX);
                failuerProgressBar.getElement().getStyle().setWidth(failureWidth, Unit.PX);
                // The failure segment starts where the success segment ends, e.g. with width 200
                // and success 0.3 it starts at 60 px.
                failuerProgressBar.getElement().getStyle().setLeft(successWidth, Unit.PX);
                
                successProgressBar.setStyleName(APPStyle.getCss().progressAnimation(), animate);
                failuerProgressBar.setStyleName(APPStyle.getCss().progressAnimation(), animate);
            }
            // Only the percent text is capped; bar widths still use the real fractions, so a bar
            // can look full while the text reads 99%.
            if (animate && total >= .995d) {
                // animated progress is nearly complete: 
                // -> show that there are still some tasks left.
                total = 0.99d;
            }
            progressValue.setText(NumberFormat.getPercentFormat().format(total));
            // The hover title always shows the real success and failure percentages, even when the
            // percent text is capped at 99%.
            bar.setTitle(MESSAGES.progressInfo(
                    NumberFormat.getPercentFormat().format(successFraction),
                    NumberFormat.getPercentFormat().format(failureFraction)));
        }
    }

    /**
     * Collapses every segment to 0 px and shows the generic out-of-range text; the detailed reason
     * is set as the error label's title by the caller.
     */
    private void setBroken() {
        successProgressBar.getElement().getStyle().setWidth(0.0, Unit.PX);
        failuerProgressBar.getElement().getStyle().setWidth(0.0, Unit.PX);
        totalProgressBar.getElement().getStyle().setWidth(0.0, Unit.PX);
        errorLabel.setText(MESSAGES.outOfRange());
    }

    /**
     * Interface for internationalized messages.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Success: {0}; Failures: {1}")
        @Description("Label for tasks with a volume target")
        String progressInfo(String success, String failures);
        
        @DefaultMessage("out of range")
        @Description("Error label")
        String outOfRange();

        @DefaultMessage("Unsupported value: ({0}) {1}. Use values in the range [0,1]")
        @Description("Error label")
        String unsupported(String name, double value);

        @DefaultMessage("Unsupported values: sum of both parameters cannot be larger than 1: {0} + {1} = {2}")
        @Description("Error label")
        String sumOutOfRange(double success, double failure, double sum);
    }

    public interface Resourses extends ClientBundle {

        @Source("css/ProgressBar.css")
        public Css css();

        /**
         * Based on {@link CssResource}.
         */
        public interface Css extends CssResource {

            double defaultWidth();

            double defaultHeight();

            String bar();

            String progressValue();

            String errorLabel();
        }
    }

}
