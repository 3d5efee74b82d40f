/*
 * A configuration form for the device manager with three list boxes: the initial status of newly
 * created data devices, the same for metadata devices, and the filesystem-check-on-mount policy.
 * setData loads a DeviceManagerConfig, or defaults when it is null, and sets read-only mode from
 * the user's privileges. hasChanges compares the selections against the loaded config, or against
 * the defaults when none is loaded. The inherited save and discard actions notify save observers
 * with a config built from the selections, or notify refresh observers.
 */
package com.peldavik.ui.webconsole.client.ui.config.dm;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig.Builder;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;

import javax.inject.Inject;

import static com.peldavik.ui.webconsole.client.utils.Tools.replaceUnderscoresBySpace;

public class DeviceManagerConfigViewImpl extends ConfigurationForm implements
        DeviceManagerConfigView {
    /**
     * CSS bundle supplying the extra list box style added to all three list boxes.
     */
    public interface Resources extends ClientBundle {
        @Source("css/DeviceManagerConfigViewImpl.css")
        Css css();

        interface Css extends CssResource {
            String listBox();
        }
    }

    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();

    /**
     * The default config is read once; its two online flags become ONLINE or OFFLINE below,
     * because the list boxes hold status names rather than booleans.
     */
    private static final DeviceManagerConfig DEFAULT_CONFIG = DeviceManagerConfig.getDefault();

    private static final DeviceStatus DEFAULT_DATA_DEVIXE_MODE = DEFAULT_CONFIG.isSetCreatedDataDevicesOnline() ? DeviceStatus.ONLINE : DeviceStatus.OFFLINE;
    private static final DeviceStatus DEFAULT_METADATA_DEVIXE_MODE = DEFAULT_CONFIG.isSetCreatedMetadataDevicesOnline() ? DeviceStatus.ONLINE : DeviceStatus.OFFLINE;

    /**
     * Discarding changes notifies these observers with null rather than restoring the form itself.
     */
    private final Observable<Void> refreshObservable = Observable.createObservable();
    private final Observable<DeviceManagerConfig> saveObservable = Observable.createObservable();

    private ListBoxExtended createdDataDeviceModeListBox;
    private ListBoxExtended createdMetadataDeviceModeListBox;
    private ListBoxExtended fsckBeforeMountListBox;
    private UserPrivileges userPrivileges;
    /**
     * Config from the last setData call; null means none was loaded, and hasChanges then compares
     * against the defaults.
     */
    private DeviceManagerConfig data;

    static {
        // The bundle's CSS must be injected once before its class names have any visible effect.
        CSS.ensureInjected();
    }

    @Inject
    public DeviceManagerConfigViewImpl(UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;

        final FlowPanel configPanel = new FlowPanel();
        configPanel.addStyleName(APPStyle.getCss().configBox());
        super.addConfigContainerEntry(configPanel);

        Label h1Label = new Label(MESSAGES.configTitle());
        h1Label.addStyleName(APPStyle.getCss().contentBoxHeader());
        configPanel.add(h1Label);
        
        VerticalPanel configEntriesPanel = new VerticalPanel();
        configPanel.add(configEntriesPanel);

        createdDataDeviceModeListBox = new ListBoxExtended();
        createdDataDeviceModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        createdDataDeviceModeListBox.addStyleName(CSS.listBox());
        // Each item shows text derived from the lowercased enum name, while its value stays the
        // exact enum name; extractConfig and hasChanges depend on that name.
        createdDataDeviceModeListBox.addItem(Tools.capitalizeFirstLetter(DeviceStatus.ONLINE.name().toLowerCase()), 
                DeviceStatus.ONLINE.name());
        createdDataDeviceModeListBox.addItem(Tools.capitalizeFirstLetter(DeviceStatus.OFFLINE.name().toLowerCase()), 
                DeviceStatus.OFFLINE.name());
        // The first row is passed 0 and later rows get the row margin, so only rows after the
        // first are spaced apart.
        configEntriesPanel.add(new ConfigEntry(MESSAGES.setCreatedDataDeviceOnline(), 
                createdDataDeviceModeListBox, 0));
        
        createdMetadataDeviceModeListBox = new ListBoxExtended();
        createdMetadataDeviceModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        createdMetadataDeviceModeListBox.addStyleName(CSS.listBox());
        createdMetadataDeviceModeListBox.addItem(Tools.capitalizeFirstLetter(DeviceStatus.ONLINE.name().toLowerCase()), 
                DeviceStatus.ONLINE.name());
        createdMetadataDeviceModeListBox.addItem(Tools.capitalizeFirstLetter(DeviceStatus.OFFLINE.name().toLowerCase()), 
                DeviceStatus.OFFLINE.name());
        configEntriesPanel.add(new ConfigEntry(MESSAGES.setCreatedMetadataDeviceOnline(), 
                createdMetadataDeviceModeListBox, APPStyle.getCss().marginBetweenConfigEntryRows()));
        
        fsckBeforeMountListBox = new ListBoxExtended();
        fsckBeforeMountListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        fsckBeforeMountListBox.addStyleName(CSS.listBox());
        // One item is added per AutoFilesSystemCheckOnDeviceMount constant, so any selected value
        // can be read back with valueOf in extractConfig.
        for (AutoFilesSystemCheckOnDeviceMount value : DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount.values()) {
            fsckBeforeMountListBox.addItem(Tools.capitalizeFirstLetter(
                    replaceUnderscoresBySpace(value.name().toLowerCase())), 
                    value.name());
        }
        configEntriesPanel.add(new ConfigEntry(MESSAGES.fsckBeforeMountListBox(),
                fsckBeforeMountListBox, APPStyle.getCss().marginBetweenConfigEntryRows()));
        
        // Called at construction so a new form shows the default selections before any data
        // arrives.
        setDefaults();
    }

    @Override
    public HandlerRegistration addSaveObserver(
            Observer<DeviceManagerConfig> observer) {
        return saveObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
        return refreshObservable.registerObserver(observer);
    }

    @Override
    public void reset() {
    }

    @Override
    public void resetScroll() {
        // Scrolls the whole browser window to its top-left corner, not only this form.
        Window.scrollTo(0, 0);
    }

    @Override
    public void clearAll() {
        super.clear();
    }

    @Override
    public void setDefaults() {
        // The defaults come from the static constants above, the same values hasChanges uses when
        // no data is loaded.
        createdDataDeviceModeListBox.setSelectedValue(DEFAULT_DATA_DEVIXE_MODE.name());
        createdMetadataDeviceModeListBox.setSelectedValue(DEFAULT_METADATA_DEVIXE_MODE.name());
        fsckBeforeMountListBox.setSelectedValue(DEFAULT_CONFIG.getFsckBeforeMount().name());
    }

    @Override
    public void setData(DeviceManagerConfig data) {
        // Stored before the null check, so a null argument also clears any earlier data and
        // hasChanges falls back to the defaults.
        this.data = data;

        // Editing needs FULL access to the DEVICE_MANAGER feature; read-only mode is recomputed on
        // each load, including loads of null data.
        setReadOnly(!userPrivileges.hasAccessToFeature(UiFeature.DEVICE_MANAGER, AccessType.FULL));
        
        if (data == null) {
            setDefaults();
            return;
        }
        
        // Each boolean flag maps back to the status name the list box uses, e.g. true selects
        // "ONLINE".
        createdDataDeviceModeListBox.setSelectedValue(data.isSetCreatedDataDevicesOnline() ? DeviceStatus.ONLINE.name() : DeviceStatus.OFFLINE.name());
        createdMetadataDeviceModeListBox.setSelectedValue(data.isSetCreatedMetadataDevicesOnline() ? DeviceStatus.ONLINE.name() : DeviceStatus.OFFLINE.name());
        fsckBeforeMountListBox.setSelectedValue(data.getFsckBeforeMountOrDefault().name());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only mode hides the inherited form buttons as well as disabling every list box.
        super.setButtonsVisible(!readOnly);
        
        createdDataDeviceModeListBox.setEnabled(!readOnly);
        createdMetadataDeviceModeListBox.setEnabled(!readOnly);
        fsckBeforeMountListBox.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        if (data == null) {
            // we have no original data set, so compare with the default values
            return !(createdDataDeviceModeListBox.getSelectedValueAsString().equals(DEFAULT_DATA_DEVIXE_MODE.name())) ||
            !(createdMetadataDeviceModeListBox.getSelectedValueAsString().equals(DEFAULT_METADATA_DEVIXE_MODE.name())) ||
            !(fsckBeforeMountListBox.getSelectedValueAsString().equals(DEFAULT_CONFIG.getFsckBeforeMount().name()));
        }
        
        // The three comparisons are ORed, so one difference is enough. Example: the loaded
        // data-devices flag is true and the box shows OFFLINE, so "ONLINE".equals("OFFLINE") is
        // false and changes becomes true.
        boolean changes = false;
        changes |= !(data.isSetCreatedDataDevicesOnline() ? DeviceStatus.ONLINE : DeviceStatus.OFFLINE).name()
                .equals(createdDataDeviceModeListBox.getSelectedValueAsString());
        
        changes |= !(data.isSetCreatedMetadataDevicesOnline() ? DeviceStatus.ONLINE : DeviceStatus.OFFLINE).name()
                .equals(createdMetadataDeviceModeListBox.getSelectedValueAsString());
        
        changes |= !(data.getFsckBeforeMountOrDefault().name()).equals(fsckBeforeMountListBox.getSelectedValueAsString());
        
        return changes;
    }

    @Override
    protected boolean isValid() {
        // Always true: each list box offers only values that map to valid enum constants.
        return true;
    }

    @Override
    protected void saveConfiguration() {
        // Sends a config built from the current selections; persisting it is left to the
        // registered observers.
        saveObservable.notifyObservers(extractConfig());
    }

    @Override
    protected void discardChanges() {
        refreshObservable.notifyObservers(null);
    }

    private DeviceManagerConfig extractConfig() {
        // A selection of ONLINE maps to true and OFFLINE maps to false. The fsck value is rebuilt
        // by valueOf from the stored enum name.
        return new Builder()
        .setCreatedDataDevicesOnline(createdDataDeviceModeListBox.getSelectedValueAsString().equals(DeviceStatus.ONLINE.name()))
        .setCreatedMetadataDevicesOnline(createdMetadataDeviceModeListBox.getSelectedValueAsString().equals(DeviceStatus.ONLINE.name()))
        .fsckBeforeMount(AutoFilesSystemCheckOnDeviceMount.valueOf(fsckBeforeMountListBox.getSelectedValueAsString()))
        .build();
    }
    
    /**
     * GWT localizable messages; each DefaultMessage is the text used when no translation is
     * provided.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Device Manager")
        @LocalizableResource.Description("Title")
        String configTitle();

        @DefaultMessage("Initial device mode of new data devices")
        @LocalizableResource.Description("Item label")
        String setCreatedDataDeviceOnline();

        @DefaultMessage("Initial device mode of new metadata devices")
        @LocalizableResource.Description("Item label")
        String setCreatedMetadataDeviceOnline();
        
        @DefaultMessage("Check filesystem on mount")
        @LocalizableResource.Description("Item label")
        String fsckBeforeMountListBox();
    }
}
