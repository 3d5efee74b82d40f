package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT;

/**
 * Hands a network test job to the connection test job stream of a service (its uuid).
 */
public interface BucketRequest {

    /**
     * Each call sends one job, and the job carries no service of its own.
     */
    void send(String service, NETWORKTESTMGMT.ConnectionTestJob job);
}
