/*
 * Renders one audit event as a list row of time, subject type, subject ID, username and message
 * labels, and turns a click on the type or ID into a filter. createEntryRow builds the labels and
 * wires their click handlers, and setData fills them from an event, so the row must be built
 * before data is set. Clicks publish a fresh AuditLogFilter to observers registered through
 * addAuditLogFilterObserver; the entry itself keeps no filter. No options box or details widget is
 * supplied.
 */
package com.peldavik.ui.webconsole.client.ui.auditlog;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

import javax.inject.Inject;

public class AuditLogListEntry extends ListEntryContainer {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Registry service {0}")
    @Description("Service type icon tooltip")
    String serviceDirTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("Registry service with primary device {0}")
    @Description("Service type icon tooltip")
    String serviceDirPrimeTooltip(String deviceID);

    @DefaultMessage("Metadata service {0}")
    @Description("Service type icon tooltip")
    String serviceMrcTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("Data service {0}")
    @Description("Service type icon tooltip")
    String serviceOsdTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("S3 Gateway service {0}")
    @Description("Service type icon tooltip")
    String serviceS3Tooltip(String enterpriseSensitiveUid);

    @DefaultMessage("NFS Gateway service {0}")
    @Description("Service type icon tooltip")
    String serviceNfsTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("API service {0}")
    @Description("Service type icon tooltip")
    String serviceApiTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("Client service {0}")
    @Description("Service type icon tooltip")
    String serviceClientTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("Webconsole service {0}")
    @Description("Service type icon tooltip")
    String serviceWebTooltip(String enterpriseSensitiveUid);

    @DefaultMessage("last seen {0} ago")
    @Description("Label for service type tooltip, indicating the last seen time")
    String lastSeen(String duration);

    @DefaultMessage("no heartbeat received")
    @Description("Message for the missing heartbeat")
    String heartbeatNotReceived();

    @DefaultMessage("is unavailable / {0}")
    @Description("Status label for a service that is not available (crashed, offline).")
    String statusUnavailable(@Example("5m") String duration);

    @DefaultMessage("is available / {0}")
    @Description("Status label for a service that is available.")
    String statusAvailable(@Example("5m") String duration);

    @DefaultMessage("Comment")
    @Description("Title for detail cell")
    String comment();

    @DefaultMessage("{0}. Click on to select")
    @Description("Title for detail cell")
    String clickOn(String text);
    
    @DefaultMessage("Event message")
    @Description("Title for detail cell")
    String event();
  }

  private static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  public interface Resources extends ClientBundle {
    @Source("css/AuditLogListEntry.css")
    Css css();

    public interface Css extends CssResource {
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once, when the class loads, so individual entries never inject it
    // themselves.
    CSS.ensureInjected();
  }

  /**
   * Each label click publishes a new filter object; how it combines with any current filter is up
   * to the observers.
   */
  private final Observable<AuditLogFilter> filterObservable = Observable
      .createObservable();

  private VolumeResolver volumeResolver;

  private Label subjectTypeLabel;

  private Label idLabel;

  private Label usernameLabel;

  private Label eventMessageLabel;

  private Label timeLabel;

  private String eventKey;

  @Inject
  public AuditLogListEntry(UserPrivileges userPrivileges,
      VolumeResolver volumeResolver) {
    super(userPrivileges);
    this.volumeResolver = volumeResolver;
    // Passes false to the container's clickable setting. Clicks in this row are handled by the
    // label handlers added in createEntryRow.
    super.setClickable(false);
  }

  public HandlerRegistration addAuditLogFilterObserver(
      Observer<AuditLogFilter> observer) {
    return filterObservable.registerObserver(observer);
  }

  /**
   * Relies on the labels assigned in createEntryRow; calling this before the row is built would
   * hit null labels. The timestamp is shown in medium date format through Tools, and the event key
   * fingerprint is stored on the entry.
   */
  public void setData(AuditEvent event) {
    String time = Tools.formatToDateMedium(event.getTimestampInMs());
    timeLabel.setText(time);
    // Identifier
    eventKey = event.getEventKey().getFingerprint();
    String identifier = event.getSubjectId();
    // Subject type
    subjectTypeLabel.setText(event.getSubjectType().name());
    // Tooltips wrap the shown text in the clickOn message, giving "<text>. Click on to select".
    subjectTypeLabel
        .setTitle(MESSAGES.clickOn(event.getSubjectType().name()));
    // Subject identifier
    idLabel.setText(identifier);
    idLabel.setTitle(MESSAGES.clickOn(identifier));
    // Username
    usernameLabel.setText(event.getUsername());
    usernameLabel.setTitle(event.getUsername());
    // Action or comment
    String message = event.getAction() != null ? event.getAction().trim()
        : "";
    // A non-empty comment is joined with ". " unless the text already ends in a period, in which
    // case it is appended with no space. Action "Deleted volume" with comment "cleanup" gives
    // "Deleted volume. cleanup", action "Done." gives "Done.cleanup", and a null action gives ".
    // cleanup".
    if (!Strings.isNullOrEmpty(event.getComment())) {
      if (!message.endsWith(".")) {
        message = message.concat(". ");
      }
      message = message.concat(event.getComment());
    }
    eventMessageLabel.setText(message);
  }

  @Override
  public void setExpanded(boolean expand) {
    super.setExpanded(expand);
  }

  @Override
  protected Widget createOptionsBox() {
    return null;  
  }

  @Override
  protected Widget createEntryRow() {
    EntryRow.Builder entryRowBuilder = new EntryRow.Builder();
    // Time
    timeLabel = new Label();
    entryRowBuilder.addLabel(timeLabel, 183, 0,
        16);
    // Subject type
    subjectTypeLabel = new Label();
    subjectTypeLabel
        .addStyleName(APPStyle.getCss().clickableSubtleLabel());
    // Reads the label's current text at click time, so the filter reflects the last setData call
    // and carries only the subject type.
    subjectTypeLabel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Select text
        Tools.selectText(subjectTypeLabel.getElement());
        // Send filter for subject type
        AuditLogFilter filter = new AuditLogFilter();
        filter.setSubjectType(subjectTypeLabel.getText());
        filterObservable.notifyObservers(filter);
      }

    });
    entryRowBuilder.addLabel(subjectTypeLabel, 174,
        16, 0);
    // ID
    idLabel = new Label();
    idLabel.addStyleName(APPStyle.getCss().clickableSubtleLabel());
    // Sends the clicked ID together with the current subject type label text, so the filter names
    // both the type and the ID of this row.
    idLabel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Select text
        Tools.selectText(idLabel.getElement());
        // Send filter for subject type and ID
        AuditLogFilter filter = new AuditLogFilter();
        filter.setSubjectId(idLabel.getText());
        filter.setSubjectType(subjectTypeLabel.getText());
        filterObservable.notifyObservers(filter);
      }
    });
    entryRowBuilder.addLabel(idLabel, 181,
        16, 16);
    // User
    usernameLabel = new Label();
    entryRowBuilder.addLabel(usernameLabel, 114,
        16, 16);

    // Message or comment
    eventMessageLabel = new Label();
    entryRowBuilder.addLabel(eventMessageLabel,
        null, 16,
        16);
    // The labels that setData writes are assigned only in this method, so it must run before any
    // data is set.
    return entryRowBuilder.build();
  }

  @Override
  protected Widget createDetailsWidget() {
    return null;
  }
}
