package com.peldavik.data.localstore;

import java.io.IOException;

/** A file on the device is not in the state an operation needs. */
public class StorageStateException extends IOException {
}
