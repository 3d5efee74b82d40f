/*
 * Holds one condition of a file scope: a FilterType that picks which file attribute is tested, an
 * Operator, and a value kept in one of three typed slots (text, numeric or XAttr). The nested
 * Builder's value setters clear the other two slots whenever they get a non-null value, so a scope
 * built through it carries at most one non-null value. The FilterType predicates group the filter
 * kinds by value type, and the static Operator getters list operator subsets. The no-argument
 * constructor leaves every field null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Scope filter
 *
 */
public class FileScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The is...Filter predicates split the nine constants into time, bytes, name, owner and xattr
     * groups, and each constant falls into exactly one group.
     */
    public static enum FilterType {
        NAME, OWNER_USER_NAME, EXPECTED_SIZE_OF_NEW_FILE, CURRENT_FILE_SIZE, LAST_ACCESS_AGE_S, LAST_MODIFICATION_AGE_S,
        FILE_XATTR, DIRECTORY_XATTR, RECURSIVE_DIRECTORY_XATTR;

        public boolean isTimeFilter() {
            return this == LAST_ACCESS_AGE_S || this == LAST_MODIFICATION_AGE_S;
        }

        public boolean isBytesFilter() {
            return this == EXPECTED_SIZE_OF_NEW_FILE || this == CURRENT_FILE_SIZE;
        }

        public boolean isNameFilter() {
            return this == NAME;
        }

        public boolean isOwnerFilter() {
            return this == OWNER_USER_NAME;
        }

        public boolean isXattrFilter() {
            return this == FILE_XATTR || this == DIRECTORY_XATTR || this == RECURSIVE_DIRECTORY_XATTR;
        }
    }

    /**
     * Each static getter allocates a new array, so a caller that changes the array does not affect
     * later calls. EQUALS is in both the number and xattr lists, and the name and owner lists
     * share CONTAINS, STARTS_WITH, ENDS_WITH and REGEX_MATCHES. EXTENSION_MATCHES is only in the
     * name list.
     */
    public static enum Operator {
        SMALLER_THAN, LARGER_THAN, EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH, EXTENSION_MATCHES, REGEX_MATCHES,
        SMALLER_THAN_OR_EQUAL_TO, LARGER_THAN_OR_EQUAL_TO;

        public static Operator[] getNumberOperators() {
            return new Operator[] { EQUALS, SMALLER_THAN, LARGER_THAN, SMALLER_THAN_OR_EQUAL_TO,
                    LARGER_THAN_OR_EQUAL_TO };
        }

        public static Operator[] getNameOperators() {
            return new Operator[] { CONTAINS, STARTS_WITH, ENDS_WITH, EXTENSION_MATCHES, REGEX_MATCHES };
        }

        public static Operator[] getOwnerOperators() {
            return new Operator[] { CONTAINS, STARTS_WITH, ENDS_WITH, REGEX_MATCHES };
        }

        public static Operator[] getXattrOperators() {
            return new Operator[] { EQUALS };
        }
    }

    private FilterType filterType;

    private Operator operator;

    private String textValue;

    private Long numericValue;

    private XAttr xattrValue;

    public static class Builder {

        private FilterType filterType;

        private Operator operator;

        private String textValue;

        private Long numericValue;

        private XAttr xattrValue;

        public Builder filterType(FilterType filterType) {
            this.filterType = filterType;
            return this;
        }

        public Builder operator(Operator operator) {
            this.operator = operator;
            return this;
        }

        public Builder textValue(String textValue) {
            this.textValue = textValue;

            // A non-null text replaces any earlier value: calling numericValue(5L) and then
            // textValue("a") leaves only "a". Passing null leaves the other slots as they were.
            if (textValue != null) {
                this.numericValue = null;
                this.xattrValue = null;
            }

            return this;
        }

        public Builder numericValue(Long numericValue) {
            this.numericValue = numericValue;

            if (numericValue != null) {
                this.textValue = null;
                this.xattrValue = null;
            }

            return this;
        }

        public Builder xattrValue(XAttr xattrValue) {
            this.xattrValue = xattrValue;

            if (xattrValue != null) {
                this.textValue = null;
                this.numericValue = null;
            }

            return this;
        }

        public FileScope build() {
            return new FileScope(this);
        }

    }

    public FileScope() {
    }

    public FileScope(Builder builder) {
        this.filterType = builder.filterType;
        this.operator = builder.operator;
        this.textValue = builder.textValue;
        this.numericValue = builder.numericValue;
        this.xattrValue = builder.xattrValue;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getTextValue() {
        return textValue;
    }

    public Long getNumericValue() {
        return numericValue;
    }

    public long getNumericValueAsPrimitive() {
        // Null maps to 0, so this getter cannot tell an unset value from an explicit 0;
        // getNumericValue keeps that difference.
        return numericValue == null ? 0 : numericValue;
    }

    public XAttr getXattrValue() {
        return xattrValue;
    }
}
