package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.SpanHTML;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;
import com.peldavik.ui.webconsole.shared.devices.TagGroup;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * From a failure reason string this class parses out the device group it refers to. It handles
 * both a singular tag and a device group formed by multiple comma separated tags. The device
 * group name is shown as a clickable label and converted to the corresponding tag group id.
 */
public class ReasonWithDeviceGroup extends Composite {
  /**
   * Group 1 is the text inside "tags '...'", group 2 is the all-devices text; only the first match
   * is used.
   */
  private static final String REGEX_MATCH_DEVICE_GROUP =
      "tags '(.*?)'|'(no tag restriction \\(all devices\\))'";
  private static final String OR_SEPARATOR = " or ";
  private static final String COMMA_SEPARATOR = ",";
  private static final String NOT_OPERATOR = "_not_ ";

  /**
   * Notified with the referenced device group when the device group label is clicked.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();

  /**
   * Splits failureReason into escaped text before the group name, a clickable group name and
   * escaped text after it. The name must occur in failureReason, because indexOf returning -1
   * would make substring throw.
   */
  private ReasonWithDeviceGroup(@Nonnull String deviceGroupName, @Nonnull String failureReason) {
    FlowPanel content = new FlowPanel();
    // create label before device group name
    int indexDeviceGroup = failureReason.indexOf(deviceGroupName);
    String preLabelContent = failureReason.substring(0, indexDeviceGroup);
    SpanHTML label = new SpanHTML(SafeHtmlUtils.htmlEscape(preLabelContent));
    content.add(label);

    // create clickable label for device group
    SpanHTML deviceGroupLabel =
        new SpanHTML(Tools.toClickableLabelHtml(SafeHtmlUtils.htmlEscape(deviceGroupName)));
    deviceGroupLabel.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
    deviceGroupLabel.addClickHandler(
        new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            goToTargetObservable.notifyObservers(
                new GoToTargetObserver.Target(
                    GoToTargetObserver.TargetType.DEVICE_BY_TAG_GROUP,
                    extractTargetId(deviceGroupName)));
          }
        });
    // add group device name label
    content.add(deviceGroupLabel);
    // create postfix label content
    if (failureReason.length() > indexDeviceGroup + deviceGroupName.length()) {
      String postContent =
          failureReason.substring(
              indexDeviceGroup + deviceGroupName.length(), failureReason.length());
      SpanHTML post = new SpanHTML(SafeHtmlUtils.htmlEscape(postContent));
      content.add(post);
    }

    initWidget(content);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  @Nullable
  public static ReasonWithDeviceGroup parse(String reason) {
    // The global flag makes exec keep a lastIndex, but the RegExp is created fresh on each call,
    // so every call starts at index 0.
    RegExp regex = RegExp.compile(REGEX_MATCH_DEVICE_GROUP, "g");
    MatchResult matcher = regex.exec(reason);
    if (matcher == null) {
      return null;
    }
    // Counts group 0 plus the two capture groups; editing the pattern's groups must keep this
    // count in step.
    Preconditions.checkArgument(
        matcher.getGroupCount() == 3,
        "Unexpected regular expression");
    String matchedContent = matcher.getGroup(1);
    if (matchedContent != null) {
      return new ReasonWithDeviceGroup(matchedContent, reason);
    }
    matchedContent = matcher.getGroup(2);
    if (matchedContent != null) {
      return new ReasonWithDeviceGroup(matchedContent, reason);
    }
    return null;
  }

  /**
   * Maps the displayed group text to a tag group id. Example: "a, _not_ b or c" gives the id of a
   * group that requires a and forbids b.
   */
  private static String extractTargetId(String deviceGroup) {
    // no tag restriction
    if (deviceGroup.equals("no tag restriction (all devices)")) {
      return DeviceGroup.convertTagGroupNameToId(deviceGroup);
    }
    // for single tag just convert it to id and return it
    String tagGroupRawId = deviceGroup;
    // "tag1 or tag2 or a && b" -> "tag1"
    if (tagGroupRawId.contains(OR_SEPARATOR)) {
      // Only the first alternative before " or " becomes the click target.
      tagGroupRawId = deviceGroup.substring(0, deviceGroup.indexOf(OR_SEPARATOR));
    }
    // comma separated tags form a tag group
    if (tagGroupRawId.contains(COMMA_SEPARATOR)) {
      List<String> tagNames = Splitter.on(COMMA_SEPARATOR).splitToList(tagGroupRawId);
      TagGroup.Builder tagGroupBuilder = new TagGroup.Builder();
      for (String tag : tagNames) {
        // Trimming comes first so that the prefix test sees "_not_ b" and not " _not_ b".
        tag = tag.trim();
        if (tag.startsWith(NOT_OPERATOR)) {
          // replace removes every occurrence of the prefix, not only the leading one.
          tagGroupBuilder.addForbiddenTag(tag.replace(NOT_OPERATOR, ""));
        } else {
          tagGroupBuilder.addRequiredTag(tag);
        }
      }
      // create raw id
      String convertedName = DeviceGroup.generateName(tagGroupBuilder.build());
      return DeviceGroup.convertTagGroupNameToId(convertedName);
    }
    return DeviceGroup.convertTagGroupNameToId(tagGroupRawId);
  }
}
