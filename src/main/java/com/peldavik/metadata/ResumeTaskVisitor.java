package com.peldavik.metadata;

/**
 * Told when the labels a {@link LabelStore} holds have changed.
 */
public interface ResumeTaskVisitor {

    /**
     * Carries no argument: listeners learn only that labels changed, not which.
     */
    void onLabelsChanged();
}
