/*
 * Decides whether a formatted log line passes a minimum level and a substring filter, judging the
 * level only by the marker at the line's start.
 */
package com.peldavik.foundation.logging.sink;

import com.google.common.base.Strings;

public class LogFilters {

    static final String infoPrefix= "[ I | ";
    static final String warningPrefix= "[ W | ";
    static final String errorPrefix= "[ E | ";
    static final String ellipsis= " ... ";

    private static final String reversedWarningPrefix= new StringBuilder(warningPrefix).reverse().toString();
    private static final String reversedErrorPrefix= new StringBuilder(errorPrefix).reverse().toString();
    private static final String reversedEllipsis= new StringBuilder(ellipsis).reverse().toString();

    private LogFilters() {}

    /**
     * Returns true iff <code>line</code> is a log message and according to it's level
     * should be included.
     *
     * If reverse is true, the line is from the end of the log, therefore we
     * check the reverse prefix/reverse suffix.
     */
    public static boolean accepts(String line, Level minimumLevel, boolean reverse) {
        // Null or empty lines and a missing minimum level pass every filter.
        if (Strings.isNullOrEmpty(line) || minimumLevel == null)
            return true;
        // Continuation lines starting with the ellipsis marker always pass; with reverse set the
        // characters run backwards, so reversed markers are tested at the line's end.
        if ((reverse && line.endsWith(reversedEllipsis)) || (!reverse && line.startsWith(ellipsis)))
            return true;
        // ERROR accepts only lines marked E, WARNING accepts E or W, INFO and DEBUG accept
        // everything, and any other level accepts nothing; for example a line starting "[ W | "
        // fails ERROR but passes WARNING.
        switch (minimumLevel) {
            case ERROR:
                return reverse ? line.endsWith(reversedErrorPrefix) : line.startsWith(errorPrefix);
            case WARNING:
                if (reverse)
                    return line.endsWith(reversedErrorPrefix) || line.endsWith(reversedWarningPrefix);
                else
                    return line.startsWith(errorPrefix) || line.startsWith(warningPrefix);
            case INFO:
            case DEBUG:
                return true;
            default:
                return false;
        }
    }

    public static boolean contains(String line, String filterString) {
        // A null or empty filter string matches every line.
        if (Strings.isNullOrEmpty(line) || Strings.isNullOrEmpty(filterString))
            return true;
        return line.contains(filterString);
    }
}
