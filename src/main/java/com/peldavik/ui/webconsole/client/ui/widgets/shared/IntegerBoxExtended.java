package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.dom.client.Document;
import com.google.gwt.text.client.IntegerParser;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.ValueBox;

/**
 * Integer value box with a setValueAsPrimitiveHideZero method which
 * doesn't set the 0 as text.
 * 
 */
public class IntegerBoxExtended extends ValueBox<Integer> {

    public static class IntegerRendererExtended extends AbstractRenderer<Integer> {
        private static IntegerRendererExtended INSTANCE;

        /**
         * Returns the singleton instance.
         */
        public static Renderer<Integer> instance() {
            // Lazy singleton without locking; this runs in the single browser thread.
            if (INSTANCE == null) {
                INSTANCE = new IntegerRendererExtended();
            }
            return INSTANCE;
        }

        /**
         * Construct a new instance of IntegerRendererExtended.
         */
        protected IntegerRendererExtended() {
            // Do not construct me
        }

        @Override
        public String render(Integer object) {
            // A null value renders as empty text rather than "null".
            if (null == object) {
                return "";
            }
            return String.valueOf(object);
        }
    }

    public IntegerBoxExtended() {
        super(Document.get().createTextInputElement(), IntegerRendererExtended.instance(), IntegerParser.instance());
    }

    /**
     * Sets the value from an <code>int</code>; if it is 0 the text of the widget
     * is left empty, so the 0 is hidden.
     * 
     * @param value
     *            value as int
     */
    public void setValueAsPrimitiveHideZero(int value) {
        // The value is set first so the box holds 0; only the shown text is blanked afterwards.
        super.setValue(value);
        if (value == 0) {
            super.setText("");
        }
    }

    /**
     * Gets the value as an <code>int</code>.
     * 
     * @return the current value as an <code>int</code>
     */
    public int getValueAsPrimitive() {
        Integer value = super.getValue();
        // An empty or unparsable box yields 0, so a hidden zero reads back as 0.
        return value == null ? 0 : value;
    }
}
