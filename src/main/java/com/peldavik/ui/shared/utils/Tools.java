/*
 * Static helpers for a GWT web client: browser calls written as JSNI natives, text formatting for
 * durations, rates, percentages, dates and string lists, and a localized message bundle. The class
 * cannot be instantiated, so every member is reached statically. The number and date formats and
 * the MESSAGES bundle are static and shared by all callers. Each formatter is a pure function of
 * its arguments and these shared formats, so calls can come in any order.
 */
package com.peldavik.ui.shared.utils;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Tools {

  public enum FormatByteOutput {
    NUMBER,

    UNIT
  }

  /**
   * Interface for messages needed in other widgets
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Scrub")
    @Description("Textual form for scrub task")
    String scrubTaskName();

    @DefaultMessage("Scrub volume")
    @Description("Textual form for scrub volume task")
    String scrubVolumeTaskName();

    @DefaultMessage("Enforce file placement")
    @Description("Textual form for enforce file placement task")
    String enforceFilePlacementName();

    @DefaultMessage("Enforce volume file placement")
    @Description("Error message for unknown operation type")
    String enforceFileVolumePlacementName();

    @DefaultMessage("Enforce volume placement")
    @Description("Textual form for enforce volume placement task")
    String enforceVolumePlacementName();

    @DefaultMessage("Cleanup")
    @Description("Textual form for cleanup task")
    String cleanupName();

    @DefaultMessage("Cleanup (data)")
    @Description("Textual form for cleanup data device task")
    String cleanupDataDeviceName();

    @DefaultMessage("Drain")
    @Description("Textual form for drain task")
    String drainName();

    @DefaultMessage("Drain (data)")
    @Description("Textual form for drain data task")
    String drainDataName();

    @DefaultMessage("Drain (metadata)")
    @Description("Textual form for drain metadata task")
    String drainMetadataName();

    @DefaultMessage("Replace device")
    @Description("Textual form for replace device task")
    String replaceDeviceName();

    @DefaultMessage("Replace device (data)")
    @Description("Textual form for replace data device task")
    String replaceDataDeviceName();

    @DefaultMessage("Replace device (metadata)")
    @Description("Textual form for replace metadata device task")
    String replaceMetadataDeviceName();

    @DefaultMessage("Rebalance")
    @Description("Textual form for rebalance task")
    String rebalanceName();

    @DefaultMessage("Remove")
    @Description("Textual form for remove device task")
    String ejectName();

    @DefaultMessage("NotImplementedYet")
    @Description("Textual representation of not yet implemented dummy tasks.")
    String notImplementedName();

    /**
     * The {0} placeholder is replaced by the taskType argument; the other messages with a
     * parameter in this interface follow the same pattern.
     */
    @DefaultMessage("Unknown TaskType: {0}")
    @Description("Error message for unknown task type")
    String unknownTaskType(String taskType);

    @DefaultMessage("Start scrub task")
    @Description("Menu text entry form for scrub task")
    String scrubMenuText();

    @DefaultMessage("Start enforce volume placement task for all/selected volumes")
    @Description("Menu text entry form for enforce volume placement task")
    String enforceVolumePlacementMenuText();

    @DefaultMessage("Start enforce file placement task")
    @Description("Menu text entry form for enforce file placement task")
    String enforceFilePlacementMenuText();

    @DefaultMessage("Start cleanup task")
    @Description("Menu text entry form for cleanup data task")
    String cleanupDataMenuText();

    @DefaultMessage("Start drain task")
    @Description("Menu text entry form for drain device task")
    String drainDeviceMenuText();

    @DefaultMessage("Start drain data-device task")
    @Description("Menu text entry form for drain data device task")
    String drainDataDeviceMenuText();

    @DefaultMessage("Start drain metadata-device task")
    @Description("Menu text entry form for drain metadata device task")
    String drainMetadataMenuText();

    @DefaultMessage("Forced remove device")
    @Description("Menu text entry form for replace device task")
    String replaceDeviceMenuText();

    @DefaultMessage("Start replace data-device task")
    @Description("Menu text entry form for replace data device task")
    String replaceDataDeviceMenuText();

    @DefaultMessage("Start replace metadata-device task")
    @Description("Menu text entry form for replace metadata device task")
    String replaceMetadataDeviceMenuText();

    @DefaultMessage("Start rebalance task for all devices")
    @Description("Menu text entry form for rebalance task")
    String rebalanceMenuText();

    @DefaultMessage("Remove device")
    @Description("Menu text entry form for remove device task")
    String ejectMenuText();

    @DefaultMessage("Set status to {0}")
    @Description("Menu text entry form for device status")
    String setStatusTo(String status);

    @DefaultMessage("Unknown Device Status: {0}")
    @Description("Error message for unknown device status")
    String unknownDeviceStatus(String status);

    @DefaultMessage("Cancel task")
    @Description("Menu text entry form for 'task cancel' operation")
    String cancelMenuText();

    @DefaultMessage("Delete")
    @Description("Menu text entry form for 'delete' operation")
    String deleteMenuText();

    @DefaultMessage("Edit")
    @Description("Menu text entry form for 'edit' operation")
    String editMenuText();

    @DefaultMessage("New")
    @Description("Menu text entry form for 'new' operation")
    String newMenuText();

    @DefaultMessage("Unknown Operation Type: {0}")
    @Description("Error message for unknown operation type")
    String unknownOperationType(String operationType);

    @DefaultMessage("Canceled")
    @Description("Textual form for canceled state")
    String canceledName();

    @DefaultMessage("Error")
    @Description("Textual form for error state")
    String errorName();

    @DefaultMessage("Finished")
    @Description("Textual form for finished state")
    String finishedName();

    @DefaultMessage("Running")
    @Description("Textual form for running state")
    String runningName();

    @DefaultMessage("Waiting")
    @Description("Textual form for waiting state")
    String waitingName();

    @DefaultMessage("Canceling")
    @Description("Textual form for canceling state")
    String cancelingName();

    @DefaultMessage("Unknown Task State: {0}")
    @Description("Error message for unknown operation type")
    String unknownTaskState(String state);

    @DefaultMessage("Unknown Content Type: {0}")
    @Description("Error message for unknown operation type")
    String unknownContentType(String contentType);

    @DefaultMessage("Unassociated devices")
    @Description("Collective name for the not registered devices")
    String unassosiated();

    @DefaultMessage("Peldavik has been updated. Please press OK to reload the Peldavik webconsole.")
    @Description("Message showing up in case release version has changed.")
    String confirmReload();

    @DefaultMessage("this field is required")
    @Description("Form item label")
    String fieldRequired();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * $wnd is the host page's window rather than the frame that runs the compiled script, so output
   * goes to the page's own console.
   */
  public static native void log(String s)
      /*-{
         $wnd.console.log(s);
      }-*/;

  /**
   * A new canvas is created on each call but never attached to the document; only its 2D context
   * is used, to measure text in the given CSS font string, for example "12px sans-serif".
   */
  public static native int getTextWidth(String text, String font)
      /*-{
        var c=$doc.createElement('canvas');
        var ctx=c.getContext('2d');
        ctx.font=font;
        var width=ctx.measureText(text).width;
        return width;
      }-*/;

  /**
   * The flag is passed unchanged to location.reload.
   */
  public static native void reload(boolean useCache)
      /*-{
        $wnd.location.reload(useCache);
      }-*/;

  /**
   * getComputedStyle returns the resolved value as a string, for example "12px", rather than the
   * value written in the stylesheet.
   */
  public static native String getStyleProperty(Element element, String property)
      /*-{
        return $wnd.getComputedStyle(element,null).getPropertyValue(property);
      }-*/;

  /**
   * The standard Range API is used where it exists. Otherwise the code falls back to
   * document.body.createTextRange. Existing selections are cleared first, so only the element's
   * contents end up selected. If neither API exists, nothing happens.
   */
  public static native void selectText(Element element)
      /*-{
        var range;

        if ($wnd.getSelection && $doc.createRange) {
        range = $doc.createRange();
        range.selectNodeContents(element);
        $wnd.getSelection().removeAllRanges();
        $wnd.getSelection().addRange(range);
        } else if ($doc.body.createTextRange) {
        range = $doc.body.createTextRange();
        range.moveToElementText(element);
        range.select();
        }
      }-*/;

  /**
   * Each push is guarded by $wnd._paq, so nothing is queued and no error is thrown when that
   * tracker array is absent. The custom URL is pushed before the page-view command so the page
   * view is recorded under that URL.
   */
  public static native void googleAnalyticsTrackPageView(String url)
      /*-{
      $wnd._paq && $wnd._paq.push([ 'setCustomUrl', url]);
      $wnd._paq && $wnd._paq.push([ 'trackPageView' ]);
      }-*/;

  public static native int getWindowScrollTop()
      /*-{
        return $wnd.pageYOffset;
      }-*/;

  /**
   * Offsets are measured relative to the element's offsetParent, not to the page.
   */
  public static native int getLeft(Element e)
      /*-{
        return e.offsetLeft;
      }-*/;

  /**
   * Gives the right edge as left offset plus width, for example 10 + 50 = 60.
   */
  public static native int getRight(Element e)
      /*-{
        return e.offsetLeft + e.offsetWidth;
      }-*/;

  public static native int getTop(Element e)
      /*-{
        return e.offsetTop;
      }-*/;

  // Using an underlying number format with exactly two decimals!
  private static final NumberFormat TWO_DIGITS = NumberFormat.getFormat("#.00");
  /**
   * The "#" pattern prints no decimals, so values are rounded to whole numbers.
   */
  private static final NumberFormat INTEGER = NumberFormat.getFormat("#");
  // Using an underlying number format with exactly one decimal!
  private static final NumberFormat ONE_DIGIT = NumberFormat.getFormat("0.0");

  /**
   * Shared by formatDate and convertDateToString, so both produce the same text for the same
   * timestamp.
   */
  private static final DateTimeFormat DATE_FORMAT = DateTimeFormat
      .getFormat(DateTimeFormat.PredefinedFormat.ISO_8601);

  private static final long ONE_HOUR_IN_SEC = 60 * 60;
  private static final int ONE_DAY_IN_SEC = 60 * 60 * 24;
  /**
   * A year is counted as 365 days. The long literal makes the product a long before it is compared
   * with the long seconds in formatSeconds.
   */
  private static final long ONE_YEAR_IN_SEC = ONE_DAY_IN_SEC * 365l;

  private Tools() {
  }

  // Specified in 1/10 percentage.
  public static String formatPercentE2(long percentE1) {
    // The argument is in tenths of a percent, and integer division truncates before formatting:
    // 1234 becomes 123 and prints "123%", and 9 prints "0%".
    return INTEGER.format(percentE1 / 10) + "%";
  }

  public static String formatSeconds(int seconds) {
    return formatSeconds((long) seconds);
  }

  public static String formatMilliseconds(long milliseconds) {
    // Integer division drops the sub-second remainder, so 1999 ms prints as "1 s".
    return formatSeconds(milliseconds / 1000);
  }

  // The round flag is ignored.
  public static String formatMilliseconds(long milliseconds, boolean round) {
    return formatSeconds(milliseconds / 1000);
  }

  /**
   * Integer division truncates in every branch. Each unit is kept until the value reaches two of
   * the next unit: 7199 s prints "119m" and 7200 s prints "2h". Only the seconds form has a space
   * before the unit. Negative input takes the first branch, so -5 prints "-5 s".
   */
  public static String formatSeconds(long seconds) {
    if (seconds < 60) {
      return seconds + " s";
    }
    if (seconds < ONE_HOUR_IN_SEC * 2) {
      return (seconds / 60) + "m";
    }
    if (seconds < ONE_HOUR_IN_SEC * 48) {
      return (seconds / ONE_HOUR_IN_SEC) + "h";
    }
    if (seconds < ONE_YEAR_IN_SEC * 2) {
      return (seconds / ONE_DAY_IN_SEC) + "d";
    }
    return (seconds / ONE_YEAR_IN_SEC) + "y";
  }

  /**
   * Negative rates print "0.0". Otherwise the largest of k, M or G whose scaled value is at least
   * 1 is chosen: 2,500,000 gives rate1M = 2.5, which prints "2.5M". Values below 1000 print with
   * no suffix, for example "999.4". The int product 1000*1000*1000 stays below the int limit.
   */
  public static String formatRate(double rateMbS) {
    if (rateMbS < 0) {
      return ONE_DIGIT.format(0.0);
    }
    double rate1k = rateMbS / 1000;
    double rate1M = rateMbS / (1000 * 1000);
    double rate1G = rateMbS / (1000 * 1000 * 1000);

    if (rate1G >= 1) {
      return ONE_DIGIT.format(rate1G) + "G";
    }
    if (rate1M >= 1) {
      return ONE_DIGIT.format(rate1M) + "M";
    }
    if (rate1k >= 1) {
      return ONE_DIGIT.format(rate1k) + "k";
    }
    return ONE_DIGIT.format(rateMbS);
  }

  /**
   * Values below 10 keep one decimal and larger ones are rounded to integers. Rounding can still
   * produce a longer string: 9.96 prints "10.0".
   */
  private static final String formatScaleNumbers(double value) {
    if (value < 10) {
      return ONE_DIGIT.format(value);
    }
    return INTEGER.format(value);
  }

  public static final String formatDate(long utcTimeMs) {
    // A timestamp of zero or less is shown as an em dash instead of a 1970 or earlier date. The
    // Date is built from milliseconds since the epoch.
    return (utcTimeMs > 0) ? DATE_FORMAT.format(new Date(utcTimeMs)) : "\u2014";
  }

  /**
   * Converts date to string using ISO format.
   *
   * @param dateEpoch Date in epoch timestamp
   * @return the formatted date, or a dash if the timestamp is not positive
   *
   * See also {@link DateTimeFormat}
   */
  public static String convertDateToString(long dateEpoch) {
    // Uses the same em dash and ISO format as formatDate, so both give equal output for equal
    // input.
    String result = "\u2014";
    if (dateEpoch > 0) {
        result = DATE_FORMAT.format(new Date(dateEpoch));
    }
    return result;
  }

  public static String capitalizeFirstLetter(String string) {
    // Null or empty input is returned unchanged, so null stays null.
    if (Strings.isNullOrEmpty(string)) {
      return string;
    }
    char firstLetterUpper[] = string.toCharArray();
    // Only the first character is uppercased and the rest is left as it was: "abc" becomes "Abc".
    firstLetterUpper[0] = Character.toUpperCase(firstLetterUpper[0]);
    return new String(firstLetterUpper);
  }

  /**
   * Joins the elements with single spaces. A null list gives "", and a null element appears as
   * "null" through string concatenation.
   */
  public static String convertStringArray(List<String> listString) {
    String result = "";
    if (listString != null) {
      Iterator<String> iterator = listString.iterator();
      while (iterator.hasNext()) {
        // Every element gets a leading space, and replaceFirst then removes only the first one:
        // ["a","b"] becomes " a b" and then "a b".
        result += " " + iterator.next();
      }
    }
    return result.replaceFirst(" ", "");
  }

  /**
   * Generic method to check if a String is equal to any {@link Enum#name()} in the given Enum.
   *
   * @param str Contains the value to check
   * @param clsEnum {SomeEnum.class}
   *
   * @param <E> Simple generic type definition
   *
   * @return true if string is contained
   */
  public static final <E extends Enum<E>> boolean isInEnum(String str, Class<E> clsEnum) {
    // The comparison is exact and case-sensitive against each constant's name(). Because equals is
    // called on the name, a null str returns false.
    for (E e : clsEnum.getEnumConstants()) {
      if (e.name().equals(str)) {
        return true;
      }
    }
  return false;
  }

  public static final String handleEmptyString(String string) {
    // Turns null into "" so callers can concatenate or display the result without a null check.
    return (string == null) ? "" : string;
  }

  public static String confirmReloadMessage() {
    // Returns the localized reload prompt, or the default English text when no translation is
    // supplied.
    return MESSAGES.confirmReload();
  }

}
