/*
 * Builds an inline row of HTML spans from an ordered list of text entries collected by a Builder.
 * set() rebuilds the row: consecutive plain entries are joined into one span, while each clickable
 * or span-flagged entry gets its own span, with its click handler attached when present. Every
 * span is inline-block, and all text passes through SimpleHtmlSanitizer first.
 */
package com.peldavik.ui.webconsole.client.ui.widgets;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class CompositeSpan extends Composite {
    private FlowPanel container = new FlowPanel("span");

    /**
     * One piece of content. An entry with neither a handler nor isSpan is plain and may be merged
     * with its plain neighbours.
     */
    static class Entry {
        private String htmlFormatText;
        private ClickHandler clickHandler;
        private boolean isSpan;

        public Entry(String htmlFormatText, @Nullable ClickHandler clickHandler, boolean isSpan) {
            this.htmlFormatText = htmlFormatText;
            this.clickHandler = clickHandler;
            this.isSpan = isSpan;
        }

        public String getHtmlFormatText() {
            return htmlFormatText;
        }

        public ClickHandler getClickHandler() {
            return clickHandler;
        }

        boolean isSpan() { return isSpan; }
    }

    public static class Builder {
        private List<Entry> entries = new ArrayList<>();

        /**
         * Null or empty text is dropped here and in the other add methods, so such calls leave the
         * builder unchanged.
         */
        public Builder appendTextEntry(String text) {
            if (!Strings.isNullOrEmpty(text)) {
                entries.add(new Entry(text, null, false));
            }
            return this;
        }

        /**
         * Inserts at index 0, ahead of all earlier entries, so it joins any plain run that starts
         * the list.
         */
        public Builder prependTextEntry(String text) {
            if (!Strings.isNullOrEmpty(text)) {
                entries.add(0, new Entry(text, null,false));
            }
            return this;
        }

        public Builder appendTextEntryAsSpan(String text) {
            if (!Strings.isNullOrEmpty(text)) {
                entries.add(new Entry(text, null, true));
            }
            return this;
        }

        public Builder appendClickableTextEntry(String text, ClickHandler handler) {
            if (!Strings.isNullOrEmpty(text)) {
                entries.add(new Entry(text, handler,false));
            }
            return this;
        }

        /**
         * Adds the other builder's entries to the end in order; a null or empty other is ignored.
         * Entries added to the other builder later do not appear here.
         */
        public Builder appendBuilder(Builder other) {
            if (other != null && !other.isEmpty()) {
                entries.addAll(other.entries);
            }
            return this;
        }

        public CompositeSpan build() {
            return new CompositeSpan(this);
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }
    }

    /**
     * Starts empty, since set(null) only clears the container.
     */
    public CompositeSpan() {
        this(null);
    }

    public CompositeSpan(Builder builder) {
        initWidget(container);
        set(builder);
    }

    /**
     * Can be called repeatedly: the container is cleared first, and a null builder leaves the
     * widget empty.
     */
    public void set(Builder builder) {
        container.clear();

        if (builder == null) {
            return;
        }

        String text = "";
        for (Iterator<Entry> iter = builder.entries.iterator(); iter.hasNext();) {
            Entry entry = iter.next();

            // Example: plain "a", plain "b", clickable "c", plain "d" give three spans: "ab", "c"
            // with its handler, and "d". Pending text is flushed at the last entry or before a
            // non-plain entry, so none is lost.
            if (entry.getClickHandler() == null && !entry.isSpan()) {
                text += entry.getHtmlFormatText();
                if (!iter.hasNext()) {
                    SpanHTML escapedSpan = new SpanHTML(SimpleHtmlSanitizer.sanitizeHtml(text));
                    escapedSpan.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
                    container.add(escapedSpan);
                    text = "";
                }
            } else {
                if (!text.isEmpty()) {
                    SpanHTML unescapedSpan = new SpanHTML(SimpleHtmlSanitizer.sanitizeHtml(text));
                    unescapedSpan.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
                    container.add(unescapedSpan);
                    text = "";
                }

                SpanHTML clickableSpan = new SpanHTML(SimpleHtmlSanitizer.sanitizeHtml(entry.getHtmlFormatText()));
                clickableSpan.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
                container.add(clickableSpan);

                if (entry.getClickHandler() != null) {
                    clickableSpan.addClickHandler(entry.getClickHandler());
                }
            }
        }
    }

    /**
     * True when set produced no spans, for example when the builder was null or held no entries.
     */
    public boolean isEmpty() {
        return container.getWidgetCount() == 0;
    }
}
