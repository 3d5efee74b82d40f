/*
 * Describes a prefetch rule as a regex over file names plus the index of a match group. Both
 * values are optional and set through the Builder, and toBuilder lets a caller start a modified
 * copy from an existing policy.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class FilePrefetchPolicy implements Serializable {

    public static class Builder {

        private String fileNameRegex;
        private Integer regexMatchIndex;

        /**
         * @param fileNameRegex
         *            A regex that is matched against file names.
         */
        public Builder fileNameRegex(String fileNameRegex) {
            this.fileNameRegex = fileNameRegex;
            return this;
        }

        /**
         * @param regexMatchIndex
         *            The index of the group in the file name regex match that
         *            is used.
         */
        public Builder regexMatchIndex(Integer regexMatchIndex) {
            this.regexMatchIndex = regexMatchIndex;
            return this;
        }

        public FilePrefetchPolicy build() {
            return new FilePrefetchPolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private String fileNameRegex;
    private Integer regexMatchIndex;

    public FilePrefetchPolicy() {
    }

    public FilePrefetchPolicy(Builder builder) {
        fileNameRegex = builder.fileNameRegex;
        regexMatchIndex = builder.regexMatchIndex;
    }

    public String getFileNameRegex() {
        return fileNameRegex;
    }

    public Integer getRegexMatchIndex() {
        return regexMatchIndex;
    }

    /**
     * An unset index reads as 0, and an index of 2 reads as 2.
     */
    public int getRegexMatchIndexAsPrimitive() {
        return regexMatchIndex == null ? 0 : regexMatchIndex;
    }

    /**
     * Copies both fields into a fresh builder, so changing that builder and building again leaves
     * this policy untouched. A null field is copied as null.
     */
    public Builder toBuilder() {
        return new Builder().fileNameRegex(fileNameRegex).regexMatchIndex(regexMatchIndex);
    }

}
