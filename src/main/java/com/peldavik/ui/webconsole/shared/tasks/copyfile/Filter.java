/*
 * Describes one filter condition as a Type, an Operator and a long value, assembled through the
 * Builder and read back through getters; Job keeps a list of these. Nothing here checks that the
 * three parts are set, so an unset value stays 0 and unset enums stay null.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;

public class Filter implements Serializable {
    public enum Operator {
        SMALLER_THAN,
        LARGER_THAN,
        EQUALS,
        SMALLER_THAN_OR_EQUAL_TO,
        LARGER_THAN_OR_EQUAL_TO
    }

    public enum Type {
        /** Size of the file in bytes */
        CURRENT_FILE_SIZE,
        /** Age of the last access in seconds */
        LAST_ACCESS_AGE_S,
        /** Age of the last modification in seconds */
        LAST_MODIFICATION_AGE_S;

        /**
         * isTimeFilter and isBytesFilter split the three types with no overlap: each type answers
         * true to exactly one of them.
         */
        public boolean isTimeFilter() {
            return this == Type.LAST_ACCESS_AGE_S ||
                    this == Type.LAST_MODIFICATION_AGE_S;
        }

        public boolean isBytesFilter() {
            return this == Type.CURRENT_FILE_SIZE;
        }
    }

    private static final long serialVersionUID = 1L;
    private Type type;
    private Operator operator;
    private long value;

    public static class Builder {
        private Type type;
        private Operator operator;
        private long value;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder operator(Operator operator) {
            this.operator = operator;
            return this;
        }

        /**
         * Defaults to 0 when never called, since the field is a primitive long.
         */
        public Builder value(long value) {
            this.value = value;
            return this;
        }

        public Filter build() {
            return new Filter(this);
        }
    }

    @Deprecated
    public Filter() {
    }

    public Filter(Builder builder) {
        this.type = builder.type;
        this.operator = builder.operator;
        this.value = builder.value;
    }

    public Type getType() {
        return type;
    }

    public Operator getOperator() {
        return operator;
    }

    public long getValue() {
        return value;
    }
}
