/*
 * Pairs an optional name regex and an optional value regex for matching labels, and renders them
 * as a readable summary. The patterns are stored exactly as given and are never compiled here.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.base.Strings;

import java.io.Serializable;

/**
 * Regex to match labels by name and value.
 *
 */
public class LabelPattern implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nameRegex;

    private String valueRegex;

    public static class Builder {

        private String nameRegex;

        private String valueRegex;

        public Builder nameRegex(String nameRegex) {
            this.nameRegex = nameRegex;
            return this;
        }

        public Builder valueRegex(String valueRegex) {
            this.valueRegex = valueRegex;
            return this;
        }

        public LabelPattern build() {
            return new LabelPattern(this);
        }

    }

    /**
     * The Builder constructor is the alternative; this one leaves both patterns null.
     */
    @Deprecated
    public LabelPattern() {
    }

    public LabelPattern(Builder builder) {
        this.nameRegex = builder.nameRegex;
        this.valueRegex = builder.valueRegex;
    }

    public String getNameRegex() {
        return nameRegex;
    }

    public String getValueRegex() {
        return valueRegex;
    }

    /**
     * Returns null when both patterns are null or empty; otherwise it joins the non-empty parts.
     * For example, name "env" with value "" gives "name: env", and name "env" with value "prod"
     * gives "name: env, value: prod". Starting from "" keeps isEmpty from seeing null when only a
     * value is present, and the comma is added only after a name part.
     */
    public String getNameValuePair() {
        String nameValuePair = null;
        if (!(Strings.isNullOrEmpty(nameRegex) && Strings.isNullOrEmpty(valueRegex))) {
            nameValuePair = "";
            if (!Strings.isNullOrEmpty(nameRegex)) {
                nameValuePair = "name: " + nameRegex;
            }
            if (!Strings.isNullOrEmpty(valueRegex)) {
                if (!nameValuePair.isEmpty()) {
                    nameValuePair += ", ";
                }
                nameValuePair += "value: " + valueRegex;
            }
        }
        return nameValuePair;
    }
}
