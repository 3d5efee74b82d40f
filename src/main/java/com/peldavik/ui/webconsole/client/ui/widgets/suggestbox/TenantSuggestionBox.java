/*
 * Wraps a suggest box whose suggestions and typed text hold a tenant as one string, "primary (
 * secondary )". The mode chosen at construction decides whether the name or the id comes first.
 * setOracle fills the suggestions from tenant ids, resolving names when a resolver is given, and
 * stores the entry of a one-element list for presetValueIfOnlyOneSuggestion to write into the box
 * later. setText builds the same format, and getValueAsTenantId and getValueAsTenantPair parse the
 * current text back into id and name, mapping placeholder message texts to null or empty values.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.Collection;

import javax.annotation.Nullable;

public class TenantSuggestionBox extends SuggestBoxXssuiStyle {

    private static final String PREFIX_FOR_ORACLE = "( ";
    private static final String SUFFIX_FOR_ORACLE = " )";

    /**
     * Holds the sole entry of the last one-element list given to setOracle; every setOracle call
     * first resets it to null, so an entry from an earlier list never survives a reload.
     */
    private String presetValueIfOnlyOneSuggestion;
    private InputType inputType;

    public enum InputType {
        UUID,
        NAME;
    }


    public TenantSuggestionBox(InputType inputType) {
        this.inputType = inputType;
        // A null inputType fails in this switch with a NullPointerException, so a constructed box
        // always has one of the two modes.
        switch (inputType) {
        case NAME:
        case UUID:
            break;
        default:
            throw new IllegalStateException("Unknown input type: " + inputType);
        }
    }

    public void setOracle(Collection<String> tenantList, TenantResolver tenantResolver) {
        // The cast requires the inherited oracle to be a MultiWordSuggestOracle; clearing it makes
        // each call replace the previous suggestions rather than extend them.
        MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) getSuggestOracle();
        oracle.clear();
        presetValueIfOnlyOneSuggestion = null;
        if (tenantList == null) {
            return;
        }
        for (String tenantId : tenantList) {
            // Without a resolver every name is null, and the label then comes only from
            // Tools.convertTenantNameToHumanReadable applied to the id.
            String tenantName = tenantResolver != null ? tenantResolver.getTenantName(tenantId) : null;
            String oracleInput = generateOracleInputFromTenantPair(tenantId, tenantName, inputType);
            oracle.add(oracleInput);
            // True on the single pass over a one-element list, so only then is a preset value
            // stored.
            if (tenantList.size() == 1) {
                presetValueIfOnlyOneSuggestion = oracleInput;
            }
        }
    }

    public void setText(String tenantId, String tenantName) {
        setText(generateOracleInputFromTenantPair(tenantId, tenantName, inputType));
    }

    public void presetValueIfOnlyOneSuggestion() {
        if (presetValueIfOnlyOneSuggestion == null) {
            return;
        }
        setText(presetValueIfOnlyOneSuggestion);
    }

    @Nullable
    public String getValueAsTenantId() {
        // Returns null only for null or empty text; any other text yields a pair, including text
        // typed freely rather than picked from the suggestions.
        VolumeDescriptor.TenantPair tenantPair = extractTenantPairFromSuggestionBoxInput(super.getText());
        return tenantPair == null ? null : tenantPair.getTenantId();
    }

    @Nullable
    public VolumeDescriptor.TenantPair getValueAsTenantPair() {
        return extractTenantPairFromSuggestionBoxInput(super.getText());
    }

    @Nullable
    private VolumeDescriptor.TenantPair extractTenantPairFromSuggestionBoxInput(String text) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }

        // True when both "( " and " )" occur; otherwise the whole trimmed text is the part before
        // the brackets and the bracketed part stays null.
        boolean startsWithVolumeUuid = text.contains(PREFIX_FOR_ORACLE) && text.contains(SUFFIX_FOR_ORACLE);
        String beforeBrackets = text.substring(0, startsWithVolumeUuid ? text.indexOf(PREFIX_FOR_ORACLE) : text.length()).trim();
        String inBrackets = null;
        if (startsWithVolumeUuid) {
            // Example: for "Acme ( 42 )", lastIndexOf("( ") + 1 is 6 and lastIndexOf(" )") is 9,
            // so substring(6, 9) is " 42", which is trimmed to "42".
            inBrackets = text.substring(
                    text.lastIndexOf(PREFIX_FOR_ORACLE) + 1,
                    text.lastIndexOf(SUFFIX_FOR_ORACLE)).trim();
        }
        String tenantName = null;
        String tenantId = null;
        switch (inputType) {
        case NAME:
            tenantName = beforeBrackets;
            tenantId = inBrackets;
            break;
        case UUID:
            tenantId = beforeBrackets;
            tenantName = inBrackets;
            break;
        default:
            throw new IllegalStateException("Unknown input type: " + inputType);
        }
        // Turns placeholder message texts back into values: the undefined-tenant text becomes a
        // null name, and the unnamed or default-domain text sets both id and name to empty
        // strings.
        if (!Strings.isNullOrEmpty(tenantName)) {
            if (tenantName.equals(SharedMessages.MESSAGES.undefinedTenant())) {
                tenantName = null;
            }
            else if (tenantName.equals(SharedMessages.MESSAGES.unnamedTenant()) ||
                     tenantName.equals(SharedMessages.MESSAGES.defaultTenantDomain())) {
                tenantId = "";
                tenantName = "";
            }
        }
        // The empty-id message, written in place of an empty id when formatting, maps back to an
        // empty id.
        if (!Strings.isNullOrEmpty(tenantId)) {
            if (tenantId.equals(SharedMessages.MESSAGES.emptyTenantId())) {
                tenantId = "";
            }
        }
        return new VolumeDescriptor.TenantPair(tenantId, tenantName);
    }

    private static String generateOracleInputFromTenantPair(String tenantId, String tenantName, InputType inputType) {
        String tenantStr = Tools.convertTenantNameToHumanReadable(tenantName, tenantId);
        switch (inputType) {
        case NAME:
            // NAME mode: a null id leaves only the readable text with no brackets; for id "42"
            // where Tools returns "Acme", the result is "Acme ( 42 )", and an empty id shows the
            // empty-id message inside the brackets.
            return tenantId == null ? tenantStr :
                tenantStr + " " +
                PREFIX_FOR_ORACLE +
                (tenantId.isEmpty() ? SharedMessages.MESSAGES.emptyTenantId() : tenantId) +
                SUFFIX_FOR_ORACLE;
        case UUID:
            // UUID mode: a null id or an empty id yields only the matching message text with no
            // bracketed name; otherwise the id comes first, as in "42 ( Acme )".
            return tenantId == null ? SharedMessages.MESSAGES.undefinedTenant() :
                   tenantId.isEmpty() ?
                           SharedMessages.MESSAGES.emptyTenantId() :
                           tenantId + " " +
                           PREFIX_FOR_ORACLE +
                           tenantStr +
                           SUFFIX_FOR_ORACLE;
        default:
            throw new IllegalStateException("Unknown input type: " + inputType);
        }
    }

}
