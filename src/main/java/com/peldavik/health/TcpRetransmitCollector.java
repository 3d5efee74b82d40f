/*
 * Sums, per remote "ip:port", the socket counts with TCP retransmit timeouts that arrive through
 * netlink callbacks, then publishes them. startCollection asks the bridge to dump statistics,
 * moves the last results into previousStats and starts a new map. handleNetlinkStatistics adds
 * counts for each endpoint. endOfNetlinkStatistics logs and counts endpoints that newly reach 10
 * sockets, publishes the map and the run time, then clears the pending flag so the next collection
 * can start.
 */
package com.peldavik.health;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.peldavik.bridge.Bridge;
import com.peldavik.bridge.Bridge.NetlinkCallbackInterface;
import com.peldavik.foundation.Clock;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class TcpRetransmitCollector implements NetlinkCallbackInterface {

  /**
   * Starts empty, so in the first run every endpoint at or above the threshold is new and gets
   * reported.
   */
  private Map /* <String "ip:port", Double connections with RTOs> */ currentStats = Collections.emptyMap();
  private Map /* <String "ip:port", Double connections with RTOs> */ previousStats;
  /**
   * Volatile because isCollecting and startCollection may read it from a thread other than the one
   * running the callbacks.
   */
  private volatile boolean collectionPending;
  private long collectionStartTime;

  boolean startCollection() {
    if (collectionPending) {
      // Collection is in progress
      return false;
    }
    // A false result leaves collectionPending false, so a later call can try again.
    collectionPending = Bridge.triggerNetlinkStatisticsOnlyRetransmit(this);
    assert collectionPending;
    if (!collectionPending) {
      logMessage(LEVEL_ERROR, this, "Could not trigger netlink data collection");
      return false;
    }
    collectionStartTime = Clock.monotonicMillis();
    previousStats = currentStats;
    currentStats = new TreeMap<>();
    return true;
  }

  @Override
  public void handleNetlinkStatistics(String remoteIp,
                                      int remotePort,
                                      int connections,
                                      long rtoOne,
                                      long rtoTwo,
                                      long rtoThree,
                                      long rtoFour) {
    assert connections > 0;
    String key = remoteIp + ":" + remotePort;
    // The same endpoint can arrive in several callbacks and their counts add up. For example, 4
    // and then 7 gives 11.0.
    double previousCount = (double) currentStats.getOrDefault(key, 0.0);
    previousCount += (double) connections;
    currentStats.put(key, previousCount);
  }

  @Override
  public void endOfNetlinkStatistics() {
    // Analyse collected data
    Iterator itr = currentStats.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      // An endpoint is reported only when it crosses the threshold. With 12 sockets now and 8 last
      // time it is reported; with 12 last time it is not.
      if ((double) entry.getValue() >= 10.0) {
        // Report connections with RTOs on at least 10 sockets
        double previousCount = (double) previousStats.getOrDefault(entry.getKey(), 0.0);
        if (previousCount < 10.0) {
          // If the connection was already reported in the previous run, it is not reported again
          HostMetricsCollector.tcpConnectionsWithHighRto.increment();
          logMessage(LEVEL_INFO, this,
                  "Kernel reports TCP retransmit timeouts (%d) for connection with %s",
                  Math.round((double) entry.getValue()),
                  entry.getKey());
        }
      }
    }

    // The whole map is published, including endpoints below the threshold.
    HostMetricsCollector.tcpRtoCount.setValues(currentStats);
    HostMetricsCollector.netlinkRuntime.set(Clock.monotonicMillis() - collectionStartTime);

    // Cleared last, so a new collection cannot replace currentStats while this analysis is still
    // using it.
    collectionPending = false;
  }

  boolean isCollecting() {
    return collectionPending;
  }
}
