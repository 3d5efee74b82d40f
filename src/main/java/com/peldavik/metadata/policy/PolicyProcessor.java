/*
 * Resolves and caches a PolicyContext per volume, drawing on the current file and client rule
 * sets, the volume and tenant registries and system labels. getContext answers from a volatile map
 * when it can and otherwise builds the context under the object's lock. Change events from the
 * four sources it registers with either drop one volume's context or reset the whole cache and
 * reload the rule sets. After that it tells the PolicyUpdateListener so dependent policies are
 * refreshed. Every invalidation calls the listener given to setListener directly, so that listener
 * must be set before events arrive.
 */
package com.peldavik.metadata.policy;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.policies.ChangeEvent;
import com.peldavik.common.policies.ConfigValue;
import com.peldavik.common.policies.PolicyListener;
import com.peldavik.common.policies.PolicyRules;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.LabelStore;
import com.peldavik.metadata.ResumeTaskVisitor;
import com.peldavik.metadata.StreamPolicyRules;
import com.peldavik.metadata.TenantListener;
import com.peldavik.metadata.TenantStream;
import com.peldavik.metadata.VolumeListener;
import com.peldavik.metadata.VolumeStream;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.LABEL.Label.EntityType;
import com.peldavik.proto.LABEL.Label.Namespace;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.RPC.ErrorType;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PolicyProcessor
        implements PolicyListener, ResumeTaskVisitor, VolumeListener, TenantListener {

    /**
     * Shared mapper applied to every stored label before the label enters a tenant or volume
     * scope.
     */
    private final static Function labelMapper = new BucketRequest();

    private final StreamPolicyRules policySource;
    private final TenantStream tenantLookup;
    private final VolumeStream volumeStream;
    private final LabelStore labelStore;
    private PolicyUpdateListener listener;

    /**
     * Replaced together by reset; volatile so that reads outside the lock see the latest
     * reference.
     */
    private volatile PolicyRules filePolicyRules;
    private volatile PolicyRules clientPolicyRules;
    private volatile Map<ByteString, PolicyContext> contexts;

    public PolicyProcessor(StreamPolicyRules policySource,
            TenantStream tenantLookup, VolumeStream volumeStream,
            LabelStore labelStore) {

        this.policySource = policySource;
        this.tenantLookup = tenantLookup;
        this.volumeStream = volumeStream;
        this.labelStore = labelStore;
        // Registers with all four sources, then lets reset load the rules and create the map that
        // getContext needs to be non-null.
        policySource.addListener(this);
        tenantLookup.addListener(this);
        volumeStream.addListener(this);
        labelStore.addListener(this);
        reset();
    }

    public PolicyContext getContext(ByteString volume) throws ErrorResponseException {
        // Lock-free fast path; a miss falls through to createContext, which repeats the lookup
        // under the lock so concurrent misses build only one context.
        PolicyContext cached = contexts.get(volume);
        return cached != null ? cached : createContext(volume);
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException escape without a throws clause, while
     * getContext declares it for callers; failures are not cached, so a later call repeats the
     * lookups.
     */
    @SneakyThrows
    private synchronized PolicyContext createContext(ByteString volume) {
        PolicyContext cached = contexts.get(volume);
        if (cached != null) {
            return cached;
        }
        RegisteredVolume volumeRef = volumeStream.getVolume(volume);
        if (volumeRef == null) {
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                    "Policy processing can't find metadata of volume "
                    + volume.toStringUtf8());
        }
        // A volume that is registered but deleted gets ENTITY_NOT_FOUND rather than
        // UNKNOWN_RPC_TARGET, so callers can tell the two cases apart.
        if (volumeRef.getDeleted()) {
            throw new ErrorResponseException(ErrorType.ENTITY_NOT_FOUND,
                    "Volume " + volumeRef.getUuid() + " is deleted");
        }

        ByteString tenantDomain = volumeRef.getTenantDomainBytes();

        ByteString tenantName = tenantLookup.getTenantName(tenantDomain);
        if (tenantName == null) {
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                    "Policy processing can't find metadata of tenant "
                            + volumeRef.getTenantDomain() + " for volume "
                            + volumeRef.getUuid());
        }

        // Collections2.transform returns a lazy view; copying it into an ArrayList applies the
        // mapper once here instead of on every later read.
        ArrayList tenantLabels = Lists
                .newArrayList(
                        Collections2.transform(
                                labelStore.getLabels(Namespace.SYSTEM,
                                        EntityType.TENANT, tenantDomain),
                        labelMapper));
        ArrayList volumeLabels = Lists
                .newArrayList(Collections2.transform(
                        labelStore.getLabels(Namespace.SYSTEM,
                                EntityType.VOLUME, volumeRef.getUuidBytes()),
                        labelMapper));

        TenantScope tenantView = new TenantScope(tenantDomain, tenantName,
                tenantLabels);
        VolumeContext volumeView = new VolumeContext(tenantView, volumeRef,
                volumeLabels);

        // The file policy, policies and labels come from the file rules, while the volume
        // configuration value comes from the client rules; both rule sets were loaded by the same
        // reset.
        ConfigValue filePolicy = filePolicyRules.resolveConfig(volumeView);
        ConfigValue volConfigProvider = clientPolicyRules.resolveConfig(volumeView);

        Policies policies = (Policies) filePolicyRules.resolvePolicies(volumeView);

        PolicyRules labels = filePolicyRules.resolveLabels(volumeView);
        PolicyContext created = new PolicyContext(volumeView, labels, filePolicy,
                policies, volConfigProvider);
        // Written under the lock; invalidateVolume removes entries under that same lock.
        contexts.put(volume, created);
        return created;
    }

    /**
     * Replaces the map instead of clearing it, then loads both rule sets, so contexts built after
     * this use the new rules.
     */
    private synchronized void reset() {
        contexts = new HashMap<>();
        filePolicyRules = policySource.getRuleSet().getFileRules();
        clientPolicyRules = policySource.getRuleSet().getClientRules();
    }

    /**
     * Called for policy, tenant and label changes, because any of these can change the context of
     * every volume.
     */
    private void invalidateAll() {
        reset();
        listener.refreshVolumePolicies();
    }

    public void setListener(PolicyUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Removes under the same lock createContext holds while writing the plain HashMap.
     */
    public void invalidateVolume(ByteString uuid) {
        synchronized (this) {
            contexts.remove(uuid);
        }
        // The listener is notified outside the lock.
        listener.refreshVolumePolicy(uuid);
    }

    /**
     * Ignores deletion, so a cached context stays until the next invalidation; a fresh lookup of
     * the deleted volume fails in createContext.
     */
    @Override
    public void onVolumeDeleted(ByteString uuid) {
    }

    @Override
    public void onVolumeRenamed(ByteString uuid) {
        // Drops and refreshes only this volume's context.
        invalidateVolume(uuid);
    }

    @Override
    public void onPoliciesChanged(long version, Collection policies,
            ChangeEvent event) {

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Policies have changed, recomputing policy rules");
        invalidateAll();
    }

    @Override
    public void onTenantsChanged() {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Tenants have changed, recomputing policy rules");
        invalidateAll();
    }

    @Override
    public void onLabelsChanged() {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Labels have changed, recomputing policy rules");
        invalidateAll();
    }
}
