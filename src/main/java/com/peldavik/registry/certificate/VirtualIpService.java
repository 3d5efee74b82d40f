/*
 * Grants leases on virtual IPs to gateways, keeps them in the AccountingDatabase and expires them
 * through a timer wheel. grantLease records a lease and queues a LeaseTimeoutTask; the wheel is
 * ticked from scheduleNextTimeout on the scheduler, and a fired task leads through
 * handleLeaseTimeout to releaseLease, which lets the LeaseManager release expired leases. Gateways
 * subscribe to a lease stream and renew in bulk; each contact stamps subscribedGateways, and
 * activeGateways drops stale stamps before the set is handed to the LeaseManager. Most
 * state-changing methods synchronize on the service, and the timer only runs while the role is
 * primary.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.VIRTUALIP;
import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.google.common.base.Preconditions;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.TimerWheel;
import com.peldavik.proto.VIRTUALIP.RenewVirtualIpRequest;
import com.peldavik.proto.VIRTUALIP.RenewVirtualIpResponse;
import com.peldavik.proto.VIRTUALIP.RenewVirtualIpResponse.State;
import com.peldavik.proto.VIRTUALIP.RenewVirtualIpsRequest;
import com.peldavik.proto.VIRTUALIP.RenewVirtualIpsResponse;
import com.peldavik.proto.VIRTUALIP.StreamVirtualIpLeasesRequest;
import com.peldavik.proto.VIRTUALIP.StreamVirtualIpLeasesResponse;
import com.peldavik.proto.VIRTUALIPServiceSkeleton;
import com.peldavik.registry.config.ExternalLocationListener;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.virtualip.AccountingDatabase;
import com.peldavik.registry.database.virtualip.VirtualIpRecord;
import com.peldavik.rpc.RpcContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Assigns virtual NFS IPs to gateways.
 */
public class VirtualIpService extends VIRTUALIPServiceSkeleton
  implements DatabaseListener, ExternalLocationListener {
  /**
   * Tick length of the timer wheel; lease delays are scheduled on the wheel in these units of
   * milliseconds.
   */
  private static final TimeConstant TIMER_INTERVAL =
    new TimeConstant("registry.virtualIp.timerInterval", 1000L, TimeUnit.MILLISECONDS);

  private static final UpdateSender EMPTY_LEASE_STREAM = new EmptyLeaseStream(
    VIRTUALIP.StreamVirtualIpLeasesResponse.getDefaultInstance());

  /**
   * Source of truth for lease ownership; every lease decision is made inside one of its
   * transactions.
   */
  private final AccountingDatabase database;
  private final SubscriptionManager leaseStreamRegistry;
  private final UpdateSender leaseStreamSink;

  private final ScheduledExecutorService scheduler;

  private final LeaseManager leaseManager;

  /**
   * Holds pending lease and retry timeouts; it only advances when scheduleNextTimeout ticks it.
   */
  private final TimerWheel timeoutWheel;
  /**
   * Time of the last subscription or renewal per gateway service uuid.
   */
  private final Map<String, Long> subscribedGateways;

  /**
   * Non-null while a tick is pending; grantLease uses null to decide that the timer has to be
   * started.
   */
  private ScheduledFuture<?> timeoutFuture;
  /**
   * Set by onRoleChanged; while false, scheduleNextTimeout schedules nothing.
   */
  private boolean enabled;

  public VirtualIpService(AccountingDatabase database, ExecutorService executor,
      ScheduledExecutorService scheduler) {
    this.database = database;
    this.scheduler = scheduler;

    this.timeoutWheel = new TimerWheel((int) TIMER_INTERVAL.getInMs(), 100, 120);
    this.subscribedGateways = new HashMap<>();
    this.leaseStreamRegistry = new SubscriptionManager("virtualiplease", executor);
    this.leaseStreamSink = EMPTY_LEASE_STREAM;

    leaseManager = new LeaseManager(this, database, leaseStreamRegistry, leaseStreamSink);
  }

  /**
   * Takes an externally built LeaseManager and stream sink, so the manager need not be constructed
   * with this service.
   */
  VirtualIpService(AccountingDatabase database, LeaseManager leaseManager,
      SubscriptionManager leaseStreamRegistry, UpdateSender leaseStreamSink,
      ScheduledExecutorService scheduler) {
    this.database = database;
    this.scheduler = scheduler;

    this.leaseManager = leaseManager;
    this.leaseStreamRegistry = leaseStreamRegistry;
    this.leaseStreamSink = leaseStreamSink;

    this.timeoutWheel = new TimerWheel((int) TIMER_INTERVAL.getInMs(), 100, 120);
    this.subscribedGateways = new HashMap<>();
  }

  /**
   * Passes no scheduler; the lease stream sink is the shared empty one, as in the public
   * constructor.
   */
  VirtualIpService(AccountingDatabase database, SubscriptionManager leaseStreamRegistry) {
    this.database = database;
    this.scheduler = null;
    this.leaseStreamRegistry = leaseStreamRegistry;
    this.leaseStreamSink = EMPTY_LEASE_STREAM;

    this.timeoutWheel = new TimerWheel((int) TIMER_INTERVAL.getInMs(), 100, 120);
    this.subscribedGateways = new HashMap<>();

    leaseManager = new LeaseManager(this, database, leaseStreamRegistry, leaseStreamSink);
  }

  /**
   * Enables or disables the service. Disabling clears all lease streams and stops the timer.
   */
  @Override
  public synchronized void onRoleChanged(boolean isPrimary) {
    // Demotion drops every lease stream and cancels the pending tick without interrupting it;
    // clearing the future lets grantLease restart the timer after a later promotion.
    if (!isPrimary) {
      leaseStreamRegistry.clear();
      if (timeoutFuture != null) {
        timeoutFuture.cancel(false);
        timeoutFuture = null;
      }
    }
    // Promotion alone does not start the timer; it starts at the next grantLease, when
    // timeoutFuture is still null.
    enabled = isPrimary;
  }

  /**
   * Schedules the next tick of the timeout wheel.
   */
  final synchronized void scheduleNextTimeout() {
    if (!enabled) {
      return;
    }

    // Ticking the wheel to the current time yields the delay until the next run.
    final long delayMs = computeNextDelay();
    // Each call replaces timeoutFuture with the newly scheduled tick.
    timeoutFuture = scheduler.schedule(new TimeoutTask(this), delayMs, TimeUnit.MILLISECONDS);
  }

  long computeNextDelay() {
    final long now = Clock.currentTimeMillis();

    return timeoutWheel.tick(now);
  }

  @Override
  public void renewVirtualIp(VIRTUALIP.RenewVirtualIpRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);
    Preconditions.checkArgument(!request.getVirtualIp().isEmpty(), "Need virtual IP");
    Preconditions.checkArgument(!request.getRequestor().isEmpty(), "Need requestor");
    // Leases shorter than 5000 ms are rejected before any database access.
    Preconditions.checkArgument(request.getValidForMs() >= 5000, "Minimum lease time 5s");
    Preconditions.checkArgument(!request.getLeaseSubject().isEmpty(), "Need subject");

    try (DatabaseTransaction txn = database.beginTransaction()) {
      long now = Clock.currentTimeMillis();
      VirtualIpRecord lease = database.findLease(request.getVirtualIp(), now, txn);

      // Decided on the lease as it stands at now; only the granted path commits, so a denial
      // leaves the database unchanged.
      if (lease.allowsRequestor(request.getRequestor())) {
        database.renewLease(request.getVirtualIp(), request.getRequestor(),
            request.getValidForMs(), request.getLeaseSubject(), now, txn);
        txn.commit();

        context.sendResponse(VIRTUALIP.RenewVirtualIpResponse.newBuilder()
          .setVirtualIpState(VIRTUALIP.RenewVirtualIpResponse.State.GRANTED)
          .setCurrentOwner(request.getRequestor()).build(), null);
      } else {
        logMessage(LEVEL_INFO, this,
          "Denied renew lease request from %s for NFS virtual IP %s (%s)",
          request.getRequestor(), request.getVirtualIp(), lease);

        context.sendResponse(VIRTUALIP.RenewVirtualIpResponse.newBuilder()
            .setVirtualIpState(VIRTUALIP.RenewVirtualIpResponse.State.DENIED)
            .setCurrentOwner(lease.isUnowned() ? "" : lease.getOwner()).build(), null);
      }
    }
  }

  /**
   * Records a lease and schedules its timeout.
   */
  public synchronized void grantLease(String virtualIp, String gatewayServiceIdentity,
      long startTime, DatabaseTransaction txn) {

    // The returned record supplies the delay after which this lease's timeout task should fire.
    VirtualIpRecord vipRecord = database.recordLease(
        virtualIp, gatewayServiceIdentity, startTime, txn);

    // Start the timer if it is not running yet
    if (timeoutFuture == null) {
      scheduleNextTimeout();
    }

    // Every grant queues a new task, even for an IP already queued; earlier tasks still fire, and
    // releaseLease rechecks the database, so a renewed lease is left alone.
    timeoutWheel.schedule((int) vipRecord.getDelayMs(),
        new LeaseTimeoutTask(this, virtualIp, gatewayServiceIdentity));
  }

  final void handleLeaseTimeout(String virtualIp, String gatewayServiceIdentity, long now) {
    try {
      // Releases run in their own transaction, separate from the one that granted the lease.
      releaseLease(virtualIp, now, gatewayServiceIdentity);
    } catch (ErrorResponseException e) {
      switch (e.getErrorType()) {
        case RETRY:
          logMessage(LEVEL_INFO, this,
            "Retrying handling timeout for virtual IP %s owned by NFS gateway %s",
              virtualIp, gatewayServiceIdentity);

          // A RETRY error queues another attempt 100 wheel units later; any other error is logged
          // once and this timeout is not retried.
          timeoutWheel.schedule(100, new RetryTimeoutTask(this, virtualIp, gatewayServiceIdentity));
          break;
        default:
          logMessage(LEVEL_WARN, this,
            "Error while handling timeout for virtual IP %s owned by NFS gateway %s: %s",
              virtualIp, gatewayServiceIdentity, e);
          break;
      }
    }
  }

  @Override
  public synchronized void streamVirtualIpLeases(
      VIRTUALIP.StreamVirtualIpLeasesRequest request, RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);
    Preconditions.checkArgument(!request.getRequestorServiceUuid().isEmpty(), "Need requestor");

    // Waits for the database before subscribing, so the later transaction does not run against an
    // unready database.
    database.awaitReady();

    // Subscribe the gateway to its lease stream
    leaseStreamRegistry.subscribe(
        request.getRequestorServiceUuid(),
        Collections.singletonList(request.getRequestorServiceUuid()),
        context, leaseStreamSink, null);
    logMessage(LEVEL_DEBUG, this, "NFS gateway %s has subscribed",
        request.getRequestorServiceUuid());

    long now = Clock.currentTimeMillis();
    subscribedGateways.put(request.getRequestorServiceUuid(), now);

    try (DatabaseTransaction txn = database.beginTransaction()) {
      for (VirtualIpRecord lease : database.findLeasesFor(now, request.getRequestorServiceUuid(), txn)) {
        // A resubscribing gateway has every lease it still holds recorded again at now, which also
        // queues fresh timeouts.
        grantLease(lease.getIp(), lease.getOwner(), now, txn);
      }

      leaseManager.reconcile(request.getRequestorServiceUuid(), now, activeGateways(now), txn);

      txn.commit();
    } catch (ErrorResponseException ex) {
      // On a database error the new stream is closed with that error type instead of being left
      // open.
      leaseStreamRegistry.closeWithError(request.getRequestorServiceUuid(),
          ex.getErrorType());
    }
  }

  @Override
  @SneakyThrows
  public synchronized void renewVirtualIps(VIRTUALIP.RenewVirtualIpsRequest request,
      RpcContext context) {
    ServiceAccessControl.allowOnlyServices(context);
    Preconditions.checkArgument(!request.getRequestorServiceUuid().isEmpty(), "Need requestor");

    long now = Clock.currentTimeMillis();
    // A shutdown removes the gateway from the active set at once; any other call refreshes its
    // timestamp, even if the renewal is then skipped.
    if (!request.getShutdown()) {
      subscribedGateways.put(request.getRequestorServiceUuid(), now);
    } else {
      subscribedGateways.remove(request.getRequestorServiceUuid());
    }

    if (!request.getShutdown()) {
      final String lastMessage = leaseManager.lastSentMessageId(request.getRequestorServiceUuid());
      // Renewals are only applied once the gateway has processed the last message sent to it; if
      // m7 was sent but m6 is reported, or nothing was sent yet, the call answers with an empty
      // response and changes no lease.
      if (lastMessage == null || !lastMessage.equals(request.getLastProcessedMessageId())) {
        logMessage(LEVEL_DEBUG, this, "skip renew virtual ips request from %s: " +
                "lastProcessedMessage: %s, lastSentMessage: %s", request.getRequestorServiceUuid(),
            request.getLastProcessedMessageId(), lastMessage);
        context.sendResponse(VIRTUALIP.RenewVirtualIpsResponse.getDefaultInstance(), null);
        return;
      }
    }

    try (DatabaseTransaction txn = database.beginTransaction()) {
      for (VirtualIpRecord lease : database.findLeasesFor(now, request.getRequestorServiceUuid(), txn)) {
        // Leases named in the request are renewed and every other lease of the gateway is given
        // back; on shutdown the same rule applies.
        if (request.getVirtualIpsList().contains(lease.getIp())) {
          grantLease(lease.getIp(), lease.getOwner(), now, txn);
        } else {
          logMessage(LEVEL_INFO, this, "NFS gateway %s gives back lease for virtual IP %s%s",
              request.getRequestorServiceUuid(), lease.getIp(),
              request.getShutdown() ? " due to shutdown" : "");

          database.returnLease(lease.getIp(), txn);
        }
      }

      if (request.getShutdown()) {
        logMessage(LEVEL_DEBUG, this, "NFS gateway %s shuts down",
            request.getRequestorServiceUuid());
        // A shutdown reconciles across all gateways, as its returned leases may go to others; a
        // normal renewal only reconciles the requestor.
        leaseManager.reconcileAll(now, activeGateways(now), txn);
      } else {
        leaseManager.reconcile(request.getRequestorServiceUuid(), now, activeGateways(now), txn);
      }

      txn.commit();
    }

    context.sendResponse(VIRTUALIP.RenewVirtualIpsResponse.getDefaultInstance(), null);
  }

  private synchronized Set<String> activeGateways(long now) {
    // An entry survives while its last contact plus SUBSCRIPTION_TIMEOUT is not before now, so
    // with a timeout T a stamp at 1000 is kept at 1000+T and dropped at 1001+T.
    subscribedGateways.entrySet().removeIf(entry -> entry.getValue()
        + AccountingDatabase.SUBSCRIPTION_TIMEOUT.getInMs() < now);

    // Returns a copy, so the LeaseManager sees a fixed set while this map keeps changing.
    return new HashSet<>(subscribedGateways.keySet());
  }

  final synchronized Map<String, Long> copySubscriptions() {
    // Sorted snapshot keyed by gateway uuid, independent of later updates.
    return new TreeMap<>(subscribedGateways);
  }

  private synchronized void releaseLease(String virtualIp, long now,
      String gatewayServiceIdentity) throws ErrorResponseException {
    try (DatabaseTransaction txn = database.beginTransaction()) {
      // The virtual IP may have been correctly renewed in the meantime
      if (database.findLease(virtualIp, now, txn).isUnowned()) {
        logMessage(LEVEL_INFO, this,
          "Lease for virtual IP %s owned by NFS gateway %s timed out or was returned",
          virtualIp, gatewayServiceIdentity);
        // Releases every expired lease against the current active set, not only the one whose
        // timeout fired.
        leaseManager.releaseExpired(now, activeGateways(now), txn);
        txn.commit();
      }
    }
  }

  @Override
  public void onConfigurationChanged() {
    // Lease times are wall-clock times, as on the other paths.
    long now = Clock.currentTimeMillis();
    try (DatabaseTransaction txn = database.beginTransaction()) {
      // A configuration change expires leases across all gateways in one transaction; a failure is
      // only logged and nothing is retried here.
      leaseManager.expireAll(now, activeGateways(now), txn);
      txn.commit();
    } catch (ErrorResponseException ex) {
      logMessage(LEVEL_ERROR, this,
        "Error while applying new NFS virtual configuration: %s", ex);
    }
  }
}
