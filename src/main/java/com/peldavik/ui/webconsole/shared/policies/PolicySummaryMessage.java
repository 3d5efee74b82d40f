/*
 * Turns a list of typed summary entities, each a policy aspect with a display value, into one
 * readable English paragraph. getMessage folds the entities into a map by type and builds one
 * sentence per policy area in a fixed order. It then drops empty sentences, joins the rest with ".
 * " and ends with a period. The tag constraint sentences are shortened by removeDuplicates, which
 * keeps the first copy of a repeated lead phrase, and capitalizeFirstLetter fixes each sentence
 * start.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicySummaryMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * getMessage checks every constant. For AUTO_WRITE_SEQUENTIAL, VOLUME_SNAPSHOT, FILE_IO and
     * both recode types only the presence of an entry changes the text, not its value.
     */
    public enum PolicyEntityType {
        METADATA_REPLICATION,
        METADATA_REQUIRED_TAGS,
        METADATA_FORBIDDEN_TAGS,
        VOLUME_SNAPSHOT,
        VOLUME_ENCRYPTION,
        DATA_REPLICATION,
        DATA_STRIPING,
        ERASURE_CODING,
        AUTO_WRITE_SEQUENTIAL,
        FILE_REQUIRED_TAGS,
        FILE_FORBIDDEN_TAGS,
        FILE_IO,
        FILE_RECODE_REPLICATION,
        FILE_RECODE_EC
    }

    /**
     * Pairs one policy aspect with the string that getMessage inserts into the sentence text, such
     * as a replica count or a tag list.
     */
    public static class PolicySummaryEntity implements Serializable {
        private static final long serialVersionUID = 1L;

        private PolicyEntityType type;
        private String value;

        /** For serialization only */
        public PolicySummaryEntity() {
        }

        public PolicySummaryEntity(PolicyEntityType type, String value) {
            this.type = type;
            this.value = value;
        }

        public PolicyEntityType getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }

    }

    public static String getMessage(List<PolicySummaryEntity> entities) {
        // An empty list yields the empty string without building anything.
        if (entities.isEmpty()) {
            return "";
        }
        Map<PolicyEntityType, String> mapping = new HashMap<>();
        for (PolicySummaryEntity entity : entities) {
            // null entries are skipped
            if (entity == null) {
                continue;
            }
            // Duplicate types overwrite each other: the last entity of a type wins.
            mapping.put(entity.getType(), entity.getValue());
        }
        List<String> messages = new ArrayList<>();

        List<String> parts = new ArrayList<>();
        String message = "";
        if (mapping.containsKey(PolicyEntityType.METADATA_REPLICATION)) {
            String mdReplication = mapping.get(PolicyEntityType.METADATA_REPLICATION);
            // The replica count is compared as text, so only the exact value "1" gets the
            // no-redundancy wording.
            if (mdReplication.equals("1")) {
                message = "Volume databases do not get any redundancy (!)";
            } else {
                message = "Volume databases get " + mdReplication + " replicas";
            }
            messages.add(message);
        }
        parts.clear();
        if (mapping.containsKey(PolicyEntityType.DATA_REPLICATION)) {
            String dataRepl = mapping.get(PolicyEntityType.DATA_REPLICATION);
            message = "";
            if (dataRepl.equals("1")) {
                parts.add("New files will not have any redundancy (!)");
            } else {
                parts.add("New files will have " + dataRepl + " replicas");
            }
            // Striping is only reported together with replication; a DATA_STRIPING entry alone is
            // ignored.
            if (mapping.containsKey(PolicyEntityType.DATA_STRIPING)) {
                String stripes = mapping.get(PolicyEntityType.DATA_STRIPING);
                // With replication "1" and stripes "4" the parts join to "New files will not have
                // any redundancy (!) and are striped across 4 devices". With replication "3" they
                // join to "New files will have 3 replicas striped across 4 devices".
                if (dataRepl.equals("1")) {
                    message += " and are ";
                } else {
                    message += " ";
                }
                message += "striped across " + stripes + " devices";
                parts.add(message);
            }
            messages.add(Joiner.on("").join(parts));
        }
        parts.clear();
        if (mapping.containsKey(PolicyEntityType.ERASURE_CODING)) {
            String ec = mapping.get(PolicyEntityType.ERASURE_CODING);
            messages.add("New files will be erasure-coded " + ec);
        }

        if (mapping.containsKey(PolicyEntityType.AUTO_WRITE_SEQUENTIAL)) {
            messages.add("New files will have redundancy optimized for sequentially written files");
        }

        parts.clear();
        if (mapping.containsKey(PolicyEntityType.FILE_RECODE_REPLICATION)) {
            String replication = mapping.get(PolicyEntityType.FILE_RECODE_REPLICATION);
            messages.add("Files will be recoded to replication");
        }
        if (mapping.containsKey(PolicyEntityType.FILE_RECODE_EC)) {
            String ec = mapping.get(PolicyEntityType.FILE_RECODE_EC);
            messages.add("Files will be recoded to erasure coding");
        }


        // constraints summaries
        parts.clear();
        if (mapping.containsKey(PolicyEntityType.METADATA_REQUIRED_TAGS)) {
            parts.add("place volume replicas on devices which have tags " + mapping.get(PolicyEntityType.METADATA_REQUIRED_TAGS));
        }
        if (mapping.containsKey(PolicyEntityType.METADATA_FORBIDDEN_TAGS)) {
            parts.add("place volume replicas on devices which do not have tags " + mapping.get(PolicyEntityType.METADATA_FORBIDDEN_TAGS));
        }

        // With required "[ssd]" and forbidden "[hdd]" the joined text repeats the lead phrase.
        // Removing the second copy gives "Place volume replicas on devices which have tags [ssd]
        // and do not have tags [hdd]". With no parts the result is empty and is dropped later.
        messages.add(capitalizeFirstLetter(removeDuplicates(Joiner.on(" and ").join(parts), Lists.newArrayList("place volume replicas on devices which"))));

        parts.clear();
        if (mapping.containsKey(PolicyEntityType.FILE_REQUIRED_TAGS)) {
            parts.add("place files on devices which have tags " + mapping.get(PolicyEntityType.FILE_REQUIRED_TAGS));
        }
        if (mapping.containsKey(PolicyEntityType.FILE_FORBIDDEN_TAGS)) {
            parts.add("place files on devices which do not have tags " + mapping.get(PolicyEntityType.FILE_FORBIDDEN_TAGS));
        }
        messages.add(capitalizeFirstLetter(removeDuplicates(Joiner.on(" and ").join(parts), Lists.newArrayList("place files on devices which"))));

        // other (volume) summaries
        parts.clear();
        if (mapping.containsKey(PolicyEntityType.VOLUME_SNAPSHOT)) {
            String repetition = mapping.get(PolicyEntityType.VOLUME_SNAPSHOT);
            parts.add("snapshot volumes periodically");
        }
        messages.add(capitalizeFirstLetter(Joiner.on(" and ").join(parts)));

        parts.clear();
        // An entry whose value equals the NONE profile name produces no sentence.
        if (mapping.containsKey(PolicyEntityType.VOLUME_ENCRYPTION) &&
                !mapping.get(PolicyEntityType.VOLUME_ENCRYPTION).equals(VolumeEncryptionPolicy.Profile.NONE.name())) {
            parts.add("new files will be encrypted");
        }
        if (!parts.isEmpty()) {
            messages.add(capitalizeFirstLetter(Joiner.on(" and ").join(parts)));
        }

        parts.clear();
        if (mapping.containsKey(PolicyEntityType.FILE_IO)) {
            String fileio = mapping.get(PolicyEntityType.FILE_IO);
            parts.add("Custom settings for file IO");
        }
        messages.add(capitalizeFirstLetter(Joiner.on(" and ").join(parts)));


        // Sections with no parts add empty strings; removing them keeps the join from producing
        // stray ". " separators.
        messages.removeAll(Collections.singleton(""));
        message = Joiner.on(". ").join(messages);

        message = message.trim();

        // For example, messages "A" and "B" become "A. B."; no messages at all give the empty
        // string.
        return Strings.isNullOrEmpty(message) ? "" : message.concat(".");
    }

    // Keeps the first occurrence of the phrase and removes all later ones, using GWT's RegExp for matching.
    static String removeDuplicates(String input, String phrase) {
        if (Strings.isNullOrEmpty(input)) {
            return input;
        }
        if (Strings.isNullOrEmpty(phrase)) {
            return input;
        }

        // The phrase is placed into the pattern as regex text and must start at a word boundary or
        // at the string start. The flags g, i and m make matching global, case-insensitive and
        // multiline.
        String wordBoundaryColonDash = "(?:^|\\b)" + phrase + "(?=\\b|$)";
        RegExp regexp = RegExp.compile(wordBoundaryColonDash, "gim");
        MatchResult result = regexp.exec(input);
        if (result != null) {
            int index = result.getIndex();
            String stringToKeep = phrase;
            // Cuts after index plus phrase length, just past the first occurrence, so only the
            // remainder has later copies stripped.
            String newString = input.substring(0, index + stringToKeep.length());
            String newInput = input.substring(index + stringToKeep.length(), input.length());
            newInput = newInput.replaceAll(wordBoundaryColonDash,"");
            input = newString + newInput;
            // Removing a phrase leaves double spaces, such as "and  do not", which the trim and
            // the whitespace collapse fold back to single spaces. Input without a match is
            // returned untouched.
            input = input.trim();
            // purifying whitespaces
            input = input.replaceAll("\\s+", " ");
        }
        return input;
    }

    static String capitalizeFirstLetter(String input) {
        if (Strings.isNullOrEmpty(input)) {
            return input;
        }
        // Only the first character changes: "place files" becomes "Place files". Null and empty
        // input come back as given.
        return input.toUpperCase().charAt(0) + input.substring(1);
    }

    private static String removeDuplicates(String input, List<String> phrases) {
        // Applies each phrase in turn to the output of the previous one; a null or empty phrase
        // list returns the input unchanged.
        if (phrases == null || phrases.isEmpty()) {
            return input;
        }
        for (String phrase : phrases) {
            input = removeDuplicates(input, phrase);
        }
        return input;
    }

}
