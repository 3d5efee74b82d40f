/*
 * Filters certificate records by a case-insensitive substring match against the fingerprint or the
 * subject string. The two factory methods differ only in the format tag they pass to FilterData
 * with the raw text.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;

public class CertificateFilter extends FilterData {

    public interface WidgetMessages extends Messages {
        @Description("Dialog message")
        @DefaultMessage("Looks for matches in certificate <i>fingerprint</i> and <i>subject</i>.<br>No filter prefixes available.")
        String filterHelpText();
    }
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private CertificateFilter(String fullText, FilterConstants.Format format) {
        super(fullText, format);
    }

    /**
     * Null or empty filter text accepts every record. For example, "AB" matches a fingerprint
     * "12ab34", since both sides are lower-cased before indexOf.
     */
    public boolean test(CertificateRecord cert) {
        if (!Strings.isNullOrEmpty(super.getFullText())) {
            final String textFilter = super.getFullText().toLowerCase();
            return cert.getFingerprint().toLowerCase().indexOf(textFilter) >= 0 ||
                    cert.getSubjectString().toLowerCase().indexOf(textFilter) >= 0;
        }
        return true;
    }

    /**
     * The constructor is private, so instances come only from these factories: this one is for
     * filter-box input and the next one for URI-fragment text.
     */
    public static CertificateFilter parseTextFormat(String filterText) {
        return new CertificateFilter(filterText, FilterConstants.Format.FILTERBOX_TEXT);
    }

    public static CertificateFilter parseUrlFormat(String filterText) {
        return new CertificateFilter(filterText, FilterConstants.Format.URI_FRAGMENT);
    }
}
