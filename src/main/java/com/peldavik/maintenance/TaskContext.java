package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.metadata.accounting.layout.SegmentLayout;

import java.io.Closeable;

/**
 * Defines the interface by which a volume scan can inspect files.
 */
public interface TaskContext extends SegmentLayout, Closeable {

    void fetch(FileIdIndexRecord fileId, Callback callback);

    String describe(boolean includeBreached);

    @Override
    void close();

    /**
     * By default there is nothing to flush, so completion succeeds at once. Implementations that
     * hold pending work override this.
     */
    default void complete(Callback callback) {
        callback.onSuccess(null);
    }
}
