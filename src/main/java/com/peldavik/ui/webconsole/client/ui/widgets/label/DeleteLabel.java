package com.peldavik.ui.webconsole.client.ui.widgets.label;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.Enableable;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

import javax.annotation.Nullable;

/**
 * Label that reports clicks to observers registered via registerObserver, only while it is enabled
 * and attached.
 */
public class DeleteLabel extends HTML implements Enableable {
    private final Observable<Void> removeClickObservable = Observable.createObservable();
    private HandlerRegistration clickHandler;
    private boolean enabled;

    /**
     * Creates a delete label with the given content and padding.
     */
    public DeleteLabel(SafeHtml html, @Nullable Integer padding) {
        setHTML(html);
        // Starts enabled, but no click handler is added here; onLoad adds it once the widget is
        // attached.
        enabled = true;

        addStyleName(APPStyle.getCss().clickableLabel());

        // A null padding falls back to the shared style value, so callers can omit it.
        if (padding == null) {
            padding = APPStyle.getCss().marginItemAndRightLabel();
        }
        getElement().getStyle().setPadding(padding, Style.Unit.PX);
    }

    /**
     * Creates a delete label with an icon.
     */
    public DeleteLabel(int padding) {
        this(new FontAwesome5.Builder().icon(FontAwesome5.Icon.TRASH).build().toSafeHtml(), padding);
    }

    /**
     * Creates a delete label with an icon and default padding.
     */
    public DeleteLabel() {
        this(new FontAwesome5.Builder().icon(FontAwesome5.Icon.TRASH).build().toSafeHtml(), null);
    }

    public HandlerRegistration registerObserver(Observer<Void> observer) {
        return removeClickObservable.registerObserver(observer);
    }

    /**
     * If the widget is disabled, it is gray and does not perform custom hover effects
     * and it is not clickable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // The disabled style is added when disabled and removed when enabled, so repeated calls do
        // not pile up styles.
        setStyleName(APPStyle.getCss().disabledLabel(), !enabled);

        // Disabling removes the click handler, so clicks on a disabled label never reach
        // observers.
        activateHandlers(enabled);
    }

    private void activateHandlers(boolean activate) {
        if (activate) {
            // register only once, so a click is not reported several times
            if (clickHandler == null) {
                clickHandler = addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        removeClickObservable.notifyObservers(null);
                    }
                });
            }
        } else {
            // Dropping the registration lets a later enable add a fresh handler instead of keeping
            // a removed one.
            if (clickHandler != null) {
                clickHandler.removeHandler();
                clickHandler = null;
            }
        }
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Re-attaching restores the handler only if the label is still enabled, so a disabled
        // label stays inert after a reload.
        if (enabled) {
            activateHandlers(true);
        }
    }

    @Override
    protected void onUnload() {
        super.onUnload();
        // Detaching always removes the handler; onLoad adds it back if the label is enabled.
        activateHandlers(false);
    }
}
