/*
 * Transaction body that resolves a destination's external storage location for
 * CopyTaskFactory.resolveJob. It passes results back through one-element arrays: the location in
 * locations[0] and an int id from getOrCreateExternalLocationId in resultCode[0]. The location is
 * checked for existence, for not being deleted and for an S3 or Azure part before the id is
 * fetched and the transaction committed.
 */
package com.peldavik.copy;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.protobuf.ByteString;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.TransactionBody;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.rpc.ErrorResponses;

class LocationCheckCallback implements TransactionBody {

    final CopyTaskFactory owner;
    final GLOBALCONFIGURATION.ExternalStorageLocation[] locations;
    final ByteString locationId;
    final CopyJobInfo jobLog;
    final int[] resultCode;

    LocationCheckCallback(final CopyTaskFactory copyTaskFactory,
            final GLOBALCONFIGURATION.ExternalStorageLocation[] resultLocation, final ByteString externalLocationId,
            final CopyJobInfo jobInfo, final int[] resultReplicaCount) {
        owner = copyTaskFactory;
        locations = resultLocation;
        locationId = externalLocationId;
        jobLog = jobInfo;
        resultCode = resultReplicaCount;
    }

    @Override
    public Void execute(final AccessSession access) {
        locations[0] = access.getExternalStorageLocationByUuid(locationId);
        ErrorResponses.checkArgument(locations[0] != null, "Unknown external storage location %s for %s",
                new Object[] { locationId.toStringUtf8(), jobLog.getDestination() });

        // Count accesses to deleted external locations.
        if (locations[0].getDeleted()) {
            CopyScheduler.deletedLocationAccessMetric.counter("external-location-id=" + locations[0].getId()).increment();
        }
        // A location whose deleted field is unset passes this check.
        ErrorResponses.checkArgument(!locations[0].hasDeleted() || !locations[0].getDeleted(),
                "External location with id %s is deleted, therefore cannot be used", new Object[] { locationId.toStringUtf8() });
        ErrorResponses.checkArgument(locations[0].hasS3() || locations[0].hasAzure(),
                "Push data task requires S3 or Azure external location. Given external location id %s is not a S3 or Azure external location id.",
                new Object[] { locationId.toStringUtf8() });
        // The id is got or created only after all three checks, and the transaction is committed
        // before returning null.
        resultCode[0] = access.getOrCreateExternalLocationId(locationId);
        access.commit();
        return null;
    }
}
