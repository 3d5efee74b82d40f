package com.peldavik.data.localstore;

import java.io.IOException;

/** An operation on the files of a device failed. */
public class StorageException extends IOException {
}
