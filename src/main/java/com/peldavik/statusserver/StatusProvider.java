package com.peldavik.statusserver;

import java.util.List;

/**
 * A component that reports its status on the task page: rows of six cells (request target,
 * in-flight, limit, responses/s, overload-rejects/s, queue length), each row a List of Strings.
 */
public interface StatusProvider {

    /**
     * Raw type: callers cast each row to a List of Strings themselves.
     */
    List getRows();
}
