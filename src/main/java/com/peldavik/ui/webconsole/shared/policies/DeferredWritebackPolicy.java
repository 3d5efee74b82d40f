/*
 * Holds one optional limit, in seconds, on how long a file's writeback may be deferred after the
 * file is closed. The nested Builder sets the limit and the Builder-taking constructor copies it
 * into the policy, which reads it back either boxed or as a primitive.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class DeferredWritebackPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class Builder {

        /**
         * Stays null until the setter is called, and the policy reads null as "not set".
         */
        private Long deferWritebackAfterCloseUpToS;

        /**
         * @param deferWritebackAfterCloseUpToS
         *            The number of seconds for which the writeback of a file
         *            may be deferred after the file has been closed.
         */
        public Builder deferWritebackAfterCloseUpToS(Long deferWritebackAfterCloseUpToS) {
            this.deferWritebackAfterCloseUpToS = deferWritebackAfterCloseUpToS;
            return this;
        }

        public DeferredWritebackPolicy build() {
            return new DeferredWritebackPolicy(this);
        }

    }

    private Long deferWritebackAfterCloseUpToS;

    public DeferredWritebackPolicy() {
    }

    public DeferredWritebackPolicy(Builder builder) {
        deferWritebackAfterCloseUpToS = builder.deferWritebackAfterCloseUpToS;
    }

    public Long getDeferWritebackAfterCloseUpToS() {
        return deferWritebackAfterCloseUpToS;
    }

    /**
     * Maps an unset limit to 0. A policy built without the setter reports 0 seconds, while one
     * built with 30L reports 30.
     */
    public long getDeferWritebackAfterCloseUpToSAsPrimitive() {
        return deferWritebackAfterCloseUpToS == null ? 0 : deferWritebackAfterCloseUpToS;
    }

}
