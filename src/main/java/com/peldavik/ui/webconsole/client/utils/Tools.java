package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Tools.WidgetMessages;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiRole;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDeviceStatus;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeLEDStatus;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter.PredefinedDataParity;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry.TopMetricType;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationOnTask;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationTypeTask;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.configs.GroupsToAttributesMapping;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.LEDStatus;
import com.peldavik.ui.webconsole.shared.policies.ClientScope;
import com.peldavik.ui.webconsole.shared.policies.UserAndGroupMappingSecurityPolicy.MappingPolicy;
import com.peldavik.ui.webconsole.shared.policies.WindowsSpecificSecurityPolicy.GroupSelectionPolicy;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks.ActionType;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskState;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers of the web console client: text for enum constants, time spans and values,
 * checks of typed-in names and addresses, and browser helpers. What the older
 * {@link com.peldavik.ui.shared.utils.Tools} already does is passed on to it.
 */
public final class Tools {

  /** Shown in place of a missing value. */
  private static final String PLACEHOLDER = "\u2014";

  private static final String UUID_REGEX =
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
  private static final int UUID_LENGTH = 36;

  private static final String IPV4_REGEX =
      "^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}"
          + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$";
  private static final String IPV6_HEXTET = "[0-9a-fA-F]{1,4}";

  private static final String[] WEEKDAYS =
      {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

  private static final long SECOND_MS = 1000;
  private static final long MINUTE_S = 60;
  private static final long HOUR_S = 60 * MINUTE_S;
  private static final long DAY_S = 24 * HOUR_S;
  private static final long YEAR_S = 365 * DAY_S;

  /** Created on first use, so that the plain helpers work outside the browser as well. */
  private static class MessagesHolder {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  }

  private Tools() {
  }

  // Passed on to the shared helpers.

  public static void log(String s) {
    com.peldavik.ui.shared.utils.Tools.log(s);
  }

  public static int getTextWidth(String text, String font) {
    return com.peldavik.ui.shared.utils.Tools.getTextWidth(text, font);
  }

  public static void reload(boolean useCache) {
    com.peldavik.ui.shared.utils.Tools.reload(useCache);
  }

  public static void selectText(Element element) {
    com.peldavik.ui.shared.utils.Tools.selectText(element);
  }

  public static int getWindowScrollTop() {
    return com.peldavik.ui.shared.utils.Tools.getWindowScrollTop();
  }

  public static int getLeft(Element e) {
    return com.peldavik.ui.shared.utils.Tools.getLeft(e);
  }

  public static int getTop(Element e) {
    return com.peldavik.ui.shared.utils.Tools.getTop(e);
  }

  public static String formatPercentE2(long percentE1) {
    return com.peldavik.ui.shared.utils.Tools.formatPercentE2(percentE1);
  }

  public static String formatMilliseconds(long milliseconds) {
    return com.peldavik.ui.shared.utils.Tools.formatMilliseconds(milliseconds);
  }

  public static String confirmReloadMessage() {
    return com.peldavik.ui.shared.utils.Tools.confirmReloadMessage();
  }

  public static String capitalizeFirstLetter(String string) {
    return com.peldavik.ui.shared.utils.Tools.capitalizeFirstLetter(string);
  }

  public static <E extends Enum<E>> boolean isInEnum(String str, Class<E> clsEnum) {
    return com.peldavik.ui.shared.utils.Tools.isInEnum(str, clsEnum);
  }

  public static String handleEmptyString(String string) {
    return com.peldavik.ui.shared.utils.Tools.handleEmptyString(string);
  }

  // Browser helpers.

  public static native int getWindowScrollLeft()
  /*-{
    return $wnd.pageXOffset;
  }-*/;

  /**
   * True if the element's text is cut off, i.e. shown with an ellipsis.
   */
  public static native boolean isEllipsisActive(Element e)
  /*-{
    return e.offsetWidth < e.scrollWidth;
  }-*/;

  public static native boolean isSuperDevMode()
  /*-{
    return typeof $wnd['__gwt_sdm'] !== 'undefined';
  }-*/;

  public static native void addCss(String url)
  /*-{
    var link = $doc.createElement('link');
    link.rel = 'stylesheet';
    link.type = 'text/css';
    link.href = url;
    $doc.getElementsByTagName('head')[0].appendChild(link);
  }-*/;

  public static native void openContentInNewTab(String html)
  /*-{
    var tab = $wnd.open('', '_blank');
    tab.document.write(html);
    tab.document.close();
  }-*/;

  private static native void copyTextToClipboard(Element element)
  /*-{
    var range = $doc.createRange();
    range.selectNodeContents(element);
    $wnd.getSelection().removeAllRanges();
    $wnd.getSelection().addRange(range);
    $doc.execCommand('copy');
    $wnd.getSelection().removeAllRanges();
  }-*/;

  /**
   * The CSS font shorthand of the element, for measuring text with {@link #getTextWidth}.
   */
  public static String getFontPropertyForCanvas(Element element) {
    return com.peldavik.ui.shared.utils.Tools.getStyleProperty(element, "font-style") + " "
        + com.peldavik.ui.shared.utils.Tools.getStyleProperty(element, "font-weight") + " "
        + com.peldavik.ui.shared.utils.Tools.getStyleProperty(element, "font-size") + " "
        + com.peldavik.ui.shared.utils.Tools.getStyleProperty(element, "font-family");
  }

  public static int getPaddingLeft(Element element) {
    return parsePixels(
        com.peldavik.ui.shared.utils.Tools.getStyleProperty(element, "padding-left"));
  }

  public static int getPaddingRight(Element element) {
    return parsePixels(
        com.peldavik.ui.shared.utils.Tools.getStyleProperty(element, "padding-right"));
  }

  private static int parsePixels(String value) {
    if (Strings.isNullOrEmpty(value)) {
      return 0;
    }
    return (int) Math.round(Double.parseDouble(value.replace("px", "").trim()));
  }

  /**
   * An icon that copies the text of the given element to the clipboard when clicked.
   */
  public static Widget createCopyToClipboardIcon(final Element source, String styleName) {
    HTML icon = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.COPY).build()
        .toSafeHtml());
    icon.addStyleName(styleName);
    icon.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        copyTextToClipboard(source);
      }
    });
    return icon;
  }

  public static String decorateAsClickableHtml(String text) {
    return "<a class=\"clickable\">" + text + "</a>";
  }

  /**
   * The label, HTML-escaped, as a clickable link.
   */
  public static String toClickableLabelHtml(String label) {
    return decorateAsClickableHtml(SafeHtmlUtils.htmlEscape(label));
  }

  public static String generateSvgTranslateValue(int x, int y) {
    return "translate(" + x + "," + y + ")";
  }

  /**
   * The browser's offset to UTC, e.g. "UTC+02:00".
   */
  public static String getBrowserTimezoneOffset() {
    int offsetMinutes = -new Date().getTimezoneOffset();
    int absolute = Math.abs(offsetMinutes);
    int hours = absolute / 60;
    int minutes = absolute % 60;
    return "UTC" + (offsetMinutes < 0 ? "-" : "+") + (hours < 10 ? "0" : "") + hours + ":"
        + (minutes < 10 ? "0" : "") + minutes;
  }

  /**
   * A random (version 4) UUID.
   */
  public static String uuid() {
    char[] hex = "0123456789abcdef".toCharArray();
    char[] uuid = new char[UUID_LENGTH];
    for (int i = 0; i < UUID_LENGTH; i++) {
      uuid[i] = hex[(int) (Math.random() * 16)];
    }
    uuid[8] = uuid[13] = uuid[18] = uuid[23] = '-';
    uuid[14] = '4';
    uuid[19] = hex[(uuid[19] % 4) + 8];
    return new String(uuid);
  }

  // List boxes.

  /**
   * The values of all items of the list box; with {@code deleteEmpty} empty values are left out.
   */
  public static List<String> getListBoxValues(ListBox listBox, boolean deleteEmpty) {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < listBox.getItemCount(); i++) {
      String value = listBox.getValue(i);
      if (!deleteEmpty || !Strings.isNullOrEmpty(value)) {
        values.add(value);
      }
    }
    return values;
  }

  /**
   * The values of the selected items of the list box; with {@code deleteEmpty} empty values are
   * left out.
   */
  public static List<String> getListBoxSelectedValues(ListBox listBox, boolean deleteEmpty) {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < listBox.getItemCount(); i++) {
      String value = listBox.getValue(i);
      if (listBox.isItemSelected(i) && (!deleteEmpty || !Strings.isNullOrEmpty(value))) {
        values.add(value);
      }
    }
    return values;
  }

  /**
   * The index of the first item with the given value, or null if there is none.
   */
  public static Integer getListBoxIndexByValue(String value, ListBox listBox) {
    for (int i = 0; i < listBox.getItemCount(); i++) {
      if (listBox.getValue(i).equals(value)) {
        return i;
      }
    }
    return null;
  }

  // Times.

  /**
   * Seconds as a span, e.g. "90 s" or "1 min 30 s"; with {@code shortForm} only the largest
   * unit, truncated, e.g. "1 min". Units are s, min, h, d and years.
   */
  public static String formatSeconds(long seconds, boolean shortForm) {
    if (seconds < MINUTE_S) {
      return seconds + " s";
    }
    long[] sizes = {YEAR_S, DAY_S, HOUR_S, MINUTE_S, 1};
    String[] names = {"y", "d", "h", "min", "s"};
    StringBuilder text = new StringBuilder();
    long rest = seconds;
    for (int i = 0; i < sizes.length; i++) {
      long count = rest / sizes[i];
      rest %= sizes[i];
      if (count > 0) {
        if (text.length() > 0) {
          text.append(' ');
        }
        text.append(count).append(' ').append(names[i]);
        if (shortForm) {
          break;
        }
      }
    }
    return text.toString();
  }

  public static String formatSeconds(Long seconds, boolean shortForm) {
    return seconds == null ? PLACEHOLDER : formatSeconds(seconds.longValue(), shortForm);
  }

  public static String formatSeconds(int seconds, boolean shortForm) {
    return formatSeconds((long) seconds, shortForm);
  }

  /**
   * Milliseconds as a full span, e.g. "1 h 5 min 3 s".
   */
  public static String formatMillisecondsLongForm(long milliseconds) {
    return formatSeconds(milliseconds / SECOND_MS, false);
  }

  /**
   * Hours as a span, e.g. 30 gives "1 d 6 h".
   */
  public static String formatHours(long hours) {
    return formatSeconds(hours * HOUR_S, false);
  }

  public static String formatToDateMedium(long timestampMs) {
    if (timestampMs <= 0) {
      return PLACEHOLDER;
    }
    return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)
        .format(new Date(timestampMs));
  }

  public static String formatToDateMedium(Long timestampMs) {
    return timestampMs == null ? PLACEHOLDER : formatToDateMedium(timestampMs.longValue());
  }

  /**
   * The time since the given moment as a span of its largest unit, e.g. "3 h"; empty if the
   * moment is not set (0 or less).
   */
  public static String evaluateElapsedTime(long beginTimestampMs) {
    if (beginTimestampMs <= 0) {
      return "";
    }
    return formatSeconds(elapsedSeconds(beginTimestampMs), true);
  }

  /**
   * E.g. "5 min ago"; "never" if the moment is not set (0 or less).
   */
  public static String evaluateTimestampForTimeGone(long timestampMs) {
    if (timestampMs <= 0) {
      return "never";
    }
    return formatSeconds(elapsedSeconds(timestampMs), true) + " ago";
  }

  public static String evaluateServiceLastSeenTime(long lastSeenTimestampMs) {
    return evaluateTimestampForTimeGone(lastSeenTimestampMs);
  }

  /** The time gone since the date, e.g. "5 min", without "ago" (the callers' messages add it). */
  public static String getDateDifferenceToCurrentTime(Date date) {
    return formatSeconds(elapsedSeconds(date.getTime()), true);
  }

  private static long elapsedSeconds(long sinceMs) {
    return Math.max(0, (System.currentTimeMillis() - sinceMs) / SECOND_MS);
  }

  /**
   * Weekday number 0 (Sunday) to 6 (Saturday) as its name.
   */
  public static String convertRestrictTimeWeekday(Integer weekday) {
    return WEEKDAYS[weekday];
  }

  // Text.

  public static String getNonEmptyStringOrPlaceholder(String string) {
    return Strings.isNullOrEmpty(string) ? PLACEHOLDER : string;
  }

  public static String replaceUnderscoresBySpace(String string) {
    return string.replace('_', ' ');
  }

  /**
   * An enum constant as words with capital initials, e.g. ALERT_MANAGER gives "Alert Manager".
   */
  public static String capitalizeFirstLettersForEnums(Enum<?> constant) {
    StringBuilder text = new StringBuilder();
    for (String word : constant.name().toLowerCase().split("_")) {
      if (text.length() > 0) {
        text.append(' ');
      }
      text.append(capitalizeFirstLetter(word));
    }
    return text.toString();
  }

  /**
   * An enum constant as a sentence, e.g. MAKE_DEVICE gives "Make device".
   */
  private static String toSentence(Enum<?> constant) {
    return capitalizeFirstLetter(replaceUnderscoresBySpace(constant.name().toLowerCase()));
  }

  /**
   * The tenant's name, or its id if it has no name.
   */
  public static String convertTenantNameToHumanReadable(String tenantName, String tenantId) {
    return Strings.isNullOrEmpty(tenantName) ? tenantId : tenantName;
  }

  public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static double calculateSum(List<Double> values) {
    double sum = 0;
    for (Double value : values) {
      if (value != null) {
        sum += value;
      }
    }
    return sum;
  }

  public static boolean twoListsAreEqualIgnoreOrder(List<String> lhs, List<String> rhs) {
    if (lhs == null || rhs == null) {
      return lhs == rhs;
    }
    return lhs.size() == rhs.size() && new HashSet<>(lhs).equals(new HashSet<>(rhs));
  }

  /**
   * Whether both lists hold the same group-to-role mappings, in any order.
   */
  public static boolean mappingListsAreEqual(List<GroupsToAttributesMapping> lhs,
      List<GroupsToAttributesMapping> rhs) {
    if (lhs == null || rhs == null) {
      return isCollectionNullOrEmpty(lhs) && isCollectionNullOrEmpty(rhs);
    }
    List<String> lhsIds = new ArrayList<>();
    for (GroupsToAttributesMapping mapping : lhs) {
      lhsIds.add(mapping.toIdentifier());
    }
    List<String> rhsIds = new ArrayList<>();
    for (GroupsToAttributesMapping mapping : rhs) {
      rhsIds.add(mapping.toIdentifier());
    }
    return twoListsAreEqualIgnoreOrder(lhsIds, rhsIds);
  }

  /**
   * Entries "key?count", as list views store how many entries of a group are shown, as a map
   * from key to count.
   */
  public static Map<String, Integer> convertKeyByNumberTextToMap(List<String> entries) {
    Map<String, Integer> map = new HashMap<>();
    if (entries == null) {
      return map;
    }
    for (String entry : entries) {
      int separator = entry.lastIndexOf('?');
      if (separator > 0) {
        map.put(entry.substring(0, separator),
            Integer.valueOf(entry.substring(separator + 1)));
      }
    }
    return map;
  }

  /**
   * The server of a device group, i.e. the group id, or a placeholder for devices without one.
   */
  public static String evaluateServerName(String groupId) {
    return getNonEmptyStringOrPlaceholder(groupId);
  }

  // Checks.

  public static boolean hasUuidFormat(String string) {
    return string != null && string.matches(UUID_REGEX);
  }

  public static boolean isValidIPv4Address(String address) {
    return address != null && address.matches(IPV4_REGEX);
  }

  /**
   * Full or "::"-shortened IPv6 addresses, e.g. "2001:db8::1" or "::1".
   */
  public static boolean isValidIPv6Address(String address) {
    if (address == null || address.isEmpty()) {
      return false;
    }
    int doubleColon = address.indexOf("::");
    if (doubleColon >= 0) {
      if (address.indexOf("::", doubleColon + 1) >= 0) {
        return false;
      }
      String head = address.substring(0, doubleColon);
      String tail = address.substring(doubleColon + 2);
      int groups = countHextets(head) + countHextets(tail);
      return groups >= 0 && groups <= 7 && countHextets(head) >= 0 && countHextets(tail) >= 0;
    }
    return countHextets(address) == 8;
  }

  /**
   * Number of hextets in a ':'-separated list, 0 if empty, -1 if one is malformed.
   */
  private static int countHextets(String hextets) {
    if (hextets.isEmpty()) {
      return 0;
    }
    String[] parts = hextets.split(":", -1);
    for (String part : parts) {
      if (!part.matches(IPV6_HEXTET)) {
        return -1;
      }
    }
    return parts.length;
  }

  /**
   * An IPv6 prefix length, 0 to 128.
   */
  public static boolean isValidIPv6SubnetMask(String mask) {
    if (mask == null || !mask.matches("^[0-9]{1,3}$")) {
      return false;
    }
    return Integer.parseInt(mask) <= 128;
  }

  /**
   * Checks a bucket name against the S3 naming rules: 3 to 63 characters, lower-case letters,
   * digits, dots and hyphens, starting and ending with a letter or digit, no two dots in a row and
   * not formed like an IP address.
   *
   * @return what is wrong with the name, or null if it is valid
   */
  public static String checkBucketNameAndReturnErrorMessageOrNull(String name) {
    if (name == null || name.length() < 3 || name.length() > 63) {
      return "Bucket names must be between 3 and 63 characters long.";
    }
    if (!name.matches("^[a-z0-9.-]+$")) {
      return "Bucket names can consist only of lowercase letters, numbers, dots and hyphens.";
    }
    if (!name.matches("^[a-z0-9].*[a-z0-9]$")) {
      return "Bucket names must begin and end with a letter or number.";
    }
    if (name.contains("..")) {
      return "Bucket names must not contain two adjacent periods.";
    }
    if (isValidIPv4Address(name)) {
      return "Bucket names must not be formatted as an IP address.";
    }
    return null;
  }

  /**
   * An object storage prefix without leading and trailing slashes, e.g. "/a/b/" gives "a/b".
   */
  public static String sanitizeObjectStoragePrefix(String prefix) {
    String sanitized = prefix;
    while (sanitized.startsWith("/")) {
      sanitized = sanitized.substring(1);
    }
    while (sanitized.endsWith("/")) {
      sanitized = sanitized.substring(0, sanitized.length() - 1);
    }
    return sanitized;
  }

  // Snapshot subjects of tasks: the volume UUID, one separator character, the snapshot name.

  public static String getVolumeUuidFromSnapshotSubject(String snapshotSubject) {
    if (!isSnapshotSubject(snapshotSubject)) {
      return null;
    }
    return snapshotSubject.substring(0, UUID_LENGTH);
  }

  public static String getSnapshotNameFromSnapshotSubject(String snapshotSubject) {
    if (!isSnapshotSubject(snapshotSubject)) {
      return null;
    }
    return snapshotSubject.substring(UUID_LENGTH + 1);
  }

  private static boolean isSnapshotSubject(String subject) {
    return subject != null && subject.length() > UUID_LENGTH + 1
        && hasUuidFormat(subject.substring(0, UUID_LENGTH));
  }

  // Enum constants as text.

  public static String convertTaskTypeToName(TaskType taskType) {
    switch (taskType) {
      case SCRUB:
        return MessagesHolder.MESSAGES.scrubTaskName();
      case ENFORCE_PLACEMENT:
        return MessagesHolder.MESSAGES.enforceVolumePlacementName();
      case CLEANUP:
        return MessagesHolder.MESSAGES.cleanupName();
      case DRAIN:
        return MessagesHolder.MESSAGES.drainName();
      default:
        return toSentence(taskType);
    }
  }

  public static String convertTaskTypeToMenuText(OperationTypeTask operation) {
    switch (operation) {
      case CLEANUP:
        return MessagesHolder.MESSAGES.cleanupDataMenuText();
      case REBALANCE_DATA_DEVICES:
        return MessagesHolder.MESSAGES.rebalanceMenuText();
      case ENFORCE_PLACEMENT:
        return MessagesHolder.MESSAGES.enforceVolumePlacementMenuText();
      case SCRUB:
        return MessagesHolder.MESSAGES.scrubMenuText();
      case DRAIN:
        return MessagesHolder.MESSAGES.drainDeviceMenuText();
      default:
        return "Start " + toSentence(operation).toLowerCase() + " task";
    }
  }

  public static TaskType convertOperationTaskTypeToTaskType(OperationTypeTask operation) {
    return TaskType.valueOf(operation.name());
  }

  public static String convertTaskActionTypeToMenuText(ActionType actionType) {
    switch (actionType) {
      case CANCEL:
        return MessagesHolder.MESSAGES.cancelMenuText();
      default:
        return toSentence(actionType) + " task";
    }
  }

  public static ActionType convertOperationOnTaskToActionType(OperationOnTask operation) {
    return ActionType.valueOf(operation.name());
  }

  public static String traslateTaskState(TaskState state) {
    switch (state) {
      case QUEUED:
      case SCHEDULED:
        return MessagesHolder.MESSAGES.waitingName();
      case RUNNING:
        return MessagesHolder.MESSAGES.runningName();
      case FINISHED:
        return MessagesHolder.MESSAGES.finishedName();
      case FAILED:
        return MessagesHolder.MESSAGES.errorName();
      case CANCELED:
        return MessagesHolder.MESSAGES.canceledName();
      case CANCELING:
        return MessagesHolder.MESSAGES.cancelingName();
      default:
        return MessagesHolder.MESSAGES.unknownTaskState(state.name());
    }
  }

  public static String convertDeviceStatusToMenuText(OperationTypeDeviceStatus status) {
    return MessagesHolder.MESSAGES.setStatusTo(status.name().toLowerCase());
  }

  public static DeviceStatus convertOperationTypeDeviceStatusToDeviceStatus(
      OperationTypeDeviceStatus status) {
    return DeviceStatus.valueOf(status.name());
  }

  public static String convertLEDstatusToMenuText(LEDStatus status) {
    return "Set LED to " + status.name().toLowerCase();
  }

  public static String convertLedStatusToHumanReadable(LEDStatus status) {
    return toSentence(status);
  }

  public static LEDStatus convertOperationTypeLEDStatusToLEDStatus(
      OperationTypeLEDStatus status) {
    return LEDStatus.valueOf(status.name());
  }

  /**
   * Sort weight of a device content: registry before metadata before data.
   */
  public static int getScore(ContentType contentType) {
    switch (contentType) {
      case DIR_DEVICE:
        return 100;
      case METADATA_DEVICE:
        return 10;
      case DATA_DEVICE:
        return 1;
      default:
        throw new IllegalStateException(
            MessagesHolder.MESSAGES.unknownContentType(contentType.name()));
    }
  }

  public static String convertStorageLocationToMenuText(ExternalStorageLocation location) {
    switch (location.getLocationType()) {
      case EXTERNAL_STORAGE_PELDAVIK:
        return "Peldavik";
      case EXTERNAL_STORAGE_S3:
        return "S3";
      case EXTERNAL_STORAGE_AZURE:
        return "Azure";
      default:
        return toSentence(location.getLocationType());
    }
  }

  public static String convertGroupSelectionPolicyToListBoxText(GroupSelectionPolicy policy) {
    return toSentence(policy);
  }

  public static String convertMappingPolicyToListBoxText(MappingPolicy policy) {
    return toSentence(policy);
  }

  public static String convertUiRoleToListBoxText(UiRole role) {
    return toSentence(role);
  }

  public static String convertClientFilterToHR(ClientScope.FilterType filterType) {
    return toSentence(filterType);
  }

  public static String convertClientScopeClientTypeToHR(ClientScope.ClientType clientType) {
    return clientType.name();
  }

  /**
   * E.g. FOUR_PLUS_TWO gives "4+2".
   */
  public static String convertPredefinedDataParityToName(PredefinedDataParity parity) {
    String[] numbers = parity.name().split("_PLUS_");
    return wordToNumber(numbers[0]) + "+" + wordToNumber(numbers[1]);
  }

  private static int wordToNumber(String word) {
    String[] words = {"ZERO", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT",
        "NINE", "TEN", "ELEVEN", "TWELVE"};
    for (int i = 0; i < words.length; i++) {
      if (words[i].equals(word)) {
        return i;
      }
    }
    throw new IllegalArgumentException("Unknown number: " + word);
  }

  /**
   * A top-consumer value with its unit, e.g. "1.5 MB/s" for throughput or "12 ops/s" otherwise.
   */
  public static String getTopMetricValueWithUnits(double value, TopMetricType metricType) {
    switch (metricType) {
      case THROUGHPUT:
      case COPYWORKER_THROUGHPUT:
        return NumberUnitFormatter.getDecimalBytesShortFormat().format(value) + "/s";
      default:
        return NumberUnitFormatter.getNumberFormat().format(value) + " ops/s";
    }
  }

  public static String getTopMetricValueWithUnitsFormattedForDetils(double value,
      TopMetricType metricType) {
    switch (metricType) {
      case THROUGHPUT:
      case COPYWORKER_THROUGHPUT:
        return NumberUnitFormatter.getDecimalBytesFormat().format(value) + "/s";
      default:
        return NumberUnitFormatter.getNumberJoinedFormat().format(value) + " ops/s";
    }
  }
}
