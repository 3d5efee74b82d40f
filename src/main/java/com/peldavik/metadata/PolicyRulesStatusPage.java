/*
 * Serves an HTML status page under /policyrules. Without a volume key in the path, it lists links
 * to each volume key and dumps the complete rule set with its version and last refresh time. With
 * a key after "policyrules/", it looks up that volume's policy context and shows its policies and
 * client volume configuration. Text that comes from the data is HTML-escaped before it is written.
 */
package com.peldavik.metadata;

import com.peldavik.proto.POLICIESDATAMODEL;
import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.metadata.volume.VolumeMapper;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyRule;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;
import com.peldavik.util.IsoTimestamp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicyRulesStatusPage extends StatusPage {
    /**
     * The greedy prefix matches up to the last "policyrules/". Example: "/policyrules/vol1" gives
     * group(1) "vol1", while "/policyrules" and "/policyrules/" do not match and get the index
     * view.
     */
    private static final Pattern RULE_PATH_PATTERN = Pattern.compile(".*policyrules/(.+)$");

    private final StreamPolicyRules ruleStore;
    private final PolicyProcessor policyLookup;
    private final VolumeMapper volumeIndex;

    public PolicyRulesStatusPage(StreamPolicyRules ruleStore, PolicyProcessor policyLookup, VolumeMapper volumeIndex) {
        this.ruleStore = ruleStore;
        this.policyLookup = policyLookup;
        this.volumeIndex = volumeIndex;
    }

    @Override
    public String getTitle() {
        return "Policy Rules";
    }

    @Override
    public String getPath() {
        return "/policyrules";
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public void render(String path, HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());

        // Decoding before matching turns a percent-encoded key back into its raw text. For
        // example, "%20" becomes a space, so the key is looked up as stored.
        String pathInfo = URLDecoder.decode(req.getRequestURI(), StandardCharsets.UTF_8);
        final Matcher matcher = RULE_PATH_PATTERN.matcher(pathInfo);

        sb.append("<body><h1>").append(getTitle()).append("</h1>\n");

        if (!matcher.matches()) {
            sb.append("<h3>Volume Policies</h3>\n");
            for (ByteString key : volumeIndex.getVolumeKeys()) {
                // Keys are decoded as UTF-8 and escaped once; the same escaped text is used both
                // in the link target and as the link label.
                String escapedKey = HtmlEscapers.htmlEscaper().escape(key.toStringUtf8());
                sb.append("<a href='/policyrules/" + escapedKey + "'>" +
                        escapedKey + "</a><br>");
            }

            sb.append("<h3>Complete policy rule set:</h3>\n");
            sb.append("<table class=\"mainTable\">\n");
            sb.append("<tr class=\"mainTable\"><th></th><th></th></tr>\n");
            sb.append("<tr class=\"mainTable\"><td>Version</td><td>")
                    .append(ruleStore.getVersion()).append("</td></tr>\n");
            // The refresh time from the rule store is shown in ISO form with seconds.
            sb.append("<tr class=\"mainTable\"><td>Last refresh</td><td>")
                    .append(IsoTimestamp.getIsoTimestampWithSeconds(
                            ruleStore.getTimestampMs())).append("</td></tr>\n");
            sb.append("<tr class=\"mainTable\"><td>Policy rules</td><td><pre>");
            // Each rule is written with its String.valueOf form, one per line inside the pre
            // block.
            for (POLICIESDATAMODEL.PolicyRule rule : ruleStore.getRules()) {
                sb.append(HtmlEscapers.htmlEscaper().escape(String.valueOf(rule))).append("\n");
            }
            sb.append("</td></tr>\n");
            sb.append("</table>\n");
        } else {
            try {
                // The captured text is the already-decoded key, re-encoded as UTF-8 bytes for the
                // lookup.
                PolicyContext ctx = policyLookup.getContext(
                        ByteString.copyFromUtf8(matcher.group(1)));
                sb.append("<p>Volume-level policies<pre>")
                        .append(HtmlEscapers.htmlEscaper().escape(String.valueOf(ctx.getPolicies())))
                        .append("</pre>");
                sb.append("<p>Client volume configuration<pre>")
                        .append(HtmlEscapers.htmlEscaper().escape(
                                String.valueOf(ctx.getVolumeConfiguration())))
                        .append("</pre>");
            } catch (ErrorResponseException e) {
                // A failed lookup is shown inside the page as escaped error text, so the page is
                // still sent.
                sb.append(HtmlEscapers.htmlEscaper().escape(String.valueOf(e)));
            }
        }
        sb.append("</body></html>\n");

        StatusPageTemplate.sendHtmlOrTextResponse(resp, sb.toString());
    }
}
