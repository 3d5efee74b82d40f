package com.peldavik.registry.publisher;

/**
 * Told after the records a stream carries changed, so that the stream's subscribers get them.
 */
public interface StreamListener {

    /**
     * Carries no records; the listener reads the changed ones itself.
     */
    void onRecordsChanged();
}
