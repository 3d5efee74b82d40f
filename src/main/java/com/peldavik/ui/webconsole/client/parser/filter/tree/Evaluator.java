/*
 * Compares a field value of type String, long, double or boolean against a filter operand given as
 * text, and parses size and percentage strings into numbers. Each evaluate overload picks its
 * comparison by operator and XORs the result with the negate flag, so a negated condition swaps
 * true and false. An operator that an overload does not support throws IllegalStateException.
 * valueOfBytes and valueOfPercentage return null rather than throwing when the text does not fit
 * their format.
 */
package com.peldavik.ui.webconsole.client.parser.filter.tree;

import com.google.common.base.Strings;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.peldavik.ui.webconsole.client.utils.NumberUnit;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.webconsole.parser.filter.Parser;

import javax.annotation.Nullable;

public class Evaluator {

    /**
     * Groups 1 and 2 hold a plain count with its bytes or B suffix; groups 3 and 4 hold a possibly
     * fractional number and a unit made of a prefix letter, an optional i and B, so 1.5 KiB gives
     * 1.5 and KiB.
     */
    private static final RegExp BYTES_REGEX = RegExp.compile("^([0-9]+)\\s*(bytes|B)|([0-9]*\\.?[0-9]+)\\s*([kKMmGgTtPpEe][i]?[Bb])$");
    /**
     * Accepts 0 to 99 with optional decimals, or exactly 100, then optional spaces and %; group 1
     * holds the number, so 42.5 % yields 42.5 and 150% does not match.
     */
    private static final RegExp PERCENTAGE_REGEX = RegExp.compile("^(100|(\\d{1,2}(\\.[\\d]+)?))\\s*(%)$");

    private Evaluator() {
        // this is only a utility class
    }

    @Nullable
    public static Double valueOfPercentage(String value) {
        MatchResult percentageParser = PERCENTAGE_REGEX.exec(value);
        if (percentageParser == null) {
            return null; // not a percentage format
        }

        if (percentageParser.getGroupCount() == 5) {
            return Double.parseDouble(percentageParser.getGroup(1));
        } else {
            return null;
        }
    }

    @Nullable
    public static Long valueOfBytes(String value) {
        MatchResult bytesParser = BYTES_REGEX.exec(value);
        if (bytesParser == null) {
            return null;    // not a byte format
        }

        // group 1 holds a plain byte count
        if (!Strings.isNullOrEmpty(bytesParser.getGroup(1))) {
            return Long.parseLong(bytesParser.getGroup(1));
        }
        // group 3 holds the number, group 4 its unit
        double number;
        try {
            // Double.parseDouble throws NullPointerException when group 3 is null, and that case
            // also ends in null.
            number = Double.parseDouble(bytesParser.getGroup(3));
        } catch (NumberFormatException | NullPointerException e) {
            return null; // not a byte number format that can be parsed
        }
        String numberUnitName = bytesParser.getGroup(4);
        // Takes the first unit whose decimal or binary name equals the text ignoring case and
        // converts by the matching system; an IllegalArgumentException from the conversion, or no
        // matching unit, gives null.
        for (NumberUnit.Unit unit : NumberUnit.Unit.values()) {
            try {
                if (unit.toDecimalBytesName(false).equalsIgnoreCase(numberUnitName)) {
                    return new NumberUnit(number, unit).toBytesInDecimalSystem();
                } else if (unit.toBinaryBytesName(false).equalsIgnoreCase(numberUnitName)) {
                    return new NumberUnit(number, unit).toBytesInBinarySystem();
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * EQUALS, IS and HAS all mean case-insensitive equality, so Foo IS foo is true; a null value
     * is compared as empty text.
     */
    public static boolean evaluate(String value, boolean negate, Parser.Operator operator, String operand) {
        if (value == null) {
            value = "";
        }
        switch (operator) {
            case EQUALS:
            case IS:
            case HAS:
                return negate ^ value.equalsIgnoreCase(operand);
            case IN:
                return negate ^ StringUtil.commaSeparatedListTextContainsIgnoreCase(operand, value, true);
            default:
                throw new IllegalStateException("Data type of value \"" + value + "\" is not supported by operator: " + operator);
        }
    }

    /**
     * An operand that is not a whole number leaves parsedOperandValue null, so every comparison
     * but IN is false before negation; with negate set, 5 > abc therefore yields true.
     */
    public static boolean evaluate(long value, boolean negate, Parser.Operator operator, String operand) {
        Long parsedOperandValue = null;
        try {
            parsedOperandValue = Long.parseLong(operand);
        } catch (NumberFormatException nfe) {
            // is not a valid equality operand, continue though without throwing
        }
        switch (operator) {
            case EQUALS:
            case IS:
                return negate ^ (parsedOperandValue != null ? value == parsedOperandValue : false);
            case IN:
                try {
                    // IN reads the operand as a comma-separated list; a number format error while
                    // reading it counts as no match.
                    return negate ^ StringUtil.commaSeparatedListTextContains(operand, value);
                } catch (NumberFormatException nfe) {
                    return negate ^ false;
                }
            case GREATER_THAN:
                return negate ^ (parsedOperandValue != null ? value > parsedOperandValue : false);
            case GREATER_THAN_OR_EQUALS:
                return negate ^ (parsedOperandValue != null ? value >= parsedOperandValue : false);
            case LESS_THAN:
                return negate ^ (parsedOperandValue != null ? value < parsedOperandValue : false);
            case LESS_THAN_OR_EQUALS:
                return negate ^ (parsedOperandValue != null ? value <= parsedOperandValue : false);
            default:
                throw new IllegalStateException("Data type of value \"" + value + "\" is not supported by operator: "
                        + operator);
        }
    }

    /**
     * Same rules as the long overload, but the operand is parsed as a double, so 2.5 and 1e3 are
     * accepted; equality uses exact == on doubles.
     */
    public static boolean evaluate(double value, boolean negate, Parser.Operator operator, String operand) {
        Double parsedOperandValue = null;
        try {
            parsedOperandValue = Double.parseDouble(operand);
        } catch (NumberFormatException nfe) {
            // is not a valid equality operand, continue though without throwing
        }
        switch (operator) {
            case EQUALS:
            case IS:
                return negate ^ (parsedOperandValue != null ? value == parsedOperandValue : false);
            case IN:
                try {
                    return negate ^ StringUtil.commaSeparatedListTextContains(operand, value);
                } catch (NumberFormatException nfe) {
                    return negate ^ false;
                }
            case GREATER_THAN:
                return negate ^ (parsedOperandValue != null ? value > parsedOperandValue : false);
            case GREATER_THAN_OR_EQUALS:
                return negate ^ (parsedOperandValue != null ? value >= parsedOperandValue : false);
            case LESS_THAN:
                return negate ^ (parsedOperandValue != null ? value < parsedOperandValue : false);
            case LESS_THAN_OR_EQUALS:
                return negate ^ (parsedOperandValue != null ? value <= parsedOperandValue : false);
            default:
                throw new IllegalStateException("Data type of value \"" + value + "\" is not supported by operator: "
                        + operator);
        }
    }

    /**
     * Only equality is defined for booleans; value true with operand false and negate set yields
     * true.
     */
    public static boolean evaluate(boolean value, boolean negate, Parser.Operator operator, boolean operand) {
        switch (operator) {
            case EQUALS:
            case IS:
            case HAS:
                return negate ^ (value == operand);
            default:
                throw new IllegalStateException("Data type of value \"" + value + "\" is not supported by operator: "
                        + operator);
        }
    }
}
