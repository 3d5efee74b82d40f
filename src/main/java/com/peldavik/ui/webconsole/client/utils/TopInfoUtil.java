/*
 * Turns monitoring results into TopInfo objects and renders a process entry for display.
 * extractTopInfo scans the qualifier strings of a QualifiersValue for known key= prefixes and
 * passes the text after each one to the TopInfo builder. convertToHtmlEntry builds a SafeHtml
 * fragment from a process's type, job id and job name, either as styled markup or as plain text.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Containing shared methods for the {@link TopInfo} object
 */
public class TopInfoUtil {

    /**
     * These prefixes are matched anywhere in a qualifier, not only at its start, and both volume
     * spellings feed the same builder field.
     */
    private static final String CLIENT_QUALIFIER_PREFIX = "client-uuid=";
    private static final String VOLUME_QUALIFIER_PREFIX_1 = "volume-uuid=";
    private static final String VOLUME_QUALIFIER_PREFIX_2 = "volume_uuid=";
    private static final String USER_QUALIFIER_PREFIX = "user=";
    private static final String PROCESS_QUALIFIER_PREFIX = "process=";
    private static final String DIRECTORY_QUALIFIER_PREFIX = "directory=";
    private static final String FILE_QUALIFIER_PREFIX = "file=";

    private TopInfoUtil() {
        // no instances
    }

    /**
     * Builds an entry from the process type, the job id and the job name.
     *
     * @return jobId and job name if both are not the same or in case the name is not set
     */
    public static SafeHtml convertToHtmlEntry(@Nonnull final TopInfo.Process process, final boolean withHtml) {
        // Pieces are appended in a fixed order: type, then job id, then job name, each only when
        // present.
        final SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();

        if (process.getType() != null) {
            // With markup the namespace becomes a rounded badge; without it, the namespace is
            // followed by a separator entity so the job id does not run into it.
            if (withHtml) {
                htmlBuilder
                        .appendHtmlConstant("<span style='display:inline; white-space:nowrap; text-align:center;  font-size:10px; font-weight:800; margin-right:4px; color:#173557; background-color:#DAE0E3; border-radius:4px; line-height:16px; padding: 2px 4px 2px 4px; box-sizing:border-box;'>")
                        .appendHtmlConstant(process.getType().getNamespaceHumanReadable())
                        .appendHtmlConstant("</span>");
            } else {
                htmlBuilder.appendHtmlConstant(process.getType().getNamespaceHumanReadable());
                htmlBuilder.appendHtmlConstant("&nbsp");
            }
        }

        // The job name is only considered when a job id exists, so a process with an empty id
        // shows at most its type.
        if (!process.getJobId().isEmpty()) {
            if (withHtml) {
                // The escaped job id serves both as the anchor id and as its visible text.
                htmlBuilder.appendHtmlConstant("<a id=\"" + SafeHtmlUtils.htmlEscape(process.getJobId()) + "\">"
                        + SafeHtmlUtils.htmlEscape(process.getJobId()) + "</a>");
            } else {
                htmlBuilder.appendEscaped(process.getJobId());
            }

            // The name is skipped when it repeats the id, so a process whose id and name are both
            // "42" shows "42" once.
            if (process.getJobName() != null && !process.getJobName().equals(process.getJobId())) {
                htmlBuilder.appendHtmlConstant("&nbsp").appendEscaped(process.getJobName());
            }
        }

        return htmlBuilder.toSafeHtml();
    }

    /**
     * This util extracts the {@link TopInfo} from a returned {@link QualifiersValue} and adds the relevant information
     * from the qualifier like volume etc.
     *
     * @param value the value with its qualifiers
     * @return the {@link TopInfo}
     */
    public static TopInfo extractTopInfo(QualifiersValue value) {
        TopInfo.Builder builder = new TopInfo.Builder();

        List<String> qualifiers = value.getQualifiers();
        if (qualifiers != null) {
            // Each qualifier is checked against every prefix, so one qualifier containing two
            // prefixes sets two fields.
            for (String qualifier : qualifiers) {
                if (qualifier.contains(VOLUME_QUALIFIER_PREFIX_1)) {
                    // The prefixes hold no regex metacharacters, so split treats them literally,
                    // and element 1 is the text between the first occurrence and any second one.
                    // With limit -1, "user=" splits into two empty strings and the empty result is
                    // skipped, while "volume-uuid=abc" yields "abc".
                    String volumeUuid = qualifier.split(VOLUME_QUALIFIER_PREFIX_1, -1)[1];
                    if (!Strings.isNullOrEmpty(volumeUuid)) {
                        builder.volumeUuid(volumeUuid);
                    }
                }
                if (qualifier.contains(VOLUME_QUALIFIER_PREFIX_2)) {
                    String volumeUuid = qualifier.split(VOLUME_QUALIFIER_PREFIX_2, -1)[1];
                    if (!Strings.isNullOrEmpty(volumeUuid)) {
                        builder.volumeUuid(volumeUuid);
                    }
                }
                if (qualifier.contains(CLIENT_QUALIFIER_PREFIX)) {
                    String clientUuid = qualifier.split(CLIENT_QUALIFIER_PREFIX, -1)[1];
                    if (!Strings.isNullOrEmpty(clientUuid)) {
                        builder.clientUuid(clientUuid);
                    }
                }
                if (qualifier.contains(USER_QUALIFIER_PREFIX)) {
                    String user = qualifier.split(USER_QUALIFIER_PREFIX, -1)[1];
                    if (!Strings.isNullOrEmpty(user)) {
                        builder.user(user);
                    }
                }
                if (qualifier.contains(PROCESS_QUALIFIER_PREFIX)) {
                    String process = qualifier.split(PROCESS_QUALIFIER_PREFIX, -1)[1];
                    if (!Strings.isNullOrEmpty(process)) {
                        builder.process(process);
                    }
                }
                if (qualifier.contains(DIRECTORY_QUALIFIER_PREFIX)) {
                    String directory = qualifier.split(DIRECTORY_QUALIFIER_PREFIX, -1)[1];
                    if (!Strings.isNullOrEmpty(directory)) {
                        builder.directory(directory);
                    }
                }
                if (qualifier.contains(FILE_QUALIFIER_PREFIX)) {
                    String file = qualifier.split(FILE_QUALIFIER_PREFIX, -1)[1];
                    if (!Strings.isNullOrEmpty(file)) {
                        builder.file(file);
                    }
                }
            }
        }

        // The metric value is copied through no matter which qualifiers matched.
        builder.value(value.getValue());

        return builder.build();
    }
}
