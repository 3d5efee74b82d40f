package com.peldavik.data.metadata;

import java.nio.file.Path;
import java.util.function.Predicate;

/** Accepts the shard folders of a device (see {@link DeviceDirectory}). */
class DefaultPathFilter implements Predicate<Path> {

    @Override
    public boolean test(Path path) {
        // Only two-hex-digit names pass, so device.data and other files in the device folder are
        // skipped.
        return DeviceDirectory.isShardName(path.getFileName().toString());
    }
}
