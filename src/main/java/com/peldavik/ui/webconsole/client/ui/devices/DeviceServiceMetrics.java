/*
 * Holds per-device metrics for one service kind, metadata or registry, built through the nested
 * Builder. The Builder reads database-qualified SystemMetric values and keeps only databases that
 * belong to its content type. It groups checkpoint size, current size and count into one
 * CheckpointMetrics per database, lists log sizes by database, and takes single values for three
 * write rates. build hands these to the outer object, which exposes them through getters.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class of metrics that can be queried for either metadata or registry
 * instance on a device.
 */
public class DeviceServiceMetrics {

    /**
     * Checkpoint figures for one database; a field whose metric was never reported stays 0.0,
     * because the Builder fills each field from a separate metric.
     */
    public static class CheckpointMetrics {
        private String databaseId;
        private double totalCheckpointSize;
        private double currentCheckpointSize;
        private double checkpointCount;

        public CheckpointMetrics(String databaseId) {
            this.databaseId = databaseId;
        }

        public String getDatabaseId() {
            return databaseId;
        }

        public double getTotalCheckpointSize() {
            return totalCheckpointSize;
        }

        public double getCurrentCheckpointSize() {
            return currentCheckpointSize;
        }

        public double getCheckpointCount() {
            return checkpointCount;
        }

        public void setDatabaseId(String databaseId) {
            this.databaseId = databaseId;
        }

        public void setTotalCheckpointSize(double totalCheckpointSize) {
            this.totalCheckpointSize = totalCheckpointSize;
        }

        public void setCurrentCheckpointSize(double currentCheckpointSize) {
            this.currentCheckpointSize = currentCheckpointSize;
        }

        public void setCheckpointCount(double checkpointCount) {
            this.checkpointCount = checkpointCount;
        }
    }

    /**
     * Collects one side's metrics; the type fixed at construction decides which databases every
     * add method keeps.
     */
    public static class Builder {
        /**
         * Keyed by database ID so the three checkpoint metrics for one database land in the same
         * CheckpointMetrics; created on first use and left null when no entry qualifies.
         */
        private Map<String, CheckpointMetrics> dbByCheckpointMetricMap;
        /**
         * Log sizes keep one entry per matching qualifier, appended in arrival order, so the same
         * database can appear more than once.
         */
        private List<IdAndValue<Double>> logSizeList;
        private double checkpointBytesWriteRate;
        private double logBatchesWriteRate;
        private double logBytesWriteRate;
        private DeviceContent.ContentType type;

        public Builder(DeviceContent.ContentType type) {
            this.type = type;
        }

       /**
        * Each qualifier containing db= yields a database ID as element 1 of splitting on db=, so
        * db=meta1 gives meta1. Databases rejected by isDatabaseOfType are skipped, and a later
        * value for the same database overwrites an earlier one.
        */
       public Builder addTotalCheckpointSize(SystemMetric metric) {
           if (metric != null && metric.getQualifiersValues() != null) {
               for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                   // Values without qualifiers cannot be tied to a database and are ignored.
                   if (qualifiersValue.getQualifiers() == null) {
                       continue;
                   }

                   for (String qualifier : qualifiersValue.getQualifiers()) {
                       if (qualifier.contains("db=")) {
                           String dbId = qualifier.split("db=")[1];
                           if (!isDatabaseOfType(type, dbId)) {
                               continue;
                           }

                           // The map is created only when a matching database is found, which
                           // leaves checkpointMetrics null in the built object when none matched.
                           if (dbByCheckpointMetricMap == null) {
                               dbByCheckpointMetricMap = new HashMap<>();
                           }
                           CheckpointMetrics checkpointMetrics = dbByCheckpointMetricMap.get(dbId);
                           if (checkpointMetrics == null) {
                               checkpointMetrics = new CheckpointMetrics(dbId);
                               dbByCheckpointMetricMap.put(dbId, checkpointMetrics);
                           }
                           checkpointMetrics.setTotalCheckpointSize(qualifiersValue.getValue());

                       }
                   }
               }
           }
           return this;
        }

        /**
         * Same parsing and filtering as addTotalCheckpointSize, but fills the current checkpoint
         * size of each database entry.
         */
        public Builder addCurrentCheckpointSize(SystemMetric metric) {
            if (metric != null && metric.getQualifiersValues() != null) {
                for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                    if (qualifiersValue.getQualifiers() == null) {
                        continue;
                    }

                    for (String qualifier : qualifiersValue.getQualifiers()) {
                        if (qualifier.contains("db=")) {
                            String dbId = qualifier.split("db=")[1];
                            if (!isDatabaseOfType(type, dbId)) {
                                continue;
                            }

                            if (dbByCheckpointMetricMap == null) {
                                dbByCheckpointMetricMap = new HashMap<>();
                            }
                            CheckpointMetrics checkpointMetrics = dbByCheckpointMetricMap.get(dbId);
                            if (checkpointMetrics == null) {
                                checkpointMetrics = new CheckpointMetrics(dbId);
                                dbByCheckpointMetricMap.put(dbId, checkpointMetrics);
                            }
                            checkpointMetrics.setCurrentCheckpointSize(qualifiersValue.getValue());
                        }
                    }
                }
            }
            return this;
        }

        /**
         * Same parsing and filtering, filling the checkpoint count, which is stored as a double
         * like the other values.
         */
        public Builder addCheckpointCount(SystemMetric metric) {
            if (metric != null && metric.getQualifiersValues() != null) {
                for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                    if (qualifiersValue.getQualifiers() == null) {
                        continue;
                    }

                    for (String qualifier : qualifiersValue.getQualifiers()) {
                        if (qualifier.contains("db=")) {
                            String dbId = qualifier.split("db=")[1];
                            if (!isDatabaseOfType(type, dbId)) {
                                continue;
                            }

                            if (dbByCheckpointMetricMap == null) {
                                dbByCheckpointMetricMap = new HashMap<>();
                            }
                            CheckpointMetrics checkpointMetrics = dbByCheckpointMetricMap.get(dbId);
                            if (checkpointMetrics == null) {
                                checkpointMetrics = new CheckpointMetrics(dbId);
                                dbByCheckpointMetricMap.put(dbId, checkpointMetrics);
                            }
                            checkpointMetrics.setCheckpointCount(qualifiersValue.getValue());
                        }
                    }
                }
            }
            return this;
        }

        /**
         * Same database filtering as the checkpoint methods, but each match is appended as an ID
         * and value pair instead of merged per database.
         */
        public Builder addCurrentLogSize(SystemMetric metric) {
            if (metric != null && metric.getQualifiersValues() != null) {
                for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                    if (qualifiersValue.getQualifiers() == null) {
                        continue;
                    }

                    for (String qualifier : qualifiersValue.getQualifiers()) {
                        if (qualifier.contains("db=")) {
                            String dbId = qualifier.split("db=")[1];
                            if (!isDatabaseOfType(type, dbId)) {
                                continue;
                            }

                            if (logSizeList == null) {
                                logSizeList = new ArrayList<>();
                            }
                            logSizeList.add(new IdAndValue<>(dbId, qualifiersValue.getValue()));
                        }
                    }
                }
            }
            return this;
        }

        /**
         * The rate is reset to 0 first, so a null metric or an empty values list clears a rate set
         * earlier instead of keeping it; only the first element of the values list is used.
         */
        public Builder checkpointBytesWriteRate(SystemMetric metric) {
            this.checkpointBytesWriteRate = 0;
            if (metric != null && metric.getValuesList() != null && !metric.getValuesList().isEmpty()) {
                this.checkpointBytesWriteRate = metric.getValuesList().get(0);
            }
            return this;
        }

        /**
         * Follows the same reset-then-first-value rule as checkpointBytesWriteRate, as does
         * logBytesWriteRate below.
         */
        public Builder logBatchesWriteRate(SystemMetric metric) {
            this.logBatchesWriteRate = 0;
            if (metric != null && metric.getValuesList() != null && !metric.getValuesList().isEmpty()) {
                this.logBatchesWriteRate = metric.getValuesList().get(0);
            }
            return this;
        }

        public Builder logBytesWriteRate(SystemMetric metric) {
            this.logBytesWriteRate = 0;
            if (metric != null && metric.getValuesList() != null && !metric.getValuesList().isEmpty()) {
                this.logBytesWriteRate = metric.getValuesList().get(0);
            }
            return this;
        }

        public DeviceServiceMetrics build() {
            return new DeviceServiceMetrics(this);
        }

        /**
         * METADATA_DEVICE accepts non-empty IDs that MetricContants.isRegistryDatabase rejects,
         * DIR_DEVICE accepts the non-empty IDs it accepts, and any other type accepts none, so a
         * builder of another type never collects checkpoint or log entries.
         */
        private static boolean isDatabaseOfType(DeviceContent.ContentType type, String databaseId) {
            if (type == DeviceContent.ContentType.METADATA_DEVICE) {
                return !Strings.isNullOrEmpty(databaseId) && !MetricContants.isRegistryDatabase(databaseId);
            } else if (type == DeviceContent.ContentType.DIR_DEVICE) {
                return !Strings.isNullOrEmpty(databaseId) && MetricContants.isRegistryDatabase(databaseId);
            } else {
                return false;
            }
        }
    }


    private DeviceContent.ContentType type;
    private Collection<CheckpointMetrics> checkpointMetrics;
    private Collection<IdAndValue<Double>> logSizeList;
    private double checkpointBytesWriteRate;
    private double logBatchesWriteRate;
    private double logBytesWriteRate;

    public DeviceServiceMetrics(Builder builder) {
        this.type = builder.type;
        // HashMap.values() is a live view, so this object shares the builder's map: entries added
        // to the builder after build appear here too, and iteration order is not defined.
        this.checkpointMetrics = builder.dbByCheckpointMetricMap == null ? null :builder.dbByCheckpointMetricMap.values();
        // The list is shared by reference rather than copied.
        this.logSizeList = builder.logSizeList;
        this.checkpointBytesWriteRate = builder.checkpointBytesWriteRate;
        this.logBatchesWriteRate = builder.logBatchesWriteRate;
        this.logBytesWriteRate = builder.logBytesWriteRate;
    }

    public DeviceContent.ContentType getType() {
        return type;
    }

    /**
     * Null, not empty, when no database of this type was reported; the same holds for
     * getLogSizeList.
     */
    public Collection<CheckpointMetrics> getCheckpointMetrics() {
        return checkpointMetrics;
    }

    public Collection<IdAndValue<Double>> getLogSizeList() {
        return logSizeList;
    }

    /**
     * Rates read 0 when the metric was missing or had no values.
     */
    public double getCheckpointBytesWriteRate() {
        return checkpointBytesWriteRate;
    }

    public double getLogBatchesWriteRate() {
        return logBatchesWriteRate;
    }

    public double getLogBytesWriteRate() {
        return logBytesWriteRate;
    }
}
