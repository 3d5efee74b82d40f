/*
 * Sets up the dependency-injection graph for the GWT web console client through GIN. Provider
 * methods build a single event bus, which the place controller, the user privileges object and the
 * event handler share. They also build the activity mapper, which pairs each page presenter with
 * its state class, and they expose each data cache under the repository or resolver interface that
 * other classes inject. configure() binds every view three ways, as its implementation, its
 * interface and an annotated IsWidget, all to one singleton instance. It then binds every
 * presenter as an eager singleton, so the presenter instances handed to the activity mapper are
 * the same ones used everywhere else.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.inject.client.AbstractGinModule;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.peldavik.ui.webconsole.client.data.AlertDataCache;
import com.peldavik.ui.webconsole.client.data.AlertRawDataCache;
import com.peldavik.ui.webconsole.client.data.ClientDataCache;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.DeviceDataCache;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageLocationDataCache;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.LabelDataCache;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.PolicyDataCache;
import com.peldavik.ui.webconsole.client.data.PolicyRepository;
import com.peldavik.ui.webconsole.client.data.QuotaDataCache;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.ServiceDataCache;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantDataCache;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.UserConfigDataCache;
import com.peldavik.ui.webconsole.client.data.UserDirectoryDataCache;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.client.data.UserRepository;
import com.peldavik.ui.webconsole.client.data.VolumeDataCache;
import com.peldavik.ui.webconsole.client.data.VolumeMappingDataCache;
import com.peldavik.ui.webconsole.client.data.VolumeRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.DataMoverDataCache;
import com.peldavik.ui.webconsole.client.data.tasks.DataMoverRepository;
import com.peldavik.ui.webconsole.client.data.tasks.MaintenanceTaskDataCache;
import com.peldavik.ui.webconsole.client.data.tasks.MaintenanceTaskRepository;
import com.peldavik.ui.webconsole.client.presenters.AlertListPresenter;
import com.peldavik.ui.webconsole.client.presenters.AuditLogListPresenter;
import com.peldavik.ui.webconsole.client.presenters.CertificateConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.ClientListPresenter;
import com.peldavik.ui.webconsole.client.presenters.CsrConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.DataMoverListPresenter;
import com.peldavik.ui.webconsole.client.presenters.DeviceListPresenter;
import com.peldavik.ui.webconsole.client.presenters.DeviceManagerConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.DirectoryConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.DnsConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.EncryptionConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.ExternalStorageConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.GeneralConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.HealthManagerConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.LicenseConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.MainPagePresenter;
import com.peldavik.ui.webconsole.client.presenters.MaintenanceTaskListPresenter;
import com.peldavik.ui.webconsole.client.presenters.ModuleHeaderPresenter;
import com.peldavik.ui.webconsole.client.presenters.ModuleMenuPresenter;
import com.peldavik.ui.webconsole.client.presenters.MyPeldavikPagePresenter;
import com.peldavik.ui.webconsole.client.presenters.NetworkConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.NfsConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.NotificationRuleListPresenter;
import com.peldavik.ui.webconsole.client.presenters.PolicyListPresenter;
import com.peldavik.ui.webconsole.client.presenters.QuotaListPresenter;
import com.peldavik.ui.webconsole.client.presenters.RuleListPresenter;
import com.peldavik.ui.webconsole.client.presenters.S3ConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.ServiceListPresenter;
import com.peldavik.ui.webconsole.client.presenters.ServicePagePresenter;
import com.peldavik.ui.webconsole.client.presenters.SetupWizardPresenter;
import com.peldavik.ui.webconsole.client.presenters.SmtpConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.UserConfigPresenter;
import com.peldavik.ui.webconsole.client.presenters.VolumeListPresenter;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.state.AuditLogListState;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.state.DataMoverListState;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.state.DeviceManagerConfigState;
import com.peldavik.ui.webconsole.client.state.DirectoryConfigState;
import com.peldavik.ui.webconsole.client.state.DnsConfigState;
import com.peldavik.ui.webconsole.client.state.EncryptionConfigState;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.state.GeneralConfigState;
import com.peldavik.ui.webconsole.client.state.HealthManagerConfigState;
import com.peldavik.ui.webconsole.client.state.LicenseConfigState;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.state.MaintenanceTaskListState;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.state.NfsConfigState;
import com.peldavik.ui.webconsole.client.state.NotificationRuleListState;
import com.peldavik.ui.webconsole.client.state.PolicyListState;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.state.S3ConfigState;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.ServicePageState;
import com.peldavik.ui.webconsole.client.state.SetupWizardState;
import com.peldavik.ui.webconsole.client.state.SmtpConfigState;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertListView;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertListViewImpl;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogListView;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogListViewImpl;
import com.peldavik.ui.webconsole.client.ui.clients.ClientListView;
import com.peldavik.ui.webconsole.client.ui.clients.ClientListViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CertificateConfigView;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CertificateConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CsrConfigView;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CsrConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.directory.DirectoryConfigView;
import com.peldavik.ui.webconsole.client.ui.config.directory.DirectoryConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.dm.DeviceManagerConfigView;
import com.peldavik.ui.webconsole.client.ui.config.dm.DeviceManagerConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.dns.DnsConfigView;
import com.peldavik.ui.webconsole.client.ui.config.dns.DnsConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.encryption.EncryptionConfigView;
import com.peldavik.ui.webconsole.client.ui.config.encryption.EncryptionConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.general.GeneralConfigView;
import com.peldavik.ui.webconsole.client.ui.config.general.GeneralConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.HealthManagerConfigView;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.HealthManagerConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.license.LicenseConfigView;
import com.peldavik.ui.webconsole.client.ui.config.license.LicenseConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkConfigView;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.nfs.NfsConfigView;
import com.peldavik.ui.webconsole.client.ui.config.nfs.NfsConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.s3.S3ConfigView;
import com.peldavik.ui.webconsole.client.ui.config.s3.S3ConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.smtp.SmtpConfigView;
import com.peldavik.ui.webconsole.client.ui.config.smtp.SmtpConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.storage.ExternalStorageLocationListView;
import com.peldavik.ui.webconsole.client.ui.config.storage.ExternalStorageLocationListViewImpl;
import com.peldavik.ui.webconsole.client.ui.config.users.UserConfigView;
import com.peldavik.ui.webconsole.client.ui.config.users.UserConfigViewImpl;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListView;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListViewImpl;
import com.peldavik.ui.webconsole.client.ui.mainpage.MainPageView;
import com.peldavik.ui.webconsole.client.ui.mainpage.MainPageViewImpl;
import com.peldavik.ui.webconsole.client.ui.mainpage.ModuleHeaderView;
import com.peldavik.ui.webconsole.client.ui.mainpage.ModuleHeaderViewImpl;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuViewImpl;
import com.peldavik.ui.webconsole.client.ui.myquobyte.MyPeldavikPageView;
import com.peldavik.ui.webconsole.client.ui.myquobyte.MyPeldavikPageViewImpl;
import com.peldavik.ui.webconsole.client.ui.notifications.NotificationRuleListView;
import com.peldavik.ui.webconsole.client.ui.notifications.NotificationRuleListViewImpl;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyListView;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyListViewImpl;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaListView;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaListViewImpl;
import com.peldavik.ui.webconsole.client.ui.rules.RuleListView;
import com.peldavik.ui.webconsole.client.ui.rules.RuleListViewImpl;
import com.peldavik.ui.webconsole.client.ui.services.ServiceListView;
import com.peldavik.ui.webconsole.client.ui.services.ServiceListViewImpl;
import com.peldavik.ui.webconsole.client.ui.services.ServicePageView;
import com.peldavik.ui.webconsole.client.ui.services.ServicePageViewImpl;
import com.peldavik.ui.webconsole.client.ui.setupwizard.SetupWizardView;
import com.peldavik.ui.webconsole.client.ui.setupwizard.SetupWizardViewImpl;
import com.peldavik.ui.webconsole.client.ui.tasks.DataMoverListView;
import com.peldavik.ui.webconsole.client.ui.tasks.DataMoverListViewImpl;
import com.peldavik.ui.webconsole.client.ui.tasks.MaintenanceTaskListView;
import com.peldavik.ui.webconsole.client.ui.tasks.MaintenanceTaskListViewImpl;
import com.peldavik.ui.webconsole.client.ui.volumes.VolumeListView;
import com.peldavik.ui.webconsole.client.ui.volumes.VolumeListViewImpl;

import java.lang.annotation.Annotation;

/**
 * Provider methods and configure() bindings make up one module. Because almost every provider and
 * binding here is singleton-scoped, each injector holds one instance of each of these objects, and
 * the wiring depends on that sharing.
 */
public class XssuiGinModule extends AbstractGinModule {
    /**
     * One SimpleEventBus for the whole client. The place controller, the user privileges object
     * and the event handler below all receive this same instance, so events fired by one are seen
     * by the others; a second bus would split them apart.
     */
    @Provides
    @Singleton
    EventBus getEventBus() {
        return new SimpleEventBus();
    }

    /**
     * The handler gets the shared bus, the place controller and the privileges object, all
     * singletons. Any other class that injects those three therefore sees the same instances the
     * handler holds.
     */
    @Provides
    @Singleton
    XssuiEventHandler getXssuiEventHandler(EventBus eventBus,
                                           PlaceController controller,
                                           UserPrivileges userPrivileges) {
        return new XssuiEventHandler(eventBus, controller, userPrivileges);
    }

    /**
     * The PlaceController is built on the shared bus, so a place change fires its events there,
     * where the activity machinery and any other bus listener can pick them up.
     */
    @Provides
    @Singleton
    PlaceController getPlaceController(EventBus eventBus) {
        return new PlaceController(eventBus);
    }

    /**
     * One privileges object per injector, built on the shared bus, so every injector of
     * UserPrivileges reads the same state.
     */
    @Provides
    @Singleton
    UserPrivileges getUserPrivileges(EventBus eventBus) {
        return new UserPrivileges(eventBus);
    }

    /**
     * Receives every routable presenter and registers each one against the state class it serves.
     * Because presenters() binds these classes as eager singletons, each argument here is the same
     * instance injected anywhere else. ModuleMenuPresenter and ModuleHeaderPresenter are bound in
     * presenters() but are not parameters here, so no state class maps to them.
     */
    @Provides
    @Singleton
    XssuiActivityMapper getActivityMapper(MainPagePresenter mainPagePresenter,
                                          SetupWizardPresenter setupWizardPresenter,
                                          DeviceListPresenter deviceListPresenter,
                                          ServiceListPresenter serviceListPresenter,
                                          ServicePagePresenter servicePagePresenter,
                                          VolumeListPresenter volumeListPresenter,
                                          AlertListPresenter alertListPresenter,
                                          ClientListPresenter clientListPresenter,
                                          QuotaListPresenter quotaListPresenter,
                                          DataMoverListPresenter dataMoverListPresenter,
                                          MaintenanceTaskListPresenter maintenanceTaskListPresenter,
                                          RuleListPresenter ruleListPresenter,
                                          AuditLogListPresenter auditLogListPresenter,
                                          PolicyListPresenter policyListPresenter,
                                          SmtpConfigPresenter smtpConfigPresenter,
                                          LicenseConfigPresenter licenseConfigPresenter,
                                          DirectoryConfigPresenter directoryConfigPresenter,
                                          UserConfigPresenter userConfigPresenter,
                                          CertificateConfigPresenter certificateConfigPresenter,
                                          CsrConfigPresenter csrConfigPresenter,
                                          NotificationRuleListPresenter notificationRuleListPresenter,
                                          S3ConfigPresenter s3ConfigPresenter,
                                          HealthManagerConfigPresenter healthManagerConfigPresenter,
                                          DeviceManagerConfigPresenter deviceManagerConfigPresenter,
                                          NetworkConfigPresenter networkConfigPresenter,
                                          NfsConfigPresenter nfsConfigPresenter,
                                          DnsConfigPresenter dnsConfigPresenter,
                                          GeneralConfigPresenter generalConfigPresenter,
                                          EncryptionConfigPresenter encryptionConfigPresenter,
                                          ExternalStorageConfigPresenter externalStorageConfigPresenter,
                                          MyPeldavikPagePresenter myPeldavikPagePresenter) {
        // The mapper is filled once. Since this provider is a singleton, later injections of
        // XssuiActivityMapper get this already-populated instance rather than a fresh empty one.
        XssuiActivityMapper activityMapper = new XssuiActivityMapper();
        // Each call pairs a presenter with a state class. A new page needs a parameter on this
        // method, a call here, an entry in presenters() and its view bound in configure(); leaving
        // out the call here leaves its state with no presenter in this mapper.
        activityMapper.registerActivity(mainPagePresenter, MainPageState.class);
        activityMapper.registerActivity(setupWizardPresenter, SetupWizardState.class);
        activityMapper.registerActivity(deviceListPresenter, DeviceListState.class);
        activityMapper.registerActivity(alertListPresenter, AlertListState.class);
        activityMapper.registerActivity(serviceListPresenter, ServiceListState.class);
        activityMapper.registerActivity(servicePagePresenter, ServicePageState.class);
        activityMapper.registerActivity(volumeListPresenter, VolumeListState.class);
        activityMapper.registerActivity(clientListPresenter, ClientListState.class);
        activityMapper.registerActivity(quotaListPresenter, QuotaListState.class);
        activityMapper.registerActivity(dataMoverListPresenter, DataMoverListState.class);
        activityMapper.registerActivity(maintenanceTaskListPresenter, MaintenanceTaskListState.class);
        activityMapper.registerActivity(auditLogListPresenter, AuditLogListState.class);
        activityMapper.registerActivity(policyListPresenter, PolicyListState.class);
        activityMapper.registerActivity(smtpConfigPresenter, SmtpConfigState.class);
        activityMapper.registerActivity(licenseConfigPresenter, LicenseConfigState.class);
        activityMapper.registerActivity(directoryConfigPresenter, DirectoryConfigState.class);
        activityMapper.registerActivity(userConfigPresenter, UserConfigState.class);
        activityMapper.registerActivity(certificateConfigPresenter, CertificateConfigState.class);
        activityMapper.registerActivity(csrConfigPresenter, CsrConfigState.class);
        activityMapper.registerActivity(notificationRuleListPresenter, NotificationRuleListState.class);
        activityMapper.registerActivity(ruleListPresenter, RuleListState.class);
        activityMapper.registerActivity(s3ConfigPresenter, S3ConfigState.class);
        activityMapper.registerActivity(healthManagerConfigPresenter, HealthManagerConfigState.class);
        activityMapper.registerActivity(deviceManagerConfigPresenter, DeviceManagerConfigState.class);
        activityMapper.registerActivity(networkConfigPresenter, NetworkConfigState.class);
        activityMapper.registerActivity(nfsConfigPresenter, NfsConfigState.class);
        activityMapper.registerActivity(dnsConfigPresenter, DnsConfigState.class);
        activityMapper.registerActivity(generalConfigPresenter, GeneralConfigState.class);
        activityMapper.registerActivity(encryptionConfigPresenter, EncryptionConfigState.class);
        activityMapper.registerActivity(externalStorageConfigPresenter, ExternalStorageConfigState.class);
        activityMapper.registerActivity(myPeldavikPagePresenter, MyPeldavikPageState.class);
        // Returned only after all pairs are registered, so no consumer ever receives a partly
        // populated mapper.
        return activityMapper;
    }

    /**
     * Unscoped, unlike the other providers, so each injection of Place builds a new MainPageState.
     * The main page is therefore the place that any injection of Place receives.
     */
    @Provides
    Place initialPlace() {
        return new MainPageState();
    }

    /**
     * GWT.create on the synchronous service interface yields the generated asynchronous RPC proxy,
     * which is why the return type is XssuiServiceAsync. As a singleton, every injector shares one
     * proxy.
     */
    @Provides
    @Singleton
    XssuiServiceAsync getRpcService() {
        return GWT.create(XssuiService.class);
    }

    @Provides
    @Singleton
    VolumeResolver getVolumeNameResolver(VolumeMappingDataCache cache) {
        return cache;
    }

    /**
     * Same pattern: classes that depend on VolumeRepository get the VolumeDataCache instance. This
     * interface binding and the resolver above draw on different cache classes.
     */
    @Provides
    @Singleton
    VolumeRepository getVolumeRepository(VolumeDataCache cache) {
        return cache;
    }

    /**
     * Exposes the user directory cache as the resolver type, held once per injector by the
     * singleton scope.
     */
    @Provides
    @Singleton
    UserDirectoryResolver getUserDirectoryResolver(UserDirectoryDataCache cache) {
        return cache;
    }

    /**
     * Quota consumers inject QuotaRepository and receive the QuotaDataCache instance behind it.
     */
    @Provides
    @Singleton
    QuotaRepository getQuotaRepository(QuotaDataCache cache) {
        return cache;
    }

    /**
     * Device consumers inject DeviceRepository and receive the single DeviceDataCache instance
     * held for this binding.
     */
    @Provides
    @Singleton
    DeviceRepository getDeviceRepository(DeviceDataCache cache) {
        return cache;
    }

    /**
     * Here the requested type, AlertRawDataCache, is itself a cache type rather than a repository
     * or resolver interface. Any injection of it receives the AlertDataCache instance passed in.
     */
    @Provides
    @Singleton
    AlertRawDataCache getAlertRawDataCache(AlertDataCache cache) {
        return cache;
    }

    /**
     * Tenant lookups through TenantResolver reach the TenantDataCache instance.
     */
    @Provides
    @Singleton
    TenantResolver getTenantResolver(TenantDataCache cache) {
        return cache;
    }

    /**
     * ClientRepository resolves to the ClientDataCache instance.
     */
    @Provides
    @Singleton
    ClientRepository getClientRepository(ClientDataCache cache) {
        return cache;
    }

    /**
     * ServiceRepository resolves to the ServiceDataCache instance.
     */
    @Provides
    @Singleton
    ServiceRepository getServiceRepository(ServiceDataCache cache) {
        return cache;
    }

    /**
     * The method name says "task", but the bound type is MaintenanceTaskRepository, backed by the
     * maintenance task cache. The data mover binding below is kept separate from it.
     */
    @Provides
    @Singleton
    MaintenanceTaskRepository getTaskRepository(MaintenanceTaskDataCache cache) {
        return cache;
    }

    /**
     * DataMoverRepository resolves to the DataMoverDataCache instance, from the same tasks package
     * as the maintenance cache.
     */
    @Provides
    @Singleton
    DataMoverRepository getDataMoverRepository(DataMoverDataCache cache) {
        return cache;
    }

    /**
     * The user repository is backed by UserConfigDataCache, not by the user directory cache bound
     * above.
     */
    @Provides
    @Singleton
    UserRepository getUserRepository(UserConfigDataCache cache) {
        return cache;
    }

    /**
     * ExternalStorageResolver resolves to the external storage location cache.
     */
    @Provides
    @Singleton
    ExternalStorageResolver getExternalStorageResolver(ExternalStorageLocationDataCache cache) {
        return cache;
    }

    /**
     * LabelResolver resolves to the LabelDataCache instance.
     */
    @Provides
    @Singleton
    LabelResolver getLabelResolver(LabelDataCache cache) {
        return cache;
    }

    /**
     * PolicyRepository resolves to the PolicyDataCache instance.
     */
    @Provides
    @Singleton
    PolicyRepository getPolicyRepository(PolicyDataCache cache) {
        return cache;
    }

    /**
     * Runs once when the injector is built. Each view is bound through bindView and each presenter
     * through presenters(). Any class bound twice here makes injector creation fail with a
     * duplicate-binding error.
     */
    @Override
    protected void configure() {
        // The third argument is the binding annotation under which the view is also available as a
        // plain IsWidget. A consumer can inject @MainPageWidget IsWidget and get the same
        // MainPageViewImpl instance without depending on its type.
        bindView(MainPageView.class, MainPageViewImpl.class, MainPageView.MainPageWidget.class);
        bindView(SetupWizardView.class, SetupWizardViewImpl.class, SetupWizardView.SetupWizardWidget.class);
        bindView(ModuleMenuView.class, ModuleMenuViewImpl.class, ModuleMenuView.ModuleMenuWidget.class);
        bindView(ModuleHeaderView.class, ModuleHeaderViewImpl.class, ModuleHeaderView.ModuleHeaderWidget.class);
        bindView(DeviceListView.class, DeviceListViewImpl.class, DeviceListView.DeviceListWidget.class);
        bindView(ServiceListView.class, ServiceListViewImpl.class, ServiceListView.ServiceListWidget.class);
        bindView(ServicePageView.class, ServicePageViewImpl.class, ServicePageView.ServicePageWidget.class);
        bindView(VolumeListView.class, VolumeListViewImpl.class, VolumeListView.VolumeListWidget.class);
        bindView(ClientListView.class, ClientListViewImpl.class, ClientListView.ClientListWidget.class);
        bindView(QuotaListView.class, QuotaListViewImpl.class, QuotaListView.QuotaListWidget.class);
        bindView(DataMoverListView.class, DataMoverListViewImpl.class, DataMoverListView.DataMoverListWidget.class);
        bindView(MaintenanceTaskListView.class, MaintenanceTaskListViewImpl.class,
                MaintenanceTaskListView.MaintenanceTaskListWidget.class);
        bindView(AlertListView.class, AlertListViewImpl.class, AlertListView.AlertListWidget.class);
        bindView(AuditLogListView.class, AuditLogListViewImpl.class, AuditLogListView.AuditLogListWidget.class);
        bindView(PolicyListView.class, PolicyListViewImpl.class, PolicyListView.PolicyListWidget.class);
        bindView(NetworkConfigView.class, NetworkConfigViewImpl.class, NetworkConfigView.NetworkConfigWidget.class);
        bindView(NfsConfigView.class, NfsConfigViewImpl.class, NfsConfigView.NfsConfigWidget.class);
        bindView(DnsConfigView.class, DnsConfigViewImpl.class, DnsConfigView.DnsConfigWidget.class);
        bindView(GeneralConfigView.class, GeneralConfigViewImpl.class, GeneralConfigView.GeneralConfigWidget.class);
        bindView(EncryptionConfigView.class, EncryptionConfigViewImpl.class,
                EncryptionConfigView.EncryptionConfigWidget.class);
        bindView(SmtpConfigView.class, SmtpConfigViewImpl.class, SmtpConfigView.SmtpConfigWidget.class);
        // The annotation name does not have to echo the view name; only the pairing matters. Each
        // annotation must still be used once, because a second IsWidget binding with the same
        // annotation is a duplicate.
        bindView(DirectoryConfigView.class, DirectoryConfigViewImpl.class,
                DirectoryConfigView.SecurityConfigWidget.class);
        bindView(LicenseConfigView.class, LicenseConfigViewImpl.class, LicenseConfigView.LicenseConfigWidget.class);
        bindView(UserConfigView.class, UserConfigViewImpl.class, UserConfigView.UserConfigWidget.class);
        bindView(CertificateConfigView.class, CertificateConfigViewImpl.class,
                CertificateConfigView.CertificateConfigWidget.class);
        bindView(CsrConfigView.class, CsrConfigViewImpl.class, CsrConfigView.CsrConfigWidget.class);
        bindView(NotificationRuleListView.class, NotificationRuleListViewImpl.class,
                NotificationRuleListView.NotificationRuleListWidget.class);
        bindView(RuleListView.class, RuleListViewImpl.class, RuleListView.RuleListWidget.class);
        bindView(S3ConfigView.class, S3ConfigViewImpl.class, S3ConfigView.S3ConfigWidget.class);
        bindView(HealthManagerConfigView.class, HealthManagerConfigViewImpl.class,
                HealthManagerConfigView.HealthManagerConfigWidget.class);
        bindView(DeviceManagerConfigView.class, DeviceManagerConfigViewImpl.class,
                DeviceManagerConfigView.DeviceManagerConfigWidget.class);
        // The list view is paired with ExternalStorageConfigWidget, so consumers asking for that
        // annotated IsWidget receive the ExternalStorageLocationListViewImpl instance.
        bindView(ExternalStorageLocationListView.class, ExternalStorageLocationListViewImpl.class,
                ExternalStorageLocationListView.ExternalStorageConfigWidget.class);
        bindView(MyPeldavikPageView.class, MyPeldavikPageViewImpl.class, MyPeldavikPageView.MyPeldavikPageWidget.class);
        // Every class listed becomes an eager singleton, including the module menu and header
        // presenters that the activity mapper does not receive. Removing an entry changes that
        // class's scope and creation time.
        presenters(ModuleMenuPresenter.class,
                SetupWizardPresenter.class,
                ModuleHeaderPresenter.class,
                AlertListPresenter.class,
                DeviceListPresenter.class,
                MainPagePresenter.class,
                ServiceListPresenter.class,
                ServicePagePresenter.class,
                VolumeListPresenter.class,
                PolicyListPresenter.class,
                ClientListPresenter.class,
                QuotaListPresenter.class,
                DataMoverListPresenter.class,
                MaintenanceTaskListPresenter.class,
                AuditLogListPresenter.class,
                SmtpConfigPresenter.class,
                LicenseConfigPresenter.class,
                DirectoryConfigPresenter.class,
                UserConfigPresenter.class,
                CertificateConfigPresenter.class,
                CsrConfigPresenter.class,
                NotificationRuleListPresenter.class,
                RuleListPresenter.class,
                S3ConfigPresenter.class,
                HealthManagerConfigPresenter.class,
                DeviceManagerConfigPresenter.class,
                NetworkConfigPresenter.class,
                NfsConfigPresenter.class,
                DnsConfigPresenter.class,
                GeneralConfigPresenter.class,
                EncryptionConfigPresenter.class,
                ExternalStorageConfigPresenter.class,
                MyPeldavikPagePresenter.class);
    }

    /**
     * The generic bounds mean the implementation must be an IsWidget and must be assignable to the
     * view interface. A mismatched triple fails at compile time rather than when the injector is
     * built.
     */
    protected <R extends IsWidget> void bindView(
            Class<? super R> viewInterface,
            Class<R> viewImpl,
            Class<? extends Annotation> widgetAnnotation) {

        // Scoping the implementation itself makes it the single shared instance. The two linked
        // bindings below resolve through this binding, so the interface, the annotated widget and
        // direct injections of the impl all yield one object.
        bind(viewImpl).in(Singleton.class);
        // A linked binding from the interface to the impl, so presenters depending on the view
        // interface get the singleton impl from the line above.
        bind(viewInterface).to(viewImpl).in(Singleton.class);
        // Exposes the same instance as an IsWidget keyed by the annotation, which lets layout code
        // place the view's widget while holding only the IsWidget type. Without a distinct
        // annotation, two views could not both be bound as IsWidget.
        bind(IsWidget.class).annotatedWith(widgetAnnotation).to(viewImpl).in(Singleton.class);
    }

    /**
     * Varargs helper; an empty call binds nothing.
     */
    protected void presenters(Class<?>... presenterClasses) {
        for (Class<?> presenterClass : presenterClasses) {
            // Eager singletons are created when the injector is built rather than on first use. A
            // presenter's constructor work therefore happens at startup, and a failure in any
            // presenter's dependencies surfaces there.
            bind(presenterClass).asEagerSingleton();
        }
    }
}
