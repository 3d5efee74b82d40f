/*
 * Turns one FiringRule into the parts needed to show it, all inside the constructor. If asked, it
 * splits the alert's user message on spaces and rebuilds it as a CompositeSpan.Builder. Tokens
 * equal to one of the alert's entity ids become links; clicking one publishes a Target on
 * goToTargetObservable. Whether or not the builder is made, the constructor then fills the
 * affected-entity fields. It also rewrites userMessage, replacing ids with quoted names from the
 * tenant, volume and external-storage resolvers. Callers read the results through the getters.
 * They must register with addGoToTargetObserver before a link is clicked, since each click
 * notifies only the observers present at that moment.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.List;

public class AlertMessage {
  /**
   * GWT i18n interface: the plural count picks the "=1" alternate text for 1 and the default "+
   * {0} more." for any other count.
   */
  public interface WidgetMessages  extends Messages {
    @DefaultMessage("+ {0} more.")
    @Description("Link message")
    @AlternateMessage({"=1", "There is one more alert of the same type."})
    String moreAlerts(@PluralCount  int numberOfAlerts);
  }
  /**
   * GWT.create produces the message implementation through deferred binding, so this works only in
   * GWT client code.
   */
  private static final WidgetMessages MESSAGES =  GWT.create(WidgetMessages.class);

  /**
   * One observable per message, shared by every link handler built in the constructor; all clicks
   * reach the same observers.
   */
  private final Observable<Target> goToTargetObservable;
  {
    goToTargetObservable = Observable.createObservable();
  }

  /**
   * Decides whether volume and tenant links open the QUOTA target rather than VOLUME or TENANT.
   */
  private boolean isQuotaAlert;
  /**
   * Starts as the alert's text, then has entity ids replaced in place by quoted resolved names.
   */
  private String userMessage;
  private String affectedService;
  private String affectedHostename;
  private String affectedDevice;
  private String affectedClient;
  private IdAndValue<String> affectedExternalStorageLocation;
  private IdAndValue<String> affectedVolume;
  private IdAndValue<String> affectDirDbVolume;
  private IdAndValue<String> affectedTenant;
  /**
   * The outer id is the user name; its value pairs the tenant id with the resolved tenant name,
   * which may be null or empty.
   */
  private IdAndValue<IdAndValue<String>> affectedUserAtTenant;
  private IdAndValue<IdAndValue<String>> affectedGroupAtTenant;

  /**
   * Stays null unless the constructor was asked to build it.
   */
  private CompositeSpan.Builder messageBuilder;

  /**
   * Matches the COPY_FILES or MOVE_FILES task type names as whole words only. "COPY_FILES_X" does
   * not match, because underscore is a word character and leaves no boundary after the S. The "g"
   * flag makes test() depend on lastIndex, hence the reset before use.
   */
  private static final RegExp DATAMOVER_REGEX = RegExp.compile("(\\b" + TaskInfo.TaskType.COPY_FILES.name() + "\\b)|(\\b"
                                        + TaskInfo.TaskType.MOVE_FILES.name() + "\\b)", "g");
  /**
   * Compared against lowercased text, so this phrase must itself stay all lowercase to ever match.
   */
  private static final String QUOTA_MESSAGE = "notify the owner(s) of the consuming entity about reaching their quota limits";
  /**
   * A db value exactly equal to this, case-sensitive, gets no affected-volume entry and no name
   * replacement.
   */
  private static final String DIRDB_IDENTIFIER = "dirdb";
  /**
   * Passing alertCount above 1 adds a trailing "more" link that filters the alert list by this
   * rule's identifier; null or 1 adds nothing.
   */
  public AlertMessage(FiringRule alert, final TenantResolver tenantResolver, final VolumeResolver volumeResolver,
                      final ExternalStorageResolver externalStorageResolver,
                      boolean buildMessageBuilder, /* for counting alerts */Integer alertCount) {

    // getUserSuggestedAction must not be null, or toLowerCase throws; the match ignores case and
    // may sit anywhere in the text.
    isQuotaAlert = alert.getUserSuggestedAction().toLowerCase().contains(QUOTA_MESSAGE);

    this.userMessage = alert.getUserMessage();

    if (buildMessageBuilder) {
      // the global regex keeps its position between calls
      DATAMOVER_REGEX.setLastIndex(0);
      // Evaluated once here and captured by the task link handler, so every click on that link
      // sees the same answer.
      final boolean isDatamoverAlert = DATAMOVER_REGEX.test(alert.getUserMessage());
      // Consecutive spaces yield empty tokens; each token, empty or not, adds exactly one entry to
      // the builder.
      List<String> tokens = Splitter.on(" ").splitToList(alert.getUserMessage());
      CompositeSpan.Builder builder = new CompositeSpan.Builder();
      // The branches run in a fixed order and the first match wins. If the client and service ids
      // were equal, only a CLIENT link is made. A token with punctuation attached, such as "abc,"
      // against id "abc", matches nothing and stays plain text.
      for (final String token : tokens) {
        if (token.equals(alert.getClientUuid())) {
          // Every entry ends in "&nbsp" so that the spans rebuilt from the tokens stay separated.
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(token) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(TargetType.CLIENT, alert.getClientUuid()));
            }
          });
        } else if (token.equals(alert.getServiceUuid())) {
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(token) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(TargetType.SERVICE, alert.getServiceUuid()));
            }
          });
        } else if (token.equals(alert.getDeviceId())) {
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(token) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(TargetType.DEVICE, alert.getDeviceId()));
            }
          });
        } else if (token.equals(alert.getExternalLocationId())) {
          // Falls back to the raw location id when the resolver has no name, so the link never
          // shows empty text.
          String extStorageName = externalStorageResolver.getStorageName(alert.getExternalLocationId());
          if (Strings.isNullOrEmpty(extStorageName)) {
            extStorageName = alert.getExternalLocationId();
          }
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(extStorageName) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(
                  new Target(TargetType.EXTERNAL_STORAGE_LOCATIONS, alert.getExternalLocationId()));
            }
          });
        } else if (token.equals(alert.getVolumeUuid())) {
          // The fully qualified name falls back to the uuid. The click handler reads
          // isQuotaAlert() when clicked to pick QUOTA or VOLUME.
          String volumeName = VolumeUtils.getFullyQualifiedVolumeName(alert.getVolumeUuid(), tenantResolver, volumeResolver);
          if (Strings.isNullOrEmpty(volumeName)) {
            volumeName = alert.getVolumeUuid();
          }
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(volumeName) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              if (isQuotaAlert()) {
                goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, alert.getVolumeUuid()));
              } else {
                goToTargetObservable.notifyObservers(new Target(TargetType.VOLUME, alert.getVolumeUuid()));
              }
            }
          });
        } else if (!MetricContants.isRegistryDatabase(alert.getDb()) && token.equals(alert.getDb())) {
          String volumeName = VolumeUtils.getFullyQualifiedVolumeName(alert.getDb(), tenantResolver, volumeResolver);
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(volumeName) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(TargetType.VOLUME, alert.getDb()));
            }
          });
        } else if (token.equals(alert.getTenantId())) {
          String tenantName = tenantResolver.getTenantName(alert.getTenantId());
          if (Strings.isNullOrEmpty(tenantName)) {
            tenantName = alert.getTenantId();
          }
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(tenantName) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              if (isQuotaAlert()) {
                goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, alert.getTenantId()));
              } else {
                goToTargetObservable.notifyObservers(new Target(TargetType.TENANT, alert.getTenantId()));
              }
            }
          });
        } else if (alert.getUserAtTenant() != null && token.equals(alert.getUserAtTenant())) {
          final String[] splitedData = alert.getUserAtTenant().split("@");
          final String userName = splitedData[0];
          final String tenantId = splitedData[1];
          String tenantName = tenantResolver.getTenantName(tenantId);
          if (Strings.isNullOrEmpty(tenantName)) {
            tenantName = tenantId;
          }
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(userName) + " at " + escapeText(tenantName) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, userName));
            }
          });
        } else if (alert.getGroupAtTenant() != null && token.equals(alert.getGroupAtTenant())) {
          final String[] splitedData = alert.getGroupAtTenant().split("@");
          final String groupName = splitedData[0];
          final String tenantId = splitedData[1];
          String tenantName = tenantResolver.getTenantName(tenantId);
          if (Strings.isNullOrEmpty(tenantName)) {
            tenantName = tenantId;
          }
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(groupName) + " at " + escapeText(tenantName) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, groupName));
            }
          });
        } else if (token.equals(alert.getTaskId())) {
          builder.appendClickableTextEntry(getClickableTextFormat(escapeText(token) + "&nbsp"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              event.preventDefault();
              goToTargetObservable.notifyObservers(new Target(isDatamoverAlert ?
                                  TargetType.DATA_MOVER_TASK : TargetType.MAINTENANCE_TASK,
                  alert.getTaskId()));
            }
          });
        } else if (Tools.isInEnum(token, TaskInfo.TaskType.class)) {
          String taskTypeName = Tools.convertTaskTypeToName(TaskInfo.TaskType.valueOf(token));
          builder.appendTextEntryAsSpan(escapeText(taskTypeName) + "&nbsp");
        } else {
          builder.appendTextEntryAsSpan(escapeText(token) + "&nbsp");
        }
      }
      // The link counts the others besides this one. An alertCount of 3 gives moreAlerts(2), "+ 2
      // more."; 2 gives moreAlerts(1), the one-more sentence. Clicking sends the ALERTS target
      // with the filter "RULEID:" followed by the rule identifier.
      if (alertCount != null && alertCount > 1) {
        builder.appendClickableTextEntry(getClickableTextFormat(MESSAGES.moreAlerts(alertCount -1)), new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            event.preventDefault();
            goToTargetObservable.notifyObservers(new Target(TargetType.ALERTS,
                AlertFilter.Prefix.RULEID.name() + ":" + alert.getRuleIdentifier()));
          }
        });
      }
      // The only assignment, so the getter returns null whenever buildMessageBuilder was false.
      messageBuilder = builder;
    }

    // Runs whether or not a builder was made. Each field stays null when the alert lacks that
    // entity.
    if (alert.getServiceUuid() != null) {
      this.affectedService = alert.getServiceUuid();
    }
    if (alert.getHostname() != null) {
      this.affectedHostename = alert.getHostname();
    }
    if (alert.getDeviceId() != null) {
      this.affectedDevice = alert.getDeviceId();
    }
    if (alert.getExternalLocationId() != null) {
      // Unlike the link text, the stored value is the resolver's result as is, with no fallback to
      // the id.
      String name = externalStorageResolver.getStorageName(alert.getExternalLocationId());
      affectedExternalStorageLocation = new IdAndValue<>(alert.getExternalLocationId(),
          name);
    }
    if (alert.getVolumeUuid() != null) {
      String volumeName = VolumeUtils.getFullyQualifiedVolumeName(alert.getVolumeUuid(), tenantResolver, volumeResolver);
      // Replacement is literal and hits every occurrence, including inside longer words, and only
      // when a non-empty name was resolved. The replacements run one after another on the already
      // rewritten text, so a later id that appears inside an earlier inserted name is replaced
      // there too.
      if (userMessage.contains(alert.getVolumeUuid()) &&  !Strings.isNullOrEmpty(volumeName)) {
        userMessage = userMessage.replace(alert.getVolumeUuid(), "\"" + volumeName + "\"");
      }
      affectedVolume = new IdAndValue<>(alert.getVolumeUuid(), volumeName);
    }
    if (alert.getClientUuid() != null) {
      this.affectedClient = alert.getClientUuid();
    }

    // This skips only the literal "dirdb", while the link branch above skips by
    // MetricContants.isRegistryDatabase. The two checks are separate and need not agree.
    if (alert.getDb() != null && !alert.getDb().equals(DIRDB_IDENTIFIER)) {
      String volumeName = VolumeUtils.getFullyQualifiedVolumeName(alert.getDb(), tenantResolver, volumeResolver);
      if (userMessage.contains(alert.getDb()) &&  !Strings.isNullOrEmpty(volumeName)) {
        userMessage = userMessage.replace(alert.getDb(), "\"" + volumeName + "\"");
      }
      affectDirDbVolume = new IdAndValue<>(alert.getDb(), volumeName);
    }
    if (alert.getTenantId() != null) {
      String tenantName = tenantResolver.getTenantName(alert.getTenantId());
      if (userMessage.contains(alert.getTenantId()) && !Strings.isNullOrEmpty(tenantName)) {
        userMessage = userMessage.replace(alert.getTenantId(), "\"" + tenantName + "\"");
      }
      affectedTenant = new IdAndValue<>(alert.getTenantId(), tenantName);
    }
    if (alert.getUserAtTenant() != null) {
      // Same "name@tenantId" precondition as the link branch. Only the tenant id is replaced in
      // the message; the user name is left as written.
      final String[] splitedData = alert.getUserAtTenant().split("@");
      final String userName = splitedData[0];
      final String tenantId = splitedData[1];
      String tenantName = tenantResolver.getTenantName(tenantId);
      if (userMessage.contains(tenantId) && !Strings.isNullOrEmpty(tenantName)) {
        userMessage = userMessage.replace(tenantId, "\"" + tenantName + "\"");
      }
      affectedUserAtTenant = new IdAndValue<>(userName, new IdAndValue<>(tenantId, tenantName));
    }
    if (alert.getGroupAtTenant() != null) {
      final String[] splitedData = alert.getGroupAtTenant().split("@");
      final String groupName = splitedData[0];
      final String tenantId = splitedData[1];
      String tenantName = tenantResolver.getTenantName(tenantId);
      if (userMessage.contains(tenantId) && !Strings.isNullOrEmpty(tenantName)) {
        userMessage = userMessage.replace(tenantId, "\"" + tenantName + "\"");
      }
      affectedGroupAtTenant = new IdAndValue<>(groupName, new IdAndValue<>(tenantId, tenantName));
    }
  }

  /**
   * The returned registration removes this observer; each Target is delivered to all observers
   * registered at click time.
   */
  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public boolean isQuotaAlert() {
    return isQuotaAlert;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public String getAffectedService() {
    return affectedService;
  }

  public String getAffectedHostname() {
    return affectedHostename;
  }

  public String getAffectedDevice() {
    return affectedDevice;
  }

  public String getAffectedClient() {
    return affectedClient;
  }

  public IdAndValue<String> getAffectedVolume() {
    return affectedVolume;
  }

  public IdAndValue<String> getAffectedExternalStorageLocation() {
    return affectedExternalStorageLocation;
  }

  public IdAndValue<String> getAffectDirDbVolume() {
    return affectDirDbVolume;
  }

  public IdAndValue<String> getAffectedTenant() {
    return affectedTenant;
  }

  public IdAndValue<IdAndValue<String>> getAffectedUserAtTenant() {
    return affectedUserAtTenant;
  }

  public IdAndValue<IdAndValue<String>> getAffectedGroupAtTenant() {
    return affectedGroupAtTenant;
  }

  public CompositeSpan.Builder getMessageBuilder() {
    return messageBuilder;
  }

  /**
   * String.valueOf turns a null name into the text "null" instead of throwing, then escapes the
   * HTML special characters.
   */
  private static String escapeText(String text) {
    return SafeHtmlUtils.htmlEscape(String.valueOf(text));
  }

  /**
   * The text is appended with appendHtmlConstant, not escaped again, so callers must pass text
   * they have already escaped. This is what lets the trailing "&nbsp" reach the output as markup.
   * The HTML widget is used only to return the built markup as a string.
   */
  private static String getClickableTextFormat(String text) {
    return new HTML(
      new SafeHtmlBuilder()
      /*{@CSS: */.appendHtmlConstant("<a style='cursor:pointer; margin-right:2px; color:" + APPStyle.getCss().primaryActionColor() + "'>")/* :CSS@}*/
      .appendHtmlConstant(text).appendHtmlConstant("</a>").toSafeHtml()).getHTML();
  }
}
