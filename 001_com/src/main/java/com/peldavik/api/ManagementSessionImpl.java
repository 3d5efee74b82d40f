package com.peldavik.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.common.lookup.MaintenanceFactory;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.api.SystemMetric.QualifiersValue;
import com.peldavik.api.supportdump.DeviceListener;
import com.peldavik.api.supportdump.ResourceListener;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics.MetricStream;
import com.peldavik.proto.Metrics.ValueSample;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSource.PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ManagementSessionImpl implements ManagementSession {

  private static final LongConstant segmentDumpSizeLimit =
      new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10485760L);
  private static final int gatewayTimeoutCode = 504;
  private static final String notRegisteredMessage = "not registered";
  private static final RetryBehavior interactiveRetryBehavior =
      RetryBehavior.INTERACTIVE;
  private static final Function labelConverter = new MetricFunction();
  private static final String defaultQualifier = "default";

  private final MAINTENANCEAPIServiceClient maintenanceClient;

  private final ChannelFactoryManager rpcChannel;
  private final DeviceListener deviceListener;
  private final ResourceListener resourceListener;
  private final ChannelFactory channelFactory;
  private final CONFIGURATIONServiceClient configurationClient;
  private final CERTIFICATEServiceClient certificateClient;
  private final POLICIESServiceClient policiesClient;
  private final NOTIFICATIONSServiceClient notificationsClient;
  private final ProgressReporter clientFactory;
  private final REGISTRYRESOLVERServiceClient registryResolverClient;

  private final ConnectionFactory connectionFactory;
  private final AUTOMATIONServiceClient automationClient;
  private final SystemMetricsCache systemMetricsCache;
  private final TENANTServiceClient tenantClient;
  private final QUOTAServiceClient quotaClient;
  private final ACCOUNTINGServiceClient accountingClient;
  private final MetricsDataSourceServiceClient metricsClient;
  private final USERMGMTServiceClient userMgmtClient;
  private final S3BucketManager bucketVolumeBinder;
  private final HEALTHMANAGERServiceClient healthManagerClient;
  private final ClientListCache clientListCache;
  private final NETWORKTESTMGMTServiceClient networkTestClient;
  private final DIRREPLICATIONServiceClient dirReplicationClient;
  private final LABELServiceClient labelClient;
  private final ExportableLabelsFilter exportableLabelsFilter;
  private final DIRREGISTRYServiceClient registryClient;
  private final DIRBUCKETSServiceClient bucketsClient;
  private final DIRVOLUMESServiceClient volumesClient;
  private final EventDispatcher eventDispatcher;
  private final KEYSTOREServiceClient keystoreClient;
  private final ServiceClientFactory sessionFactory;

  private int activeRequestCount;
  private final QueryQueue queryQueue;

  @Override
  public String getReleaseVersion() {
    return "4.6 (b5586d07fc)";
  }

  /**
   * Uses a registry client factory built from the same channel factory; the other constructor
   * takes the factory directly.
   */
  ManagementSessionImpl(ChannelFactoryManager rpcChannel,
      ChannelFactory channelFactory, DeviceListener deviceListener,
      ResourceListener resourceListener) {
    this(rpcChannel, channelFactory, deviceListener, resourceListener,
        new RegistryClientFactory(channelFactory));
  }

  /**
   * All service clients share the interactive retry behavior. The label client must exist before
   * the exportable labels filter, and the volumes client and connection factory before the event
   * dispatcher, which the bucket manager in turn needs, so this order must be kept.
   */
  ManagementSessionImpl(ChannelFactoryManager rpcChannel,
      ChannelFactory channelFactory, DeviceListener deviceListener,
      ResourceListener resourceListener,
      RegistryClientFactory registryClientFactory) {
    this.channelFactory = channelFactory;
    this.rpcChannel = rpcChannel;
    this.deviceListener = deviceListener;
    this.resourceListener = resourceListener;
    this.connectionFactory = new ConnectionFactory(channelFactory);
    this.sessionFactory = new ServiceClientFactory(channelFactory);
    this.maintenanceClient =
        new MaintenanceFactory(channelFactory)
            .createMaintenanceClient(interactiveRetryBehavior);
    this.registryClient =
        registryClientFactory.createRegistryClient(interactiveRetryBehavior);
    this.healthManagerClient =
        registryClientFactory
            .createHealthManagerClient(interactiveRetryBehavior);
    this.volumesClient =
        registryClientFactory.createVolumesClient(interactiveRetryBehavior);
    this.bucketsClient =
        registryClientFactory.createBucketsClient(interactiveRetryBehavior);
    this.registryResolverClient =
        registryClientFactory
            .createRegistryResolverClient(interactiveRetryBehavior);
    this.dirReplicationClient =
        registryClientFactory.createDirReplicationClient(interactiveRetryBehavior);
    this.metricsClient =
        registryClientFactory.createMetricsClient(interactiveRetryBehavior);
    this.automationClient =
        registryClientFactory.createAutomationClient(interactiveRetryBehavior);
    this.configurationClient =
        registryClientFactory.createConfigurationClient(interactiveRetryBehavior);
    this.quotaClient =
        registryClientFactory.createQuotaClient(interactiveRetryBehavior);
    this.accountingClient =
        registryClientFactory.createAccountingClient(interactiveRetryBehavior);
    this.tenantClient =
        registryClientFactory.createTenantClient(interactiveRetryBehavior);
    this.certificateClient =
        registryClientFactory.createCertificateClient(interactiveRetryBehavior);
    this.labelClient =
        registryClientFactory.createLabelClient(interactiveRetryBehavior);
    this.exportableLabelsFilter = new ExportableLabelsFilter(labelClient);
    this.policiesClient =
        registryClientFactory.createPoliciesClient(interactiveRetryBehavior);
    this.notificationsClient =
        registryClientFactory.createNotificationsClient(interactiveRetryBehavior);
    this.keystoreClient =
        registryClientFactory.createKeystoreClient(interactiveRetryBehavior);
    this.networkTestClient =
        registryClientFactory.createNetworkTestClient(interactiveRetryBehavior);
    this.userMgmtClient =
        registryClientFactory.createUserMgmtClient(interactiveRetryBehavior);
    this.eventDispatcher =
        new EventDispatcher(volumesClient, connectionFactory,
            interactiveRetryBehavior);
    this.bucketVolumeBinder =
        new S3BucketManager(bucketsClient, eventDispatcher);
    this.clientFactory = new ProgressReporter(connectionFactory);
    this.systemMetricsCache = new SystemMetricsCache(metricsClient);
    this.clientListCache = new ClientListCache(registryClient, metricsClient);
    queryQueue = new QueryQueue();
  }

  @Override
  public Map<String, SystemMetric> getSystemMetric(String metricName,
      List<String> qualifiers) {
    if (Strings.isNullOrEmpty(metricName)) {
      throw new IllegalArgumentException(
          "Metric name is not specified. Cannot get metric.");
    }

    UIMetrics.MetricBundle metricBundle = null;
    // The first bundle whose metric name list holds the name is used, so a name listed in two
    // bundles always resolves to the earlier one in enumeration order.
    for (UIMetrics.MetricBundle bundle : UIMetrics.MetricBundle.values()) {
      List<String> metricNames =
          SystemMetricsCache.getMetricNamesForMetricBundle(bundle);
      if (metricNames != null && metricNames.contains(metricName)) {
        metricBundle = bundle;
        break;
      }
    }

    if (metricBundle == null) {
      // does not recognize the metric
      return null;
    }

    // The client-details bundle needs a qualifier list; an empty but non-null list passes this
    // check and is then treated as no filter below.
    if (metricBundle == UIMetrics.MetricBundle.CLIENT_DETAILS_BY_QUALIFIER
        && qualifiers == null) {
      // qualifiers are mandatory for client details by qualifier
      return null;
    }

    // An empty list is turned into null so the cache and the filtering below both see a single "no
    // filter" value.
    Set<String> qualifierSet = null;
    if (qualifiers != null && !qualifiers.isEmpty()) {
      qualifierSet = new HashSet<String>(qualifiers);
    }

    MetricsDataSource.PollResponse pollResponse =
        systemMetricsCache.getSystemMetricsForBundle(metricBundle, qualifierSet);

    // Null is also returned when the bundle is known but the poll yields no streams, so null does
    // not only mean an unknown metric.
    if (pollResponse != null && pollResponse.getStreamCount() > 0) {
      return toMetricsByQualifier(metricName, qualifierSet, pollResponse);
    }

    return null;
  }

  /**
   * Builds the result map keyed by qualifier; samples without a usable qualifier or without a
   * filter go under "default".
   */
  @VisibleForTesting
  static Map<String, SystemMetric> toMetricsByQualifier(String metricName,
      Set<String> qualifiers, PollResponse pollResponse) {
    Map<String, SystemMetric> metricMap = Maps.newHashMap();

    // snippet to get the Metric's stream
    MetricStream metricStream = null;
    for (MetricStream stream : pollResponse.getStreamList()) {
      if (stream.getName().equals(metricName)) {
        metricStream = stream;
        break;
      }
    }

    // The stream is found by exact name; when none matches, the first stream with that name is the
    // only one read.
    if (metricStream == null || metricStream.getSampleList().isEmpty()) {
      // metric not received: an empty value list under a null key
      metricMap
        .put(null, SystemMetric.createWithDoubleValues(metricName, 0, Lists.<Double>newArrayList()));
      return metricMap;
    }

    for (Metrics.ValueSample sample : metricStream.getSampleList()) {

      // no qualifier filter applies or the sample carries no qualifiers
      boolean hasQualifiersAndIsTunneled =
          qualifiers == null
              || qualifiers.isEmpty()
              || sample.getQualifierList().isEmpty()
              || sample.getQualifier(0).isEmpty();

      if (!hasQualifiersAndIsTunneled) {
        // snippet to get Sample, if sample's qualifier is part of qualifierList
        List<String> sampleQualifiers = sample.getQualifierList();
        // A sample whose qualifiers match several filter entries is added once under each matching
        // qualifier, so the same sample can appear under more than one key.
        for (String sampleQualifier : sampleQualifiers) {
          if (qualifiers.contains(sampleQualifier)) {
            addSampleToMetrics(metricName, sampleQualifier, sample, metricMap);
          }
        }
      } else {
        addSampleToMetrics(metricName, defaultQualifier, sample, metricMap);
      }
    }

    return metricMap;
  }

  static void addSampleToMetrics(String metricName,
      String sampleQualifier, ValueSample sample,
      Map<String, SystemMetric> metricMap) {

    List<String> qualifiers = sample.getQualifierList();
    // Only metrics listed as having qualifier values, with a non-negative double and at least one
    // qualifier, accumulate a list of qualifier/value pairs; a negative value or a missing
    // qualifier falls through to the plain value branch below.
    if (UIMetrics.metricsWithQualifiersValues().contains(metricName)
        && !qualifiers.isEmpty() && sample.hasDoubleValue()
        && sample.getDoubleValue() >= 0) {

      // Samples sharing a qualifier key are appended to one metric here, whereas the branch below
      // replaces any earlier entry for that key, so only the last sample wins there.
      SystemMetric metric = metricMap.get(sampleQualifier);
      if (metric == null) {
        metricMap.put(sampleQualifier, SystemMetric.createWithQualifiersValues(
            metricName, 0, Lists.newArrayList(new QualifiersValue(qualifiers,
            sample.getDoubleValue()))));
      } else {
        metric.qualifiersValues.add(new QualifiersValue(qualifiers, sample
            .getDoubleValue()));
      }
    } else {
      // metrics with double, time series, counter map or text values

      if (sample.hasDoubleValue()) {
        metricMap.put(sampleQualifier, SystemMetric.createWithDoubleValues(
            metricName, 0, Lists.newArrayList(sample.getDoubleValue())));
      } else if (sample.hasTimeSeries()) {
        metricMap.put(sampleQualifier, SystemMetric.createWithDoubleValues(
            metricName, sample.getTimeSeries().getIntervalMs(), sample
                .getTimeSeries().getValueList()));
      } else if (sample.hasCounterMap()) {
        metricMap.put(sampleQualifier, SystemMetric
            .createWithCounterMapValues(metricName, 0, sample.getCounterMap()));
      } else if (sample.hasTextValue()) {
        metricMap.put(sampleQualifier, SystemMetric.createWithStringValues(
            metricName, 0, Lists.newArrayList(sample.getTextValue())));
      }
    }
  }

  @Override
  public MGMTAPI.GetUnformattedDevicesResponse
      getUnformattedDevices(MGMTAPI.GetUnformattedDevicesRequest request) {
    final MGMTAPI.GetUnformattedDevicesResponse.Builder resultBuilder =
        MGMTAPI.GetUnformattedDevicesResponse.newBuilder();

    List<MGMTAPI.UnformattedDevice> unformattedDevices = Lists.newArrayList();

    String sampleName = UIMetrics.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue();

    MetricsDataSource.PollResponse pollResponse =
        systemMetricsCache.getSystemMetricsForBundle(
            UIMetrics.MetricBundle.UNFORMATTED_DEVICE, null);

    // An empty response, rather than null or an exception, is returned when no metrics, no
    // matching stream or no samples are available.
    if (pollResponse == null || pollResponse.getStreamCount() <= 0) {
      return resultBuilder.build();
    }

    // snippet to get the Metric's stream
    MetricStream metricStream = null;
    for (MetricStream stream : pollResponse.getStreamList()) {
      if (stream.getName().equals(sampleName)) {
        metricStream = stream;
        break;
      }
    }

    if (metricStream == null || metricStream.getSampleList().isEmpty()) {
      return resultBuilder.build();
    }

    for (ValueSample sample : metricStream.getSampleList()) {

      List<String> qualifiers = sample.getQualifierList();
      // Samples without qualifiers cannot name their service, so they are skipped.
      if (qualifiers == null || qualifiers.isEmpty()) {
        continue;
      }

      // the service uuid is carried in a "service-uuid=<uuid>" qualifier
      String serviceUuid = null;
      for (String qualifier : qualifiers) {
        if (qualifier.contains("service-uuid")) {
          serviceUuid = qualifier.replace("service-uuid=", "").trim();
          break;
        }
      }

      // A request without a service uuid accepts every device; with one, only devices of that
      // service are kept. Samples without a text value are skipped because the device is parsed
      // from that text.
      if (!Strings.isNullOrEmpty(serviceUuid)
          && ((!request.hasServiceUuid()) || serviceUuid.equals(request
              .getServiceUuid()))
          && sample.hasTextValue()) {

        MGMTAPI.UnformattedDevice unformattedDevice =
            UnformattedDeviceUtility.convertJsonToUnformattedDevice(serviceUuid,
                sample.getTextValue());

        if (unformattedDevice != null) {
          // One service lookup is made per matching sample; a device is kept only if the first
          // returned service is marked available, and dropped when the lookup returns nothing.
          List<MGMTAPI.ServiceDescription> service = getServices(null, serviceUuid);
          if (!service.isEmpty()) {
            boolean serviceAvailability = service.get(0).getIsAvailable();
            if (serviceAvailability) {
              unformattedDevices.add(unformattedDevice);
            }
          }
        }
      }
    }
    return resultBuilder.addAllUnformattedDevice(unformattedDevices).build();
  }

  @Override
  public void updateDevice(MGMTAPI.UpdateDeviceRequest request) {
    // The management request is converted to the registry's own request type before it is sent.
    DIRREGISTRY.UpdateDeviceRequest updateDeviceRequest =
        ProtoConverter.convertUpdateDeviceRequest(request);
    registryClient.updateDevice(updateDeviceRequest);
  }
}
