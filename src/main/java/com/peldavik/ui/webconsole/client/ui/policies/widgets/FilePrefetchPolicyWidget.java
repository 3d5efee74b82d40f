/*
 * Edits a file prefetch policy whose file name regex has the form prefix, a digit capture group,
 * suffix. The user types the prefix and suffix as plain text with * and ? wildcards, and
 * convertToRegex escapes special characters and turns the wildcards into regex. Each key press
 * refreshes an example file name and the resulting regex. setData goes the other way: it splits a
 * stored regex at the digit group and converts each side back through convertRegexToText, and a
 * regex that cannot be turned back is shown read-only in a hidden row instead. getPolicy rebuilds
 * the policy from the stored one and keeps that read-only regex when both boxes are empty.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FilePrefetchPolicy;

import javax.annotation.Nullable;

public class FilePrefetchPolicyWidget extends PolicyWidget implements PolicyGeneric<FilePrefetchPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("File sequence prefetching")
        String policyTitle();

        @DefaultMessage("Describes which file patterns trigger a sequence prefetch based on the sequence number")
        String policyDescription();

        @DefaultMessage("File name pattern")
        @Description("Label for a checkbox to use defaults/inherited values")
        String regExBox();

        @DefaultMessage("<sequence number>")
        @Description("Label for a checkbox to use defaults/inherited values")
        String sequenceNumber();

        @DefaultMessage("Enable sequence prefetching")
        String enableSequencePrefetching();

        @DefaultMessage("To define a pattern \"*\" and \"?\" wildcards can be used.")
        String setupDescription();

        @DefaultMessage("File match example: ")
        String example();

        @DefaultMessage("Regular expression: ")
        String regularExpression();

        @DefaultMessage("Regex set via qmgmt")
        String regexSetViaQmgmt();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Patterns for the literal * and ? that the user types; convertToRegex replaces them with .*
     * and . respectively.
     */
    private static final String WILDCARD_ANY_REGEX = "\\*";
    private static final String WILDCARD_ONE_REGEX = "\\?";
    /**
     * The literal text that setFields searches for and splits on to find the sequence number in a
     * stored regex. It is also the exact value convertToRegex returns when both boxes are empty.
     */
    private static final String DIGIT_GROUP = "(\\d+)";
    private static final String PLACEHOLDER = "placeholder";
    /**
     * Alphabet for the random letters that stand in for each * in the example file name.
     */
    private static final String LETTERS = "abcdefghjkmnpqrstuvwxyz";
    private static final String NUMBERS = "0123456789";

    /**
     * Characters that convertToRegex escapes with a backslash. convertRegexToText rejects a regex
     * where any of them appears unescaped, because the text boxes could not have produced it.
     */
    private static final String[] SPECIAL_CHARACTERS_FOR_REGEX =
            new String[] {".", "+", "&", ":", ";", ",", "'", "{", "}", "[", "]", "(", ")", "^", "|", "!", ">", "<", "=",
                    "%", "$"};

    private static final double PADDING = 8;

    private DeleteLabel deleteLabel;

    private FlexTableExtended grid;
    private TextBox sequencePrefixBox;
    private TextBox sequenceSuffixBox;
    private Label currentQmgmtRegexLabel;
    private Label exampleLabel;
    private Label regexLabel;

    /**
     * Index of the grid row that shows a regex the boxes cannot represent; set in
     * createPolicyWidget and shown or hidden by setQmgmtRegexLabel.
     */
    private int currentQmgmtRegexRow;

    /**
     * Last policy passed to setData; getPolicy builds from it, so fields this widget does not edit
     * are carried over.
     */
    private FilePrefetchPolicy policy;

    @Override
    public HandlerRegistration addRemoveClickObserver(final Observer<Void> observer) {
        // deleteLabel is created in createPolicyWidget, so this must run after the widget is
        // built.
        return deleteLabel.registerObserver(observer);
    }

    /**
     * Regex for sequence prefetching will be handled only in qmgmt.
     * But if it is already set, it will be shown for user to see
     */
    @Override
    public void setData(FilePrefetchPolicy data) {
        this.policy = data;
        // With null, the boxes and the read-only row keep whatever they showed before.
        if (policy == null) {
            return;
        }
        setFields(policy.getFileNameRegex());
    }

    @Override
    public void setDefaults() {
        // Hides the read-only row and refreshes the example and regex labels from the current box
        // texts.
        setQmgmtRegexLabel(null);
        setRegexLabel();
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public FilePrefetchPolicy getPolicy() {
        FilePrefetchPolicy.Builder policyBuilder =
                policy == null ? new FilePrefetchPolicy.Builder() : policy.toBuilder();

        // Empty boxes give exactly (\d+), never an empty string.
        final String regex = convertToRegex(sequencePrefixBox.getText(), sequenceSuffixBox.getText());

        // keep the qmgmt regex untouched if nothing was entered in the boxes
        if (grid.getRowFormatter().isVisible(currentQmgmtRegexRow) && regex.equals(DIGIT_GROUP)) {
            // The row is visible only when setFields could not split the stored regex, so the
            // policy is returned with that regex as loaded.
            return policyBuilder.build();
        }
        policyBuilder.fileNameRegex(!Strings.isNullOrEmpty(regex) ? regex :
                DefaultPolicies.FILE_PREFETCH.getFileNameRegex());
        // Group 1 is the sequence number: ( and ) in user text are escaped, so the digit group is
        // the only capturing group in a built regex.
        policyBuilder.regexMatchIndex(1);
        return policyBuilder.build();
    }

    @Override
    public void showOperator(final boolean show) {

    }

    @Override
    public void setOperatorValue(final String value) {

    }

    @Override
    protected Widget createPolicyWidget(final PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        final PolicyConfigBlockStyleEntryCell panel = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                MESSAGES.policyDescription(), deleteLabel);

        grid = new FlexTableExtended(0);
        panel.addWidget(grid);
        grid.setCellPaddingBottomPx(PADDING / 2);

        // regex set via qmgmt, not editable in UI, but should be visible
        int rowIndex = grid.getRowCount();
        // Recorded so that setQmgmtRegexLabel can show or hide this row later.
        currentQmgmtRegexRow = rowIndex;
        final Label regexAlreadySetLabel = new Label(MESSAGES.regexSetViaQmgmt());
        regexAlreadySetLabel.addStyleName(APPStyle.getCss().label12_16_M());
        regexAlreadySetLabel.addStyleName(APPStyle.getCss().dialogBoxPolicyGridItemLabel());
        regexAlreadySetLabel.getElement().getStyle().setMarginTop(PADDING * 0.75, Style.Unit.PX);
        regexAlreadySetLabel.getElement().getStyle().setMarginBottom(PADDING * 0.75, Style.Unit.PX);
        grid.setWidget(rowIndex, 0, regexAlreadySetLabel);
        grid.getCellFormatter().setVerticalAlignment(rowIndex, 0, HasVerticalAlignment.ALIGN_TOP);
        currentQmgmtRegexLabel = new Label();
        currentQmgmtRegexLabel.addStyleName(APPStyle.getCss().label12_16_M());
        currentQmgmtRegexLabel.addStyleName(APPStyle.getCss().dialogBoxPolicyGridItemLabel());
        currentQmgmtRegexLabel.getElement().getStyle().setMarginTop(PADDING * 0.75, Style.Unit.PX);
        currentQmgmtRegexLabel.getElement().getStyle().setMarginBottom(PADDING * 0.75, Style.Unit.PX);
        grid.setWidget(rowIndex, 1, currentQmgmtRegexLabel);
        grid.getCellFormatter().setVerticalAlignment(rowIndex, 1, HasVerticalAlignment.ALIGN_TOP);
        // Stays hidden until setQmgmtRegexLabel receives a non-empty regex.
        grid.getRowFormatter().setVisible(rowIndex, false);

        // regex box
        rowIndex = grid.getRowCount();
        final Label regExBox = new Label(MESSAGES.regExBox());
        regExBox.addStyleName(APPStyle.getCss().label14_16_M());
        regExBox.getElement().getStyle().setPaddingRight(PADDING, Style.Unit.PX);
        grid.setWidget(rowIndex, 0, regExBox);

        // Inner one-row table holding the prefix box, the fixed sequence number label and the
        // suffix box, so the pattern reads left to right like a file name.
        final FlexTableExtended regexPanel = new FlexTableExtended(0);
        grid.setWidget(rowIndex, 1, regexPanel);

        sequencePrefixBox = new TextBox();
        sequencePrefixBox.addStyleName(APPStyle.getCss().inputField());
        sequencePrefixBox.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
        sequencePrefixBox.getElement().getStyle().setWidth(240, Style.Unit.PX);
        sequencePrefixBox.getElement().setAttribute(PLACEHOLDER, "video_*");
        sequencePrefixBox.getElement().getStyle().setPaddingLeft(PADDING, Style.Unit.PX);
        regexPanel.setWidget(0, 0, sequencePrefixBox);

        regexPanel.setWidget(0, 1, new Label(MESSAGES.sequenceNumber()));
        regexPanel.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label14_16_M());
        regexPanel.getCellFormatter().getElement(0, 1).getStyle().setPaddingLeft(PADDING, Style.Unit.PX);
        regexPanel.getCellFormatter().getElement(0, 1).getStyle().setPaddingRight(PADDING, Style.Unit.PX);

        sequenceSuffixBox = new TextBox();
        sequenceSuffixBox.addStyleName(APPStyle.getCss().inputField());
        sequenceSuffixBox.getElement().getStyle().setWidth(122, Style.Unit.PX);
        sequenceSuffixBox.getElement().setAttribute(PLACEHOLDER, ".dpx");
        regexPanel.setWidget(0, 2, sequenceSuffixBox);

        // example
        rowIndex = grid.getRowCount();
        exampleLabel = new Label();
        exampleLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
        grid.setWidget(rowIndex, 1, exampleLabel);

        // resulting regex
        rowIndex = grid.getRowCount();
        regexLabel = new Label();
        regexLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
        grid.setWidget(rowIndex, 1, regexLabel);

        // Each key release in either box recomputes both the example label and the regex label.
        sequencePrefixBox.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                setRegexLabel();
            }
        });

        sequenceSuffixBox.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                setRegexLabel();
            }
        });

        return panel;
    }

    /**
     * Splits the stored regex at the literal digit group and converts each side back to box text.
     * For example, video_.*(\d+)\.dpx splits into video_.* and \.dpx, which become video_* and
     * .dpx. A regex goes to the read-only row if it has no digit group, splits into more than two
     * parts, or has a side that convertRegexToText rejects; in that last case the boxes are also
     * cleared.
     */
    private void setFields(String regex) {
        if (Strings.isNullOrEmpty(regex)) {
            return;
        }

        if (!regex.contains(DIGIT_GROUP)) {
            setQmgmtRegexLabel(regex);
            return;
        }

        String prefixRegex = "";
        String suffixRegex = "";

        // The split pattern matches the literal text (\d+).
        String[] regexFull = regex.split("\\(\\\\d\\+\\)");
        // A regex with two or more digit groups splits into more than two parts, which two boxes
        // cannot hold.
        if (regexFull.length > 2) {
            setQmgmtRegexLabel(regex);
            return;
        }

        if (regexFull.length == 1 || regexFull.length == 2) {
            prefixRegex = convertRegexToText(regexFull[0]);
        }
        if (regexFull.length == 2) {
            suffixRegex = convertRegexToText(regexFull[1]);
        }

        // A null side means convertRegexToText found an unescaped special character.
        if (prefixRegex == null || suffixRegex == null) {
            setQmgmtRegexLabel(regex);
            sequencePrefixBox.setText(null);
            sequenceSuffixBox.setText(null);
            return;
        }

        setQmgmtRegexLabel(null);
        sequencePrefixBox.setText(prefixRegex);
        sequenceSuffixBox.setText(suffixRegex);
    }

    private void setQmgmtRegexLabel(@Nullable String regex) {
        // The row is shown only for a non-empty regex, so null or empty hides it and clears the
        // label.
        grid.getRowFormatter().setVisible(currentQmgmtRegexRow, !Strings.isNullOrEmpty(regex));
        currentQmgmtRegexLabel.setText(!Strings.isNullOrEmpty(regex) ? regex : "");
    }

    /**
     * Refreshes both help labels from the box texts and leaves each label empty when its computed
     * text is empty.
     */
    private void setRegexLabel() {
        final String example = generateExample(sequencePrefixBox.getText(), sequenceSuffixBox.getText());
        exampleLabel.setText(Strings.isNullOrEmpty(example) ? "" : (MESSAGES.example() + example));

        final String regex = convertToRegex(sequencePrefixBox.getText(), sequenceSuffixBox.getText());
        regexLabel.setText(Strings.isNullOrEmpty(regex) ? "" : (MESSAGES.regularExpression() + regex));
    }

    /**
     * Builds prefix + (\d+) + suffix. On each side, backslashes are removed first, so every
     * backslash in the result comes from escaping. Special characters are escaped before the
     * wildcards are replaced, so the dots introduced for * and ? stay unescaped. For example,
     * video_* and .dpx give video_.*(\d+)\.dpx.
     */
    private static String convertToRegex(final String sequencePrefixString, final String sequenceSuffixString) {
        final String sequencePrefix = Strings.isNullOrEmpty(sequencePrefixString) ? "" : sequencePrefixString;
        final String sequenceSuffix = Strings.isNullOrEmpty(sequenceSuffixString) ? "" : sequenceSuffixString;

        return escapeSpecialCharacters(sequencePrefix.replaceAll("\\\\+", "")).replaceAll(WILDCARD_ANY_REGEX,
                ".\\*").replaceAll(WILDCARD_ONE_REGEX, ".") + DIGIT_GROUP
                + escapeSpecialCharacters(sequenceSuffix.replaceAll("\\\\+", "")).replaceAll(WILDCARD_ANY_REGEX, ".\\*")
                        .replaceAll(WILDCARD_ONE_REGEX, ".");
    }

    @Nullable
    private static String convertRegexToText(final String regex) {
        if (Strings.isNullOrEmpty(regex)) {
            return "";
        }

        String text = regex;
        // .* has to become * before the other dots become ?, otherwise it would turn into ?* and
        // read back as two wildcards.
        text = text.replaceAll("\\.\\*", "\\*");
        text = text.replaceAll("\\.", "?");

        // If not escaped, then it could not have been generated through the UI
        for (final String str : SPECIAL_CHARACTERS_FOR_REGEX) {
            // Every occurrence must follow a backslash; an occurrence at index 0 has no character
            // before it, so it is rejected.
            int i = text.indexOf(str);
            while (i >= 0) {
                if (i == 0) {
                    return null;
                }
                if (!text.substring(i - 1, i).equals("\\")) {
                    return null;
                }
                i = text.indexOf(str, i + 1);
            }
        }
        // Escaped dots were turned into \? above, so this step restores them as literal dots
        // before the backslashes are stripped.
        text = text.replaceAll("\\\\\\?", ".");
        text = text.replaceAll("\\\\", "");
        return text;
    }

    /**
     * Puts a backslash before each listed character; the pattern escapes the character so it is
     * matched literally.
     */
    private static String escapeSpecialCharacters(String text) {
        for (final String str : SPECIAL_CHARACTERS_FOR_REGEX) {
            text = text.replaceAll("\\" + str, "\\\\" + str);
        }
        return text;
    }

    /**
     * Builds a sample file name from the prefix, five random digits and the suffix, with each *
     * replaced by three random letters. Backslashes and ? are removed rather than replaced. For
     * example, video_* and .dpx might give video_kqr30571.dpx.
     */
    private static String generateExample(final String sequencePrefixString, final String sequenceSuffixString) {
        final String sequencePrefix = Strings.isNullOrEmpty(sequencePrefixString) ? "" : sequencePrefixString;
        final String sequenceSuffix = Strings.isNullOrEmpty(sequenceSuffixString) ? "" : sequenceSuffixString;

        final String sequencePrefixFinal =
                sequencePrefix.replaceAll("\\*\\?", "").replaceAll("\\?", "").replaceAll("\\\\+", "");
        final String sequenceSuffixFinal =
                sequenceSuffix.replaceAll("\\*\\?", "").replaceAll("\\?", "").replaceAll("\\\\+", "");

        final String[] patternParts = new String[] {sequencePrefixFinal, generateRandomString(5, NUMBERS),
                sequenceSuffixFinal};
        String example = "";
        for (String part : patternParts) {
            // The search resumes after the replaced position, and the inserted letters contain no
            // *, so the loop ends once each * is replaced.
            int i = part.indexOf("*");
            while (i >= 0) {
                if (i == 0) {
                    part = generateRandomString(3, LETTERS) + part.substring(i + 1);
                } else if (i > 0) {
                    part = part.substring(0, i) + generateRandomString(3, LETTERS) + part.substring(i + 1);
                }
                i = part.indexOf("*", i + 1);
            }
            example = example.concat(part);
        }
        return example;
    }

    private static String generateRandomString(int length, final String characters) {
        String result = "";
        for (int i = 0; i < length; i++) {
            // nextDouble returns a value below 1, so position runs from 0 to the alphabet length
            // minus 1.
            final int position = ((int) (Random.nextDouble() * characters.length()));
            result += characters.substring(position, position + 1);
        }
        return result;
    }
}
