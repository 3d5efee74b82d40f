/*
 * Provides a suggest box for typing retention property names as a comma- or space-separated list.
 * On focus and on each key down, it splits the current text, rebuilds the oracle with only the
 * names not yet entered, and shows the suggestions. After a suggestion is picked, focus returns
 * and the cursor moves to the end. setBox writes a property list into the box, and
 * getRetentionProperties parses the text back, dropping words that match no property.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.shared.policies.FileRetentionPolicy.RetentionProperty;

import java.util.List;
import java.util.Set;

public class FileRetentionPropertySuggestionBox extends SuggestBoxXssuiStyle {
    private static final ImmutableSet<String> COMPLETE_SET = ImmutableSet
            .copyOf(RetentionProperty.valuesAsStringSet());

    private static final String SEPARATOR = ",";

    public FileRetentionPropertySuggestionBox() {
        super(true);

        this.getValueBox().addFocusHandler(new FocusHandler() {

            @Override
            public void onFocus(FocusEvent event) {
                handleChanges();
            }
        });
        this.addKeyDownHandler(new KeyDownHandler() {

            @Override
            public void onKeyDown(KeyDownEvent event) {
                // A browser keydown fires before the pressed key changes the text, so the oracle
                // is built from the text as it was before that key.
                handleChanges();
            }
        });
        this.addSelectionHandler(new SelectionHandler<SuggestOracle.Suggestion>() {

            @Override
            public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
                FileRetentionPropertySuggestionBox.this.setFocus(true);
                // Any exception from positioning the cursor is swallowed; focus has already been
                // restored by then.
                try {
                    FileRetentionPropertySuggestionBox.this.getValueBox()
                            .setCursorPos(getCompleteText().length());
                } catch (Exception exp) {
                }
            }
        });
    }

    /**
     * Example: "immutable,  retain_until" becomes "immutable retain_until" and then the set
     * {immutable, retain_until}. The oracle then offers only the remaining property names.
     */
    private void handleChanges() {
        // replace ',' with whitespaces and ' '+ with whitespaces
        String resultText = getCompleteText().replaceAll(SEPARATOR, " ")
                .replaceAll("\\s+", " ");

        setOracle(getDifferenceSet(
                Sets.newHashSet(Splitter.on(" ").omitEmptyStrings().split(resultText))));

        this.showSuggestions();
    }

    /**
     * The cast requires the box to have been built with a MultiWordSuggestOracle. Setting the
     * default suggestions makes the full list appear even when nothing has been typed. A null set
     * leaves the oracle empty.
     */
    public void setOracle(Set<String> values) {
        MultiWordSuggestOracle oracle =
                (MultiWordSuggestOracle) this.getSuggestOracle();
        oracle.clear();

        List<String> listOfValues = Lists.newArrayList();
        if (values != null) {
            for (String value : values) {
                listOfValues.add(value);
            }
        }

        oracle.addAll(listOfValues);
        oracle.setDefaultSuggestionsFromText(listOfValues);
    }

    public void setBox(List<RetentionProperty> properties) {
        Set<String> values = Sets.newHashSet();
        if (properties != null) {
            for (RetentionProperty property : properties) {
                values.add(property.name().toLowerCase());
            }
        }
        setOracle(getDifferenceSet(values));
        // values is a HashSet, so the joined text follows hash order rather than the list's order,
        // and duplicates appear once.
        setText(Joiner.on(", ").skipNulls().join(values));
    }

    public List<RetentionProperty> getRetentionProperties() {
        List<RetentionProperty> retentionProperties = Lists.newArrayList();
        // replace ',' with whitespaces and ' '+ with whitespaces
        String resultString = getCompleteText().replaceAll(SEPARATOR, " ")
                .replaceAll("\\s+", " ");
        // Matching ignores case, and unknown words are dropped silently. A repeated word such as
        // "immutable immutable" still yields IMMUTABLE twice.
        Iterable<String> entries = filterInvalidEntries(Splitter.on(" ").omitEmptyStrings().split(resultString));
        for (String entry : entries) {
            retentionProperties
                    .add(RetentionProperty.valueOf(entry.toUpperCase()));
        }
        return retentionProperties;
    }

    private static Iterable<String> filterInvalidEntries(Iterable<String> entries) {

        return Iterables.filter(entries, new Predicate<String>() {

            @Override
            public boolean apply(String entry) {
                return COMPLETE_SET.contains(entry.toUpperCase());
            }
        });
    }

    /**
     * Names are compared in lower case because the text is written lower-case by setBox and the
     * suggestions. Given {immutable}, every other property name is returned in lower case.
     */
    private static Set<String> getDifferenceSet(Set<String> existingValues) {
        Set<String> result = Sets.newHashSet();
        for (String data : COMPLETE_SET) {
            if (existingValues.contains(data.toLowerCase())) {
                continue;
            }
            result.add(data.toLowerCase());
        }

        return result;
    }
}
