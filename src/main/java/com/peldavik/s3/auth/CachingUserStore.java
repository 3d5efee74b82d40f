package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.S3ErrorCode;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches user information and provides access to the user data via
 * the {@link AuthProvider} interface.
 */
public class CachingUserStore implements AuthProvider {

    // Update interval in minutes
    private static final TimeConstant updateInterval = new TimeConstant("s3.userCache.updateInterval", 15, TimeUnit.MINUTES);
    private static final TimeConstant cacheMissUpdateDelay = new TimeConstant("s3.userCache.cacheMissUpdateDelay", 90, TimeUnit.SECONDS);
    private static final LatencyHistogramMetric updateLatency = new LatencyHistogramMetric("/s3/user_database/update_latency", "Latencies for accounting scrape rounds.", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final Counter3 updateCount = new Counter3("/s3/user_database/update_count", MetricDescription.Unit.NO_UNIT, "Number of successful user database update runs.");
    private static final Gauge3 lastUpdateTimestamp = new Gauge3("/s3/user_database/last_update_timestamp", MetricDescription.Unit.MILLISECONDS, "Timestamp of the last successful user database cache update.");

    private final long refreshIntervalMs;
    private final CredentialStore userSource;
    private final NamedThreadPool scheduler;
    private final AtomicBoolean updating;
    /**
     * Keys of failed lookups, expiring after the cache-miss delay; only key presence is checked,
     * the stored timestamp is not read.
     */
    private final Cache unknownKeyCache;

    /**
     * Volatile so a map swapped in by the updating thread is seen by request threads without
     * locking.
     */
    private volatile Map users;




    public CachingUserStore(NamedThreadPool pool, CredentialStore store) {
        this(updateInterval.getInMs(), pool, store);
    }

    /**
     * @param refreshIntervalMs milliseconds between two refreshes of the user data.
     * @param pool Threadpool to be used to schedule the refresh timer.
     * @param store Source to load users from.
     */
    CachingUserStore(long refreshIntervalMs, NamedThreadPool pool, CredentialStore store) {
        userSource = store;
        scheduler = pool;
        this.refreshIntervalMs = refreshIntervalMs;
        this.updating = new AtomicBoolean();

        // Initialize with empty map to avoid null checks
        this.users = ImmutableMap.of();

        // keep failed lookups for some time to avoid too frequent reloads
        unknownKeyCache = CacheBuilder.newBuilder().expireAfterWrite(cacheMissUpdateDelay.getInS(), TimeUnit.SECONDS).build();
    }

    @Override
    public String getStatus() {
        return userSource.getConfiguration();
    }

    @Override
    public String getDescription() {
        return userSource.getEndpoint();
    }

    @Override
    public Map getUserDirectory() {
        return users;
    }

    /**
     * Loads the user data from the {@link CredentialStore} and stores them in
     * this object. Does nothing if there is already an update process running.
     */
    final void updateUsers() {
        // Only one thread reloads at a time; a concurrent caller returns at once without waiting
        // and keeps reading the old snapshot.
        if (updating.getAndSet(true)) {
            return; // update already running.
        }
        final MetricTimer timer = updateLatency.startTimer();
        try {
            // Replaces the whole map in one volatile write, so readers see either the old or the
            // new snapshot, never a partial one. On failure the previous snapshot stays in place.
            this.users = userSource.getAccessKeys();
            updateCount.increment();
            lastUpdateTimestamp.set(Clock.currentTimeMillis());
        } catch (Exception ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not update user data: %s", ex);
        } finally {
            timer.stop();
            // Reset in finally so a failed or throwing load never leaves the flag set, which would
            // block every later update.
            updating.set(false);
        }
    }


    /**
     * Looks for an email address in the cached store and returns
     * the matching user when successful. Throws if
     * no matching or more than one matching email address is found.
     *
     * @param email Email adress that should be looked up.
     * @return {@link UserRecord} matching the given email address (Only if unique)
     * @throws S3Exception If there are either ambiguous or no matching electronic mail addresses.
     */
    private UserRecord findUserByEmail(String email) throws S3Exception {
        // Scans every user, so the cost grows with the user count; a second match throws at once
        // instead of picking one.
        UserRecord match = null;
        for (UserRecord u : (Collection<UserRecord>) users.values())
            if (email.equals(u.getEmail())) {
                if (match != null)
                    throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
                match = u;
            }

        if (match == null)
            throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);

        return match;
    }

    /**
     * Looks up the S3 user by its access key id.
     * <p>
     * Reloads the user database if the access key is unknown and was not
     * looked up unsuccessfully within the cache-miss delay.
     * <p>
     * Returns the user only if there is at least one secret key available for
     * the given access key, otherwise throws an {@link S3Exception}.
     *
     * @param accessKeyId ID of the key to look for.
     * @return {@link UserRecord} with the matching key ID.
     */
    @SneakyThrows
    private UserRecord findUser(String accessKeyId) {
        UserRecord user = (UserRecord) users.get(accessKeyId);
        // An unknown key triggers at most one reload per cache-miss delay (90 seconds by default),
        // so repeated requests with a bad key cannot force a reload each time.
        if (user == null && unknownKeyCache.getIfPresent(accessKeyId) == null) {
            updateUsers(); // this will not reload as long as another thread is reloading
            // If another thread was already reloading, updateUsers returned early and this lookup
            // still sees the old map, so a just-added key may be reported as unknown.
            user = (UserRecord) users.get(accessKeyId);
            if (user == null)
                unknownKeyCache.put(accessKeyId, Clock.currentTimeMillis());
        }

        // Treat incomplete entries like non-existing accounts.
        if (user == null || Strings.isNullOrEmpty(user.getSecretKey(accessKeyId))) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "No secret key found for access key ID %s", accessKeyId);
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }

        return user;
    }




    @Override
    public void start() {
        // Loads synchronously so users are available before the first periodic run, which comes
        // only after one full interval.
        updateUsers(); // get a first batch of users

        scheduler.schedulePeriodic(new UpdateTask(this), refreshIntervalMs, refreshIntervalMs);
    }




    @Override
    public String lookupSecretKey(String accessKeyId) {
        assert !Strings.isNullOrEmpty(accessKeyId) : "No accessKeyId given.";

        UserRecord user = findUser(accessKeyId);
        return user.getSecretKey(accessKeyId);
    }


    @Override
    @SneakyThrows
    public S3Principal authenticate(String accessKeyId) {
        assert !Strings.isNullOrEmpty(accessKeyId) : "No accessKeyId given.";

        UserRecord user = findUser(accessKeyId);

        // A found user with a usable secret can still be refused if its record is incomplete.
        if (user.isIncomplete()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Access denied because user data for access key %s is incomplete.",
                    accessKeyId);
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }

        return new S3Principal(user.getUserName(), user.getGroups(),
                accessKeyId, user.getTenantDomain(), user.getEmail());
    }

    @Override
    @SneakyThrows
    public String lookupTenantDomain(String email) {
        assert !Strings.isNullOrEmpty(email) : "No email given.";

        UserRecord user = findUserByEmail(email);

        if (user.isIncomplete()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Access denied because user data for email %s is incomplete.",
                    email);
            // An incomplete record found by email reports the same error code as an unknown access
            // key.
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }

        return user.getTenantDomain();
    }
}
