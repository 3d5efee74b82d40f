package com.peldavik.common.queryengine;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.rpc.ChannelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The file statistics report of all files of a set of volumes: those of the given tenants and
 * volumes (all volumes when both are empty).
 */
public class VolumeAnalysisQuery extends ReportQuery {

    private final Set<String> tenants;
    private final Set<String> volumes;

    public VolumeAnalysisQuery(ChannelFactory channelFactory, QueryQueue queue,
            Set<String> tenants, Set<String> volumes) {
        super(channelFactory, queue);
        this.tenants = tenants;
        this.volumes = volumes;
    }

    @Override
    String getTitle() {
        return "Volume analysis";
    }

    @Override
    String getQueryText() {
        return "";
    }

    @Override
    protected List<String> selectVolumes() {
        // Without tenants the request names just the given volumes; an empty volume set leaves its
        // uuid list empty.
        if (tenants.isEmpty()) {
            return uuidsOf(listVolumes(DIRVOLUMES.GetVolumesRequest.newBuilder()
                    .addAllUuid(volumes)
                    .build()));
        }
        // A volume is analyzed when its tenant or the volume itself is named.
        List<String> selected = new ArrayList<>();
        // All volumes are listed and filtered here, so one volume matching both a tenant and a
        // uuid is added only once.
        for (DIRVOLUMES.RegisteredVolume volume
                : listVolumes(DIRVOLUMES.GetVolumesRequest.getDefaultInstance())) {
            if (tenants.contains(volume.getTenantDomain()) || volumes.contains(volume.getUuid())) {
                selected.add(volume.getUuid());
            }
        }
        return selected;
    }

    @Override
    protected MRCQUERYRUNNER.QueryRequest.Builder buildRequest(String volumeUuid) {
        // Same request for every volume: the file id index with no filter, so every file counts;
        // the uuid is not used.
        return buildRequest(MRCQUERYRUNNER.QueryIndex.FILE_ID_INDEX,
                MRCQUERYRUNNER.QueryFilter.getDefaultInstance());
    }
}
