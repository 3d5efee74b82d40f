/*
 * Parses a device filter string, from either the filter box or the URL fragment, through
 * FilterData and tests device descriptors against it. The prefixed values for ID, TAG, TYPE and
 * PLACEMENT_GROUP are read once when the object is built. getTarget reports which kind of match
 * they call for, test applies one device-level criterion, and testTagGroup applies the placement
 * group criterion on its own. When no device prefix is present, test falls back to a
 * case-insensitive substring search over several device fields.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;

import java.util.List;

/**
 * Filter specific to devices.
 * Supports target-specific fields and text matches depending on the field.
 */
public class DeviceFilter extends FilterData {

    /**
     * Filter-specific field selectors.
     */
    public enum Prefix {
        /**
         * The constant names are the keys passed to FilterData, so renaming a constant changes
         * which parameter is looked up.
         */
        ID,
        TAG,
        TYPE,
        PLACEMENT_GROUP
    }

    /**
     * The target which is determined from the prefixed parameters.
     * If none are present, we filter by full text.
     */
    public enum FilterTarget {
        DEVICE,
        TAG_GROUP,
        FULLTEXT;
    }

    /**
     * Supplies the filter box help text, which names the ID, Tag and Type prefixes and the type
     * words data, metadata and registry that convertDeviceTypeToFilterText produces.
     */
    public interface WidgetMessages extends Messages {
        @Description("Dialog message")
        @DefaultMessage("Looks for matches in device <i>ID</i>, <i>hostname</i>, <i>mode</i>, <i>tag</i>, <i>hardware type</i> (hdd, ssd, nvme, shingled), <i>model</i>, <i>serial number</i>.<br>" +
                "Use following prefixed filters to get exact matches (case insensitive):<br>" +
                "<b>ID:&ltdevice ID&gt</b><br>" +
                "<b>Tag:&ltdevice tag&gt</b><br>" +
                "<b>Type:&ltdevice type&gt</b> '{data, metadata, registry'}<br>")
        String filterHelpText();
    }

    /**
     * GWT.create binds the Messages interface to a generated implementation, so the help text can
     * be localized.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Field initializers run after the FilterData constructor has parsed the input, so these
     * lookups see the parsed parameters; this class treats a null list as the prefix being absent.
     */
    private List<String> deviceIds = super.getValuesByKey(Prefix.ID.name());
    private List<String> tags = super.getValuesByKey(Prefix.TAG.name());
    private List<String> types = super.getValuesByKey(Prefix.TYPE.name());
    private List<String> tagGroups = super.getValuesByKey(Prefix.PLACEMENT_GROUP.name());

    private DeviceFilter(String requestedFilters, FilterConstants.Format format) {
        super(requestedFilters, format);
    }

    /**
     * The order of checks gives device prefixes priority: a filter with both TAG and
     * PLACEMENT_GROUP reports DEVICE, and only a filter with no prefixed list at all reports
     * FULLTEXT.
     */
    public FilterTarget getTarget() {
        if (deviceIds != null || tags != null || types != null) {
            return FilterTarget.DEVICE;
        } else if (tagGroups != null) {
            return FilterTarget.TAG_GROUP;
        } else {
            return FilterTarget.FULLTEXT;
        }
    }

    /**
     * Returns true if there is no tag group filter,
     * or the tag group is among the requested tag groups.
     */
    public boolean testTagGroup(String tagGroupName) {
        // A present but empty list also lets every group through, the same as when no group filter
        // was given.
        if (tagGroups == null || tagGroups.isEmpty()) {
            return true;
        } else {
            return StringUtil.containsIgnoreCase(tagGroups, tagGroupName);
        }
    }

    /**
     * Only the first non-null list among ID, TAG and TYPE is applied, so ID:a together with TAG:b
     * checks the ID alone. Tag and type matching succeed when any one of the device's tags or
     * content types is in the requested list, compared without case.
     */
    public boolean test(DeviceDescriptor dev) {
        if (deviceIds != null) {
            return StringUtil.containsIgnoreCase(deviceIds, dev.getDeviceId());
        } else if (tags != null) {
            // A device without tags can never satisfy a tag filter.
            if (dev.getDeviceTagList() == null || dev.getDeviceTagList().isEmpty()) {
                return false;
            }
            for (String devTag : dev.getDeviceTagList()) {
                if (StringUtil.containsIgnoreCase(tags, devTag)) {
                    return true;
                }
            }
            return false;
        } else if (types != null) {
            if (dev.getDeviceContentList() == null || dev.getDeviceContentList().isEmpty()) {
                return false;
            }
            for (DeviceContent content : dev.getDeviceContentList()) {
                // Switching on a null enum throws NullPointerException, so content entries without
                // a type are skipped before conversion.
                if (content.getContentType() == null) {
                    continue;
                }

                // Example: a METADATA_DEVICE entry becomes "metadata", which matches a requested
                // TYPE:Metadata because the lookup ignores case.
                if (StringUtil.containsIgnoreCase(types, convertDeviceTypeToFilterText(content.getContentType()))) {
                    return true;
                }
            }
            return false;
        } else {
            // The search text is upper-cased once and found by substring in upper-cased field
            // values, so "abc" matches a hostname containing "xABCx".
            if (!Strings.isNullOrEmpty(getFullText())) {
                String fulltext = getFullText().toUpperCase();

                // Unformatted devices are searched only by hostname, ID and detected type name,
                // with UNDETECTED used when the type is null.
                if (dev.isUnformattedDevice()) {
                    return dev.getHostname().toUpperCase().indexOf(fulltext) >= 0 ||
                            dev.getDeviceId().toUpperCase().indexOf(fulltext) >= 0 ||
                            (dev.getUnformattedDevice().getType() != null ? dev.getUnformattedDevice().getType().getName() : "UNDETECTED").indexOf(fulltext) >= 0;
                } else {
                    boolean matches = dev.getHostname().toUpperCase().indexOf(fulltext) >= 0
                            || dev.getDeviceId().toUpperCase().indexOf(fulltext) >= 0
                            || dev.getDeviceLabel().toUpperCase().indexOf(fulltext) >= 0
                            || dev.getStatus().name().indexOf(fulltext) >= 0
                            || dev.getDeviceType().getName().indexOf(fulltext) >= 0
                            || dev.getDeviceTagList().toString().toUpperCase().indexOf(fulltext) >= 0
                            || dev.getDeviceModel().toUpperCase().indexOf(fulltext) >= 0
                            || dev.getDeviceSerialNumber().toUpperCase().indexOf(fulltext) >= 0;

                    // Tag group IDs are consulted only when no other field matched; the full text
                    // is converted with DeviceGroup.convertTagGroupNameToId and looked for as a
                    // substring of each ID, without upper-casing either side.
                    if(matches || dev.getTagGroupIds() == null) {
                        return matches;
                    }
                    else{
                        for (String tag : dev.getTagGroupIds()) {
                            if (tag.indexOf(DeviceGroup.convertTagGroupNameToId(getFullText())) >= 0){
                                return true;
                            }
                        }
                        return matches;
                    }
                }
            } else {
                // An empty or missing full text matches every device.
                return true;
            }
        }
    }

    /**
     * Parses input typed into the filter box.
     */
    public static DeviceFilter parseTextFormat(String requestedFilters) {
        return new DeviceFilter(requestedFilters, FilterConstants.Format.FILTERBOX_TEXT);
    }

    /**
     * Parses the filter as carried in the URI fragment.
     */
    public static DeviceFilter parseUrlFormat(String requestedFilters) {
        return new DeviceFilter(requestedFilters, FilterConstants.Format.URI_FRAGMENT);
    }

    /**
     * Returns the lowercase word a TYPE filter uses for a content type; a content type without a
     * case here throws IllegalStateException, which would surface from test.
     */
    public static String convertDeviceTypeToFilterText(DeviceContent.ContentType deviceType) {
        switch (deviceType) {
            case DATA_DEVICE:
                return "data";
            case DIR_DEVICE:
                return "registry";
            case METADATA_DEVICE:
                return "metadata";
            default:
                throw new IllegalStateException("Unknown device type: " + deviceType);
        }
    }

    /**
     * Removes by the enum name, the same key the field initializers read with; the stored lists
     * are not reassigned here.
     */
    public void removeParameter(Prefix key) {
        super.removeParameter(key.name());
    }
}
