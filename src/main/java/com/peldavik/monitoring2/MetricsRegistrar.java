/*
 * Builds the derived metrics of the monitoring system from raw metric paths. registerAll walks a
 * fixed list of paths. For each one it wraps engine selections in expression objects (windows,
 * ages, arithmetic, conditions, label filters) and passes them, with the shared databuffer, to
 * TimeSeriesMetric or ComputedMetric constructors. TimeSeriesMetric entries also get the feed
 * interval and point count, so they keep history; ComputedMetric entries get a unit and value type
 * instead. Each static helper fixes one expression shape and one naming rule, such as a
 * '/aggregated', '/global' or '/services' prefix or a '_rate' or '_delta' suffix, so one raw path
 * can feed several published names without clashing.
 */
package com.peldavik.monitoring2;

import com.google.common.base.Strings;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.ClusterReduce;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DeltaExpression;
import com.peldavik.health.values.LabelFilter;
import com.peldavik.health.values.Metric;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.health.values.WindowExpression;
import com.peldavik.proto.Metrics.MetricDescription;

import java.util.concurrent.TimeUnit;

/**
 * Holds only static constants and static methods, so nothing here needs an instance. With the
 * default values, 180 points fed every 20 s give each TimeSeriesMetric 180 × 20 = 3600 s of
 * history.
 */
public class MetricsRegistrar {

  //The time-interval in which time-series are fed with new values.
  static final TimeConstant TIMESERIES_INTERVAL
      = new TimeConstant("monitoring.timeseriesInterval", 20, TimeUnit.SECONDS);

  //The number of data points contained in the time series.
  static final IntegerConstant TIMESERIES_LENGTH
      = new IntegerConstant("monitoring.timeseriesLength", 180);

  //The time after which a reported unformatted device expires.
  public static final TimeConstant UNFORMATTED_DEVICE_EXPIRY =
      new TimeConstant("monitoring.unformattedDeviceExpireAfter", 60,
          TimeUnit.SECONDS);

  // The Time after which a client not seen is considered offline and is removed from lists,e.t.c
  public static final TimeConstant CLIENT_OFFLINE_TIMEOUT =
      new TimeConstant("monitoring.clientConsideredOffline", 6,
          TimeUnit.MINUTES);

  // The interval for refreshing the top lists made from client stats
  public static final TimeConstant TOP_LIST_REFRESH =
      new TimeConstant("monitoring.topListRefresh", 6,
          TimeUnit.MINUTES);

  // Label of the UUID of a Peldavik service.
  public static final String SERVICE_UUID_LABEL = "service-uuid";

  /**
   * Label that keys host-level values: every '/server/...' registration and the two installed and
   * available package version metrics are selected by it.
   */
  public static final String HOSTNAME_LABEL = "hostname";

  // Label of the device ID of an OSD
  public static final String DEVICE_ID_LABEL = "device-id";

  /**
   * Label that keys volume-level values, used by the async replication copy rate and by one of the
   * metadata operation breakdowns.
   */
  public static final String VOLUME_UUID_LABEL = "volume-uuid";

  /**
   * Label that keys tenant-level values; in registerAll only the metadata operation registrations
   * select by it.
   */
  public static final String TENANT_UUID_LABEL = "tenant-uuid";

  // Unique identifier for a client instance.
  public static final String CLIENT_UUID_LABEL = "client-uuid";

  //Label differentiating database series.
  private static final String DB_LABEL = "db";

  //Label of the metadata operation type.
  private static final String OP_LABEL = "op";

  //The time-window computed metrics average over
  private static final double WINDOW_SECONDS = 120;

  // One minute timewindow in seconds.
  private static final double MINUTE_SECONDS = 60d;

  // Time-window of ten minutes in seconds
  private static final double TEN_MINUTES_SECONDS = 600d;

  /**
   * Runs every registration once, in source order, against one engine and one databuffer. engine
   * is an EvalEngine, yet it is passed to helpers that declare MetricRegistry, so EvalEngine must
   * be a MetricRegistry for this to compile. globalSeries needs the EvalEngine type for
   * streamForKeys. Several raw paths are read more than once, and the helpers' prefixes and
   * suffixes keep the output names apart.
   */
  public static void registerAll(EvalEngine engine,
      ComputedMetricProvider databuffer) {

    // Per-device read bytes, published under the raw path itself as a 120 s windowed
    // TimeSeriesMetric. The next call reads the same raw path but publishes as
    // '/aggregated/osd/storage/data_read', so the two names don't collide.
    registerSeriesForLabels(engine, databuffer, "/osd/storage/data_read",
        "Data service read bytes time series",
        DEVICE_ID_LABEL);

    // Aggregated read bytes over all devices.
    registerAggregatedSeries(engine, databuffer,
       "/osd/storage/data_read", "Data service read bytes time series",
        DEVICE_ID_LABEL);

    // Scrub read bytes per device.
    registerSeriesForLabels(engine, databuffer,"/osd/storage/data_read_scrub",
        "Data service scrub read bytes time series",
        DEVICE_ID_LABEL);

    // Aggregated scrub read bytes over all devices.
    registerAggregatedSeries(engine, databuffer,
        "/osd/storage/data_read_scrub",
        "Data service scrub read bytes time series",
        DEVICE_ID_LABEL);

    // Per-device object loader bytes. The same raw path is also the right-hand operand of the
    // per-device and aggregated system throughput sums just below.
    registerSeriesForLabels(engine, databuffer,
        "/data/object_loader/total_bytes_written",
        "Bytes received by object loader",
        DEVICE_ID_LABEL);

    // Calculate the total system load induced on each device.
    registerSeriesFromKey(engine, databuffer, new MetricArithmetic(
        engine.select("/osd/storage/data_read_scrub", DEVICE_ID_LABEL),
        engine.select("/data/object_loader/total_bytes_written",
            DEVICE_ID_LABEL), ArithmeticOp.PLUS),
        "/osd/storage/system_throughput", "Total system induced IO",
        DEVICE_ID_LABEL);

    // Calculate the total system load induced on all devices.
    registerAggregatedKeySeries(engine, databuffer, new MetricArithmetic(
        engine.select("/osd/storage/data_read_scrub", DEVICE_ID_LABEL),
        engine.select("/data/object_loader/total_bytes_written",
            DEVICE_ID_LABEL), ArithmeticOp.PLUS),
        "/osd/storage/system_throughput", "Total system induced IO",
        DEVICE_ID_LABEL);

    //Busy RPC workers of metadata services divided by their main RPC worker count.
    TimeSeriesMetric serviceUtilization =(new TimeSeriesMetric(engine,
        new MetricArithmetic(new Metric(new CompositeCondition(
                new Metric(engine.select("/rpc/server/rpc_worker_busy", SERVICE_UUID_LABEL, "executor"), SERVICE_UUID_LABEL),
                MetricFilter.anyOf(engine.select("/registry/service/type", SERVICE_UUID_LABEL), new String[]{"METADATA_SERVICE"}),
                SERVICE_UUID_LABEL, ConditionOperator.AND)),
            new Metric(new CompositeCondition(
                engine.select("/rpc/server/main_rpc_worker_count", SERVICE_UUID_LABEL),
                MetricFilter.anyOf(engine.select("/registry/service/type", SERVICE_UUID_LABEL), new String[]{"METADATA_SERVICE"}),
                SERVICE_UUID_LABEL, ConditionOperator.AND))
            , ArithmeticOp.DIVIDE),
        databuffer,
        "/aggregated/metadata/utilization",
        "Metadata utilization",
        (int)TIMESERIES_INTERVAL.getInMs(), TIMESERIES_LENGTH.get()));


    // A MetricAge over the unformatted device reports, keyed by service, host and device.
    // UNFORMATTED_DEVICE_EXPIRY gives 60 s, or 60000 ms, by default, and the result is published
    // as '/device/cluster_unformatted_devices' with the STRING value type. Nothing keeps the new
    // instance, so whatever it does is done by its constructor.
    ComputedMetric unformattedDevices =
    //Unformatted devices reported by services, expiring when no longer reported
        new ComputedMetric(engine,
            new MetricAge(
        engine.select("/device/unformatted_devices", SERVICE_UUID_LABEL, HOSTNAME_LABEL, "device"), UNFORMATTED_DEVICE_EXPIRY.getInMs()),
          databuffer,
          "/device/cluster_unformatted_devices",
          MetricDescription.Unit.NO_UNIT,
          MetricDescription.ValueType.STRING,
          "Aggregated unformatted devices");


    // The per-volume copied-bytes counter is wrapped in a 120 s MetricWindow and published as
    // '/async_replication/volume/copied_bytes_rate' with BYTES unit and GAUGE type.
    ComputedMetric cowReadRate =
        new ComputedMetric(engine,
            new MetricWindow(engine.select(
              "/async_replication/volume/copied_bytes",VOLUME_UUID_LABEL),
                WINDOW_SECONDS),
            databuffer,
            "/async_replication/volume/copied_bytes_rate",
            MetricDescription.Unit.BYTES,
            MetricDescription.ValueType.GAUGE,
            "Rate of async data replication to mirrored volume in bytes per second");

    // Per-device written bytes. As with the read bytes, this series and the aggregated one below
    // share a raw path and differ only by the '/aggregated' prefix.
    registerSeriesForLabels(engine, databuffer, "/osd/storage/data_written",
        "Data service written bytes time series", DEVICE_ID_LABEL);

    //Aggregated written bytes
    registerAggregatedSeries(engine, databuffer, "/osd/storage/data_written",
        "Data service written bytes time series", DEVICE_ID_LABEL);

    // Per-device read operation counts, windowed over 120 s like the byte series.
    registerSeriesForLabels(engine, databuffer, "/osd/storage/read_operations",
        "Data service read operations time series", DEVICE_ID_LABEL);

    // Cluster-wide read operations, published as '/aggregated/osd/storage/read_operations'.
    registerAggregatedSeries(engine, databuffer, "/osd/storage/read_operations",
        "Data service read operations time series", DEVICE_ID_LABEL);

    // Per-device write operation counts under the raw path.
    registerSeriesForLabels(engine, databuffer,
        "/osd/storage/write_operations",
        "Data service write operations time series", DEVICE_ID_LABEL);

    // Aggregated counterpart of the per-device write operations above.
    registerAggregatedSeries(engine, databuffer,
        "/osd/storage/write_operations",
        "Data service write operations time series", DEVICE_ID_LABEL);

    // Delete operations are registered per device only; registerAll builds no '/aggregated' series
    // for this path.
    registerSeriesForLabels(engine, databuffer,
        "/data/storage/delete_operations",
        "Data service delete operations time series", DEVICE_ID_LABEL);

    // Database primary device as a STRING ComputedMetric keyed by the db label. It is published
    // under its raw path, with no window or expiry around the selection.
    createStringSeries(engine, databuffer,
        "/db/replication/primary_device",
        MetricDescription.Unit.NO_UNIT,
        DB_LABEL, "Database primary");

    //Metadata database retries
    registerAggregatedSeries(engine, databuffer,
        "/metadata/transaction_collisions",
        "Metdata database retries", SERVICE_UUID_LABEL);

    //Lookups from memory
    registerServiceTypeAggregate(engine, databuffer, "METADATA_SERVICE",
        "/db/lookups_from_memory", "Database lookups",
        SERVICE_UUID_LABEL, DEVICE_ID_LABEL, DB_LABEL);

    //Transaction commits
    registerServiceTypeAggregate(engine, databuffer, "METADATA_SERVICE",
        "/db/transaction_commit", "Database lookups",
        SERVICE_UUID_LABEL, DEVICE_ID_LABEL, DB_LABEL);

    //Metadata checkpoint writes
    registerServiceTypeAggregate(engine, databuffer, "METADATA_SERVICE",
        "/db/storage/checkpoint_bytes_written", "Database lookups",
        SERVICE_UUID_LABEL);

    //Metadata service checkpoint fetching from remote
    registerServiceTypeAggregate(engine, databuffer, "METADATA_SERVICE",
        "/db/storage/fetched_checkpoint_written", "Checkpoint fetching throughput",
        SERVICE_UUID_LABEL);

    //Log entries processed by the replication state fetcher
    registerServiceTypeAggregate(engine, databuffer, "METADATA_SERVICE",
        "/db/replication/state_fetcher_entries_processed",
        "Log fetching throughput operations",
        SERVICE_UUID_LABEL, DEVICE_ID_LABEL, DB_LABEL);

    // Unlike the metadata aggregates around it, this uses registerServiceTypeSeries, which adds no
    // MetricWindow, so the checkpoint size is published unwindowed as
    // '/aggregated/db/checkpoint/current_checkpoint_size'. That name differs from the per-device
    // registration of the same raw path further down.
    registerServiceTypeSeries(engine, databuffer, "METADATA_SERVICE",
        "/db/checkpoint/current_checkpoint_size",
        "Total latest checkpoint size",
        SERVICE_UUID_LABEL, DEVICE_ID_LABEL, DB_LABEL);

    // Major page faults of metadata services, windowed over 120 s and published as
    // '/aggregated/service/major_page_fault_count'.
    registerServiceTypeAggregate(engine, databuffer, "METADATA_SERVICE",
        "/service/major_page_fault_count",
        "Metadata checkpoint read",
        SERVICE_UUID_LABEL);

    // Process CPU time per minute.
    registerRateSeries(engine, databuffer, "/service/user_cpu_time",
         MINUTE_SECONDS, MetricDescription.Unit.NO_UNIT,
        "Number of seconds of user CPU time consumed by process / min",
        SERVICE_UUID_LABEL);
    // Same 60 s window as the user CPU series above, published per service as
    // '/service/system_cpu_time_rate'.
    registerRateSeries(engine, databuffer, "/service/system_cpu_time",
        MINUTE_SECONDS, MetricDescription.Unit.NO_UNIT,
        "Number of seconds of system CPU time consumed by process / min",
        SERVICE_UUID_LABEL);

    // Metadata operation counters

    // Time series of metadata op count by op type
    registerOperationSeries(OP_LABEL, "ops", engine, databuffer,
        "/metadata/operations_total", "Metadata operations time series by operations",
        SERVICE_UUID_LABEL, VOLUME_UUID_LABEL, TENANT_UUID_LABEL, OP_LABEL);

    // Rate of metadata operations by service
    registerClientRateSeries(SERVICE_UUID_LABEL, "service", engine, databuffer,
        "/metadata/operations_total", "Metadata operations time series by service",
        SERVICE_UUID_LABEL, VOLUME_UUID_LABEL, TENANT_UUID_LABEL, OP_LABEL);
    // Rate of metadata operations by volume
    registerClientRateSeries(VOLUME_UUID_LABEL, "volume", engine, databuffer,
        "/metadata/operations_total", "Metadata operations time series by volume",
        SERVICE_UUID_LABEL, VOLUME_UUID_LABEL, TENANT_UUID_LABEL, OP_LABEL);
    // Rate of metadata operations by tenant
    registerClientRateSeries(TENANT_UUID_LABEL, "tenant", engine, databuffer,
        "/metadata/operations_total", "Metadata operations time series by tenant",
        SERVICE_UUID_LABEL, VOLUME_UUID_LABEL, TENANT_UUID_LABEL, OP_LABEL);

    //Device busy time. The rate of the busy time counter is taken per device
    //and aggregated.
    registerSeriesForLabels(engine, databuffer, "/osd/storage/busy_time",
        "Device busy time (utilization) time series",
        DEVICE_ID_LABEL);

    // Passes busy time through a LabelFilter on the device label before the 120 s window and
    // publishes it as '/aggregated/osd/storage/busy_time'. The per-device series above keeps the
    // raw path as its name.
    registerLabelSeries(engine, databuffer,
        "/osd/storage/busy_time",
        "Device usage (total) busy time (utilization) time series",
        DEVICE_ID_LABEL);

    //Device busy time per hardware type.
    registerHardwareTypeBusyTime(engine, databuffer,
        "/osd/storage/busy_time",
         "SSD or NVME device usage (total) busy time (utilization) time series",
             "ssd", "SOLID_STATE_DISK");

    // Second hardware type: devices whose '/device/hardware_type' matches ROTATING_DISK, published
    // as '/aggregated/osd/storage/busy_time_hdd'. The call above gives the '_ssd' series.
    registerHardwareTypeBusyTime(engine, databuffer,
        "/osd/storage/busy_time",
         "HDD device usage (total) busy time (utilization) time series",
              "hdd", "ROTATING_DISK");

    // RPC server metrics.

    // Total incoming RPCs time series
    registerAggregatedSeries(engine, databuffer, "/rpc_server/rpcs_received",
        "RPC server rpc received time series",
        SERVICE_UUID_LABEL);

    // Total outgoing bytes time series
    registerAggregatedSeries(engine, databuffer, "/rpc_server/bytes_tx",
        "RPC server bytes tx time series",
        SERVICE_UUID_LABEL);

    // Total incoming bytes time series
    registerAggregatedSeries(engine, databuffer, "/rpc_server/bytes_rx",
        "RPC server bytes rx time series",
        SERVICE_UUID_LABEL);

    // Device metrics

    // Capacity of individual devices
    registerGaugeSeries(engine, databuffer, "/device/capacity",
        "Device capacity time series", DEVICE_ID_LABEL);

    // Utilization of individual devices
    registerGaugeSeries(engine, databuffer, "/device/usage",
        "Device usage time series", DEVICE_ID_LABEL);

    //The utilization change rate level of individual devices
    registerGaugeRateSeries(engine, databuffer, "/device/usage",
        MetricDescription.Unit.NO_UNIT,
        "Device usage change rate",
        DEVICE_ID_LABEL);

    // Object loader writes per device
    registerGaugeSeries(engine, databuffer, "/device/object_loader_bytes",
       "Device object loader time series", DEVICE_ID_LABEL);

    //Change rate of object loader bytes per device
    registerGaugeRateSeries(engine, databuffer, "/device/object_loader_bytes",
        MetricDescription.Unit.NO_UNIT,
        "Device object loader change rate",
        DEVICE_ID_LABEL);

    //Device capacity and utilization changes for the entire cluster
    //Data devices
    registerDeviceTotals(engine, databuffer, "data", "D", "hdd",
        "ROTATING_DISK");
    // Data-device totals restricted to SOLID_STATE_DISK, giving names such as
    // '/device/total_capacity_data_ssd'. The call above yields the '_hdd' names.
    registerDeviceTotals(engine, databuffer, "data", "D", "ssd",
        "SOLID_STATE_DISK");
    // Null suffix and null hardware type drop both the name suffix and the hardware condition. The
    // result is '/device/total_capacity_data', '/device/total_usage_data' and
    // '/device/total_usage_data_rate' over every device whose content type is D.
    registerDeviceTotals(engine, databuffer, "data", "D", null, null);
    //Metadata devices
    registerDeviceTotals(engine, databuffer, "metadata", "M", null, null);

    // Client metrics

    // Static metadata
    registerMetric(engine, databuffer, "/client/status_url",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "Client status URL",
        null,
        CLIENT_UUID_LABEL);
    // Client string values get a null timeout, so they expire after CLIENT_OFFLINE_TIMEOUT, 6 min
    // = 360000 ms by default. With a null prefix the published name is the raw path.
    registerMetric(engine, databuffer, "/client/mount_point",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "Client mount point",
        null, //No custom timeout
        CLIENT_UUID_LABEL);
    // Mount user per client, published as '/client/mount_user' with the same expiry as the other
    // client strings.
    registerMetric(engine, databuffer, "/client/mount_user",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "User running the client mount",
        null, //No custom timeout
        CLIENT_UUID_LABEL);
    // Mounted volume UUIDs are stored as one STRING value per client key.
    registerMetric(engine, databuffer, "/client/mounted_volume_uuid",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "UUIDs of mounted volumes",
        null, //No custom timeout
        CLIENT_UUID_LABEL);
    // The client-reported hostname is keyed by client UUID, not by HOSTNAME_LABEL, so it stays
    // separate from the '/services/server/...' host entries.
    registerMetric(engine, databuffer, "/client/hostname",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "Hostname of the machine running the client.",
        null, //No custom timeout
        CLIENT_UUID_LABEL);
    // The build version expires with the client like the other client strings.
    registerMetric(engine, databuffer, "/client/version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "Client build version",
        null,
        CLIENT_UUID_LABEL);
    // OS name per client; the server OS name further down uses the '/services' prefix and hostname
    // key instead.
    registerMetric(engine, databuffer, "/client/os_name",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "OS of client machine",
        null,
        CLIENT_UUID_LABEL);
    // Kernel string per client, same expiry rule.
    registerMetric(engine, databuffer, "/client/kernel_version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        null, null, "Kernel of client machine",
        null,
        CLIENT_UUID_LABEL);
    // The start timestamp is a GAUGE with MILLISECONDS unit, unlike the string entries above, but
    // it expires on the same client timeout.
    registerMetric(engine, databuffer,
        "/client/running_since_local_timestamp_millis",
        MetricDescription.Unit.MILLISECONDS, MetricDescription.ValueType.GAUGE,
        null, null, "Client start timestamp",
        null,
        CLIENT_UUID_LABEL);

    // Misc gauges
    registerMetric(engine, databuffer,
        "/files/current_open_files",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.COUNTER,
        null, null, "Client open files",
        null,
        CLIENT_UUID_LABEL);
    // JVM heap limit keyed by service rather than client. The expiry still falls back to
    // CLIENT_OFFLINE_TIMEOUT because timeout is null.
    registerMetric(engine, databuffer,
        "/jvm/memory/heap_max",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Service memory limit",
        null,
        SERVICE_UUID_LABEL);
    // Direct buffer limit per service, same fallback expiry.
    registerMetric(engine, databuffer,
        "/jvm/memory/direct_max",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Buffer memory limit",
        null,
        SERVICE_UUID_LABEL);
    // Cgroup memory limit per service, published as '/memory/cgroup_limit'.
    registerMetric(engine, databuffer,
        "/memory/cgroup_limit",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Cgroup memory limit",
        null,
        SERVICE_UUID_LABEL);

    // Per-client write byte rate, published as '/client/storage/bytes_written_rate'. The overall
    // value registered later under the raw name '/client/storage/bytes_written' is a separate
    // entry.
    registerExpiringRateSeries(
        engine, databuffer,
        "/client/storage/bytes_written",
        MetricDescription.Unit.BYTES, CLIENT_UUID_LABEL,
        "Current rate of bytes written by the client"
    );

    // Write operation rate per client, published as '/client/storage/write_operations_rate'.
    registerExpiringRateSeries(
        engine, databuffer,
        "/client/storage/write_operations",
        MetricDescription.Unit.NO_UNIT, CLIENT_UUID_LABEL,
        "Current rate of write operations processed by the client"
    );

    // Read byte rate per client, published as '/client/storage/bytes_read_rate'.
    registerExpiringRateSeries(
        engine, databuffer,
        "/client/storage/bytes_read",
        MetricDescription.Unit.BYTES, CLIENT_UUID_LABEL,
        "Current rate of bytes read by the client"
    );

    // Read operation rate per client, published as '/client/storage/read_operations_rate'.
    registerExpiringRateSeries(
        engine, databuffer,
        "/client/storage/read_operations",
        MetricDescription.Unit.NO_UNIT, CLIENT_UUID_LABEL,
        "Current rate of read operations processed by the client"
    );

    // Throughput is the PLUS of the 120 s windows of bytes read and bytes written per client, each
    // aged out after 6 min. It reads the raw counters, not the '_rate' entries registered above.
    registerSumSeries(
        engine, databuffer,
        "/client/storage/throughput",
        "/client/storage/bytes_read",
        "/client/storage/bytes_written",
        MetricDescription.Unit.NO_UNIT, CLIENT_UUID_LABEL,
        "Current throughput of client"
    );

    // Same shape for operation counts: read plus write operations, published as
    // '/client/storage/iops'.
    registerSumSeries(
        engine, databuffer,
        "/client/storage/iops",
        "/client/storage/read_operations",
        "/client/storage/write_operations",
        MetricDescription.Unit.NO_UNIT, CLIENT_UUID_LABEL,
        "Current IOPs of the client"
    );

    // Adds the raw byte values without a MetricWindow, so '/client/storage/bytes_transferred'
    // follows the reported values rather than a windowed one.
    registerSumSeriesUnbounded(
        engine, databuffer,
        "/client/storage/bytes_transferred",
        "/client/storage/bytes_read",
        "/client/storage/bytes_written",
        MetricDescription.Unit.NO_UNIT, CLIENT_UUID_LABEL,
        "Current number of transferred bytes of the client"
    );

    // Transaction log write metrics
    registerExpiringRateSeries(
        engine, databuffer,
        "/db/storage/log_batches_written",
        MetricDescription.Unit.NO_UNIT, SERVICE_UUID_LABEL,
        "Current rate of the transaction log writes"
    );

    // Log bytes written per service, published as '/db/storage/log_bytes_written_rate'. It expires
    // on the client offline timeout even though its key is a service label.
    registerExpiringRateSeries(
        engine, databuffer,
        "/db/storage/log_bytes_written",
        MetricDescription.Unit.BYTES, SERVICE_UUID_LABEL,
        "Current rate of the transaction log byte writes"
    );

    // Overall client stats
    registerMetric(engine, databuffer,
        "/client/storage/write_operations",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Overall write operations by the client",
        null,
        CLIENT_UUID_LABEL
    );
    // Overall read operations under the raw path, aged after the client offline timeout.
    registerMetric(engine, databuffer,
        "/client/storage/read_operations",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Overall read operations by the client",
        null,
        CLIENT_UUID_LABEL
    );
    // Published under the raw name '/client/storage/bytes_written'. This is distinct from the
    // '_rate' and throughput entries built from the same raw path.
    registerMetric(engine, databuffer,
        "/client/storage/bytes_written",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Overall bytes written by the client",
        null,
        CLIENT_UUID_LABEL
    );
    // Overall bytes read, the last of the four raw client totals.
    registerMetric(engine, databuffer,
        "/client/storage/bytes_read",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null, null, "Overall bytes read by the client",
        null,
        CLIENT_UUID_LABEL
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_throughput",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // Every top list gets a fresh label array from its own literal. This call publishes
    // '/global/client/top_throughput' from the same raw path the call above ages per client with
    // the TOP_LIST_REFRESH timeout.
    globalSeries(engine, databuffer,
        "/client/top_throughput",
        MetricDescription.Unit.NO_UNIT,
        new String[]{CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top throughput consumers"
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_iops",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // IOPS top list, published as '/global/client/top_iops'.
    globalSeries(engine, databuffer,
        "/client/top_iops",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top iops consumers"
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_creates",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // File create top list, published as '/global/client/top_creates'.
    globalSeries(engine, databuffer,
        "/client/top_creates",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top file create consumers"
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_opens",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // File open top list, published as '/global/client/top_opens'.
    globalSeries(engine, databuffer,
        "/client/top_opens",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top file open consumers"
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_deletes",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // File delete top list, published as '/global/client/top_deletes'.
    globalSeries(engine, databuffer,
        "/client/top_deletes",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top file delete consumers"
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_stats",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // File stat top list, published as '/global/client/top_stats'.
    globalSeries(engine, databuffer,
        "/client/top_stats",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top file stat consumers"
    );

    // Per client top-k lists
    registerMetric(engine, databuffer,
        "/client/top_readdir",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Per-client top consumers",
        TOP_LIST_REFRESH.getInMs(),
        CLIENT_UUID_LABEL
    );
    // Readdir top list, published as '/global/client/top_readdir'. The two global series after it
    // have no per-source registerMetric call before them and use the service label as first key.
    globalSeries(engine, databuffer,
        "/client/top_readdir",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ CLIENT_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top file readdir consumers"
    );

    // Combined query activity of all services
    globalSeries(engine, databuffer,
        "/query/activity",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ SERVICE_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top query activity"
    );

    // Combined copyworker activity of all services
    globalSeries(engine, databuffer,
        "/copyworker/activity",
        MetricDescription.Unit.NO_UNIT,
        new String[]{ SERVICE_UUID_LABEL, "volume_uuid", "user", "process",
            "directory", "file"},
        "Top copyworker activity"
    );

    // OSD device metrics

    registerMetric(engine, databuffer,
        "/osd/storage/crc_error",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Number of CRC violations on the device",
        null,
        DEVICE_ID_LABEL
    );

    // IO error count per device, aged out after the client offline timeout like every
    // registerMetric call here with a null timeout.
    registerMetric(engine, databuffer,
        "/osd/storage/io_error",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null, null, "Number of IO errors on the device",
        null,
        DEVICE_ID_LABEL
    );

    // Publishes the 4k read latency counter map under its own raw path, with COUNTER_MAP type and
    // no window, keyed by device.
    counterMapSeries(engine, databuffer,
        "/osd/storage/4k_read_latency",
        MetricDescription.Unit.MICROSECONDS,
        DEVICE_ID_LABEL, "Overall 4k bytes read latency on the device");

    // Write latency counterpart, also under its raw path.
    counterMapSeries(engine, databuffer,
        "/osd/storage/4k_write_latency",
        MetricDescription.Unit.MICROSECONDS,
        DEVICE_ID_LABEL, "Overall 4k bytes write latency on the device");

    // Change of the read latency map over a 600 s window, published as
    // '/osd/storage/4k_read_latency_delta' next to the unwindowed map registered above.
    deltaSeries(engine, databuffer,
        "/osd/storage/4k_read_latency",
        MetricDescription.Unit.MICROSECONDS,
        DEVICE_ID_LABEL, TEN_MINUTES_SECONDS,
        "Current 4k bytes read latency on the device"
    );

    // Write latency change over the same 600 s window, published as
    // '/osd/storage/4k_write_latency_delta'.
    deltaSeries(engine, databuffer,
        "/osd/storage/4k_write_latency",
        MetricDescription.Unit.MICROSECONDS,
        DEVICE_ID_LABEL, TEN_MINUTES_SECONDS,
        "Current 4k bytes write latency on the device"
    );

    // Host OS name, published with the '/services' prefix as '/services/server/os_name' and keyed
    // by hostname.
    registerMetric(engine, databuffer, "/server/os_name",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Server OS name",
        null,
                HOSTNAME_LABEL);

    // OS type, published as '/services/server/os_type'.
    registerMetric(engine, databuffer, "/server/os_type",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Server OS type",
        null,
            HOSTNAME_LABEL);

    // OS version, published as '/services/server/os_version'.
    registerMetric(engine, databuffer, "/server/os_version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Server OS version",
        null,
           HOSTNAME_LABEL);

    // Total memory in BYTES, published as a GAUGE named '/services/server/memory_total'.
    registerMetric(engine, databuffer, "/server/memory_total",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        "/services", null, "Server's total memory",
        null,
              HOSTNAME_LABEL);

    // Total swap in BYTES, published as '/services/server/memory_swap_total'.
    registerMetric(engine, databuffer, "/server/memory_swap_total",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        "/services", null, "Server's total swap memory",
        null,
           HOSTNAME_LABEL);

    //TODO Split into "/server/java/vendor" and "/server/java/version"

    registerMetric(engine, databuffer, "/server/java_vendor",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Server's JRE vendor name",
        null,
            HOSTNAME_LABEL);

    // JRE version string, published as '/services/server/java_version'.
    registerMetric(engine, databuffer, "/server/java_version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Server's JRE version",
        null,
            HOSTNAME_LABEL);

    // Core counts are GAUGE values with NO_UNIT, published with the same '/services' prefix.
    registerMetric(engine, databuffer, "/server/num_cores_per_socket",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/services", null, "Number of cores per socket on the server",
        null,
            HOSTNAME_LABEL);

    // Published as '/services/server/num_cores'.
    registerMetric(engine, databuffer, "/server/num_cores",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/services", null, "Number of cores on the server",
        null,
              HOSTNAME_LABEL);

    // Published as '/services/server/num_cpus'.
    registerMetric(engine, databuffer, "/server/num_cpus",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/services", null, "Number of cpus on the server",
        null,
            HOSTNAME_LABEL);

    // Published as '/services/server/num_threads_per_core'.
    registerMetric(engine, databuffer, "/server/num_threads_per_core",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/services", null, "Number of threads on the server",
        null,
              HOSTNAME_LABEL);

    // Published as '/services/server/num_sockets'.
    registerMetric(engine, databuffer, "/server/num_sockets",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/services", null, "Number of sockets on the server",
        null,
            HOSTNAME_LABEL);

    // Package version keyed by hostname, published as '/services/service/available_version'.
    registerMetric(engine, databuffer, "/service/available_version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "release version of updated server package on the host",
        null,
        HOSTNAME_LABEL);

    // Published as '/services/service/installed_version', next to the available version above.
    registerMetric(engine, databuffer, "/service/installed_version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "release version of installed server package on the host",
        null,
        HOSTNAME_LABEL);

    // Keyed by service rather than host, but still published under the '/services' prefix, as
    // '/services/service/release_version'.
    registerMetric(engine, databuffer, "/service/release_version",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Service's release version",
        null,
        SERVICE_UUID_LABEL);

    // Published as '/services/service/cluster_uuid'.
    registerMetric(engine, databuffer, "/service/cluster_uuid",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.STRING,
        "/services", null, "Service's cluster uuid",
        null,
        SERVICE_UUID_LABEL);

    // RDMA flag per service, published as '/services/rpc_server/rdma_enabled'.
    registerMetric(engine, databuffer, "/rpc_server/rdma_enabled",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/services", null, "RDMA capability",
        null,
        SERVICE_UUID_LABEL);

    // Uses the '/client' prefix instead, so the name is '/client/rpc_client/rdma_enabled', keyed
    // by client.
    registerMetric(engine, databuffer, "/rpc_client/rdma_enabled",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        "/client",  null, "RDMA capability",
        null,
        CLIENT_UUID_LABEL);

    // Checkpoint totals keyed by both device and db label; with no prefix the name is the raw
    // path.
    registerMetric(engine, databuffer, "/db/checkpoint/total_checkpoints_size",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null,  null, "Total checkpoint size in bytes",
        null,
        DEVICE_ID_LABEL, DB_LABEL);

    // Adds the service label as a third key. This name differs from the '/aggregated' series built
    // earlier from the same raw path.
    registerMetric(engine, databuffer, "/db/checkpoint/current_checkpoint_size",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null,  null, "Current checkpoint size in bytes",
        null,
        DEVICE_ID_LABEL, DB_LABEL, SERVICE_UUID_LABEL);

 // Checkpoint count per device and db, published as a GAUGE.
 registerMetric(engine, databuffer, "/db/checkpoint/checkpoint_count",
        MetricDescription.Unit.NO_UNIT, MetricDescription.ValueType.GAUGE,
        null,  null, "Number of checkpoints",
        null,
            DEVICE_ID_LABEL, DB_LABEL);

  // Log size per device and db, in BYTES.
  registerMetric(engine, databuffer, "/db/storage/current_log_size",
        MetricDescription.Unit.BYTES, MetricDescription.ValueType.GAUGE,
        null,  null, "Current log size in bytes",
        null,
       DEVICE_ID_LABEL, DB_LABEL);

    // Rate of bytes written to local and fetched remote checkpoints
    registerTopSeries(engine, databuffer,
        "/db/storage/fetched_checkpoint_written", new String[]{SERVICE_UUID_LABEL},
        "/db/storage/checkpoint_bytes_written", new String[]{SERVICE_UUID_LABEL},
                MetricDescription.Unit.BYTES, "/device/checkpoint_bytes_written_rate",
                "Current rate of bytes written to local and remote database checkpoints");
  }

  /**
   * Registers the total capacity, usage and usage rate of devices with the
   * given content type and, if given, hardware type.
   */
  static void registerDeviceTotals(MetricRegistry engine,
      ComputedMetricProvider databuffer, String totalPrefix, String postFixD,
      String postFixS, String hardwareType) {

    // postFixS only shapes the name and hardwareType only the filter; registerAll passes both or
    // neither. The filtered capacity goes into a single-argument Metric and is published as
    // '/device/total_capacity_' + totalPrefix + an optional '_' + postFixS, so 'data' and 'hdd'
    // give '/device/total_capacity_data_hdd'. The description is the empty string.
    new ComputedMetric(engine,
        new Metric(buildDeviceFilter(engine, "/device/capacity", postFixD, hardwareType)),
        databuffer,
        "/device/total_capacity_" + totalPrefix +
            (postFixS != null ? ("_" + postFixS) : ""),
        MetricDescription.Unit.BYTES,
        MetricDescription.ValueType.GAUGE,
        "");

    // Usage total built the same way from '/device/usage'. buildDeviceFilter runs again, so each
    // of the three metrics gets its own condition object.
    new ComputedMetric(engine,
        new Metric(buildDeviceFilter(engine, "/device/usage", postFixD, hardwareType)),
        databuffer,
        "/device/total_usage_" + totalPrefix +
            (postFixS != null ? ("_" + postFixS) : ""),
        MetricDescription.Unit.BYTES,
        MetricDescription.ValueType.GAUGE,
        "");

    // Windows the filtered usage total over 120 s and appends '_rate', as in
    // '/device/total_usage_data_hdd_rate'. Its unit is NO_UNIT, while the two totals above use
    // BYTES.
    new ComputedMetric(engine,
        new MetricWindow(new Metric(buildDeviceFilter(engine, "/device/usage", postFixD, hardwareType)),
                WINDOW_SECONDS),
        databuffer,
        "/device/total_usage_" + totalPrefix +
            (postFixS != null ? ("_" + postFixS) : "")
            + "_rate",
        MetricDescription.Unit.NO_UNIT,
        MetricDescription.ValueType.GAUGE,
        "");
  }

  /**
   * A series of the device utilization per hardware type. The time series
   * value is calculated by taking a rate over the busy time of the devices
   * with the given hardware type.
   **/
  static TimeSeriesMetric registerHardwareTypeBusyTime(
      MetricRegistry engine,
      ComputedMetricProvider databuffer, String path, String description,
      String hwName, String hardwareType) {

    // Nesting, inner to outer: busy time per device is ANDed on the device label with a filter on
    // '/device/hardware_type' matching hardwareType, passed through a LabelFilter on the device
    // label, then windowed over 120 s. The name joins '/aggregated', path, '_' and hwName, so
    // ('/osd/storage/busy_time', 'ssd') gives '/aggregated/osd/storage/busy_time_ssd'.
    return new TimeSeriesMetric(engine,
        new MetricWindow(
            new LabelFilter(
              new CompositeCondition(
                  engine.select(path, DEVICE_ID_LABEL),
                  MetricFilter.anyOf(
                    engine.select("/device/hardware_type", DEVICE_ID_LABEL),
                    new String[]{hardwareType}),
                  DEVICE_ID_LABEL, ConditionOperator.AND),
                DEVICE_ID_LABEL),
            WINDOW_SECONDS),
        databuffer,
        "/aggregated" + path+"_"+hwName,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(),
        TIMESERIES_LENGTH.get());
  }

  /**
   * Publishes a counter map per label as it is, without computing a rate.
   */
  static ComputedMetric counterMapSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, MetricDescription.Unit unit,
      String label, String description) {

    // The raw path is both the input and the output name. Unit and label come from the caller; the
    // value type is fixed to COUNTER_MAP.
    return new ComputedMetric(engine,
        engine.select(path, label), databuffer, path, unit,
        MetricDescription.ValueType.COUNTER_MAP,
        description);
  }

  /**
   * Combines counter maps of all sources reporting the given path into a
   * global series. Entries expire after the top list refresh interval.
   */
  static ComputedMetric globalSeries(EvalEngine engine,
      ComputedMetricProvider databuffer,
      String path, MetricDescription.Unit unit,
      String[] labels, String description) {

    // The output name is path with '/global' prepended, so '/client/top_iops' becomes
    // '/global/client/top_iops'. MetricAge wraps the stream from streamForKeys before
    // ClusterReduce receives it, and WindowExpression wraps the reduced result with the literal
    // 30.
    return new ComputedMetric(engine,
        new WindowExpression(
            new ClusterReduce(
                new MetricAge(engine.streamForKeys(path, labels),
                    TOP_LIST_REFRESH.getInMs())), 30),
        databuffer,
        "/global" + path,
        unit,
        MetricDescription.ValueType.COUNTER_MAP,
        description);
  }

  /**
   * Publishes the change of a counter map over the given time window.
   */
  static ComputedMetric deltaSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, MetricDescription.Unit unit,
      String label, double windowSeconds,
      String description) {

    // Wraps the per-label selection in a DeltaExpression over windowSeconds (600 s from
    // registerAll). The result is published as path plus '_delta' and declared COUNTER_MAP.
    return new ComputedMetric(engine,
        new DeltaExpression(engine.select(path, label), windowSeconds),
        databuffer, path+"_delta",
        unit,
        MetricDescription.ValueType.COUNTER_MAP,
        description);
  }

  /**
   * Short form of registerSeriesFromKey for a plain selection: the labels both select the path and
   * are forwarded, and the output name is the raw path unchanged.
   */
  static TimeSeriesMetric registerSeriesForLabels(
      MetricRegistry engine,
      ComputedMetricProvider databuffer, String path, String description,
      String... labels) {

    return registerSeriesFromKey(engine, databuffer,
        engine.select(path, labels), path, description, labels);
  }

  /**
   * Publishes any selection, plain or computed, as a 120 s windowed TimeSeriesMetric under path.
   * registerAll uses it directly for the system throughput sum, whose path is a new name rather
   * than either operand's path.
   */
  static TimeSeriesMetric registerSeriesFromKey(
      MetricRegistry engine,
      ComputedMetricProvider databuffer, AttributeSelection selection,
      String path, String description, String... labels) {

    // The cast to int needs the interval below 2^31 ms, about 24.8 days; the 20000 ms default is
    // far inside that.
    return new TimeSeriesMetric(engine,
        new MetricWindow(selection, WINDOW_SECONDS),
        databuffer,
        path,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(),
        TIMESERIES_LENGTH.get());
  }

  /**
   * Aggregated counterpart of registerSeriesForLabels: it selects path with the labels and hands
   * the selection to registerAggregatedKeySeries, which adds the '/aggregated' prefix.
   */
  static TimeSeriesMetric registerAggregatedSeries(
      MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, String description, String... labels) {

    return registerAggregatedKeySeries(engine, databuffer,
        engine.select(path, labels), path, description, labels);
  }

  /**
   * Differs from registerSeriesFromKey in two ways: the selection goes into a single-argument
   * Metric before the 120 s window, and the name gets '/aggregated' prepended. For example,
   * '/osd/storage/system_throughput' becomes '/aggregated/osd/storage/system_throughput'.
   */
  static TimeSeriesMetric registerAggregatedKeySeries(
      MetricRegistry engine,
      ComputedMetricProvider databuffer, AttributeSelection selection,
      String path, String description, String... labels) {

    return new TimeSeriesMetric(engine,
        new MetricWindow(new Metric(selection), WINDOW_SECONDS),
        databuffer,
        "/aggregated"+path,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(),
        TIMESERIES_LENGTH.get());
  }

  /**
   * Selects path by the given labels and regroups it by the service label through Metric. It is
   * combined with AND, on the service label, with a filter on '/registry/service/type' matching
   * serviceType. No window is applied, and the result is published as '/aggregated' plus path.
   */
  static TimeSeriesMetric registerServiceTypeSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String serviceType,
      String path, String description, String... labels) {

    TimeSeriesMetric utilization =(new TimeSeriesMetric(engine,
        new Metric(new CompositeCondition(
                new Metric(engine.select(path, labels), SERVICE_UUID_LABEL),
                MetricFilter.anyOf(engine.select("/registry/service/type", SERVICE_UUID_LABEL), new String[]{serviceType}),
                SERVICE_UUID_LABEL, ConditionOperator.AND)),

        databuffer,
        "/aggregated"+path,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(), TIMESERIES_LENGTH.get()));

    return utilization;
  }

  /**
   * Same service-type condition as registerServiceTypeSeries, with the combined Metric wrapped in
   * a 120 s MetricWindow. registerAll calls it only with METADATA_SERVICE, and both variants name
   * their output '/aggregated' plus path.
   */
  static TimeSeriesMetric registerServiceTypeAggregate(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String serviceType,
      String path, String description, String... labels) {

    TimeSeriesMetric utilization =(new TimeSeriesMetric(engine,
        new MetricWindow(new Metric(new CompositeCondition(
            new Metric(engine.select(path, labels), SERVICE_UUID_LABEL),
            MetricFilter.anyOf(
                engine.select("/registry/service/type", SERVICE_UUID_LABEL),
                new String[]{serviceType}),
            SERVICE_UUID_LABEL, ConditionOperator.AND)), WINDOW_SECONDS),
        databuffer,
        "/aggregated"+path,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(), TIMESERIES_LENGTH.get()));

    return utilization;
  }

  /**
   * Regroups the selection by labelName, windows it over 120 s and ages it after
   * CLIENT_OFFLINE_TIMEOUT. countName goes between '/aggregated/' and the path, followed by
   * '_rate', so ('volume', '/metadata/operations_total') gives
   * '/aggregated/volume/metadata/operations_total_rate'. registerAll always passes one of the
   * selected labels as labelName.
   */
  static ComputedMetric registerClientRateSeries(
      String labelName, String countName, MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, String description, String ... labels) {

    return new ComputedMetric(engine,
        new MetricAge(
	        new MetricWindow(new Metric(engine.select(path, labels),labelName), WINDOW_SECONDS), CLIENT_OFFLINE_TIMEOUT.getInMs()),
        databuffer,
        "/aggregated/"+countName+path + "_rate",
        MetricDescription.Unit.NO_UNIT,
        MetricDescription.ValueType.GAUGE,
        description);
  }

  /**
   * Same regrouping and window as registerClientRateSeries, but kept as a TimeSeriesMetric with no
   * expiry and no '_rate' suffix. ('op', 'ops') over '/metadata/operations_total' gives
   * '/aggregated/ops/metadata/operations_total'.
   */
  static TimeSeriesMetric registerOperationSeries(
      String labelName, String countName, MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, String description, String ... labels) {

    return new TimeSeriesMetric(engine,
        new MetricWindow(new Metric(engine.select(path, labels),labelName), WINDOW_SECONDS),
        databuffer,
        "/aggregated/"+countName+path,
        description,
        (int) TIMESERIES_INTERVAL.getInMs(),
        TIMESERIES_LENGTH.get());
  }

  /**
   * Applies a LabelFilter on the single label before the 120 s window. It publishes as
   * '/aggregated' plus path, the same name registerAggregatedSeries would produce for that path.
   */
  static TimeSeriesMetric registerLabelSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, String description, String label) {

    return new TimeSeriesMetric(engine,
        new MetricWindow(
            new LabelFilter(engine.select(path, label), label), WINDOW_SECONDS),
        databuffer,
        "/aggregated"+path,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(),
        TIMESERIES_LENGTH.get());
  }

  /**
   * Raw gauge history: the selection goes straight into the TimeSeriesMetric with no window, named
   * by the raw path, and the instance is not returned.
   */
  private static void registerGaugeSeries(
      MetricRegistry engine, ComputedMetricProvider databuffer,
      String path, String description, String label) {

    new TimeSeriesMetric(engine,
        engine.select(path, label),
        databuffer,
        path,
        description,
        (int)TIMESERIES_INTERVAL.getInMs(),
        TIMESERIES_LENGTH.get());
  }

  /**
   * STRING passthrough: the selection goes straight into a ComputedMetric under its own path with
   * the caller's unit.
   */
  private static ComputedMetric createStringSeries(
      MetricRegistry engine, ComputedMetricProvider databuffer,
      String path, MetricDescription.Unit unit, String label,
      String description) {

    return new ComputedMetric(engine,
        engine.select(path, label),
        databuffer,
        path,
        unit,
        MetricDescription.ValueType.STRING,
        description);
  }

  /**
   * Fixes the window at WINDOW_SECONDS, 120 s, so '/device/usage' yields '/device/usage_rate' over
   * that window.
   */
  static void registerGaugeRateSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, MetricDescription.Unit unit,
      String description, String label) {

    registerRateSeries(engine, databuffer, path,
        WINDOW_SECONDS, unit, description, label);
  }

  /**
   * The window length is the caller's: registerAll passes 60 s for CPU time and 120 s through
   * registerGaugeRateSeries. No MetricAge is applied, unlike registerExpiringRateSeries.
   */
  static void registerRateSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, double seconds, MetricDescription.Unit unit,
      String description, String label) {

    new ComputedMetric(engine,
        new MetricWindow(engine.select(path, label), seconds),
        databuffer,
        path+"_rate",
        unit,
        MetricDescription.ValueType.GAUGE,
        description);
  }

  /**
   * Same naming rule as registerRateSeries (path plus '_rate'), with a fixed 120 s window and a
   * MetricAge around it.
   */
  private static void registerExpiringRateSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, MetricDescription.Unit unit, String label,
      String description) {

    new ComputedMetric(engine,
        new MetricAge(
            new MetricWindow(engine.select(path, label), WINDOW_SECONDS),
            // Series that stopped reporting expire after the offline timeout.
            CLIENT_OFFLINE_TIMEOUT.getInMs()
        ),
        databuffer,
        path+"_rate",
        unit,
        MetricDescription.ValueType.GAUGE,
        description);      
  }

  /**
   * Each operand is windowed and aged on its own before PLUS. The caller's path is used unchanged
   * as the name, so it need not match either operand path.
   */
  private static void registerSumSeries(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, String lhsPath, String rhsPath,
      MetricDescription.Unit unit,
      String label,
      String description) {

    new ComputedMetric(engine,
        new MetricArithmetic(
            new MetricAge(
                new MetricWindow(engine.select(lhsPath, label), WINDOW_SECONDS),
                CLIENT_OFFLINE_TIMEOUT.getInMs()
            ),
            new MetricAge(
                new MetricWindow(engine.select(rhsPath, label), WINDOW_SECONDS),
                CLIENT_OFFLINE_TIMEOUT.getInMs()
            ),
            ArithmeticOp.PLUS),
        databuffer,
        path,
        unit,
        MetricDescription.ValueType.GAUGE,
        description);
  }

  /**
   * Same as registerSumSeries without the MetricWindow: each operand is the raw selection aged
   * after CLIENT_OFFLINE_TIMEOUT, and the two are then added.
   */
  private static void registerSumSeriesUnbounded(MetricRegistry engine,
      ComputedMetricProvider databuffer,
      String path, String lhsPath, String rhsPath,
      MetricDescription.Unit unit,
      String label,
      String description) {

    new ComputedMetric(engine,
        new MetricArithmetic(
            new MetricAge(engine.select(lhsPath, label)
                , CLIENT_OFFLINE_TIMEOUT.getInMs()),
            new MetricAge(engine.select(rhsPath, label)
                , CLIENT_OFFLINE_TIMEOUT.getInMs()),
            ArithmeticOp.PLUS
        ),
        databuffer,
        path,
        unit,
        MetricDescription.ValueType.GAUGE,
        description);
  }

  // Registers a metric that expires after the given timeout, or after the
  // client offline timeout if none is given.
  private static void registerMetric(MetricRegistry engine, ComputedMetricProvider databuffer,
      String path,
      MetricDescription.Unit unit, MetricDescription.ValueType type,
      String labelPrefix, String labelSuffix,
      String description, Long timeout, String... labels) {

    // The name is prefix + path + suffix, with Guava's isNullOrEmpty treating null and empty
    // alike: '/services' with '/server/num_cpus' gives '/services/server/num_cpus', and null gives
    // the raw path. A null timeout falls back to CLIENT_OFFLINE_TIMEOUT in ms; a non-null Long is
    // unboxed as the expiry.
    new ComputedMetric(engine,
        new MetricAge(engine.select(path, labels),
            timeout == null ? CLIENT_OFFLINE_TIMEOUT.getInMs() : timeout),
        databuffer, 
        (Strings.isNullOrEmpty(labelPrefix) ? "" : labelPrefix)
        + path
        + (Strings.isNullOrEmpty(labelSuffix) ? "" : labelSuffix),
        unit,
        type,
        description);
  }

  // Creates a filter for devices.
  private static CompositeCondition buildDeviceFilter(MetricRegistry engine,
      String path, String postFixD, String hardwareType) {
    // hardwareType decides whether a second condition is nested in; postFixD is always applied as
    // the content type.
    if (hardwareType != null) {
      // Two nested ANDs on the device label: path with content type postFixD, then that result
      // with hardware type matching hardwareType. An example is the capacity of 'D' devices that
      // are 'ROTATING_DISK'.
      return new CompositeCondition(
          new CompositeCondition(
              engine.select(path, DEVICE_ID_LABEL),
              MetricFilter.anyOf(
                  engine.select("/registry/device/content_type", DEVICE_ID_LABEL),
                  new String[]{postFixD}),
              DEVICE_ID_LABEL,
              ConditionOperator.AND),
              MetricFilter.anyOf(
                  engine.select("/device/hardware_type", DEVICE_ID_LABEL),
                  new String[]{hardwareType}),
              DEVICE_ID_LABEL, ConditionOperator.AND);
    } else {
      // Content-type condition only, used for the totals that have no hardware split.
      return new CompositeCondition(
          engine.select(path, DEVICE_ID_LABEL),
          MetricFilter.anyOf(
              engine.select("/registry/device/content_type", DEVICE_ID_LABEL),
              new String[]{postFixD}),
          DEVICE_ID_LABEL,
          ConditionOperator.AND);
    }
  }


  /**
   * Ages both selections after CLIENT_OFFLINE_TIMEOUT, adds them, then windows the sum over 120 s.
   * This is the reverse of registerSumSeries, where each operand is windowed first. registerAll
   * adds fetched and local checkpoint bytes per service into
   * '/device/checkpoint_bytes_written_rate'.
   */
  static void registerTopSeries(EvalEngine engine,
      ComputedMetricProvider databuffer, String uuidSeries,
      String[] uuidLabels, String infoSeries, String[] infoLabels,
      MetricDescription.Unit unit,
      String metricName, String description) {

    new ComputedMetric(engine,
        new MetricWindow(new MetricArithmetic(
            new MetricAge(engine.select(uuidSeries, uuidLabels),
                CLIENT_OFFLINE_TIMEOUT.getInMs()),
            new MetricAge(engine.select(infoSeries, infoLabels),
                CLIENT_OFFLINE_TIMEOUT.getInMs()
            ),
            ArithmeticOp.PLUS),
            WINDOW_SECONDS),
        databuffer,
        metricName,
        unit,
        MetricDescription.ValueType.GAUGE,
        description);
  }
}
