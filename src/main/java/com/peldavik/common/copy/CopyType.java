package com.peldavik.common.copy;

/** What a copy job does: copy or move files, recode them in place, or copy to or from a cloud. */
public enum CopyType {
    /**
     * Reordering the constants changes their ordinal() values and compareTo order.
     */
    COPY,
    MOVE,
    RECODE,
    CLOUD_TO_PELDAVIK,
    PELDAVIK_TO_CLOUD
}
