/*
 * One test resolves the EXTERNAL_STORAGE_URL property of a remote file stub. MirroredVolume
 * overrides the two session lookups that the resolver can call for the stub's connection, and an
 * anonymous FileView supplies the stub's metadata. The expected URL is made from the registry, the
 * remote volume and the external file ID.
 */
package com.peldavik.metadata.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCQUERYRUNNER;

import org.junit.jupiter.api.Test;

/** File properties a query reports, read from a volume session. */
class PropertyResolverTest {

    /** A session whose connection 3 leads to a Peldavik location on registry r1 for volume vol-2. */
    static class MirroredVolume extends AccessSession {
        /**
         * All six constructor arguments are null except the isolation mode, NON_ISOLATED.
         */
        MirroredVolume() {
            super(null, IsolationMode.NON_ISOLATED, null, null, null, null);
        }

        /**
         * Ignores the ID it gets and always returns location "loc-1" of type PELDAVIK on registry
         * "r1".
         */
        @Override
        public GLOBALCONFIGURATION.ExternalStorageLocation getExternalStorageLocation(int volumeConnectionId) {
            return GLOBALCONFIGURATION.ExternalStorageLocation.newBuilder().setId("loc-1")
                    .setLocationType(GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.PELDAVIK)
                    .setPeldavik(GLOBALCONFIGURATION.ExternalStorageLocationPeldavik.newBuilder().addRegistry("r1"))
                    .build();
        }

        /**
         * Ignores the ID it gets and returns connection 3, an async replication source for remote
         * volume "vol-2".
         */
        @Override
        public MRCDATAMODEL.VolumeConnection getVolumeConnection(long volumeConnectionId) {
            return MRCDATAMODEL.VolumeConnection.newBuilder().setIdentifier(3)
                    .setConnectionType(MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_SOURCE)
                    .setAsyncReplicationSource(MRCDATAMODEL.AsyncReplicationSource.newBuilder()
                            .setRemoteVolumeUuid("vol-2"))
                    .build();
        }
    }

    @Test
    void theExternalUrlOfAPeldavikStubNamesTheRemoteVolume() {
        FileMetadata metadata = new FileMetadata(5L);
        // The stub points through connection 3 to external file 7.
        metadata.setRemoteFileStub(MRCDATAMODEL.RemoteFileStub.newBuilder().setVolumeConnectionId(3)
                .setExternalFileId(7L).build());
        // Only the file ID and metadata are filled in; the inode and error are null.
        FileView stub = new FileView() {
            public long getFileId() {
                return 5L;
            }

            public InodeMetadata getInodeMetadata() {
                return null;
            }

            public FileMetadata getFileMetadata() {
                return metadata;
            }

            public MRCDATAMODEL.FileErrorDetails getFileError() {
                return null;
            }
        };
        assertEquals("peldavik://r1/vol-2/7", new PropertyResolver(new PathResolver()).getStringProperty(
                MRCQUERYRUNNER.QueryProperty.EXTERNAL_STORAGE_URL, null, stub, new MirroredVolume()));
    }
}
