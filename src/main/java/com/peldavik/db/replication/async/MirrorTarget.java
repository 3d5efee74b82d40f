package com.peldavik.db.replication.async;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcChannel;

/**
 * The source volume a mirror subscription replicates from: its database (the volume uuid), the
 * device serving it and the channels to that device.
 */
public interface MirrorTarget {

    /** The uuid of the source volume, which is also the name of its database. */
    String getVolumeUuid();

    /** The device currently serving the source database. */
    long getTargetDeviceId() throws ErrorResponseException;

    /**
     * The id comes from getTargetDeviceId(). Fails with ErrorResponseException when no channel to
     * that device can be had.
     */
    RpcChannel getChannel(long targetDeviceId) throws ErrorResponseException;

    ChannelFactory getChannelFactory();

    /** Forgets the cached device and channels, so the next use looks them up again. */
    void reset();

    void close();

    boolean isClosed();
}
