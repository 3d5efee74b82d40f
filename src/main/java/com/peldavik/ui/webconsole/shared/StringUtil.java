/*
 * Static string helpers: a natural-order comparison that weighs digit runs by numeric size,
 * in-place sorting built on it, and case-insensitive membership tests. Tokenizers look for a value
 * inside space- or comma-separated text, and a reversible encoding writes four hex digits per
 * char. The tokenizers share one scheme: characters build up in a StringBuilder, and each token is
 * compared once a space, a comma or the end of the text closes it, returning at the first match.
 * Quoted tokens keep their quotation marks, so a quoted element only matches a search value passed
 * through quote.
 */
package com.peldavik.ui.webconsole.shared;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * Walks both strings in step, and outside digit mode the first unequal characters decide. When
     * both sides reach a digit, digit mode begins. A run that goes on longer on one side wins
     * outright; otherwise the first differing digit decides. Example: "a2" vs "a10" enters digit
     * mode with difference 1 and the loop ends. s2 still has the digit '0' at index 2, so -1 is
     * returned and "a2" sorts first.
     */
    public static int compareAlphanumeric(String s1, String s2) {
        int s1Length = s1.length();
        int s2Length = s2.length();

        boolean digitMode = false;
        int difference = 0;
        for (int i = 0, n = Math.min(s1Length, s2Length); i < n; i++) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);

            boolean c1Number = c1 >= '0' && c1 <= '9';
            boolean c2Number = c2 >= '0' && c2 <= '9';

            if (!digitMode) {
                if (c1Number && c2Number) {
                    digitMode = true;

                    // The first digit pair already counts; if it is equal, later digits of the run
                    // decide.
                    difference = c1 - c2;
                } else if (c1 != c2) {
                    // return a value representing the difference between
                    // the characters.
                    return c1 - c2;
                }
            } else {
                if (c1Number && c2Number) {
                    // Both runs started together and have kept the same length, so the earliest
                    // differing digit is the most significant one. Example: "x12y" vs "x13y" keeps
                    // -1 from '2' - '3' and returns it at 'y'.
                    if (difference == 0) {
                        difference = c1 - c2;
                    }
                } else {
                    // One run ends while the other goes on, so the longer number is larger
                    // whatever difference holds: "a10b" vs "a9bb" returns 1 at index 2.
                    if (c1Number) {
                        return 1;
                    } else if (c2Number) {
                        return -1;
                    } else {
                        if (difference != 0) {
                            return difference;
                        } else if (c1 != c2) {
                            return c1 - c2;
                        }
                        // equal numbers followed by equal characters:
                        // leave digit mode
                        digitMode = false;
                    }
                }
            }
        }

        // The shorter string ended inside a digit run; if the longer string continues that run,
        // its number has more digits and is larger.
        if (digitMode) {
            // we entered digit mode, but didn't exit it.
            if (s1Length > s2Length
                    && s1.charAt(s2Length) >= '0'
                    && s1.charAt(s2Length) <= '9') {
                return 1;
            } else if (s2Length > s1Length
                    && s2.charAt(s1Length) >= '0'
                    && s2.charAt(s1Length) <= '9') {
                return -1;
            }
            if (difference == 0) {
                return s1Length - s2Length;
            }
            return difference;
        }

        // Every compared character matched, so the shorter string sorts first and equal strings
        // give 0.
        return s1Length - s2Length;
    }

    /**
     * Descending order swaps the arguments rather than negating the result; a null element throws
     * NullPointerException from compareAlphanumeric.
     */
    public static void sortAlphaNumeric(List<String> list, final boolean isAcsending) {
        Collections.sort(list, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                if (isAcsending) {
                    return StringUtil.compareAlphanumeric(o1, o2);
                } else {
                    return StringUtil.compareAlphanumeric(o2, o1);
                }

            }
        });
    }

    /**
     * A null element in the collection throws NullPointerException, while a null value never
     * matches.
     */
    public static boolean containsIgnoreCase(Collection<String> list, String value) {
        Iterator<String> listItr = list.iterator();
        while (listItr.hasNext()) {
            String listValue = listItr.next();
            if (listValue.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /*
    The string can be:
     123 X123     World !! "Time Machine" hi
     or
     123,X123,World , hi
     or
     123 X123  , World,,et, hi
     ,123
     or
     123, "X 123", World "a !! abc", b !!, hi
     or
     "abc !! b",ABC,"bcd ,,, ddd"
     "abc !! b"
     "a !! a b"
     "abcde"
     "ab abcde"
     "abc",ABC
     ,  ,
    */
    public static boolean commaSeparatedListTextContainsIgnoreCase(String list, String searchValue, boolean acceptQuotedValues) {
        return commaSeparatedListTextContains(list, searchValue, acceptQuotedValues, true);
    }

    /**
     * Null or empty text gives false. Outside quotes, each space or comma ends a token and empty
     * tokens are skipped, so ",  ," never matches.
     */
    public static boolean commaSeparatedListTextContains(String list, String searchValue, boolean acceptQuotedValues, boolean ignoreCase) {
        if (Strings.isNullOrEmpty(list)) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        boolean quotedValueMode = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (acceptQuotedValues) {
                // An opening quote switches into quoted mode and is appended just below. The
                // closing quote is appended, the whole token is compared and the buffer is reset.
                // Text before the opening quote with no separator between stays in the same token.
                if (c == '"') {
                    quotedValueMode = !quotedValueMode;
                    if (!quotedValueMode) {
                        sb.append(c);
                        String temp = sb.toString();
                        if (ignoreCase) {
                            if (temp.equalsIgnoreCase(searchValue)) {
                                return true;
                            }
                        } else {
                            if (temp.equals(searchValue)) {
                                return true;
                            }
                        }
                        sb = new StringBuilder();
                        continue;
                    }
                }
                // Inside quotes, spaces and commas are kept, so "bcd ,,, ddd" stays one token. An
                // unclosed quote leaves the rest of the text in the buffer, and it is compared at
                // the end.
                if (quotedValueMode) {
                    sb.append(c);
                    continue;
                }
            }
            if (c == ' ' || c == ',') {
                if (sb.length() > 0) {
                    String temp = sb.toString();
                    if (ignoreCase) {
                        if (temp.equalsIgnoreCase(searchValue)) {
                            return true;
                        }
                    } else {
                        if (temp.equals(searchValue)) {
                            return true;
                        }
                    }
                    sb = new StringBuilder();
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            String temp = sb.toString();
            if (ignoreCase) {
                if (temp.equalsIgnoreCase(searchValue)) {
                    return true;
                }
            } else {
                if (temp.equals(searchValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same tokenizing without quote support, comparing each token with == after
     * Double.parseDouble. A token that is not a number throws NumberFormatException before later
     * tokens are checked.
     */
    public static boolean commaSeparatedListTextContains(String list, double searchValue) {
        if (Strings.isNullOrEmpty(list)) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == ' ' || c == ',') {
                if (sb.length() > 0) {
                    double temp = Double.parseDouble(sb.toString());
                    if (temp == searchValue) {
                        return true;
                    }
                    sb = new StringBuilder();
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            double temp = Double.parseDouble(sb.toString());
            if (temp == searchValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Long variant; a token such as "1.5", or one beyond the long range, throws
     * NumberFormatException.
     */
    public static boolean commaSeparatedListTextContains(String list, long searchValue) {
        if (Strings.isNullOrEmpty(list)) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == ' ' || c == ',') {
                if (sb.length() > 0) {
                    long temp = Long.parseLong(sb.toString());
                    if (temp == searchValue) {
                        return true;
                    }
                    sb = new StringBuilder();
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            long temp = Long.parseLong(sb.toString());
            if (temp == searchValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null and the same instance for an empty collection. Otherwise it returns a
     * new ArrayList with each element wrapped by quote, in iteration order.
     */
    public static Collection<String> quotizeListElements(Collection<String> list) {
        if (list == null) {
            return null;
        }
        if (list.isEmpty()) {
            return list;
        }
        List<String> newList = new ArrayList<>();
        for (String element : list) {
            newList.add(quote(element));
        }
        return newList;
    }

    /**
     * A null input yields "null" between the quotes, since StringBuilder appends null as that
     * text.
     */
    public static String quote(String str) {
        StringBuilder quotedString = new StringBuilder();
        quotedString.append("\"");
        quotedString.append(str);
        quotedString.append("\"");
        return quotedString.toString();
    }

    public static boolean isNullOrEmpty(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Each char gives four hex digits, e.g. '\n' gives "000a", so convertHexToString can
     * reverse it.
     */
    public static String convertStringToHex(String str) {
        StringBuilder hex = new StringBuilder();
        char[] chars = str.toCharArray();
        for (char ch : chars) {
            // OR-ing with 0x10000 forces a fifth leading digit, so toHexString never drops leading
            // zeros; substring(1) removes that digit. Example: 'A' is 0x41, which gives "10041"
            // and keeps "0041".
            hex.append(Integer.toHexString(0x10000 | ch).substring(1));
        }
        return hex.toString();
    }

    /**
     * Reads the text in groups of four hex digits, each group becoming one char. The loop bound i
     * < length - 3 ignores trailing digits that do not fill a group, and a non-hex digit throws
     * NumberFormatException.
     */
    public static String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        //00490020004c... split into four characters 0049, 0020, 004c...
        for (int i = 0; i < hex.length() - 3; i += 4) {

            //grab the hex in fours
            String output = hex.substring(i, (i + 4));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
        }

        return sb.toString();
    }
}
