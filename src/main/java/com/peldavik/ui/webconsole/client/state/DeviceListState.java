/*
 * Holds the device list's view state and maps it to and from a history token through the nested
 * Tokenizer. It provides nine sort options that default to the UUID. Groupings are the names of
 * the DeviceDescriptor.DeviceGroupType constants and default to STATUS. The base class uses
 * getMemoryKey, the default sort and grouping, and isValidGrouping. Viewing needs the DEVICES
 * feature with full, read-only or limited-actions access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

public class DeviceListState extends ListState {
    private static final String MEMORY_KEY = "deviceList-state";

    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer implements PlaceTokenizer<DeviceListState> {
        @Override
        public DeviceListState getPlace(String token) {
            DeviceListState place = new DeviceListState();
            place.parse(token);
            return place;
        }

        @Override
        public String getToken(DeviceListState place) {
            return place.toString();
        }
    }

    public static final SortingCriteria SORTBY_UUID = new SortingCriteria("uuid", true);
    public static final SortingCriteria SORTBY_TYPE = new SortingCriteria("type", true);
    public static final SortingCriteria SORTBY_DISKUSAGE = new SortingCriteria("usage", false);
    public static final SortingCriteria SORTBY_TOTALSPACE = new SortingCriteria("tot", false);
    public static final SortingCriteria SORTBY_MODE = new SortingCriteria("mode", true);
    public static final SortingCriteria SORTBY_EMPTY = new SortingCriteria("empty", true);
    public static final SortingCriteria SORTBY_BUSYTIME = new SortingCriteria("busy", false);
    public static final SortingCriteria SORTBY_USEDSPACE = new SortingCriteria("used", false);
    public static final SortingCriteria SORTBY_SERVER = new SortingCriteria("server", true);
    
    /**
     * Each grouping value is a constant's name, so validation in isValidGrouping works on the same
     * strings. The tag and media-type options map to TAG_GROUP and MEDIA_TYPE_NO_DECOMMISSIONED.
     */
    public static final String GROUPBY_STATUS           = DeviceDescriptor.DeviceGroupType.STATUS.name();
    public static final String GROUPBY_SERVER           = DeviceDescriptor.DeviceGroupType.SERVER.name();
    public static final String GROUPBY_TAG              = DeviceDescriptor.DeviceGroupType.TAG_GROUP.name();
    public static final String GROUPBY_MEDIA_TYPE       = DeviceDescriptor.DeviceGroupType.MEDIA_TYPE_NO_DECOMMISSIONED.name();
    public static final String GROUPBY_NONE             = DeviceDescriptor.DeviceGroupType.NONE.name();
    public static final String GROUPBY_NONE_HIDE_DECOMMISSIONED = DeviceDescriptor.DeviceGroupType.NONE_HIDE_DECOMMISSIONED.name();

    public static final SortingCriteria DEFAULT_SORT = SORTBY_UUID;
    public static final String DEFAULT_GROUP                              = GROUPBY_STATUS;
    /**
     * This currently equals DEFAULT_GROUP, since both are the STATUS name.
     */
    public static final String DEFAULT_GROUP_FOR_SINGLE_DEVICE_FILTER = GROUPBY_STATUS;

    public DeviceListState() {
    }

    public DeviceListState(final DeviceListState other) {
        super(other);
    }

	/**
	 * Returns true when the filter, grouping or sort value differs. Other stored keys are ignored.
	 */
	public boolean differsOnStateParameters(DeviceListState other) {
		return differsOnKey(StateKey.FILTER.getValue(), other) || differsOnKey(StateKey.GROUP.getValue(), other) || differsOnKey(StateKey.SORT.getValue(), other);
	}
    
    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        // Unlike the other list states here, this one also admits LIMITED_ACTIONS access.
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICES, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    @Override
    protected String getMemoryKey() {
        return MEMORY_KEY;
    }
    
    @Override
    protected SortingCriteria getDefaultSortingCriteria() {
        return DEFAULT_SORT;
    }

    @Override
    protected String getDefaultGrouping() {
        return DEFAULT_GROUP;
    }

    @Override
    protected boolean isValidGrouping(String oldGroupingValue) {
        try {
            // The check is exact and case-sensitive. "SERVER" is valid, while "server", null or an
            // unknown name throws and yields false.
            DeviceDescriptor.DeviceGroupType.valueOf(oldGroupingValue);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

}
