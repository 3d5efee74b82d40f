/*
 * Builds a Guava immutable list of SignalDefinition entries when the class is initialized, and
 * registerAlerts later reads that list without changing it. Each entry carries a boolean flag, an
 * AlertSeverity, a slash-separated name, a description, advice text, a message template with
 * %(label)s placeholders, an AlertType, an optional list of threshold strings, a metric path
 * starting with "/", and trailing label keys. For each entry, registerAlerts builds a
 * GenericAlertDefinition tied to sensorRegistry.getStore() and passes it to register. It then
 * calls addRule on the reporter with the default alert-after interval.
 */
package com.peldavik.alerting;

import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.alerts2.GenericAlertDefinition;
import com.peldavik.alerts2.AlertType;
import com.peldavik.alerts2.SensorRegistry;
import com.peldavik.alerting.rules.AlertSeverity;
import com.peldavik.alerting.rules.AlertReporter;

import java.util.Collections;
import java.util.List;

/**
 * Holds the fixed catalogue of built-in alert signals and registers each one with both the sensor
 * registry and the alert reporter. All members are static, and the class keeps no state besides
 * the immutable list.
 */
public class AlertDefinitions {
	/**
	 * Label keys shared by the entries below. Each value must match, character for character, the
	 * name used inside a %(...)s placeholder in the message templates. For example, deviceIdKey is
	 * "device-id", which is what %(device-id)s refers to. Renaming a constant's value without also
	 * editing every template that names it makes those placeholders refer to a label that is no
	 * longer supplied.
	 */
	private static final String serviceUuidKey = "service-uuid";
	/**
	 * Passed by the device/ entries, and also by service/is_initializing_volumes. It is also
	 * passed by db/low_on_disk_space, where it comes before dbKey. The is_initializing_volumes
	 * message names %(service-uuid)s and %(device-id)s, but this key is the only one that entry
	 * passes.
	 */
	private static final String deviceIdKey = "device-id";
	/**
	 * Used by a single entry, db/low_on_disk_space. That entry passes deviceIdKey first and this
	 * key second, and its message refers to both %(db)s and %(device-id)s.
	 */
	private static final String dbKey = "db";
	/**
	 * Passed as the only key by network/client_closed_due_tcp_ping and by the client/ entries that
	 * do not deal with an external location. The client external location entries pass it last of
	 * three, after the doubled externalLocationIdKey, and pair it with
	 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT. Most of the other entries using this key pair it with
	 * ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT. client/hanging_operations pairs it with a gauge
	 * type instead.
	 */
	private static final String clientUuidKey = "client-uuid";
	/**
	 * The five kernel-log entries at the top of the list pass this key twice in a row, followed by
	 * serviceUuidKey. Those five are also the only entries using
	 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF. server/kernel_memory_corruption passes this key
	 * once, as its only key.
	 */
	private static final String hostnameKey = "hostname";
	/**
	 * Used only by the volume/ entries. database_schema_outdated pairs
	 * ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT with a version-difference metric.
	 * database_schema_unsupported pairs ANY_GAUGE_VALUE_SMALLER_ALERT with the threshold "6".
	 * mirror_not_seen_for_long uses ANY_TIMESTAMP_MILLIS_AGE_GREATER_ALERT with 24 * 3600 * 1000 =
	 * 86,400,000, one day in milliseconds.
	 */
	private static final String volumeUuidKey = "volume-uuid";
	/**
	 * The external location entries pass this key twice in a row, and some also append
	 * clientUuidKey. The trailing arguments are variable-length, so any count is accepted. Some
	 * entries pass no key constant and give the literal "tags" instead, which matches the %(tags)s
	 * placeholder in their message.
	 */
	private static final String externalLocationIdKey = "external-location-id";

	/**
	 * ImmutableList.of rejects null elements, and the list it returns throws on modification, so
	 * the catalogue changes only by editing this declaration. Entries come in two shapes: some
	 * place a one-element list of threshold strings between the AlertType and the metric path, and
	 * some omit it. The millisecond thresholds are multiplied in int before Long.toString receives
	 * them. 3 * 24 * 3600 * 1000 gives 259,200,000, which fits. A factor of 25 days or more would
	 * exceed Integer.MAX_VALUE and overflow. Only client/has_connections_with_high_rtt passes
	 * false as its leading flag.
	 */
	private static final List<SignalDefinition> alerts = ImmutableList.of(
			new SignalDefinition(true, AlertSeverity.ERROR, "service/hardware_memory_errors",
					"Alert when kernel reports hardware memory errors (ECC).",
					"Please replace faulty DIMMs as soon as possible.",
					"The kernel on %(hostname)s reports ECC memory errors.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF, "/device/kernel/memory_error", hostnameKey,
					hostnameKey, serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "service/hardware_errors",
					"Alert when kernel warns about hardware errors.", "Please analyze and fix asap.",
					"The kernel on %(hostname)s reports hardware errors.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF, "/device/kernel/hardware_error_warning",
					hostnameKey, hostnameKey, serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "service/oom_death",
					"Alert when kernel reports that it killed a service for exceeding memory limits.",
					"Please extend the memory limit for the cgroup of the service (via systemd MemoryLimit=) or lower the service's heap and buffer limit.",
					"The kernel on %(hostname)s reports that it had to kill a service for exceeding memory limits (oom killer).",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF, "/kernel/oom_killed_java_error", hostnameKey,
					hostnameKey, serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "system/network_interface_flapping",
					"Alert when link down errors are found in the kernel log.",
					"Check kernel logs of the host %(hostname)s to identify the interface.",
					"The kernel on host %(hostname)s has reported link down errors.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF, "/kernel/link_down_error", hostnameKey,
					hostnameKey, serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "service/hardware_device_resets",
					"Alert when kernel reports hardware device resets.",
					"Please review kernel log for fault hardware and replace it.",
					"The kernel on %(hostname)s reports device resets.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF, "/device/kernel/device_reset", hostnameKey,
					hostnameKey, serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "device/reaches_end_of_life",
					"Alert when a device signals that less than %(0)s% of its expected life time is left.",
					"Please plan to replace the device in due time.",
					"The device %(device-id)s on %(hostname)s reports that it has less than %(0)s% life left. While some devices may live beyond their expected lifetime, you should plan to replace it in due time to not risk data loss due to a decreasing MTBF.",
					AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT, Collections.singletonList("20"),
					"/device/smart/device_life_left", deviceIdKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "device/lifetime_used",
					"Alert when a device signals that more than %(0)s% of its expected life time is used.",
					"Please plan to replace the device in due time.",
					"The device %(device-id)s on %(hostname)s reports that more than %(0)s% of its life time is used. While some devices may live beyond their expected lifetime, you should plan to replace it in due time to not risk data loss due to a decreasing MTBF.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, Collections.singletonList("80"),
					"/device/smart/nvme_percentage_used", deviceIdKey),

			new SignalDefinition(true, AlertSeverity.INFO, "device/nvme_io_timeout",
					"Alert when an NVMe device reports I/O timeouts.",
					"Replace the device if there are other indications that the device is defective. Consult with the vendor if you need to update its firmware. Try changing the TRIM method from discard to periodic fstrim (Acme device setting).",
					"The device %(device-id)s on %(hostname)s reports NVMe I/O timeouts (see kernel log). This affects performance and may lead to detecting the device as defective. The drive may actually be defective, or the reason may be a kernel driver or firmware bug.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/nvme_io_timeout_warning",
					deviceIdKey),

			new SignalDefinition(true, AlertSeverity.INFO, "device/device_io_timeout",
					"Alert when a device reports I/O timeouts.",
					"Replace the device if there are other indications that the device is defective. Consult with the vendor if you need to update its firmware. Try changing the TRIM method from discard to periodic fstrim (Acme device setting).",
					"The device %(device-id)s on %(hostname)s reports I/O timeouts (see kernel log). This affects performance and may lead to detecting the device as defective. The drive may actually be defective, or the reason may be a kernel driver or firmware bug.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/device_io_timeout_warning",
					deviceIdKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "device/emergency_full",
					"Alert when a device rejects write operations because it is too full.",
					"Make sure the Health Manager's rebalance policy is enabled and effective. If there is not enough capacity within placement restrictions, add capacity or delete or move data.",
					"The device %(device-id)s on %(hostname)s rejects write operations because it is about to run out of capacity. This is done to protect data integrity, but may lead to errors in maintenance tasks and applications.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/considered_full", deviceIdKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "service/limited_by_memory",
					"Alert if a service's configured buffer memory is limiting IO performance.",
					"Increase the service's buffer memory via MAX_BUFFER_<servicetype> (systemctl edit acme-<servicetype>) and restart it (systemctl restart ...).",
					"The IO performance of service %(service-uuid)s on %(hostname)s IO performance is limited by its configured buffer memory limit.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc_server/total_global_blocked_connections",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "service/high_page_fault_rate",
					"Alert when service performance is limited by usable RAM.",
					"Increase the service's cgroup size (if any) through MemoryMax= (systemctl edit ...), lower the heap or buffer reservation, or install more RAM. For more details, check the service's log at startup.",
					"The service %(service-uuid)s on %(hostname)s reports a high page fault rate. Its performance is limited by usable RAM.",
					AlertType.ANY_COUNTER_RATE_GREATER_VALUE_ALERT, Collections.singletonList("1000"),
					"/service/major_page_fault_count", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "service/cgroup_limit_too_small",
					"Alert when service performance or availability may be limited by its memory settings.",
					"Increase the service's cgroup size (if any) through MemoryMax= (systemctl edit ...), lower the heap or buffer reservation, or install more RAM. For more details, check the service's log at startup.",
					"The service %(service-uuid)s on %(hostname)s configured memory limits (heap and buffer) leave only little room for the kernel page cache. This may limit its performance and risk it being killed by the kernel OOM killer.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/memory/cgroup_limit_too_small", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "service/page_cache_too_small",
					"Alert when service performance or availability may be limited by its memory settings.",
					"Increase the service's cgroup size (if any) through MemoryMax= (systemctl edit ...), lower the heap or buffer reservation, or install more RAM. For more details, check the service's log at startup.",
					"The service %(service-uuid)s on %(hostname)s configured memory limits (heap and buffer) leave only little room for the kernel page cache. This may limit its performance and risk it being killed by the kernel OOM killer.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/memory/page_cache_too_small", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "network/packet_reordering",
					"Alert when network observes packet reordering.",
					"Please check your network setup for sources of packet reordering, in particular any bonding configuration.",
					"The service %(service-uuid)s observes reordered packets. This may result in degraded performance.",
					AlertType.ANY_COUNTER_RATE_GREATER_VALUE_ALERT, Collections.singletonList("10"),
					"/network/tcp/reordered_packets", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "device/corrupted_data_received",
					"Alert on devices that received corrupted data for writing (invalid checksum).",
					"Check your network connections for transmission errors.",
					"Device %(device-id)s on %(hostname)s received corrupted data (invalid checksum).",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/osd/storage/wrong_crc_received", deviceIdKey),

			new SignalDefinition(true, AlertSeverity.INFO, "client/has_observed_ec_rmw_cycles",
					"Alert on clients that observe read-modify-write cycles for erasure coded writes.",
					"For optimal performance, use replication (instead of erasure coding) for this file type.",
					"Client %(client-uuid)s on %(hostname)s has observed read-modify-write cycles for erasure coded writes. The application may show degraded performance.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/erasure_coding/rmw_on_coding_row",
					clientUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "client/is_blocked_waiting_for_ec_lease",
					"Alert on clients that are blocked waiting for a lease of an erasure coded file",
					"For optimal performance, use replication (instead of erasure coding) for this file type.",
					"Client %(client-uuid)s on %(hostname)s is blocked waiting for a lease of an erasure coded file. The application may show degraded performance.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
					"/client/erasure_coding/blocked_waiting_for_lease", clientUuidKey),

			new SignalDefinition(false, AlertSeverity.INFO, "client/has_connections_with_high_rtt",
					"Alert on clients that observe a high Round Trip Time in TCP connection statistics.",
					"This can be a hint that your network has a high delay at some points.",
					"Client %(client-uuid)s on %(hostname)s has observed high Round Trip Times on TCP connections. The client may show degraded performance.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc_client/targets_with_high_rtt_count",
					clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "client/has_volume_name_conflicts",
					"Alert on multi-volume clients that have access to several tenants with duplicate volume names.",
					"Check the tenant configuration and consider using tenant level mounts or rename the volumes.",
					"Client %(client-uuid)s on %(hostname)s cannot mount all volumes it has access to due to name conflicts.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/volume_list/name_conflict",
					clientUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "client/failed_to_upload_minidump",
					"Alert on clients that failed to upload crash dumps to Acme.",
					"Check firewall and routing on the host.",
					"Client %(client-uuid)s on %(hostname)s failed to upload minidumps to Acme.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/minidumps/upload_failed",
					clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "client/hanging_operations",
					"Alert on clients that have hanging filesystem operations.",
					"Make sure all services and devices are available, check the client's log for further details.",
					"Client %(client-uuid)s on %(hostname)s has filesystem operations that have not made progress for a while. IO will likely seem to hang.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/client/filesystem_operations/current_hanging_operations",
					clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "system/health_degraded",
					"Alert if system health is degraded.",
					"Check the System Health section of the dashboard for guidance on which devices and services to investigate.",
					"System health is degraded. This may be the reason for current or future service interruption.",
					AlertType.GLOBAL_GAUGE_VALUE_EQUALS_ALERT, Collections.singletonList("2"),
					"/health_manager/system_health", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "system/catchup_overdue",
					"Alert when a device catch-up has not been successful for a while.",
					"Make sure the Health Manager's device catch-up policy is enabled. Make sure catch-up tasks finish successfully. Review the log of the primary Registry for frequent service unavailability.",
					"There are devices that could not be handled by a catch-up task for a longer period of time.",
					AlertType.GLOBAL_GAUGE_VALUE_GREATER_VALUE_ALERT,
					Collections.singletonList(Long.toString(3 * 24 * 3600 * 1000)),
					"/health_manager/catchup_longest_due", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "network/service_closed_due_tcp_ping",
					"Alert when a service closes TCP connections that fail to transmit data.",
					"There were TCP connections that were neither transmitting data nor raising any error. "
							+ "Unless it happens only in context of service restarts, this indicates problems with the TCP or network stack "
							+ "and a full network test is strongly recommended. "
							+ "Please refer to section 'Troubleshooting Network Problems' in the Knowledge Base of the Acme documentation for suggestions on how to proceed.",
					"The service %(service-uuid)s on %(hostname)s closed TCP connections that were no longer able to transmit data.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
					"/rpc_client/close_connected_due_to_missing_keep_alive",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO,
					"network/client_closed_due_tcp_ping",
					"Alert when a client closes TCP connections that fail to transmit data.",
					"There were TCP connections that were neither transmitting data nor raising any error. "
							+ "Unless it happens only in context of service restarts, this indicates problems with the TCP or network stack "
							+ "and a full network test is strongly recommended. "
							+ "Please refer to section 'Troubleshooting Network Problems' in the Knowledge Base of the Acme documentation for suggestions on how to proceed.",
					"The client %(client-uuid)s on %(hostname)s closed TCP connections that were no longer able to transmit data.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
					"/rpc_client/close_due_to_missing_keep_alive", clientUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "server/ntp_clock_not_synchronized",
					"Alert if either chrony nor ntpd signals unsynchronized system clock.",
					"Check synchronization status of your ntp client ('ntpstat'/'chronyc tracking'). Wait for initial synchronization, check network, NTP source or clock hardware.",
					"NTP daemon (chronyd or ntpd) on host %(hostname)s signals unsynchronized system clock.",
					AlertType.ANY_GAUGE_VALUE_EQUALS_ALERT, Collections.singletonList("1"), "/server/ntp/status",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "server/ntp_clock_inaccurate",
					"Alert if either chrony nor ntpd signals system clock exceeds 50 ms difference",
					"Check synchronization status of your ntp client ('ntpstat'/'chronyc tracking'). Wait for initial synchronization, check network, NTP source or clock hardware.",
					"NTP daemon (chronyd or ntpd) on host %(hostname)s signals system clock difference over 50 ms",
					AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, Collections.singletonList("50"), "/server/ntp/time_diff",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "server/clocks_ouf_of_sync",
					"Alert if a service observes indications for out-of-sync clocks",
					"Retrieve the sender of the message from the service's log and verify the clocks of "
							+ "sender and receiver. Shut down all services on hosts that are potentially affected until "
							+ "clocks are in sync again.",
					"The service %(service-uuid)s on %(hostname)s observes messages with timestamps from the future. "
							+ "Unsynchronized clocks may lead to data corruption.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/flease/timestamp_from_the_future",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "server/clock_not_monotonic",
					"Alert if service observes that the clock on host is going backwards",
					"Shutdown all services on the host, and restart only after the clock is in sync again.",
					"The service %(service-uuid)s on %(hostname)s observes that the host's clock is going backwards. "
							+ "Unsynchronized clocks may lead to data corruption.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/timer/clock_not_monotonic", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "system/policy_rule_ignored_due_to_licensing",
					"Alert on policy rules that are ignored due to use of unlicensed features",
					"Check your policy rules for use of unlicensed features.",
					"A policy rule has been ignored because it configures an unlicensed feature.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/policy_engine/policy_rule_not_licensed",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "service/no_service_authentication_configured",
					"Alert on services that have no service authentication configured",
					"Configure trusted service networks in the Configuration tab, or set up certificates. Then restart this service.",
					"The service %(service-uuid)s on %(hostname)s does not perform service authentication. This enables unauthorized access to data and may lead to unexpected behavior  in multi-tenant environments.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
					"/service/no_service_authentication_configured", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "db/low_on_disk_space",
					"Alert on databases that may run out of disk space",
					"Consider replacing your metadata devices with devices with more capacity, or add more metadata devices",
					"The database %(db)s on device %(device-id)s couldn't reclaim as much storage space by deleting obsolete database checkpoints as it would like to. " +
							" If metadata grows further, or metadata placement on devices becomes imbalanced " +
							" this may lead to full metadata devices and availability problems.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/db/retention/low_disk_space_conditions",
					deviceIdKey, dbKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "device/device_group_too_full",
					"Alert on data device groups that are running out of free capacity",
					"Add capacity to the data device group, delete data, or run cleanup tasks on devices.",
					"The device group of data devices with tags %(tags)s is close to getting full, or not having enough capacity for regenerating redundancy should a device fail." +
							" If not handled, the affected volumes may not be writeable anymore, or there is not enough free space to regenerate redundancy for a device becoming defective.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/health/device_group_too_full_free_percentage",
					"tags"),

			new SignalDefinition(true, AlertSeverity.WARNING, "client/updatedb_access",
					"Alert when an updatedb/mlocate indexes a Acme file system",
					"Add 'fuse.acme' to /etc/updatedb.conf to the filesystems to skip (PRUNEFS). "
							+ "This is done automatically when installing the acme-client package, "
							+ "but isn't effective yet on your system, maybe due to installation order.",
					"The client %(client-uuid)s on %(hostname)s is seeing accesses by updatedb. Indexing of Acme file systems is likely not intended and may degrade performance for other applications.",
					AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/access_by_updatedb", clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "service/setlock_queue_limit_hit",
					"Alert when there were many concurrent locks per file, and the client resorts to polling",
					"Talk to Acme Support.",
					"An application is competing for locks for specific files from many clients concurrently. " +
							"This causes a queue overflow in Data Services that will affect locking performance as clients will switch to polling.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/data/file_lock_manager/set_lock_queue_full", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "server/kernel_memory_corruption",
					"Alert when the kernel log indicates corruption of kernel memory",
					"Reboot the machine, and try to find a stable kernel.",
					"The kernel on %(hostname)s signals memory corruption (Bad RIP value). The source may be a hardware problem or a bug in the kernel or device drivers. Start by verifying that your hardware is supported by your drivers, and update device drivers or the kernel to a recent version. Contact your hardware vendor.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/kernel/corrupted_stack_error",
					hostnameKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "volume/database_schema_outdated",
					"Alert if a volume's persistent database schema should be updated",
					"Update the database schema with qmgmt database regenerate UPDATE_SCHEMA.",
					"The volume %(volume-uuid)s stores its metadata in a database with an old schema that will eventually be deprecated." +
							" Please update the schema with 'qmgmt database regenerate UPDATE_SCHEMA' at your earliest convenience." +
							"  This will run a maintenance task, your volume will continue to be available.",
					AlertType.ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT, "/mrc/volume/metadata_data_layout/version_difference",
					volumeUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "volume/database_schema_unsupported",
					"Alert if a volume's persistent database schema is no longer supported",
					"Update the database schema with qmgmt database regenerate UPDATE_SCHEMA. "
							+ "This may need a downgrade of Registry and Metadata services.",
					"The volume %(volume-uuid)s stores its metadata in a database with an old schema, and should "
							+ "have been updated to the current schema already."
							+ " Support for this database schema will be  removed without further notice, and the volume will become unreadable.",
					AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT, Collections.singletonList("6"),
					"/mrc/volume/metadata_data_layout_version", volumeUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "volume/mirror_not_seen_for_long",
					"Alert if a volume's mirroring target was not reporting in for a while",
					"Check the status of the volume mirroring target, or deregister it.",
					"The volume %(volume-uuid)s has one or several mirrors, which have not reported in for a while. " +
							"This may be due to problems at the destination, or an incomplete or missing disconnect of the mirror. " +
							"While the mirror is absent and connected, the source database logs will be retained, and grow without bounds. " +
							"Check the volume's mirrors in the volume tab details, and disconnect or revive it.",
					AlertType.ANY_TIMESTAMP_MILLIS_AGE_GREATER_ALERT,
					Collections.singletonList(Long.toString(24 * 3600 * 1000)),
					"/metadata/mirroring/target_last_seen", volumeUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "service/found_device_from_foreign_cluster",
					"Alert when a device from a foreign Acme cluster is found locally by a service.",
					"If the machine should be part of the cluster, look in the service log for more information " +
							"about the device, and remove it from the machine, or wipe and reformat it. " +
							"It may also be the case that the machine is part of a different cluster and is talking "
							+
							"to the wrong registry. In this case, fix its registry configuration in host.cfg and " +
							"restart all services on the machine.",
					"The service %(service-uuid)s on %(hostname)s found a local Acme device that belongs to a "
							+ "different cluster.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
					"/device_manager/device_from_foreign_cluster_found", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "device/duplicate_device_by_filesystem",
					"Alert when a new Acme device can't get a device id assigned, because there is already a similar registered device that has a device id.",
					"Check the service's log for more details. Carefully inspect the devices, drain one or regenerate one if both already have data on them and reformat one. You then may need restart services on the machine to clear the alert.",
					"Service %(service-uuid)s on %(hostname)s failed to assign a device id to a new Acme device, because there is already a registered device with the same filesystem uuid." +
							" Typically this happens on double mounts with redundant SAS connections, or VM test environments with cloned preformatted devices.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/duplicate_filesystem_uuid",
					serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "device/duplicate_device_by_device_id",
					"Alert when two distinct devices seem to have the same Acme device id.",
					"Check the service's log for more details. Carefully inspect the devices, drain one or regenerate one if both already have data on them and reformat one. You then may need restart services on the machine to clear the alert.",
					"Service %(service-uuid)s on %(hostname)s failed to register a device, because there is already a registered device with the same filesystem uuid.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/registry/duplicate_device_id", serviceUuidKey),

			new SignalDefinition(true, AlertSeverity.INFO, "service/is_initializing_volumes",
					"Alert when a metadata service is still starting up and initializing volumes.",
					"Depending on the volume count, this can take several minutes. "
							+ "Do not restart other metadata services until initalization is finished.",
					"The metadata service %(service-uuid)s device %(device-id)s on %(hostname)s is "
							+ " starting up and initializing volumes. Some volumes may not have a primary yet.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, Collections.singletonList("0"),
					"/metadata/volumes_to_initialize", deviceIdKey),

			new SignalDefinition(true, AlertSeverity.WARNING,
					"device/ext4_fs_error",
					"Alert when kernel reports ext4 file system errors.",
					"Unmount and run fsck.ext4 on the device or regenerate it.",
					"The kernel on %(hostname)s reports ext4 file system errors for device %(device-id)s.",
					AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/kernel/ext4_fs_error_count", deviceIdKey),

			new SignalDefinition(true, AlertSeverity.INFO, "device/nvme_thermal_throttle",
					"Alert when a NVMe is getting throttled by its thermal management.",
					"This may be inevitable on high sustained load, or indicating a problem with cooling in the server chassis.",
					"The device %(device-id)s on %(hostname)s reports that it has been throttled by thermal management. This may affect performace.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/smart/nvme_thermal_transition_count_T2",
					deviceIdKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "external_location/access_to_deleted_locations",
					"Alert when a deleted external location is accessed.",
					"Please delete the external data yourself. If not deleted, users will get errors when accessing those stubbed files.",
					"External storage location %(external-location-id)s has been deleted but there are still stubs that reference it.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/copydispatcher/deleted_external_location_access",
					externalLocationIdKey, externalLocationIdKey),

			new SignalDefinition(true, AlertSeverity.ERROR, "client/external_location_access_forbidden",
					"Alert when client cannot access an external file due to forbidden access error.",
					"Please ensure that the external location credentials are valid.",
					"Client %(client-uuid)s cannot access the external location %(external-location-id)s. Credentials may have expired.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/external_location/access_forbidden",
					externalLocationIdKey, externalLocationIdKey, clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "client/external_location_connect_error",
					"Alert when client cannot connection to an external location.",
					"Please bring the external location up or fix connection issues to the external location.",
					"Client %(client-uuid)s cannot connect to the external location %(external-location-id)s. External location seems to be down.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/external_location/connect_errors",
					externalLocationIdKey, externalLocationIdKey, clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "client/external_location_ssl_error",
					"Alert when client cannot connection to an external location due to SSL issues.",
					"Please ensure client can connect to the external location (for example, install required SSL certificates).",
					"Client %(client-uuid)s cannot connect to the external location %(external-location-id)s. Cannot establish SSL connection.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/external_location/ssl_errors",
					externalLocationIdKey, externalLocationIdKey, clientUuidKey),

			new SignalDefinition(true, AlertSeverity.WARNING, "udp/error_eperm",
					"Alert when UDP send operations yield EPERM.",
					"Please check your firewall settings.",
					"The service %(service-uuid)s UDP send operation on %(hostname)s has failed with EPERM.",
					AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc/udp/permission_errors", serviceUuidKey)
	);


	/**
	 * Registers every signal in list order, first with the sensor registry and then with the alert
	 * reporter. This should be called once per registry and reporter pair, because the method
	 * itself does nothing to prevent registering the same alerts a second time. If addAlert throws
	 * ErrorResponseException, the exception propagates immediately. Signals handled before the
	 * failure stay registered in both places. The failing signal and every later one are
	 * registered in neither. The failing signal is not half-registered, because the reporter call
	 * comes after addAlert.
	 */
	public static void registerAlerts(SensorRegistry sensorRegistry, AlertReporter alertReporter) throws ErrorResponseException {
		// The iteration order is the declaration order of the list above. The registries therefore
		// see the signals in the same order on every start.
		for (SignalDefinition signal : alerts) {
			// The summary must not begin with "/", because strings starting with "/" are the form
			// used for metric paths such as "/device/kernel/memory_error". This check keeps a
			// signal from being registered under a metric path by mistake, which could happen if
			// constructor arguments were swapped. The check only runs when the JVM has assertions
			// enabled (-ea). Without that flag nothing stops such a signal from being registered,
			// so the list itself must stay correct. The summary is included as the assertion
			// message so the offending entry can be identified.
			assert !signal.summary.startsWith("/") : signal.summary;
			// The sensor registry receives the evaluation side of the signal: the label, the
			// query, the severity level, the message template and the tags. Every definition is
			// bound to the registry's own context. It is added before the reporter learns about
			// the alert, so the reporter is never told about an alert the registry rejected.
			sensorRegistry.register(new GenericAlertDefinition(
					sensorRegistry.getStore(),
					signal.summary,
					signal.description,
					signal.labelName,
					signal.query,
					signal.level,
					signal.message,
					signal.tags));
			// The reporter receives the enabled flag, the shared report interval in seconds, and
			// the summary. The summary is passed for two parameters of registerAlert, so its value
			// must stay stable across releases wherever it serves as a key. Entries built without
			// a threshold list have null choices. These are replaced with an empty list here, so
			// the reporter never receives null for the choices argument.
			alertReporter.addRule(
					signal.enabled,
					AlertReporter.defaultAlertAfter.getInS(),
					signal.summary,
					signal.summary,
					signal.choices == null ? Collections.emptyList() : signal.choices,
					signal.source
			);
		}
	}


}
