package com.peldavik.metadata.volume;

/**
 * Life cycle of a {@link VolumeBackend}: created, storage opened and indexes loaded, closed.
 */
enum VolumeState {
    INSTANTIATED,
    INITIALIZED,
    CLOSED
}
