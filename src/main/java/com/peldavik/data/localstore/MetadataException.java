package com.peldavik.data.localstore;

import java.io.IOException;

/** The persisted metadata of a file could not be read or written. */
public class MetadataException extends IOException {
}
