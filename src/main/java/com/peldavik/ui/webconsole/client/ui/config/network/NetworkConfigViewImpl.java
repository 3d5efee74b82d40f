/*
 * Implements the network configuration form as one shared form holding a general table and a
 * security table, of which setViewByTheGroup shows one at a time. setData, hasChanges, isValid and
 * extractConfig all switch on the group chosen there, so that call must come first. Saving
 * rebuilds a NetworkConfig from the visible table on top of the last loaded config and passes it
 * to save observers. Discarding only notifies refresh observers. UserPrivileges decides whether
 * the form's buttons are shown.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.google.common.collect.Sets;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;
import com.peldavik.ui.webconsole.shared.configs.NetworkPair;
import com.peldavik.ui.webconsole.shared.configs.QosSettings;

import java.util.ArrayList;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injection creates a single instance per injector, so every user of the view shares the same
 * tables, group and data.
 */
@Singleton
public class NetworkConfigViewImpl extends ConfigurationForm implements NetworkConfigView {
    private final Observable<Void> refreshObservable = Observable.createObservable();
    private final Observable<NetworkConfig> saveObservable = Observable.createObservable();

    private UserPrivileges userPrivileges;

    /**
     * Null until setViewByTheGroup runs; a switch on a null enum throws NullPointerException, so
     * setData with a non-null config, hasChanges and isValid all depend on that call having run
     * first.
     */
    private NetworkConfigState.NetworkConfigGroup networkConfigGroup;

    private GeneralNetworkConfigTable generalNetworkConfigTable;
    private SecurityNetworkConfigTable securityNetworkConfigTable;

    /**
     * Last config given to setData, possibly null; extractConfig builds on a copy of it, so fields
     * of the group not on screen keep their loaded values.
     */
    private NetworkConfig data;

    @Inject
    public NetworkConfigViewImpl(UserPrivileges userPrivileges, EventBus eventBus) {
        this.userPrivileges = userPrivileges;

        generalNetworkConfigTable = new GeneralNetworkConfigTable();
        super.addConfigContainerEntry(generalNetworkConfigTable);

        securityNetworkConfigTable = new SecurityNetworkConfigTable(userPrivileges);
        super.addConfigContainerEntry(securityNetworkConfigTable);

        // Both tables start hidden and at their defaults; nothing is shown until a group is
        // chosen.
        setDefaults();
    }

    @Override
    public void reset() {
        // Nothing
    }

    @Override
    public void resetScroll() {
        // Scrolls the whole browser window to its top-left corner, not just this form.
        Window.scrollTo(0, 0);
    }

    @Override
    public void clearAll() {
        super.clear();
    }

    @Override
    public HandlerRegistration addSaveObserver(Observer<NetworkConfig> saveObserver) {
        return saveObservable.registerObserver(saveObserver);
    }

    @Override
    public HandlerRegistration addRefreshObserver(Observer<Void> refreshObserver) {
        return refreshObservable.registerObserver(refreshObserver);
    }

    @Override
    public void setViewByTheGroup(NetworkConfigState.NetworkConfigGroup networkConfigGroup) {
        this.networkConfigGroup = networkConfigGroup;

        // Exactly one table is made visible; the other is hidden, not cleared, so its contents
        // stay in place.
        switch (networkConfigGroup) {
            case GENERAL:
                generalNetworkConfigTable.setVisible(true);
                securityNetworkConfigTable.setVisible(false);
                break;
            case SECURITY:
                generalNetworkConfigTable.setVisible(false);
                securityNetworkConfigTable.setVisible(true);
                break;
            default:
                throw new IllegalStateException("Unknown network configuration group: " + networkConfigGroup);
        }
    }

    @Override
    public void setDefaults() {
        generalNetworkConfigTable.setVisible(false);
        generalNetworkConfigTable.setDefaults();

        securityNetworkConfigTable.setVisible(false);
        securityNetworkConfigTable.setDefaults();
    }

    @Override
    public void setData(NetworkConfig networkConfig) {
        this.data = networkConfig;
        // Editing needs FULL access to the NETWORK feature; any lesser access makes the form
        // read-only.
        boolean readOnly = !userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.NETWORK,
                UserPrivileges.AccessType.FULL);
        setReadOnly(readOnly);

        if (networkConfig == null) {
            // A null config hides both tables through setDefaults, so setViewByTheGroup must be
            // called again before either table shows.
            setDefaults();
            return;
        }

        // Only the visible group's table receives the data and the read-only flag; the other table
        // keeps whatever it held.
        switch (networkConfigGroup) {
            case GENERAL:
                generalNetworkConfigTable.setData(networkConfig, readOnly);
                break;
            case SECURITY:
                securityNetworkConfigTable.setData(networkConfig, readOnly);
                break;
            default:
                throw new IllegalStateException("Unknown network configuration group: " + networkConfigGroup);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only mode here only hides the form buttons; the table fields are disabled
        // separately when setData passes readOnly on.
        super.setButtonsVisible(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // Changes in the hidden table are ignored; only the current group is checked.
        switch (networkConfigGroup) {
        case GENERAL:
            return generalNetworkConfigTable.hasChanges();
        case SECURITY:
            return securityNetworkConfigTable.hasChanges();
        default:
            throw new IllegalStateException("Unknown network configuration group: " + networkConfigGroup);
        }
    }

    @Override
    protected boolean isValid() {

        switch (networkConfigGroup) {
        case GENERAL:
            return generalNetworkConfigTable.isValid();
        case SECURITY:
            return securityNetworkConfigTable.isValid();
        default:
            throw new IllegalStateException("Unknown network configuration group: " + networkConfigGroup);
        }
    }

    @Override
    protected void saveConfiguration() {
        // The config is built fresh on every save, so observers receive a new object each time.
        saveObservable.notifyObservers(extractConfig());
    }

    @Override
    protected void discardChanges() {
        // Local edits are left as they are here; refresh observers are notified with null because
        // the value type is Void.
        refreshObservable.notifyObservers(null);
    }

    private NetworkConfig extractConfig() {
        // With no loaded data the builder starts empty, so fields of the group not on screen end
        // up at the builder's defaults.
        final NetworkConfig.Builder configBuilder = (data == null) ?
                new NetworkConfig.Builder() :
                data.toBuilder();

        switch (networkConfigGroup) {
        case GENERAL:
            // Set Service Networks
            final Set<String> serviceNetworks = Sets.newHashSet();
            for (final RemovableScopeWidget entry : generalNetworkConfigTable.getPredefinedServiceNetworkWidgets()) {
                // Every row in these lists must be a NetworkScopeEntryWidget; any other type
                // throws ClassCastException here.
                final NetworkScopeEntryWidget scopeEntry = (NetworkScopeEntryWidget) entry;
                final String network = scopeEntry.getNetworkInCIDR();
                serviceNetworks.add(network);
            }
            configBuilder.setEnabledServiceNetworks(new ArrayList<>(serviceNetworks));

            // Set Client Networks
            final Set<String> clientNetworks = Sets.newHashSet();
            for (final RemovableScopeWidget entry : generalNetworkConfigTable.getPredefinedClientNetworkWidgets()) {
                final NetworkScopeEntryWidget scopeEntry = (NetworkScopeEntryWidget) entry;
                final String network = scopeEntry.getNetworkInCIDR();
                clientNetworks.add(network);
            }
            configBuilder.setEnabledClientNetworks(new ArrayList<>(clientNetworks));

            // Set RDMA Networks
            final Set<Integer> rdmaNetworkPairs = Sets.newHashSet();
            // The pair list is set to empty before the loop, so only pairs from the current
            // widgets end up in it, not those copied from data.
            configBuilder.setRdmaNetworkPairs(new ArrayList<NetworkPair>());
            for (final RemovableScopeWidget entry : generalNetworkConfigTable.getRdmaNetworkWidgets()) {
                final NetworkPairScopeEntryWidget scopeEntry = (NetworkPairScopeEntryWidget) entry;
                final NetworkPair networkPair = scopeEntry.getNetworkPair();
                final int hash = networkPair.hashCode();
                // Duplicates are detected by hashCode alone, so a later pair whose hash equals an
                // earlier one is skipped, and row order decides which one is kept.
                if (rdmaNetworkPairs.contains(hash)) {
                    continue;
                }
                rdmaNetworkPairs.add(hash);
                configBuilder.addRdmaNetworkPair(networkPair);
            }

            // Set the QoS settings
            final QosSettings.Builder qosSettingsBuilder = new QosSettings.Builder()
                .ibTrafficClass(generalNetworkConfigTable.getRdmaTrafficClass())
                .ibServiceLevel(generalNetworkConfigTable.getRdmaServiceLevel())
                .roceDscp(generalNetworkConfigTable.getRoceDscp());
            // QoS settings come from a fresh builder with only these three table values, so any
            // other QoS values in the loaded data are replaced.
            configBuilder.setQosSettings(qosSettingsBuilder.build());
            break;

        case SECURITY:

            // Set Trusted Networks
            final Set<String> trustedNetworks = Sets.newHashSet();
            // Trusted networks are deduplicated and unordered in the same way as the service
            // networks.
            for (final RemovableScopeWidget entry : securityNetworkConfigTable.getTrustederviceNetworkWidgets()) {
                final NetworkScopeEntryWidget scopeEntry = (NetworkScopeEntryWidget) entry;
                final String network = scopeEntry.getNetworkInCIDR();
                trustedNetworks.add(network);
            }
            configBuilder.setTrustedServiceNetworks(new ArrayList<>(trustedNetworks));

            // Set Encrypted Networks
            final Set<Integer> encryptedNetworkPairs = Sets.newHashSet();
            // The list is emptied as for RDMA pairs, and the pairs are deduplicated by hashCode in
            // the same way.
            configBuilder.setEncryptedNetworkPairs(new ArrayList<NetworkPair>());
            for (final RemovableScopeWidget entry : securityNetworkConfigTable.getEncryptedNetworkWidgets()) {
                final NetworkPairScopeEntryWidget scopeEntry = (NetworkPairScopeEntryWidget) entry;
                final NetworkPair networkPair = scopeEntry.getNetworkPair();
                final int hash = networkPair.hashCode();
                if (encryptedNetworkPairs.contains(hash)) {
                    continue;
                }
                encryptedNetworkPairs.add(hash);
                configBuilder.addEncryptedNetworkPair(networkPair);
            }
            break;
        default:
            throw new IllegalStateException("Unknown network configuration group: " + networkConfigGroup);
        }

        // The result holds the loaded data overlaid with the visible group's values.
        return configBuilder.build();
    }

}
