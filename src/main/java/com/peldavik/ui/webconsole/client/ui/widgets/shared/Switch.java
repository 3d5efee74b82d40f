package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

import javax.annotation.Nullable;

public class Switch extends Composite {

    public static enum Type {
        TOGGLE_ACTION,
        TOGGLE_ENABLER,
        ON_OFF
    }

    public static enum SwitchSize {
        L,
        M,
        S,
        XS
    }

    public interface Resources extends ClientBundle {
        @Source("css/Switch.css")
        Css css();

        interface Css extends CssResource {
            String container();

            String control();

            String controlIsOn();

            String containerM();

            String controlM();

            String controlIsOnM();

            String containerS();

            String controlS();

            String controlIsOnS();

            String containerXS();

            String controlXS();

            String controlIsOnXS();

            String switchTitle();

            String switchLabel();

            String switchIsOn();

            String opacity();

            String noPointer();

            String checkMark();

            String checkMarkM();

            String checkMarkS();

            String checkMarkXS();
        }
    }


    public static final Resources RES = GWT.create(Resources.class);
    public static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }
    
    private final Observable<Boolean> valueChangeObservable = Observable.createObservable();

    private static final Type DEFAULT_TYPE = Type.ON_OFF;
    private static final SwitchSize DEFAULT_SIZE = SwitchSize.M;

    private  boolean isOn;

    private FlowPanel switchContainer;
    private SimplePanel control;
    private String onColor;
    private String offColor;
    private SwitchSize size;
    private Label offLabel;
    private Label onLabel;
    private Label title;
    private boolean enabled = true;
    private HTML checkMark;

    public Switch() {
        this(null, null);
    }
    
    public Switch(@Nullable Type type, @Nullable SwitchSize switchSize) {
        // A null type or size falls back to ON_OFF and M; the same M fallback is used by the style
        // lookups when size is null.
        type = type == null ? DEFAULT_TYPE : type;
        size = switchSize == null ? DEFAULT_SIZE : switchSize;
        
        switch (type) {
            case ON_OFF:
                onColor = APPStyle.getCss().primaryActionColor();
                offColor = APPStyle.getCss().primaryOffColor();
                break;
            // The toggle types use the same color for on and off, so for them only the check mark
            // and label styling show the state.
            case TOGGLE_ACTION:
                onColor = APPStyle.getCss().primaryActionColor();
                offColor = APPStyle.getCss().primaryActionColor();
                break;
            case TOGGLE_ENABLER:
                onColor = APPStyle.getCss().primaryActionColor();
                offColor = APPStyle.getCss().primaryActionColor();
                break;
            default:
                throw new IllegalStateException("Unknown switch type: " + type);
        }

        FlexTableExtended layout = new FlexTableExtended();
        layout.setCellPadding(0);
        layout.setCellSpacing(0);

        title = new Label();
        title.addStyleName(CSS.switchTitle());
        layout.setWidget(0, 0, title);
        layout.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);

        FlexTableExtended switchTable = new FlexTableExtended();
        switchTable.setCellPadding(0);
        switchTable.setCellSpacing(0);
        layout.setWidget(1, 0, switchTable);
        layout.getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);
        
        offLabel = new Label();
        offLabel.addStyleName(CSS.switchLabel());
        onLabel = new Label();
        onLabel.addStyleName(CSS.switchLabel());
        
        switchContainer = new FlowPanel();
        switchContainer.addStyleName(getContainerStyle(size));
        control = new SimplePanel();
        checkMark = new HTML(new FontAwesome5.Builder()
                .icon(FontAwesome5.Icon.CHECK)
                .build()
                .toSafeHtml());
        control.add(checkMark);
        control.addStyleName(getContolStyle(size));
        switchContainer.add(control);

        // The click handler is on the whole switch table, so clicking either label also toggles;
        // it does nothing while disabled, besides what the noPointer style blocks.
        switchTable.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (enabled) {
                    setSwitchOn(!isOn, true);
                }
            }
        }, ClickEvent.getType());

        switchTable.setWidget(0, 0, offLabel);
        switchTable.setWidget(0, 1, switchContainer);
        switchTable.setWidget(0, 2, onLabel);
        
        initWidget(layout);
        // Applies the initial off state so colors, check mark and label styles are set before
        // first display; listeners are not notified.
        setSwitchOn(isOn);
    }
    
    public HandlerRegistration addValueChangeHandler(Observer<Boolean> observer) {
        return valueChangeObservable.registerObserver(observer);
    }

    /**
     * Sets switch ON ({@link #isOn} = true) or OFF ({@link #isOn} = false).
     * Does not notify value change listeners.
     * @param isOn The new state of the switch.
     */
    public void setSwitchOn(boolean isOn) {
        setSwitchOn(isOn, false);
    }

    /**
     * Sets switch ON ({@link #isOn} = true) or OFF ({@link #isOn} = false).
     * Shows a check mark when the switch is ON.
     * Marks the label {@link #onLabel}/{@link #offLabel} that matches the state.
     * Notifies value change listeners when
     * {@code notifyChangeLsiteners} = true.
     * @param isOn The new state of the switch.
     * @param notifyChangeLsiteners true: notifies value change listeners;
     * false: does not notify value change listeners.
     */
    public void setSwitchOn(boolean isOn, boolean notifyChangeLsiteners) {
        this.isOn = isOn;
        
        if (notifyChangeLsiteners) {
            // Observers are notified before the styles are updated, so an observer reading the DOM
            // still sees the old look, though getValue already returns the new state.
            valueChangeObservable.notifyObservers(isOn);
        }
        
        // setStyleName with a flag adds or removes the style, so repeated calls with the same
        // state change nothing.
        control.setStyleName(getContolIsOnStyle(size), isOn);

        String color = isOn ? onColor : offColor;
        // The color is read at each call, so changes from setOnColor or setOffColor only show at
        // the next setSwitchOn.
        switchContainer.getElement().getStyle().setBackgroundColor(color);

        checkMark.setStyleName(getCheckMarkStyle(size), isOn);
        checkMark.setVisible(isOn);
        
        offLabel.setStyleName(CSS.switchIsOn(), !isOn);
        onLabel.setStyleName(CSS.switchIsOn(), isOn);
    }

    /**
     * @param size
     * @return A check mark style depending on the switch size.
     */
    private static String getCheckMarkStyle(SwitchSize size) {
        if (size == null) {
            return CSS.checkMarkM();
        }
        
        switch (size) {
            case L:
                return CSS.checkMark();
            case M:
                return CSS.checkMarkM();
            case S:
                return CSS.checkMarkS();
            case XS:
                return CSS.checkMarkXS();
            default:
                throw new IllegalStateException("Unknown switch size: " + size);
        }
    }

    /**
     * @param color A different color when the switch is ON ({@link #isOn} = true).
     */
    public void setOnColor(String color) {
        onColor = color;
    }


    /**
     * @param color A different color when the switch is OFF ({@link #isOn} = false).
     */
    public void setOffColor(String color) {
        offColor = color;
    }

    /**
     * @param size The size of the switch.
     */
    public void setSize(SwitchSize size) {
        // Only stored for later calls that pick size-based styles; the container and control
        // styles were already chosen in the constructor and are not replaced, so a changed size
        // can mix two sizes' styles.
        this.size = size;            
    }

    /**
     * Enables/disables the switch {@link #title}, {@link #switchContainer} and {@link #control}.
     * If not enabled ({@link #enabled} = false) the opacity of the {@link #title}, {@link #switchContainer} is set to low.
     * And the elements will not react to clicking events.
     * @param enabled true: enables switch; false: disables switch
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        title.setStyleName(CSS.opacity(), !enabled);
        switchContainer.setStyleName(CSS.opacity(), !enabled);
        switchContainer.setStyleName(CSS.noPointer(), !enabled);
        control.setStyleName(CSS.noPointer(), !enabled);
    }

    public Label getSwitchTitle() {
        return title;
    }

    public Label getOffLabel() {
        return offLabel;
    }

    public Label getOnLabel() {
        return onLabel;
    }
    
    public boolean getValue() {
        return isOn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param size
     * @return Style depending on the switch size (switchControl).
     */
    private static String getContolStyle(SwitchSize size) {
        if (size == null) {
            return CSS.controlM();
        }
        
        switch (size) {
            case L:
                return CSS.control();
            case M:
                return CSS.controlM();
            case S:
                return CSS.controlS();
            case XS:
                return CSS.controlXS();
            default:
                throw new IllegalStateException("Unknown switch size: " + size);
        }
    }

    /**
     * @param size
     * @return Style depending on the switch size (switchContainer).
     */
    private static String getContainerStyle(SwitchSize size) {
        if (size == null) {
            return CSS.containerM();
        }
        
        switch (size) {
            case L:
                return CSS.container();
            case M:
                return CSS.containerM();
            case S:
                return CSS.containerS();
            case XS:
                return CSS.containerXS();
            default:
                throw new IllegalStateException("Unknown switch size: " + size);
        }
    }

    /**
     * @param size
     * @return Style depending on the switch size (switchControl).
     */
    private static String getContolIsOnStyle(SwitchSize size) {
        if (size == null) {
            return CSS.controlIsOnM();
        }
        
        switch (size) {
            case L:
                return CSS.controlIsOn();
            case M:
                return CSS.controlIsOnM();
            case S:
                return CSS.controlIsOnS();
            case XS:
                return CSS.controlIsOnXS();
            default:
                throw new IllegalStateException("Unknown switch size: " + size);
        }
    }
}
