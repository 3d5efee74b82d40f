/*
 * Fills console widgets with the icon and tooltip for a device's hardware kind and the icon for
 * its content role, and builds the download link for a device's file error list. The message and
 * image bundles are created once through GWT deferred binding and shared by every call. Both icon
 * methods first clear their target widget, so calling them again replaces the earlier icon, and a
 * null kind leaves the widget empty.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Panel;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.shared.DownloadURL;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

public class DeviceUtil {

  /**
   * Tooltip texts come from this generated Messages implementation; the DefaultMessage values
   * apply wherever no translation overrides them.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Image bundle holding the role icons; each accessor returns the ImageResource for the file
   * named in its Source annotation.
   */
  private static final Resources RES = GWT.create(Resources.class);


  /**
   * Tooltip messages for the device hardware type icons.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Rotating disk")
    @Description("Tooltip for rotating disk icon.")
    String rotatingDisk();

    @DefaultMessage("SSD")
    @Description("Tooltip for SSD icon.")
    String ssd();

    @DefaultMessage("NVMe")
    @Description("Tooltip for NVMe icon.")
    String nvme();

    @DefaultMessage("SMR")
    @Description("Tooltip for SMR icon.")
    String smr();
  }

  /**
   * Sets up device hardware type icon
   */
  public static void setupDeviceHardwareTypeIcon(HTML htmlWidget,
      DeviceDescriptor.DeviceHardwareType hardwareType) {
    // Cleared before the null check so that a null type, or a type with no case below, leaves no
    // stale icon; the title is set only inside a matching case.
    htmlWidget.setHTML("");
    if (hardwareType == null) {
      return;
    }
    switch (hardwareType) {
      case ROTATING_DISK:
        htmlWidget.setHTML(SharedIcons.HDD_SOLID);
        htmlWidget.setTitle(MESSAGES.rotatingDisk());
        break;
      case SOLID_STATE_DISK:
        htmlWidget.setHTML(SharedIcons.MICROCHIP_SOLID);
        htmlWidget.setTitle(MESSAGES.ssd());
        break;
      case SOLID_STATE_DISK_NVME:
        htmlWidget.setHTML(SharedIcons.NVME_SOLID);
        htmlWidget.setTitle(MESSAGES.nvme());
        break;
      case SHINGLED_DISK:
        htmlWidget.setHTML(SharedIcons.LAYER_GROUP_SOLID);
        htmlWidget.setTitle(MESSAGES.smr());
        break;
    }
  }

  /**
   * Sets up device type icon
   */
  public static void setupDeviceTypeIcon(Panel iconPanel, DeviceContent.ContentType type, boolean isPrime,
      boolean isEnabled, boolean isAvailable, boolean showPlainIconFormat) {
    // Removes any earlier image, so a non-null type with a matching case ends with exactly one
    // image in the panel.
    iconPanel.clear();
    if (type == null) {
      return;
    }
    // Within each role the state is chosen in order: disabled wins and shows gray, then available
    // shows the plain or the green-bordered icon, and anything else shows the unavailable icon.
    // For example, a prime directory device that is enabled and available, with plain format off,
    // gets dirPrimeIconGreenBoarder.
    switch (type) {
      case DATA_DEVICE:
        if (!isEnabled) {
          iconPanel.add(new Image(RES.sdevIconGray()));
        } else if (isAvailable) {
          iconPanel.add(new Image(showPlainIconFormat ? RES.sdevIcon() : RES.sdevIconGreenBoarder()));
        } else {
          iconPanel.add(new Image(RES.sdevIconUnavail()));
        }
        break;
      // isPrime changes the icon only for directory devices; data and metadata devices ignore it.
      case DIR_DEVICE:
        if (!isEnabled) {
          iconPanel.add(new Image(isPrime ? RES.dirPrimeIconGray() : RES.dirIconGray()));
        } else if (isAvailable) {
          iconPanel.add(new Image(isPrime ? (showPlainIconFormat ? RES.dirPrimeIcon() : RES.dirPrimeIconGreenBoarder()) : (showPlainIconFormat ? RES.dirIcon() : RES.dirIconGreenBoarder())));
        } else {
          iconPanel.add(new Image(isPrime ? RES.dirPrimeIconUnavail() : RES.dirIconUnavail()));
        }
        break;
      case METADATA_DEVICE:
        if (!isEnabled) {
          iconPanel.add(new Image(RES.mrcIconGray()));
        } else if (isAvailable) {
          iconPanel.add(new Image(showPlainIconFormat ? RES.mrcIcon() : RES.mrcIconGreenBoarder()));
        } else {
          iconPanel.add(new Image(RES.mrcIconUnavail()));
        }
        break;
    }
  }

  /**
   * Builds a download URL whose request query is the enum name DOWNLOAD_FILE_ERROR_LIST_FOR_DEVICE
   * and whose uuid query is the device id, then URL-encodes the result so it can be used in a
   * link.
   */
  public static String generateDeviceFilesErrorListDownloadUrl(String deviceId) {
    return URL.encode(new DownloadURL.Builder().addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_ERROR_LIST_FOR_DEVICE.name())
        .addUuidQuery(deviceId).build().getURL());
  }

  /**
   * Client bundle of device and service icons; GWT resolves each Source path relative to this
   * interface's package at compile time.
   */
  public interface Resources extends ClientBundle {
    @Source("../ui/shareresources/images/dev_icon_SSD_gray.png")
    ImageResource devSsdIconGray();

    @Source("../ui/shareresources/images/dev_icon_HDD_gray.png")
    ImageResource devHddIconGray();

    @Source("../ui/shareresources/images/dev_icon_SMR_gray.png")
    ImageResource devSmrIconGray();

    @Source("../ui/shareresources/images/srv_icon_mrc.png")
    ImageResource mrcIcon();

    @Source("../ui/shareresources/images/srv_icon_mrc_unavail.png")
    ImageResource mrcIconUnavail();

    @Source("../ui/shareresources/images/srv_icon_mrc_gray.png")
    ImageResource mrcIconGray();

    @Source("../ui/shareresources/images/srv_icon_mrcGreenBoarder.png")
    ImageResource mrcIconGreenBoarder();

    @Source("../ui/shareresources/images/srv_icon_sdev.png")
    ImageResource sdevIcon();

    @Source("../ui/shareresources/images/srv_icon_sdev_unavail.png")
    ImageResource sdevIconUnavail();

    @Source("../ui/shareresources/images/srv_icon_sdev_gray.png")
    ImageResource sdevIconGray();

    @Source("../ui/shareresources/images/srv_icon_sdevGreenBoarder.png")
    ImageResource sdevIconGreenBoarder();

    @Source("../ui/shareresources/images/srv_icon_dir.png")
    ImageResource dirIcon();

    @Source("../ui/shareresources/images/srv_icon_dir_unavail.png")
    ImageResource dirIconUnavail();

    @Source("../ui/shareresources/images/srv_icon_dir_gray.png")
    ImageResource dirIconGray();

    @Source("../ui/shareresources/images/srv_icon_dirGreenBoarder.png")
    ImageResource dirIconGreenBoarder();

    @Source("../ui/shareresources/images/srv_icon_dirPrime.png")
    ImageResource dirPrimeIcon();

    @Source("../ui/shareresources/images/srv_icon_dirPrime_unavail.png")
    ImageResource dirPrimeIconUnavail();

    @Source("../ui/shareresources/images/srv_icon_dirPrime_gray.png")
    ImageResource dirPrimeIconGray();

    @Source("../ui/shareresources/images/srv_icon_dirPrimeGreenBoarder.png")
    ImageResource dirPrimeIconGreenBoarder();
  }
}
