/*
 * Wraps a long-valued input box as a rule parameter widget holding a non-negative count. The
 * setters and a change handler turn null, unparseable or negative input into 0, while the getters
 * read the box as a decimal string or a Long.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.LongBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class RuleCountParameter extends Composite implements RuleParameter {
    /**
     * Built once per class; the static block injects its stylesheet before any instance exists, so
     * the customInputField class takes effect.
     */
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    private LongBox box;

    public RuleCountParameter() {
        FlowPanel panel = new FlowPanel();

        box = new LongBox();
        box.addStyleName(APPStyle.getCss().inputField());
        box.addStyleName(CSS.customInputField());
        panel.add(box);
        box.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // Runs when the user commits an edit; unparseable text reads as null, so typing
                // "-5" or "abc" becomes 0.
                if (box.getValue() == null || box.getValue() < 0) {
                    box.setValue(0L);
                }
            }
        });
        initWidget(panel);
    }

    @Override
    public boolean hasValue() {
        // False while the box is empty or holds text that does not parse as a long.
        return box.getValue() != null;
    }

    @Override
    public void setValue(Long value) {
        box.setValue(value == null ? 0 : value);
    }

    @Override
    public void setValue(String string) {
        try {
            // A null or non-numeric string makes parseLong throw NumberFormatException, so both
            // store 0; "42" stores 42.
            box.setValue(Long.parseLong(string));
        } catch (NumberFormatException e) {
            box.setValue(0L);
        }
    }

    @Override
    public String getValue() {
        return Long.toString(box.getValue());
    }

    @Override
    public Long getLongValue() {
        return (box.getValue());
    }

    @Override
    public void setEnabled(boolean enabled) {
        box.setEnabled(enabled);
    }

    public interface Resources extends ClientBundle {

        @Source("css/RuleParameter.css")
        Css css();

        interface Css extends CssResource {
            String customInputField();

            String customListBox();
        }
    }
}
