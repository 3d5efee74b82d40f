package com.peldavik.client;

import java.io.File;

/** Helpers for the client's slash-separated paths. */
final class PathUtil {

    private PathUtil() {
    }

    /** The last component of a path: "/a/b/c" gives "c", "/" gives "". */
    static String getFileName(String path) {
        // A path with no separator is returned whole, since lastIndexOf then gives -1.
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }
}
