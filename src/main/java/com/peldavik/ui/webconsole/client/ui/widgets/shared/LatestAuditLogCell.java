/*
 * Shows the latest audit event for one subject as a single DetailsCell, with an HTML title above a
 * text label, placed in a one-cell table. setLatestLogEvent replaces the label text.
 * setLatestLogEventTitleHtml rebuilds the title and, for users with full or read-only audit log
 * access, adds a history link with a click handler. A click builds an AuditLogFilter for the
 * subject type and id, turns it into a URL and sends it to every observer added through
 * addGoToTargetObserver. The title setter and onDetach both manage the one stored handler
 * registration.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogFilter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

/**
 * Shows the latest audit log event for various subjects(e.g. volumes)
 * including a link to the subject's audit log history.
 * 
 */
public class LatestAuditLogCell extends FlexTableExtended {
    /**
     * Both keys have the same default text; the constructor uses latestLogEvent for the initial
     * title, and setLatestLogEventTitleHtml uses latestLogEventWithId.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Latest audit log message")
        @Description("Default message")
        String latestLogEvent();

        @DefaultMessage("Latest audit log message")
        @Description("Title")
        String latestLogEventWithId();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Each cell has its own observable, so observers only hear about history clicks in this cell.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable
            .createObservable();

    private Label latestLogEvent;
    private HTML latestLogEventTitleHtml;
    /**
     * The only child widget, at row 0 column 0; setCellWidth resizes it.
     */
    private DetailsCell cell;
    /**
     * Null while no history handler is attached; keeping the registration lets the handler be
     * removed before a new one is added or when the widget is detached.
     */
    private HandlerRegistration clickHandler;
    private UserPrivileges userPrivileges;

    /**
     * Uses the PLAIN cell style.
     */
    public LatestAuditLogCell(UserPrivileges userPrivileges, int cellWidthInPx) {
        this(userPrivileges, cellWidthInPx, DetailsCell.CellStyle.PLAIN);
    }

    public LatestAuditLogCell(UserPrivileges userPrivileges, int cellWidthInPx, DetailsCell.CellStyle cellStyle) {
        super();
        this.userPrivileges = userPrivileges;
        // Zero padding and spacing keep the table from adding space around its single cell.
        setCellPadding(0);
        setCellSpacing(0);

        // Shows a dash until a latest event is set.
        latestLogEvent = new Label("\u2014");
        latestLogEventTitleHtml = new HTML(MESSAGES.latestLogEvent());
        cell = new DetailsCell(cellStyle, latestLogEventTitleHtml, latestLogEvent, cellWidthInPx);
        setWidget(0, 0, cell);
    }

    /**
     * The returned registration lets the caller unregister the observer again.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public void setLatestLogEvent(String latestLogEventString) {
        latestLogEvent.setText(latestLogEventString);
    }

    public void setLatestLogEventTitleHtml(final AuditEvent.SubjectType subjectType, final String id) {
        SafeHtmlBuilder sb = (new SafeHtmlBuilder())
                .appendEscaped(MESSAGES.latestLogEventWithId());
        // The history link and its click handler exist only for users with full or read-only audit
        // log access.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.AUDIT_LOG, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY)) {
            // The anchor has no handler of its own; the handler is attached to the whole title
            // widget, so a click anywhere in the title opens the history.
            sb.appendHtmlConstant("&nbsp (<a style='cursor:pointer; color:"
                    + APPStyle.getCss().primaryActionColor() + ";'>show history</a>)");
            // Any earlier handler is replaced, so the link uses the subject type and id of the
            // latest call.
            if (clickHandler != null) {
                clickHandler.removeHandler();
                clickHandler = null;
            }
            if (clickHandler == null) {
                clickHandler = latestLogEventTitleHtml.addClickHandler(new ClickHandler() {

                    public void onClick(ClickEvent event) {
                        event.preventDefault();
                        AuditLogFilter filter = new AuditLogFilter();
                        // subjectType and id are the values captured from the call that added this
                        // handler.
                        filter.setSubjectType(subjectType.name());
                        filter.setSubjectId(id);
                        GoToTargetObserver.Target target = new GoToTargetObserver.Target(
                                GoToTargetObserver.TargetType.AUDIT_LOG, AuditLogFilter.parseToUrl(filter));
                        goToTargetObservable.notifyObservers(target);
                    }
                });
            }
        } else {
            // Drops the reference without removing the handler.
            clickHandler = null;
        }
        // The title is replaced on every call, with or without the link, and the message text is
        // escaped.
        latestLogEventTitleHtml.setHTML(sb.toSafeHtml());
    }

    public void setCellWidth(int widthInPx) {
        cell.setWidthInPx(widthInPx);
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // Removes the history click handler when detached, if one is held.
        if (clickHandler != null) {
            clickHandler.removeHandler();
            clickHandler = null;
        }
    }
}
