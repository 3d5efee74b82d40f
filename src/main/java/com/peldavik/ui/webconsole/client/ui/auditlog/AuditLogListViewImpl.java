/*
 * Shows one page of audit events as rows in a list tab and turns clicks on a row's subject type or
 * ID into filter queries. The constructor offers the filter prefixes as suggestions and installs a
 * page-wide native event preview that tracks the Ctrl key. While Ctrl is held, filters from
 * clicked rows are merged into auditLogFilter. When Ctrl is released, the merged filter is sent
 * once and then reset. setData builds rows only into an empty list container; renderAuditLogs
 * trims the events by navigation direction, records the first and last fingerprints as navigation
 * keys, and registers each row in auditLogListEntryMap so later setData calls can refresh rows in
 * place.
 */
package com.peldavik.ui.webconsole.client.ui.auditlog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.NavigationPanel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class AuditLogListViewImpl extends GenericListViewImpl implements AuditLogListView {

    /**
     * Localized strings, bound through GWT deferred binding.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources.Css CSS;
    static {
        Resources RES = GWT.create(Resources.class);
        CSS = RES.css();
        CSS.ensureInjected();
    }

    // observe back- and forward navigation events
    private final Observable<Navigator> navigationObservable = Observable.createObservable();

    /**
     * Rendered rows keyed by event-key fingerprint. Its size caps how many rows renderAuditLogs
     * adds, and handleViewReset clears it.
     */
    private Map<String, AuditLogListEntry> auditLogListEntryMap;

    /**
     * Fingerprints of the first and last event kept by renderAuditLogs, passed to the
     * NavigationPanel as the back and forward keys.
     */
    private String navigationKeyBack;
    private String navigationKeyFwd;
    private final VolumeResolver volumeResolver;
    private Navigator navigator;
    /**
     * Set only by a Ctrl key-down in the preview handler. The row filter observers read it to
     * decide whether to merge or query.
     */
    private boolean isControlKeyDown;
    /**
     * The filter collected while Ctrl is held. It is replaced by a fresh instance after each Ctrl
     * release, whether or not a query was sent.
     */
    protected AuditLogFilter auditLogFilter;

    private UserPrivileges userPrivileges;

    @Inject
    public AuditLogListViewImpl(UserPrivileges userPrivileges,
                                    EventBus eventBus, NotificationBar notificationBar,
                                    VolumeResolver vResolver) {
        super(eventBus);
        super.setFilterTitle(MESSAGES.filterTitle());
        this.userPrivileges = userPrivileges;
        volumeResolver = vResolver;
        auditLogListEntryMap = Maps.newHashMap();

        auditLogFilter = new AuditLogFilter();
        // The cast fails with ClassCastException unless the base class supplies a
        // MultiWordSuggestOracle.
        MultiWordSuggestOracle suggestOracle = (MultiWordSuggestOracle) getSuggestOracle();
        /*
         * add suggestion words to the SuggestOracle.
         */
        for (AuditLogFilter.Prefix p : AuditLogFilter.Prefix.values()) {
            if (!Strings.isNullOrEmpty(p.name())) {
                // Each prefix is suggested with a trailing colon, so a constant named X is offered
                // as "X:".
                suggestOracle.add(p.name().concat(":"));
            }
        }

        /*
         * While the control key is held down, filters clicked in the log entries
         * are merged into one filter. Once the control key is released, the merged
         * filter is sent as a query, if it has a subject type.
         */
        Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
            @Override
            public void onPreviewNativeEvent(final Event.NativePreviewEvent event) {
                // Only a key-down starts a merge session. Any other event that arrives with Ctrl
                // still held leaves the state unchanged.
                if (event.getNativeEvent().getCtrlKey()) {
                    if (event.getTypeInt() == Event.ONKEYDOWN) {
                        isControlKeyDown = true;
                    }
                } else if (isControlKeyDown) {
                    // Without a subject type nothing is sent, but the collected filter is still
                    // discarded below.
                    if (!Strings.isNullOrEmpty(auditLogFilter.getSubjectType())) {
                        filterObservable.notifyObservers(FilterAction.createQueryAction(FilterAction.Action.FORCE_QUERY,
                                AuditLogFilter.parseToTypedText(auditLogFilter)));
                    }
                    // Resetting both values here makes every Ctrl session start from an empty
                    // filter.
                    isControlKeyDown = false;
                    auditLogFilter = new AuditLogFilter();
                }
            }
        });
    }

    @Override
    public HandlerRegistration addNavigationObserver(Observer<Navigator> iObserver) {
        return navigationObservable.registerObserver(iObserver);
    }

    @Override
    public void setData(List<AuditEvent> eventList, Navigator navigator, AuditLogFilter auditLogFilter) {
        this.navigator = navigator;
        // Stays null when the container already holds rows, so labels are set only when the panel
        // is first created.
        NavigationPanel navigationPanel = null;

        // A non-empty container means rows already exist, so only the refresh loop below runs.
        if (super.listContainerIsEmpty()) {
            if (eventList == null || eventList.isEmpty()) {
                super.addListWidget(new Label(MESSAGES.noLogs()));
                return;
            } else {
                FlowPanel wrapperPanel = new FlowPanel();
                wrapperPanel.addStyleName(APPStyle.getCss().ungroupedContainer());
                super.addListWidget(wrapperPanel);
                // Rows are added before the navigation panel so the panel sits below them.
                renderAuditLogs(wrapperPanel, eventList, auditLogFilter);

                navigationPanel = new NavigationPanel();
                navigationPanel.addNavigationObserver(new Observer<Navigator>() {
                    @Override
                    public void update(Navigator navigator) {
                        // Forwards the panel's navigation requests to observers registered through
                        // addNavigationObserver.
                        navigationObservable.notifyObservers(navigator);
                    }
                });
                wrapperPanel.add(navigationPanel);
            }
        }

        if (navigationPanel != null) {
            // The keys come from renderAuditLogs, but the count is the size of the untrimmed list
            // received.
            navigationPanel.setNavigationLabels(navigator, navigationKeyFwd, navigationKeyBack, eventList.size());
        }

        // Rows are created without event data, so this loop fills them right after first rendering
        // and refreshes them on later calls. Events dropped by trimming or by the limit have no
        // row and are skipped.
        for (AuditEvent event : eventList) {
            AuditLogListEntry entry = auditLogListEntryMap.get(event.getEventKey().getFingerprint());
            if (entry == null) {
                continue;
            }
            entry.setData(event);
        }
    }

    @Override
    protected ListTabHeader generateListHeader() {
        return new ListTabHeaderBuilder()
                .addCell("", 91)
                .addCell(MESSAGES.columnTime() + " (" + Tools.getBrowserTimezoneOffset() + ")", 225)
                .addCell(MESSAGES.columnSubjectType(), 403)
                .addCell(MESSAGES.columnUsername(), 146)
                .addCell(MESSAGES.columnAction(), 280)
                .createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // Without clearing, the next render would count old entries against the limit and stop at
        // the size check before adding any row.
        auditLogListEntryMap.clear();
    }

    @Override
    protected void setAllSelected(boolean isSelected) {
    }

    @Override
    protected String filterHelpText() {
        final StringBuilder sb = new StringBuilder();
        for (AuditEvent.SubjectType subjectType : AuditEvent.SubjectType.values()) {
            sb.append("<b>");
            sb.append(subjectType.name());
            sb.append("</b>");
            sb.append(", ");
        }
        sb.replace(sb.length() - 2, sb.length(), "");

        return MESSAGES.filterHelpText(sb.toString());
    }

    private void renderAuditLogs(FlowPanel layout, List<AuditEvent> eventList, AuditLogFilter filter) {
        // Works on a copy because setData still iterates the original list and passes its size to
        // the navigation panel.
        eventList = Lists.newArrayList(eventList);
        /*
         * when navigating to the last page, drop the surplus leading records
         * so that no more than the limit remain
         */
        while (eventList.size() > navigator.getLimit() && navigator.getDirection() == Navigator.Direction.LAST) {
            eventList.remove(0);
        }
        /*
         * when navigating back (clicking on 'prev') one record more than
         * displayed may be received; drop the first one
         */
        if (eventList.size() == navigator.getDirectionDependentLimit() && navigator.getDirection() == Navigator.Direction.PREV) {
            eventList.remove(0);
        }

        // Needs at least one event left; setData calls this only with a non-empty list.
        navigationKeyBack = eventList.get(0).getEventKey().getFingerprint();
        navigationKeyFwd = eventList.get(eventList.size() - 1).getEventKey().getFingerprint();

        boolean isLightRow = false;
        for (int i = 0; i < eventList.size(); ++i) {
            final AuditEvent event = eventList.get(i);
            // When navigating back, the event holding the forward key is not rendered.
            if (navigator.getDirection() == Navigator.Direction.PREV && event.getEventKey().getFingerprint() == navigationKeyFwd) {
                continue;
            }
            // The map may already hold rows from an earlier render, so this stops once the map
            // holds limit entries in total, not once limit rows have been added in this call.
            if(auditLogListEntryMap.size()==navigator.getLimit()){
                break;
            }
            // Created without an event; setData supplies the data afterwards.
            AuditLogListEntry logEntry = new AuditLogListEntry(userPrivileges, volumeResolver);
            /*
             * If the control key is held, the filter returned from the entry is merged
             * with the collected filter and only the filter text is updated.
             * Otherwise the returned filter is sent as a query.
             */
            logEntry.addAuditLogFilterObserver(new Observer<AuditLogFilter>() {
                @Override
                public void update(AuditLogFilter filter) {
                    // Here filter is the row's emitted filter, shadowing the method parameter, and
                    // auditLogFilter is the field.
                    if (isControlKeyDown) {
                        auditLogFilter.merge(filter);
                        // Only the filter text is updated; the query waits for the Ctrl release in
                        // the preview handler.
                        setFilter(AuditLogFilter.parseToTypedText(auditLogFilter));
                    } else {
                        filterObservable.notifyObservers(FilterAction.createQueryAction(FilterAction.Action.FORCE_QUERY,
                                AuditLogFilter.parseToTypedText(filter)));
                    }
                }
            });
            layout.add(logEntry);
            // The first row gets the odd style, and rows alternate from there.
            logEntry.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !isLightRow);
            logEntry.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), isLightRow);
            isLightRow = !isLightRow;

            // A repeated fingerprint replaces the earlier map entry. That earlier row stays in the
            // layout but is no longer refreshed by setData, and the map does not grow.
            auditLogListEntryMap.put(event.getEventKey().getFingerprint(), logEntry);
        }
    }

    /**
     * Text in DefaultMessage is used unless a locale-specific translation is provided.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Subject type / ID")
        @Description("Label for column header for subject type")
        String columnSubjectType();

        @DefaultMessage("Event")
        @Description("Label for column header for action")
        String columnAction();

        @DefaultMessage("Subject ID")
        @Description("Label for column header for subject id.")
        String columnSubjectId();

        @DefaultMessage("User")
        @Description("Label for column header for username triggered event.")
        String columnUsername();

        @DefaultMessage("Time")
        @Description("Label for column header for trigger time.")
        String columnTime();

        @DefaultMessage("No logs available.")
        @Description("Message appearing if no logs available")
        String noLogs();

        @DefaultMessage("Use 'type:' and 'id:' prefixes to lookup database for the types and/or IDs. If no prefix used only current page will be filtered. Example: TYPE:device ID:20 + anytext")
        @Description("Message appearing if no logs available")
        String filterTitle();

        /**
         * {0} receives the bold subject-type list built in filterHelpText.
         */
        @DefaultMessage(
                "Filters the audit log entries by <i>subject type</i> and its <i>ID</i>. Supported " +
                        "<i>subject types</i> are:" +
                "<p>{0}.</p>" +
                "For " +
                        "example, if you are looking for the task events, you " +
                "should use <b>TASK</b> as a <i>subject type</i>. You can refine the result by using " +
                        "additionally the task id." +
                "<br><br>" +
                "Use following prefixed filters to get exact matches:" +
                "<br>" +
                "<b>TYPE:&lttype&gt</b> (required)" +
                "<br>" +
                "<b>ID:&ltid&gt</b> (optional)" +
                "<br><br>" +
                        "Instead of typing in the filter you " +
                "can set it by clicking on a <i>subject type</i> or <i>ID</i> in a table entries."
        )
        @Description("Dialog message")
        String filterHelpText(final String subjectTypes);
    }

    /**
     * Bundled stylesheet and images. Only the stylesheet is injected, in the static block above.
     */
    public interface Resources extends ClientBundle {
        @Source("css/AuditLogListViewImpl.css")
        Css css();

        /**
         * The keyboard image is scaled to a width of 22.
         */
        @ImageResource.ImageOptions(width = 22)
        @Source("../shareresources/images/keyboard.png")
        ImageResource keyboard();

        @Source("../shareresources/images/questionGray24.png")
        ImageResource questionIcon();

        interface Css extends CssResource {
            String navigationPanel();
            String navigationLabel();
            String filterHelpGrid();
            String iconText();
        }
    }
}
