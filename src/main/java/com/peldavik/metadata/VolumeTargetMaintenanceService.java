/*
 * Wraps the maintenance RPC handler so that starting, querying and stopping a task each first
 * flush the volume named by the RPC target, and only then delegate to the wrapped handler. On all
 * three calls the flush comes first, so the wrapped handler runs only after flushVolume has
 * returned.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.RpcHandlerWrapper;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.rpc.RpcContext;

class VolumeTargetMaintenanceService extends RpcHandlerWrapper {
    private final VolumeManager maintenance;

    VolumeTargetMaintenanceService(StatusComponentWrapper status,
            VolumeManager maintenance) {
        super(status);
        this.maintenance = maintenance;
    }

    @Override
    public void startTask(MAINTENANCE.StartTaskRequest req, RpcContext ctx) {
        flushTargetVolume(ctx);
        super.startTask(req, ctx);
    }

    @Override
    public void queryTask(MAINTENANCE.QueryTaskRequest req, RpcContext ctx) {
        flushTargetVolume(ctx);
        super.queryTask(req, ctx);
    }

    @Override
    public void stopTask(MAINTENANCE.StopTaskRequest req, RpcContext ctx) {
        flushTargetVolume(ctx);
        super.stopTask(req, ctx);
    }

    /**
     * The prefix is compared against the raw target bytes, so the check is byte-exact and
     * case-sensitive.
     */
    private static final ByteString VOLUME_PREFIX
            = ByteString.copyFromUtf8("volume:");

    /**
     * The context is left unchanged. Only the UUID after the prefix is flushed,
     * for example "volume:abc" flushes "abc". Targets without the prefix are skipped.
     */
    private void flushTargetVolume(RpcContext ctx) {
        if (ctx.getRpcTargetBytes().startsWith(VOLUME_PREFIX)) {
            ByteString volumeUuid = ctx.getRpcTargetBytes()
                    .substring(VOLUME_PREFIX.size());
            maintenance.flushVolume(volumeUuid);
        }
    }
}
