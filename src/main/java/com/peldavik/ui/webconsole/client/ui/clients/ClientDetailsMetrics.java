/*
 * Holds a start timestamp and seven lists of TopInfo, one per metric. Each list is created only on
 * its first add, so its getter returns null until a value has been added for that metric. Callers
 * must therefore treat null as "no entries". Values are appended in call order, and the getters
 * return the stored list itself, not a copy.
 */
package com.peldavik.ui.webconsole.client.ui.clients;

import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of top metrics of a client, starting at a point in time.
 */
public class ClientDetailsMetrics {

    /**
     * Stored and returned exactly as set; no conversion or check is applied.
     */
    private long startTimestampMs;
    private List<TopInfo> topOpensPerSecList;
    private List<TopInfo> topCreatesPerSecList;
    private List<TopInfo> topDeletesPerSecList;
    private List<TopInfo> topStatsPerSecList;
    private List<TopInfo> topReaddirsPerSecList;
    private List<TopInfo> topIopsList;
    private List<TopInfo> topThroughputBytesPerSecList;

    public long getStartTimestampMs() {
        return startTimestampMs;
    }
    
    public void setStartTimestampMs(long startTimestampMs) {
        this.startTimestampMs = startTimestampMs;
    }

    /**
     * Returns the live list, so changes made by a caller are visible here. The result is null
     * until addTopOpensPerSec has been called at least once.
     */
    public List<TopInfo> getTopOpensPerSecList() {
        return topOpensPerSecList;
    }

    /**
     * Creating the list here is what turns a null getter result into a non-empty list. Duplicates
     * are kept.
     */
    public void addTopOpensPerSec(TopInfo topNeighbor) {
        if (topOpensPerSecList == null) {
            topOpensPerSecList = new ArrayList<>();
        }
        topOpensPerSecList.add(topNeighbor);
    }

    public List<TopInfo> getTopCreatesPerSecList() {
        return topCreatesPerSecList;
    }

    /**
     * Follows the same lazy pattern as the opens list; the creates list stays null until its first
     * add.
     */
    public void addTopCreatesPerSec(TopInfo topNeighbor) {
        if (topCreatesPerSecList == null) {
            topCreatesPerSecList = new ArrayList<>();
        }
        topCreatesPerSecList.add(topNeighbor);
    }

    public List<TopInfo> getTopDeletesPerSecList() {
        return topDeletesPerSecList;
    }

    public void addTopDeletesPerSec(TopInfo topNeighbor) {
        if (topDeletesPerSecList == null) {
            topDeletesPerSecList = new ArrayList<>();
        }
        topDeletesPerSecList.add(topNeighbor);
    }

    public List<TopInfo> getTopStatsPerSecList() {
        return topStatsPerSecList;
    }

    public void addTopStatsPerSec(TopInfo topNeighbor) {
        if (topStatsPerSecList == null) {
            topStatsPerSecList = new ArrayList<>();
        }
        topStatsPerSecList.add(topNeighbor);
    }

    public List<TopInfo> getTopReaddirsPerSecList() {
        return topReaddirsPerSecList;
    }

    public void addTopReaddirsPerSec(TopInfo topNeighbor) {
        if (topReaddirsPerSecList == null) {
            topReaddirsPerSecList = new ArrayList<>();
        }
        topReaddirsPerSecList.add(topNeighbor);
    }

    /**
     * Returns null until addTopIops has been called, not an empty list.
     */
    public List<TopInfo> getTopIopsList() {
        return topIopsList;
    }

    public void addTopIops(TopInfo topNeighbor) {
        if (topIopsList == null) {
            topIopsList = new ArrayList<>();
        }
        topIopsList.add(topNeighbor);
    }

    public List<TopInfo> getTopThroughputBytesPerSecList() {
        return topThroughputBytesPerSecList;
    }

    /**
     * Same lazy creation as the other adders; each metric list is created independently.
     */
    public void addTopThroughputBytesPerSec(TopInfo topNeighbor) {
        if (topThroughputBytesPerSecList == null) {
            topThroughputBytesPerSecList = new ArrayList<>();
        }
        topThroughputBytesPerSecList.add(topNeighbor);
    }
}
