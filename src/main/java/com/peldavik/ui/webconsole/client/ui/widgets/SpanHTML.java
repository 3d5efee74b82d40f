/*
 * HTML widget built on a span element instead of a div. The String constructor sets the inner HTML
 * as given, and the SafeHtml constructor passes its string on.
 */
package com.peldavik.ui.webconsole.client.ui.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.annotations.IsSafeHtml;
import com.google.gwt.user.client.ui.HTML;

public class SpanHTML extends HTML {

    public SpanHTML() {
        super(Document.get().createSpanElement());
    }

    public SpanHTML(@IsSafeHtml String html) {
        this();
        setHTML(html);
    }

    public SpanHTML(SafeHtml html) {
        this(html.asString());
    }
}
