package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.publisher.StreamListener;

/**
 * Listens to the volume table and hands each change to the volume mapping stream of the volume
 * registry.
 */
class VolumeStreamListener implements StreamListener, UpdateListener.TableListener {
    private final VolumeRegistryService registry;

    VolumeStreamListener(VolumeRegistryService registry) {
        this.registry = registry;
    }

    @Override
    public void onTableChanged(DIRDATAMODEL.TableHandle table) {
        // Any table change republishes all volume mappings; which table changed is not used.
        onRecordsChanged();
    }

    @Override
    public void onRecordsChanged() {
        // Both listener paths end here, so a record change and a table change have the same
        // effect.
        registry.mappingStreamer.publishMappings();
    }
}
