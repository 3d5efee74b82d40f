/*
 * Tri-state checkbox widget built as a span holding a native checkbox input and a label tied to it
 * by a generated id; the mixed state lives in the input's indeterminate property. setValue writes
 * checked, default-checked and indeterminate together. getValue reads checked while attached but
 * default-checked while detached, so onUnload copies the live state into default-checked before
 * the element leaves the page. Value-change events come from two paths: setValue with fireEvents,
 * and a click handler added lazily on the first addValueChangeHandler call.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.checkbox;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.LabelElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HasValue;

public class SelectionCheckBox extends FocusWidget
        implements HasValue<CheckboxState> {

    private InputElement inputElem;
    private LabelElement labelElem;
    /**
     * Set once the click handler from ensureDomEventHandlers is registered, so repeated
     * addValueChangeHandler calls add only one click listener.
     */
    private boolean valueChangeHandlerInitialized;

    public SelectionCheckBox() {
        this(DOM.createInputCheck());
        setStyleName("gwt-CheckBox");
    }

    protected SelectionCheckBox(Element elem) {
        super(DOM.createSpan());

        // Create the input and label elements
        inputElem = InputElement.as(elem);
        getElement().appendChild(inputElem);
        String uid = DOM.createUniqueId();
        inputElem.setPropertyString("id", uid);
        labelElem = Document.get().createLabelElement();
        getElement().appendChild(labelElem);

        // Associate the label with its input element
        labelElem.setHtmlFor(uid);

        setTabIndex(0);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<CheckboxState> handler) {
        if (!valueChangeHandlerInitialized) {
            ensureDomEventHandlers();
            valueChangeHandlerInitialized = true;
        }
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public CheckboxState getValue() {
        // While detached the state is read from the input's default-checked and indeterminate
        // properties.
        if (isAttached()) {
            if (inputElem.isChecked()) {
                return CheckboxState.CHECKED;
            }
            return (isIndeterminate(inputElem)) ? CheckboxState.MIXED : CheckboxState.UNCHECKED;
        } else {
            if (inputElem.isDefaultChecked()) {
                return CheckboxState.CHECKED;
            }
            return (isIndeterminate(inputElem)) ? CheckboxState.MIXED : CheckboxState.UNCHECKED;
        }
    }

    @Override
    public void setValue(CheckboxState value) {
        setValue(value, false);
    }

    @Override
    public void setValue(CheckboxState value, boolean fireEvents) {
        if (value == null) {
            value = CheckboxState.UNCHECKED;
        }

        // Read before the DOM is changed so the comparison below sees the previous state; for
        // example, setting MIXED over MIXED returns without an event even when fireEvents is true.
        CheckboxState oldValue = getValue();
        switch (value) {
            case MIXED:
                setIndeterminate(inputElem, true);
                inputElem.setChecked(false);
                // Default-checked is kept in step with checked because getValue reads it while the
                // widget is detached.
                inputElem.setDefaultChecked(false);
                break;
            case CHECKED:
                setIndeterminate(inputElem, false);
                inputElem.setChecked(true);
                inputElem.setDefaultChecked(true);
                break;
            case UNCHECKED:
                setIndeterminate(inputElem, false);
                inputElem.setChecked(false);
                inputElem.setDefaultChecked(false);
                break;
        }
        if (value.equals(oldValue)) {
            return;
        }
        if (fireEvents) {
            ValueChangeEvent.fire(this, value);
        }
    }

    public boolean isEnabled() {
        return !inputElem.isDisabled();
    }

    public void setAccessKey(char key) {
        inputElem.setAccessKey("" + key);
    }

    public void setEnabled(boolean enabled) {
        inputElem.setDisabled(!enabled);
        if (enabled) {
            removeStyleDependentName("disabled");
        } else {
            addStyleDependentName("disabled");
        }
    }

    public void setFocus(boolean focus) {
        if (focus) {
            inputElem.focus();
        } else {
            inputElem.blur();
        }
    }

    public void setTabIndex(int index) {
        // inputElem is null until this class's constructor body assigns it, so any call arriving
        // earlier, from the superclass constructor, is skipped.
        if (inputElem != null) {
            inputElem.setTabIndex(index);
        }
    }

    @Override
    public void sinkEvents(int eventBitsToAdd) {
        // Once the widget is or was attached, the input element is the one given the DOM listener
        // in onLoad, so new event bits are added to those already sunk on the input; before that,
        // the span's default handling is used.
        if (isOrWasAttached()) {
            Event.sinkEvents(inputElem, eventBitsToAdd | Event.getEventsSunk(inputElem));
        } else {
            super.sinkEvents(eventBitsToAdd);
        }
    }

    protected void ensureDomEventHandlers() {
        addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Fires the current value on every click without comparing it to the previous one.
                ValueChangeEvent.fire(SelectionCheckBox.this, getValue());
            }
        });
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        ensureDebugId(labelElem, baseID, "label");
        ensureDebugId(inputElem, baseID, "input");
        // Fix the label element's htmlFor again, because it might have changed
        // after the base ID has been set
        labelElem.setHtmlFor(inputElem.getId());
    }

    protected void onLoad() {
        DOM.setEventListener(inputElem, this);
    }

    protected void onUnload() {
        DOM.setEventListener(inputElem, null);
        // Copies the live checked state into default-checked, which getValue reads after
        // detaching, so the value survives removal and re-adding.
        setValue(getValue());
    }

    /**
     * The input has no checked value for mixed, so the DOM indeterminate property holds it.
     */
    private native static void setIndeterminate(Element e, boolean value) /*-{
        e.indeterminate = value;
    }-*/;

    private native static boolean isIndeterminate(Element e)/*-{
        return e.indeterminate;
    }-*/;
}
