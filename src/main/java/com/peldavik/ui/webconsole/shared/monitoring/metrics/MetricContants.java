/*
 * Gathers the string constants and enum lookups that name monitoring metrics: qualifier key
 * prefixes, database name prefixes, operation codes and, for each metric family, an enum whose
 * constants carry a path. Most path enums build a static map from path to constant when the enum
 * is first loaded, and their fromString reads that map, so a lookup is an exact, case-sensitive
 * string match. Two static helpers work across the enums: one collects top-list paths by testing
 * constant names for a prefix, the other tests a database name against the two registry prefixes.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Holds the qualifier keys, metric name paths and lookups used to request and match monitoring
 * metrics. Each metric enum maps a path string to a constant, and its fromString returns null for
 * a null or unknown path.
 */
public class MetricContants {
    /**
     * qualifier keys
     */
    public static final String DEVICE_ID_KEY = "device-id=";
    /**
     * Every key, like DEVICE_ID_KEY above, already ends in '=', so a qualifier is the key followed
     * directly by its value; for example HOSTNAME_KEY + "node1" gives "hostname=node1", and adding
     * another '=' would double it.
     */
    public static final String HOSTNAME_KEY = "hostname=";
    public static final String SERVICE_KEY = "service-uuid=";
    public static final String CLIENT_KEY = "client-uuid=";
    public static final String VOLUME_KEY = "volume-uuid=";
    public static final String TENANT_KEY = "tenant-uuid=";
    public static final String DB_KEY = "db=";
    public static final String OP_KEY = "op=";

    /* Used to filter for old and new registry database names. */
    public static final String DIRDB_IDENTIFIER_OLD = "dirdb";
    /**
     * isRegistryDatabase tests both identifiers with startsWith, so any name that begins with
     * either string counts, not only an exact match.
     */
    public static final String DIRDB_IDENTIFIER_NEW = "registry-db";

    /* Identifiers of metadata operations. */
    public enum OperationIdentifier {
        /**
         * The constant name and the operation code differ, e.g. DELETE carries "unlink" and STAT
         * carries "getattr"; fromString matches the code, not the constant name, so
         * fromString("DELETE") returns null.
         */
        CREATE_OPEN("open"),
        CREATEDIR("mkdir"),
        RENAME("rename"),
        DELETE("unlink"),
        STAT("getattr"),
        CHMOD_SETTIME("setattr"),
        READDIR("readdir"),
        RESOLVE_NAME("lookup"),
        /**
         * OTHER is returned only for the literal code "other"; an unrecognized code yields null
         * from fromString, not OTHER.
         */
        OTHER("other");
        private String value;

        OperationIdentifier(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Nullable
        public static OperationIdentifier fromString(@Nullable String v) {
            if (v == null) {
                return null;
            }

            // Linear scan over all nine constants with case-sensitive equals; the codes are
            // distinct, so at most one can match. For example "mkdir" returns CREATEDIR, while
            // "MKDIR" falls through to null.
            for (OperationIdentifier i : values()) {
                if (i.getValue().equals(v)) {
                    return i;
                }
            }
            return null;
        }
    }

    /**
     * Unlike the other path enums it has no map or fromString, so a path read back cannot be
     * turned into one of these constants here; only getValue gives the path.
     */
    public enum DeviceMetricSingleCall {
        USAGE_RATE("/device/usage_rate"),
        UNFORMATTED_DEVICES("/device/cluster_unformatted_devices");
        private final String name;

        private DeviceMetricSingleCall(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }
    }

    public enum DeviceMetric {
        DATA_READ_SCRUB("/timeseries/osd/storage/data_read_scrub"),
        DATA_READ("/timeseries/osd/storage/data_read"),
        DATA_WRITE("/timeseries/osd/storage/data_written"),
        OBJECT_LOADER_WRITE("/timeseries/data/object_loader/total_bytes_written"),
        WRITE_OPERATIONS("/timeseries/osd/storage/write_operations"),
        READ_OPERATIONS("/timeseries/osd/storage/read_operations"),
        DELETE_OPERATIONS("/timeseries/data/storage/delete_operations"),
        LATENCY_4KWRITE_OPERATIONS("/osd/storage/4k_write_latency_delta"),
        LATENCY_4KREAD_OPERATIONS("/osd/storage/4k_read_latency_delta"),
        BUSY_TIME("/timeseries/osd/storage/busy_time"),
        CURRENT_LOG_SIZE("/db/storage/current_log_size"),
        TOTAL_CHECKPOINT_SIZE("/db/checkpoint/total_checkpoints_size"),
        CURRENT_CHECKPOINT_SIZE("/db/checkpoint/current_checkpoint_size"),
        CHECKPOINT_COUNT("/db/checkpoint/checkpoint_count"),
        CHECKPOINT_BYTES_WRITTEN_RATE("/device/checkpoint_bytes_written_rate"),
        LOG_BATCHES_WRITTEN_RATE("/db/storage/log_batches_written_rate"),
        LOG_BYTES_WRITTEN_RATE("/db/storage/log_bytes_written_rate");

        /**
         * Filled once in the static block below from values(), so every constant is keyed by its
         * path. If two constants had the same path, the later one would overwrite the earlier in
         * this map.
         */
        public static final Map<String, DeviceMetric> METRICS_MAP = new HashMap<>();
        static {
            // Enum constants are built before the enum's other static fields, so the constructor
            // cannot fill METRICS_MAP (it would still be null); the static block runs once both
            // exist. values() returns constants in declaration order.
            for (DeviceMetric metric : DeviceMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private DeviceMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        /**
         * Returns null both for null input and for a path with no matching constant.
         */
        public static DeviceMetric fromString(@Nullable String value) {
            // For example "/timeseries/osd/storage/busy_time" returns BUSY_TIME, while the
            // aggregated "/timeseries/aggregated/osd/storage/busy_time_hdd" belongs to
            // DashboardMetric and returns null here.
            return value == null ? null : METRICS_MAP.get(value);
        }
    }

    public enum ServiceHostMetric {
        NUM_CORES("/services/server/num_cores"),
        OS_NAME("/services/server/os_name"),
        NUM_THREADS_PER_CORE("/services/server/num_threads_per_core"),
        NUM_SOCKETS("/services/server/num_sockets"),
        MEMORY_TOTAL("/services/server/memory_total"),
        MEMORY_SWAP_TOTAL("/services/server/memory_swap_total"),
        JAVA_VERSION("/services/server/java_version");


        public static final Map<String, ServiceHostMetric> METRICS_MAP = new HashMap<>();
        static {
            // Same map-building pattern as DeviceMetric; the seven paths here are all distinct, so
            // the map holds one entry per constant.
            for (ServiceHostMetric metric : ServiceHostMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private ServiceHostMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        public static ServiceHostMetric fromString(@Nullable String value) {
            // Exact match only: "/services/server/num_cores/" with a trailing slash returns null.
            return value == null ? null : METRICS_MAP.get(value);
        }
    }

    public enum ServiceMetric {
        RELEASE_VERSION("/services/service/release_version"),
        AVAILABLE_VERSION("/services/service/available_version"),
        INSTALLED_VERSION("/services/service/installed_version"),
        METADATA_OPERATIONS("/aggregated/service/metadata/operations_total_rate"),
        /**
         * The path "/client/version" also appears in CLIENT_LIST_METRICS, but it is not a
         * ClientMetric constant, so ClientMetric.fromString returns null for it.
         */
        CLIENT_VERSION("/client/version"),
        HEAP_MEMORY_MAX("/jvm/memory/heap_max"),
        DIRECT_MEMORY_MAX("/jvm/memory/direct_max"),
        /**
         * This uses the same path as DeviceMetric.CURRENT_CHECKPOINT_SIZE. The two enums keep
         * separate maps, so the two never collide.
         */
        CURRENT_CHECKPOINT_SIZE("/db/checkpoint/current_checkpoint_size"),
        CGROUP_MEMORY_LIMIT("/memory/cgroup_limit"),
        USER_CPU_USAGE("/service/user_cpu_time_rate"),
        SYSTEM_CPU_USAGE("/service/system_cpu_time_rate"),
        CLUSTER_UUID("/services/service/cluster_uuid");

        public static final Map<String, ServiceMetric> METRICS_MAP = new HashMap<>();
        static {
            // All twelve paths in this enum are distinct, so each constant gets its own entry; the
            // checkpoint path shared with DeviceMetric resolves to whichever enum's fromString is
            // called.
            for (ServiceMetric metric : ServiceMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private ServiceMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        public static ServiceMetric fromString(@Nullable String value) {
            return value == null ? null : METRICS_MAP.get(value);
        }
    }

    public enum ClientMetric {
        /**
         * metricsWithQualifiersValues tests the CLIENT_TOP_ prefix on these constant names, so
         * renaming one changes whether its path is collected there;
         * CLIENT_RUNNING_SINCE_LOCAL_TIMESTAMP_MS lacks the prefix and is left out.
         */
        CLIENT_RUNNING_SINCE_LOCAL_TIMESTAMP_MS("/client/running_since_local_timestamp_millis"),
        CLIENT_TOP_CREATES("/client/top_creates"),
        CLIENT_TOP_OPENS("/client/top_opens"),
        CLIENT_TOP_DELETES("/client/top_deletes"),
        CLIENT_TOP_STATS("/client/top_stats"),
        CLIENT_TOP_READDIRS("/client/top_readdir"),
        CLIENT_TOP_IOPS("/client/top_iops"),
        CLIENT_TOP_THROUGHPUT("/client/top_throughput");

        public static final Map<String, ClientMetric> METRICS_MAP = new HashMap<>();
        static {
            for (ClientMetric metric : ClientMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private ClientMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        public static ClientMetric fromString(@Nullable String value) {
            return value == null ? null : METRICS_MAP.get(value);
        }

        /**
         * Returns a fresh copy of the map's keys, so changing the list leaves the map untouched.
         * HashMap gives no fixed order, so callers must not depend on ordering.
         */
        public static List<String> getMetricNames() {
            return new ArrayList<>(METRICS_MAP.keySet());
        }

        /** The metrics that describe a client in the client list (one text value per client). */
        public static List<String> getMetricNamesForClientList() {
            // Copies CLIENT_LIST_METRICS element by element in array order, so the result holds
            // eight entries starting with "/client/status_url", and callers may change it without
            // touching the shared array. None of these paths is a ClientMetric constant, so
            // fromString returns null for each.
            List<String> names = new ArrayList<>();
            for (String name : CLIENT_LIST_METRICS) {
                names.add(name);
            }
            return names;
        }
    };

    /** The per-client text metrics of the client list, in the order the list shows them. */
    public static final String[] CLIENT_LIST_METRICS = {"/client/status_url", "/client/mount_point",
        "/client/mount_user", "/client/mounted_volume_uuid", "/client/hostname", "/client/version",
        "/client/os_name", "/client/kernel_version"};

    public enum VolumeMetric {
        /**
         * Only constant; fromString returns it for exactly
         * "/aggregated/volume/metadata/operations_total_rate" and null otherwise, including for
         * the service and tenant forms of the same path.
         */
        METADATA_OPERATIONS("/aggregated/volume/metadata/operations_total_rate");

        public static final Map<String, VolumeMetric> METRICS_MAP = new HashMap<>();
        static {
            for (VolumeMetric metric : VolumeMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private VolumeMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        public static VolumeMetric fromString(@Nullable String value) {
            return value == null ? null : METRICS_MAP.get(value);
        }
    };

    public enum TenantMetric {
        /**
         * Only constant; its path differs from the volume one only in the "tenant" segment, so
         * each enum resolves only its own form.
         */
        METADATA_OPERATIONS("/aggregated/tenant/metadata/operations_total_rate");

        public static final Map<String, TenantMetric> METRICS_MAP = new HashMap<>();
        static {
            for (TenantMetric metric : TenantMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private TenantMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        public static TenantMetric fromString(@Nullable String value) {
            return value == null ? null : METRICS_MAP.get(value);
        }
    }

    /* Available metrics for dashboard cards */
    public enum DashboardMetric {
        /**
         * Several dashboard paths are aggregated forms of DeviceMetric paths, e.g.
         * "/timeseries/aggregated/osd/storage/data_read" here against
         * "/timeseries/osd/storage/data_read" there, so neither enum's fromString resolves the
         * other's paths.
         */
        DISK_THROUGHPUT_READ("/timeseries/aggregated/osd/storage/data_read"),
        DISK_THROUGHPUT_WRITE("/timeseries/aggregated/osd/storage/data_written"),
        IOPS_READ("/timeseries/aggregated/osd/storage/read_operations"),
        IOPS_WRITE("/timeseries/aggregated/osd/storage/write_operations"),
        DATA_DEVICE_HDD_CAPACITY("/device/total_capacity_data_hdd"),
        DATA_DEVICE_SSD_CAPACITY("/device/total_capacity_data_ssd"),
        DATA_DEVICE_HDD_USAGE("/device/total_usage_data_hdd"),
        DATA_DEVICE_SSD_USAGE("/device/total_usage_data_ssd"),
        DATA_DEVICE_HDD_USAGE_CHANGE_RATE("/device/total_usage_data_hdd_rate"),
        DATA_DEVICE_SSD_USAGE_CHANGE_RATE("/device/total_usage_data_ssd_rate"),
        DATA_DEVICE_CAPACITY("/device/total_capacity_data"),
        DATA_DEVICE_USAGE("/device/total_usage_data"),
        METADATA_DEVICE_CAPACITY("/device/total_capacity_metadata"),
        METADATA_DEVICE_USAGE("/device/total_usage_metadata"),
        METADATA_DEVICE_USAGE_CHANGE_RATE("/device/total_usage_metadata_rate"),
        BUSY_TIME_SSD("/timeseries/aggregated/osd/storage/busy_time_ssd"),
        BUSY_TIME_HDD("/timeseries/aggregated/osd/storage/busy_time_hdd"),
        DB_LOOKUPS("/timeseries/aggregated/db/lookups_from_memory"),
        DB_TRANSACTION_COMMIT("/timeseries/aggregated/db/transaction_commit"),
        DB_TRANSACTION_RETRIES("/timeseries/aggregated/metadata/transaction_collisions"),
        CHECKPOINT_THROUGHPUT("/timeseries/aggregated/db/storage/checkpoint_bytes_written"),
        CHECKPOINT_FETCHING_THROUGHPUT("/timeseries/aggregated/db/storage/fetched_checkpoint_written"),
        LOG_FETCHING_THROUGHPUT("/timeseries/aggregated/db/replication/state_fetcher_entries_processed"),
        TOTAL_LATEST_CHECKPOINT_SIZE("/timeseries/aggregated/db/checkpoint/current_checkpoint_size"),
        PAGE_FAULT_THROUGHPUT("/timeseries/aggregated/service/major_page_fault_count"),
        /**
         * The DashboardMetric paths must be unique. A duplicate would make fromString return only
         * the constant added last.
         */
        METADATA_OPERATIONS("/timeseries/aggregated/ops/metadata/operations_total"),
        /**
         * Constants whose names start with TOP_ are collected by metricsWithQualifiersValues.
         * These /global/client paths differ from ClientMetric's, e.g. TOP_IOPS is
         * "/global/client/top_iops" against CLIENT_TOP_IOPS's "/client/top_iops"; TOP_QUERIES and
         * TOP_COPYWORKER also match the prefix though their paths are not under /global/client.
         */
        TOP_IOPS("/global/client/top_iops"),
        TOP_THROUGHPUTS("/global/client/top_throughput"),
        TOP_CREATES("/global/client/top_creates"),
        TOP_OPENS("/global/client/top_opens"),
        TOP_DELETES("/global/client/top_deletes"),
        TOP_STATS("/global/client/top_stats"),
        TOP_READDIRS("/global/client/top_readdir"),
        TOP_QUERIES("/global/query/activity"),
        TOP_COPYWORKER("/global/copyworker/activity"),
        SYSTEM_THROUGHPUT("/timeseries/aggregated/osd/storage/system_throughput");

        public static final Map<String, DashboardMetric> METRICS_MAP = new HashMap<>();
        static {
            for (DashboardMetric metric : DashboardMetric.values()) {
                METRICS_MAP.put(metric.getValue(), metric);
            }
        }

        private final String name;
        private DashboardMetric(final String text) {
            this.name = text;
        }
        public String getValue() {
            return name;
        }

        public static DashboardMetric fromString(@Nullable String value) {
            return value == null ? null : METRICS_MAP.get(value);
        }
    }

    /**
     * The metrics the API polls together from the metrics service, one bundle per metric family.
     * Client metrics are read per client only: their bundle needs qualifiers.
     */
    public enum MetricBundle {
        /**
         * Bundles carry no path or lookup map; Enum.valueOf matches the exact constant name, and
         * values() and ordinal() follow this declaration order, so reordering changes ordinals.
         */
        DASHBOARD, DEVICE, SERVICE, SERVICE_HOST, VOLUME, TENANT, CLIENT_DETAILS_BY_QUALIFIER,
        UNFORMATTED_DEVICE
    }

    /**
     * The top lists: each sample is one qualifier/value pair of the list (a client, volume, ...),
     * so all samples of such a metric are kept instead of the last one.
     */
    public static List<String> metricsWithQualifiersValues() {
        // Builds a new list on each call: dashboard paths first, then client paths, each group in
        // declaration order, giving 9 then 7 entries, the first being "/global/client/top_iops"
        // from TOP_IOPS. The test uses name(), the Java constant name, so changing a path never
        // affects membership.
        List<String> names = new ArrayList<>();
        for (DashboardMetric metric : DashboardMetric.values()) {
            if (metric.name().startsWith("TOP_")) {
                names.add(metric.getValue());
            }
        }
        for (ClientMetric metric : ClientMetric.values()) {
            if (metric.name().startsWith("CLIENT_TOP_")) {
                names.add(metric.getValue());
            }
        }
        return names;
    }

    /**
     * @return true if database name corresponds to a registry-database.
     */
    public static boolean isRegistryDatabase(String databaseName) {
        // Null and empty names return false before startsWith runs. For example "dirdb_1" and
        // "registry-db" return true, while "old-dirdb" returns false because only the start is
        // checked, and the match is case-sensitive.
        return !Strings.isNullOrEmpty(databaseName)
                && (databaseName.startsWith(DIRDB_IDENTIFIER_OLD)
                    || databaseName.startsWith(DIRDB_IDENTIFIER_NEW));
    }
}
