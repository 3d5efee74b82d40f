/*
 * Wraps an optional file path used to filter file policies, and hasNoFilter reports whether a
 * usable path is absent.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class FilePolicySubjectForFilter implements Serializable {

    public static class Builder {

        private String path;

        /**
         * @param path
         *            The path of the file.
         */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public FilePolicySubjectForFilter build() {
            return new FilePolicySubjectForFilter(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private String path;

    public FilePolicySubjectForFilter() {
    }

    public FilePolicySubjectForFilter(Builder builder) {
        path = builder.path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns true for null or "". A path of only spaces, such as " ", has length 1 and therefore
     * counts as a filter.
     */
    public boolean hasNoFilter() {
        return path == null || path.isEmpty();
    }

}
