package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER;

/**
 * Operations that a copy location offers for per-file copying and temp file handling.
 */
public interface CopyLocationService {
    void copyFileById(long fileId, Callback callback);

    void reset(Callback callback);

    COPYWORKER.CopyLocation buildCopyLocation(FileInfo fileInfoRef);

    void copyChunk(FileInfo fileInfoRef, int index, Callback callback);

    void createTmpFile(FileInfo fileInfoRef, Callback callback);

    void commitCopy(FileInfo fileInfoRef, Callback callback);

    void deleteTmp(int chunkSize, Callback callback);
}
