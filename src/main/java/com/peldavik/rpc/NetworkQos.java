/*
 * Immutable holder for three quality-of-service integers, ibTrafficClass, ibServiceLevel and
 * roceDscp, fixed at construction and read through getters.
 */
package com.peldavik.rpc;

public class NetworkQos {
    private final int ibTrafficClass;
    private final int ibServiceLevel;
    private final int roceDscp;

    /**
     * The no-argument form sets all three values to 0.
     */
    public NetworkQos() {
        ibTrafficClass = 0;
        ibServiceLevel = 0;
        roceDscp = 0;
    }

    public NetworkQos(int ibTrafficClass, int ibServiceLevel, int roceDscp) {
        this.ibTrafficClass = ibTrafficClass;
        this.ibServiceLevel = ibServiceLevel;
        this.roceDscp = roceDscp;
    }

    public int getIbTrafficClass() {
        return ibTrafficClass;
    }

    public int getIbServiceLevel() {
        return ibServiceLevel;
    }

    public int getRoceDscp() {
        return roceDscp;
    }
}
