/*
 * Client-side helpers for volume views. They pick the most used quota resource of a volume and
 * show it in a status bar, build tenant/volume display names through the resolvers, map data-mover
 * location keys to localized labels, compose encoded download URLs for file lists and format disk
 * usage text. The methods are static and independent, and MESSAGES supplies the localized strings
 * for the label and disk usage methods.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.volumes.MaxQuotaUsage;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.DataMoverDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.shared.DownloadURL;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class VolumeUtils {

    /**
     * Created through GWT deferred binding; the default messages in WidgetMessages apply unless a
     * locale provides others.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final NumberFormat PERCENTAGE = NumberFormat.getPercentFormat();

    private VolumeUtils() {
        // no instances for utility class
    }

    /**
     * Calculate the {@link MaxQuotaUsage} based on a quota object
     * @param volumeQuota as base
     * @return the object of maxQuotaUsage
     */
    @Nullable
    public static final MaxQuotaUsage getMaxQuotaUsage(Quota volumeQuota) {

        if (volumeQuota == null) {
            return null;
        }

        Double maxUsageFactor = null;
        QuotaResource.Type maxResourceType = null;

        // Resource types without a quota on this volume are skipped, so a volume with no quotas
        // yields null.
        for (QuotaResource.Type quotaResourceType : QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES) {

            QuotaResource quota = volumeQuota.getQuota(quotaResourceType);

            if (quota == null) {
                continue;
            }

            final Double usageFactor = QuotaUtils.calculateUsageFactor(volumeQuota.getCurrentUsageValue(quotaResourceType), quota.getValue());

            // A strictly larger factor replaces the current one, so on a tie the earlier type
            // wins. While the maximum is still null, any factor is taken, even null, and a later
            // non-null factor then replaces it. Factors 0.4 and 0.9 give 0.9 with the second type.
            if (maxUsageFactor == null || (usageFactor != null && usageFactor > maxUsageFactor)) {
                maxUsageFactor = usageFactor;
                maxResourceType = quotaResourceType;
            }
        }

        // Null when no type produced a non-null factor.
        if (maxUsageFactor == null) {
            return null;
        }

        return new MaxQuotaUsage(maxUsageFactor, maxResourceType);
    }

    /**
     * Util method to set the {@link MaxQuotaUsage} into a {@link StatusBarWidget}
     * @param statusBar to set the information into
     * @param maxQuotaUsage the object to read the information
     */
    public static void setQuotaUsageBarByMaxQuotaUsage(StatusBarWidget statusBar,
                                                 @Nullable final MaxQuotaUsage maxQuotaUsage) {
        if (maxQuotaUsage != null) {

            QuotaUtils.checkUsageAndApplyColor(statusBar, maxQuotaUsage.getMaxQuotaUsage());
            statusBar.setValueText(QuotaUtils.convertResourceTypeToHm(maxQuotaUsage.getResourceType()));
            // Factors above 1.0 are capped in the text, so 1.25 shows "> 100%", while exactly 1.0
            // is still formatted as a percentage.
            statusBar.setRightSideValue(maxQuotaUsage.getMaxQuotaUsage() > 1.0 ? "> 100%" : PERCENTAGE.
                    format(maxQuotaUsage.getMaxQuotaUsage()));

        } else {
            // Without usage only the colour step runs, with a null factor; the value texts are not
            // touched here.
            QuotaUtils.checkUsageAndApplyColor(statusBar, null);
        }
    }

    /**
     * Volume can be resolved to with fully qualified name e.g. for a volume uuid 123 the result could be marketing/images, where tenant is marketing and volume name images
     *
     * @param volumeUuid to complete
     * @param tenantResolver tenant resolver
     * @param volumeResolver volume resolver
     * @return fully qualified name or empty string in case of null or empty string
     */
    public static final String getFullyQualifiedVolumeName(final String volumeUuid,
                                                     final TenantResolver tenantResolver,
                                                     final VolumeResolver volumeResolver) {
        if (Strings.isNullOrEmpty(volumeUuid)) {
            return "";
        }

        // The tenant is looked up from the volume, and each name falls back to its id when the
        // resolver returns nothing, so unresolved ids still appear.
        final String tenantId = volumeResolver.getTenantIdByVolumeUuid(volumeUuid);
        final String tenantName = determineTenantNameOrReturnId(tenantId, tenantResolver);
        final String volumeName = determineVolumeNameOrReturnUuid(volumeUuid, volumeResolver);

        // A tenant with neither a name nor an id gives just the volume part, such as "images"
        // instead of "marketing/images".
        if (!Strings.isNullOrEmpty(tenantName)) {
            return tenantName + "/" + volumeName;
        }

        return volumeName;
    }

    @Nullable
    public static final String determineVolumeNameOrReturnUuid(@Nullable final String volumeUuid,
                                                         VolumeResolver volumeResolver) {

        // The resolver is called even for a null uuid; a null or empty name makes the method
        // return the uuid as given.
        String volumeName = volumeResolver.getVolumeName(volumeUuid);

        if (Strings.isNullOrEmpty(volumeName)) {
            volumeName = volumeUuid;
        }

        return volumeName;
    }

    @Nullable
    public static final String determineTenantNameOrReturnId(@Nullable final String tenantId,
                                                       TenantResolver tenantResolver) {

        String tenantName = tenantResolver.getTenantName(tenantId);

        if (Strings.isNullOrEmpty(tenantName)) {
            tenantName = tenantId;
        }

        return tenantName;
    }

    public static String convertLocationKeyToListBoxText(final DataMoverDialogBox.LocationKey locationKey) {
        // Switching on a null key throws NullPointerException, and any constant not listed below
        // reaches the default and throws IllegalStateException.
        switch(locationKey) {
            case PELDAVIK_LOCAL:
                return MESSAGES.peldavikLocal();
            case EXTERNAL_STORAGE_LOCATION:
                return MESSAGES.externalStorageLocation();
            case S3_BUCKET:
                return MESSAGES.s3BucketLocation();
            case AZURE_CONTAINER:
                return MESSAGES.azureLocation();
            default:
                throw new IllegalStateException("Unknown location key: " + locationKey);
        }
    }

    /**
     * GWT Messages interface: each DefaultMessage is the text used when no translation overrides
     * it, and {0} in spaceUsage is filled with its argument.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("This cluster")
        @Description("Item")
        String peldavikLocal();

        @DefaultMessage("Known external storage location")
        @Description("Item")
        String externalStorageLocation();

        @DefaultMessage("Object Storage (s3-compatible)")
        @Description("Item")
        String s3BucketLocation();

        @DefaultMessage("Microsoft Azure Blob Storage")
        @Description("Item")
        String azureLocation();

        @DefaultMessage("They consume {0} on disk")
        @Description("Composed text")
        String spaceUsage(String usage);
    }

    public static String generateVolumeFilesErrorListDownloadUrl(String volumeUuid) {
        // The request type is sent as its enum name together with the uuid, and the finished URL
        // string is encoded as a whole.
        DownloadURL downloadURL = new DownloadURL.Builder().addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_ERROR_LIST_FOR_VOLUME.name()).
                addUuidQuery(volumeUuid).
                build();

        return URL.encode(downloadURL.getURL());
    }

    public static String generateTenantFilesErrorListDownloadUrl(String tenantUuid) {
        DownloadURL downloadURL = new DownloadURL.Builder().addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_ERROR_LIST_FOR_TENANT.name()).
                addUuidQuery(tenantUuid).
                build();

        return URL.encode(downloadURL.getURL());
    }

    public static String generateVolumeFilesByFailureDomainDownloadUrl(String volumeUuid, @Nullable String target) {
        DownloadURL.Builder downloadUrlBuilder = new DownloadURL.Builder().addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_LIST_FOR_VOLUME_BY_FAILURE_DOMAIN.name())
                .
                        addUuidQuery(volumeUuid);

        // The target query is added only for a non-empty target, so null and "" give the same URL.
        if (!Strings.isNullOrEmpty(target)) {
            downloadUrlBuilder.addTargetQuery(target);
        }

        return URL.encode(downloadUrlBuilder.build().getURL());
    }

    public static String generateTenantFilesByFailureDomainDownloadUrl(String tenantUuid, @Nullable String target) {
        DownloadURL.Builder downloadUrlBuilder = new DownloadURL.Builder().addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_LIST_FOR_TENANT_BY_FAILURE_DOMAIN.name())
                .
                        addUuidQuery(tenantUuid);

        if (!Strings.isNullOrEmpty(target)) {
            downloadUrlBuilder.addTargetQuery(target);
        }

        return URL.encode(downloadUrlBuilder.build().getURL());
    }

    /**
     * @param allBytes      overall bytes used
     * @param hddBytes      bytes used on HDD devices, may be null
     * @param flashBytes    bytes used on SSD devices, may be null
     * @param nvmeDiskTypes bytes used on NVMe devices, may be null
     * @return Human readable string of disk usage.
     */
    public static String generateDiskUsageText(final long allBytes, @Nullable final Long hddBytes, @Nullable final Long flashBytes, @Nullable final Long nvmeDiskTypes) {
        // The total is the default text and stays when no device figure is given.
        String humanReadableDisk = NumberUnitFormatter.getDecimalBytesFormat().format(allBytes);

        // Device parts are collected in a fixed order (HDD, SSD, NVMe) and only for non-null
        // values.
        List<String> devicesList = new ArrayList<>(3);
        if (hddBytes != null) {
            devicesList.add(NumberUnitFormatter.getDecimalBytesFormat().format(hddBytes) + " HDD");
        }
        if (flashBytes != null) {
            devicesList.add(NumberUnitFormatter.getDecimalBytesFormat().format(flashBytes) + " SSD");
        }
        if (nvmeDiskTypes != null) {
            devicesList.add(NumberUnitFormatter.getDecimalBytesFormat().format(nvmeDiskTypes) + " NVMe");
        }

        // With exactly one device figure, that figure replaces the total and its type goes in
        // parentheses, so flash bytes alone give "<flash> (SSD)". The else branch runs only when
        // hddBytes is the single non-null figure.
        if (devicesList.size() == 1) {
            if (nvmeDiskTypes != null) {
                humanReadableDisk = NumberUnitFormatter.getDecimalBytesFormat().format(nvmeDiskTypes) + " (NVMe)";
            } else if (flashBytes != null) {
                humanReadableDisk = NumberUnitFormatter.getDecimalBytesFormat().format(flashBytes) + " (SSD)";
            } else {
                humanReadableDisk = NumberUnitFormatter.getDecimalBytesFormat().format(hddBytes) + " (HDD)";
            }
        } else if (devicesList.size() > 1) {
            // With two or more figures the total stays and the parts follow, as in "<total> (<hdd>
            // HDD / <nvme> NVMe)".
            humanReadableDisk += " (" + Joiner.on(" / ").join(devicesList) + ")";
        }

        // The text is wrapped in the spaceUsage sentence, giving "They consume <text> on disk"
        // with the default message.
        return MESSAGES.spaceUsage(humanReadableDisk);
    }
}
