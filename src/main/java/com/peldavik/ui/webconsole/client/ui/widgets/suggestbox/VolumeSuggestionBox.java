/*
 * Provides a suggest box for volumes whose suggestions and text hold a volume as "primary (
 * secondary )", with the construction-time mode deciding whether the name or the UUID comes first.
 * Either setOracle overload rebuilds the suggestions, one from VolumeMappingInfo entries and one
 * from UUIDs plus an optional resolver, and stores the entry of a one-element list for
 * presetValueIfOnlyOneSuggestion. setText formats a UUID and name the same way, and
 * getValueAsVolumeUuid splits the current text to recover the UUID.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.VolumeUuidNamePair;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.Collection;

import javax.annotation.Nullable;

public class VolumeSuggestionBox extends SuggestBoxXssuiStyle {

    private static final String PREFIX_FOR_ORACLE = "( ";
    private static final String SUFFIX_FOR_ORACLE = " )";

    /**
     * Reset to null by each setOracle call and set only when the list given has exactly one
     * element.
     */
    private String presetValueIfOnlyOneSuggestion;
    private InputType inputType;

    public enum InputType {
        UUID,
        NAME;
    }


    public VolumeSuggestionBox(InputType inputType) {
        this.inputType = inputType;
        // A null mode fails here with a NullPointerException from the switch.
        switch (inputType) {
        case NAME:
        case UUID:
            break;
        default:
            throw new IllegalStateException("Unknown input type: " + inputType);
        }
    }

    public void setOracle(Collection<VolumeMappingInfo> nodeList) {
        // Requires the inherited oracle to be a MultiWordSuggestOracle; clear makes each call
        // replace the previous suggestions.
        MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) getSuggestOracle();
        oracle.clear();
        presetValueIfOnlyOneSuggestion = null;
        if (nodeList == null) {
            return;
        }
        for (VolumeMappingInfo vmi : nodeList) {
            String oracleInput = generateOracleInputFromVolumePair(
                    vmi.getVolumeUuid(),
                    vmi.getVolumeName(),
                    inputType);
            oracle.add(oracleInput);
            if (nodeList.size() == 1) {
                presetValueIfOnlyOneSuggestion = oracleInput;
            }
        }
    }

    public void setOracle(Collection<String> nodeList, VolumeResolver resolver) {
        MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) getSuggestOracle();
        oracle.clear();
        presetValueIfOnlyOneSuggestion = null;
        for (String node : nodeList) {
            // Without a resolver the name is null, so every entry shows the "UNDEFINED" label.
            String volumeName = resolver != null ? resolver.getVolumeName(node) : null;
            String oracleInput = generateOracleInputFromVolumePair(
                    node,
                    volumeName,
                    inputType);
            oracle.add(oracleInput);
            if (nodeList.size() == 1) {
                presetValueIfOnlyOneSuggestion = oracleInput;
            }
        }
    }

    public void setText(String volumeUuid, String volumeName) {
        setText(generateOracleInputFromVolumePair(volumeUuid, volumeName, inputType));
    }

    /**
     * Returns false and leaves the text unchanged when no single entry was stored; returns true
     * after writing the stored entry into the box.
     */
    public boolean presetValueIfOnlyOneSuggestion() {
        if (presetValueIfOnlyOneSuggestion == null) {
            return false;
        }
        setText(presetValueIfOnlyOneSuggestion);
        return true;
    }

    @Nullable
    public String getValueAsVolumeUuid() {
        VolumeUuidNamePair uuidNamePair =
                extractVolumeNamePairFromSuggestionBoxInput(super.getText(), inputType);
        return uuidNamePair == null ? null : uuidNamePair.getVolumeUuid();
    }

    @Nullable
    private static VolumeUuidNamePair extractVolumeNamePairFromSuggestionBoxInput(
            String text,
            InputType inputType) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }

        // True only when both markers appear; then the part before the first "( " is one value,
        // and the part between the last "( " (skipping its "(") and the last " )" is the other,
        // each trimmed.
        boolean startsWithVolumeUuid = text.contains(PREFIX_FOR_ORACLE) && text.contains(SUFFIX_FOR_ORACLE);
        String beforeBrackets = text.substring(0, startsWithVolumeUuid ?
                text.indexOf(PREFIX_FOR_ORACLE) :
                        text.length()).trim();
        String inBrackets = null;
        if (startsWithVolumeUuid) {
            inBrackets = text.substring(
                    text.lastIndexOf(PREFIX_FOR_ORACLE) + 1,
                    text.lastIndexOf(SUFFIX_FOR_ORACLE)).trim();
        }
        String volumeName = null;
        String volumeUUID = null;
        switch (inputType) {
        case NAME:
            volumeName = beforeBrackets;
            volumeUUID = inBrackets;
            break;
        case UUID:
            volumeUUID = beforeBrackets;
            volumeName = inBrackets;
            break;
        default:
            throw new IllegalStateException("Unknown input type: " + inputType);
        }
        // Placeholder labels are not mapped back here, so a name read as "UNDEFINED" or "Unnamed"
        // stays that literal string in the pair.
        return new VolumeUuidNamePair(volumeUUID, volumeName);
    }

    private static String generateOracleInputFromVolumePair(
            String volumeUuid,
            String volumeName,
            InputType inputType) {
        // A null name becomes "UNDEFINED", and an empty name with a non-null UUID becomes
        // "Unnamed"; for UUID "v1" with name "", NAME mode gives "Unnamed ( v1 )" and UUID mode
        // gives "v1 ( Unnamed )".
        String volumeStr = volumeName;
        if (volumeStr == null) {
            volumeStr = "UNDEFINED";
        }
        else if (volumeUuid != null && volumeName.equals("")) {
            volumeStr = "Unnamed";
        }
        switch (inputType) {
        case NAME:
            return volumeStr + " " +
                    PREFIX_FOR_ORACLE +
                    volumeUuid +
                    SUFFIX_FOR_ORACLE;
        case UUID:
            return volumeUuid + " " +
                    PREFIX_FOR_ORACLE +
                    volumeStr +
                    SUFFIX_FOR_ORACLE;
        default:
            throw new IllegalStateException("Unknown input type: " + inputType);
        }
    }

}
