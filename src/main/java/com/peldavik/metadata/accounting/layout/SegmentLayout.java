package com.peldavik.metadata.accounting.layout;

import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCDATAMODEL;

/**
 * The per-file handler of a scan of a volume's file id index: told of the session each page is read
 * in, then asked for each entry whether it takes the file (a claimed file is handed on to it).
 */
public interface SegmentLayout {

    default void beginSession(AccessSession session) {
    }

    boolean claim(long fileId, MRCDATAMODEL.FileIdIndexEntry entry);
}
